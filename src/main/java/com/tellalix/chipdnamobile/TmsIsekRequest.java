/*
 * Builds the XML document of an ISEK request to the TMS, carrying application, platform, device,
 * terminal and PIN pad details plus the contents of each file in filesMap as Base64 text.
 * openRequest and closeRequest are left empty, so buildRequestBody alone writes the complete
 * document from start to end. It uses a 1.0.0 CardEaseTms version instead of the 2.0.0 header that
 * TmsRequest.openRequest writes. getRequestType still returns "isek", and the same value is
 * written directly as the Request type attribute.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import android.os.Build;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Defines a class that generates a ISEK request.
 */
class TmsIsekRequest extends TmsIpsekRequest
{
    /**
     * filesMap maps each file name to that file's bytes, held as Integer values; it is passed to
     * the superclass and read back in buildRequestBody.
     */
    TmsIsekRequest(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> filesMap)
    {
        super(properties, filesMap);
    }

    @Override
    protected void openRequest(XMLWriter xmlWriter) throws IOException
    {
        // the whole document is written by buildRequestBody
    }

    /**
     * Build the request's main body.
     * @param xmlWriter  XML writer to use
     * @throws IOException
     */
    protected  void buildRequestBody(XMLWriter xmlWriter) throws IOException
    {
        xmlWriter.writeStartDocument();

        //
        // CardEaseTMS
        //
        xmlWriter.writeStartElement("CardEaseTms");
        xmlWriter.writeAttributeString("version", "1.0.0");
        {
            // Request
            xmlWriter.writeStartElement("Request");
            xmlWriter.writeAttributeString("type", "isek");
            {
                // Application
                xmlWriter.writeStartElement("Application");

                xmlWriter.writeAttributeString("version", ChipDnaMobileProperties.getSoftwareVersion());
                xmlWriter.writeAttributeString("revision", properties.getApplicationIdentifier());
                xmlWriter.writeString(ChipDnaMobileProperties.getSoftwareName());
                xmlWriter.writeEndElement();

                // Platform
                xmlWriter.writeStartElement("Platform");
                xmlWriter.writeAttributeString("version", android.os.Build.VERSION.RELEASE);
                xmlWriter.writeString("Android");
                xmlWriter.writeEndElement();

                // Manufacturer
                xmlWriter.writeElementString("Manufacturer", Build.MANUFACTURER);

                // Device
                xmlWriter.writeStartElement("Device");
                xmlWriter.writeString(android.os.Build.MODEL);
                xmlWriter.writeEndElement();

                // Terminal
                xmlWriter.writeStartElement("Terminal");
                {
                    // TerminalId
                    xmlWriter.writeAttributeString("format", "cardease");
                    // The terminal id and transaction key are read from properties at the moment
                    // the body is written.
                    xmlWriter.writeElementString("TerminalId", properties.getCardEaseTerminalId());
                    xmlWriter.writeElementString("TransactionKey", properties.getCardEaseTransactionKey());
                }
                xmlWriter.writeEndElement();

                // PinPad
                xmlWriter.writeStartElement("PinPad");
                {
                    // The PinPad element carries the last TMS kernel version and the friendly pin
                    // pad name, not the point-of-interaction attributes that TmsRequest writes.
                    xmlWriter.writeAttributeString("version", properties.getLastTmsKernelVersion());
                    xmlWriter.writeString(properties.getFriendlyPinPadName());
                }
                xmlWriter.writeEndElement();

                // Writing out files
                xmlWriter.writeStartElement("Files");
                {
                    // HashMap iteration order is unspecified, so File elements may come out in any
                    // order; an empty map yields an empty Files element.
                    for(String key : filesMap.keySet())
                    {
                        // Files - File
                        xmlWriter.writeStartElement("File");
                        xmlWriter.writeAttributeString("name", key);

                        ArrayList<Integer> intData = filesMap.get(key);
                        byte[] byteData = new byte[intData.size()];
                        int index = 0;
                        for(Integer intValue : intData)
                        {
                            // byteValue keeps only the low 8 bits, so an Integer of 255 becomes
                            // byte -1 and 256 becomes 0.
                            byteData[index++] = intValue.byteValue();
                        }

                        // The element text is the Base64 of the whole file, written as a single
                        // string.
                        xmlWriter.writeString(Base64.encodeBytes(byteData));
                        xmlWriter.writeEndElement();
                    }
                }
                xmlWriter.writeEndElement();
            }
            // Response
            xmlWriter.writeStartElement("Response");
            // Asks for a deflate-compressed reply, which TmsResponse.getXmlString inflates.
            xmlWriter.writeAttributeString("type", "application/x-deflate");
            xmlWriter.writeEndElement();
        }
        // Closes Request and then CardEaseTms, so the Response element above sits inside Request,
        // the same layout closeRequest in TmsRequest produces.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    @Override
    protected void closeRequest(XMLWriter xmlWriter) throws IOException
    {
        // the whole document is written by buildRequestBody
    }

    @Override
    protected String getRequestType()
    {
        return "isek";
    }
}
