/*
 * Builds the set of labelled fields that make up a payment receipt from one TransactionDetails,
 * and turns them into plain receipt text. The static factory picks an acquirer-specific subclass
 * by matching acquirer and provider GUIDs, otherwise it uses this base class. The constructor
 * parses optional XML extras, builds the text tables, then calls populateReceiptData, which fills
 * receiptFields and appends each key to order in print order. Rendering walks order, asking
 * getLabelForField and getValueForField for each field, with an optional IReceiptTextManager
 * supplying localized text. Fields, order and details also travel through a Parcel.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

class ReceiptData implements Parcelable {

  /**
   * Fields keyed by "cem.receipt.*" ids; a key may be present here without appearing in order.
   */
  HashMap<String, ReceiptField> receiptFields;
  HashMap<String, ICCTag> iccTags;
  /**
   * Field ids in print sequence; drives both text rendering and the priorities set in
   * setReceiptFieldPriority.
   */
  ArrayList<String> order;
  /**
   * Maps each text constant below to the text actually printed; subclasses can override
   * createValues, and all lookups go through this map rather than the constants.
   */
  HashMap<String, String> values;
  /**
   * Per-key labels that take precedence over both the field's own label and any text manager
   * label.
   */
  HashMap<String, String> mandatoryReceiptLabels;
  TransactionDetails details;
  Currency currency;
  ChipDnaMobileProperties properties;
  MerchantAccount merchantAccount;
  /**
   * Built from values, so it must be created after values; used by getValueForField to recognise
   * built-in text.
   */
  private ArrayList<String> defaults;
  boolean isLinkedRefund;
  /**
   * Item id to text from the transaction's additional receipt XML; stays null when the transaction
   * has none.
   */
  HashMap<String, String> additionalReceiptData;

  /**
   * Keys into values; each also serves as its own default printed text.
   */
  final String SALE = "SALE";
  final String REFUND = "REFUND";
  final String ACCOUNT_VERIFICATION = "ACCOUNT VERIFICATION";
  final String CASH = "CASH";
  final String CHEQUE = "CHEQUE";
  final String SWIPE = "SWIPE";
  final String KEYED = "KEYED";
  final String CONTACTLESS = "CONTACTLESS";
  final String VISA_CONTACTLESS = "VISA CONTACTLESS";
  final String ICC = "ICC";
  final String NO_CVM = "NO CARDHOLDER VERIFICATION";
  final String PIN_AND_SIGNATURE_VERIFIED = "PIN & SIGNATURE VERIFIED";
  final String PIN_VERIFIED = "PIN VERIFIED";
  final String SIGNATURE_VERIFIED = "SIGNATURE VERIFIED";
  final String CONSUMER_DEVICE_VERIFICATION = "CONSUMER DEVICE VERIFICATION";
  final String APPROVED = "APPROVED";
  final String PARTIAL_APPROVAL = "***PARTIAL APPROVAL***";
  final String DECLINED = "DECLINED";
  final String VOIDED = "VOIDED";
  final String RETENTION_REMINDER = "Please retain for your records";
  final String SIGN_REQUEST = "Please sign below";
  final String CUSTOMER_COPY = "Customer Copy";
  final String MERCHANT_COPY = "Merchant Copy";
  final String TO_BE_SET_BY_INTEGRATOR = "TO BE SET BY INTEGRATOR";
  final String PAYMENT_TYPE = "PAYMENT_TYPE";
  final String UNKNOWN = "UNKNOWN";
  /**
   * Returned by indexOfReceiptFieldWithKey when no id in order matches.
   */
  final int KEY_NOT_FOUND = -1;

  /**
   * Steps run in a fixed order: details must be set before parseAdditionalReceiptData reads it,
   * values before createDefaultValues reads it, and both label and value tables before
   * populateReceiptData uses them. Because populateReceiptData is overridable and called here, a
   * subclass override runs before the subclass constructor body.
   */
  ReceiptData(TransactionDetails details, boolean isLinkedRefund) {
    this.currency = details.getCurrency();
    properties = ChipDnaMobileProperties.fetch();
    receiptFields = new HashMap<String, ReceiptField>();
    iccTags = new HashMap<String, ICCTag>();
    this.details = details;

    // A parse failure is logged and construction continues; any items read before the failure
    // remain in additionalReceiptData.
    try {
      parseAdditionalReceiptData();
    } catch (XmlPullParserException | IOException e) {
      Timber.w(e, "Failed to parse additional receipt data");
    }

    this.isLinkedRefund = isLinkedRefund;
    this.mandatoryReceiptLabels = createMandatoryLabels();
    this.values = createValues();
    this.defaults = createDefaultValues();
    this.order = new ArrayList<String>();

    populateReceiptData(details);
  }

  /**
   * Chooses the receipt subclass for a transaction; the test overrides are used only when both
   * acquirer and provider overrides are non-null, otherwise the GUIDs come from the merchant
   * account.
   */
  static ReceiptData getReceiptData(TransactionDetails details) {

    ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
    String acquirerGuid = null;
    String providerGuid = null;

    if (properties.getTestReceiptSelectorAcquirerOverride() != null
        && properties.getTestReceiptSelectorProviderOverride() != null) {
      acquirerGuid = properties.getTestReceiptSelectorAcquirerOverride();
      providerGuid = properties.getTestReceiptSelectorProviderOverride();
    } else {
      MerchantAccount merchantAccount = details.getMerchantAccount();
      acquirerGuid = merchantAccount.getAcquirerDetails().getAcquirerGuid();
      providerGuid = merchantAccount.getProviderDetails().getProviderGuid();
    }

    // Each branch matches the acquirer and provider pair against one subclass's live pair or its
    // staging pair, ignoring case; the first matching branch wins.
    if ((acquirerGuid.equalsIgnoreCase(FirstDataReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(FirstDataReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(FirstDataReceiptData.AcquirerGuidStaging)
            && providerGuid.equalsIgnoreCase(FirstDataReceiptData.ProviderGuidStaging))) {
      return new FirstDataReceiptData(details);
    } else if ((acquirerGuid.equalsIgnoreCase(ElavonReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(ElavonReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(ElavonReceiptData.AcquirerGuidStaging)
        && providerGuid.equalsIgnoreCase(ElavonReceiptData.ProviderGuidStaging))) {
      return new ElavonReceiptData(details);
    } else if ((acquirerGuid.equalsIgnoreCase(TsysReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(TsysReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(TsysReceiptData.AcquirerGuidStaging)
        && providerGuid.equalsIgnoreCase(TsysReceiptData.ProviderGuidStaging))) {
      return new TsysReceiptData(details);
    } else if ((acquirerGuid.equalsIgnoreCase(GlobalReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(GlobalReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(GlobalReceiptData.AcquirerGuidStaging)
        && providerGuid.equalsIgnoreCase(GlobalReceiptData.ProviderGuidStaging))) {
      return new GlobalReceiptData(details);
    } else if ((acquirerGuid.equalsIgnoreCase(ChaseReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(ChaseReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(ChaseReceiptData.AcquirerGuidStaging)
        && providerGuid.equalsIgnoreCase(ChaseReceiptData.ProviderGuidStaging))) {
      return new ChaseReceiptData(details);
    } else if ((acquirerGuid.equalsIgnoreCase(UsHeartlandReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(UsHeartlandReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(UsHeartlandReceiptData.AcquirerGuidStaging)
        && providerGuid.equalsIgnoreCase(UsHeartlandReceiptData.ProviderGuidStaging))) {
      return new UsHeartlandReceiptData(details);
    } else if ((acquirerGuid.equalsIgnoreCase(UsWorldpayReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(UsWorldpayReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(UsWorldpayReceiptData.AcquirerGuidStaging)
        && providerGuid.equalsIgnoreCase(UsWorldpayReceiptData.ProviderGuidStaging))) {
      return new UsWorldpayReceiptData(details);
    } else if ((acquirerGuid.equalsIgnoreCase(UsWorldpayVantivReceiptData.AcquirerGuidLive)
        && providerGuid.equalsIgnoreCase(UsWorldpayVantivReceiptData.ProviderGuidLive))
        || (acquirerGuid.equalsIgnoreCase(UsWorldpayVantivReceiptData.AcquirerGuidStaging)
        && providerGuid.equalsIgnoreCase(UsWorldpayVantivReceiptData.ProviderGuidStaging))) {
      return new UsWorldpayVantivReceiptData(details);
    }

    // No known pair matched, so a plain receipt is built, never as a linked refund.
    return new ReceiptData(details, false);
  }

  /**
   * Adds each applicable field and appends its key to order, so the call sequence here is the
   * printed sequence. Optional fields are header, retention reminder and footer; everything else
   * is Mandatory.
   */
  protected void populateReceiptData(TransactionDetails details) {

    if (properties.getReceiptHeader() != null) {

      // Literal backslash-n sequences in the configured header become real line breaks.
      ReceiptField header = new ReceiptField(null,
          properties.getReceiptHeader().replace("\\n", "\n"), ReceiptFieldInclusion.Optional);

      receiptFields.put("cem.receipt.header", header);
      order.add("cem.receipt.header");
    }

    ReceiptField merchantNameAndAddress = new ReceiptField(null, properties.getMerchantNameAddress(),
        ReceiptFieldInclusion.Mandatory);
    receiptFields.put("cem.receipt.nameandaddress", merchantNameAndAddress);
    order.add("cem.receipt.nameandaddress");

    if (details.getApplicationIdentifier() != null) {
      ReceiptField applicationId = new ReceiptField("AID", details.getApplicationIdentifier(),
          ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.applicationid", applicationId);
      order.add("cem.receipt.applicationid");
    }

    if (details.getApplicationPreferredName() != null) {
      ReceiptField cardScheme = new ReceiptField(null, details.getApplicationPreferredName(),
          ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.app.preferred.name", cardScheme);
      order.add("cem.receipt.app.preferred.name");
    }

    if (details.getMaskedPan() != null) {
      ReceiptField cardNumber = new ReceiptField("Card", details.getMaskedPan(), ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.maskedcardnumber", cardNumber);
      order.add("cem.receipt.maskedcardnumber");
    }

    if (details.getIssueNumber() != null) {
      ReceiptField sequenceNum = new ReceiptField("PAN Seq No", details.getIssueNumber(), ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.pansequencenumber", sequenceNum);
      order.add("cem.receipt.pansequencenumber");
    }
    // Maps the process type to its display text through values; any type not listed falls back to
    // the UNKNOWN text.
    String processTypeValue = null;
    if (details.getProcessType() == ProcessTypeEnum.ICC) {
      processTypeValue = values.get(ICC);
    } else if (details.getProcessType() == ProcessTypeEnum.MAG) {
      processTypeValue = values.get(SWIPE);
    } else if (details.getProcessType() == ProcessTypeEnum.KEYED) {
      processTypeValue = values.get(KEYED);
    } else if (details.getProcessType() == ProcessTypeEnum.CONTACTLESS) {
      processTypeValue = values.get(CONTACTLESS);
    } else if (details.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA) {
      processTypeValue = values.get(VISA_CONTACTLESS);
    } else if (details.getProcessType() == ProcessTypeEnum.CASH) {
      processTypeValue = values.get(CASH);
    } else if (details.getProcessType() == ProcessTypeEnum.CHEQUE) {
      processTypeValue = values.get(CHEQUE);
    } else {
      processTypeValue = values.get(UNKNOWN);
    }

    // Linked refunds omit the transaction source line.
    if (processTypeValue != null && !isLinkedRefund) {
      ReceiptField transactionSource = new ReceiptField(null, processTypeValue, ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.transactionsource", transactionSource);
      order.add("cem.receipt.transactionsource");
    }

    // Stays null for a transaction type other than the three listed, and is still stored and
    // ordered.
    ReceiptField transactionType = null;

    if (details.getTransactionType() == TransactionTypeEnum.SALE) {
      transactionType = new ReceiptField(null, values.get(SALE), ReceiptFieldInclusion.Mandatory);
    } else if (details.getTransactionType() == TransactionTypeEnum.REFUND) {
      transactionType = new ReceiptField(null, values.get(REFUND), ReceiptFieldInclusion.Mandatory);
    } else if (details.getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
      transactionType = new ReceiptField(null, values.get(ACCOUNT_VERIFICATION), ReceiptFieldInclusion.Mandatory);
    }

    receiptFields.put("cem.receipt.transactiontype", transactionType);
    order.add("cem.receipt.transactiontype");

    // Account verifications and delayed online processing carry no amount lines.
    if (details.getTransactionType() != TransactionTypeEnum.ACCOUNT_VERIFICATION
        && !details.getDelayedOnlineProcessing()) {

      // Stored but not appended to order, so it gets no priority and is not printed as its own
      // line; getValueForField prefixes the currency code onto amount values instead.
      ReceiptField currencyField = new ReceiptField(null, currency.getCharCode(), ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.transactioncurrency", currencyField);

      if (details.getGratuityAmount() > 0) {
        ReceiptField gratuity = new ReceiptField("Gratuity", details.getGratuityAmountMajor(),
            ReceiptFieldInclusion.Mandatory);
        receiptFields.put("cem.receipt.gratuity", gratuity);
        order.add("cem.receipt.gratuity");
      }

      // A partial approval prints the partially authorised amount in place of the total, so the
      // two keys never both appear.
      if (details.getResult() == TransactionResultEnum.PartialApproval) {
        ReceiptField total = new ReceiptField("Partial Amount Authorised", details.getAmountPartiallyAuthorisedMajor(),
            ReceiptFieldInclusion.Mandatory);
        receiptFields.put("cem.receipt.partialamountauthorised", total);
        order.add("cem.receipt.partialamountauthorised");
      } else {
        ReceiptField total = new ReceiptField("Total", details.getTotalAmountMajor(), ReceiptFieldInclusion.Mandatory);
        receiptFields.put("cem.receipt.transactiontotal", total);
        order.add("cem.receipt.transactiontotal");
      }
    }

    if (details.getAvailableOfflineSpendingAmount() != null) {
      ReceiptField availableOfflineSpendingAmount = new ReceiptField("Balance",
          details.getAvailableOfflineSpendingAmountMajor(), ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.transactionavailableofflinespendingamount",
          availableOfflineSpendingAmount);
      order.add("cem.receipt.transactionavailableofflinespendingamount");
    }

    // Java binds && tighter than ||, so the test below reads: signature decline on a receipt that
    // is not a UsReceiptData, or PIN verified, or signature verified, or consumer device
    // verification, or a process type other than ICC, MAG and both contactless kinds.
    if (details.getResult() != null) {

      ReceiptField cvm = null;

      if (details.isSignatureDecline() && !(this instanceof UsReceiptData)
          || details.isPinVerified()
          || details.isSignatureVerified()
          || details.isConsumerDeviceVerificationCarriedOut()
          || details.getProcessType() != ProcessTypeEnum.ICC
          && details.getProcessType() != ProcessTypeEnum.MAG
          && details.getProcessType() != ProcessTypeEnum.CONTACTLESS
          && details.getProcessType() != ProcessTypeEnum.CONTACTLESS_VISA) {

        // Inside this branch no flag may be set (for example a keyed sale with no verification),
        // leaving cvm null and the line omitted.
        if (details.isPinVerified() && details.isSignatureVerified()) {
          cvm = new ReceiptField(null, values.get(PIN_AND_SIGNATURE_VERIFIED), ReceiptFieldInclusion.Mandatory);
        } else if (details.isPinVerified()) {
          cvm = new ReceiptField(null, values.get(PIN_VERIFIED), ReceiptFieldInclusion.Mandatory);
        } else if (details.isSignatureVerified()) {
          cvm = new ReceiptField(null, values.get(SIGNATURE_VERIFIED), ReceiptFieldInclusion.Mandatory);
        } else if (details.isConsumerDeviceVerificationCarriedOut()) {
          cvm = new ReceiptField(null, values.get(CONSUMER_DEVICE_VERIFICATION), ReceiptFieldInclusion.Mandatory);
        }

      } else {
        cvm = new ReceiptField(null, values.get(NO_CVM), ReceiptFieldInclusion.Mandatory);
      }

      if (cvm != null) {
        receiptFields.put("cem.receipt.cvm", cvm);
        order.add("cem.receipt.cvm");
      }
    }

    ReceiptField result = null;

    if (details.getResult() == TransactionResultEnum.Approved) {
      result = new ReceiptField(null, values.get(APPROVED), ReceiptFieldInclusion.Mandatory);
    } else if (details.getResult() == TransactionResultEnum.PartialApproval) {
      result = new ReceiptField(null, values.get(PARTIAL_APPROVAL), ReceiptFieldInclusion.Mandatory);
    } else if (details.getResult() == TransactionResultEnum.Declined) {

      // A declined result in a Void or UnCommittedVoid state prints VOIDED instead of DECLINED;
      // results other than these three add no result line.
      if (details.getState() == TransactionStateEnum.Void
          || details.getState() == TransactionStateEnum.UnCommittedVoid) {
        result = new ReceiptField(null, values.get(VOIDED), ReceiptFieldInclusion.Mandatory);
      } else {
        result = new ReceiptField(null, values.get(DECLINED), ReceiptFieldInclusion.Mandatory);
      }
    }

    if (result != null) {
      receiptFields.put("cem.receipt.result", result);
      order.add("cem.receipt.result");
    }

    // Auth code prints for approvals and partial approvals, and for a declined result only when
    // the state is Void.
    if (details.getAuthCode() != null && ((details.getState() == TransactionStateEnum.Void
          && details.getResult() == TransactionResultEnum.Declined)
        || details.getResult() == TransactionResultEnum.Approved
        || details.getResult() == TransactionResultEnum.PartialApproval)) {
        ReceiptField authCode = new ReceiptField("Auth Code", details.getAuthCode(), ReceiptFieldInclusion.Mandatory);
        receiptFields.put("cem.receipt.authcode", authCode);
        order.add("cem.receipt.authcode");
    }

    if (details.getCardEaseReference() != null) {
      String ref = details.getCardEaseReference();
      // Only the first 12 characters are kept, so a 20-character reference prints as its first 12.
      if (ref.length() >= 12) {
        ref = ref.substring(0, 12);
      }
      ReceiptField ceReferrance = new ReceiptField("Ref", ref, ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.cereference", ceReferrance);
      order.add("cem.receipt.cereference");
    }

    // Cash and cheque receipts carry no merchant number.
    if (processTypeValue != null && !processTypeValue.equalsIgnoreCase(CASH) && !processTypeValue.equalsIgnoreCase(CHEQUE)) {
      populateMid(details);
    }

    // For an 8-character id the first 4 characters become "****", so "12345678" prints as
    // "****5678".
    if (details.getTerminalIdentifier() != null) {
      // Mask all but the last four characters of the terminal id
      StringBuffer buf = new StringBuffer(details.getTerminalIdentifier());
      buf.replace(0, (details.getTerminalIdentifier().length() - 4), "****");
      String terminalIDStr = buf.toString();

      ReceiptField terminalId = new ReceiptField("TID", terminalIDStr, ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.terminalid", terminalId);
      order.add("cem.receipt.terminalid");
    }

    ReceiptField dateTime = new ReceiptField(null, details.getDateTime(), ReceiptFieldInclusion.Mandatory);
    receiptFields.put("cem.receipt.datetime", dateTime);
    order.add("cem.receipt.datetime");

    // Optional, so getOptionalFields reports it and a caller may leave it out.
    ReceiptField retentionReminder = new ReceiptField(null, values.get(RETENTION_REMINDER),
        ReceiptFieldInclusion.Optional);
    receiptFields.put("cem.receipt.retention", retentionReminder);
    order.add("cem.receipt.retention");

    String receiptFooter = properties.getReceiptFooter();
    // Unlike the header, an empty footer is skipped as well as a null one.
    if (receiptFooter != null && !receiptFooter.isEmpty()) {
      ReceiptField footer = new ReceiptField(null, receiptFooter.replace("\\n", "\n"),
          ReceiptFieldInclusion.Optional);
      receiptFields.put("cem.receipt.footer", footer);
      order.add("cem.receipt.footer");
    }
  }

  /**
   * Adds a masked merchant number when one is present and non-empty; protected so subclasses can
   * change it.
   */
  protected void populateMid(TransactionDetails details) {
    if (details.getMerchantIdentifier() != null && !details.getMerchantIdentifier().isEmpty()) {
      StringBuffer buf = new StringBuffer(details.getMerchantIdentifier());

      // Everything before the last five characters collapses to exactly five asterisks, so
      // "123456789" prints as "*****56789"; ids of five characters or fewer print unmasked.
      if (buf.length() > 5) {
        buf.replace(0, (details.getMerchantIdentifier().length() - 5), "*****");
      }

      String merchantNumberStr = buf.toString();

      ReceiptField merchantNumber = new ReceiptField("Merchant", merchantNumberStr, ReceiptFieldInclusion.Mandatory);
      receiptFields.put("cem.receipt.merchantnumber", merchantNumber);
      order.add("cem.receipt.merchantnumber");
    }
  }

  /**
   * Priorities are recomputed on each call before the live map is returned, so callers see
   * priorities that match the current order.
   */
  Map<String, ReceiptField> getAllFields() {
    setReceiptFieldPriority();
    return receiptFields;
  }

  /**
   * Numbers the fields 1, 2, 3 and so on following getRecommendedOrder, skipping ids with no
   * field, so priorities stay consecutive; with order [header, nameandaddress] and no header
   * field, nameandaddress gets 1.
   */
  private void setReceiptFieldPriority() {

    List<String> orderedIds = getRecommendedOrder();

    int priority = 0;

    for (String orderedItem : orderedIds) {
      if (receiptFields.containsKey(orderedItem)) {
        receiptFields.get(orderedItem).setPriority(++priority);
      }
    }
  }

  /**
   * Returns a new map holding only Mandatory entries; the ReceiptField objects are the same ones
   * held in receiptFields.
   */
  Map<String, ReceiptField> getMandatoryFields() {
    HashMap<String, ReceiptField> mandatory = new HashMap<String, ReceiptField>();
    Enumeration<String> keys = Collections.enumeration(receiptFields.keySet());
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      ReceiptField current = receiptFields.get(key);

      if (current.getInclusion() == ReceiptFieldInclusion.Mandatory) {
        mandatory.put(key, current);
      }
    }

    return mandatory;
  }

  /**
   * Same as getMandatoryFields but keeps Optional entries, so header, retention reminder and
   * footer can land here.
   */
  Map<String, ReceiptField> getOptionalFields() {
    HashMap<String, ReceiptField> optional = new HashMap<String, ReceiptField>();
    Enumeration<String> keys = Collections.enumeration(receiptFields.keySet());

    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      ReceiptField current = receiptFields.get(key);

      if (current.getInclusion() == ReceiptFieldInclusion.Optional) {
        optional.put(key, current);
      }
    }

    return optional;
  }

  /**
   * Returns the live list, so changes by the caller alter print order and priorities.
   */
  ArrayList<String> getRecommendedOrder() {
    return this.order;
  }

  /**
   * Builds a tag id to value map from iccTags; returns an empty map when iccTags is null or empty.
   */
  @Deprecated
  HashMap<String, String> getReceiptEmvTags() {

    HashMap<String, String> tags = new HashMap<String, String>();

    if (iccTags != null) {
      for (ICCTag tag : iccTags.values()) {

        tags.put(tag.getID(), tag.getValue());

      }
    }

    return tags;
  }

  String getPreformattedReceiptText(boolean merchantReceipt) {
    return getPreformattedReceiptText(null, merchantReceipt);
  }

  String getPreformattedReceiptText(IReceiptTextManager textManager, boolean merchantReceipt) {
    return getPreformattedReceiptText(textManager, merchantReceipt, false);
  }

  /**
   * Each ordered field renders as "label: value" or just "value" when the label is null, one per
   * line, then the copy legend and two line breaks. With includeSignatureLine the signature block
   * goes right after the total line, so it never appears when the total line is absent, as on a
   * partial approval.
   */
  String getPreformattedReceiptText(IReceiptTextManager textManager, boolean merchantReceipt,
                                    boolean includeSignatureLine) {
    String preformattedText = "";

    // Merchant receipts omit the available offline spending amount line
    for (String key : order) {

      // Merchant receipts omit the available offline spending amount line.
      if (key.equals("cem.receipt.transactionavailableofflinespendingamount") && merchantReceipt) {
        continue;
      }

      ReceiptField field = receiptFields.get(key);
      String value = getValueForField(field, key, textManager);
      String label = getLabelForField(field, key, textManager);
      if (label != null) {
        preformattedText += label + ": " + value + "\n";
      } else {
        preformattedText += value + "\n";
      }

      // If it's total - then print signature here
      if (key.equals("cem.receipt.transactiontotal") && includeSignatureLine) {
        preformattedText += getPreformattedSignatureLine(textManager, true);
      }
    }

    preformattedText += getReceiptLegend(textManager, merchantReceipt) + "\n\n";

    return preformattedText;
  }

  /**
   * Signature receipts always use the built-in texts since no text manager is passed.
   */
  String getPreformattedSignatureReceipt(boolean merchantReceipt) {
    return getPreformattedReceiptText(null, merchantReceipt, true);
  }

  /**
   * Uses the text manager's copy text only when it is non-null and non-empty, otherwise the values
   * table entry for merchant or customer copy.
   */
  protected String getReceiptLegend(IReceiptTextManager textManager, boolean merchantReceipt) {
    String recipientText = merchantReceipt ? values.get(MERCHANT_COPY) : values.get(CUSTOMER_COPY);
    if (textManager != null) {
      if (merchantReceipt && textManager.getMerchantCopyText() != null && !textManager.getMerchantCopyText().isEmpty()) {
        recipientText = textManager.getMerchantCopyText();
      } else if (!merchantReceipt && textManager.getCustomerCopyText() != null && !textManager.getCustomerCopyText().isEmpty()) {
        recipientText = textManager.getCustomerCopyText();
      }
    }
    return recipientText;
  }

  /**
   * Precedence: a mandatory label for the key, then the field's own label when no text manager is
   * given, then a text manager label for the listed keys, then the field's own label. A text
   * manager returning null for a listed key yields a null label, which renders as a value-only
   * line.
   */
  protected String getLabelForField(ReceiptField field, String key, IReceiptTextManager textManager) {

    String label = null;

    if (mandatoryReceiptLabels.containsKey(key)) {
      label = mandatoryReceiptLabels.get(key);
    } else if (textManager == null) {
      label = field.getLabel();
    } else if (key.equals("cem.receipt.maskedcardnumber")) {
      label = textManager.getCardText();
    } else if (key.equals("cem.receipt.pansequencenumber")) {
      label = textManager.getPanSequenceNoText();
    } else if (key.equals("cem.receipt.gratuity")) {
      label = textManager.getGratuityText();
    } else if (key.equals("cem.receipt.transactiontotal")) {
      label = textManager.getTotalText();
    } else if (key.equals("cem.receipt.transactionavailableofflinespendingamount")) {
      label = textManager.getAvailableOfflineSpendingAmountText();
    } else if (key.equals("cem.receipt.partialamountauthorised")) {
      label = textManager.getPartialAmountAuthorisedText();
    } else if (key.equals("cem.receipt.authcode")) {
      label = textManager.getAuthCodeText();
    } else if (key.equals("cem.receipt.cereference")) {
      label = textManager.getReferenceText();
    } else if (key.equals("cem.receipt.merchantnumber")) {
      label = textManager.getMerchantText();
    } else if (key.equals("cem.receipt.tac.default")) {
      label = textManager.getTacDefaultText();
    } else if (key.equals("cem.receipt.tac.denial")) {
      label = textManager.getTacDenialText();
    } else if (key.equals("cem.receipt.tac.online")) {
      label = textManager.getTacOnlineText();
    } else {
      label = field.getLabel();
    }

    return label;
  }

  /**
   * With a text manager, a value matching a built-in text is swapped for the manager's text;
   * swipe, keyed, ICC, Visa contactless and voided have no mapping and print as stored. Any null
   * result falls back to the stored value.
   */
  protected String getValueForField(ReceiptField field, String key, IReceiptTextManager textManager) {

    String value = null;

    // Without a text manager both this branch and the fallback below yield the stored value.
    if (textManager == null && defaults.contains(field.getValue())) {
      value = field.getValue();
    } else if (textManager != null) {
      String valueKey = field.getValue();
      // Matching is against values rather than the constants, so a subclass that changes
      // createValues still gets its text replaced.
      if (valueKey.equals(values.get(CASH))) {
        value = textManager.getCashText();
      } else if (valueKey.equals(values.get(CHEQUE))) {
        value = textManager.getChequeText();
      } else if (valueKey.equals(values.get(CONTACTLESS))) {
        value = textManager.getContactlessText();
      } else if (valueKey.equals(values.get(SALE))) {
        value = textManager.getSaleText();
      } else if (valueKey.equals(values.get(REFUND))) {
        value = textManager.getRefundText();
      } else if (valueKey.equals(values.get(ACCOUNT_VERIFICATION))) {
        value = textManager.getAccountVerificationText();
      } else if (valueKey.equals(values.get(PIN_AND_SIGNATURE_VERIFIED))) {
        value = textManager.getPINAndSignatureVerifiedText();
      } else if (valueKey.equals(values.get(PIN_VERIFIED))) {
        value = textManager.getPINVerifiedText();
      } else if (valueKey.equals(values.get(SIGNATURE_VERIFIED))) {
        value = textManager.getSignatureVerifiedText();
      } else if (valueKey.equals(values.get(CONSUMER_DEVICE_VERIFICATION))) {
        value = textManager.getConsumerDeviceVerificationText();
      } else if (valueKey.equals(values.get(NO_CVM))) {
        value = textManager.getNoCardholderVerificationText();
      } else if (valueKey.equals(values.get(APPROVED))) {
        value = textManager.getApprovedText();
      } else if (valueKey.equals(values.get(PARTIAL_APPROVAL))) {
        value = textManager.getPartialApprovalText();
      } else if (valueKey.equals(values.get(DECLINED))) {
        value = textManager.getDeclinedText();
      } else if (valueKey.equals(values.get(RETENTION_REMINDER))) {
        value = textManager.getRetentionReminderString();
      }
    }

    if (value == null) {
      value = field.getValue();
    }

    // Amount lines get the currency code prepended with no separator, so a total of 12.50 prints
    // as the code immediately followed by 12.50.
    if (key.equals("cem.receipt.transactiontotal")
        || key.equals("cem.receipt.transactionavailableofflinespendingamount")
        || key.equals("cem.receipt.partialamountauthorised")
        || key.equals("cem.receipt.gratuity")) {
      value = currency.getCharCode() + value;
    }
    return value;
  }

  /**
   * Lists the printed text of the built-in values; it must run after createValues because it reads
   * values.
   */
  private ArrayList<String> createDefaultValues() {
    ArrayList<String> map = new ArrayList<String>();
    map.add(values.get(CASH));
    map.add(values.get(CHEQUE));
    map.add(values.get(SWIPE));
    map.add(values.get(KEYED));
    map.add(values.get(ICC));
    map.add(values.get(CONTACTLESS));
    map.add(values.get(SALE));
    map.add(values.get(REFUND));
    map.add(values.get(ACCOUNT_VERIFICATION));
    map.add(values.get(NO_CVM));
    map.add(values.get(PIN_AND_SIGNATURE_VERIFIED));
    map.add(values.get(PIN_VERIFIED));
    map.add(values.get(SIGNATURE_VERIFIED));
    map.add(values.get(CONSUMER_DEVICE_VERIFICATION));
    map.add(values.get(APPROVED));
    map.add(values.get(PARTIAL_APPROVAL));
    map.add(values.get(DECLINED));
    map.add(values.get(VOIDED));
    map.add(values.get(RETENTION_REMINDER));
    return map;
  }

  /**
   * Each constant maps to itself; a subclass override can substitute other text while keeping the
   * same keys.
   */
  protected HashMap<String, String> createValues() {
    HashMap<String, String> theValues = new HashMap<String, String>();

    theValues.put(SALE, SALE);
    theValues.put(REFUND, REFUND);
    theValues.put(ACCOUNT_VERIFICATION, ACCOUNT_VERIFICATION);
    theValues.put(CASH, CASH);
    theValues.put(CHEQUE, CHEQUE);
    theValues.put(SWIPE, SWIPE);
    theValues.put(KEYED, KEYED);
    theValues.put(CONTACTLESS, CONTACTLESS);
    theValues.put(VISA_CONTACTLESS, VISA_CONTACTLESS);
    theValues.put(ICC, ICC);
    theValues.put(NO_CVM, NO_CVM);
    theValues.put(PIN_AND_SIGNATURE_VERIFIED, PIN_AND_SIGNATURE_VERIFIED);
    theValues.put(PIN_VERIFIED, PIN_VERIFIED);
    theValues.put(SIGNATURE_VERIFIED, SIGNATURE_VERIFIED);
    theValues.put(CONSUMER_DEVICE_VERIFICATION, CONSUMER_DEVICE_VERIFICATION);
    theValues.put(APPROVED, APPROVED);
    theValues.put(PARTIAL_APPROVAL, PARTIAL_APPROVAL);
    theValues.put(DECLINED, DECLINED);
    theValues.put(VOIDED, VOIDED);
    theValues.put(RETENTION_REMINDER, RETENTION_REMINDER);
    theValues.put(SIGN_REQUEST, SIGN_REQUEST);
    theValues.put(MERCHANT_COPY, MERCHANT_COPY);
    theValues.put(CUSTOMER_COPY, CUSTOMER_COPY);
    theValues.put(UNKNOWN, UNKNOWN);

    return theValues;
  }

  /**
   * Empty in the base class, so only field and text manager labels apply unless a subclass
   * overrides this.
   */
  protected HashMap<String, String> createMandatoryLabels() {
    return new HashMap<String, String>();
  }

  /**
   * Replaces, for each ordered key with a mandatory label, any field whose label differs,
   * including a null against non-null mismatch, with a new field keeping the old value and
   * inclusion. Priority is not carried over, but getAllFields assigns it again.
   */
  protected void updateReceiptFieldLabels() {

    for (String receiptItem : order) {
      if (mandatoryReceiptLabels.containsKey(receiptItem) && receiptFields.containsKey(receiptItem)) {

        String requiredReceiptLabel = mandatoryReceiptLabels.get(receiptItem);
        ReceiptField currentReceiptField = receiptFields.get(receiptItem);
       if((requiredReceiptLabel == null && currentReceiptField.getLabel() != null) ||
            (requiredReceiptLabel != null && !requiredReceiptLabel.equals(currentReceiptField.getLabel()))){

          receiptFields.put(receiptItem, new ReceiptField(requiredReceiptLabel,
              currentReceiptField.getValue(),
              currentReceiptField.getInclusion()));}
      }
    }


  }

  /**
   * Reads in exactly the sequence writeToParcel writes: order list, details, field count, then key
   * and field pairs. Values and defaults are rebuilt rather than read.
   */
  protected ReceiptData(Parcel in) {
    order = new ArrayList<String>();
    in.readList(order, null);
    details = (TransactionDetails) in.readParcelable(TransactionDetails.class.getClassLoader());
    currency = details.getCurrency();

    receiptFields = new HashMap<String, ReceiptField>();
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      String key = in.readString();
      ReceiptField value = in.readParcelable(ReceiptField.class.getClassLoader());
      receiptFields.put(key, value);
    }

    mandatoryReceiptLabels = createMandatoryLabels();
    values = createValues();
    defaults = createDefaultValues();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flag) {
    dest.writeList(order);
    dest.writeParcelable(details, flag);
    // The count is written first so the reader knows how many key and field pairs follow; map
    // iteration order does not matter because each key travels with its field.
    dest.writeInt(receiptFields.size());
    for (String key : receiptFields.keySet()) {
      dest.writeString(key);
      dest.writeParcelable(receiptFields.get(key), flag);
    }
  }

  /**
   * Linear, case-insensitive search of order; returns the position of the first match or
   * KEY_NOT_FOUND.
   */
  protected int indexOfReceiptFieldWithKey(String key) {
    for (int i = 0; i < order.size(); i++) {
      String comparitor = order.get(i);
      if (comparitor.equalsIgnoreCase(key)) {
        return i;
      }
    }
    return KEY_NOT_FOUND;
  }

  public static final Parcelable.Creator<ReceiptData> CREATOR = new Parcelable.Creator<ReceiptData>() {
    @Override
    public ReceiptData createFromParcel(Parcel source) {
      return new ReceiptData(source);
    }

    @Override
    public ReceiptData[] newArray(int size) {
      return new ReceiptData[size];
    }
  };

  /**
   * The request comes from the text manager when it gives non-null text, otherwise from
   * SIGN_REQUEST; it is upper-cased in the default locale and followed by four blank lines and a
   * dotted signing line.
   */
  protected String getPreformattedSignatureLine(IReceiptTextManager textManager, boolean merchantReceipt) {
    String request = null;
    if (textManager != null) {
      request = textManager.getPleaseSignBelowText();
    }
    if (request == null) {
      request = values.get(SIGN_REQUEST);
    }
    String preformattedText = request.toUpperCase(Locale.getDefault()) + "\n";
    preformattedText += "\n\n\n\n" + ".............................\n";
    return preformattedText;
  }

  /**
   * Reads each "item" element of the transaction's additional receipt XML into
   * additionalReceiptData as id attribute to element text. Nothing happens and the map stays null
   * when there is no XML.
   */
  protected void parseAdditionalReceiptData() throws XmlPullParserException, IOException {

    if (details.getAdditionalReceiptData() == null) {
      return;
    }

    String xmlStr = details.getAdditionalReceiptData();

    XmlPullParserFactory ppFactory = XmlPullParserFactory.newInstance();
    ppFactory.setNamespaceAware(true);

    XmlPullParser pullParser = ppFactory.newPullParser();

    pullParser.setInput(new StringReader(xmlStr));

    additionalReceiptData = new HashMap<String, String>();

    for (int eventType = pullParser.getEventType();
         eventType != XmlPullParser.END_DOCUMENT;
         eventType = pullParser.next()) {
      // nextText consumes the element text and moves to its end tag, so the loop's next call
      // continues past the item. A later item with the same id overwrites the earlier one, and an
      // item with no id is stored under a null key.
      if (eventType == XmlPullParser.START_TAG && pullParser.getName().equals("item")) {

        HashMap<String, String> attributes = getAttributes(pullParser);
        additionalReceiptData.put(attributes.get("id"), pullParser.nextText());
      }
    }
  }

  /**
   * True when no PIN, signature or consumer device verification occurred and the card was read by
   * ICC, MAG or either contactless kind.
   */
  protected boolean IsNoCvmTransaction(){
    if (!details.isPinVerified() &&
        !details.isSignatureVerified() &&
        !details.isConsumerDeviceVerificationCarriedOut() &&
        (details.getProcessType() == ProcessTypeEnum.ICC ||
            details.getProcessType() == ProcessTypeEnum.MAG ||
            details.getProcessType() == ProcessTypeEnum.CONTACTLESS ||
            details.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA
        )) {
      return true;
    }
    return false;
  }

  /**
   * Copies every attribute of the current start tag into a name to value map; a repeated name
   * keeps the last value.
   */
  HashMap<String, String> getAttributes(XmlPullParser pullParser) {

    HashMap<String, String> attributes = new HashMap<String, String>();

    for (int i = 0; i < pullParser.getAttributeCount(); i++) {
      String key = pullParser.getAttributeName(i);
      String value = pullParser.getAttributeValue(i);
      attributes.put(key, value);
    }

    return attributes;
  }

}
