/*
 * Stand-in for the gateway library: a gateway URL (http or https) with its read timeout in
 * milliseconds (0 = the default).
 */
package com.tellalix;

import java.net.MalformedURLException;
import java.net.URL;

public class ServerURL {
    final URL url;
    final int timeout;

    public ServerURL(String url, int timeout) throws CardEaseXMLCommunicationException {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException | NullPointerException e) {
            throw new CardEaseXMLCommunicationException("Malformed server URL: " + url);
        }
        if (!"http".equals(this.url.getProtocol()) && !"https".equals(this.url.getProtocol())) {
            throw new CardEaseXMLCommunicationException("Unsupported server URL: " + url);
        }
        this.timeout = timeout;
    }
}
