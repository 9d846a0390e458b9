/*
 * Base class for TMS requests that builds one XML document in three steps. openRequest writes the
 * CardEaseTms root and a Request element holding application, platform, device, terminal and PIN
 * pad details. buildRequestBody lets each subclass add its own elements inside Request, and
 * closeRequest adds the Response element and closes Request and the root. buildRequest runs the
 * steps in that order and turns any IOException into a TmsUpdateException. Terminal credentials
 * and point-of-interaction data are captured when the object is constructed, while the PIN pad
 * text is worked out from properties at write time.
 */
package com.tellalix.chipdnamobile;

import android.os.Build;

import com.tellalix.PointOfInteraction;
import com.tellalix.internal.XMLWriter;

import java.io.IOException;

abstract class TmsRequest implements ITmsRequest
{
    /**
     * Copied from properties in the constructor, so later changes to the properties do not reach
     * this request.
     */
    private String terminalId;
    private String transactionKey;
    protected ChipDnaMobileProperties properties;
    /**
     * May be null when passed to the second constructor, in which case the PinPad element gets no
     * attributes.
     */
    private TmsPointOfInteraction poiInformation;

    TmsRequest(ChipDnaMobileProperties properties)
    {
        this.properties = properties;
        // Built from the stored point of interaction and the revision of the currently connected
        // PIN pad, with null as the second argument.
        poiInformation = new TmsPointOfInteraction(properties.getPoiInformation(), null, ChipDnaMobileLocalProperties.INSTANCE.getConnectedPinPadRevision());
        this.terminalId = properties.getCardEaseTerminalId();
        this.transactionKey = properties.getCardEaseTransactionKey();
    }

    TmsRequest(ChipDnaMobileProperties properties, TmsPointOfInteraction poiInformation)
    {
        this.properties = properties;
        this.poiInformation = poiInformation;
        this.terminalId = properties.getCardEaseTerminalId();
        this.transactionKey = properties.getCardEaseTransactionKey();
    }

    protected void openRequest(XMLWriter xmlWriter) throws IOException
    {
        xmlWriter.writeStartDocument();

        //
        // CardEaseTMS
        //
        xmlWriter.writeStartElement("CardEaseTms");
        // This is version 2.0.0 of the envelope; the ISEK request writes its own 1.0.0 document
        // instead.
        xmlWriter.writeAttributeString("version", "2.0.0");
        {
            // Request
            xmlWriter.writeStartElement("Request");
            // The subclass's fixed type string, such as "log" or "status", becomes the Request
            // type attribute.
            String requestType = getRequestType();
            xmlWriter.writeAttributeString("type", requestType);
            {
                // Application
                xmlWriter.writeStartElement("Application");

                xmlWriter.writeAttributeString("version", ChipDnaMobileProperties.getSoftwareVersion());
                xmlWriter.writeAttributeString("revision", properties.getApplicationIdentifier());
                xmlWriter.writeString(ChipDnaMobileProperties.getSoftwareName());
                xmlWriter.writeEndElement();

                // Platform
                xmlWriter.writeStartElement("Platform");
                xmlWriter.writeAttributeString("version", Build.VERSION.RELEASE);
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
                    xmlWriter.writeElementString("TerminalId", this.terminalId);
                    xmlWriter.writeElementString("TransactionKey", this.transactionKey);
                }
                xmlWriter.writeEndElement();

                // PinPad
                xmlWriter.writeStartElement("PinPad");
                {
                    // Each attribute is written only when its value is non-null, so a missing
                    // detail drops the attribute rather than writing an empty one.
                    if (poiInformation != null)
                    {
                        if (poiInformation.getMake() != null)
                        {
                            xmlWriter.writeAttributeString("make", poiInformation.getMake());
                        }
                        if (poiInformation.getModel() != null)
                        {
                            xmlWriter.writeAttributeString("model", poiInformation.getModel());
                        }
                        if (poiInformation.getSerialNumber() != null)
                        {
                            xmlWriter.writeAttributeString("serialNumber", poiInformation.getSerialNumber());
                        }
                        if (poiInformation.getFirmwareName() != null)
                        {
                            xmlWriter.writeAttributeString("firmwareName", poiInformation.getFirmwareName());
                        }
                        if (poiInformation.getFirmwareVersion() != null)
                        {
                            xmlWriter.writeAttributeString("firmwareVersion", poiInformation.getFirmwareVersion());
                        }
                        if (poiInformation.getUniqueIdentifier() != null)
                        {
                            xmlWriter.writeAttributeString("uniqueIdentifier", poiInformation.getUniqueIdentifier());
                        }
                        if (poiInformation.getRevision() != null)
                        {
                            xmlWriter.writeAttributeString("revision", poiInformation.getRevision());
                        }
                    }

                    // The PIN pad text is chosen by testing each pin pad family in turn, and the
                    // first match wins. The BluePad and ID Tech tests look at pinPadName, while
                    // the Miura and Chipper tests look at the friendly name. A null or empty
                    // pinPadName falls through to the tap-to-mobile case.
                    String pinPadName = properties.getPinPadName();
                    if (pinPadName != null && !pinPadName.isEmpty())
                    {
                        if (PinPadUtils.isBluepad50PinPad(pinPadName))
                        {
                            // With a pinPadName of P, this writes "Datecs-BluePad-50-Ctls-P" for a
                            // contactless device and "Datecs-BluePad-50-P" otherwise.
                            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice())
                                xmlWriter.writeString("Datecs-BluePad-50-Ctls-" + pinPadName);
                            else
                                xmlWriter.writeString("Datecs-BluePad-50-" + pinPadName);
                        }
                        else if (PinPadUtils.isIdTechPinPad(pinPadName))
                        {
                            // Uses the model from properties.getPoiInformation(), not from the
                            // poiInformation field, so the text can differ from the attributes
                            // when the second constructor was given other data.
                            PointOfInteraction pinPadInfo = properties.getPoiInformation();
                            xmlWriter.writeString("ID-Tech-" + pinPadInfo.getModel());
                        }
                        else if (PinPadUtils.isMiuraPinPad(properties.getFriendlyPinPadName()))
                        {
                            PointOfInteraction pinPadInfo = properties.getPoiInformation();
                            // Joins make, model and firmware name with hyphens; a null part
                            // appears as the text "null".
                            xmlWriter.writeString(pinPadInfo.getMake() + "-" + pinPadInfo.getModel() + "-" + pinPadInfo.getFirmwareName());
                        }
                        else if(PinPadUtils.isChipperPinPad(properties.getFriendlyPinPadName()))
                        {
                            // The tests run in the order CHB20, CHB22, CHB29, CHB30 against
                            // pinPadName; a name matching none of them writes no text.
                            if(pinPadName.contains("CHB20"))
                            {
                                xmlWriter.writeString("BBPOS-Chipper-CHB20-BT");
                            }
                            else if(pinPadName.contains("CHB22"))
                            {
                                xmlWriter.writeString("BBPOS-Chipper-CHB22-BT");
                            }
                            else if(pinPadName.contains("CHB29"))
                            {
                                xmlWriter.writeString("BBPOS-Chipper-CHB29-BT");
                            }
                            else if(pinPadName.contains("CHB30"))
                            {
                                xmlWriter.writeString("BBPOS-Chipper-CHB30-BT");
                            }
                        }
                        else
                        {
                            xmlWriter.writeString(properties.getFriendlyPinPadName());
                        }
                    }
                    else
                    {
                        // With no pin pad name, text is written only in tap-to-mobile-only mode;
                        // otherwise PinPad stays empty.
                        if(properties.isTapToMobileOnly())
                        {
                            xmlWriter.writeString("Cloud-Commerce-Tap-To-Mobile");
                        }
                    }
                }
                // Closes PinPad but leaves Request and CardEaseTms open for buildRequestBody and
                // closeRequest.
                xmlWriter.writeEndElement();
            }
        }
    }

    /**
     * Writes the request-specific elements inside Request; it must close every element it opens,
     * because closeRequest ends exactly two.
     */
    protected abstract void buildRequestBody(XMLWriter xmlWriter) throws IOException;

    /**
     * A Response type of application/x-deflate asks for a compressed reply, which
     * TmsResponse.getXmlString inflates; the two end calls then close Request and CardEaseTms.
     */
    protected void closeRequest(XMLWriter xmlWriter) throws IOException
    {
        // Response
        xmlWriter.writeStartElement("Response");
        xmlWriter.writeAttributeString("type", "application/x-deflate");
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    /**
     * This method builds a single TMS request XML.
     *
     * @param xmlWriter XML writer to use when constructing the request
     * @throws TmsUpdateException
     */
    public void buildRequest(XMLWriter xmlWriter) throws TmsUpdateException
    {
        try
        {
            openRequest(xmlWriter);
            buildRequestBody(xmlWriter);
            closeRequest(xmlWriter);
        }
        catch (IOException e)
        {
            // Any IOException from the three steps, including one rethrown from a subclass body,
            // is reported as this single error code.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToWriteRequestXml);
        }
    }

    /**
     * Called from openRequest; each subclass returns a fixed string.
     */
    protected abstract String getRequestType();

}
