/*
 * Parses an ISEK response. getXmlDocument turns the deflated body into a DOM document, and every
 * File element is decoded from Base64 into a name-to-bytes map. The map is wrapped in an
 * IpsekKeyPackage and stored in keyPackage. Any structural or decoding problem is raised as a
 * TmsUpdateException.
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
 * Defines a class to hold the TMS ISEK response.
 * The response data read from the response XML are internally stored within this class.
 */
class TmsIsekResponse extends TmsIpsekResponse
{
    TmsIsekResponse()
    {
        //intentionally blank
    }

    @Override
    void readXmlResponse(InputStream responseStream) throws TmsUpdateException
    {
        Document doc = getXmlDocument(responseStream);

        Element root = doc.getDocumentElement();
        if (root == null)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        }

        HashMap<String, byte[]> files = new HashMap<>();

        // getElementsByTagName matches File elements at any depth, in document order; finding none
        // at all is an error.
        NodeList elementSet = root.getElementsByTagName("File");
        //work through each <File> element
        if (elementSet == null || elementSet.getLength() == 0)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }
        int numElements = elementSet.getLength();
        try
        {
            for (int i = 0; i < numElements; ++i)
            {
                //get <File> name attribute
                Node node = elementSet.item(i);
                // A missing name attribute gives a null key, and a repeated name overwrites the
                // earlier file's bytes.
                String name = getAttribute(node, "name");
                Node firstChild = node.getFirstChild();
                // A File with no child node is decoded from an empty string rather than skipped.
                String value = "";
                if (firstChild != null)
                {
                    value = firstChild.getNodeValue();
                }

                try
                {
                    files.put(name, Base64.decode(value));
                }
                catch (IOException e)
                {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToDecodeElementValue);
                }

            }
        }
        catch (DOMException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
        }
        // keyPackage is replaced only after every file has decoded, so a failure part way through
        // leaves any earlier package untouched.
        keyPackage = new IpsekKeyPackage(null, files);
    }

}
