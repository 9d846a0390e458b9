/*
 * Talks to the terminal management (TMS) server over HTTPS and applies what it returns. Each
 * package-level operation builds a request object and hands it, with a fresh response object, to
 * sendRequest. sendRequest picks one of three fixed hosts from the properties' mode, posts the
 * request's XML, requires HTTP 200 and lets the response object read the reply. Configuration
 * updates go further: the reply is read back from the response's temp file and walked by
 * TMSResponseParser, which passes each Property element to parseEntry to store files and settings
 * on the shared ChipDnaMobileProperties and TmsUpdateProperty. The only state held here is the two
 * static name sets that decide how text properties are logged.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import android.content.Context;

import com.tellalix.TLSSocketFactory;
import com.tellalix.chipdnamobile.ChipDnaMobileProperties.FileCategory;
import com.tellalix.internal.XMLWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * Holds no instance fields, so one instance can serve any number of calls. Each operation works
 * only on the properties, progress object and per-call connection it is given.
 */
class TmsManager {

    /**
     * Every text property name that parseEntry is expected to receive. Membership only affects
     * logging in textPropertyLogMessage: a name outside this set is logged as unused and its value
     * is never printed. Dispatch in parseEntry does not consult this set, so a new property needs
     * a branch there as well as an entry here. If its value may appear in logs, it also needs an
     * entry in loggableTextProperties.
     */
    private static final Set<String> usedTextProperties = new HashSet<>(Arrays.asList(
            "AccountVerificationAmount",
            "AccountVerificationCvmRequired",
            "AccountVerificationSignatureCheckRequired",
            "AutoConfirmSupported",
            "BacklightEnabled",
            "BinRangeWhitelistSupported",
            "CardDataInputCapability",
            "CashSupported",
            "CertificationIdentifier",
            "ChequeSupported",
            "CollisionDetectionRate",
            "DeferredAuthDeclineRetryPeriod",
            "DeferredAuthRequestPeriod",
            "DeferredAuthsSupported",
            "DelayOnlineProcessingSupported",
            "FloorLimits",
            "ForcedAcceptanceSupported",
            "InternationalDiallingCode",
            "JwtAuthenticationUrl",
            "JwtExpiryPadding",
            "JwtExpiryTime",
            "LinkedRefundsSupported",
            "LogFileStoreCountLimit",
            "LowPowerModeEnabled",
            "MagstripeAccountTypesSupported",
            "ManualCardDataInputCapability",
            "MaximumAmount",
            "MaximumDaysBetweenTmsUpdates",
            "MerchantAccounts",
            "MerchantNameAndLocation",
            "MinimumAmount",
            "MinimumMinutesBetweenStatusChecks",
            "MobilePos",
            "NoCvmRefundsSupported",
            "OfflineAuthsSupported",
            "OfflineRequestRetryMaximumTimeInterval",
            "OfflineRequestRetryMinimumTimeInterval",
            "OfflineSupport",
            "OfflineTransactionVolumeLimits",
            "OnDeviceTippingAmountConfirmationEnabled",
            "OperationHeadTimeout",
            "OperationPollTimeout",
            "OperationPostTimeout",
            "OperatorPin",
            "OperatorPinRequiredRefunds",
            "OperatorPinRequiredVerification",
            "PanKeyEntrySupported",
            "PartialApprovalsCompletionSupport",
            "PartialApprovalsSupported",
            "PaymentPlatformStatusInterval",
            "PciP2PESupported",
            "PinPadConnectionTimeout",
            "PinPadIdleMessageTimeout",
            "PinPadName",
            "PinPadVersion",
            "PreAuthsSupported",
            "ReceiptCopyToEmailAddresses",
            "ReceiptFooter",
            "ReceiptHeader",
            "ReceiptSourceEmail",
            "ReceiptSourceSms",
            "RefundAmountConfirmationRequired",
            "RefundSignatureCheckRequired",
            "RegisterMaintenanceSettings",
            "RequestQueueMaximumTimeInterval",
            "RequestQueueMinimumTimeInterval",
            "RequestQueueRandomTimeInterval",
            "RkiKeyIsAvailable",
            "SaleAmountConfirmationRequired",
            "ServerTimeout",
            "ServerUrl",
            "SignatureCaptureSupported",
            "SignatureCheckRequired",
            "SignatureCheckRequiredWhenNoCvm",
            "SoapPassword",
            "SoapUsername",
            "SpeedOptimisationFeaturesSupported",
            "StandaloneRefundsSupported",
            "TapToMobileServerUrl",
            "TapToMobileSupported",
            "TerminalCountryAlphaCodes",
            "TerminalCountryCode",
            "TerminalCurrency",
            "TerminalLanguage",
            "TerminalSerialNumber",
            "TestReceiptSelectorOverride",
            "TippingSupported",
            "TtmClientId",
            "TtmClientSecret",
            "UsCommonDebitSelectionMode",
            "VoiceReferralsSupported"
    ));

    // Text properties whose values may be logged; the operator PIN, SOAP password and TTM credentials are left out.
    private static final Set<String> loggableTextProperties = new HashSet<>(Arrays.asList(
            "AccountVerificationAmount",
            "AccountVerificationCvmRequired",
            "AccountVerificationSignatureCheckRequired",
            "AutoConfirmSupported",
            "BacklightEnabled",
            "BinRangeWhitelistSupported",
            "CardDataInputCapability",
            "CashSupported",
            "CertificationIdentifier",
            "ChequeSupported",
            "CollisionDetectionRate",
            "DeferredAuthDeclineRetryPeriod",
            "DeferredAuthRequestPeriod",
            "DeferredAuthsSupported",
            "DelayOnlineProcessingSupported",
            "FloorLimits",
            "ForcedAcceptanceSupported",
            "InternationalDiallingCode",
            "JwtAuthenticationUrl",
            "JwtExpiryPadding",
            "JwtExpiryTime",
            "LinkedRefundsSupported",
            "LogFileStoreCountLimit",
            "LowPowerModeEnabled",
            "MagstripeAccountTypesSupported",
            "ManualCardDataInputCapability",
            "MaximumAmount",
            "MaximumDaysBetweenTmsUpdates",
            "MerchantAccounts",
            "MerchantNameAndLocation",
            "MinimumAmount",
            "MinimumMinutesBetweenStatusChecks",
            "MobilePos",
            "NoCvmRefundsSupported",
            "OfflineAuthsSupported",
            "OfflineRequestRetryMaximumTimeInterval",
            "OfflineRequestRetryMinimumTimeInterval",
            "OfflineSupport",
            "OfflineTransactionVolumeLimits",
            "OnDeviceTippingAmountConfirmationEnabled",
            "OperationHeadTimeout",
            "OperationPollTimeout",
            "OperationPostTimeout",
            "OperatorPinRequiredRefunds",
            "OperatorPinRequiredVerification",
            "PanKeyEntrySupported",
            "PartialApprovalsCompletionSupport",
            "PartialApprovalsSupported",
            "PaymentPlatformStatusInterval",
            "PciP2PESupported",
            "PinPadConnectionTimeout",
            "PinPadIdleMessageTimeout",
            "PinPadName",
            "PinPadVersion",
            "PreAuthsSupported",
            "ReceiptCopyToEmailAddresses",
            "ReceiptFooter",
            "ReceiptHeader",
            "ReceiptSourceEmail",
            "ReceiptSourceSms",
            "RefundAmountConfirmationRequired",
            "RefundSignatureCheckRequired",
            "RegisterMaintenanceSettings",
            "RequestQueueMaximumTimeInterval",
            "RequestQueueMinimumTimeInterval",
            "RequestQueueRandomTimeInterval",
            "RkiKeyIsAvailable",
            "SaleAmountConfirmationRequired",
            "ServerTimeout",
            "ServerUrl",
            "SignatureCaptureSupported",
            "SignatureCheckRequired",
            "SignatureCheckRequiredWhenNoCvm",
            "SoapUsername",
            "SpeedOptimisationFeaturesSupported",
            "StandaloneRefundsSupported",
            "TapToMobileServerUrl",
            "TapToMobileSupported",
            "TerminalCountryAlphaCodes",
            "TerminalCountryCode",
            "TerminalCurrency",
            "TerminalLanguage",
            "TerminalSerialNumber",
            "TestReceiptSelectorOverride",
            "TippingSupported",
            "UsCommonDebitSelectionMode",
            "VoiceReferralsSupported"
    ));

    /**
     * Sends a request to the TMS server.
     *
     * @param properties        The ChipDnaMobile properties.
     * @param requestXml        The XML representation of the request.
     * @param response          The in-flight TMS response object.
     * @param <T> The type of the TMS response object that is accepted.
     * @return The result of the request.
     * @throws TmsUpdateException If this operation fails.
     */
    private <T extends TmsResponse> T sendRequest(
            ChipDnaMobileProperties       properties,
            ITmsRequest requestXml,
            T response)
            throws TmsUpdateException
    {
        // Assigned in exactly one branch of the mode check below. All later steps use this one
        // connection object.
        HttpsURLConnection con;

        // MalformedURLException is a subclass of IOException, so its catch clause has to come
        // first. The narrower error code is then reported instead of UnableToOpenURL.
        try
        {
            // Live mode takes precedence over the dev redirect flag, so the dev host is reached
            // only outside live mode. When neither flag is set, the test host is used.
            if (properties.isLiveMode())
            {
                con = (HttpsURLConnection) new URL("https://tms.terminal-config.example").openConnection();
            }
            else if (properties.redirectToDevEnabled())
            {
                con = (HttpsURLConnection) new URL("https://dev.terminal-config.example:22443").openConnection();
            }
            else
            {
                con = (HttpsURLConnection) new URL("https://testtms.terminal-config.example").openConnection();
            }

            // The TLS socket factory is installed before any method that connects, so the
            // handshake always uses it. Any exception while building it is reported as
            // UnableToCreateTLSSockets rather than as an open failure.
            try {
                con.setSSLSocketFactory(new TLSSocketFactory());
            } catch (Exception e) {
                // Thrown from inside the outer try. Because TmsUpdateException is not one of the
                // two caught types there, it reaches the caller unchanged.
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
            }
        }
        catch (MalformedURLException ex)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.SpecifiedUrlMalformed);
        }
        catch (IOException ex)
        {
            // Covers openConnection failing for a well-formed URL. Nothing has been sent at this
            // point.
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToOpenURL);
        }
        try
        {
            // Both timeouts are in milliseconds: 10 seconds to establish the connection and 45
            // seconds of read inactivity. Either one expiring later surfaces as an IOException in
            // the write, status or read steps below.
            con.setConnectTimeout(10000);
            con.setReadTimeout(45000);
            // Output has to be enabled before getOutputStream is called, otherwise the request
            // body cannot be written. These settings must all be made before the connection is
            // opened by the write step.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("CONTENT-TYPE", "text/xml");
        }
        catch (ProtocolException ex)
        {
            // Only setRequestMethod declares ProtocolException here. An unsupported method name
            // would land in this branch.
            con.disconnect();
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
        }

        // Now write the request xml object to the output stream.
        try
        {
            // Obtaining the output stream opens the connection. From here on, request properties
            // and method can no longer be changed.
            OutputStream requestStream = con.getOutputStream();
            // OutputStreamWriter without a charset argument encodes with the platform default
            // charset. The request object decides the XML content; this method only supplies the
            // writer.
            XMLWriter writer = new XMLWriter(new OutputStreamWriter(requestStream));
            requestXml.buildRequest(writer);
            // The writer is closed before the status code is asked for, so the body is complete
            // when the request goes out. Any IOException while building or closing maps to
            // UnableToSendRequest.
            writer.close();
        }
        catch (IOException ex)
        {
            con.disconnect();
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToSendRequest);
        }

        // Check response code.
        try
        {
            // Reading the status code is the point where the request is actually completed and the
            // reply headers are awaited. The read timeout set above applies here.
            int respCode = con.getResponseCode();
            // Only exactly 200 counts as success, so other 2xx codes such as 204 are also
            // rejected.
            if (respCode != 200)
            {
                con.disconnect();
                throw new TmsUpdateException(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest);
            }
        }
        catch (IOException ex)
        {
            con.disconnect();
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToGetHttpResponseCode);
        }

        // Process response from server.
        try
        {
            // The caller's response object parses the body itself. sendRequest never looks at the
            // reply content, so each response type alone defines what a valid reply is.
            InputStream responseStream = con.getInputStream();
            try
            {
                response.readXmlResponse(responseStream);
            }
            finally
            {
                responseStream.close();
            }
            // Any IOException from reading or closing maps to UnableToReadResponse.
        }
        catch (IOException ex)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }
        finally
        {
            // The connection is released whether reading succeeded or failed.
            con.disconnect();
        }

        // Returns the same object that was passed in, now filled in. The generic type lets callers
        // use its specific getters without a cast.
        return response;
    }

    /**
     * This function implements the TMS Status Update request.
     * @param properties The ChipDnaMobile properties.
     * @param updateProperty The TMS progress.
     * @return The date of the TMS server.
     * @throws TmsUpdateException If this operation fails.
     * @throws ConfigurationException If this operation fails.
     */
    Date performStatusUpdate(
            ChipDnaMobileProperties properties,
            TmsUpdateProperty       updateProperty)
            throws TmsUpdateException, ConfigurationException
    {
        // Send request off.
        TmsStatusRequest request = new TmsStatusRequest(properties);
        // A status check sends a request built from the properties and gets back the server's view
        // of the application and terminal, plus any log capture window.
        TmsStatusResponse response = sendRequest(properties, request, new TmsStatusResponse());

        // Pull out relevant information from response.
        updateProperty.setApplicationState(response.getApplicationState());
        // The server's states, the config-required time and the log capture window are copied onto
        // the caller's progress object. Later steps read them there rather than from the response.
        updateProperty.setTerminalState(response.getTerminalState());
        updateProperty.setConfigRequiredUtc(response.getConfigRequiredUtc());
        updateProperty.setLogCaptureBeginUtc(response.getLogCaptureBeginUtc());
        // Each log capture time is copied together with its format value, so the two always come
        // from the same response.
        updateProperty.setLogCaptureBeginUtcFormat(response.getLogCaptureBeginUtcFormat());
        updateProperty.setLogCaptureEndUtc(response.getLogCaptureEndUtc());
        updateProperty.setLogCaptureEndUtcFormat(response.getLogCaptureEndUtcFormat());

        // Only the server's UTC time is returned. Everything else reaches the caller through
        // updateProperty.
        return response.getUtc();
    }

    /**
     * Performs a configuration update.
     * @param properties       The ChipDnaMobile properties.
     * @param updateProperty   The TMS progress.
     * @param context          The application context.
     * @param isFullConfig     If it is a full or partial configuration update.
     * @return The date of the TMS server.
     * @throws TmsUpdateException If this operation fails.
     * @throws ConfigurationException If this operation fails.
     * @throws ChipDnaMobileException If this operation fails.
     */
    Date performConfigUpdate(
            ChipDnaMobileProperties       properties,
            TmsUpdateProperty             updateProperty,
            Context                       context,
            boolean                       isFullConfig)
            throws TmsUpdateException, ConfigurationException, ChipDnaMobileException
    {
        // Send request off.
        TmsConfigRequest request = new TmsConfigRequest(properties, updateProperty, isFullConfig);
        // The response is given the application context. After sendRequest, the XML is read from
        // response.temp, so the reply body is kept in that file rather than in memory.
        TmsConfigResponse response = sendRequest(properties, request, new TmsConfigResponse(context));

        try
        {
            // A new namespace-aware pull parser is created for each update. Parser creation
            // failures are XmlPullParserException and map to ErrorParsingResponseXml.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // Logs the progress state as it stands before any of this response is applied.
            updateProperty.logTmsUpdateProperty();

            // Settings are reset only when the temp file exists and has content, and a full update
            // is either flagged in the progress object or requested by the caller. An empty or
            // missing reply therefore never wipes the existing configuration.
            if (response.temp.exists() && response.temp.length() > 0
                    && (updateProperty.isFullConfigUpdateRequired() || isFullConfig))
            {
                //Set properties to their default values
                properties.setDefaults();
                // The defaults are saved before parsing starts, so properties absent from a full
                // update keep their default values rather than earlier ones.
                properties.saveInternalProperties(true);
            }

            // Parse the properties from the XML
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(response.temp))))
            {
                xpp.setInput(reader);

                // The returned date is the Utc property of the reply, or null if there was none or it
                // failed to parse. Exceptions from the parser other than the two caught below pass
                // straight to the caller.
                return TMSResponseParser(properties, updateProperty, xpp);
            }
        }
        catch (XmlPullParserException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingResponseXml);
        }
        catch (IOException e)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponseXml);
        }
        finally
        {
            // Runs on success and on every failure, so the temp file does not outlive the call. A
            // failed delete is only logged and never replaces the result or the exception in
            // flight.
            if (!response.deleteFile()) {
                Timber.w("Failed to delete config update temp file");
            }
        }
    }

    /**
     * Perform RKI request.
     * @param properties The ChipDnaMobile properties.
     * @param result     The file data sent with the request.
     * @return An {@link IpsekKeyPackage} that needs processing.
     * @throws TmsUpdateException If this operation fails.
     */
    IpsekKeyPackage performRkiRequest(
            ChipDnaMobileProperties properties,
            HashMap<String, ArrayList<Integer>> result)
            throws TmsUpdateException
    {
        // The map of file data is passed to the request unchanged. The key package comes from
        // whatever the response parsed, and is returned to the caller for further processing.
        TmsIpsekRequest request = new TmsIpsekRequest(properties, result);
        TmsIpsekResponse response = sendRequest(properties, request, new TmsIpsekResponse());
        return response.getKeyPackage();
    }

    /**
     * Perform legacy RKI request.
     * @param properties  The ChipDnaMobile properties.
     * @param result      The file data sent with the request.
     * @return An {@link IpsekKeyPackage} that needs processing.
     * @throws TmsUpdateException If this operation fails.
     */
    IpsekKeyPackage performLegacyRkiRequest(
            ChipDnaMobileProperties properties,
            HashMap<String, ArrayList<Integer>> result)
            throws TmsUpdateException
    {
        // Same flow as performRkiRequest but with the legacy request and response types. The
        // result is still returned as an IpsekKeyPackage.
        TmsIsekRequest request = new TmsIsekRequest(properties, result);
        TmsIsekResponse response = sendRequest(properties, request, new TmsIsekResponse());
        return response.getKeyPackage();
    }

    /**
     * Performs confirmation after completing RKI operations.
     * @param properties The ChipDnaMobile properties.
     * @param result The results of the RKI operation.
     * @throws TmsUpdateException If this operation fails.
     */
    void performRkiConfirmation(
            ChipDnaMobileProperties properties,
            HashMap<String, Boolean> result,
            IpsekKeyPackage pack)
            throws TmsUpdateException
    {
        // The key package and per-item results go back to the server. The response object is
        // discarded, so only an exception signals failure to the caller.
        TmsIpsekConfirmRequest request = new TmsIpsekConfirmRequest(properties, pack, result);
        sendRequest(properties, request, new TmsIpsekConfirmResponse());
    }

    /**
     * Perform a log uplift request.
     * @param properties the ChipDnaMobile properties
     * @param result a list of File objects linking to the log file to be uploaded
     * @throws TmsUpdateException If this operation fails.
     **/
    void performLogRequest(
            ChipDnaMobileProperties properties,
            ArrayList<File> result
    ) throws TmsUpdateException
    {
        // The list of log files goes to the request, which writes them into the XML body. As with
        // confirmation, success is simply the absence of an exception.
        TmsLogRequest request = new TmsLogRequest(properties, result);
        sendRequest(properties, request, new TmsLogResponse());
    }

    /**
     * Perform a firmware encryption key(FEK) request.
     * @param properties the ChipDnaMobile properties
     * @param pinPad an instance of {@link TmsPointOfInteraction}
     * @return A {@link HashMap} of fek items
     * @throws TmsUpdateException If this operation fails.
     **/
    HashMap<String, String> performFekRequest(ChipDnaMobileProperties properties, TmsPointOfInteraction pinPad) throws TmsUpdateException
    {
        Timber.i( "Requesting Firmware Encryption Keys");

        TmsFekRequest request = new TmsFekRequest(properties, pinPad);
        // The pin pad object shapes the request. The returned map is whatever the response
        // extracted, keyed by string.
        TmsFekResponse response = sendRequest(properties, request, new TmsFekResponse());
        return response.getFeks();
    }

    /**
     * This function takes the content of a TMS response and performs the appropriate actions for
     * the TMS configuration update.
     * @param xpp The XmlPullParser from the TMS response
     * @throws XmlPullParserException Thrown if the XmlPullParser fails
     * @throws IOException Thrown if the XML can't be read
     * @throws TmsUpdateException Thrown if there is a problem with the XML
     * @throws ConfigurationException Thrown if the elements don't have a valid configuration
     * @throws ChipDnaMobileException Thrown if there is a problem with this function
     */
    private static Date TMSResponseParser(
            ChipDnaMobileProperties chipDnaMobileProperties,
            TmsUpdateProperty tmsUpdateProperty,
            XmlPullParser xpp) throws XmlPullParserException, IOException, TmsUpdateException, ConfigurationException, ChipDnaMobileException
    {
        // Stays null unless a Property named Utc with a parseable value appears. A later Utc
        // element overwrites an earlier one.
        Date utcDate = null;

        // Starts from the parser's current event, which is START_DOCUMENT for a freshly set input.
        // The loop then advances once per iteration at its end.
        int eventType = xpp.getEventType();
        // Counts every Property element, including the Utc one, so a reply holding only Utc still
        // passes the empty check.
        int propertiesCount = 0;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if(eventType == XmlPullParser.START_DOCUMENT)
            {
                Timber.i( "TMS Response Parse - Start document");
            }
            else if(eventType == XmlPullParser.END_DOCUMENT)
            {
                Timber.i( "TMS Response Parse - End document");
            }
            else if(eventType == XmlPullParser.START_TAG)
            {
                String value = null;
                String name = xpp.getName();

                // All attributes of the current tag are copied into a map keyed by attribute name.
                // With duplicate names, the later value wins.
                Hashtable<String, String> attributes = new Hashtable<>();

                for (int i = 0; i < xpp.getAttributeCount(); i++)
                {
                    attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                }

                // Tag names are matched case-insensitively, but the name attribute below is
                // compared case-sensitively.
                if(name.equalsIgnoreCase("Property"))
                {
                    try
                    {
                        // nextText returns the element's text, which is an empty string for an
                        // empty element, and leaves the parser on the matching END_TAG. It fails
                        // if the element contains child tags, which is reported as
                        // ErrorParsingPropertiesXML.
                        value = xpp.nextText();
                        propertiesCount++;
                    }
                    catch (XmlPullParserException e)
                    {
                        throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                    }

                    // The Utc property is consumed here and never reaches parseEntry, so it is
                    // neither stored on the properties nor logged.
                    if(attributes.containsKey("name") && attributes.get("name").equals("Utc"))
                    {
                        try
                        {
                            // Expects exactly 14 digits (year, month, day, hour, minute, second)
                            // and reads them as UTC regardless of the device's time zone.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // A ParseException is swallowed, leaving utcDate at its previous
                            // value, which is null unless an earlier Utc parsed.
                            utcDate = sdf.parse(value);
                        }
                        catch (ParseException ignored) {}
                    }
                    else
                    {
                        // Receives the text already extracted and the attribute map. It decides
                        // between file and text handling from the type attribute.
                        parseEntry(chipDnaMobileProperties, tmsUpdateProperty, value, attributes);
                    }
                }
                else if(name.equalsIgnoreCase("LastUpdateUtc"))
                {
                    try
                    {
                        // Read the same way as a Property, but this element does not add to
                        // propertiesCount.
                        value = xpp.nextText();
                    }
                    catch (XmlPullParserException e)
                    {
                        throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
                    }

                    // Stored as the raw string without parsing or validation.
                    tmsUpdateProperty.setLastConfigUpdateUtc(value);
                }

                // After nextText the parser already sits on END_TAG, so nothing extra happens for
                // Property and LastUpdateUtc. For any other start tag, the parser advances here
                // and the loop handles that next event directly.
                if(xpp.getEventType() != XmlPullParser.END_TAG)
                {
                    eventType = xpp.next();
                    continue;
                }
            }
            eventType = xpp.next();
        }
        // Checks run in order and only the first failing one is reported. A reply with no Property
        // elements fails before any configuration checks.
        if (propertiesCount == 0)
        {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }
        else if (PinPadUtils.isMiuraPinPad(chipDnaMobileProperties.getPinPadName()) && (chipDnaMobileProperties.getTerminalConfiguration() == null) && !chipDnaMobileProperties.isTapToMobileOnly())
        {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
        }
        else if (chipDnaMobileProperties.getPciP2PESupported())
        {
            if (chipDnaMobileProperties.getPciP2PEConfiguration() == null)
                throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
        }

        // Reached only when every check passed. The value may still be null.
        return utcDate;
    }

    /**
     * Saves a file from TMS.
     * @param name The name of the file to be saved.
     * @param remove Any prefix to be removed from the file name.
     * @param version The file version of the file to be saved.
     * @param category The category type of the file to be saved.
     * @param value   The string value of the file to be saved.
     * @throws ConfigurationException Thrown if there is a problem with the configuration
     * @throws ChipDnaMobileException Thrown if there is a problem with this function
     */
    private static void saveFile(
            String name,
            String remove,
            String version,
            FileCategory category,
            String value,
            ChipDnaMobileProperties chipDnaMobileProperties) throws ConfigurationException, ChipDnaMobileException
    {
        //Parse the file name and version(s)
        String fileName = (remove != null) ? name.substring(remove.length()) : name;

        // Strips the given prefix from the name by length alone and splits version on '|'. For
        // example, name "P_abc" with remove "P_" gives "abc", and version "7|h" gives file version
        // "7" and hash "h". A version without '|' is all version with a null hash. "7|" also gives
        // a null hash, because split drops trailing empty strings.
        String fileVersion = null;
        String fileHash = null;

        // A null version leaves both version and hash null. An empty version gives an empty file
        // version and a null hash.
        if (version != null)
        {
            String[] splitVersion = version.split("\\|");
            fileVersion = splitVersion.length > 0 ? splitVersion[0] : null;
            fileHash = splitVersion.length > 1 ? splitVersion[1] : null;
        }

        //Save the file
        chipDnaMobileProperties.setFile(fileName, category, value, fileVersion, fileHash, chipDnaMobileProperties.getPinPadType());
    }

    /**
     * Splits version the same way as saveFile but takes no name. The second segment of version is
     * passed to setFile both as the file name and as the hash, so files of this kind are keyed by
     * that segment.
     */
    private static void saveDeviceFile(
            String version,
            FileCategory category,
            String value,
            ChipDnaMobileProperties chipDnaMobileProperties) throws ConfigurationException, ChipDnaMobileException
    {

        //Parse the file name and version(s)
        String fileVersion = null;
        String fileHash = null;
        if (version != null)
        {
            // The same "7|h" example gives version "7" and hash "h", and the file is stored under
            // "h".
            String[] splitVersion = version.split("\\|");
            fileVersion = splitVersion.length > 0 ? splitVersion[0] : null;
            fileHash = splitVersion.length > 1 ? splitVersion[1] : null;
        }

        //Save the file
        chipDnaMobileProperties.setFile(fileHash, category, value, fileVersion, fileHash, chipDnaMobileProperties.getPinPadType());
    }

    /**
     * Parses an entry from a TMS response.
     * @param chipDnaMobileProperties The ChipDnaMobile properties
     * @param tmsUpdateProperty The TMS progress
     * @param value The value of the entry
     * @param attributes The attributes of the entry
     */
    private static void parseEntry(
            ChipDnaMobileProperties chipDnaMobileProperties,
            TmsUpdateProperty tmsUpdateProperty,
            String value,
            Hashtable<String, String> attributes)
            throws TmsUpdateException, ConfigurationException, ChipDnaMobileException
    {
        // A missing name or type attribute becomes an empty string. An entry without a type is
        // therefore handled as a text property, and an entry without a name matches no branch.
        String name = attributes.containsKey("name") ? attributes.get("name") : "";
        String type = attributes.containsKey("type") ? attributes.get("type") : "";

        // The type attribute is compared case-insensitively, so "File" and "FILE" also select file
        // handling.
        if(type.equalsIgnoreCase("file")) // file property
        {

            // The hash attribute is used only for logging. The values that get stored come from
            // the version attribute, split on '|'.
            String hash = attributes.get("hash");
            String version = attributes.get("version");

            String hashMessage = String.format(" - File hash: %s", hash);
            String versionMessage = String.format(" - Version: %s", version);

            // The hash and version parts are appended only when present, so a missing attribute
            // adds nothing to the log line.
            Timber.i( "TMS Response Parse - [Start file %s%s%s]", name, hash == null ? "" : hashMessage, version == null ? "" : versionMessage);

            // Prefix tests are case-sensitive. The contactless configuration prefix does not begin
            // with the plain configuration prefix, so the order of these two branches does not
            // change which one matches.
            if(name.startsWith("MiuraConfig_"))
            {
                saveFile(name, "MiuraConfig_", version, FileCategory.Configuration, value, chipDnaMobileProperties);
            }
            else if(name.startsWith("MiuraCtlsConfig_"))
            {
                saveFile(name, "MiuraCtlsConfig_", version, FileCategory.ConfigurationContactless, value, chipDnaMobileProperties);
            }
            else if(name.startsWith("MiuraSoftware_"))
            {
                // fileName is used only to spot the kernel package. The file itself is saved by
                // saveFile, which strips the same prefix again.
                String fileName = name.substring("MiuraSoftware_".length());
                String versionString = null;

                if (version != null)
                {
                    String[] splitVersion = version.split("\\|");
                    // Keeps only the part before '|', so the kernel version recorded below never
                    // includes the hash.
                    versionString = splitVersion.length > 0 ? splitVersion[0] : null;
                }

                saveFile(name, "MiuraSoftware_", version, FileCategory.Software, value, chipDnaMobileProperties);

                // Only this exact software name updates the last kernel version. A missing version
                // records an empty string rather than null.
                if (fileName.equals("M000-MPI"))

                    chipDnaMobileProperties.setLastTmsKernelVersion(versionString == null ? "" : versionString);
            }
            else if (name.equals("CAPublicKeys"))
            {
                try
                {
                    // The value is Base64 text holding UTF-8 data. Any decode failure, reported as
                    // IOException, becomes the matching configuration format error.
                    byte[] result = Base64.decode(value);
                    String capKeys = new String(result, StandardCharsets.UTF_8);
                    chipDnaMobileProperties.parseTerminalCAPublicKeys(capKeys);
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.CAPublicKeysFormatError);
                }
            }

            else if(name.startsWith("DatecsConfig_"))
            {
                // Files with this prefix are stored under the hash segment of their version
                // through saveDeviceFile, whatever follows the prefix in the name.
                saveDeviceFile(version, FileCategory.Configuration, value, chipDnaMobileProperties);
            }
            else if(name.startsWith("DatecsCtlsConfig_"))
            {
                saveDeviceFile(version, FileCategory.ConfigurationContactless, value, chipDnaMobileProperties);
            }
            else if(name.startsWith("DatecsSoftware_"))
            {
                String versionString = null;
                if (version != null)
                {
                    String[] splitVersion = version.split("\\|");
                    // As with the other software branch, the kernel version is the segment before
                    // '|'.
                    versionString = splitVersion.length > 0 ? splitVersion[0] : null;
                }

                saveDeviceFile(version, FileCategory.Software, value, chipDnaMobileProperties);
                // Matched on the full name, including the prefix, unlike the other software
                // branch, which compares the stripped name.
                if (name.equals("DatecsSoftware_PaymentApplication"))
                    chipDnaMobileProperties.setLastTmsKernelVersion(versionString == null ? "" : versionString);

            }
            else if (name.startsWith("BBPOSSoftware_Firmware")) {
                // Receives the full name and the unsplit version. The kernel version recorded for
                // the exact firmware name is therefore the raw version attribute, including any
                // '|' part.
                chipDnaMobileProperties.setBBPosFirmwareFile(name, version, value);
                if (name.equals("BBPOSSoftware_Firmware"))
                    chipDnaMobileProperties.setLastTmsKernelVersion(version == null ? "" : version);
            }
            else if (name.startsWith("IDTechSoftware_Firmware")) {
                // Stored with the full name and unsplit version. No kernel version is recorded for
                // this family.
                chipDnaMobileProperties.setIDTechFirmwareFile(name, version, value);
            }
            else if(name.equals("PinPadDisplayPrompts"))
            {
                // Saved under its own name, with no prefix removed, as a configuration file.
                saveFile(name, null, version, FileCategory.Configuration, value, chipDnaMobileProperties);
            }
            else if(name.equals("TerminalConfiguration"))
            {
                try
                {
                    byte[] result = Base64.decode(value);
                    String config = new String(result,StandardCharsets.UTF_8);
                    // Only this branch supplies the terminal configuration that TMSResponseParser
                    // checks for once the document is done.
                    chipDnaMobileProperties.parseTerminalConfiguration(config);
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
                }
            }
            else if(name.equals("BBPOSTmsConfiguration"))
            {
                try
                {
                    byte[] result = Base64.decode(value);
                    String config = new String(result,StandardCharsets.UTF_8);
                    // Decoded the same way as the other Base64 settings, with its own error code
                    // on failure.
                    chipDnaMobileProperties.parseBbposTmsConfiguration(config);
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.BbposTmsConfigurationFormatError);
                }
            }
            else if(name.equals("CardRemovalNotification"))
            {
                try
                {
                    byte[] result = Base64.decode(value);
                    String cardRemovalNotification = new String(result, StandardCharsets.UTF_8);
                    chipDnaMobileProperties.parseCardRemovalNotification(cardRemovalNotification);
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.CardRemovalNotificationFormatError);
                }
            }
            else if(name.equals("DefaultAmounts"))
            {
                try
                {
                    byte[] result = Base64.decode(value);
                    String config = new String(result,StandardCharsets.UTF_8);
                    chipDnaMobileProperties.parseDefaultAmounts(config);
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.DefaultAmountsFormatError);
                }
            }
            else if (name.equals("FirmwareUpdateConfiguration"))
            {
                try
                {
                    byte[] result = Base64.decode(value);
                    String config = new String(result, StandardCharsets.UTF_8);
                    chipDnaMobileProperties.parseFirmwareUpdateConfiguration(config);
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateConfigurationFormatError);
                }
            }
            else if (name.equals("PciP2PEConfig"))
            {
                try
                {
                    byte[] result = Base64.decode(value);
                    String pConfig = new String(result, StandardCharsets.UTF_8);
                    // Supplies the configuration that TMSResponseParser requires when P2PE support
                    // is enabled.
                    chipDnaMobileProperties.parsePciP2PEConfiguration(pConfig);
                }
                catch (IOException e)
                {
                    throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
                }
            }
            else if (name.equals("XmlEncryptionCertificate"))
            {
                // Stored as received, with no Base64 decoding, unlike the other non-prefixed
                // files.
                chipDnaMobileProperties.parseXmlEncryptionCertificate(value);
            }
        }
        else // text property
        {
            // Every text property is logged before dispatch, including names no branch handles.
            // Values of names outside the loggable set are reduced to their length.
            String textPropertyLogMessage = textPropertyLogMessage(name, value);
            Timber.i( textPropertyLogMessage);

            //Get property value
            if(name.equals("InternationalDiallingCode"))
            {
                chipDnaMobileProperties.parsePhoneNumberPrefixes(value);
            }
            else if(name.equals("MaximumDaysBetweenTmsUpdates"))
            {
                // Stored on the progress object instead of the properties, because it governs
                // update scheduling. MinimumMinutesBetweenStatusChecks is handled the same way.
                tmsUpdateProperty.setMaximumDaysBetweenConfigUpdates(value);
            }
            else if(name.equals("MerchantNameAndLocation"))
            {
                // The TMS name differs from the setter name. Several branches map this way, such
                // as TerminalCountryCode to setCountryCode and TerminalCurrency to
                // setConfigurationCurrency.
                chipDnaMobileProperties.parseMerchantNameAddress(value);
            }
            else if(name.equals("ReceiptCopyToEmailAddresses"))
            {
                chipDnaMobileProperties.parseReceiptCopyEmails(value);
            }
            else if(name.equals("ReceiptFooter"))
            {
                chipDnaMobileProperties.setReceiptFooter(value);
            }
            else if(name.equals("ReceiptHeader"))
            {
                chipDnaMobileProperties.setReceiptHeader(value);
            }
            else if(name.equals("ReceiptSourceEmail"))
            {
                chipDnaMobileProperties.parseReceiptSourceEmail(value);
            }
            else if(name.equals("ReceiptSourceSms"))
            {
                chipDnaMobileProperties.parseReceiptSourceSms(value);
            }
            else if(name.equals("ServerTimeout"))
            {
                chipDnaMobileProperties.parseServerTimeout(value);
            }
            else if(name.equals("ServerUrl"))
            {
                chipDnaMobileProperties.setServerUrl(value);
            }
            else if(name.equals("SignatureCheckRequired"))
            {
                chipDnaMobileProperties.parseSignatureCheckRequired(value);
            }
            else if (name.equals("SignatureCaptureSupported"))
            {
                chipDnaMobileProperties.parseSignatureCaptureSupported(value);
            }
            else if(name.equals("SignatureCheckRequiredWhenNoCvm"))
            {
                chipDnaMobileProperties.parseSignatureCheckRequiredWhenNoCvm(value);
            }
            else if(name.equals("TerminalCountryCode"))
            {
                chipDnaMobileProperties.parseCountryCode(value);
            }
            else if(name.equals("TerminalSerialNumber"))
            {
                chipDnaMobileProperties.parseTerminalSerialNumber(value);
            }
            else if(name.equals("TerminalLanguage"))
            {
                chipDnaMobileProperties.parseTerminalLanguage(value);
            }
            else if(name.equals("VoiceReferralsSupported"))
            {
                chipDnaMobileProperties.parseVoiceReferralsSupported(value);
            }
            else if(name.equals("PinPadName") && !chipDnaMobileProperties.isTapToMobileOnly())
            {
                // An empty element reaches here as an empty string from nextText, which aborts the
                // whole update with PinpadNotConfigured.
                if(value.isEmpty())
                {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.PinpadNotConfigured);
                }
            }
            else if(name.equals("PinPadVersion") && !chipDnaMobileProperties.isTapToMobileOnly())
            {
                if(value.isEmpty())
                {
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.PinpadNotConfigured);
                }
            }
            else if(name.equals("OperatorPin"))
            {
                // Logged only as a length, since it is absent from the loggable set.
                chipDnaMobileProperties.parseOperatorPin(value);
            }
            else if(name.equals("LinkedRefundsSupported"))
            {
                chipDnaMobileProperties.parseLinkedRefundsSupported(value);
            }
            else if(name.equals("StandaloneRefundsSupported"))
            {
                chipDnaMobileProperties.parseStandaloneRefundsSupported(value);
            }
            else if(name.equals("MinimumMinutesBetweenStatusChecks"))
            {
                tmsUpdateProperty.setMinimumMinutesBetweenStatusChecks(value);
            }
            else if(name.equals("NoCvmRefundsSupported"))
            {
                chipDnaMobileProperties.parseNoCvmRefundsSupported(value);
            }
            else if(name.equals("RefundSignatureCheckRequired"))
            {
                chipDnaMobileProperties.parseRefundSignatureCheckRequired(value);
            }
            else if(name.equals("OperatorPinRequiredVerification"))
            {
                chipDnaMobileProperties.parseOperatorPinRequiredForVerification(value);
            }
            else if(name.equals("OperatorPinRequiredRefunds"))
            {
                chipDnaMobileProperties.parseOperatorPinRequiredForRefunds(value);
            }
            else if(name.equals("CashSupported"))
            {
                chipDnaMobileProperties.parseCashSupported(value);
            }
            else if(name.equals("ChequeSupported"))
            {
                chipDnaMobileProperties.parseChequeSupported(value);
            }
            else if(name.equals("SoapUsername"))
            {
                chipDnaMobileProperties.setSoapUsername(value);
            }
            else if(name.equals("SoapPassword"))
            {
                // Like OperatorPin, and TtmClientId and TtmClientSecret below, this value's log
                // line shows only its length.
                chipDnaMobileProperties.setSoapPassword(value);
            }
            else if(name.equals("OfflineSupport"))
            {
                chipDnaMobileProperties.parseOfflineProcessingSupported(value);
            }
            else if(name.equals("FloorLimits"))
            {
                chipDnaMobileProperties.parseFloorLimits(value);
            }
            else if(name.equals("OfflineTransactionVolumeLimits"))
            {
                chipDnaMobileProperties.parseOfflineTransactionVolumeLimits(value);
            }
            else if(name.equals("OfflineRequestRetryMaximumTimeInterval"))
            {
                chipDnaMobileProperties.parseOfflineStorageLimit(value);
            }
            else if(name.equals("OfflineRequestRetryMinimumTimeInterval"))
            {
                chipDnaMobileProperties.parseOfflineRequestRetryPeriod(value);
            }
            else if(name.equals("OfflineAuthsSupported"))
            {
                chipDnaMobileProperties.parseOfflineAuthsSupported(value);
            }
            else if(name.equals("ForcedAcceptanceSupported"))
            {
                chipDnaMobileProperties.parseForcedAcceptanceSupported(value);
            }
            else if(name.equals("MaximumAmount"))
            {
                chipDnaMobileProperties.parseMaximumAmount(value);
            }
            else if(name.equals("MinimumAmount"))
            {
                chipDnaMobileProperties.parseMinimumAmount(value);
            }
            else if(name.equals("CardDataInputCapability"))
            {
                chipDnaMobileProperties.parseCardDataInputCapability(value);
            }
            else if(name.equals("MagstripeAccountTypesSupported"))
            {
                chipDnaMobileProperties.parseMagstripeAccountTypes(value);
            }
            else if(name.equals("PartialApprovalsSupported"))
            {
                chipDnaMobileProperties.parsePartialApprovalsSupported(value);
            }
            else if(name.equals("PartialApprovalsCompletionSupport"))
            {
                chipDnaMobileProperties.parsePartialApprovalsAutoconfirm(value);
            }
            else if(name.equals("BinRangeWhitelistSupported"))
            {
                chipDnaMobileProperties.parseBinRangeWhitelistSupported(value);
            }
            else if(name.equals("PinPadConnectionTimeout"))
            {
                chipDnaMobileProperties.parsePinPadConnectionTimeout(value);
            }
            else if(name.equals("MerchantAccounts"))
            {
                chipDnaMobileProperties.parseMerchantAccounts(value);
            }
            else if(name.equals("TestReceiptSelectorOverride"))
            {
                chipDnaMobileProperties.parseTestReceiptSelectorOverride(value);
            }
            else if(name.equals("TippingSupported"))
            {
                chipDnaMobileProperties.parseTippingSupported(value);
            }
            else if(name.equals("BacklightEnabled"))
            {
                chipDnaMobileProperties.parseBacklight(value);
            }
            else if(name.equals("RkiKeyIsAvailable"))
            {
                chipDnaMobileProperties.parseRkiKeyAvailable(value);
            }
            else if(name.equals("UsCommonDebitSelectionMode"))
            {
                chipDnaMobileProperties.parseUsCommonDebitMode(value);
            }
            else if(name.equals("SaleAmountConfirmationRequired"))
            {
                chipDnaMobileProperties.parseSaleAmountConfirmationRequired(value);
            }
            else if(name.equals("RefundAmountConfirmationRequired"))
            {
                chipDnaMobileProperties.parseRefundAmountConfirmationRequired(value);
            }
            else if(name.equals("DeferredAuthsSupported"))
            {
                chipDnaMobileProperties.parseDeferredAuthsSupported(value);
            }
            else if(name.equals("DeferredAuthRequestPeriod"))
            {
                chipDnaMobileProperties.parseDeferredAuthRequestPeriod(value);
            }
            else if(name.equals("DeferredAuthDeclineRetryPeriod"))
            {
                chipDnaMobileProperties.parseDeferredAuthDeclineRetryPeriod(value);
            }
            else if(name.equals("MobilePos"))
            {
                chipDnaMobileProperties.parseMobilePos(value);
            }
            else if(name.equals("RequestQueueMaximumTimeInterval"))
            {
                chipDnaMobileProperties.parseRequestQueueMaximumTimeInterval(value);
            }
            else if(name.equals("RequestQueueMinimumTimeInterval"))
            {
                chipDnaMobileProperties.parseRequestQueueMinimumTimeInterval(value);
            }
            else if(name.equals("RequestQueueRandomTimeInterval"))
            {
                chipDnaMobileProperties.parseRequestQueueRandomTimeInterval(value);
            }
            else if(name.equals("OperationHeadTimeout"))
            {
                chipDnaMobileProperties.parseOperationHeadTimeout(value);
            }
            else if(name.equals("OperationPostTimeout"))
            {
                chipDnaMobileProperties.parseOperationPostTimeout(value);
            }
            else if(name.equals("OperationPollTimeout"))
            {
                // OperationPollTimeout sets the transfer-mode pull interval timeout on the
                // properties, not a setter of the same name.
                chipDnaMobileProperties.parseTransferModePullIntervalTimeout(value);
            }
            else if(name.equals("PciP2PESupported"))
            {
                // Sets the flag that makes TMSResponseParser demand a P2PE configuration once
                // parsing finishes.
                chipDnaMobileProperties.parsePciP2PESupported(value);
            }
            else if(name.equals("PaymentPlatformStatusInterval"))
            {
                chipDnaMobileProperties.parsePaymentPlatformStatusInterval(value);
            }
            else if(name.equals("RegisterMaintenanceSettings"))
            {
                chipDnaMobileProperties.parseRegisterMaintenanceSettings(value);
            }
            else if(name.equals("ManualCardDataInputCapability"))
            {
                chipDnaMobileProperties.parseManualCardDataInputCapability(value);
            }
            else if(name.equals("LogFileStoreCountLimit"))
            {
                chipDnaMobileProperties.parseLogFileStoreCountLimit(value);
            }
            else if(name.equals("PanKeyEntrySupported"))
            {
                chipDnaMobileProperties.parsePanKeyEntrySupported(value);
            }
            else if(name.equals("AutoConfirmSupported"))
            {
                chipDnaMobileProperties.parseAutoConfirmSupported(value);
            }
            else if(name.equals("TerminalCurrency"))
            {
                // TerminalCurrency is stored as the configuration currency.
                chipDnaMobileProperties.parseConfigurationCurrency(value);
            }
            else if(name.equals("AccountVerificationCvmRequired"))
            {
                chipDnaMobileProperties.parseAccountVerificationCvmRequired(value);
            }
            else if(name.equals("AccountVerificationSignatureCheckRequired"))
            {
                chipDnaMobileProperties.parseAccountVerificationSignatureCheck(value);
            }
            else if(name.equals("PreAuthsSupported"))
            {
                chipDnaMobileProperties.parsePreAuthsSupported(value);
            }
            else if(name.equals("DelayOnlineProcessingSupported"))
            {
                chipDnaMobileProperties.parseDelayOnlineProcessingSupported(value);
            }
            else if(name.equals("PinPadIdleMessageTimeout"))
            {
                chipDnaMobileProperties.parsePinPadIdleMessageTimeout(value);
            }
            else if (name.equals("OnDeviceTippingAmountConfirmationEnabled"))
            {
                chipDnaMobileProperties.parseDeviceTippingAmountConfirmationEnabled(value);
            }
            else if (name.equals("CertificationIdentifier"))
            {
                chipDnaMobileProperties.parseCertificationIdentifier(value);
            }
            else if (name.equals("LowPowerModeEnabled"))
            {
                chipDnaMobileProperties.parseLowPowerMode(value);
            }
            else if (name.equals("SpeedOptimisationFeaturesSupported"))
            {
                chipDnaMobileProperties.parseSpeedOptimisationFeaturesSupported(value);
            }
            else if (name.equals("CollisionDetectionRate"))
            {
                chipDnaMobileProperties.parseCollisionDetectionRate(value);
            }
            else if (name.equals("AccountVerificationAmount"))
            {
                chipDnaMobileProperties.parseAccountVerificationAmount(value);
            }
            else if (name.equals("TapToMobileSupported"))
            {
                chipDnaMobileProperties.parseTapToMobileSupported(value);
            }
            else if (name.equals("TapToMobileServerUrl"))
            {
                chipDnaMobileProperties.parseTapToMobileServerUrl(value);
            }
            else if (name.equals("JwtAuthenticationUrl"))
            {
                chipDnaMobileProperties.parseJwtAuthenticationUrl(value);
            }
            else if (name.equals("JwtExpiryPadding"))
            {
                chipDnaMobileProperties.parseJwtExpiryPadding(value);
            }
            else if (name.equals("TtmClientId"))
            {
                chipDnaMobileProperties.setTtmClientId(value);
            }
            else if (name.equals("TtmClientSecret"))
            {
                chipDnaMobileProperties.setTtmClientSecret(value);
            }
            else if (name.equals("TerminalCountryAlphaCodes"))
            {
                chipDnaMobileProperties.parseTerminalCountryAlpha2Code(value);
            }
            else if (name.equals("JwtExpiryTime"))
            {
                chipDnaMobileProperties.parseJwtExpiryTime(value);
            }
        }
    }

    /**
     * Builds the log line for one text property in one of three forms: the name and value, the
     * name and value length, or a note that the name is unused.
     */
    public static String textPropertyLogMessage(String name, String value) {
        String textPropertyLogMessage;

        // Unknown names never reveal their value, whatever it contains.
        if (usedTextProperties.contains(name)) {
            if (loggableTextProperties.contains(name)) {
                // Used only for names in both sets. The value is printed verbatim, and a null
                // prints as "null".
                textPropertyLogMessage = String.format("TMS Response Parse - [Start property %s - %s]", name, value);
            } else {
                // Covers names in the used set but not the loggable one. For example, a
                // five-character value logs "length=5", and a null value logs "length=0".
                textPropertyLogMessage = String.format(Locale.getDefault(), "TMS Response Parse - [Start property %s - length=%d]", name, (value != null) ? value.length() : 0);
            }
        } else {
            // For names outside the used set, only the name appears, marked unused.
            textPropertyLogMessage = String.format("TMS Response Parse - [Received property %s (Unused)]", name);
        }
        return textPropertyLogMessage;
    }
}
