/*
 * Builds the body of the ipsek-result TMS request, which reports for each key file whether it was
 * applied. The outcomes map gives the result for each file name, and keyPackage supplies the
 * reference sent back for that name.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.HashMap;

/**
 * Tms Ipsek confirm request.
 */

class TmsIpsekConfirmRequest extends TmsRequest {

    private HashMap<String, Boolean> outcomes;
    private IpsekKeyPackage keyPackage;

    TmsIpsekConfirmRequest(ChipDnaMobileProperties properties, IpsekKeyPackage keyPackage, HashMap<String, Boolean> outcomes) {
        super(properties);
        this.outcomes = outcomes;
        this.keyPackage = keyPackage;
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected void buildRequestBody(XMLWriter writer) throws IOException {
        // With no outcomes map, the request is sent with an empty body.
        if (outcomes == null) {
            return;
        }

        writer.writeStartElement("Files");

        for (String keyName : outcomes.keySet()) {
            // Each value must be non-null, because unboxing a null Boolean throws
            // NullPointerException.
            boolean outcome = outcomes.get(keyName);
            // The reference is looked up with the same name used as the outcomes key; for example,
            // K1 mapped to true gives a File element with name K1, its reference and result
            // success.
            String guid = keyPackage.getGuidMap().get(keyName);

            writer.writeStartElement("File");
            writer.writeAttributeString("name", keyName);
            writer.writeAttributeString("reference", guid);
            String outcomeStr = null;
            if (outcome) {
                outcomeStr = "success";
            } else {
                outcomeStr = "failed";
            }
            writer.writeAttributeString("result", outcomeStr);

            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected String getRequestType() {
        return "ipsek-result";
    }
}
