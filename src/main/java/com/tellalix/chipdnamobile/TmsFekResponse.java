/*
 * Parses a TMS fek response into a map from each Property element's name attribute to its text.
 * readXmlResponse fills the map created in the constructor, and getFeks hands that same map to the
 * caller.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tms fek response.
 */

class TmsFekResponse extends TmsResponse {

    private HashMap<String, String> feks;

    TmsFekResponse() {
        feks = new HashMap<>();
    }

    /**
     * {@link TmsResponse}
     */
    @Override
    void readXmlResponse(InputStream resp) throws TmsUpdateException {
        Document domDocument = getXmlDocument(resp);
        Element rootElement = domDocument.getDocumentElement();
        if (rootElement == null) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        }
        // getElementsByTagName searches all descendants, so Property elements at any depth are
        // collected.
        NodeList nodes = rootElement.getElementsByTagName("Property");
        if (nodes != null && nodes.getLength() != 0) {
            int numNodes = nodes.getLength();
            for (int i = 0; i < numNodes; i++) {
                try {
                    Node node = nodes.item(i);
                    String name = getAttribute(node, "name");
                    // A Property with no child node maps to an empty string, and a repeated name
                    // keeps the last value read.
                    String value = "";
                    Node firstChild = node.getFirstChild();
                    if (firstChild != null) {
                        value = firstChild.getNodeValue();
                    }

                    feks.put(name, value);
                } catch (DOMException ex) {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                }
            }
        } else {
            // A response with no Property elements fails instead of producing an empty map.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }
    }

    public HashMap<String, String> getFeks() {
        // Returns the map itself, so changes the caller makes are also seen here.
        return feks;
    }
}
