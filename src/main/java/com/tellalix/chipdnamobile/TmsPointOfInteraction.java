/*
 * The PIN pad details a TMS request sends in its PinPad element: the gateway's point of interaction
 * (make, model, serial number, firmware) plus a unique identifier and a revision. Every getter
 * returns null when the value, or the whole point of interaction, is absent.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.PointOfInteraction;

class TmsPointOfInteraction {

    private final PointOfInteraction poi;
    private final String uniqueIdentifier;
    private final String revision;

    TmsPointOfInteraction(PointOfInteraction poi, String uniqueIdentifier, String revision) {
        this.poi = poi;
        this.uniqueIdentifier = uniqueIdentifier;
        this.revision = revision;
    }

    String getMake() {
        return poi == null ? null : poi.getMake();
    }

    String getModel() {
        return poi == null ? null : poi.getModel();
    }

    String getSerialNumber() {
        return poi == null ? null : poi.getSerialNumber();
    }

    String getFirmwareName() {
        return poi == null ? null : poi.getFirmwareName();
    }

    String getFirmwareVersion() {
        return poi == null ? null : poi.getFirmwareVersion();
    }

    String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    String getRevision() {
        return revision;
    }
}
