/*
 * Reads a TMS status reply, where each Property element's name attribute selects the field that
 * receives the element's text. applicationState, configRequiredUtc and terminalState hold raw
 * strings, and utc holds a parsed Date. The two log-capture bounds keep their text together with a
 * date pattern. Fields are never reset at the start of readXmlResponse, so properties missing from
 * a later reply keep their earlier values, and the getters return null until a value has been
 * read.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Defines a class to hold the TMS status response.
 */
class TmsStatusResponse extends TmsResponse
{
    /**
     * Parsed from the Utc property as a UTC time; it stays unchanged when parsing fails.
     */
    private Date utc;
    private String applicationState;
    private String configRequiredUtc;
    private String terminalState;
    private String logCaptureBeginUtc;
    /**
     * Date pattern for logCaptureBeginUtc, taken from the element's format attribute or defaulting
     * to yyyyMMddHHmmss; null whenever logCaptureBeginUtc is null.
     */
    private String logCaptureBeginUtcFormat;
    private String logCaptureEndUtc;
    private String logCaptureEndUtcFormat;

    TmsStatusResponse()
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

        // Property elements at any depth are visited in document order, so a repeated name leaves
        // its last value.
        NodeList elementSet = root.getElementsByTagName("Property");
        //work through each <Property> element
        if (elementSet == null || elementSet.getLength() == 0)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }
        int numElements = elementSet.getLength();
        try
        {
            for (int i = 0; i < numElements; ++i)
            {
                //get <Property> name attribute
                Node node = elementSet.item(i);
                String value = getAttribute(node, "name");

                Node firstChild = node.getFirstChild();
                // Holds the text of the first child, or the empty string when the element has no
                // children.
                String propertyValue = "";
                if (firstChild != null)
                {
                    propertyValue = firstChild.getNodeValue();
                }

                // Names are matched exactly and case-sensitively; unknown names are skipped.
                if (value.equals("ApplicationState"))
                {
                    applicationState = propertyValue;
                }
                else if (value.equals("ConfigRequiredUtc"))
                {
                    configRequiredUtc = propertyValue;
                }
                else if (value.equals("TerminalState"))
                {
                    terminalState = propertyValue;
                }
                else if(value.equals("Utc"))
                {
                    if(propertyValue.length() > 0)
                    {
                        try
                        {
                            // The 14-digit pattern reads year, month, day, hour, minute and
                            // second. Locale.US keeps digit parsing independent of the device
                            // locale, and the UTC zone makes the digits read as UTC rather than
                            // device local time.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            utc = sdf.parse(propertyValue);
                        }
                        catch (ParseException e)
                        {
                            // The failure is only logged, so a malformed Utc leaves utc as it was
                            // and reading continues with the next property.
                            Timber.w(e, "Failed to parse Utc date");
                        }
                    }
                    else
                    {
                        // An empty Utc value clears any earlier date.
                        utc = null;
                    }
                }
                else if(value.equals("LogCaptureBeginUtc"))
                {
                    if(propertyValue.length() > 0)
                    {
                        // The text is kept unparsed, alongside its pattern; an empty value clears
                        // both.
                        logCaptureBeginUtcFormat = getAttribute(node, "format");
                        if(logCaptureBeginUtcFormat == null)
                        {
                            logCaptureBeginUtcFormat = "yyyyMMddHHmmss";
                        }

                        logCaptureBeginUtc = propertyValue;
                    }
                    else
                    {
                        logCaptureBeginUtc = null;
                        logCaptureBeginUtcFormat = null;
                    }
                }
                else if(value.equals("LogCaptureEndUtc"))
                {
                    if(propertyValue.length() > 0)
                    {
                        // Same rule as the begin bound: the pattern comes from the format
                        // attribute or defaults to yyyyMMddHHmmss, and an empty value clears both
                        // fields.
                        logCaptureEndUtcFormat = getAttribute(node, "format");
                        if(logCaptureEndUtcFormat == null)
                        {
                            logCaptureEndUtcFormat = "yyyyMMddHHmmss";
                        }

                        logCaptureEndUtc = propertyValue;
                    }
                    else
                    {
                        logCaptureEndUtc = null;
                        logCaptureEndUtcFormat = null;
                    }
                }
            }
        }
        catch(DOMException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
        }
    }

    /**
     * null until a Utc property with a parsable value has been read.
     */
    Date getUtc()
    {
        return utc;
    }

    String getApplicationState()
    {
        return applicationState;
    }

    String getConfigRequiredUtc()
    {
        return configRequiredUtc;
    }

    String getTerminalState()
    {
        return terminalState;
    }

    String getLogCaptureBeginUtc()
    {
        return logCaptureBeginUtc;
    }

    String getLogCaptureBeginUtcFormat()
    {
        return logCaptureBeginUtcFormat;
    }

    String getLogCaptureEndUtc()
    {
        return logCaptureEndUtc;
    }

    String getLogCaptureEndUtcFormat()
    {
        return logCaptureEndUtcFormat;
    }
}
