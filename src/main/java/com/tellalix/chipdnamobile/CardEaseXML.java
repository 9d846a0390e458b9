/*
 * Turns SDK transaction data into Request objects, serialises them to XML through Client, sends
 * them to a server, and converts each Response into an AuthResponse or RequestResponse with mapped
 * error codes. Builders such as generateRequest, setRequestHeaders, AddExtendedProperties and
 * addCertificationIdentifier fill a Request in stages. The generate...XML methods return the
 * serialised text for later sending, while the perform... methods send at once. Failures are
 * reported as error codes on the returned object rather than thrown. Stored XML can later be
 * edited through DOM parsing, and a communication failure that asks for a void queues a rebuilt
 * void request in the offline database. Most instance methods read the constructor's properties
 * without a null check.
 */
package com.tellalix.chipdnamobile;

import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.tellalix.AmountType;
import com.tellalix.AmountUnit;
import com.tellalix.CardEaseXMLCommunicationException;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.CardEaseXMLResponseException;
import com.tellalix.Client;
import com.tellalix.CredentialOnFile;
import com.tellalix.ErrorCode;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.RecoveryAction;
import com.tellalix.Request;
import com.tellalix.RequestType;
import com.tellalix.Response;
import com.tellalix.ResultCode;
import com.tellalix.ServerURL;
import com.tellalix.TerminalCapabilities;
import com.tellalix.VoiceReferralResult;
import com.tellalix.VoidReason;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import timber.log.Timber;

/**
 * The only instance state is the properties reference, and every send creates its own Client, so
 * separate calls share no connection or request state.
 */
class CardEaseXML {
    /**
     * Terminal configuration read for headers, server URLs, timeouts, currency and feature flags;
     * it stays null only when the no-argument constructor is used.
     */
    private ChipDnaMobileProperties properties;

    CardEaseXML() {
    }

    CardEaseXML(ChipDnaMobileProperties properties) {
        this.properties = properties;
    }

    /**
     * Builds the request from the online auth data and serialises it without an encryption
     * certificate. It is sent to the default server URL and timeout from properties, and any
     * failure comes back as error codes on the returned AuthResponse.
     */
    AuthResponse performAuth(OnlineAuthRequest onlineAuthRequest) {
        Request request = getCexOnlineAuthRequest(onlineAuthRequest);
        if (request == null) {
            AuthResponse authResponse = new AuthResponse();
            authResponse.setOnlineResultCode(OnlineResult.Declined);
            authResponse.addErrorCode(TransactionErrorCode.AtmCashOnlyCard);
            return authResponse;
        }
        return performRequest(getRequestXMLFromRequest(request));
    }

    Request getCexOnlineAuthRequest(OnlineAuthRequest onlineAuthRequest) {
        RequestType requestType;
        // SALE maps to Auth and ACCOUNT_VERIFICATION to PreAuth; every other transaction type, not
        // only REFUND, maps to Refund.
        if (onlineAuthRequest.getTransactionType() == TransactionTypeEnum.SALE) {
            requestType = RequestType.Auth;
        } else if (onlineAuthRequest.getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            requestType = RequestType.PreAuth;
        } else {
            requestType = RequestType.Refund;
        }

        // generateRequest fills headers, amounts, card data, extended properties and the
        // certification identifier. The optional fields below are set only when present, so absent
        // values leave the Request as generateRequest built it.
        Request request = generateRequest(
                requestType,
                onlineAuthRequest.getAmount(),
                onlineAuthRequest.getAmountType(),
                onlineAuthRequest.getGratuity(),
                onlineAuthRequest.getReference(),
                onlineAuthRequest.getTrack2(),
                onlineAuthRequest.getMaskedTrack2(),
                onlineAuthRequest.getOfflineAuthCode(),
                onlineAuthRequest.getInterfaceType(),
                onlineAuthRequest.getIccTags(),
                onlineAuthRequest.getExtendedProperties(),
                onlineAuthRequest.isIccFallback(),
                onlineAuthRequest.getPANKeyEntryData(),
                onlineAuthRequest.getMerchantDefinedFields());

        if (request == null) {
            return null;
        }

        // Track 1 is added only when non-empty, so an empty string is treated the same as null.
        if (onlineAuthRequest.getTrack1() != null && onlineAuthRequest.getTrack1().length() > 0) {
            request.setTrack1(onlineAuthRequest.getTrack1());
        }

        // generateRequest skips an empty PAN key entry string, but this line sets the value
        // whenever it is non-null, so an empty value is still written here.
        if (onlineAuthRequest.getPANKeyEntryData() != null) {
            request.setEncryptedPANKeyEntryData(onlineAuthRequest.getPANKeyEntryData());
        }

        if (onlineAuthRequest.getBillingInformation() != null) {
            request.setBillingInformation(onlineAuthRequest.getBillingInformation());
        }

        if (onlineAuthRequest.getPurchaseLevel2Data() != null) {
            request.setPurchaseLevel2Data(onlineAuthRequest.getPurchaseLevel2Data());
        }

        if (onlineAuthRequest.getTerminalCapabilities() != null) {
            request.setTerminalCapabilities(onlineAuthRequest.getTerminalCapabilities());
        }

        if (onlineAuthRequest.getTransactionLinks() != null) {
            request.setTransactionLinks(onlineAuthRequest.getTransactionLinks());
        }

        // OmniSale is requested only for auto-confirmed transactions that are not refunds, and the
        // value passed is always true when this branch runs.
        if (onlineAuthRequest.getAutoConfirm() && onlineAuthRequest.getTransactionType() != TransactionTypeEnum.REFUND) {
            request.setOmniSale(onlineAuthRequest.getAutoConfirm());
        }

        if (onlineAuthRequest.getCredentialOnFile() != null) {
            request.setCredentialOnFile(onlineAuthRequest.getCredentialOnFile());
        }

        if (onlineAuthRequest.getAddress() != null) {
            request.setAddress(onlineAuthRequest.getAddress());
        }

        if (onlineAuthRequest.getZipCode() != null) {
            request.setZipCode(onlineAuthRequest.getZipCode());
        }

        // SDK feature tokens are copied by their value into the library's FeatureToken type; a
        // null or empty list leaves the request without tokens.
        if (onlineAuthRequest.getFeatureTokens() != null && !onlineAuthRequest.getFeatureTokens().isEmpty()) {
            List<com.tellalix.FeatureToken> cexFeatureTokens = new ArrayList<>();
            for (FeatureToken featureToken : onlineAuthRequest.getFeatureTokens()) {
                cexFeatureTokens.add(new com.tellalix.FeatureToken(featureToken.getValue()));
            }

            request.setFeatureTokens(cexFeatureTokens);
        }

        return request;
    }

    /**
     * Returns the request XML, encrypted where the client supports it, as a Base64 string for the
     * caller to forward instead of sending it here. It throws CardEaseXMLRequestException when no
     * encryption certificate is configured or when serialisation yields an empty string, which is
     * how getRequestXmlFromRequest reports a request failure.
     */
    String getAuthorisationPayload(OnlineAuthRequest onlineAuthRequest)
            throws CertificateException, IOException, CardEaseXMLRequestException {
        Request request = getCexOnlineAuthRequest(onlineAuthRequest);
        if (request == null) {
            throw new CardEaseXMLRequestException("Cash only card");
        }
        // Auto-confirm is only ever switched on here; a false flag keeps what generateRequest set
        // for the request type, for example false for Auth and true for Refund.
        if (onlineAuthRequest.getAutoConfirm()) {
            request.setAutoConfirm(true);
        }

        // Recomputes the OmniSale flag that getCexOnlineAuthRequest already set and adds an API
        // key condition. A SALE with autoConfirm but no API key therefore ends up with OmniSale
        // false here, even though the builder set it true.
        request.setOmniSale(
                properties.getApiKey() != null
                        && !properties.getApiKey().isEmpty()
                        && onlineAuthRequest.getAutoConfirm()
                        && onlineAuthRequest.getTransactionType() != TransactionTypeEnum.REFUND
        );

        // Checked before serialising so a missing certificate is reported with its own message
        // rather than as an empty XML result.
        if (properties.getXmlEncryptionCertificate() == null) {
            throw new CardEaseXMLRequestException("No certificate found");
        }

        String xml = this.getRequestXmlFromRequest(request, properties.getXmlEncryptionCertificate());

        if (xml == null || xml.length() == 0) {
            throw new CardEaseXMLRequestException("Failed to generate request xml");
        }

        // The XML is turned into UTF-8 bytes before Base64 encoding, so the receiver must decode
        // those bytes as UTF-8.
        return Base64.encodeToString(xml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Sends a confirmation for an earlier authorisation, identified only by the CardEase reference
     * taken from the given AuthResponse.
     */
    RequestResponse performConfirm(AuthResponse authResponse,
                                   List<ICCTag> iccTags,
                                   List<ExtendedProperty> extendedProperties,
                                   String track2,
                                   boolean sendAsPartialConfirm,
                                   TransactionTypeEnum transactionType) {
        Request request = new Request();
        this.setRequestHeaders(request);

        // A partial confirm is sent only when the caller asks for one and properties report
        // end-of-day tipping support. Otherwise a full Conf is sent, even if a partial confirm was
        // requested.
        if (sendAsPartialConfirm && properties.isEndOfDayTippingSupported()) {
            request.setRequestType(RequestType.PartialConfirm);
        } else {
            request.setRequestType(RequestType.Conf);

            // A Conf for anything but a refund disallows multiple confirmations; for refunds the
            // flag keeps its Request default.
            if (transactionType != TransactionTypeEnum.REFUND) {
                request.setConfirmAllowMultiple(false);
            }
        }
        request.setCardEaseReference(authResponse.getCardEaseReference());
        if ((iccTags != null) && (!iccTags.isEmpty())) {
            request.setICCTags(iccTags);
        }
        // AddExtendedProperties also appends the mpos indicator when it is missing, so even a null
        // list yields at least one extended property when properties are set.
        request = AddExtendedProperties(request, properties, extendedProperties);
        if ((track2 != null) && (track2.length() > 0)) {
            request.setTrack2(track2);
        }
        return this.performRequest(this.getRequestXMLFromRequest(request));
    }


    /**
     * Voids a transaction by CardEase reference with reason TransactionFailure. The payment type
     * only changes the headers; the XML goes to the default server URL through the one-argument
     * performRequest.
     */
    AuthResponse performVoidOnCardEaseReference(String cardEaseReference, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, String track2, PaymentType paymentType) {
        Request request = new Request();
        this.setRequestHeaders(request, paymentType);
        request.setCardEaseReference(cardEaseReference);
        request.setRequestType(RequestType.Void);
        request.setVoidReason(VoidReason.TransactionFailure);

        if ((iccTags != null) && (!iccTags.isEmpty())) {
            request.setICCTags(iccTags);
        }

        request = AddExtendedProperties(request, properties, extendedProperties);

        if ((track2 != null) && (track2.length() > 0)) {
            request.setTrack2(track2);
        }

        return this.performRequest(this.getRequestXMLFromRequest(request));
    }

    /**
     * Refunds an earlier transaction by CardEase reference, with the amount in minor units. Cash
     * and Cheque payment methods add a sub type; any other method sends no sub type. reference
     * must be non-null because its length is read, and an empty reference is not sent. The request
     * goes to the URL chosen for the payment type.
     */
    AuthResponse performRefundOnCardEaseReference(String cardEaseReference, String amount, String reference, String transactionId, PaymentMethod paymentMethod, PaymentType paymentType) {
        Request request = new Request();
        this.setRequestHeaders(request, paymentType);
        request.setRequestType(RequestType.Refund);

        if (paymentMethod == PaymentMethod.Cash) {
            request.setSubType("Cash");
        } else if (paymentMethod == PaymentMethod.Cheque) {
            request.setSubType("Cheque");
        }

        request.setAmount(amount);
        request.setAmountUnit(AmountUnit.Minor);
        request.setCardEaseReference(cardEaseReference);
        if (reference.length() > 0) {
            request.setUserReference(reference);
        }

        if (transactionId != null) {
            request.setTransactionId(transactionId);
        }

        // Passing null adds only the default mpos properties, and the certification identifier is
        // attached after them.
        request = AddExtendedProperties(request, properties, null);
        request = addCertificationIdentifier(request, properties);

        return this.performRequest(this.getRequestXMLFromRequest(request), paymentType);
    }

    /**
     * Builds the notification XML with auto-confirm derived from the end-of-day tipping setting
     * and sends it to the default server URL.
     */
    RequestResponse performVoiceNotificationOn(AuthResponse authResponse, VoiceReferralResult voiceReferralResult, List<ExtendedProperty> extendedProperties) {
        String requestXML = generateVoiceNotificationRequestXML(authResponse, voiceReferralResult, extendedProperties);
        return this.performRequest(requestXML);
    }

    /**
     * Sends a Test message to check connectivity and credentials. It picks the live, dev or test
     * endpoint from the properties flags and never uses properties.getServerUrl(); live mode is
     * checked before the dev redirect.
     */
    RequestResponse performTest() {
        Request request = new Request();

        this.setRequestHeaders(request);

        request.setRequestType(RequestType.Test);
        request = AddExtendedProperties(request, properties, null);

        AuthResponse requestResponse = new AuthResponse();

        Client client = new Client();
        // The Client serialises this Request itself, because processRequest is called without XML
        // below.
        client.setRequest(request);
        try {
            String serverURL = "";
            if (properties != null) {
                if (properties.isLiveMode()) {
                    serverURL = "https://live.cardeasexml.com/generic.cex";
                } else if (properties.redirectToDevEnabled()) {
                    serverURL = "https://dev.cardeasexml.com:44300/generic.cex";
                } else {
                    serverURL = "https://test.cardeasexml.com/generic.cex";
                }
            } else {
                serverURL = "https://test.cardeasexml.com/generic.cex";
            }

            // Other sends pass seconds multiplied by 1000, so this timeout is 45 seconds in the
            // same unit.
            client.addServerURL(serverURL, 45000);
            client.processRequest();
        } catch (CardEaseXMLCommunicationException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return requestResponse;
        } catch (CardEaseXMLRequestException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            return requestResponse;
        } catch (CardEaseXMLResponseException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerResponseError);
            return requestResponse;
        }

        Response cexResponse = client.getResponse();
        if (cexResponse == null) {
            requestResponse.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return requestResponse;
        }

        requestResponse.setCEXResponseDetails(cexResponse, null);

        ResultCode cexResult = cexResponse.getResultCode();

        // Only TestOK counts as success. Any other result maps each server error and falls back to
        // TestCheckError, so a declined test always carries at least one error code.
        if (cexResult == ResultCode.TestOK) {
            requestResponse.setOnlineResultCode(OnlineResult.Approved);
        } else {
            List<com.tellalix.Error> errors = cexResponse.getErrors();
            for (com.tellalix.Error e : errors) {
                requestResponse.addErrorCode(mapErrorToChipDnaMobileError(e));
            }

            if (requestResponse.getErrorCodes().isEmpty()) {
                requestResponse.addErrorCode(TransactionErrorCode.TestCheckError);
            }

            requestResponse.setOnlineResultCode(OnlineResult.Declined);
        }

        return requestResponse;
    }

    /**
     * Replays a queued entry with its own stored URL and timeout rather than the current
     * properties, so entries queued before a configuration change still go to their original host.
     * It runs through the full private performRequest, so a replay that fails can itself queue
     * another recovery void.
     */
    RequestResponse performStoredRequest(OfflineQueueEntry pendingRequest) {
        return this.performRequest(pendingRequest.getRequestXml(), pendingRequest.getServerUrl(), pendingRequest.getTimeout());
    }

    /**
     * Default route, using the server URL and timeout from properties.
     */
    AuthResponse performRequest(String requestXML) {
        return this.performRequest(requestXML, properties.getServerUrl(), properties.getServerTimeout());
    }

    /**
     * Chooses the URL by payment type but still takes the timeout from properties.
     */
    AuthResponse performRequest(String requestXML, PaymentType paymentType) {
        return this.performRequest(requestXML, getServerUrl(paymentType), properties.getServerTimeout());
    }

    /**
     * Tap-to-mobile requests use their own server URL; every other payment type, including null,
     * uses the standard one.
     */
    @VisibleForTesting
    String getServerUrl(PaymentType paymentType) {
        if (PaymentType.TAP_TO_MOBILE == paymentType) {
            return properties.getTapToMobileServerUrl();
        }
        return properties.getServerUrl();
    }

    /**
     * Single send path for prebuilt XML: it validates the inputs, sends, handles failures
     * including recovery voids, and maps the Response into an AuthResponse. An empty URL or empty
     * XML is declined with ServerRequestError before any network call; empty XML is also what
     * getRequestXmlFromRequest returns when serialisation fails.
     */
    private AuthResponse performRequest(String requestXML, String serverURL, int serverTimeout) {
        AuthResponse authResponse = new AuthResponse();
        if ((serverURL == null) || (serverURL.isEmpty())) {
            Timber.w("Request URL empty");
            authResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            authResponse.setOnlineResultCode(OnlineResult.Declined);
            return authResponse;
        }

        if ((requestXML == null) || (requestXML.isEmpty())) {
            Timber.w("Request XML empty");
            authResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            authResponse.setOnlineResultCode(OnlineResult.Declined);
            return authResponse;
        }

        Client client = new Client();

        // Timeouts are in seconds with a floor of 30. For example 10 becomes 30 and is passed to
        // Client as 30000 milliseconds, while 60 stays 60 and becomes 60000.
        if (serverTimeout < 30) {
            Timber.w("Invalid timeout: %d seconds. Default to 30.", serverTimeout);
            serverTimeout = 30;
        }

        try {
            // Only the user reference, message type and CardEase reference are logged, never the
            // full request XML.
            Timber.i(getLoggableStringFromRequestXml(requestXML));
            client.addServerURL(serverURL, (serverTimeout * 1000));
            client.processRequest(requestXML);
        } catch (CardEaseXMLCommunicationException e) {
            Timber.w(e, "[Operation Reference = %s], [Recovery Action = %s] ", e.operationReference, String.valueOf(e.recoveryAction));
            authResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            // The deferred-auth hint is derived from the recovery action together with the
            // exception message; see getPotentialDeferredAuthReason.
            authResponse.setPotentialDeferredAuthReason(getPotentialDeferredAuthReason(e, e.recoveryAction));
            // When the library asks for a void, the original XML is rewritten into a void carrying
            // the operation reference. It is stored as a Pending RecoveryVoid entry with the same
            // URL and the clamped timeout, so performStoredRequest can send it later.
            if (e.recoveryAction == RecoveryAction.Void) {
                RecoveryVoidInfo voidInfo = generateRecoveryVoid(e.operationReference, requestXML);

                DatabaseHelper dbHelper = DatabaseHelper.fetch();

                OfflineQueueEntry recoveryRequest = new OfflineQueueEntry();
                recoveryRequest.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                recoveryRequest.setRequestXml(voidInfo.recoveryVoidRequest);
                recoveryRequest.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                recoveryRequest.setType(OfflineRequest.OfflineRequestType.RecoveryVoid);
                recoveryRequest.setServerUrl(serverURL);
                recoveryRequest.setTimeout(serverTimeout);
                recoveryRequest.setUserRef(voidInfo.originalUserRef);

                Timber.i("RecoveryVoid [Operation Reference = %s], [Original User Reference = %s] ", e.operationReference, voidInfo.originalUserRef);
                // A database write failure is only logged; the returned AuthResponse still reports
                // ServerCommunicationError.
                try {
                    dbHelper.addOfflineQueueEntry(recoveryRequest);
                } catch (ChipDnaMobileException cmEx) {
                    Timber.w(cmEx, "Unable to write RecoveryVoid request");
                }

                // Without offline processing support the result is forced to Declined. With
                // support, or with null properties, the online result code is left as the new
                // AuthResponse had it.
                if (properties != null && !properties.isOfflineProcessingSupported()) {
                    authResponse.setOnlineResultCode(OnlineResult.Declined);
                }
            }
            return authResponse;
        } catch (CardEaseXMLRequestException e) {
            Timber.w(e, "No recovery action [Operation Reference = %s]", e.operationReference);
            authResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            authResponse.setPotentialDeferredAuthReason(getPotentialDeferredAuthReason(e, RecoveryAction.None));
            return authResponse;
        } catch (CardEaseXMLResponseException e) {
            Timber.w(e, "No recovery action [Operation Reference = %s]", e.operationReference);
            authResponse.addErrorCode(TransactionErrorCode.ServerResponseError);
            authResponse.setPotentialDeferredAuthReason(getPotentialDeferredAuthReason(e, RecoveryAction.None));
            return authResponse;
        }

        Response cexResponse = client.getResponse();
        if (cexResponse == null) {
            Timber.w("No response from server");
            authResponse.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return authResponse;
        }

        Timber.i("CEX Response ->[User Reference = %s] [CEX Reference = %s] [Result = %s]", cexResponse.getUserReference(), cexResponse.getCardEaseReference(), String.valueOf(cexResponse.getResultCode()));

        // Any error in the response declines it before currency and response details are copied,
        // so the returned AuthResponse carries only the mapped error codes.
        List<com.tellalix.Error> errors = cexResponse.getErrors();
        if (!errors.isEmpty()) {
            Timber.i("CEX Response ->[Errors = %s]", cexResponse.getErrors().toString());
            for (com.tellalix.Error e : errors) {
                authResponse.addErrorCode(mapErrorToChipDnaMobileError(e));
            }

            authResponse.setOnlineResultCode(OnlineResult.Declined);

            return authResponse;
        }

        // The currency comes from the response when it has currency data, otherwise from the
        // configured currency; with neither it stays null.
        Currency currency = null;

        if (cexResponse.getCurrencyData() != null) {
            currency = new Currency(
                    cexResponse.getCurrencyData().getNumericCode(),
                    cexResponse.getCurrencyData().getSymbol(),
                    cexResponse.getCurrencyData().getCharCode(),
                    cexResponse.getCurrencyData().getExponent()
            );
        } else if (properties != null) {
            currency = properties.getCurrency();
        }

        authResponse.setCEXResponseDetails(cexResponse, currency);

        ResultCode cexResult = cexResponse.getResultCode();

        if (cexResult == ResultCode.Approved) {
            authResponse.setOnlineResultCode(OnlineResult.Approved);
        } else if (cexResult == ResultCode.VoiceReferralRequired) {
            authResponse.setOnlineResultCode(OnlineResult.VoiceReferralRequired);
        } else if (cexResult == ResultCode.PartialApproval) {
            authResponse.setOnlineResultCode(OnlineResult.PartialApproval);

        } else if (cexResult == ResultCode.Declined && PpErrorCode.allowsOffline(authResponse.ppErrorCode)) {
            // A Declined result whose ppErrorCode allows offline processing becomes Empty with
            // potential deferred reason ProcessingFailed. ppErrorCode is read only after
            // setCEXResponseDetails has run, so that call must stay before this chain.
            authResponse.setOnlineResultCode(OnlineResult.Empty);
            authResponse.setPotentialDeferredAuthReason(DeferredAuthorizationReason.ProcessingFailed);
        } else {
            authResponse.setOnlineResultCode(OnlineResult.Declined);
        }

        return authResponse;
    }

    /**
     * Sends a queued device event with its stored URL and timeout. Unlike performRequest, there is
     * no input or timeout validation, no logging and no error mapping. Only Approved versus
     * anything else is reported, and a missing response yields Empty with NoResponseFromServer.
     */
    RequestResponse performDeviceEventRequest(OfflineQueueEntry deviceEvent) {
        AuthResponse authResponse = new AuthResponse();

        Client client = new Client();

        try {
            client.addServerURL(deviceEvent.getServerUrl(), (deviceEvent.getTimeout() * 1000));
            client.processRequest(deviceEvent.getRequestXml());
        } catch (CardEaseXMLCommunicationException e) {
            authResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return authResponse;
        } catch (CardEaseXMLRequestException e) {
            authResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            return authResponse;
        } catch (CardEaseXMLResponseException e) {
            authResponse.addErrorCode(TransactionErrorCode.ServerResponseError);
            return authResponse;
        }

        Response response = client.getResponse();
        if (response == null) {
            authResponse.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            authResponse.setOnlineResultCode(OnlineResult.Empty);

            return authResponse;
        }

        if (response.getResultCode() == ResultCode.Approved) {
            authResponse.setOnlineResultCode(OnlineResult.Approved);
        } else {
            authResponse.setOnlineResultCode(OnlineResult.Declined);
        }

        return authResponse;
    }

    /**
     * Registers the device with the gateway through a Query of sub type Gw-Register. Any result
     * other than Approved is Declined with error codes.
     */
    RequestResponse performPaymentGatewayRegisterRequest(boolean tapToMobileSpecific) {
        Timber.d("performPaymentGatewayRegisterRequest - tapToMobileSpecific ? %s", tapToMobileSpecific);

        RequestResponse requestResponse = new RequestResponse();

        String urlString = getRegisterUrl(tapToMobileSpecific);

        Client client = new Client();

        ServerURL serverUrl;
        try {
            // Building the ServerURL can already fail with a communication exception, which is
            // reported before any request is sent.
            serverUrl = new ServerURL(urlString, 45000);
        } catch (CardEaseXMLCommunicationException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return requestResponse;
        }
        client.addServerURL(serverUrl);

        Request request = new Request();
        request.setRequestType(RequestType.Query);
        request.setSubType("Gw-Register");
        PaymentType paymentType;
        // Tap-to-mobile registration uses tap-to-mobile headers, which leave out terminal ID,
        // transaction key and machine reference and use the tap-to-mobile POI identifier as the
        // GUID.
        if (tapToMobileSpecific) {
            paymentType = PaymentType.TAP_TO_MOBILE;
        } else {
            paymentType = PaymentType.PAYMENT_DEVICE;
        }
        this.setRequestHeaders(request, paymentType);
        client.setRequest(request);

        try {
            // processRequest receives the Request object, so the Client serialises it itself,
            // unlike performRequest, which sends prebuilt XML.
            client.processRequest(request);
        } catch (CardEaseXMLCommunicationException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return requestResponse;
        } catch (CardEaseXMLRequestException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            return requestResponse;
        } catch (CardEaseXMLResponseException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerResponseError);
            return requestResponse;
        }

        Response response = client.getResponse();
        if (response == null) {
            requestResponse.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return requestResponse;
        }

        requestResponse.setCEXResponseDetails(response, null);

        ResultCode result = response.getResultCode();

        if (result == ResultCode.Approved) {
            requestResponse.setOnlineResultCode(OnlineResult.Approved);
        } else {
            // A non-approved result without server errors is reported as ServerCommunicationError,
            // so callers always see at least one code.
            List<com.tellalix.Error> errors = response.getErrors();

            if (!errors.isEmpty()) {
                for (com.tellalix.Error e : errors) {
                    requestResponse.addErrorCode(mapErrorToChipDnaMobileError(e));
                }
            } else {
                requestResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            }

            requestResponse.setOnlineResultCode(OnlineResult.Declined);
        }

        return requestResponse;
    }

    /**
     * A configured registration URL always wins, and an empty string counts as configured. Only
     * when it is null is an endpoint chosen, first by the tap-to-mobile flag and then by live, dev
     * redirect or test mode, in that order.
     */
    @VisibleForTesting
    String getRegisterUrl(boolean tapToMobileSpecific) {
        String urlString = properties.getRegistrationUrl();
        if (urlString == null) {
            if (tapToMobileSpecific) {
                if (properties.isLiveMode()) {
                    urlString = "https://live.cardeasexml.com/gwdirect.cex";
                } else if (properties.redirectToDevEnabled()) {
                    urlString = "https://dev.cardeasexml.com:44300/gwdirect.cex?be=uk1-odt-devx-02";
                } else {
                    urlString = "https://test.cardeasexml.com/gwdirect.cex";
                }
            } else {
                if (properties.isLiveMode()) {
                    urlString = "https://live.cardeasexml.com/gw.cex";
                } else if (properties.redirectToDevEnabled()) {
                    urlString = "https://dev.cardeasexml.com:44300/gw.cex";
                } else {
                    urlString = "https://test.cardeasexml.com/gw.cex";
                }
            }
        }

        return urlString;
    }

    /**
     * Builds the base Request shared by the online, offline and deferred flows. Headers are
     * applied with no payment type, so terminal credentials are always included. It returns null
     * when the masked track 2 check below rejects the card; otherwise it returns a complete
     * Request.
     */
    Request generateRequest(RequestType requestType, String amount, ChipDnaMobileAmountTypeEnum amountType, String gratuity, String reference, String track2, String maskedTrack2,
                            String offlineAuthCode, PinPad.InterfaceType interfaceType, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, boolean iccFallback, String panKeyEntryData, HashMap<String, String> merchantDefinedFields) {

        Request request = new Request();

        this.setRequestHeaders(request);

        String ATM_CASH_ONLY_BIN_START_1 = "4";
        String ATM_CASH_ONLY_BIN_START_2 = "3";

        // Looks at the character seven places after the first '=' in the masked track 2. For
        // "1234=5678901" the '=' is at index 4, index 11 holds '1', and building continues. A '4'
        // or '3' there returns null, while a string too short to reach that index passes.
        if (maskedTrack2 != null && maskedTrack2.length() > 0) {
            int index = maskedTrack2.indexOf("=");
            if (index > -1) {
                index += 7;
                if ((index < maskedTrack2.length()) && (maskedTrack2.charAt(index) == ATM_CASH_ONLY_BIN_START_1.charAt(0) || maskedTrack2.charAt(index) == ATM_CASH_ONLY_BIN_START_2.charAt(0))) {
                    AuthResponse authResponse = new AuthResponse();
                    authResponse.setOnlineResultCode(OnlineResult.Declined);
                    authResponse.addErrorCode(TransactionErrorCode.AtmCashOnlyCard);
                    return null;
                }
            }
        }

        request.setRequestType(requestType);
        // Auth is sent with auto-confirm off, so a confirm must follow, and Refund confirms at
        // once. Offline and DeferredAuth stamp the current device time as yyyyMMddHHmmss in the US
        // locale and auto-confirm unless end-of-day tipping is enabled. Other types, such as
        // PreAuth, keep the Request default.
        switch (requestType) {
            case Auth:
                request.setAutoConfirm(false);
                break;
            case Refund:
                request.setAutoConfirm(true);
                break;
            case Offline:
            case DeferredAuth:
                request.setOfflineDateTimeFormat("yyyyMMddHHmmss");
                request.setOfflineDateTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
                request.setAutoConfirm(!ChipDnaMobileLocalProperties.INSTANCE.getEndOfDayTippingEnabled());
                break;
            default:
                break;
        }
        // Amounts are strings in minor units, so "1250" means 12.50 in a two-decimal currency; a
        // null amount type maps to Actual.
        request.setAmount(amount);
        request.setAmountType(getCEXAmountType(amountType));
        request.setAmountUnit(AmountUnit.Minor);
        request.setICCFallback(iccFallback);

        // Only null skips the tip; an empty string is still set.
        if (gratuity != null) {
            request.setAmountTip(gratuity);
        }

        if (offlineAuthCode != null && offlineAuthCode.length() > 0) {
            request.setAuthCode(offlineAuthCode);
        }

        // Contactless EMV and contactless magnetic stripe both set the contactless flag, with ICC
        // type EMV or MSD; contact interfaces set neither.
        if (interfaceType == PinPad.InterfaceType.ContactlessEMV || interfaceType == PinPad.InterfaceType.ContactlessMag) {
            request.setContactless(true);
            if (interfaceType == PinPad.InterfaceType.ContactlessEMV) {
                request.setICCType("EMV");
            } else if (interfaceType == PinPad.InterfaceType.ContactlessMag) {
                request.setICCType("MSD");
            }
        }

        if (properties.getCurrency() != null) {
            request.setCurrencyCode(properties.getCurrency().getNumericCode());
        }

        if ((reference != null) && (reference.length() > 0)) {
            request.setUserReference(reference);
        }

        if ((iccTags != null) && (!iccTags.isEmpty())) {
            request.setICCTags(iccTags);
        }

        if ((panKeyEntryData != null) && panKeyEntryData.length() > 0) {
            request.setEncryptedPANKeyEntryData(panKeyEntryData);
        }

        // Extended properties go on before track 2 and the certification identifier.
        // AddExtendedProperties appends the mpos indicator when the caller's list has none.
        request = AddExtendedProperties(request, properties, extendedProperties);

        if ((track2 != null) && (track2.length() > 0)) {
            request.setTrack2(track2);
        }

        if (merchantDefinedFields != null && !merchantDefinedFields.isEmpty()) {
            request.setMerchantDefinedFields(TransactionUtils.merchantFieldsToCEXMerchantFields(merchantDefinedFields));
        }

        request = addCertificationIdentifier(request, properties);
        return request;
    }

    /**
     * Serialises the Request that generateRequest builds, after generateRequestXML applies
     * headers, ICC tags, extended properties, track 2 and the certification identifier a second
     * time. The mpos properties are not duplicated, because
     * AddMobilePosIndicatorExtendedProperties checks for an existing entry first.
     */
    String generateAuthRequestXML(RequestType requestType, String amount, ChipDnaMobileAmountTypeEnum amountType, String gratuity, String userReference,
                                  String track2, String maskedTrack2, String offlineAuthCode,
                                  boolean iccFallback, List<ICCTag> iccTags,
                                  List<ExtendedProperty> extendedProperties, PinPad.InterfaceType interfaceType, String panKeyEntryData, HashMap<String, String> merchantDefinedFields) throws CardEaseXMLRequestException {

        Request request = generateRequest(requestType, amount, amountType, gratuity, userReference, track2, maskedTrack2, offlineAuthCode, interfaceType, iccTags, extendedProperties, iccFallback, panKeyEntryData, merchantDefinedFields);
        if (request == null) {
            throw new CardEaseXMLRequestException("Cash only card");
        }
        return generateRequestXML(request, iccTags, extendedProperties, track2);
    }

    /**
     * Builds a stored Offline or DeferredAuth request in which argument values override those
     * generateRequest took from properties: currency, auto-confirm and the offline timestamp.
     * maskedTrack2 is passed as null, so the cash-only check never returns null here.
     * Credential-on-file data is attached only for DeferredAuth.
     */
    public String generateOfflineRequestXML(RequestType requestType, String totalAmountMinor, ChipDnaMobileAmountTypeEnum amountType, String gratuityAmountMinor, String userRef, String encryptedTrack2,
                                            String authCode, PinPad.InterfaceType interfaceType,
                                            List<ICCTag> transactionIccTags, List<ExtendedProperty> extendedProperties, boolean fallback,
                                            boolean autoConfirm, PurchaseLevel2Data purchaseLevel2Data, Currency currency,
                                            Date date, String panKeyEntryData,
                                            TerminalCapabilities terminalCapabilities,
                                            CredentialOnFile credentialOnFile, HashMap<String, String> merchantDefinedFields) throws CardEaseXMLRequestException {

        Request request = generateRequest(requestType, totalAmountMinor, amountType, gratuityAmountMinor, userRef, encryptedTrack2, null, authCode, interfaceType,
                transactionIccTags, extendedProperties, fallback, panKeyEntryData, merchantDefinedFields);
        // The currency argument must be non-null, because its numeric code is read directly.
        request.setCurrencyCode(currency.getNumericCode());
        request.setAutoConfirm(autoConfirm);
        request.setPurchaseLevel2Data(purchaseLevel2Data);
        request.setTerminalCapabilities(terminalCapabilities);
        if (requestType == RequestType.DeferredAuth) {
            request.setCredentialOnFile(credentialOnFile);
        }

        // The timestamp comes from the given date and replaces the current time that
        // generateRequest stamped. This formatter uses Locale.US, as generateRequest does.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        request.setOfflineDateTimeFormat("yyyyMMddHHmmss");
        request.setOfflineDateTime(sdf.format(date));
        // Passing nulls avoids setting ICC tags, extended properties and track 2 again, but
        // headers, the mpos check and the certification identifier are still applied once more.
        return generateRequestXML(request, null, null, null);
    }

    /**
     * Builds a stored Conf or PartialConfirm for a transaction identified by CardEase reference,
     * carrying the final total and tip. Headers and the other extras are added only at the end by
     * generateRequestXML, with no payment type.
     */
    String generateConfRequestXML(String cardEaseReference, String transactionId, String totalAmount, String gratuity,
                                  List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties,
                                  String track2, boolean isPartialConfirm, TransactionTypeEnum transactionType)
            throws CardEaseXMLRequestException {

        Request request = new Request();

        if (isPartialConfirm && properties.isEndOfDayTippingSupported()) {
            request.setRequestType(RequestType.PartialConfirm);
        } else {
            request.setRequestType(RequestType.Conf);

            if (transactionType != TransactionTypeEnum.REFUND) {
                request.setConfirmAllowMultiple(false);
            }
        }

        request.setCardEaseReference(cardEaseReference);

        // A null or empty transaction ID is left out of the request.
        if (transactionId != null && transactionId.length() != 0) {
            request.setTransactionId(transactionId);
        }
        request.setAmount(totalAmount);
        request.setAmountTip(gratuity);

        return generateRequestXML(request, iccTags, extendedProperties, track2);
    }

    /**
     * Delegates with a null payment type, so the void carries full terminal credentials in its
     * headers.
     */
    String generateVoidRequestXML(String cardEaseReference, String transactionId, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, String track2) throws CardEaseXMLRequestException {
        return generateVoidRequestXML(cardEaseReference, transactionId, iccTags, extendedProperties, track2, null);
    }

    /**
     * Builds a stored void with reason TransactionFailure; the payment type decides whether
     * terminal credentials and machine reference go into the headers.
     */
    String generateVoidRequestXML(String cardEaseReference, String transactionId, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, String track2, PaymentType paymentType) throws CardEaseXMLRequestException {

        Request request = new Request();
        request.setRequestType(RequestType.Void);
        request.setVoidReason(VoidReason.TransactionFailure);
        request.setCardEaseReference(cardEaseReference);
        if (transactionId != null && transactionId.length() != 0) {
            request.setTransactionId(transactionId);
        }
        return generateRequestXML(request, iccTags, extendedProperties, track2, paymentType);
    }

    /**
     * Builds a Query of sub type reference that looks up a transaction by the merchant's user
     * reference. The original date time is sent as the originaltransactiondt extended property.
     * When dateTime is null, AddExtendedProperties is not called, so the request has no mpos
     * indicator either.
     */
    private Request generateCardEaseReferenceRequest(String saleReference, String dateTime) {
        Request request = new Request();

        this.setRequestHeaders(request);

        request.setRequestType(RequestType.Query);
        request.setSubType("reference");
        request.setUserReference(saleReference);
        if (dateTime != null) {
            ExtendedProperty extendedProperty = new ExtendedProperty("originaltransactiondt", dateTime);
            List<ExtendedProperty> extendedProperties = new ArrayList<>();
            extendedProperties.add(extendedProperty);
            request = AddExtendedProperties(request, properties, extendedProperties);
        }

        return request;
    }

    /**
     * Serialises through Client.getRequestAsString without encryption; a request exception
     * propagates here instead of becoming an empty string.
     */
    String generateCardEaseReferenceRequestXML(String saleReference, String dateTime) throws CardEaseXMLRequestException {
        Request request = generateCardEaseReferenceRequest(saleReference, dateTime);

        Client client = new Client();
        client.setRequest(request);
        return client.getRequestAsString();
    }

    /**
     * Returns the CardEase reference only for an Approved lookup. Empty, Declined, server errors
     * and communication failures all return null.
     */
    String getCardEaseReference(final String saleReference, String dateTime) throws CardEaseXMLRequestException {
        String requestXML = generateCardEaseReferenceRequestXML(saleReference, dateTime);
        RequestResponse response = this.performCardEaseReferenceRequest(requestXML);
        boolean receivedResponse = response.getOnlineResultCode() == OnlineResult.Approved;
        if (receivedResponse) {
            return response.getCardEaseReference();
        } else {
            return null;
        }
    }

    /**
     * Sends a reference lookup to the default server URL. Unlike performRequest, it does not check
     * the URL, queue recovery voids or set deferred reasons. It keeps Empty as a separate result,
     * so a lookup that finds nothing is not reported as Declined.
     */
    RequestResponse performCardEaseReferenceRequest(String requestXML) {
        RequestResponse requestResponse = new RequestResponse();

        if ((requestXML == null) || (requestXML.equals(""))) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            requestResponse.setOnlineResultCode(OnlineResult.Declined);
            return requestResponse;
        }

        Client client = new Client();

        String serverURL = properties.getServerUrl();
        int serverTimeout = properties.getServerTimeout();

        // Same 30-second floor as performRequest, converted to milliseconds below.
        if (serverTimeout < 30) {
            Timber.w("Invalid timeout: %d seconds. Default to 30.", serverTimeout);
            serverTimeout = 30;
        }

        try {
            client.addServerURL(serverURL, (serverTimeout * 1000));
            client.processRequest(requestXML);
        } catch (CardEaseXMLCommunicationException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return requestResponse;
        } catch (CardEaseXMLRequestException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            return requestResponse;
        } catch (CardEaseXMLResponseException e) {
            requestResponse.addErrorCode(TransactionErrorCode.ServerResponseError);
            return requestResponse;
        }

        Response cexResponse = client.getResponse();
        if (cexResponse == null) {
            requestResponse.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return requestResponse;
        }

        // Server errors decline the lookup before response details are copied, so such a result
        // carries no CardEase reference.
        List<com.tellalix.Error> errors = cexResponse.getErrors();
        if (!errors.isEmpty()) {
            for (com.tellalix.Error e : errors) {
                requestResponse.addErrorCode(mapErrorToChipDnaMobileError(e));
            }

            requestResponse.setOnlineResultCode(OnlineResult.Declined);

            return requestResponse;
        }

        requestResponse.setCEXResponseDetails(cexResponse, null);

        ResultCode cexResult = cexResponse.getResultCode();

        if (cexResult == ResultCode.Approved) {
            requestResponse.setOnlineResultCode(OnlineResult.Approved);
        } else if (cexResult == ResultCode.Empty) {
            requestResponse.setOnlineResultCode(OnlineResult.Empty);
        } else {
            requestResponse.setOnlineResultCode(OnlineResult.Declined);
        }

        return requestResponse;
    }

    /**
     * Builds the notification from an earlier referral response, with no user reference.
     * Auto-confirm is the inverse of the end-of-day tipping setting, as for offline requests.
     */
    String generateVoiceNotificationRequestXML(AuthResponse authResponse, VoiceReferralResult voiceReferralResult, List<ExtendedProperty> extendedProperties) {
        return generateVoiceNotificationRequestXML(null, authResponse.getCardEaseReference(), authResponse.getAuthCode(), voiceReferralResult, extendedProperties, !ChipDnaMobileLocalProperties.INSTANCE.getEndOfDayTippingEnabled());
    }

    /**
     * Records the outcome of a voice referral, with its auth code, against the CardEase reference.
     * The XML is serialised without an encryption certificate and is empty if serialisation fails.
     */
    String generateVoiceNotificationRequestXML(String userReference, String cardEaseReference, String authCode, VoiceReferralResult voiceReferralResult, List<ExtendedProperty> extendedProperties, boolean autoConfirm) {
        Request request = new Request();

        this.setRequestHeaders(request);
        request.setRequestType(RequestType.VoiceReferralNotification);
        request.setVoiceReferralResult(voiceReferralResult);
        request.setAuthCode(authCode);
        request.setCardEaseReference(cardEaseReference);
        request.setUserReference(userReference);
        request.setAutoConfirm(autoConfirm);
        request = AddExtendedProperties(request, properties, extendedProperties);

        return getRequestXMLFromRequest(request);
    }

    /**
     * Builds a stored cash or cheque Refund or Auth that confirms at once, in minor units and in
     * the configured currency, which must be set. Any other process type is sent without a sub
     * type.
     */
    String generateCashChequeRequestXML(String amount, String reference, ProcessTypeEnum processType, TransactionTypeEnum transactionType) throws CardEaseXMLRequestException {
        Request request = new Request();

        this.setRequestHeaders(request);

        if (transactionType == TransactionTypeEnum.REFUND) {
            request.setRequestType(RequestType.Refund);
        } else {
            request.setRequestType(RequestType.Auth);
        }

        if (processType == ProcessTypeEnum.CASH) {
            request.setSubType("Cash");
        } else if (processType == ProcessTypeEnum.CHEQUE) {
            request.setSubType("Cheque");
        }

        request.setICCFallback(false);
        request.setAutoConfirm(true);

        request.setAmount(amount);
        request.setAmountUnit(AmountUnit.Minor);
        request.setCurrencyCode(properties.getCurrency().getNumericCode());
        request.setUserReference(reference);

        return generateRequestXML(request, null, null, null);
    }

    /**
     * Delegates with a null payment type, so full terminal credentials go into the headers.
     */
    private String generateRequestXML(Request request, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, String track2) throws CardEaseXMLRequestException {
        return generateRequestXML(request, iccTags, extendedProperties, track2, null);
    }

    /**
     * Final assembly step for the generate...XML methods. It applies headers, ICC tags, extended
     * properties with mpos, track 2 and the certification identifier, then serialises through
     * Client without encryption. Request exceptions propagate to the caller.
     */
    private String generateRequestXML(Request request, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, String track2, PaymentType paymentType) throws CardEaseXMLRequestException {
        this.setRequestHeaders(request, paymentType);

        if ((iccTags != null) && (!iccTags.isEmpty())) {
            request.setICCTags(iccTags);
        }

        request = AddExtendedProperties(request, properties, extendedProperties);

        if ((track2 != null) && (track2.length() > 0)) {
            request.setTrack2(track2);
        }

        request = addCertificationIdentifier(request, properties);

        Client client = new Client();
        client.setRequest(request);

        return client.getRequestAsString();
    }

    /**
     * Filled once in the static block and only read afterwards. Most library codes map to the
     * TransactionErrorCode of the same name. General and configuration errors map to
     * ChipDnaMobileErrorCode, DeviceRegistrationFailed maps to ConfigurationErrorCode, and
     * TmsUpdateForced maps to RegistrationRequired.
     */
    private static Hashtable<ErrorCode, AbstractChipDnaMobileErrorCode> messages;

    static {
        messages = new Hashtable<>();
        messages.put(ErrorCode.AccessDenied, ChipDnaMobileErrorCode.AccessDenied);
        messages.put(ErrorCode.AmountInvalid, TransactionErrorCode.AmountInvalid);
        messages.put(ErrorCode.AmountMissing, TransactionErrorCode.AmountMissing);
        messages.put(ErrorCode.AmountTooLarge, TransactionErrorCode.AmountTooLarge);
        messages.put(ErrorCode.AmountTooSmall, TransactionErrorCode.AmountTooSmall);
        messages.put(ErrorCode.ApiKeyInvalid, TransactionErrorCode.ApiKeyInvalid);
        messages.put(ErrorCode.ApiKeyMissing, TransactionErrorCode.ApiKeyMissing);
        messages.put(ErrorCode.ApplicationIdMissing, TransactionErrorCode.ApplicationIdMissing);
        messages.put(ErrorCode.CardBanned, TransactionErrorCode.CardBanned);
        messages.put(ErrorCode.CardDetailsNotFound, TransactionErrorCode.CardDetailsNotFound);
        messages.put(ErrorCode.CardDetailsUnavailable, TransactionErrorCode.CardDetailsUnavailable);
        messages.put(ErrorCode.CardEaseReferenceInvalid, TransactionErrorCode.CardEaseReferenceInvalid);
        messages.put(ErrorCode.CardEaseReferenceMissing, TransactionErrorCode.CardEaseReferenceMissing);
        messages.put(ErrorCode.CardHashInvalid, TransactionErrorCode.CardHashInvalid);
        messages.put(ErrorCode.CardReferenceInvalid, TransactionErrorCode.CardReferenceInvalid);
        messages.put(ErrorCode.CardSchemeNotSupported, TransactionErrorCode.CardSchemeNotSupported);
        messages.put(ErrorCode.CardUsageExceeded, TransactionErrorCode.CardUsageExceeded);
        messages.put(ErrorCode.DataTypeError, ChipDnaMobileErrorCode.DataTypeError);
        messages.put(ErrorCode.DeviceConfiguration, ChipDnaMobileErrorCode.DeviceConfiguration);
        messages.put(ErrorCode.DeviceRegistrationFailed, ConfigurationErrorCode.DeviceRegistrationFailed);
        messages.put(ErrorCode.Empty, TransactionErrorCode.Empty);
        messages.put(ErrorCode.ExpiredCard, TransactionErrorCode.ExpiredCard);
        messages.put(ErrorCode.ExpiryDateInvalid, TransactionErrorCode.ExpiryDateInvalid);
        messages.put(ErrorCode.ExpiryDateMissing, TransactionErrorCode.ExpiryDateMissing);
        messages.put(ErrorCode.GatewayGeneralError, ChipDnaMobileErrorCode.GatewayGeneralError);
        messages.put(ErrorCode.GatewayProcessError, ChipDnaMobileErrorCode.GatewayProcessError);
        messages.put(ErrorCode.GatewayRejectedTransaction, TransactionErrorCode.GatewayRejectedTransaction);
        messages.put(ErrorCode.GeneralError, ChipDnaMobileErrorCode.GeneralError);
        messages.put(ErrorCode.InvalidData, TransactionErrorCode.InvalidData);
        messages.put(ErrorCode.InvalidField, ChipDnaMobileErrorCode.InvalidField);
        messages.put(ErrorCode.InvalidHTTPMethod, ChipDnaMobileErrorCode.InvalidHTTPMethod);
        messages.put(ErrorCode.InvalidMessageType, TransactionErrorCode.InvalidMessageType);
        messages.put(ErrorCode.InvalidXMLRequest, TransactionErrorCode.InvalidXMLRequest);
        messages.put(ErrorCode.IssueNoInvalid, TransactionErrorCode.IssueNoInvalid);
        messages.put(ErrorCode.IssueNoMissing, TransactionErrorCode.IssueNoMissing);
        messages.put(ErrorCode.MerchantConfigurationError, ChipDnaMobileErrorCode.MerchantConfigurationError);
        messages.put(ErrorCode.MessageTypeInvalid, TransactionErrorCode.MessageTypeInvalid);
        messages.put(ErrorCode.MessageTypeMissing, TransactionErrorCode.MessageTypeMissing);
        messages.put(ErrorCode.MissingField, ChipDnaMobileErrorCode.MissingField);
        messages.put(ErrorCode.NotAllowed, TransactionErrorCode.NotAllowed);
        messages.put(ErrorCode.ParseError, ChipDnaMobileErrorCode.ParseError);
        messages.put(ErrorCode.PANFailsLuhnCheck, TransactionErrorCode.PANFailsLuhnCheck);
        messages.put(ErrorCode.PANInvalid, TransactionErrorCode.PANInvalid);
        messages.put(ErrorCode.PANMissing, TransactionErrorCode.PANMissing);
        messages.put(ErrorCode.PANTooLong, TransactionErrorCode.PANTooLong);
        messages.put(ErrorCode.PANTooShort, TransactionErrorCode.PANTooShort);
        messages.put(ErrorCode.PosGuidInvalid, TransactionErrorCode.PosGuidInvalid);
        messages.put(ErrorCode.PosGuidMissing, TransactionErrorCode.PosGuidMissing);
        messages.put(ErrorCode.PreValidCard, TransactionErrorCode.PreValidCard);
        messages.put(ErrorCode.TmsUpdateForced, TransactionErrorCode.RegistrationRequired);
        messages.put(ErrorCode.ServerError, ChipDnaMobileErrorCode.ServerError);
        messages.put(ErrorCode.StartDateInvalid, TransactionErrorCode.StartDateInvalid);
        messages.put(ErrorCode.StartDateMissing, TransactionErrorCode.StartDateMissing);
        messages.put(ErrorCode.TemporarilyUnavailable, TransactionErrorCode.TemporarilyUnavailable);
        messages.put(ErrorCode.TerminalIDDisabled, TransactionErrorCode.TerminalIDDisabled);
        messages.put(ErrorCode.TerminalIDInvalid, TransactionErrorCode.TerminalIDInvalid);
        messages.put(ErrorCode.TerminalIDMissing, TransactionErrorCode.TerminalIDMissing);
        messages.put(ErrorCode.TerminalIDUnknown, TransactionErrorCode.TerminalIDUnknown);
        messages.put(ErrorCode.TerminalUsageExceeded, TransactionErrorCode.TerminalUsageExceeded);
        messages.put(ErrorCode.TransactionAlreadyRefunded, TransactionErrorCode.TransactionAlreadyRefunded);
        messages.put(ErrorCode.TransactionAlreadySettled, TransactionErrorCode.TransactionAlreadySettled);
        messages.put(ErrorCode.TransactionAlreadyVoided, TransactionErrorCode.TransactionAlreadyVoided);
        messages.put(ErrorCode.TransactionKeyIncorrect, TransactionErrorCode.TransactionKeyIncorrect);
        messages.put(ErrorCode.TransactionKeyInvalid, TransactionErrorCode.TransactionKeyInvalid);
        messages.put(ErrorCode.TransactionKeyMissing, TransactionErrorCode.TransactionKeyMissing);
        messages.put(ErrorCode.TransactionNotFound, TransactionErrorCode.TransactionNotFound);
        messages.put(ErrorCode.TransactionOriginallyDeclined, TransactionErrorCode.TransactionOriginallyDeclined);
        messages.put(ErrorCode.UnexpectedField, ChipDnaMobileErrorCode.UnexpectedField);
        messages.put(ErrorCode.XMLDecryptionError, TransactionErrorCode.XMLDecryptionError);
        messages.put(ErrorCode.XMLElementMissing, TransactionErrorCode.XMLElementMissing);

    }

    /**
     * Looks up the SDK code for a server error and stores the server's message on it as its
     * description. An entry whose error string is null is replaced by TransactionErrorCode.Empty.
     * The object returned is the one held in the table, so its description reflects the most
     * recent error mapped to that code.
     */
    static AbstractChipDnaMobileErrorCode mapErrorToChipDnaMobileError(com.tellalix.Error error) {
        AbstractChipDnaMobileErrorCode e = messages.get(error.getCode());
        e.setErrorDescription(error.getMessage());

        if (e.getErrorString() == null) e = TransactionErrorCode.Empty;

        return e;
    }

    /**
     * Stamps the software identity and credentials on every request. For TAP_TO_MOBILE, terminal
     * ID, transaction key and machine reference are left out; any other value, including null,
     * sends them. API key, application ID and GUID are added only when an API key is configured.
     * getFriendlyPinPadName must not return null, since isEmpty is called on it.
     */
    private void setRequestHeaders(Request request, PaymentType paymentType) {
        request.setSoftwareName(ChipDnaMobileProperties.getSoftwareName());
        request.setSoftwareVersion(ChipDnaMobileProperties.getSoftwareVersion());
        if (PaymentType.TAP_TO_MOBILE != paymentType) {
            request.setTerminalID(properties.getCardEaseTerminalId());
            request.setTransactionKey(properties.getCardEaseTransactionKey());
        }

        // API Key
        if ((properties.getApiKey() != null) && (!properties.getApiKey().isEmpty())) {
            request.setApiKey(properties.getApiKey());
            request.setApplicationId(properties.getApplicationIdentifier());
            // The GUID follows the payment type, as chosen by getHeaderGuid.
            request.setPosGuid(getHeaderGuid(paymentType));
        }

        if (!properties.getFriendlyPinPadName().isEmpty() && PaymentType.TAP_TO_MOBILE != paymentType) {
            request.setMachineReference(properties.getFriendlyPinPadName());
        }

        // Point-of-interaction data is passed as it is, without a null or empty check.
        request.setPointOfInteraction(properties.getPoiInformation());
    }

    private void setRequestHeaders(Request request) {
        setRequestHeaders(request, null);
    }

    /**
     * Tap-to-mobile requests identify themselves with the tap-to-mobile POI identifier; all others
     * use the POS GUID.
     */
    private String getHeaderGuid(PaymentType paymentType) {
        if(PaymentType.TAP_TO_MOBILE == paymentType) {
            return properties.getTtmPoiIdentifier();
        }
        return properties.getPosGuid();
    }

    /**
     * Serialises with XML encryption when the client reports it available for the given
     * certificate, otherwise in plain form. A CardEaseXMLRequestException becomes an empty string,
     * which performRequest declines with ServerRequestError and getAuthorisationPayload turns into
     * an exception.
     */
    String getRequestXmlFromRequest(Request request, X509Certificate x509Certificate) {
        String requestXML;
        Client client = new Client();
        client.setRequest(request);
        client.setXmlEncryptionCertificate(x509Certificate);

        try {
            if (client.isXmlEncryptionAvailable()) {
                requestXML = client.saveEncryptedRequestAsString();
            } else {
                requestXML = client.getRequestAsString();
            }
        } catch (CardEaseXMLRequestException e) {
            requestXML = "";
        }
        return requestXML;
    }

    /**
     * Passes no certificate to getRequestXmlFromRequest.
     */
    String getRequestXMLFromRequest(Request request) {
        return getRequestXmlFromRequest(request, null);
    }

    /**
     * Unknown and Estimate map to the library values of the same name; every other value, and
     * null, maps to Actual.
     */
    private AmountType getCEXAmountType(ChipDnaMobileAmountTypeEnum amountType) {
        if (amountType != null) {
            switch (amountType) {
                case Unknown:
                    return AmountType.Unknown;
                case Estimate:
                    return AmountType.Estimate;
                default:
                    return AmountType.Actual;
            }
        } else {
            return AmountType.Actual;
        }
    }

    /**
     * Adds the certification identifier when one is configured; null properties or a null
     * identifier leave the request untouched. It returns the same Request so calls can be chained.
     */
    @VisibleForTesting
    static Request addCertificationIdentifier(Request request, ChipDnaMobileProperties cemProperties) {
        if (cemProperties != null) {
            if (cemProperties.getCertificationIdentifier() != null) {
                request.setCertificationIdentifier(cemProperties.getCertificationIdentifier());
            }
        }
        return request;
    }

    /**
     * Sets the caller's list only when it is non-empty, then always runs the mpos step; the
     * Request returned is the one passed in.
     */
    private static Request AddExtendedProperties(Request request, ChipDnaMobileProperties cemProperties, List<ExtendedProperty> extendedProperties) {
        if (extendedProperties != null && !extendedProperties.isEmpty()) {
            request.setExtendedProperties(extendedProperties);
        }

        // Add POS-specific default properties here
        return AddMobilePosIndicatorExtendedProperties(request, cemProperties);
    }

    /**
     * Adds an mpos property of true or false unless one already exists, compared
     * case-insensitively, so a caller-supplied mpos value is kept as given. For a mobile POS,
     * mpos-cardreader-type set to separate is also added, but only together with a newly added
     * mpos. Running this twice on one request adds nothing the second time.
     */
    private static Request AddMobilePosIndicatorExtendedProperties(Request request, ChipDnaMobileProperties cemProperties) {
        if ((request == null) || (cemProperties == null))
            return request;

        boolean mobilePosIndicatorExists = false;

        for (ExtendedProperty extendedProperty : request.getExtendedProperties()) {
            if ((extendedProperty != null) && (extendedProperty.getName().equalsIgnoreCase("mpos"))) {
                mobilePosIndicatorExists = true;
                break;
            }
        }

        if (!mobilePosIndicatorExists) {
            request.addExtendedProperty(new ExtendedProperty("mpos", cemProperties.isMobilePos() ? "true" : "false"));

            if (cemProperties.isMobilePos()) {
                request.addExtendedProperty(new ExtendedProperty("mpos-cardreader-type", "separate"));
            }
        }

        return request;
    }

    /**
     * Chooses how a failed send might be deferred. A Void recovery action, or a message that names
     * a comms problem, gives CommunicationFailed. Otherwise, None as the recovery action gives
     * ConnectionFailed and any other action gives None. For example, a request exception with
     * message "request rejected" gives CommunicationFailed, while one with "bad data" gives
     * ConnectionFailed.
     */
    private DeferredAuthorizationReason getPotentialDeferredAuthReason(Exception e, RecoveryAction recoveryAction) {
        if (recoveryAction != RecoveryAction.Void && !exceptionIndicatesCommsFailed(e.getMessage())) {
            if (recoveryAction == RecoveryAction.None) {
                return DeferredAuthorizationReason.ConnectionFailed;
            } else {
                return DeferredAuthorizationReason.None;
            }
        } else {
            return DeferredAuthorizationReason.CommunicationFailed;
        }
    }

    /**
     * Case-sensitive substring search for timeout, HTTP, response or request, so "Timeout" with a
     * capital T does not match. Null or empty messages count as no match.
     */
    private boolean exceptionIndicatesCommsFailed(String message) {
        if (message == null || message.length() == 0) {
            return false;
        }

        String[] triggers = {"timeout", "HTTP", "response", "request"};
        for (String triggerWord : triggers) {
            if (message.contains(triggerWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of generateRecoveryVoid: the rebuilt void XML, null if it could not be built, and the
     * text of the first Reference element, null if there was none.
     */
    class RecoveryVoidInfo {
        String recoveryVoidRequest;
        String originalUserRef;
    }

    /**
     * Rewrites a failed request into a void. The CardEase reference becomes the operation
     * reference from the exception and the message type becomes Void; each is replaced when
     * present or appended under the first TransactionDetails element. All other content is kept.
     * Any parsing or transform failure is caught and logged, leaving the XML null.
     */
    RecoveryVoidInfo generateRecoveryVoid(String operationalReference, String originalRequest) {
        String voidRequest = null;

        RecoveryVoidInfo recoveryVoidInfo = new RecoveryVoidInfo();

        try {
            Document doc = getXmlDocument(originalRequest);

            Node transactionDetails = doc.getElementsByTagName("TransactionDetails").item(0);

            NodeList elements = doc.getElementsByTagName("CardEaseReference");
            if (elements != null && elements.getLength() > 0) {
                Node cexRef = elements.item(0);
                cexRef.setTextContent(operationalReference);
            } else {
                Element cexElement = doc.createElement("CardEaseReference");
                cexElement.appendChild(doc.createTextNode(operationalReference));
                transactionDetails.appendChild(cexElement);
            }

            // getElementsByTagName matches the exact name, so Reference does not pick up
            // CardEaseReference elements; the first match in document order is used.
            elements = doc.getElementsByTagName("Reference");
            if (elements != null && elements.getLength() > 0) {
                Node userRef = elements.item(0);
                recoveryVoidInfo.originalUserRef = userRef.getTextContent();
            }

            elements = doc.getElementsByTagName("MessageType");
            if (elements != null && elements.getLength() > 0) {
                Node messageTypeNode = elements.item(0);
                messageTypeNode.setTextContent("Void");
            } else {
                Element messageType = doc.createElement("MessageType");
                messageType.appendChild(doc.createTextNode("Void"));
                transactionDetails.appendChild(messageType);
            }

            voidRequest = getXmlFromDocument(doc);
        } catch (Exception e) {
            e.printStackTrace();

            Timber.w("FALSE to generate recovery request");
        }

        recoveryVoidInfo.recoveryVoidRequest = voidRequest;
        return recoveryVoidInfo;
    }

    /**
     * Writes the DOM back to text through an identity transform with the transformer's default
     * output settings.
     */
    private static String getXmlFromDocument(Document doc)
            throws TransformerException {

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));

        return writer.getBuffer().toString();
    }

    /**
     * Parses request XML into a DOM, using the byte encoding chosen by
     * getByteArrayInputStreamFromXml. If the parser cannot disable DOCTYPE declarations, a warning
     * is logged and parsing continues with the factory defaults.
     */
    private static Document getXmlDocument(String xmlString)
            throws IOException, ParserConfigurationException, SAXException {
        ByteArrayInputStream xmlStream = getByteArrayInputStreamFromXml(xmlString);

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so no external entities are resolved
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Timber.w(e, "Parser does not support disallowing DOCTYPE declarations");
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.parse(xmlStream);
    }

    private static ByteArrayInputStream getByteArrayInputStreamFromXml(String xmlString)
            throws UnsupportedEncodingException {
        // matches() tests the whole string, so the declared encoding is used only when the entire
        // input, from a leading declaration through a final '?>', fits the pattern. Any other
        // input is turned into bytes with the platform default charset.
        Pattern encoding = Pattern.compile("<[?]xml version=\"1.0\" encoding=\"(.*?)\".*[?]>", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher match = encoding.matcher(xmlString);

        ByteArrayInputStream xmlStream = null;
        if (match.matches()) {
            xmlStream = new ByteArrayInputStream(xmlString.getBytes(match.group(1)));
        } else {
            xmlStream = new ByteArrayInputStream(xmlString.getBytes());
        }
        return xmlStream;
    }

    /**
     * Replaces the text of the first Amount element, or appends one under TransactionDetails when
     * none exists, keeping attributes such as the tip. Every failure, including an unparseable
     * document, is rethrown as TransactionException with ServerRequestError.
     */
    static String updateAmountInRequestXml(String requestXml, String totalAmountMinor) throws com.tellalix.chipdnamobile.TransactionException {
        try {
            Document document = getXmlDocument(requestXml);

            Node transactionDetails = document.getElementsByTagName("TransactionDetails").item(0);

            NodeList elements = document.getElementsByTagName("Amount");
            if (elements != null && elements.getLength() > 0) {
                Node amountNode = elements.item(0);
                amountNode.setTextContent(totalAmountMinor);
            } else {
                Element amountNode = document.createElement("Amount");
                amountNode.appendChild(document.createTextNode(totalAmountMinor));
                transactionDetails.appendChild(amountNode);
            }

            return getXmlFromDocument(document);
        } catch (Exception e) {
            e.printStackTrace();
            throw new com.tellalix.chipdnamobile.TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Writes the tip as the tip attribute of the first Amount element, replacing any existing
     * value. Unlike the other updaters, it does not create a missing element but fails with
     * ServerRequestError.
     */
    static String updateTipAmountInRequestXml(String requestXml, String tipAmount) throws com.tellalix.chipdnamobile.TransactionException {
        try {
            Document document = getXmlDocument(requestXml);

            NodeList elements = document.getElementsByTagName("Amount");
            if (elements != null && elements.getLength() > 0) {
                Element amountNode = (Element) elements.item(0);
                if (amountNode.hasAttribute("tip")) {
                    amountNode.removeAttribute("tip");
                }
                amountNode.setAttribute("tip", tipAmount);
            } else {
                Timber.w("Cannot update tip. Amount tag not found");
                throw new com.tellalix.chipdnamobile.TransactionException(TransactionErrorCode.ServerRequestError);
            }

            return getXmlFromDocument(document);
        } catch (Exception e) {
            e.printStackTrace();
            throw new com.tellalix.chipdnamobile.TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Changes the message type text to the enum's string form and drops its autoconfirm attribute.
     * Removing an attribute that is not there throws DOMException, which is caught and logged so
     * the conversion still succeeds. A newly appended MessageType carries no attributes.
     */
    static String updateMessageTypeInRequestXml(String requestXml, RequestType requestType) throws com.tellalix.chipdnamobile.TransactionException {
        try {
            Document document = getXmlDocument(requestXml);

            Node transactionDetails = document.getElementsByTagName("TransactionDetails").item(0);

            NodeList elements = document.getElementsByTagName("MessageType");
            if (elements != null && elements.getLength() > 0) {
                Node messageTypeNode = elements.item(0);
                messageTypeNode.setTextContent(requestType.toString());

                try {
                    messageTypeNode.getAttributes().removeNamedItem("autoconfirm");
                } catch (DOMException e) {
                    Timber.w("Failed to remove autoconfirm flag");
                    e.printStackTrace();
                }
            } else {
                Element messageTypeNode = document.createElement("MessageType");
                messageTypeNode.appendChild(document.createTextNode(requestType.toString()));
                transactionDetails.appendChild(messageTypeNode);
            }

            return getXmlFromDocument(document);
        } catch (Exception e) {
            e.printStackTrace();
            throw new com.tellalix.chipdnamobile.TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Replaces the first CardEaseReference element's text, or appends the element under
     * TransactionDetails when absent. Any failure becomes TransactionException with
     * ServerRequestError.
     */
    static String updateCardEaseRefInRequestXml(String requestXml, String cardEaseReference) throws com.tellalix.chipdnamobile.TransactionException {
        try {
            Document document = getXmlDocument(requestXml);

            Node transactionDetails = document.getElementsByTagName("TransactionDetails").item(0);

            NodeList elements = document.getElementsByTagName("CardEaseReference");
            if (elements != null && elements.getLength() > 0) {
                Node cexRef = elements.item(0);
                cexRef.setTextContent(cardEaseReference);
            } else {
                Element cexElement = document.createElement("CardEaseReference");
                cexElement.appendChild(document.createTextNode(cardEaseReference));
                transactionDetails.appendChild(cexElement);
            }

            return getXmlFromDocument(document);
        } catch (Exception e) {
            e.printStackTrace();
            throw new com.tellalix.chipdnamobile.TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Builds a one-line log summary of the user reference, message type and CardEase reference,
     * leaving out the rest of the XML. With all three present it yields "Request log string ->
     * [UserReference = R1], [MessageType = Auth], [CEX Ref = 123]". Missing elements are skipped,
     * and a parse failure returns just the prefix.
     */
    static String getLoggableStringFromRequestXml(String requestXml) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Request log string -> ");
        try {
            Document doc = getXmlDocument(requestXml);
            NodeList elements = doc.getElementsByTagName("Reference");
            if (elements != null && elements.getLength() > 0) {
                Node userReferenceNode = elements.item(0);
                stringBuilder.append(String.format("[UserReference = %s]", userReferenceNode.getTextContent()));
            }

            elements = doc.getElementsByTagName("MessageType");
            if (elements != null && elements.getLength() > 0) {
                Node messageTypeNode = elements.item(0);
                stringBuilder.append(String.format(", [MessageType = %s]", messageTypeNode.getTextContent()));
            }

            elements = doc.getElementsByTagName("CardEaseReference");
            if (elements != null && elements.getLength() > 0) {
                Node cexRefNode = elements.item(0);
                stringBuilder.append(String.format(", [CEX Ref = %s]", cexRefNode.getTextContent()));
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to get loggable data from request XML");
        }

        return stringBuilder.toString();
    }
}
