/*
 * Builds the contactless part of a Miura reader configuration as text. It appends one block per
 * configured application to the inherited sb buffer: buildCombinations writes a COMB= header with
 * combination tags, and buildApplications writes an APP= header with application tags. Each value
 * is looked up in terminalConfiguration for the application's identifier and transaction type,
 * either by tag or by setting name, and then passed to the inherited addTag. When noCvmRefunds is
 * set, refund applications have some CVM values replaced with fixed ones. Either builder returns
 * false at the first value it cannot parse.
 */
package com.tellalix.chipdnamobile;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

class MiuraConfigContactlessBuilderV2 extends MiuraConfigContactlessBuilder implements IMiuraConfigContactlessBuilder {

  /**
   * Appends one combination block per application, in the order getApplications returns them, and
   * ends each block with newLine. It returns false as soon as readCombination fails. Blocks and
   * partial lines already appended stay in sb, because nothing here removes them.
   */
  @Override
  public boolean buildCombinations(Config contactlessConfig) {
    List<TerminalConfigurationApplication> apps = contactlessConfig.getApplications();

    for (TerminalConfigurationApplication app : apps) {
      // Passes the field sb to readCombination, whose parameter of the same name shadows the
      // field.
      if (!readCombination(app, sb)) {
        return false;
      }

      sb.append(newLine);
    }
    return true;
  }

  private boolean readCombination(TerminalConfigurationApplication application, StringBuilder sb) {
    // REFUND maps to "20" and every other transaction type maps to "00". The same string is logged
    // and written as tag 9C.
    String transactionType = application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND ? "20" : "00";

    Timber.i("Building contactless emv reader combination config [aid=%s, transactiontype=%s]", application.getIdentifier(), transactionType);

    // The COMB header carries the full identifier, upper-cased with Locale.US so the result does
    // not depend on the device's default locale.
    sb.append(String.format("COMB=%s%s", application.getIdentifier().toUpperCase(Locale.US), newLine));

    // The kernel ID comes from a named setting and is written as 9F2A. A setting that is not
    // configured reaches addTag as null, unchanged.
    String value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(),"Miura.KernelID", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F2A", value, sb);

    addTag("9C", transactionType, sb);

    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(),"StatusCheck", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("DF01", value, sb);

    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(),"ZeroCheck", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("DF02", value, sb);

    // DF03 is written only when the setting exists, zero-padded on the left to 12 characters, so
    // "2500" becomes "000000002500".
    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(),"OverallContactlessTransactionLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    if (value != null) {
      addTag("DF03", ChipDnaMobileUtils.padLeft(value, '0', 12), sb);
    }
    // Resets value so that the null check further down reflects only the refund-specific lookup
    // and not the DF03 value left over from above.
    value = null;

    // A refund on an identifier starting with A000000025 first tries
    // AmexContactlessRefundFloorLimit.
    if(application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND && application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025")) {
      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(),"AmexContactlessRefundFloorLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    }
    // This condition is true whenever that refund lookup did not run or returned null.
    // TerminalFloorLimit is therefore used in every case except a refund with that prefix whose
    // specific setting exists.
    if((application.getTransactionType() != TerminalConfigurationApplication.TransactionType.REFUND && !application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000025")) || value == null) {
      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(),"TerminalFloorLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    }

    // One number is written twice: in decimal to DF04 (12 digits) and in hex to 9F1B (8
    // characters). For example, "10000" gives DF04 "000000010000" and hex "2710", so 9F1B is
    // "00002710". Long.toHexString uses lowercase letters, so 3000 gives "00000bb8".
    if (value != null) {
      try {
        long fll = Long.parseLong(value);
        value = Long.toHexString(fll);
        addTag("DF04", ChipDnaMobileUtils.padLeft(Long.toString(fll), '0', 12), sb);
        addTag("9F1B", ChipDnaMobileUtils.padLeft(value, '0', 8), sb);
      } catch (NumberFormatException nfe) {
        Timber.w(nfe, "Failed to parse floor limit value: %s", value);
        return false;
      }
    }

    // DF05 is padded like DF03 but is not parsed, so any text in the setting passes through.
    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(),"CvmLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    if (value != null) {
      addTag("DF05", ChipDnaMobileUtils.padLeft(value, '0', 12), sb);
    }

    // 9F66 is left out entirely for identifiers starting with A000000004. Those identifiers get
    // their CVM settings in readApplication's dedicated branch.
    if (!application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000004")) {
      value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F66", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      // The fixed value replaces the configured one only when a value is configured, the
      // identifier starts with A000000003, noCvmRefunds is set and the transaction is a refund.
      // Otherwise the configured value, possibly null, is written.
      if (value != null && application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000003") && noCvmRefunds && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND) {
        addTag("9F66", "20004000", sb);
      } else {
        addTag("9F66", value, sb);
      }
    }

    // The remaining named Miura settings are written exactly as looked up, with no padding or
    // parsing.
    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.PreProcessingSupport", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("DF06", value, sb);

    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.AmexProcessingLimitSupport", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("DF08", value, sb);


    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.ExtendedSelectionSupport", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F29", value, sb);
    return true;
  }

  /**
   * Follows the same loop and early return as buildCombinations. It also appends one more newLine
   * after the last block, so this section ends with an extra line break that the combinations
   * output lacks.
   */
  @Override
  public boolean buildApplications(Config contactlessConfig) {
    for (TerminalConfigurationApplication application : contactlessConfig.getApplications()) {
      if (!readApplication(application, sb)) {
        return false;
      }
      sb.append(newLine);
    }
    sb.append(newLine);
    return true;
  }

  private boolean readApplication(TerminalConfigurationApplication application, StringBuilder sb) {
    String transactionType = application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND ? "20" : "00";

    Timber.i("Building application config [aid=%s, transactiontype=%s]", application.getIdentifier(), transactionType);

    // The APP header uses only the first ten characters of the identifier, while 9F06 below
    // carries the full one. An identifier shorter than ten characters makes substring throw
    // StringIndexOutOfBoundsException.
    sb.append(String.format("APP=%s%s", application.getIdentifier().substring(0, 10).toUpperCase(Locale.US), newLine));

    addTag("9C", transactionType, sb);

    // Most values in this method are looked up by the tag itself through
    // getTagValueForIdentiferOfConfig, rather than by a setting name.
    String value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F01", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F01", value, sb);

    addTag("9F06", application.getIdentifier().toUpperCase(Locale.US), sb);

    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F09", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F09", value, sb);

    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F6D", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F6D", value, sb);

    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F15", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F15", value, sb);

    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F35", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F35", value, sb);

    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F40", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F40", value, sb);

    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F6E", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F6E", value, sb);

    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "9F7E", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F7E", value, sb);

    // Identifiers starting with A000000004 get the DF81xx tags, including action codes and limits.
    // All other identifiers get only the three action codes, under FF0D to FF0F.
    if (application.getIdentifier().toUpperCase(Locale.US).startsWith("A000000004")) {
      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.KernelID", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF810C", value, sb);

      value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF8117", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF8117", value, sb);

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MChipCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      // For refunds with noCvmRefunds set, configured CVM capability values are replaced: DF8118
      // and DF8119 get "08", and DF811B, DF811E and DF812C get "00". A setting that is missing
      // stays null and gets no substitute.
      if (value != null && noCvmRefunds && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND) {
        addTag("DF8118", "08", sb);
      } else {
        addTag("DF8118", value, sb); // mChip CVM Capabilities
      }

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MChipNoCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null && noCvmRefunds && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND) {
        addTag("DF8119", "08", sb);
      } else {
        addTag("DF8119", value, sb); // mChip No-CVM Capabilities
      }

      value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF811A", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF811A", value, sb);

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "OnDeviceCvmSupported", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null && noCvmRefunds && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND) {
        addTag("DF811B", "00", sb);
      } else {
        addTag("DF811B", value, sb); // On-Device Cardholder Verification Support
      }

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MStripeCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null && noCvmRefunds && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND) {
        addTag("DF811E", "00", sb);
      } else {
        addTag("DF811E", value, sb); // mag stripe CVM Capabilities
      }

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "MStripeNoCvmCapability", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      // The DF812C value is the application's own MStripeNoCvmCapability, read through
      // getTagValueForName. It replaces the result of the lookup just above.
      value = application.getTagValueForName("MStripeNoCvmCapability");
      if (value != null && noCvmRefunds && application.getTransactionType() == TerminalConfigurationApplication.TransactionType.REFUND) {
        addTag("DF812C", "00", sb);
      } else {
        addTag("DF812C", value, sb); // mag stripe No-CVM Capabilities
      }

      value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF811F", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF811F", value, sb);


      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF8120", value, sb); // terminal action code - default

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF8121", value, sb); // terminal action code - denial

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF8122", value, sb); // terminal action code - online

      // The floor limit is parsed to a long and printed back in decimal before padding. For
      // example, "0500" becomes "500" and then "000000000500". Non-numeric text makes the method
      // return false.
      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalFloorLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      if (value != null) {
        try {
          long fll = Long.parseLong(value);
          addTag("DF8123", ChipDnaMobileUtils.padLeft(Long.toString(fll), '0', 12), sb); // floor limit
        } catch (NumberFormatException nfe) {
          Timber.w(nfe, "Failed to parse floor limit: %s", value);
          return false;
        }
      }

      // The transaction, on-device CVM and CVM limits are padded to 12 characters without parsing,
      // so non-numeric text passes through unchanged.
      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TxnLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType()); // transaction limit
      if (value != null) {
        addTag("DF8124", ChipDnaMobileUtils.padLeft(value, '0', 12), sb);
      }

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "OnDeviceCvmLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType()); // on-device cvm limit
      if (value != null) {
        addTag("DF8125", ChipDnaMobileUtils.padLeft(value, '0', 12), sb);
      }

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "CvmLimit", Config.InterfaceType.ContactlessEMV, application.getTransactionType()); // cvm limit
      if (value != null) {
        addTag("DF8126", ChipDnaMobileUtils.padLeft(value, '0', 12), sb);
      }

      value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF812D", Config.InterfaceType.ContactlessEMV, application.getTransactionType()); // message hold time
      addTag("DF812D", value, sb);

      value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "DF8130", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("DF8130", value, sb);
    } else {
      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeDefault", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("FF0D", value, sb); // terminal action code - default

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeDenial", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("FF0E", value, sb); // terminal action code - denial

      value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "TerminalActionCodeOnline", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
      addTag("FF0F", value, sb); // terminal action code - online
    }

    // Tag 70 and the 9F6D named setting are written for every application after the branch. Here
    // 9F6D comes from the named setting, while the earlier 9F6D was looked up by tag.
    value = terminalConfiguration.getTagValueForIdentiferOfConfig(application.getIdentifier(), "70", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("70", value, sb);

    value = terminalConfiguration.getTagValueByNameForIdentiferOfConfig(application.getIdentifier(), "Miura.MastercardMagAppVersionOrAmexReaderCapabilities", Config.InterfaceType.ContactlessEMV, application.getTransactionType());
    addTag("9F6D", value, sb); // mastercard mag stripe mode application version (or Amex Reader Capabilities)

    return true;
  }
}
