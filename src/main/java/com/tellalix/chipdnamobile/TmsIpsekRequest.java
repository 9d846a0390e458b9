/*
 * Builds the body of the ipsek TMS request: one File element for each map entry, named after the
 * key and holding the entry's values as Base64 text.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tms Ipsek request.
 */

class TmsIpsekRequest extends TmsRequest {

    HashMap<String, ArrayList<Integer>> filesMap;

    TmsIpsekRequest(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> files) {
        super(properties);
        this.filesMap = files;
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected void buildRequestBody(XMLWriter writer) throws IOException {
        writer.writeStartElement("Files");

        // filesMap must be non-null; entries are written in HashMap iteration order.
        for (String key : filesMap.keySet()) {
            writer.writeStartElement("File");
            writer.writeAttributeString("name", key);

            ArrayList<Integer> data = filesMap.get(key);
            byte[] bytes = new byte[data.size()];
            int index = 0;
            for (Integer i : data) {
                // byteValue keeps only the low 8 bits, so 255 becomes byte -1 (0xFF) and 256
                // becomes 0.
                bytes[index++] = i.byteValue();
            }

            // Base64 encoding lets the binary data sit as text inside the XML element.
            writer.writeString(Base64.encodeBytes(bytes));

            // Close file
            writer.writeEndElement();
        }

        // Close Files
        writer.writeEndElement();
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected String getRequestType() {
        return "ipsek";
    }
}
