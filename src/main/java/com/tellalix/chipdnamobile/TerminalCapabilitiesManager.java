/*
 * Builds the terminal capabilities sent to the gateway with an authorisation or a completion: what
 * the PIN pad in use can do (screen, printer, signature capture, tipping on the device), as far as
 * the merchant's settings allow it.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.TerminalCapabilities;

class TerminalCapabilitiesManager {

    /**
     * Returns null when the PIN pad's properties are unknown, so that no capabilities are sent.
     * Signature capture counts only when the merchant supports it, and on-device tipping only when
     * the merchant supports it.
     */
    TerminalCapabilities build(ChipDnaMobileProperties properties, PinPad.PinPadTerminalProperties terminalProperties) {
        if (terminalProperties == null) {
            return null;
        }
        TerminalCapabilities capabilities = new TerminalCapabilities();
        capabilities.setScreen(terminalProperties.getScreen());
        capabilities.setPrinter(terminalProperties.getPrinter());
        capabilities.setDigitalSignature(terminalProperties.getDigitalSignature()
                && properties != null && properties.getSignatureCaptureSupported());
        capabilities.setOnDeviceTipping(terminalProperties.getOnDeviceTipping()
                && properties != null && properties.isOnDeviceTippingSupported());
        return capabilities;
    }
}
