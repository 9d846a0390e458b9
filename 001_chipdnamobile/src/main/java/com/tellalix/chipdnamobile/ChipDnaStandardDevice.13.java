/*
 * Delivers receipts and disconnects the pin pad for a standard device, and keeps the listener sets
 * that publish asynchronous results. processReceipt checks a request on the caller's thread and
 * looks up the stored transaction by user reference. It then starts one background thread for each
 * requested channel (SMS, email, print) and returns at once. The SMS and email threads each open a
 * new POST connection from getReceiptConnection and write an XML request; the print thread drives
 * the connected pin pad under the shared ChipDnaMobileStatus state. Each worker reports its own
 * outcome through notifyProcessReceiptFinishedListener, so one request can produce up to three
 * separate notifications in no fixed order.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.TLSSocketFactory;
import com.tellalix.internal.XMLWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

/**
 * The ChipDnaStandardDevice class provides the implementation for a Standard Device. It contains methods for connecting
 * to and configuring paired PinPads, as well as processing receipts
 */
class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * Configuration read on every call; after a currency change, setCurrency points this at a
     * freshly fetched copy.
     */
    private ChipDnaMobileProperties properties;
    /**
     * The connected pin pad, or null once disconnect has closed it; processReceipt and disconnect
     * both treat null the same as not connected.
     */
    private PinPad pinpad;
    /**
     * Held in sets, so adding the same listener twice registers it once; notification order
     * follows HashSet iteration and is unspecified.
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListener = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureFinishedListeners = new HashSet<>();

    /**
     * RESULT "True" only means every check passed and the requested jobs were started; the
     * delivery outcome arrives later through the process-receipt listener. Checks run in a fixed
     * order and only the first failure is reported. For example, SMS_RECEIPT "true" with the SMS
     * source set to Device and no RECEIPT_TEXT gives ReceiptSourceSMSNotSupported, not
     * ReceiptTextMissing. The method is synchronized, so concurrent calls are checked one at a
     * time, though their worker threads may overlap.
     */
    @Override
    public synchronized Parameters processReceipt(Parameters requestParameters) {
        Parameters response = new Parameters();
        try {
            if (requestParameters == null) {
                // A null request is treated as empty; with an application id configured it then
                // stops at SourceNameMissing instead of throwing.
                requestParameters = new Parameters();
            }
            Timber.i("processReceipt: %s", requestParameters.getLoggableString());
            // The application identifier is checked before anything else, and a null or empty
            // value fails the same way.
            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //SMS receipt requested but the configured SMS receipt source does not support it
            ReceiptSourceEnum receiptSourceSms = properties.getReceiptSourceSms();
            // Only the Neither and Device sources reject SMS. The flag is compared with
            // equalsIgnoreCase, so "TRUE" and "true" both count, while a missing value compares as
            // false.
            if ((receiptSourceSms == ReceiptSourceEnum.Neither || receiptSourceSms == ReceiptSourceEnum.Device) &&
                    "True".equalsIgnoreCase(requestParameters.getValue("SMS_RECEIPT"))) {
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.ReceiptSourceSMSNotSupported.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //Email receipt requested but the configured email receipt source does not support it
            ReceiptSourceEnum receiptSourceEmail = properties.getReceiptSourceEmail();
            // Same rule as for SMS, applied to the email receipt source and the EMAIL_RECEIPT
            // flag.
            if ((receiptSourceEmail == ReceiptSourceEnum.Neither || receiptSourceEmail == ReceiptSourceEnum.Device) &&
                    "True".equalsIgnoreCase(requestParameters.getValue("EMAIL_RECEIPT"))) {
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.ReceiptSourceEmailNotSupported.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //Source name not supplied
            if (!requestParameters.containsKey("RECEIPT_SOURCE_NAME") || requestParameters.getValue("RECEIPT_SOURCE_NAME") == null || requestParameters.getValue("RECEIPT_SOURCE_NAME").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.SourceNameMissing.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //Receipt text not supplied
            if (!requestParameters.containsKey("RECEIPT_TEXT") || requestParameters.getValue("RECEIPT_TEXT") == null || requestParameters.getValue("RECEIPT_TEXT").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.ReceiptTextMissing.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //User reference not supplied
            if (!requestParameters.containsKey("USER_REFERENCE") || requestParameters.getValue("USER_REFERENCE") == null || requestParameters.getValue("USER_REFERENCE").length() == 0) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            // Email fields are checked only when EMAIL_RECEIPT is true, so they are ignored
            // otherwise. The address is checked for presence before format, so an empty value
            // gives EmailAddressMissing rather than InvalidEmailAddress.
            if ("True".equalsIgnoreCase(requestParameters.getValue("EMAIL_RECEIPT"))) {

                //Needed only if email receipt requested but either email address not supplied or email address is
                //invalid
                if (!requestParameters.containsKey("EMAIL_ADDRESS") || requestParameters.getValue("EMAIL_ADDRESS") == null || requestParameters.getValue("EMAIL_ADDRESS").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.EmailAddressMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                } else if (!ChipDnaMobileUtils.isValidEmailAddress(requestParameters.getValue("EMAIL_ADDRESS"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidEmailAddress.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }

                //Needed only if email receipt required
                if (!requestParameters.containsKey("RECEIPT_SOURCE_EMAIL") || requestParameters.getValue("RECEIPT_SOURCE_EMAIL") == null || requestParameters.getValue("RECEIPT_SOURCE_EMAIL").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.SourceEmailMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }

                //Receipt email subject not supplied
                if (!requestParameters.containsKey("RECEIPT_EMAIL_SUBJECT") || requestParameters.getValue("RECEIPT_EMAIL_SUBJECT") == null || requestParameters.getValue("RECEIPT_EMAIL_SUBJECT").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.ReceiptSubjectMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }
            }

            // SMS needs a phone number that passes ChipDnaMobileUtils.isValidPhoneNumber; unlike
            // email, no sender address is needed.
            if ("True".equalsIgnoreCase(requestParameters.getValue("SMS_RECEIPT"))) {
                //Needed only if sms receipt requested but either phone number not supplied or phone number is
                //invalid
                if (!requestParameters.containsKey("PHONE_NUMBER") || requestParameters.getValue("PHONE_NUMBER") == null || requestParameters.getValue("PHONE_NUMBER").length() == 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.PhoneNumberMissing.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                } else if (!ChipDnaMobileUtils.isValidPhoneNumber(requestParameters.getValue("PHONE_NUMBER"))) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.InvalidPhoneNumber.getErrorString());
                    Timber.i("processReceipt response: %s", response.getLoggableString());
                    return response;
                }
            }

            //Needed only if print receipt requested and PinPad is not connected
            if ("True".equalsIgnoreCase(requestParameters.getValue("PRINT_RECEIPT")) && (pinpad == null || pinpad.getStatus().getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            // The transaction must exist in the local register. A lookup exception reports the
            // exception's own error code, and no match reports TransactionNotFound.
            DatabaseHelper dbHelper = DatabaseHelper.fetch();
            TransactionRegisterEntry transRegisterEntry;
            try {
                transRegisterEntry = dbHelper.getTransactionRegisterEntryByUserReference(requestParameters.getValue("USER_REFERENCE"));
            } catch (ChipDnaMobileException ex) {
                response.add("RESULT", "False");
                response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            if (transRegisterEntry == null) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("processReceipt response: %s", response.getLoggableString());
                return response;
            }

            //All validation passed - send receipt data

            String receiptText = requestParameters.getValue("RECEIPT_TEXT");
            // May be null when no SMS was requested; it is used only on the SMS path, which has
            // already checked it.
            String toPhoneNumber = requestParameters.getValue("PHONE_NUMBER");
            String fromName = requestParameters.getValue("RECEIPT_SOURCE_NAME");
            // The stored transaction's reference ties each SMS or email request to the original
            // transaction.
            String transCardEaseRef = transRegisterEntry.getTransactionDetails().getCardEaseReference();


            // Each channel starts its own thread and this method does not wait for them, so an
            // exception inside a worker never reaches the catch below.
            if ("True".equalsIgnoreCase(requestParameters.getValue("SMS_RECEIPT"))) {
                sendSmsData(receiptText, toPhoneNumber, fromName, transCardEaseRef);
            }
            if ("True".equalsIgnoreCase(requestParameters.getValue("EMAIL_RECEIPT"))) {
                String emailSubject = requestParameters.getValue("RECEIPT_EMAIL_SUBJECT");
                String fromEmailAddress = requestParameters.getValue("RECEIPT_SOURCE_EMAIL");
                String toEmailAddress = requestParameters.getValue("EMAIL_ADDRESS");
                sendEmailData(emailSubject, receiptText, toEmailAddress, fromEmailAddress, fromName, transCardEaseRef);

            }
            // Printing starts last and runs alongside any SMS or email worker already started.
            if ("True".equalsIgnoreCase(requestParameters.getValue("PRINT_RECEIPT"))) {
                printReceipt(receiptText);
            }

            response.add("RESULT", "True");
            Timber.i("processReceipt response: %s", response.getLoggableString());
            return response;
        } catch (Exception ex) {
            // Any unexpected exception discards the partial response and replaces it with a single
            // UnexpectedChipDnaError and RESULT "False".
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "processReceipt response: %s", response.getLoggableString());
            return response;
        }
    }


    /**
     * Sends an email receipt on a new thread and reports EMAIL_RECEIPT_RESULT through the
     * process-receipt listener. Because of the finally block, each call produces exactly one
     * notification, including early returns after connection or I/O failures.
     */
    private void sendEmailData(final String subject, final String text, final String toEmailAddress, final String fromEmailAddress, final String fromName, final String transactionCardEaseReference) {

        new Thread() {
            @Override
            public void run() {
                Parameters processReceiptParameters = new Parameters();

                try {
                    HttpsURLConnection connResponse;
                    try {
                        //Get connection to TMS
                        connResponse = getReceiptConnection();
                    } catch (ChipDnaMobileException ex) {
                        // The connection error code is reported as given; the return still runs
                        // the finally block that notifies.
                        processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ex.chipDnaMobileErrorCode.getErrorString());
                        return;
                    }

                    // Getting the output stream opens the connection, so connection failures
                    // surface here as an IOException.
                    OutputStream os = connResponse.getOutputStream();

                    XMLWriter xmlWriter = new XMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    // Writes the request body with the terminal credentials and the transaction
                    // reference; reading the response code next completes the exchange.
                    generateEmailRequestXml(xmlWriter, properties.getCardEaseTerminalId(), properties.getCardEaseTransactionKey(), properties.getApplicationIdentifier(), toEmailAddress, subject, text, fromEmailAddress, fromName, transactionCardEaseReference);

                    //Check the response code
                    int responseCode = connResponse.getResponseCode();

                    // Only status 200 counts as success; for example, 201 or 500 both give "False"
                    // with UnsuccessfulHttpRequest. The response body is never read.
                    if (responseCode != 200) {
                        processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                    } else {
                        processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "True");
                    }
                } catch (MalformedURLException ex) {
                    // This handler must come before the IOException one because
                    // MalformedURLException is its subclass; the compiler rejects the other order.
                    processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                    return;
                } catch (IOException ex) {
                    // Any other I/O failure, including a failed write, is reported as
                    // UnableToReadResponseXml.
                    processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                    return;
                } catch (Exception ex) {
                    Timber.w(ex);
                    processReceiptParameters.add("EMAIL_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    return;
                } finally {
                    notifyProcessReceiptFinishedListener(processReceiptParameters);
                }
            }

        }.start();
    }

    /**
     * Follows the same flow as sendEmailData, with SMS_RECEIPT_RESULT as the result key and no
     * subject or sender email address in the request.
     */
    private void sendSmsData(final String text, final String toPhoneNumber, final String fromName, final String transactionCardEaseReference) {

        new Thread() {
            @Override
            public void run() {
                Parameters processReceiptParameters = new Parameters();
                try {
                    HttpsURLConnection connResponse;
                    try {
                        //Get connection to TMS
                        connResponse = getReceiptConnection();
                    } catch (ChipDnaMobileException ex) {
                        processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ex.chipDnaMobileErrorCode.getErrorString());
                        return;
                    }

                    OutputStream os = connResponse.getOutputStream();

                    XMLWriter xmlWriter = new XMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    generateSmsRequestXml(xmlWriter, properties.getCardEaseTerminalId(), properties.getCardEaseTransactionKey(), properties.getApplicationIdentifier(), toPhoneNumber, text, fromName, transactionCardEaseReference);

                    //Check the response code
                    int responseCode = connResponse.getResponseCode();

                    if (responseCode != 200) {
                        processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
                    } else {
                        processReceiptParameters.add("SMS_RECEIPT_RESULT", "True");
                    }
                } catch (MalformedURLException ex) {
                    processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
                    return;
                } catch (IOException ex) {
                    processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
                    return;
                } catch (Exception ex) {
                    Timber.w(ex);
                    processReceiptParameters.add("SMS_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    return;
                } finally {
                    notifyProcessReceiptFinishedListener(processReceiptParameters);
                }
            }
        }.start();
    }

    /**
     * Prints on the pin pad in a worker thread, guarded by the global ChipDnaMobileStatus state.
     * If any other operation is running, it reports AnotherOperationBeingProcessed without
     * touching the pin pad.
     */
    private void printReceipt(final String text) {
        new Thread() {
            @Override
            public void run() {
                Parameters processReceiptParameters = new Parameters();
                try {
                    if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                        processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                        processReceiptParameters.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    } else {
                        // While the state is PrintingReceipt, disconnect and any other print
                        // request refuse to run.
                        ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.PrintingReceipt);

                        try {
                            // On success, the pin pad's own result parameters replace the local
                            // ones, and listeners receive those.
                            processReceiptParameters = pinpad.printReceipt(text);
                        } catch (PaymentDeviceException ex) {
                            processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                            processReceiptParameters.addError(ex.getPaymentDeviceErrorCode().getErrorString());
                        } catch (ConfigurationException cex) {
                            processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                            processReceiptParameters.addError(cex.getConfigurationErrorCode().getErrorString());
                        } finally {
                            //Printing finished - release the state before notifying
                            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                // Resetting to Idle in finally, under the status lock, means a
                                // failed print never leaves the state marked busy.
                                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Timber.w(ex);
                    // A new object is built so that any result set before the failure is
                    // discarded.
                    processReceiptParameters = new Parameters();
                    processReceiptParameters.add("PRINT_RECEIPT_RESULT", "False");
                    processReceiptParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                    return;

                } finally {
                    // Runs on every path, so each print request produces exactly one notification.
                    notifyProcessReceiptFinishedListener(processReceiptParameters);
                }
            }
        }.start();
    }

    /**
     * Builds a new, not yet connected POST connection for each receipt. It is synchronized on this
     * object, so it waits while processReceipt is checking a request. Live mode takes priority
     * over the dev redirect flag, which in turn takes priority over the default test endpoint.
     * Each stage that can fail maps to its own error code.
     */
    private synchronized HttpsURLConnection getReceiptConnection() throws ChipDnaMobileException {

        //Create URL
        HttpsURLConnection conn;
        try {
            if (properties.isLiveMode()) {
                conn = (HttpsURLConnection) new URL("https://tms.receipts.example").openConnection();
            } else if (properties.redirectToDevEnabled()) {
                conn = (HttpsURLConnection) new URL("https://dev.receipts.example:22443").openConnection();
            } else {
                conn = (HttpsURLConnection) new URL("https://testtms.receipts.example").openConnection();
            }
        } catch (IOException ioex) {
            // A failure to open the connection is wrapped, so callers only need to handle
            // ChipDnaMobileException here.
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToOpenURL);
        }


        //Create SSL socket factory object
        try {
            // Any failure while building the TLS socket factory becomes UnableToCreateTLSSockets.
            conn.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception ex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
        }

        try {
            //Set connection parameters
            conn.setConnectTimeout(10000);
            // Read timeout of 45000 ms, next to the 10000 ms connect timeout above; a reply slower
            // than 45 s surfaces in the worker as an IOException.
            conn.setReadTimeout(45000);

            //Set the request method to POST and set content type to XML
            conn.setDoOutput(true);
            // setDoOutput must be set before the worker calls getOutputStream. setRequestMethod is
            // the call that can throw ProtocolException, which is mapped below.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");

            return conn;
        } catch (ProtocolException pex) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
        }
    }

    /**
     * Makes the given ISO currency code the current currency. Nothing happens if the current
     * currency already has that code, compared ignoring case, so "gbp" matches "GBP". Otherwise
     * the code is looked up among the currencies available for the payment method. If none is
     * found, it throws CurrencyNotFound before anything is saved.
     */
    private void setCurrency(String isoCurrencyCode, PaymentMethod paymentMethod) throws ConfigurationException, ChipDnaMobileException {

        //If currency is already correct - just do nothing
        Currency propertiesCurrency = properties.getCurrency();
        if (propertiesCurrency != null && propertiesCurrency.getCharCode().equalsIgnoreCase(isoCurrencyCode))
            return;

        //Set new object as current currency
        Currency newCurrency = ChipDnaMobileUtils.findCurrency(isoCurrencyCode, properties.getAvailableCurrencies().get(paymentMethod));

        if (newCurrency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
        }

        //Save currency in chipdna mobile properties
        properties.setCurrency(newCurrency);
        // Saves and then fetches again, so the field holds the stored copy rather than the locally
        // changed object.
        properties.save();

        properties = ChipDnaMobileProperties.fetch();
    }

    /**
     * Closes the connected pin pad. It refuses while any operation is running or when no pin pad
     * is connected. Unlike processReceipt, it is not synchronized.
     */
    @Override
    public Parameters disconnect(Parameters requestParameters) {
        Parameters response = new Parameters();
        try {
            if (requestParameters == null) {
                requestParameters = new Parameters();
            }
            Timber.i("disconnect: %s", requestParameters.getLoggableString());

            //Another operation being processed so return with an error
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                response.add("RESULT", "False");
                Timber.i("disconnect response: %s", response.getLoggableString());
                return response;
            }

            //No PinPad connected - so do nothing
            if (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i("disconnect response: %s", response.getLoggableString());
                return response;
            }

            // Clearing the field after close makes later print requests fail their check with
            // PinPadNotConnected.
            pinpad.close();
            pinpad = null;
            response.add("RESULT", "True");
            Timber.i("disconnect response: %s", response.getLoggableString());
            return response;
        } catch (Exception ex) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "disconnect response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * Adds a listener to the set of IAvailablePinPadsListener
     *
     * @param listener listener to be added
     */
    @Override
    public void addAvailablePinPadsListener(IAvailablePinPadsListener listener) {
        // A listener already in the set is not added again; a null listener is accepted and
        // skipped when notifying.
        availablePinPadsListener.add(listener);
    }

    /**
     * Removes a listener from the set of IAvailablePinPadsListener
     *
     * @param listener listener to be deleted
     */
    @Override
    public void removeAvailablePinPadsListener(IAvailablePinPadsListener listener) {
        availablePinPadsListener.remove(listener);
    }

    /**
     * Clears the set of IAvailablePinPadsListener
     */
    @Override
    public void clearAllAvailablePinPadsListeners() {
        availablePinPadsListener.clear();
    }

    /**
     * Sends notification to all listeners of IAvailablePinPadsListener interface
     *
     * @param notificationParameters parameters to be sent
     */
    private void notifyAvailablePinPadsListener(Parameters notificationParameters) {
        // A null payload is logged as empty but still passed to each listener. Listeners are
        // called one after another on the caller's thread.
        Timber.i("availablePinPads notification: %s", notificationParameters == null ? "" : notificationParameters.getLoggableString());
        for (IAvailablePinPadsListener listener : availablePinPadsListener) {
            if (listener != null) {
                listener.onAvailablePinPads(notificationParameters);
            }
        }
    }

    /**
     * Adds a listener to the set of IConnectAndConfigureFinishedListener
     *
     * @param listener listener to be added
     */
    @Override
    public void addConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) {
        // Works the same way as the available-pin-pads listener set.
        connectAndConfigureFinishedListeners.add(listener);
    }

    /**
     * Removes a listener from the set of IConnectAndConfigureFinishedListener
     *
     * @param listener listener to be deleted
     */
    @Override
    public void removeConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener) {
        connectAndConfigureFinishedListeners.remove(listener);
    }

    /**
     * Clears the set of IConnectAndConfigureFinishedListener
     */
    @Override
    public void clearAllConnectAndConfigureFinishedListeners() {
        connectAndConfigureFinishedListeners.clear();
    }

    /**
     * Sends notification to all listeners of IConnectAndConfigureFinishedListener interface
     *
     * @param notificationParameters parameters to be sent
     */
    private void notifyConnectAndConfigureFinishedListeners(Parameters notificationParameters) {
        // Calls each registered listener in turn on the caller's thread and skips null entries. If
        // a listener throws, the listeners after it are not notified.
        Timber.i("connectionAndConfigureFinished notification: %s", notificationParameters == null ? "" : notificationParameters.getLoggableString());
        for (IConnectAndConfigureFinishedListener listener : connectAndConfigureFinishedListeners) {
            if (listener != null) {
                listener.onConnectAndConfigureFinished(notificationParameters);
            }
        }
    }
}
