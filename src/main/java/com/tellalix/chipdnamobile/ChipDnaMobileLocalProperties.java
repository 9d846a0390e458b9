/*
 * Settings that live only while the SDK runs and are never stored: the tipping mode the app
 * enabled, whether the PIN pad must be checked again, and what the connected PIN pad reported.
 * One shared instance, INSTANCE.
 */
package com.tellalix.chipdnamobile;

enum ChipDnaMobileLocalProperties {
    INSTANCE;

    private ChipDnaMobileTippingEnum tippingEnabled = ChipDnaMobileTippingEnum.None;
    private boolean pinPadCheckRequired;
    /**
     * Nothing in the SDK reports a contactless-only reader yet, so this stays false.
     */
    private boolean contactlessDevice;
    private String connectedPinPadRevision;
    private String connectedPinPadOsVersion;
    private String connectedPinPadKernelsHash;

    synchronized void setTippingEnabled(ChipDnaMobileTippingEnum tippingEnabled) {
        this.tippingEnabled = tippingEnabled;
    }

    synchronized ChipDnaMobileTippingEnum getTippingSupported() {
        return tippingEnabled;
    }

    synchronized boolean getOnDeviceTippingEnabled() {
        return tippingEnabled == ChipDnaMobileTippingEnum.OnDevice || tippingEnabled == ChipDnaMobileTippingEnum.Both;
    }

    synchronized boolean getEndOfDayTippingEnabled() {
        return tippingEnabled == ChipDnaMobileTippingEnum.EndOfDay || tippingEnabled == ChipDnaMobileTippingEnum.Both;
    }

    synchronized boolean getPinPadCheckRequired() {
        return pinPadCheckRequired;
    }

    synchronized void setPinPadCheckRequired(boolean pinPadCheckRequired) {
        this.pinPadCheckRequired = pinPadCheckRequired;
    }

    synchronized boolean isContactlessDevice() {
        return contactlessDevice;
    }

    synchronized String getConnectedPinPadRevision() {
        return connectedPinPadRevision;
    }

    synchronized void setConnectedPinPadRevision(String connectedPinPadRevision) {
        this.connectedPinPadRevision = connectedPinPadRevision;
    }

    synchronized void setConnectedPinPadOsVersion(String connectedPinPadOsVersion) {
        this.connectedPinPadOsVersion = connectedPinPadOsVersion;
    }

    synchronized void setConnectedPinPadKernelsHash(String connectedPinPadKernelsHash) {
        this.connectedPinPadKernelsHash = connectedPinPadKernelsHash;
    }
}
