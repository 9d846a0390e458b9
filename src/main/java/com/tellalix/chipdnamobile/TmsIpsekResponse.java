/*
 * Parses a TMS ipsek response into an IpsekKeyPackage. For each File element it Base64-decodes the
 * text into the bytes for that name, and it records the reference attribute when one is present.
 * The package is only built after every element has parsed, and getKeyPackage returns it.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tms Ipsek response.
 */

class TmsIpsekResponse extends TmsResponse {

    /**
     * Stays null until a call to readXmlResponse completes; a failed parse leaves the earlier
     * value in place.
     */
    protected IpsekKeyPackage keyPackage;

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

        HashMap<String, byte[]> files = new HashMap<>();
        HashMap<String, String> guids = new HashMap<>();

        // Every File descendant of the root is read, at any depth.
        NodeList nodes = rootElement.getElementsByTagName("File");
        if (nodes != null && nodes.getLength() != 0) {
            int numNodes = nodes.getLength();
            for (int i = 0; i < numNodes; i++) {
                try {
                    Node node = nodes.item(i);
                    String name = getAttribute(node, "name");
                    String reference = getAttribute(node, "reference");

                    // A file with a missing or empty reference gets no entry in guids, so a later
                    // lookup of that name there finds nothing.
                    if (reference != null && reference.length() > 0) {
                        guids.put(name, reference);
                    }

                    // A File with no child node decodes this empty string.
                    String value = "";
                    Node firstChild = node.getFirstChild();
                    if (firstChild != null) {
                        value = firstChild.getNodeValue();
                    }
                    try {
                        // A duplicate name replaces the earlier bytes, and also the earlier
                        // reference when it has one.
                        files.put(name, Base64.decode(value));
                    } catch (IOException e) {
                        // One undecodable file stops the whole parse, so the other files are
                        // discarded too.
                        throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToDecodeElementValue);
                    }
                } catch (DOMException ex) {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                }
            }
        } else {
            // A response with no File elements is an error, not an empty package.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }

        // guids and files share the file-name keys; TmsIpsekConfirmRequest looks a reference up by
        // that same name through getGuidMap.
        this.keyPackage = new IpsekKeyPackage(guids, files);
    }

    IpsekKeyPackage getKeyPackage() {
        return keyPackage;
    }
}
