/*
 * Holds the parsing shared by all TMS replies. getXmlDocument inflates the raw-deflate body from
 * the HTTP stream and parses it into a DOM document with external entities turned off. Each
 * failure is mapped to its own ChipDnaMobileErrorCode. getAttribute and getFirstNodeWithName help
 * subclasses read the tree inside readXmlResponse.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

abstract class TmsResponse {

    /**
     * Extract the required data from the response XML.
     * @param responseStream Input stream from the HTTP connection
     * @throws TmsUpdateException if anything goes wrong
     */
    abstract void readXmlResponse(InputStream responseStream) throws TmsUpdateException;

    protected Node getFirstNodeWithName(String nodeName, Element root)
    {
        // Returns the first matching descendant in document order, or null when there is none,
        // since item(0) on an empty list gives null.
        return root.getElementsByTagName(nodeName) != null ? root.getElementsByTagName(nodeName).item(0) : null;
    }

    protected String getAttribute(Node node, String attribute)
    {
        NamedNodeMap nodeAttributes = node.getAttributes();
        // Returns null both when the node has no attributes and when the named one is absent, so
        // callers must handle null.
        if (nodeAttributes == null || nodeAttributes.getLength() == 0)
        {
            return null;
        }
        Node namedAttribute = nodeAttributes.getNamedItem(attribute);
        if (namedAttribute == null)
        {
            return null;
        }
        return namedAttribute.getNodeValue();
    }

    protected Document getXmlDocument(InputStream responseStream) throws TmsUpdateException
    {
        //read XML into data string
        String xmlData = getXmlString(responseStream);

        // The inflated bytes become a String and then bytes again, both times using the platform
        // default charset, before parsing.
        InputStream xmlStream = new ByteArrayInputStream(xmlData.getBytes());
        //create new document context
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        //do not resolve external entities from the response
        dbf.setExpandEntityReferences(false);
        // If the parser rejects either feature, the error is ignored and parsing goes ahead with
        // the parser's defaults.
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            //feature not supported by this parser
        }
        DocumentBuilder db;
        try
        {
            db = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            // Builder creation, malformed XML and read failures each map to a different error
            // code.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToParseResponseXml);
        }

        Document doc;
        try
        {
            doc = db.parse(xmlStream);
        }
        catch (SAXException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingResponseXml);
        }
        catch (IOException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponseXml);
        }
        return doc;
    }

    private String getXmlString(InputStream responseStream) throws TmsUpdateException
    {
        try
        {
            int bytesRead=0;
            byte[] buffer = new byte[1024];
            ByteList xmlData = new ByteList();
            // Inflater(true) reads raw deflate data with no zlib header or trailer; data in any
            // other form fails with an IOException.
            Inflater inflater = new Inflater(true);
            InflaterInputStream inflaterStream = new InflaterInputStream(responseStream, inflater);
            // read returns -1 at end of data, which ends the loop; the stream is closed and the
            // inflater ended whether or not the whole body could be read.
            try
            {
                while((bytesRead = inflaterStream.read(buffer, 0, buffer.length)) > 0)
                {
                    xmlData.add(buffer, 0, bytesRead);
                }
            }
            finally
            {
                inflaterStream.close();
                inflater.end();
            }
            return new String(xmlData.toArray());
        }
        catch (IOException e1)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }
    }
}
