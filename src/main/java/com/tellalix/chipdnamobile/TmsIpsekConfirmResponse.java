package com.tellalix.chipdnamobile;

import java.io.InputStream;

/**
 * Tms Ipsek Confirm response.
 */

class TmsIpsekConfirmResponse extends TmsResponse {

    /**
     * {@link TmsResponse}
     */
    @Override
    void readXmlResponse(InputStream resp) throws TmsUpdateException {
    }

}
