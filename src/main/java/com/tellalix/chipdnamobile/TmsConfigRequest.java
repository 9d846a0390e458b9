/*
 * Builds the body of the TMS request of type config. When full is set, or tmsUpdateProperty
 * reports that a full update is required, the body is left empty. Otherwise it carries a Config
 * element at level 0 that holds the stored last config update time.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;

/**
 * Tms Config request.
 */

class TmsConfigRequest extends TmsRequest {

    private boolean full;
    private TmsUpdateProperty tmsUpdateProperty;

    TmsConfigRequest(ChipDnaMobileProperties properties, TmsUpdateProperty tmsUpdateProperty, boolean full) {
        super(properties);
        this.full = full;
        this.tmsUpdateProperty = tmsUpdateProperty;
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected void buildRequestBody(XMLWriter writer) throws IOException {
        // <Config level="0">
        // <LastUpdateUtc format="yyyyMMddHHmmss">20180101000000</LastUpdateUtc>
        // </Config>

        // Only send the last updated time if no full config update is required or requested
        if (tmsUpdateProperty.isFullConfigUpdateRequired() || full){
            return;
        }

        // Only reached for an incremental request; the full case returned above without writing
        // anything.
        writer.writeStartElement("Config");
        writer.writeAttributeString("level", "0");

        writer.writeStartElement("LastUpdateUtc");
        writer.writeAttributeString("format", "yyyyMMddHHmmss");

        String lastUpdateUtc = tmsUpdateProperty.getLastConfigUpdateUtc();
        // When no update time has been stored, LastUpdateUtc is written with its format attribute
        // but no text.
        if (lastUpdateUtc != null) {
            writer.writeString(lastUpdateUtc);
        }

        writer.writeEndElement();

        writer.writeEndElement();
    }

    /**
     * {@link TmsRequest}
     */
    @Override
    protected String getRequestType() {
        return "config";
    }
}
