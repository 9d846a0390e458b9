/*
 * Defines the TMS request of type fek: it writes no body elements and passes the
 * point-of-interaction details to the TmsRequest constructor.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

/**
 * Tms fek request.
 */

class TmsFekRequest extends TmsRequest {

    TmsFekRequest(ChipDnaMobileProperties properties, TmsPointOfInteraction tmsPointOfInteraction) {
        super(properties, tmsPointOfInteraction);
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected void buildRequestBody(XMLWriter writer) throws IOException {
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected String getRequestType() {
        return "fek";
    }
}
