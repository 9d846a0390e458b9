/*
 * Checks, before a sale, that the caller has registered the listeners that the current
 * configuration needs. It also passes the caller's answers to pin pad prompts back to the
 * connected pin pad. collectErrors reads the shared properties, pinPad and tapToMobile fields
 * together with the listener sets and returns a list of configuration error strings. Every
 * continue method follows the same path: replace a null request with an empty Parameters, log it,
 * and answer PinPadNotConnected when no pin pad is connected. It then parses RESULT as True or
 * False, passes that decision and any extra value to the matching pinPad call, and replies with
 * RESULT True, or RESULT False plus one error string.
 */
package com.tellalix.chipdnamobile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import timber.log.Timber;

/**
 * Implements SmartPosApi, and every method here except collectErrors is one of its overrides.
 * Validation failures come back inside the returned Parameters as RESULT False with an error
 * string; a TransactionException is never thrown to the caller.
 */
class ChipDnaMobileController implements SmartPosApi {
    /**
     * Feature switches that collectErrors reads. Each supported optional feature (partial
     * approval, signature capture, deferred authorization, forced acceptance) adds a listener
     * requirement, and the pin pad model and the voice referral setting decide two more.
     */
    private ChipDnaMobileProperties properties;
    /**
     * Every continue method needs this to be non-null and connected before it reads the response.
     * collectErrors also reads its device status to decide whether tap to mobile would be picked
     * by default.
     */
    private PinPad pinPad;
    /**
     * Only tested for null here: a non-null value makes tap to mobile usable whenever no pin pad
     * is connected.
     */
    private TapToMobile tapToMobile;

    static boolean active;

    /**
     * Registered callbacks, one set per prompt type; because these are HashSets, a listener added
     * twice is kept once. collectErrors only asks whether each set is null or empty, and never
     * which listeners it holds.
     */
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<>();
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
    /**
     * Required only when a card sale would run on tap to mobile; see the last check in
     * collectErrors.
     */
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

    /**
     * Returns one error string for each missing listener, in the order of the checks below; an
     * empty list means the listeners match the configuration. saleParameters must not be null,
     * because containsKey is called on it directly. Each check adds at most one string, so a card
     * sale can yield several errors at once, for example both
     * SignatureVerificationListenerRequired and ApplicationSelectionListenerRequired.
     */
    ArrayList<String> collectErrors(Parameters saleParameters) {
        ArrayList<String> errors = new ArrayList<>();

        // The finished listener is the one requirement that holds for every payment method and
        // every feature setting.
        if (transactionFinishedListeners == null || transactionFinishedListeners.isEmpty())
            errors.add(ConfigurationErrorCode.TransactionFinishedListenerRequired.getErrorString());

        // All remaining checks apply only when PAYMENT_METHOD equals CARD, ignoring case. Any
        // other method, or no PAYMENT_METHOD at all, can produce at most the finished-listener
        // error.
        if (saleParameters.containsKey("PAYMENT_METHOD") && saleParameters.getValue("PAYMENT_METHOD").equalsIgnoreCase("CARD")) {
            // A partial approval listener is needed only when properties report partial approval
            // as supported. This check also runs for keyed entry.
            if (properties.isPartialApprovalSupported() && (partialApprovalListeners == null || partialApprovalListeners.isEmpty()))
                errors.add(ConfigurationErrorCode.PartialApprovalListenerRequired.getErrorString());

            // Keyed entry skips this whole block. When PAN_KEY_ENTRY is exactly True, no
            // signature, notification, application selection, deferred, forced or voice referral
            // listener is required. The match is case-sensitive, unlike PAYMENT_METHOD, so a value
            // of true in lower case still runs these checks.
            if (!saleParameters.containsKey("PAN_KEY_ENTRY") || !saleParameters.getValue("PAN_KEY_ENTRY").equals("True")) {
                // A signature verification listener is always required for non-keyed card sales;
                // no feature flag guards it.
                if (signatureVerificationListeners == null || signatureVerificationListeners.isEmpty())
                    errors.add(ConfigurationErrorCode.SignatureVerificationListenerRequired.getErrorString());

                // Signature capture is only demanded when properties say it is supported. It is
                // then required in addition to the verification listener, not in place of it.
                if (properties.isSignatureCaptureSupported() && (signatureCaptureListeners == null || signatureCaptureListeners.isEmpty()))
                    errors.add(ConfigurationErrorCode.SignatureCaptureListenerRequired.getErrorString());

                // User notification and application selection listeners are needed only for the
                // pin pad models that PinPadUtils reports as requiring user interaction.
                if (PinPadUtils.requiresUserInteraction(properties.getPinPadModel())) {
                    if (userNotificationListeners == null || userNotificationListeners.isEmpty())
                        errors.add(ConfigurationErrorCode.UserNotificationListenerRequired.getErrorString());

                    if (applicationSelectionListeners == null || applicationSelectionListeners.isEmpty())
                        errors.add(ConfigurationErrorCode.ApplicationSelectionListenerRequired.getErrorString());
                }

                // Deferred authorization and forced acceptance each need a listener only when
                // properties mark that feature as supported.
                if (properties.isDeferredAuthorizationSupported() && (deferredAuthorizationListeners == null || deferredAuthorizationListeners.isEmpty()))
                    errors.add(ConfigurationErrorCode.DeferredAuthorizationListenerRequired.getErrorString());

                if (properties.isForcedAcceptanceSupported() && (forceAcceptanceListeners == null || forceAcceptanceListeners.isEmpty()))
                    errors.add(ConfigurationErrorCode.ForcedAcceptanceListenerRequired.getErrorString());

                // A voice referral listener is required only when no voice referral setting is
                // configured. A null or empty setting with an empty set yields the error, while
                // any non-empty setting removes the requirement.
                if ((properties.getVoiceReferralSetting() == null || properties.getVoiceReferralSetting().length() == 0) && (voiceReferralListeners == null || voiceReferralListeners.isEmpty()))
                    errors.add(ConfigurationErrorCode.VoiceReferralListenerRequired.getErrorString());

            }

            // TRANSACTION_POI picks the point of interaction. When it is null, the default rule
            // below decides instead.
            String transactionPoi = saleParameters.getValue("TRANSACTION_POI");
            // Tap to mobile is used by default when it is available and no pin pad is connected
            boolean ttmIsUsable = this.tapToMobile != null && (this.pinPad == null || this.pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected);

            // Because && binds tighter than ||, this reads as: an explicit TAP_TO_MOBILE, or no
            // POI while tap to mobile is usable. Example: TRANSACTION_POI absent, tapToMobile set
            // and pin pad disconnected gives ttmIsUsable true, so an empty
            // requestActivityListeners adds RequestActivityListenerRequired. With the same pin pad
            // connected, no error is added.
            if (("TAP_TO_MOBILE".equals(transactionPoi) || transactionPoi == null && ttmIsUsable) && requestActivityListeners.isEmpty())
                errors.add(ConfigurationErrorCode.RequestActivityListenerRequired.getErrorString());
        }

        return errors;
    }

    /**
     * Passes the merchant's signature decision to the pin pad. RESULT must be True or False,
     * ignoring case; anything else gives ResultInvalid and a missing key gives ResultMissing, and
     * in both cases the pin pad is not called. Here an IllegalArgumentException from the pin pad
     * returns straight from the inner catch rather than through TransactionException, but the
     * reply is the same RESULT False with OperatorPinIncorrect.
     */
    @Override
    public Parameters continueSignatureVerification(Parameters responseParameters) {
        Parameters requestParameters = new Parameters();
        // A null request becomes an empty one so that logging works and the RESULT check can
        // report ResultMissing. If the pin pad is absent, PinPadNotConnected is reported instead,
        // because that check comes first.
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("continueSignatureVerification: %s", responseParameters.toLogString());

        // Checked before any parsing, so with no connected pin pad the only error returned is
        // PinPadNotConnected, whatever the request holds.
        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continueSignatureVerification response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            boolean signatureVerified;
            if(responseParameters.containsKey("RESULT")){
                if(responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    signatureVerified = true;
                }else if(responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    signatureVerified = false;
                }else{
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }


            // OPERATOR_PIN is optional; when the key is absent, null is passed on to the pin pad.
            String operatorPin = null;
            if(responseParameters.containsKey("OPERATOR_PIN")){
                operatorPin = responseParameters.getValue("OPERATOR_PIN");
            }

            try {
                pinPad.continueSignatureVerification(signatureVerified, operatorPin);
            } catch (IllegalArgumentException e) {
                requestParameters.add("RESULT", "False");
                requestParameters.addError(TransactionErrorCode.OperatorPinIncorrect.getErrorString());

                Timber.i("continueSignatureVerification response: %s", requestParameters.toLogString());
                return requestParameters;
            }

            // RESULT True is returned even when signatureVerified is false. It reports that the
            // pin pad took the answer, not that the signature was accepted.
            requestParameters.add("RESULT", "True");

            Timber.i("continueSignatureVerification response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continueSignatureVerification response: %s", requestParameters.toLogString());
        } catch(Exception e){

            // Any other failure replaces the whole response with a fresh Parameters so that no
            // earlier values survive. The exception itself goes only to the warning log, and the
            // caller sees UnexpectedChipDnaError.
            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continueSignatureVerification response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }

    /**
     * Passes the deferred authorization decision, with an optional operator PIN, to the pin pad.
     * Parsing, error codes and the reply shape match continueSignatureVerification.
     */
    @Override
    public Parameters continueDeferredAuthorization(Parameters responseParameters) {
        Parameters requestParameters = new Parameters();
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("continueDeferredAuthorization: %s", responseParameters.toLogString());

        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continueDeferredAuthorization response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            boolean approved;
            if(responseParameters.containsKey("RESULT")){
                if(responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    approved = true;
                }else if(responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    approved = false;
                }else{
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }

            String operatorPin = null;
            if(responseParameters.containsKey("OPERATOR_PIN")){
                operatorPin = responseParameters.getValue("OPERATOR_PIN");
            }

            try {
                pinPad.continueDeferredAuthorization(approved, operatorPin);
            } catch (IllegalArgumentException e) {
                // Rethrown as TransactionException so the shared catch below builds the
                // OperatorPinIncorrect reply in one place.
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            requestParameters.add("RESULT", "True");

            Timber.i("continueDeferredAuthorization response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continueDeferredAuthorization response: %s", requestParameters.toLogString());
        } catch(Exception e){

            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continueDeferredAuthorization response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }

    /**
     * Passes the voice referral outcome to the pin pad. An approval also carries the authorisation
     * code taken from the request.
     */
    @Override
    public Parameters continueVoiceReferral(Parameters responseParameters) {
        Parameters requestParameters = new Parameters();
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("continueVoiceReferral: %s", responseParameters.toLogString());

        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continueVoiceReferral response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            // approved starts as false, so RESULT False needs no branch of its own. Only values
            // other than True or False, ignoring case, are rejected.
            boolean approved = false;
            if(responseParameters.containsKey("RESULT")) {
                if (responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    approved = true;
                } else if(!responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }

            String operatorPin = null;
            if(responseParameters.containsKey("OPERATOR_PIN")){
                operatorPin = responseParameters.getValue("OPERATOR_PIN");
            }


            // The code is read only for approvals. A decline, or an approval without AUTH_CODE,
            // passes an empty string, so the pin pad never receives null here.
            String authCode = "";
            if(approved && responseParameters.containsKey("AUTH_CODE")){
                authCode = responseParameters.getValue("AUTH_CODE");

                //if the authorisation code is null, change it to an empty string
                if(authCode == null) {
                    authCode = "";
                }
            }

            try {
                // Upper-casing with Locale.US keeps the result independent of the device locale.
                // Example: RESULT True with AUTH_CODE ab12 reaches the pin pad as AB12, even on a
                // device whose locale maps i to a dotted capital.
                pinPad.continueVoiceReferral(approved, authCode.toUpperCase(Locale.US), operatorPin);
            } catch (IllegalArgumentException e) {
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            requestParameters.add("RESULT", "True");

            Timber.i("continueVoiceReferral response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continueVoiceReferral response: %s", requestParameters.toLogString());
        } catch(Exception e){
            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continueVoiceReferral response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }

    /**
     * Passes whether the caller accepts the partial approval, with an optional operator PIN. The
     * flow and error codes match continueDeferredAuthorization.
     */
    @Override
    public Parameters continuePartialApproval(Parameters responseParameters) {
        Parameters requestParameters = new Parameters();
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("continuePartialApproval: %s", responseParameters.toLogString());

        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continuePartialApproval response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            boolean approved = false;
            if(responseParameters.containsKey("RESULT")){
                if(responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    approved = true;
                }else if(responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    approved = false;
                }else{
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }

            String operatorPin = null;
            if(responseParameters.containsKey("OPERATOR_PIN")){
                operatorPin = responseParameters.getValue("OPERATOR_PIN");
            }

            try {
                pinPad.continuePartialApproval(approved, operatorPin);
            } catch (IllegalArgumentException e) {
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            requestParameters.add("RESULT", "True");

            Timber.i("continuePartialApproval response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continuePartialApproval response: %s", requestParameters.toLogString());
        } catch(Exception e){
            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continuePartialApproval response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }

    /**
     * Passes the surcharge decision to the pin pad and, on approval, the surcharge amount parsed
     * from the request.
     */
    @Override
    public Parameters continueSurcharge(Parameters responseParameters) {
        Parameters requestParameters = new Parameters();
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("continueSurcharge: %s", responseParameters.toLogString());

        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continueSurcharge response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            boolean approved = false;
            if(responseParameters.containsKey("RESULT")){
                if(responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    approved = true;
                }else if(responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    approved = false;
                }else{
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }

            // The amount is needed only when approved; a decline passes 0 and ignores any
            // SURCHARGE_AMOUNT sent. Integer.parseInt takes a plain decimal integer, so 150
            // becomes 150. A value such as 1.50, an empty string, or one beyond int range gives
            // SurchargeAmountInvalid.
            int surchargeAmount = 0;
            if(approved) {
                if(responseParameters.containsKey("SURCHARGE_AMOUNT")){
                    try {
                        surchargeAmount = Integer.parseInt(responseParameters.getValue("SURCHARGE_AMOUNT"));
                    } catch(NumberFormatException e) {
                        throw new TransactionException(TransactionErrorCode.SurchargeAmountInvalid);
                    }
                }else {
                    // An approval without SURCHARGE_AMOUNT is rejected before the pin pad is
                    // called.
                    throw new TransactionException(TransactionErrorCode.SurchargeAmountMissing);
                }
            }

            String operatorPin = responseParameters.getValue("OPERATOR_PIN");

            try {
                // The surcharge amount goes on as an integer exactly as parsed; this method does
                // not scale or round it.
                pinPad.continueSurcharge(approved, surchargeAmount, operatorPin);
            } catch (IllegalArgumentException e) {
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            requestParameters.add("RESULT", "True");

            Timber.i("continueSurcharge response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continueSurcharge response: %s", requestParameters.toLogString());
        } catch(Exception e){
            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continueSurcharge response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }


    /**
     * Passes the forced acceptance decision, with an optional operator PIN, to the pin pad. It
     * follows the same connection check, RESULT parsing, forwarding and reply as the other
     * continue methods.
     */
    @Override
    public Parameters continueForceAcceptance(Parameters responseParameters) {
        Parameters requestParameters = new Parameters();
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("contiueForcedAccpetance: %s", responseParameters.toLogString());

        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continueForcedAcceptance response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            boolean approved = false;
            if(responseParameters.containsKey("RESULT")){
                if(responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    approved = true;
                }else if(responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    approved = false;
                }else{
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }

            String operatorPin = null;
            if(responseParameters.containsKey("OPERATOR_PIN")){
                operatorPin = responseParameters.getValue("OPERATOR_PIN");
            }

            // An IllegalArgumentException from this call is reported to the caller as
            // OperatorPinIncorrect.
            try {
                pinPad.continueForceAcceptance(approved, operatorPin);
            } catch (IllegalArgumentException e) {
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            requestParameters.add("RESULT", "True");

            Timber.i("continueForcedAcceptance response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continueForcedAcceptance response: %s", requestParameters.toLogString());
        } catch(Exception e){
            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continueForcedAcceptance response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }


    /**
     * Passes the ID verification decision, with an optional operator PIN, to the pin pad. The
     * flow, error codes and reply shape match continueForceAcceptance.
     */
    @Override
    public Parameters continueIdVerification(Parameters responseParameters) {
        Parameters requestParameters = new Parameters();
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("continueIdVerification: %s", responseParameters.toLogString());

        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continueIdVerfication response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            boolean approved = false;
            if(responseParameters.containsKey("RESULT")){
                if(responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    approved = true;
                }else if(responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    approved = false;
                }else{
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }

            String operatorPin = null;
            if(responseParameters.containsKey("OPERATOR_PIN")){
                operatorPin = responseParameters.getValue("OPERATOR_PIN");
            }

            try {
                pinPad.continueIdVerification(approved, operatorPin);
            } catch (IllegalArgumentException e) {
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            requestParameters.add("RESULT", "True");

            Timber.i("continueIdVerfication response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continueIdVerfication response: %s", requestParameters.toLogString());
        } catch(Exception e){
            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continueIdVerfication response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }

    /**
     * Continues a pending application selection with the application chosen by the caller.
     * @param responseParameters The result of the selection and the selected application
     */
    @Override
    public Parameters continueApplicationSelection(Parameters responseParameters) {
        // As in the other continue methods, the response starts empty and has RESULT and any error
        // added only once the outcome is known.
        Parameters requestParameters = new Parameters();
        if(responseParameters == null){
            responseParameters = new Parameters();
        }

        Timber.i("continueApplicationSelection: %s", responseParameters.toLogString());

        if(pinPad == null || !pinPad.isConnected()){
            requestParameters.add("RESULT", "False");
            requestParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());

            Timber.i("continueApplicationSelection response: %s", requestParameters.toLogString());
            return requestParameters;
        }

        try {
            // RESULT carries whether a selection was made, parsed with the same True or False
            // rules as the other continue methods.
            boolean approved = false;
            if(responseParameters.containsKey("RESULT")){
                if(responseParameters.getValue("RESULT").equalsIgnoreCase("True")) {
                    approved = true;
                }else if(responseParameters.getValue("RESULT").equalsIgnoreCase("False")){
                    approved = false;
                }else{
                    throw new TransactionException(TransactionErrorCode.ResultInvalid);
                }
            }else {
                throw new TransactionException(TransactionErrorCode.ResultMissing);
            }

            // SELECTED_APPLICATION is optional and is read whatever RESULT says; when the key is
            // absent, null is passed on.
            String selectedApplication = null;
            if(responseParameters.containsKey("SELECTED_APPLICATION")){
                selectedApplication = responseParameters.getValue("SELECTED_APPLICATION");
            }

            try {
                // An IllegalArgumentException from the pin pad here is mapped to
                // TransactionErrorCode.OperatorPinIncorrect in the reply.
                pinPad.continueApplicationSelection(approved, selectedApplication);
            } catch (IllegalArgumentException e) {
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            requestParameters.add("RESULT", "True");

            Timber.i("continueApplicationSelection response: %s", requestParameters.toLogString());
        } catch(TransactionException e) {
            requestParameters.add("RESULT", "False");
            requestParameters.addError(e.getErrorCode().getErrorString());

            Timber.i("continueApplicationSelection response: %s", requestParameters.toLogString());
        } catch(Exception e){
            // A fresh Parameters drops anything already added, so the reply carries only
            // UnexpectedChipDnaError and RESULT False.
            requestParameters = new Parameters();
            requestParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            requestParameters.add("RESULT", "False");

            Timber.w(e, "continueApplicationSelection response: %s", requestParameters.toLogString());
        }

        return requestParameters;
    }
}
