/*
 * Passes the app's answers to prompts raised during a transaction on to a connected pinpad, and
 * hands an Activity to a tap-to-mobile session. Each pinpad method follows the same path: a null
 * input becomes an empty Parameters, the input is logged, and a missing or disconnected pinpad is
 * refused. Then RESULT is parsed as True or False, any optional extras are picked up, one pinpad
 * call is made, and a Parameters is returned with RESULT "True" or with RESULT "False" plus an
 * error string. TransactionException and ChipDnaMobileException are reported with their own codes,
 * and any other exception is reported as UnexpectedChipDnaError.
 */
package com.tellalix.chipdnamobile;

import android.app.Activity;
import java.util.Locale;

import timber.log.Timber;

/**
 * Every method here catches Exception at its outer level, so a caller always gets back a
 * Parameters with RESULT set and never an exception.
 */
class ChipDnaStandardDevice implements IChipDnaMobile {
  /**
   * Every method except continueRequestedActivity uses this; if it is null or not connected, the
   * method returns PinPadNotConnected before it reads any input key.
   */
  private PinPad pinpad;
  /**
   * Only continueRequestedActivity reads this; when it is null that method returns
   * TapToMobileSessionClosed.
   */
  private TapToMobile tapToMobile;

  /**
   * @see IChipDnaMobile#continueSignatureVerification(Parameters)
   */
  @Override
  public Parameters continueSignatureVerification(Parameters parameters) {
    // The response is created first so that every early exit below fills and returns the same
    // object.
    Parameters response = new Parameters();
    // A null input is treated as empty, so a connected pinpad then fails at the RESULT check with
    // ResultMissing instead of a NullPointerException.
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueSignatureVerification: %s", parameters.getLoggableString());
    // The connection check comes before any parsing, so a disconnected pinpad with no RESULT
    // reports PinPadNotConnected, not ResultMissing.
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      String operatorPin = null;

      // RESULT is required even when the caller has nothing else to send; ResultMissing is thrown
      // into the TransactionException handler below.
      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      // The match ignores case: "TRUE" or "true" gives true, "false" in any case keeps the default
      // false, and anything else, such as "yes", gives ResultInvalid. If getValue yields null
      // here, the call on it throws and the generic catch reports UnexpectedChipDnaError.
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      // The operator PIN is optional; when the key is absent, null goes to the pinpad.
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      // The inner catch returns directly instead of rethrowing, but the caller sees the same thing
      // as in the other methods: RESULT "False" with OperatorPinIncorrect.
      try {
        this.pinpad.signatureVerified(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        response.add("RESULT", "False");
        response.addError(TransactionErrorCode.OperatorPinIncorrect.getErrorString());
        Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
        return response;
      }

      // "True" means the pinpad took the answer, not that the signature was accepted; an input
      // RESULT of "False" that reaches the pinpad still gets "True" here.
      response.add("RESULT", "True");
      Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueSignatureVerification response: %s", parameters.getLoggableString());
      return response;
    } catch (Exception e) {
      // A fresh Parameters drops anything added before the failure, so the caller sees only the
      // generic error and RESULT "False".
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueSignatureVerification response: %s", response.getLoggableString());
      return response;
    }

  }

  /**
   * @see IChipDnaMobile#continueDeferredAuthorization(Parameters)
   */
  @Override
  public Parameters continueDeferredAuthorization(Parameters parameters) {
    // The steps match continueSignatureVerification: null becomes empty input, the connection is
    // checked, then RESULT and OPERATOR_PIN are parsed.
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueDeferredAuthorization: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // An IllegalArgumentException from the pinpad is turned into OperatorPinIncorrect and
        // rethrown, so it reaches the shared TransactionException handler below.
        this.pinpad.continueDeferredAuthorization(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueDeferredAuthorization response: %s", response.getLoggableString());
      return response;
    }
  }


  /**
   * @see IChipDnaMobile#continueVoiceReferral(Parameters)
   */
  @Override
  public Parameters continueVoiceReferral(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueVoiceReferral: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      String operatorPin = null;
      // The empty default means toUpperCase below never runs on null, whether the referral is
      // declined or AUTH_CODE is absent.
      String authorizationCode = "";

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }
      // The authorization code is read only when the referral is approved; a decline always sends
      // "" even if AUTH_CODE was supplied.
      if (result) {
        if (parameters.containsKey("AUTH_CODE")) {
          authorizationCode = parameters.getValue("AUTH_CODE");
          // AUTH_CODE may be present with a null value; that case falls back to "" as well.
          if (authorizationCode == null) {
            authorizationCode = "";
          }
        }
      }

      try {
        // Upper-casing with Locale.US keeps the result the same on every device locale, so "ab12c"
        // always becomes "AB12C".
        this.pinpad.voiceReferral(result, authorizationCode.toUpperCase(Locale.US), operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueVoiceReferral response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continuePartialApproval(Parameters)
   */
  @Override
  public Parameters continuePartialApproval(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continuePartialApproval: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continuePartialApproval response: %s", response.getLoggableString());
      return response;
    }
    try {
      // The RESULT and OPERATOR_PIN rules are the same as in the methods above.
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // The pinpad receives the accept or decline choice for the partial amount, with the
        // optional operator PIN.
        this.pinpad.confirmPartialApproval(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continuePartialApproval response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continuePartialApproval response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continuePartialApproval response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueForceAcceptance(Parameters)
   */
  @Override
  public Parameters continueForceAcceptance(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("contiueForcedAccpetance: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    }
    try {
      // The RESULT and OPERATOR_PIN handling matches the earlier methods; only the pinpad call
      // differs.
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // A PIN the pinpad rejects surfaces as IllegalArgumentException and is reported as
        // OperatorPinIncorrect.
        this.pinpad.forceAcceptance(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueForcedAcceptance response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueIdVerification(Parameters)
   */
  @Override
  public Parameters continueIdVerification(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueIdVerification: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueIdVerfication response: %s", response.getLoggableString());
      return response;
    }
    try {
      // The same RESULT parsing applies: the value must be present and must be True or False, in
      // any case.
      boolean result = false;
      String operatorPin = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("OPERATOR_PIN")) {
        operatorPin = parameters.getValue("OPERATOR_PIN");
      }

      try {
        // The pinpad receives the ID check outcome with the optional operator PIN.
        this.pinpad.idVerified(result, operatorPin);
      } catch (IllegalArgumentException e) {
        //If we get an illegal argument exception then we know the operator PIN is invalid;
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      response.add("RESULT", "True");
      Timber.i("continueIdVerfication response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueIdVerfication response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueIdVerfication response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueApplicationSelection(Parameters)
   */
  @Override
  public Parameters continueApplicationSelection(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueApplicationSelection: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    }
    try {
      boolean result = false;
      // Unlike the other methods, no OPERATOR_PIN is read; the optional SELECTED_APPLICATION goes
      // to the pinpad instead, as null when absent.
      String selectedApplication = null;

      if (!parameters.containsKey("RESULT")) {
        throw new TransactionException(TransactionErrorCode.ResultMissing);
      }
      if (parameters.getValue("RESULT").equalsIgnoreCase("True")) {
        result = true;
      } else if (!parameters.getValue("RESULT").equalsIgnoreCase("False")) {
        throw new TransactionException(TransactionErrorCode.ResultInvalid);
      }
      if (parameters.containsKey("SELECTED_APPLICATION")) {
        selectedApplication = parameters.getValue("SELECTED_APPLICATION");
      }

      try {
        // The RESULT flag and the chosen application go to the pinpad together.
        this.pinpad.applicationSelected(result, selectedApplication);
      } catch (IllegalArgumentException e) {
        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
      }

      // The value of SELECTED_APPLICATION is not checked here; any value the pinpad accepts gives
      // RESULT "True".
      response.add("RESULT", "True");
      Timber.i("continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    } catch (TransactionException e) {
      response.add("RESULT", "False");
      response.addError(e.getTransactionErrorCode().getErrorString());
      Timber.i("continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueApplicationSelection response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueSignatureCapture(Parameters)
   */
  @Override
  public Parameters continueSignatureCapture(Parameters parameters) {
    Parameters response = new Parameters();
    if (parameters == null) {
      parameters = new Parameters();
    }
    Timber.i("continueSignatureCapture: %s", parameters.getLoggableString());
    if (this.pinpad == null || !this.pinpad.isConnected()) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
      Timber.i("continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    }
    // No RESULT key is read here; whether SIGNATURE_DATA is present decides the outcome.
    try {
      if (parameters.containsKey("SIGNATURE_DATA")) {
        // The raw value is wrapped in a Signature before the handoff; a false return from
        // setSignature is reported as InvalidState rather than as a thrown error.
        if (this.pinpad.setSignature(new Signature(parameters.getValue("SIGNATURE_DATA")))) {
          response.add("RESULT", "True");
        } else {
          response.add("RESULT", "False");
          response.addError(PaymentDeviceErrorCode.InvalidState.getErrorString());
        }
      } else {
        // When there is no SIGNATURE_DATA key, the pinpad is never called and SignatureDataMissing
        // is returned.
        response.add("RESULT", "False");
        response.addError(TransactionErrorCode.SignatureDataMissing.getErrorString());
      }
      // All three outcomes above share this single log and return.
      Timber.i("continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    } catch (ChipDnaMobileException e) {
      response.add("RESULT", "False");
      response.addError(e.getChipDnaMobileErrorCode().getErrorString());
      Timber.i("continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueSignatureCapture response: %s", response.getLoggableString());
      return response;
    }
  }

  /**
   * @see IChipDnaMobile#continueRequestedActivity(Activity)
   */
  @Override
  public Parameters continueRequestedActivity(Activity activity) {
    // No pinpad connection check applies here; only the tap-to-mobile session must exist.
    Parameters response = new Parameters();
    // When the session is null, the method returns without logging, unlike the pinpad methods.
    if (this.tapToMobile == null) {
      response.add("RESULT", "False");
      response.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());
      return response;
    }
    try {
      // The Activity is handed to the tap-to-mobile session; a ConfigurationException from it is
      // reported with its own error code.
      this.tapToMobile.setActivity(activity);
      // The success path also returns without logging.
      response.add("RESULT", "True");
      return response;
    } catch (ConfigurationException e) {
      response.add("RESULT", "False");
      response.addError(e.getConfigurationErrorCode().getErrorString());
      Timber.i("continueRequestedActivity response: %s", response.getLoggableString());
      return response;
    } catch (Exception e) {
      // As in the other methods, the response is rebuilt so that only the generic error and RESULT
      // "False" go back.
      response = new Parameters();
      response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
      response.add("RESULT", "False");
      Timber.w(e, "continueRequestedActivity response: %s", response.getLoggableString());
      return response;
    }
  }
}
