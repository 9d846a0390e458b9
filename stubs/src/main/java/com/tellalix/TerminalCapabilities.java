/*
 * Stand-in for the gateway library: what the terminal can do (display, printer, signature
 * capture, tipping on the device), sent with authorisations.
 */
package com.tellalix;

import java.io.Serializable;

public class TerminalCapabilities implements Serializable {
    private static final long serialVersionUID = 1L;

    boolean screen;
    boolean printer;
    boolean digitalSignature;
    boolean onDeviceTipping;

    public void setScreen(boolean screen) { this.screen = screen; }
    public void setPrinter(boolean printer) { this.printer = printer; }
    public void setDigitalSignature(boolean digitalSignature) { this.digitalSignature = digitalSignature; }
    public void setOnDeviceTipping(boolean onDeviceTipping) { this.onDeviceTipping = onDeviceTipping; }
}
