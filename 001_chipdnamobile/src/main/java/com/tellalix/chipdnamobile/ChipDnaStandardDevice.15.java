/*
 * Runs the payment device side of a mobile card-payment library as a single shared instance. It
 * registers the terminal with the payment gateway and stores the returned terminal credentials in
 * the shared properties. It finds and connects a USB pin pad by matching the make and serial
 * suffix the pin pad reports, checks that pin pad against a P2PE whitelist, decides whether a TMS
 * update is needed, builds CardEase TMS email and SMS request XML, and tears everything down in
 * dispose. Results go to the connect-and-configure listeners and to the global
 * ChipDnaMobileStatus, and every state change here is made while holding that status lock.
 */
package com.tellalix.chipdnamobile;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import com.tellalix.ExtendedProperty;
import com.tellalix.internal.XMLWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * Singleton set elsewhere in the class and cleared only by dispose. getInstance, isInitialized
     * and dispose all synchronize on the class, so a lookup never overlaps a teardown.
     */
    private static ChipDnaStandardDevice instance;
    /**
     * Static counter shared by every instance. dispose puts it back to its starting value of 5, so
     * a later initialisation begins with the full count.
     */
    private static int remainingPasswordAttempts = 5;

    private ChipDnaMobileProperties properties;
    private Context appContext;

    private PinPad pinpad;

    /**
     * Volatile because registration and the later update check may run on different threads.
     * processSuccessfulRegistration sets it when the gateway returns a "tms-update" property, and
     * isUpdateRequired then reports an update is needed.
     */
    private volatile boolean tmsUpdateRequiredAfterRegister;

    /**
     * While true, isPinPadConnected throws InvalidInstanceException instead of answering.
     */
    private boolean isDirty = false;

    /**
     * Debug log tree shared by all instances. dispose removes it from Timber only if it is
     * currently planted.
     */
    final static Timber.DebugTree debugTree = new Timber.DebugTree();
    /**
     * Optional file logger. dispose uproots it, closes it and nulls it so that a new one can be
     * created on the next initialisation.
     */
    static TimberFileLogger fileLogger = null;

    /**
     * Return flag for whether registering with payment gateway was successful.
     */
    private boolean registerWithPaymentGateway(boolean tapToMobileSpecific) {
        // Sends the register request, then handles one of three outcomes. Transport or protocol
        // errors are reported as a Parameters error list and the status is reset to Idle. An
        // approved result is processed and persisted. A decline or bad payload is reported as a
        // single error code.
        Timber.d("registerWithPaymentGateway - tapToMobileSpecific ? %s", tapToMobileSpecific);
        CardEaseXML cardEaseXML = new CardEaseXML(properties);
        final RequestResponse registerResponse = cardEaseXML.performPaymentGatewayRegisterRequest(tapToMobileSpecific);

        if (registerResponse.getErrorCodes() != null && !registerResponse.getErrorCodes().isEmpty()) {
            // Error occurred
            Parameters response = new Parameters();
            // If the stored properties still say registration is required, RegistrationRequired is
            // appended to the response's own error codes before they are copied out, so listeners
            // see it alongside the gateway errors.
            if (properties.getRegisterRequired()) {
                registerResponse.addErrorCode(TransactionErrorCode.RegistrationRequired);
            }

            for (int i = 0; i < registerResponse.getErrorCodes().size(); i++) {
                response.addError(registerResponse.getErrorCodes().get(i).getErrorString());
            }

            notifyConnectAndConfigureFinishedListeners(response);

            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                // Status is reset to Idle only on this error path. The decline and exception paths
                // below report to the listeners but leave the state as it was.
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            }

            return false;
        }

        try {
            if (registerResponse.getOnlineResultCode() == OnlineResult.Approved) {
                // This call may throw before the register flag is cleared. In that case the flag
                // stays set and nothing is saved, so a failed payload leaves registration still
                // required.
                processSuccessfulRegistration(registerResponse, tapToMobileSpecific);
                properties.setRegisterRequired(false);
                properties.save();
                return true;
            } else {
                notifyConnectAndConfigureFinishedListeners(ChipDnaMobileErrorCode.RegistrationFailed);
            }
        } catch (ChipDnaMobileException e) {
            notifyConnectAndConfigureFinishedListeners(e.getChipDnaMobileErrorCode());
        }

        return false;
    }

    private void processSuccessfulRegistration(RequestResponse response, boolean tapToMobileSpecific) throws ChipDnaMobileException {
        Timber.d("processSuccessfulRegistration - tapToMobileSpecific ? %s", tapToMobileSpecific);
        // An approved response with no extended properties carries no credentials, so it is
        // treated as a registration failure and not as a success.
        if (response.getExtendedPropeties() == null ||
                response.getExtendedPropeties().isEmpty()) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailed);
        }

        String terminalId = null;
        String transactionKey = null;

        // Names are matched case-insensitively. If a name appears twice, the last value wins.
        // "tms-update" only needs to be present, because its value is never read.
        for (ExtendedProperty extendedProp : response.getExtendedPropeties()) {
            if (extendedProp.getName().equalsIgnoreCase("terminalid")) {
                terminalId = extendedProp.getValue();
            } else if (extendedProp.getName().equalsIgnoreCase("transactionkey")) {
                transactionKey = extendedProp.getValue();
            } else if (extendedProp.getName().equalsIgnoreCase("tms-update")) {
                tmsUpdateRequiredAfterRegister = true;
            }
        }

        // Both credentials are required, and the terminal ID is checked first. A response missing
        // both reports RegistrationFailedToRetrieveTerminalId.
        if (terminalId == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTerminalId);
        }

        if (transactionKey == null) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTransactionKey);
        }

        // The two destinations are independent. A tap-to-mobile registration whose type is not
        // PaymentDevice writes the same pair into both the tap-to-mobile and the CardEase fields.
        if (tapToMobileSpecific) {
            Timber.d("processSuccessfulRegistration - set TapToMobile TerminalId & TransactionKey");
            properties.setTapToMobileTerminalId(terminalId);
            properties.setTapToMobileTransactionKey(transactionKey);
        }

        if (properties.getRegistrationType() != ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
            Timber.d("processSuccessfulRegistration - set CardEase TerminalId & TransactionKey");
            properties.setCardEaseTerminalId(terminalId);
            properties.setTransactionKey(transactionKey);
        }
    }

    /**
     * Fails only when P2PE is supported, a non-empty whitelist exists for the pin pad's make and
     * model, the serial is known, and the serial is absent from the list. A null or empty
     * whitelist, or a null serial, passes.
     */
    private boolean isP2PECheckPassed() {
        if (properties.getPciP2PESupported()) {
            String pinPadId = properties.getPoiInformation().getSerialNumber();
            ArrayList<String> deviceWhitelist =
                    properties.getPciP2PEConfiguration()
                            .getDeviceWhitelist(properties.getPoiInformation().getMake(),
                                    properties.getPoiInformation().getModel());
            if (deviceWhitelist != null
                    && !deviceWhitelist.isEmpty()
                    && pinPadId != null
                    && !deviceWhitelist.contains(pinPadId)) {
                // On a rejected device, an unknown-device event is raised and a TMS configuration
                // update is flagged. The flag is saved so the next update check will see it.
                P2peEventManager.sharedInstance().sendUnknownDeviceEvent(pinPadId);

                TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();
                tmsUpdateProperty.setConfigRequiredUtc("True");

                try {
                    tmsUpdateProperty.save();
                } catch (ChipDnaMobileException e) {
                    // A failed save is only printed, and the check still returns false.
                    e.printStackTrace();
                }

                return false;
            }
        }
        return true;
    }

    /**
     * Tries every USB pin pad the system lists. Each one is opened, connected and asked for its
     * information, then its friendly name is compared with devName. The matching pin pad is kept
     * in the pinpad field, and any pin pad that was opened and did not match is closed in the
     * finally block.
     */
    private boolean connectToUsbPinPad(String devName) {
        AbstractChipDnaMobileErrorCode lastError = null;
        boolean success = false;

        // If a pin pad is already connected, no scan happens, and the result depends only on the
        // existing pinpad and the null lastError.
        if (!isPinPadConnected()) {
            HashMap<String, UsbDevice> deviceMap = getUsbPinPads();

            try {
                for (String pinPadName : deviceMap.keySet()) {
                    // Reset on each pass so the finally block below judges only the current
                    // device.
                    success = false;
                    PinPad tmpPinPad = null;
                    try {
                        tmpPinPad = PinPad.getNewPinPad(properties, appContext, deviceMap.get(pinPadName));
                        notifyConfigurationUpdateListeners("CONNECTING");
                        tmpPinPad.connect(properties.getConnectToPinPadTimeout());

                        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
                        }

                        PinPadInformationResponse response = tmpPinPad.getPinPadInfo(properties);

                        notifyConfigurationUpdateListeners("VERIFYING_PIN_PAD");

                        if (response != null &&
                                response.isSuccess() &&
                                response.getDeviceStatus() != null &&
                                response.getDeviceStatus().getSerialNumber() != null) {
                            // The given device is a usb pin pad
                            final String serialNumber = response.getDeviceStatus().getSerialNumber();
                            // Built as make, a space, then the last three characters of the
                            // serial. A make of "Acme" with serial "12345678" gives "Acme 678",
                            // which is compared with devName ignoring case.
                            final String friendlyName = String.format(
                                    "%s %s",
                                    response.getDeviceStatus().getMake(),
                                    serialNumber.substring(serialNumber.length() - 3, serialNumber.length()));

                            if (devName.equalsIgnoreCase(friendlyName)) {
                                setPoiInfo(response.getDeviceStatus());
                                success = true;
                            }
                        } else {
                            // An unusable information response ends the whole connect attempt at
                            // once: listeners get RESULT False, and the error if there is one, and
                            // the status returns to Idle. The finally blocks still run, so this
                            // device is closed.
                            Timber.w(pinPadName + " - PinPadInformationResponse error");
                            Parameters pinPadInformationResponse = new Parameters();
                            if (response != null && response.getError() != null) {
                                pinPadInformationResponse.addError(response.getError());
                            }
                            pinPadInformationResponse.add("RESULT", "False");
                            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                            }
                            notifyConnectAndConfigureFinishedListeners(pinPadInformationResponse);
                            return false;
                        }
                    } catch (PaymentDeviceException e) {
                        Timber.w(e, pinPadName);
                        // Connection errors do not stop the loop. Only the most recent error is
                        // kept, and it is reported by the outer finally if no later device
                        // succeeded.
                        lastError = e.getPaymentDeviceErrorCode();
                    } catch (ChipDnaMobileException e) {
                        Timber.w(e, pinPadName);
                        lastError = e.getChipDnaMobileErrorCode();
                    } finally {
                        // Keep the matching pin pad, close every other one
                        if (success) {
                            pinpad = tmpPinPad;
                            // A match clears any error left by earlier devices, so an earlier
                            // failure is not reported once a pin pad has been accepted.
                            lastError = null;
                        } else if (tmpPinPad != null) {
                            tmpPinPad.close();
                        }
                    }
                }
            } finally {
                if (lastError != null) {
                    notifyConnectAndConfigureFinishedListeners(lastError);
                }
            }
        }
        // Succeeds when a pin pad object is held and no error is pending.
        return (pinpad != null) && (lastError == null);
    }

    public synchronized static ChipDnaStandardDevice getInstance() {
        // Throws ChipDnaMobileInitialisationException instead of returning null, so callers never
        // receive a missing instance.
        if (!isInitialized()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }
        return instance;
    }

    public synchronized static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Refuses to tear down unless the status is Idle, returning RESULT False with
     * AnotherOperationBeingProcessed. When nothing is initialised it still returns RESULT True, so
     * a repeated call succeeds.
     */
    public synchronized static Parameters dispose(Parameters request) {
        try {
            // A null request is logged as an empty string, so a caller may pass null.
            Timber.i("dispose: %s", ( request == null ? "" : request.getLoggableString() ) );

            final ChipDnaMobileStatusEnum status = ChipDnaMobileStatus.getState();
            if (status != ChipDnaMobileStatusEnum.Idle) {
                Parameters response = new Parameters();
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                response.add("RESULT", "False");
                return response;
            }

            if (isInitialized()) {
                // Order of teardown: stop the active components (tap to mobile, pin pad, offline
                // manager, callbacks thread), then release the shared property stores and the
                // database, then the loggers, and last of all the singleton.
                if (instance.tapToMobile != null) {
                    instance.tapToMobile.dispose();
                }

                if (instance.pinpad != null) {
                    instance.pinpad.close();
                }

                if (instance.offlineManager != null) {
                    instance.offlineManager.dispose();
                }

                instance.stopCallbacksThread();

                ChipDnaMobileProperties.dispose();
                TmsUpdateProperty.dispose();
                FirmwareUpdateProperty.dispose();
                SOAPTransactionHistory.dispose();

                DatabaseHelper.dispose();

                // The file logger is closed only if it is still planted in Timber.
                if (fileLogger != null && Timber.forest().contains(fileLogger)) {
                    Timber.uproot(fileLogger);
                    fileLogger.close();
                    fileLogger = null;
                }

                if (Timber.forest().contains(debugTree)) {
                    Timber.uproot(debugTree);
                }

                // Cleared last. If any earlier step throws, the catch below returns RESULT False
                // and the instance stays set, with the steps already done not undone.
                instance = null;
                remainingPasswordAttempts = 5;
            }

            Parameters response = new Parameters();
            response.add("RESULT", "True");
            Timber.i("dispose response: %s", response.getLoggableString());
            return response;
        } catch (Exception e) {
            // Any exception during teardown is turned into RESULT False with
            // UnexpectedChipDnaError, so dispose never throws to its caller.
            Parameters response = new Parameters();
            response.add("RESULT", "False");
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            Timber.w(e, "dispose response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * True when a status update is pending, when the terminal is disabled, when it is enabled with
     * a config update pending, or when the last registration returned a "tms-update" property.
     */
    private boolean isUpdateRequired() {
        TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();
        return tmsUpdateProperty.isStatusUpdateRequired()
                || (tmsUpdateProperty.isTerminalEnabled() && tmsUpdateProperty.isConfigUpdateRequired())
                || !tmsUpdateProperty.isTerminalEnabled()
                || tmsUpdateRequiredAfterRegister;
    }

    /**
     * Writes a complete CardEaseTms email request and closes the writer, so the caller must pass a
     * fresh writer and read its output afterwards. The device, terminal and pin pad header is the
     * same as in generateSmsRequestXml, so a change to one header should be made in both methods.
     */
    private void generateEmailRequestXml(
            XMLWriter xmlWriter,
            String terminalID,
            String transactionKey,
            String applicationIdentifier,
            String email,
            String subject,
            String messageBody,
            String fromEmailAddress,
            String fromName,
            String transactionCardEaseReference
    ) throws IOException {
        xmlWriter.writeStartDocument();

        // Start tag
        xmlWriter.writeStartElement("CardEaseTms");
        xmlWriter.writeAttributeString("version", "1.0.0");

        xmlWriter.writeStartElement("Request");
        xmlWriter.writeAttributeString("type", "email");

        // Application
        xmlWriter.writeStartElement("Application");
        xmlWriter.writeAttributeString("version", ChipDnaMobileProperties.getSoftwareVersion());
        xmlWriter.writeAttributeString("revision", applicationIdentifier);
        xmlWriter.writeString(ChipDnaMobileProperties.getSoftwareName());
        xmlWriter.writeEndElement();

        // Platform
        xmlWriter.writeStartElement("Platform");
        xmlWriter.writeAttributeString("version", Build.VERSION.RELEASE);
        xmlWriter.writeString("Android");
        xmlWriter.writeEndElement();

        xmlWriter.writeElementString("Manufacturer", Build.MANUFACTURER);

        xmlWriter.writeStartElement("Device");
        xmlWriter.writeString(Build.MODEL);
        xmlWriter.writeEndElement();

        // Terminal
        xmlWriter.writeStartElement("Terminal");
        xmlWriter.writeAttributeString("format", "cardease");
        xmlWriter.writeElementString("TerminalId", terminalID);
        xmlWriter.writeElementString("TransactionKey", transactionKey);
        xmlWriter.writeEndElement();

        // PinPad
        xmlWriter.writeStartElement("PinPad");
        // A missing or empty kernel version still writes the attribute, with an empty value, so
        // the PinPad element always has a version attribute.
        if (properties.getLastTmsKernelVersion() != null &&
                properties.getLastTmsKernelVersion().length() > 0) {
            xmlWriter.writeAttributeString("version", properties.getLastTmsKernelVersion());
        } else {
            xmlWriter.writeAttributeString("version", "");
        }
        // BluePad-50 pin pads are named by a fixed prefix plus the stored pin pad name, with
        // "Ctls-" added for contactless devices. All other pin pads use the friendly name.
        if (PinPadUtils.isBluepad50PinPad(properties.getPinPadName())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xmlWriter.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadName());
            } else {
                xmlWriter.writeString("Datecs-BluePad-50-" + properties.getPinPadName());
            }
        } else {
            xmlWriter.writeString(properties.getFriendlyPinPadName());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Response");
        xmlWriter.writeAttributeString("type", "application/x-deflate");
        xmlWriter.writeEndElement();

        // The transaction reference element is written only when a reference is given. Without it
        // the request carries no transaction link.
        if (transactionCardEaseReference != null) {
            xmlWriter.writeStartElement("CardEaseReference");
            xmlWriter.writeString(transactionCardEaseReference);
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeStartElement("Email");

        xmlWriter.writeStartElement("Body");
        xmlWriter.writeAttributeString("format", "text/plain,text/html,application/pdf");
        xmlWriter.writeString(messageBody);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("From");
        xmlWriter.writeStartElement("Name");
        xmlWriter.writeString(fromName);
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("Address");
        xmlWriter.writeString(fromEmailAddress);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Subject");
        xmlWriter.writeString(subject);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("Tos");
        xmlWriter.writeStartElement("To");
        xmlWriter.writeString(email);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        // Include any copy recipients
        Vector<String> copyToAddresses = properties.getReceiptCopyToEmailAddresses();
        // A BCCs block is written only when copy addresses are configured. With a null or empty
        // list the element is left out entirely.
        if (copyToAddresses != null && !copyToAddresses.isEmpty()) {
            xmlWriter.writeStartElement("BCCs");

            for (String copyToEmail : copyToAddresses) {
                xmlWriter.writeStartElement("BCC");
                xmlWriter.writeString(copyToEmail);
                xmlWriter.writeEndElement();
            }

            xmlWriter.writeEndElement();
        }

        // These three end calls close Email, Request and CardEaseTms in that order. Removing one
        // would leave the document unbalanced.
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.close();
    }

    /**
     * Writes a complete CardEaseTms SMS request and closes the writer. Before writing, it turns
     * the given phone number into international form.
     */
    private void generateSmsRequestXml(
            XMLWriter xmlWriter,
            String terminalID,
            String transactionKey,
            String applicationIdentifier,
            String phoneNumber,
            String messageBody,
            String fromName,
            String transactionCardEaseReference) throws IOException {

        xmlWriter.writeStartDocument();

        // Start tag
        xmlWriter.writeStartElement("CardEaseTms");
        xmlWriter.writeAttributeString("version", "1.0.0");

        xmlWriter.writeStartElement("Request");
        xmlWriter.writeAttributeString("type", "sms");

        // Application
        xmlWriter.writeStartElement("Application");
        xmlWriter.writeAttributeString("version", ChipDnaMobileProperties.getSoftwareVersion());
        xmlWriter.writeAttributeString("revision", applicationIdentifier);
        xmlWriter.writeString(ChipDnaMobileProperties.getSoftwareName());
        xmlWriter.writeEndElement();

        // Platform
        xmlWriter.writeStartElement("Platform");
        xmlWriter.writeAttributeString("version", Build.VERSION.RELEASE);
        xmlWriter.writeString("Android");
        xmlWriter.writeEndElement();

        xmlWriter.writeElementString("Manufacturer", Build.MANUFACTURER);

        xmlWriter.writeStartElement("Device");
        xmlWriter.writeString(Build.MODEL);
        xmlWriter.writeEndElement();

        // Terminal
        xmlWriter.writeStartElement("Terminal");
        xmlWriter.writeAttributeString("format", "cardease");
        xmlWriter.writeElementString("TerminalId", terminalID);
        xmlWriter.writeElementString("TransactionKey", transactionKey);
        xmlWriter.writeEndElement();

        // PinPad
        xmlWriter.writeStartElement("PinPad");
        if (properties.getLastTmsKernelVersion() != null &&
                properties.getLastTmsKernelVersion().length() > 0) {
            xmlWriter.writeAttributeString("version", properties.getLastTmsKernelVersion());
        } else {
            xmlWriter.writeAttributeString("version", "");
        }
        if (PinPadUtils.isBluepad50PinPad(properties.getPinPadName())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                xmlWriter.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadName());
            } else {
                xmlWriter.writeString("Datecs-BluePad-50-" + properties.getPinPadName());
            }
        } else {
            xmlWriter.writeString(properties.getFriendlyPinPadName());
        }
        xmlWriter.writeEndElement();


        xmlWriter.writeStartElement("Response");
        xmlWriter.writeAttributeString("type", "application/x-deflate");
        xmlWriter.writeEndElement();

        if (transactionCardEaseReference != null) {
            xmlWriter.writeStartElement("CardEaseReference");
            xmlWriter.writeString(transactionCardEaseReference);
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeStartElement("Sms");

        xmlWriter.writeStartElement("Body");
        xmlWriter.writeString(messageBody);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("From");
        xmlWriter.writeString(fromName);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("PhoneNumbers");
        xmlWriter.writeStartElement("PhoneNumber");

        // The phone number is sent in international format ("+" followed by the country code).
        String smsPhoneNumber;
        // Rules apply in order. A number already starting "+" is kept. A leading "00" becomes "+".
        // A number starting with the trunk prefix has that prefix replaced by "+" and the calling
        // code. Any other number just gets "+". With trunk prefix "0" and calling code "44",
        // "0123456" gives "+44123456" and "0044123" gives "+44123".
        if (phoneNumber.startsWith("+")) {
            // Already in international format
            smsPhoneNumber = phoneNumber;
        } else {
            if (phoneNumber.startsWith("00")) {
                smsPhoneNumber = "+" + phoneNumber.substring(2);
            } else {
                // An empty trunk prefix always takes this branch, so the calling code is put in
                // front of the whole number. With code "44", "123456" gives "+44123456".
                if (phoneNumber.startsWith(properties.getPhoneNumberTrunkPrefix()) || properties.getPhoneNumberTrunkPrefix().length() == 0) {
                    String countryCodePrefix = "+".concat(properties.getPhoneNumberInternationalCallingCode());
                    int prefixLength = properties.getPhoneNumberTrunkPrefix().length();
                    smsPhoneNumber = countryCodePrefix + phoneNumber.substring(prefixLength);
                } else {
                    smsPhoneNumber = "+" + phoneNumber;
                }
            }
        }

        xmlWriter.writeString(smsPhoneNumber);
        // These end calls close PhoneNumber, PhoneNumbers, Sms, Request and CardEaseTms in that
        // order.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.close();
    }

    /**
     * Returns the attached devices that PinPadUtils recognises as USB pin pads, keyed by system
     * device name. The map is empty when the USB service is unavailable or nothing matches, and
     * then the connect loop does nothing.
     */
    private HashMap<String, UsbDevice> getUsbPinPads() {
        HashMap<String, UsbDevice> list = new HashMap<>();

        final UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

            for (UsbDevice usbDevice : devices.values()) {
                if (PinPadUtils.isUSBPinPad(usbDevice)) {
                    list.put(usbDevice.getDeviceName(), usbDevice);
                }
            }
        }

        return list;
    }

    private boolean isPinPadConnected() {
        // A dirty instance refuses queries by throwing. Callers may therefore get
        // InvalidInstanceException instead of false.
        if (isDirty) {
            throw new InvalidInstanceException();
        }

        if (pinpad != null) {
            return pinpad.isConnected();
        }

        return false;
    }
}
