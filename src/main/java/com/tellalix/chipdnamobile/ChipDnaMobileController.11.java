/*
 * Implements the SmartPosApi calls that set the terminal idle message, deliver receipts and
 * disconnect the PIN pad. Each call takes a Parameters map and returns one that always carries
 * RESULT "True" or "False", with an error string on failure. Every public call checks the shared
 * ChipDnaStatusHolder status and its inputs in a fixed order, stops at the first failing check,
 * and logs both the request and the response. processReceipt only validates the request and finds
 * the transaction. The SMS, email and print work then runs on separate threads that report back
 * through notifyProcessReceiptFinished, and SMS and email go out as XML POSTs over HTTPS.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

/**
 * Every call reads the properties and pinPad fields; disconnect sets pinPad to null, so later
 * calls take the not-connected path until it is set again.
 */
class ChipDnaMobileController implements SmartPosApi {
  
  /**
   * Reassigned in setCurrency to the result of ChipDnaMobileProperties.load() after a save, so
   * reads after that go to the reloaded object.
   */
  private ChipDnaMobileProperties properties;
  /**
   * Null when no terminal is attached; each public method checks for null before use, and the
   * print thread only starts after processReceipt has checked it.
   */
  private PinPad pinPad;
  private static Hashtable<String, String> cache;
  static Object lock = new Object();
  static ChipDnaConfigurator configurator = null;
  /**
   * HashSets, so registering an equal listener twice keeps a single entry.
   */
  private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<IConfigurationUpdateListener>();
  private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<IForceAcceptanceListener>();

  @Override
  public Parameters setIdleMessage(Parameters parameters) {
    // The outer try turns any unexpected exception into RESULT False with UnexpectedChipDnaError,
    // so callers always get a Parameters object back and never an exception.
    try {
      Parameters responseParameters = new Parameters();
      // A null request is treated as an empty map, so it fails the IDLE_MESSAGE check rather than
      // throwing.
      if (parameters == null)
        parameters = new Parameters();
      
      Timber.i("setIdleMessage: %s", parameters.toLogString());

      // check if a payment operation is in progress
      if (ChipDnaStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
        // Refused while any other operation holds the status, for example PrintingReceipt, which
        // the print thread sets.
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
        Timber.i("setIdleMessage response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // check if a terminal is connected
      if (pinPad == null || !pinPad.isConnected()) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
        Timber.i("setIdleMessage response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // A key that is present with a null value is rejected the same way as a missing key; an
      // empty string is allowed through.
      if (!parameters.containsKey("IDLE_MESSAGE") || parameters.getValue("IDLE_MESSAGE") == null) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(PaymentDeviceErrorCode.DisplayTextMissing.getErrorString());
        Timber.i("setIdleMessage response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      String idleMessage = parameters.getValue("IDLE_MESSAGE");
      
      // -1 is kept when DISPLAY_TIME is absent and passed to showIdleMessage unchanged; text such
      // as "5s" or a null value makes parseInt throw, giving DisplayTimeInvalid.
      int displayTime = -1;
      if (parameters.containsKey("DISPLAY_TIME")) {
        try {
          displayTime = Integer.parseInt(parameters.getValue("DISPLAY_TIME"));
        } catch (NumberFormatException e) {
          responseParameters.add("RESULT", "False");
          responseParameters.setErrorMessage(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());
          Timber.i("setIdleMessage response: %s", responseParameters.toLogString());
          return responseParameters;
        }
      }
      
      // The limit is Integer.MAX_VALUE / 1000 = 2147483, the largest value whose product with 1000
      // still fits in an int, so 2147484 is rejected; negative values are not checked here.
      if (displayTime > Integer.MAX_VALUE / 1000) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());
        Timber.i("setIdleMessage response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      try {
        // The literal CLEAR_MESSAGE, matched without regard to case, clears the idle message
        // instead of showing it, so that exact text can never be displayed; displayTime is ignored
        // in that case.
        if ("CLEAR_MESSAGE".equalsIgnoreCase(idleMessage))
          pinPad.clearIdleMessage();
        else
          pinPad.showIdleMessage(idleMessage, displayTime);

        responseParameters.add("RESULT", "True");
        Timber.i("setIdleMessage response: %s", responseParameters.toLogString());
        return responseParameters;
      } catch (PaymentDeviceException e) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(e.getErrorCode().getErrorString());
        Timber.i("setIdleMessage response: %s", responseParameters.toLogString());
        return responseParameters;
      }
    } catch (Exception e) {
      Parameters responseParameters = new Parameters();
      responseParameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      responseParameters.add("RESULT", "False");
      Timber.w(e, "setIdleMessage response: %s", responseParameters.toLogString());
      return responseParameters;
    }
  }

  /**
   * Synchronized on this controller, so receipt requests are validated one at a time. RESULT True
   * means validation and lookup passed and the requested deliveries were started, not that they
   * finished. Their outcomes arrive later through notifyProcessReceiptFinished, once for each
   * requested channel.
   */
  @Override
  public synchronized Parameters processReceipt(Parameters parameters) {
    try {
      Parameters responseParameters = new Parameters();
      if (parameters == null)
        parameters = new Parameters();

      Timber.i("processReceipt: %s", parameters.toLogString());
      
      // check if an application id has been configured
      if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // When the receipt source is Neither or Device, SMS and email sending are refused. The SMS
      // check runs before properties.refresh() and the email check after it, but both use the
      // receiptSource value read here.
      ReceiptSourceEnum receiptSource = properties.getReceiptSource();
      if ((receiptSource == ReceiptSourceEnum.Neither || receiptSource == ReceiptSourceEnum.Device) 
        && "True".equalsIgnoreCase(parameters.getValue("SMS_RECEIPT"))) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(ChipDnaMobileErrorCode.ReceiptSourceSMSNotSupported.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      properties.refresh();
      if ((receiptSource == ReceiptSourceEnum.Neither || receiptSource == ReceiptSourceEnum.Device) 
        && "True".equalsIgnoreCase(parameters.getValue("EMAIL_RECEIPT"))) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(ChipDnaMobileErrorCode.ReceiptSourceEmailNotSupported.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // Each text field must be present, non-null and non-empty. Fields are checked in a fixed
      // order, so the first missing one decides the error: a request missing both RECEIPT_TEXT and
      // USER_REFERENCE reports ReceiptTextMissing.
      if (!parameters.containsKey("RECEIPT_SOURCE_NAME") || parameters.getValue("RECEIPT_SOURCE_NAME") == null
        || parameters.getValue("RECEIPT_SOURCE_NAME").length() == 0) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(TransactionErrorCode.SourceNameMissing.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      if (!parameters.containsKey("RECEIPT_TEXT") || parameters.getValue("RECEIPT_TEXT") == null
        || parameters.getValue("RECEIPT_TEXT").length() == 0) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(TransactionErrorCode.ReceiptTextMissing.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      if (!parameters.containsKey("USER_REFERENCE") || parameters.getValue("USER_REFERENCE") == null
        || parameters.getValue("USER_REFERENCE").length() == 0) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(TransactionErrorCode.UserReferenceMissing.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // Email fields are checked only when EMAIL_RECEIPT is "True" in any case; any other value,
      // including an absent key, skips both these checks and the sending.
      if ("True".equalsIgnoreCase(parameters.getValue("EMAIL_RECEIPT"))) {
        if (!parameters.containsKey("EMAIL_ADDRESS") || parameters.getValue("EMAIL_ADDRESS") == null
          || parameters.getValue("EMAIL_ADDRESS").length() == 0) {
          responseParameters.add("RESULT", "False");
          responseParameters.setErrorMessage(TransactionErrorCode.EmailAddressMissing.getErrorString());
          Timber.i("processReceipt response: %s", responseParameters.toLogString());
          return responseParameters;
        }
        else if (!ChipDnaMobileUtils.isValidEmailAddress(parameters.getValue("EMAIL_ADDRESS"))) {
          responseParameters.add("RESULT", "False");
          responseParameters.setErrorMessage(TransactionErrorCode.InvalidEmailAddress.getErrorString());
          Timber.i("processReceipt response: %s", responseParameters.toLogString());
          return responseParameters;
        }
        
        if (!parameters.containsKey("RECEIPT_SOURCE_EMAIL") || parameters.getValue("RECEIPT_SOURCE_EMAIL") == null
          || parameters.getValue("RECEIPT_SOURCE_EMAIL").length() == 0) {
          responseParameters.add("RESULT", "False");
          responseParameters.setErrorMessage(TransactionErrorCode.SourceEmailMissing.getErrorString());
          Timber.i("processReceipt response: %s", responseParameters.toLogString());
          return responseParameters;
        }
        
        if (!parameters.containsKey("RECEIPT_EMAIL_SUBJECT") || parameters.getValue("RECEIPT_EMAIL_SUBJECT") == null
            || parameters.getValue("RECEIPT_EMAIL_SUBJECT").length() == 0) {
          responseParameters.add("RESULT", "False");
          responseParameters.setErrorMessage(TransactionErrorCode.ReceiptSubjectMissing.getErrorString());
          Timber.i("processReceipt response: %s", responseParameters.toLogString());
          return responseParameters;
        }
      }
      
      // The format is checked only after presence, so an empty number gives PhoneNumberMissing,
      // not InvalidPhoneNumber.
      if ("True".equalsIgnoreCase(parameters.getValue("SMS_RECEIPT"))) {
        if (!parameters.containsKey("PHONE_NUMBER") || parameters.getValue("PHONE_NUMBER") == null
          || parameters.getValue("PHONE_NUMBER").length() == 0) {
          responseParameters.add("RESULT", "False");
          responseParameters.setErrorMessage(TransactionErrorCode.PhoneNumberMissing.getErrorString());
          Timber.i("processReceipt response: %s", responseParameters.toLogString());
          return responseParameters;
        }
        else if (!ChipDnaMobileUtils.isValidPhoneNumber(parameters.getValue("PHONE_NUMBER"))) {
          responseParameters.add("RESULT", "False");
          responseParameters.setErrorMessage(TransactionErrorCode.InvalidPhoneNumber.getErrorString());
          Timber.i("processReceipt response: %s", responseParameters.toLogString());
          return responseParameters;
        }
      }
      
      // Printing needs a pin pad whose device status is Connected. This check comes before the
      // lookup and before any sending, so nothing is sent when printing cannot happen.
      if ("True".equalsIgnoreCase(parameters.getValue("PRINT_RECEIPT"))
        && (this.pinPad == null || this.pinPad.getDeviceStatus().getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // USER_REFERENCE selects the stored transaction; a lookup exception reports its own code,
      // and no match reports TransactionNotFound.
      TransactionRegister transactionRegister = TransactionRegister.getInstance();
      TransactionRegisterEntry transactionRegisterEntry = null;
      try {
        transactionRegisterEntry = transactionRegister.findEntry(parameters.getValue("USER_REFERENCE"));
      } catch (ChipDnaMobileException e) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      if (transactionRegisterEntry == null) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(TransactionErrorCode.TransactionNotFound.getErrorString());
        Timber.i("processReceipt response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // Each requested channel starts its own thread, in the order SMS, email, print, so they may
      // finish in any order and each reports separately.
      String receiptText = parameters.getValue("RECEIPT_TEXT");
      String phoneNumber = parameters.getValue("PHONE_NUMBER");
      String sourceName = parameters.getValue("RECEIPT_SOURCE_NAME");
      // The display name of the found transaction's payment details is passed as the description
      // to the SMS and email requests.
      String description = transactionRegisterEntry.getPaymentDetails().getDisplayName();
         
      // send sms receipt
      if ("True".equalsIgnoreCase(parameters.getValue("SMS_RECEIPT")))
        sendSmsReceipt(receiptText, phoneNumber, sourceName, description);
      
      // send email receipt
      if ("True".equalsIgnoreCase(parameters.getValue("EMAIL_RECEIPT"))) {
        String subject = parameters.getValue("RECEIPT_EMAIL_SUBJECT");
        String sourceEmail = parameters.getValue("RECEIPT_SOURCE_EMAIL");
        sendEmailReceipt(subject, receiptText, parameters.getValue("EMAIL_ADDRESS"), sourceEmail, sourceName, description);
      }
      
      if ("True".equalsIgnoreCase(parameters.getValue("PRINT_RECEIPT")))
        printReceipt(receiptText);
            
      responseParameters.add("RESULT", "True");
      Timber.i("processReceipt response: %s", responseParameters.toLogString());
      return responseParameters;
    } catch (Exception e) {
      Parameters responseParameters = new Parameters();
      responseParameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      responseParameters.add("RESULT", "False");
      Timber.w(e, "processReceipt response: %s", responseParameters.toLogString());
      return responseParameters;
    }
  }
  
  /**
   * Runs on a new thread and always ends in notifyProcessReceiptFinished through the finally
   * block, including after the early returns. EMAIL_RECEIPT_RESULT is True only when the POST gets
   * HTTP 200.
   */
  private void sendEmailReceipt(final String subject, final String text, final String emailAddress, final String sourceEmail, final String sourceName, final String description) {
    new Thread() {
      @Override
      public void run() {
        Parameters parameters = new Parameters();
        HttpsURLConnection httpsURLConnection = null;
        try {
          try {
            // A connection setup failure reports the code carried by the exception; the return
            // still passes through finally, so the listener is notified.
            httpsURLConnection = createTmsConnection();
          } catch (ChipDnaMobileException e) {
            parameters.add("EMAIL_RECEIPT_RESULT", "False");
            parameters.setErrorMessage(e.chipDnaMobileErrorCode.getErrorString());
            return;
          }
          OutputStream outputStream = httpsURLConnection.getOutputStream();
          XMLWriter writer = new XMLWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
          // The user name, password and application id are read from properties on this thread
          // when it runs, not when processReceipt was called.
          writeEmailTmsRequest(writer, properties.getUserName(), properties.getPassword(), properties.getApplicationId(), emailAddress, subject, text, sourceEmail, sourceName, description);
          // getResponseCode sends the request and waits up to the read timeout; any status other
          // than 200, such as 302 or 500, counts as a failure.
          int responseCode = httpsURLConnection.getResponseCode();
          if (responseCode != 200) {
            parameters.add("EMAIL_RECEIPT_RESULT", "False");
            parameters.setErrorMessage(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
            return;
          }
          
          parameters.add("EMAIL_RECEIPT_RESULT", "True");
        } catch (MalformedURLException e) {
          parameters.add("EMAIL_RECEIPT_RESULT", "False");
          parameters.setErrorMessage(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
        } catch (IOException e) {
          parameters.add("EMAIL_RECEIPT_RESULT", "False");
          parameters.setErrorMessage(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
        } catch (Exception e) {
          Timber.w(e);
          parameters.add("EMAIL_RECEIPT_RESULT", "False");
          parameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
        } finally {
          if (httpsURLConnection != null)
            httpsURLConnection.disconnect();
          notifyProcessReceiptFinished(parameters);
        }
      }
    }
    .start();
  }
  
  /**
   * Follows the same flow as sendEmailReceipt, but uses SMS_RECEIPT_RESULT as the result key and
   * writeSmsTmsRequest to build the body.
   */
  private void sendSmsReceipt(final String text, final String phoneNumber, final String sourceName, final String description) {
    new Thread() {
      @Override
      public void run() {
        Parameters parameters = new Parameters();
        HttpsURLConnection httpsURLConnection = null;
        try {
          try {
            httpsURLConnection = createTmsConnection();
          } catch (ChipDnaMobileException e) {
            parameters.add("SMS_RECEIPT_RESULT", "False");
            parameters.setErrorMessage(e.chipDnaMobileErrorCode.getErrorString());
            return;
          }
          OutputStream outputStream = httpsURLConnection.getOutputStream();
          XMLWriter writer = new XMLWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
          writeSmsTmsRequest(writer, properties.getUserName(), properties.getPassword(), properties.getApplicationId(), phoneNumber, text, sourceName, description);
          int responseCode = httpsURLConnection.getResponseCode();
          if (responseCode != 200) {
            parameters.add("SMS_RECEIPT_RESULT", "False");
            parameters.setErrorMessage(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest.getErrorString());
            return;
          }
          
          parameters.add("SMS_RECEIPT_RESULT", "True");
        } catch (MalformedURLException e) {
          parameters.add("SMS_RECEIPT_RESULT", "False");
          parameters.setErrorMessage(ChipDnaMobileErrorCode.SpecifiedUrlMalformed.getErrorString());
        } catch (IOException e) {
          parameters.add("SMS_RECEIPT_RESULT", "False");
          parameters.setErrorMessage(ChipDnaMobileErrorCode.UnableToReadResponseXml.getErrorString());
        } catch (Exception e) {
          Timber.w(e);
          parameters.add("SMS_RECEIPT_RESULT", "False");
          parameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
        } finally {
          if (httpsURLConnection != null)
            httpsURLConnection.disconnect();
          notifyProcessReceiptFinished(parameters);
        }
      }
    }.start();
  }
  
  /**
   * Runs on its own thread and checks the shared status again, because another operation may have
   * started since processReceipt returned. On success it passes on the Parameters from
   * pinPad.printReceipt unchanged.
   */
  private void printReceipt(final String receiptText) {
    new Thread() {
      @Override
      public void run() {
        Parameters parameters = new Parameters();
        try {
          synchronized (ChipDnaStatusHolder.lock) {
          // check if a payment operation is in progress
          if (ChipDnaStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
            parameters.add("PRINT_RECEIPT_RESULT", "False");
            parameters.setErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            return;
          }
          
          // Marking the status PrintingReceipt makes setIdleMessage and disconnect refuse to run
          // while printing.
          ChipDnaStatusHolder.setStatus(ChipDnaMobileStatusEnum.PrintingReceipt);
          }

          try {
            parameters = pinPad.printReceipt(receiptText);
          } catch (PaymentDeviceException e) {
            parameters.add("PRINT_RECEIPT_RESULT", "False");
            parameters.setErrorMessage(e.getErrorCode().getErrorString());
          } catch (ConfigurationException e) {
            parameters.add("PRINT_RECEIPT_RESULT", "False");
            parameters.setErrorMessage(e.getErrorCode().getErrorString());
          } finally {
            // The status goes back to Idle under ChipDnaStatusHolder.lock whether printing
            // succeeded or threw, so a failed print cannot leave the controller busy.
            synchronized (ChipDnaStatusHolder.lock) {
              ChipDnaStatusHolder.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
          }
        } catch (Exception e) {
          Timber.w(e);
          // A new Parameters object is built here so that any entries from the failed attempt are
          // not mixed into the generic error.
          parameters = new Parameters();
          parameters.add("PRINT_RECEIPT_RESULT", "False");
          parameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
        } finally {
          notifyProcessReceiptFinished(parameters);
        }
      }
    }.start();
  }

  /**
   * Builds an unconnected POST connection. The target is the production endpoint when isProduction
   * is set, otherwise the development one when isDevelopment is set, otherwise the test one, so
   * production wins if both flags are set. Each setup stage maps its failure to its own error
   * code. The method shares this controller's monitor with processReceipt, so a send thread waits
   * here while processReceipt runs.
   */
  private synchronized HttpsURLConnection createTmsConnection() throws ChipDnaMobileException {
      
    HttpsURLConnection httpsURLConnection;
    try {
      if (properties.isProduction())
        httpsURLConnection = (HttpsURLConnection)new URL("https://tms.gateway.example").openConnection();
      else if (properties.isDevelopment())
        httpsURLConnection = (HttpsURLConnection) new URL("https://dev.gateway.example:22443").openConnection();
      else
        httpsURLConnection = (HttpsURLConnection)new URL("https://testtms.gateway.example").openConnection();
    } catch (IOException e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToOpenURL);
    }
    
    try {
      // Any exception while creating or installing the TLSSocketFactory becomes
      // UnableToCreateTLSSockets.
      httpsURLConnection.setSSLSocketFactory(new TLSSocketFactory());
    } catch (Exception e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToCreateTLSSockets);
    }
    
    try {
      // The connection allows 10 seconds to connect and 45 seconds to read the response;
      // setDoOutput(true) must be set before getOutputStream is called for the XML body.
      httpsURLConnection.setConnectTimeout(10000);
      httpsURLConnection.setReadTimeout(45000);
      httpsURLConnection.setDoOutput(true);
      httpsURLConnection.setRequestMethod("POST");
      httpsURLConnection.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");
    } catch (ProtocolException e) {
      throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol);
    }
    
    return httpsURLConnection;
  }

  /**
   * Returns without changes when the current currency's char code already matches, ignoring case,
   * so asking for "gbp" while GBP is set writes nothing.
   */
  private void setCurrency(String currencyCharCode, PaymentMethod paymentMethod) throws ConfigurationException, ChipDnaMobileException {
    Currency currency = properties.getCurrency();
    if (currency != null && currency.getCharCode().equalsIgnoreCase(currencyCharCode))
      return;
     
    // Looks up the code in the currency list mapped to this payment method; a code not in that
    // list leads to CurrencyNotFound.
    currency = ChipDnaMobileUtils.findCurrencyByCode(currencyCharCode, (ArrayList) properties.getCurrencyMap().get(paymentMethod));
    if (currency == null)
      throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
    
    // Saves, then reloads the properties so the field holds the persisted state: switching from
    // GBP to EUR writes EUR, and the reloaded getCurrency returns it.
    properties.setCurrency(currency);
    properties.save();
    properties = ChipDnaMobileProperties.load();
  }

  @Override
  public Parameters disconnect(Parameters parameters) {
    try {
      Parameters responseParameters = new Parameters();
      if (parameters == null)
        parameters = new Parameters();
      
      Timber.i("disconnect: %s", parameters.toLogString());

      // check if a payment operation is in progress
      if (ChipDnaStatusHolder.getStatus() != ChipDnaMobileStatusEnum.Idle) {
        responseParameters.setErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
        responseParameters.add("RESULT", "False");
        Timber.i("disconnect response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // check if a terminal is connected
      if (pinPad == null || pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
        responseParameters.add("RESULT", "False");
        responseParameters.setErrorMessage(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
        Timber.i("disconnect response: %s", responseParameters.toLogString());
        return responseParameters;
      }
      
      // pinPad becomes null only after close returns; if close throws, the field keeps the old pin
      // pad and the call returns UnexpectedChipDnaError.
      pinPad.close();
      pinPad = null;
      responseParameters.add("RESULT", "True");
      Timber.i("disconnect response: %s", responseParameters.toLogString());
      return responseParameters;
    } catch (Exception e) {
      Parameters responseParameters = new Parameters();
      responseParameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      responseParameters.add("RESULT", "False");
      Timber.w(e, "disconnect response: %s", responseParameters.toLogString());
      return responseParameters;
    }
  }
}
