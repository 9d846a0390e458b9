/*
 * Connects, registers and tears down a card-payment session on Android, keeping one controller
 * instance reachable through static accessors. Registration sends a RegistrationRequest to the
 * payment gateway and copies the returned terminal id and transaction key into properties.
 * Connection then either refreshes and configures the tap-to-mobile reader, or scans USB pin pads
 * and keeps the one that matches the last connected model. Most paths end by setting StatusManager
 * to Idle under StatusManager.lock and then calling notifyConnectAndConfigureFinished. The busy2
 * flag is set during registration and read when deciding whether a TMS update is needed. The class
 * also builds the XML email and SMS requests sent to the TMS.
 */
package com.tellalix.chipdnamobile;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.tellalix.ExtendedProperty;
import com.tellalix.PointOfInteraction;
import com.tellalix.internal.XMLWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import timber.log.Timber;

/**
 * Callers reach the controller only through getInstance, which works only after the static
 * instance has been set; disposeWithResult releases its devices and stores and clears it again.
 */
class ChipDnaMobileController implements SmartPosApi {

    /**
     * getInstance throws while this is null; disposeWithResult sets it back to null after a
     * successful teardown.
     */
    private static ChipDnaMobileController instance = null;
    private final Object stateLock = new Object();
    private volatile boolean running;
    private volatile boolean busy;
    /**
     * Set to true when a registration response carries a "tms-update" extended property, and read
     * by isTmsUpdateNeeded.
     */
    private volatile boolean busy2;
    private volatile List<ListenerCallback> listenerCallbacks;
    private final Object callbackLock;
    /**
     * Once set, isPinPadConnected throws InvalidInstanceException instead of answering.
     */
    private boolean invalidated;
    private Context context;
    private ChipDnaMobileProperties properties;
    private TapToMobile tapToMobile;
    static Object lock = new Object();
    static boolean active;
    /**
     * A single shared tree, so disposeWithResult can check whether it is planted and uproot it.
     */
    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    /**
     * Closed and cleared on dispose, but only when it is still planted in the Timber forest.
     */
    static FileLogTree fileLogTree = null;
    static ChipDnaConfigurator configurator = null;

    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    /**
     * Holds the pin pad that matched during findMatchingPinPad; cleared when tap-to-mobile-only
     * mode is turned on.
     */
    private PinPad pinPad;

    /**
     * Reset to 5 whenever disposeWithResult tears down the instance.
     */
    private static int maxAttempts = 5;

    /**
     * Replaces the stored point of interaction with one that describes this Android device: the OS
     * release is the firmware version and the serial number is the tap-to-mobile serial. Because
     * this overwrites the payment-device POI in properties, registerTapToMobile saves the old
     * value first and restores it afterwards.
     */
    private void applyTapToMobilePoiInfo() {
        Timber.d("setTapToMobilePoiInformation");
        PointOfInteraction poi = new PointOfInteraction();
        poi.setMake("chipdna");
        poi.setModel("cots-android");
        poi.setFirmwareName("Android");
        poi.setFirmwareVersion(android.os.Build.VERSION.RELEASE);
        poi.setSerialNumber(properties.getTapToMobileSerialNumber());
        properties.setPointOfInteraction(poi);
    }

    /**
     * When true, any connected pin pad is disconnected and dropped before the mode is switched on,
     * so the two readers are never kept together. When false, the flag is only cleared and no pin
     * pad is reconnected. Both paths persist the change, and save may throw.
     */
    private void applyDebugFlag(boolean isDebug) throws ChipDnaMobileException {
        Timber.d("setTapToMobileOnly ? %s", isDebug);
        if (isDebug) {
            if (pinPad != null && pinPad.isConnected()) {
                pinPad.disconnect();
            }
            pinPad = null;
            properties.setTapToMobileOnly(true);
        } else {
            properties.setTapToMobileOnly(false);
        }
        properties.save();
    }

    /**
     * Checks support first, so nothing is created on an unsupported device. The reader object is
     * created lazily and kept for reuse. The JWT is refreshed when it has expired or when either
     * flag forces it. When configuration is required, completion is reported from the asynchronous
     * callback; otherwise it is reported at once. In both cases status is set to Idle before
     * listeners are notified.
     */
    private void connectToTapToMobile(final Parameters parameters, final boolean forceJwtUpdate, boolean fullUpdate) throws ChipDnaMobileException {
        Timber.d("connectToTapToMobile forceTmsUpdate ? %s, fullTmsUpdate ? %s", forceJwtUpdate, fullUpdate);

        if (!properties.isTapToMobileSupported()) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.TapToMobileNotSupported);
        }

        if (tapToMobile == null) {
            tapToMobile = TapToMobile.getNewTapToMobile(context);
        }

        if (tapToMobile.isJwtExpired(true) || forceJwtUpdate || fullUpdate) {
            tapToMobile.updateJwt(properties);
        }

        if (tapToMobile.isUpdateRequired(properties)) {
            // On failure the second callback argument is reported as the error. Both the
            // tap-to-mobile reader and any connected pin pad are released, so a later connect
            // starts from scratch.
            configureTapToMobile((success, caFilesPath) -> {
                if (!success) {
                    parameters.add("RESULT", "False");
                    parameters.addError(caFilesPath);
                    if (tapToMobile != null) {
                        tapToMobile.dispose();
                        tapToMobile = null;
                    }
                    if (pinPad != null && pinPad.isConnected()) {
                        pinPad.disconnect();
                        pinPad = null;
                    }
                }
                // Idle is set whether or not configuration succeeded, so listeners never see a
                // busy status with their result.
                synchronized (StatusManager.lock) {
                    StatusManager.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
                notifyConnectAndConfigureFinished(parameters);
            });
        } else {
            synchronized (StatusManager.lock) {
                StatusManager.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
            notifyConnectAndConfigureFinished(parameters);
        }
    }

    /**
     * The payment-device POI is saved only for the PaymentDevice registration type. The finally
     * block restores it even when registration returns false or throws, so the temporary
     * tap-to-mobile POI never outlives this call. The tap-to-mobile registration flag is cleared
     * and saved only after a successful registration.
     */
    private boolean registerTapToMobile() throws ChipDnaMobileException {
        Timber.d("registerTapToMobile");

        PointOfInteraction savePaymentDevicePoi = null;

        if (properties.getRegistrationType() == ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
            Timber.d("registerTapToMobile - save PaymentDevice POI");
            savePaymentDevicePoi = properties.getPointOfInteraction();
        }
        // always register as TapToMobile.
        applyTapToMobilePoiInfo();

        try {
            boolean isSuccessful = registerWithPaymentGateway(true);
            Timber.d("registerTapToMobile - register with success ? %s", isSuccessful);
            if (!isSuccessful) {
                return false;
            }

        } finally {
            if (savePaymentDevicePoi != null) {
                Timber.d("registerTapToMobile - reset PaymentDevice POI");
                properties.setPointOfInteraction(savePaymentDevicePoi);
            }
        }

        properties.setTapToMobileRegistrationRequired(false);
        properties.save();
        return true;
    }

    /**
     * Returns true only when the response has no errors, its result is Approved, and the returned
     * properties are processed without error. A rejected result and processing exceptions go
     * through handleConnectError. A response that carries errors sets Idle status and is then
     * reported straight to listeners.
     */
    private boolean registerWithPaymentGateway(final boolean isTapToMobile) {
        Timber.d("registerWithPaymentGateway - tapToMobileSpecific ? %s", isTapToMobile);

        RegistrationRequest request = new RegistrationRequest(properties);
        RequestResponse response = request.send(isTapToMobile);
        if (response.getErrors() == null || response.getErrors().isEmpty()) {
            try {
                if (response.getResult() == OnlineResult.Approved) {
                    processSuccessfulRegistration(response, isTapToMobile);
                    properties.setRegistrationRequired(false);
                    properties.save();
                    return true;
                } else {
                    handleConnectError(ChipDnaMobileErrorCode.RegistrationFailed);
                    return false;
                }
            } catch (ChipDnaMobileException e) {
                handleConnectError(e.getChipDnaMobileErrorCode());
                return false;
            }
        } else {
            // Failed registration since error codes exist
            Parameters errorParams = new Parameters();
            // The RegistrationRequired error is added to the response before the error list is
            // copied, so it appears in the reported parameters.
            if (properties.isRegistrationRequired()) {
                response.addError(TransactionErrorCode.RegistrationRequired);
            }
            for (int i = 0; i < response.getErrors().size(); i++) {
                errorParams.addError(response.getErrors().get(i).getErrorString());
            }
            synchronized (StatusManager.lock) {
                StatusManager.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
            notifyConnectAndConfigureFinished(errorParams);
            return false;
        }
    }

    /**
     * Scans the extended properties, matching names without regard to case; when a name repeats,
     * the last value wins. Example: TerminalId "A" plus TMS-UPDATE, with no transaction key, sets
     * busy2 and then throws RetrieveTransactionKey, so busy2 stays set even though registration
     * fails. The terminal id is checked before the key. A null or empty list fails with
     * RegistrationFailed.
     */
    private void processSuccessfulRegistration(RequestResponse response, boolean isTapToMobile) throws ChipDnaMobileException {
        Timber.d("processSuccessfulRegistration - tapToMobileSpecific ? %s", isTapToMobile);
        if (response.getExtendedProperties() != null && !response.getExtendedProperties().isEmpty()) {
            String terminalId = null;
            String transactionKey = null;
            for (ExtendedProperty ePair : response.getExtendedProperties()) {
                if (ePair.getName().equalsIgnoreCase("terminalid")) {
                    terminalId = ePair.getValue();
                } else if (ePair.getName().equalsIgnoreCase("transactionkey")) {
                    transactionKey = ePair.getValue();
                } else if (ePair.getName().equalsIgnoreCase("tms-update")) {
                    busy2 = true;
                }
            }
            if (terminalId == null) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTerminalId);
            }
            if (transactionKey == null) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailedToRetrieveTransactionKey);
            }
            // The values go to the tap-to-mobile fields when isTapToMobile is set, and to the
            // general fields unless the registration type is PaymentDevice. A tap-to-mobile
            // registration of PaymentDevice type therefore leaves the existing general terminal id
            // untouched.
            if (isTapToMobile) {
                Timber.d("processSuccessfulRegistration - set TapToMobile TerminalId & TransactionKey");
                properties.setTapToMobileTerminalId(terminalId);
                properties.setTapToMobileTransactionKey(transactionKey);
            }
            if (properties.getRegistrationType() != ChipDnaMobileProperties.RegistrationType.PaymentDevice) {
                Timber.d("processSuccessfulRegistration - set CardEase TerminalId & TransactionKey");
                properties.setTerminalId(terminalId);
                properties.setTransactionKey(transactionKey);
            }
        } else {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationFailed);
        }
    }

    /**
     * The allow list applies only when it is enabled, the list for the POI's make and model is
     * non-empty, and the serial is known; in every other case the device is allowed. A rejection
     * records the serial and saves the rejected flag. A failed save is only printed, and the
     * method still returns false.
     */
    private boolean isPaymentDeviceAllowed() {
        if (properties.isDeviceAllowListEnabled()) {
            String newDeviceSerialNumber = properties.getPointOfInteraction().getSerialNumber();
            List<String> allowedDevicesForModel = properties.getDeviceAllowList().getSerialNumbers(properties.getPointOfInteraction().getMake(), properties.getPointOfInteraction().getModel());
            if (allowedDevicesForModel != null && !allowedDevicesForModel.isEmpty() && newDeviceSerialNumber != null) {
                if (!allowedDevicesForModel.contains(newDeviceSerialNumber)) {
                    DeviceInitializer.getInstance().setRejectedSerialNumber(newDeviceSerialNumber);
                    ConfigStore store = ConfigStore.getInstance();
                    store.setPaymentDeviceRejected("True");
                    try {
                        store.save();
                    } catch (ChipDnaMobileException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans only when no pin pad is connected. If one is already connected, the result is true,
     * since pinPad is set and errorCode is still null. Each supported USB device is created,
     * initialised and queried, and a match requires "make" plus a space plus the last three
     * characters of the serial. For example, make Acme and serial 12345678 give "Acme 678",
     * compared without regard to case.
     */
    private boolean findMatchingPinPad(String lastConnectedPinPadModel) {

        AbstractChipDnaMobileErrorCode errorCode = null;
        if (!isPinPadConnected()) {
            HashMap<String, UsbDevice> deviceList = findUsbPinPads();
            try {
                for (String key : deviceList.keySet()) {
                    UsbDevice usbDevice = deviceList.get(key);
                    PinPad connectedPinPad = null;
                    boolean deviceFound = false;
                    try {
                        connectedPinPad = PinPad.create(properties, context, usbDevice);
                        sendConfigurationUpdate("CONNECTING");
                        connectedPinPad.initialise(properties.getPinPadApplicationArguments());

                        synchronized (StatusManager.lock) {
                            StatusManager.setStatus(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
                        }

                        PinPadInfoResult pinPadInfoResult = connectedPinPad.requestPinPadInformation(properties);
                        sendConfigurationUpdate("VERIFYING_PIN_PAD");

                        // A bad information response stops the whole scan with a False result.
                        // Before returning, the inner finally disconnects this pin pad and the
                        // outer finally reports any error left from earlier devices, so listeners
                        // can receive two reports.
                        if (pinPadInfoResult == null || !pinPadInfoResult.isSuccessful() ||
                                pinPadInfoResult.getPointOfInteraction() == null || pinPadInfoResult.getPointOfInteraction().getSerialNumber() == null) {
                            Timber.w(key + " - PinPadInformationResponse error");
                            Parameters errorParams = new Parameters();
                            if (pinPadInfoResult != null && pinPadInfoResult.getError() != null) {
                                errorParams.addError(pinPadInfoResult.getError());
                            }
                            errorParams.add("RESULT", "False");
                            synchronized (StatusManager.lock) {
                                StatusManager.setStatus(ChipDnaMobileStatusEnum.Idle);
                            }
                            notifyConnectAndConfigureFinished(errorParams);
                            return false;
                        } else if (lastConnectedPinPadModel.equalsIgnoreCase(
                                String.format("%s %s", pinPadInfoResult.getPointOfInteraction().getMake(),
                                        pinPadInfoResult.getPointOfInteraction().getSerialNumber().substring(
                                                pinPadInfoResult.getPointOfInteraction().getSerialNumber().length() - 3,
                                                pinPadInfoResult.getPointOfInteraction().getSerialNumber().length())))) {

                            applyPointOfInteraction(pinPadInfoResult.getPointOfInteraction());
                            deviceFound = true;
                        }
                    } catch (PaymentDeviceException pde) {
                        Timber.w(pde, key);
                        errorCode = pde.getErrorCode();
                    } catch (ChipDnaMobileException cde) {
                        Timber.w(cde, key);
                        errorCode = cde.getChipDnaMobileErrorCode();
                    } finally {
                        // A matching pin pad is kept and clears earlier errors; any other one is disconnected
                        if (deviceFound) {
                            this.pinPad = connectedPinPad;
                            errorCode = null;
                        } else if (connectedPinPad != null) {
                            connectedPinPad.disconnect();
                        }
                    }
                }
            } finally {
                // Report the last error encountered
                if (errorCode != null) {
                    handleConnectError(errorCode);
                }
            }
        }
        // True needs both a kept pin pad and no error still pending after the loop.
        return pinPad != null && errorCode == null;
    }

    /**
     * The exception is not declared, so it is unchecked. All three static methods synchronize on
     * the class, so they never see the instance half torn down.
     */
    public static synchronized ChipDnaMobileController getInstance() {
        if (isInitialised()) {
            return instance;
        }

        throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
    }

    public synchronized static boolean isInitialised() {
        return instance != null;
    }

    /**
     * Teardown runs only while status is Idle; any other status returns
     * AnotherOperationBeingProcessed. If the status is Idle but there is no instance, the result
     * is still True. Devices are released before the property and config stores are disposed. Any
     * exception gives a False result with UnexpectedChipDnaError.
     */
    public static synchronized Parameters disposeWithResult(Parameters disposeParams) {
        Parameters response = new Parameters();
        try {
            Timber.i("dispose: %s", disposeParams == null ? "" : disposeParams.toLogString());
            if (StatusManager.getStatus() == ChipDnaMobileStatusEnum.Idle) {
                if (isInitialised()) {
                    if (instance.tapToMobile != null) {
                        instance.tapToMobile.dispose();
                    }
                    if (instance.pinPad != null) {
                        instance.pinPad.disconnect();
                    }

                    if (instance.lockManager != null) {
                        instance.lockManager.release();
                    }
                    instance.clearCallbackPending();
                    ChipDnaMobileProperties.dispose();
                    ConfigStore.dispose();
                    FirmwareUpdateProperty.dispose();
                    SOAPTransactionHistory.dispose();
                    TransactionRegister.clear();

                    // End of file logging
                    if (fileLogTree != null) {
                        // The file tree is closed and cleared only when it is still planted;
                        // otherwise the reference is kept as it is.
                        if (Timber.forest().contains(fileLogTree)) {
                            Timber.uproot(fileLogTree);
                            fileLogTree.close();
                            fileLogTree = null;
                        }
                    }

                    if (Timber.forest().contains(debugTree)) {
                        Timber.uproot(debugTree);
                    }

                    instance = null;
                    maxAttempts = 5;
                }

                response.add("RESULT", "True");
            } else {
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                response.add("RESULT", "False");
                return response;
            }
        } catch (Exception e) {
            response.add("RESULT", "False");
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            Timber.w(e, "dispose response: %s", response.toLogString());
            return response;
        }

        Timber.i("dispose response: %s", response.toLogString());

        return response;
    }

    /**
     * && binds tighter than ||, so this reads: update pending, or configured and expired, or not
     * configured, or busy2. Example: configured, not expired, nothing pending and busy2 false
     * gives false.
     */
    private boolean isTmsUpdateNeeded() {
        ConfigStore config = ConfigStore.getInstance();
        return config.isTmsUpdatePending() || config.isConfigured() && config.isConfigurationExpired() || !config.isConfigured()
                || busy2 ;
    }

    /**
     * Writes a complete XML request document and closes the writer at the end, so the writer
     * cannot be used again. An IOException part way through propagates without closing it. The
     * device serial goes in the Application revision attribute. The CardEaseReference element is
     * written only when a reference is given.
     */
    private void writeEmailTmsRequest(XMLWriter writer, String terminalId, String transactionKey, String deviceSerialNumber, String email, String emailSubject, String emailBody,
                                      String emailFromAddress, String emailFromName, String cardEaseReference) throws IOException {
        writer.writeStartDocument();
        writer.writeStartElement("CardEaseTms");
        writer.writeAttributeString("version", "1.0.0");
        writer.writeStartElement("Request");
        writer.writeAttributeString("type", "email");
        writer.writeStartElement("Application");
        writer.writeAttributeString("version", ChipDnaMobileProperties.getApplicationVersion());
        writer.writeAttributeString("revision", deviceSerialNumber);
        writer.writeString(ChipDnaMobileProperties.getApplicationName());
        writer.writeEndElement(); // Application
        writer.writeStartElement("Platform");
        writer.writeAttributeString("version", android.os.Build.VERSION.RELEASE);
        writer.writeString("Android");
        writer.writeEndElement(); // Platform
        writer.writeElementString("Manufacturer", android.os.Build.MANUFACTURER);
        writer.writeStartElement("Device");
        writer.writeString(android.os.Build.MODEL);
        writer.writeEndElement(); // Device
        writer.writeStartElement("Terminal");
        writer.writeAttributeString("format", "cardease");
        writer.writeElementString("TerminalId", terminalId);
        writer.writeElementString("TransactionKey", transactionKey);
        writer.writeEndElement(); // Terminal
        writer.writeStartElement("PinPad");
        // An absent or empty software version is written as an empty attribute, so the attribute
        // is always present.
        if (properties.getPinPadSoftwareVersion() != null && properties.getPinPadSoftwareVersion().length() > 0) {
            writer.writeAttributeString("version", properties.getPinPadSoftwareVersion());
        } else {
            writer.writeAttributeString("version", "");
        }

        // Pin pads recognised by isBluePad50 are sent as a fixed name with the pin pad type
        // appended, and "-Ctls" is added for contactless devices. All other pin pads send their
        // stored name.
        if (PinPadUtils.isBluePad50(properties.getPinPadType())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                writer.writeString("Datecs-BluePad-50-Ctls" + "-" + properties.getPinPadType());
            } else {
                writer.writeString("Datecs-BluePad-50" + "-" + properties.getPinPadType());
            }
        } else {
            writer.writeString(properties.getPinPadName());
        }

        writer.writeEndElement(); // PinPad
        writer.writeStartElement("Response");
        writer.writeAttributeString("type", "application/x-deflate");
        writer.writeEndElement(); // Response
        if (cardEaseReference != null) {
            writer.writeStartElement("CardEaseReference");
            writer.writeString(cardEaseReference);
            writer.writeEndElement(); // CardEaseReference
        }
        writer.writeStartElement("Email");
        writer.writeStartElement("Body");
        writer.writeAttributeString("format", "text/plain,text/html,application/pdf");
        writer.writeString(emailBody);
        writer.writeEndElement(); // Body
        writer.writeStartElement("From");
        writer.writeStartElement("Name");
        writer.writeString(emailFromName);
        writer.writeEndElement(); // Name
        writer.writeStartElement("Address");
        writer.writeString(emailFromAddress);
        writer.writeEndElement(); // Address
        writer.writeEndElement(); // From
        writer.writeStartElement("Subject");
        writer.writeString(emailSubject);
        writer.writeEndElement(); // Subject
        writer.writeStartElement("Tos");
        writer.writeStartElement("To");
        writer.writeString(email);
        writer.writeEndElement(); // To
        writer.writeEndElement(); // Tos
        // The BCCs element is left out entirely when the list is null or empty, rather than
        // written empty.
        Vector<String> bccs = properties.getEmailBccs();
        if (bccs != null && !bccs.isEmpty()) {
            writer.writeStartElement("BCCs");
            for (String bcc : bccs) {
                writer.writeStartElement("BCC");
                writer.writeString(bcc);
                writer.writeEndElement(); // BCC
            }
            writer.writeEndElement(); // BCCS
        }
        writer.writeEndElement(); // Email
        writer.writeEndElement(); // Request
        writer.writeEndElement(); // CardEaseTms
        writer.close();
    }

    /**
     * Uses the same header layout as the email request, with an Sms section of body, sender and
     * one phone number. The number is put into international form before it is written.
     */
    private void writeSmsTmsRequest(XMLWriter writer, String terminalId, String transactionKey, String deviceSerial, String mobileNumber, String smsBody, String smsFrom, String cardEaseReference) throws IOException {
        writer.writeStartDocument();
        writer.writeStartElement("CardEaseTms");
        writer.writeAttributeString("version", "1.0.0");
        writer.writeStartElement("Request");
        writer.writeAttributeString("type", "sms");
        writer.writeStartElement("Application");
        writer.writeAttributeString("version", ChipDnaMobileProperties.getApplicationVersion());
        writer.writeAttributeString("revision", deviceSerial);
        writer.writeString(ChipDnaMobileProperties.getApplicationName());
        writer.writeEndElement(); // Application
        writer.writeStartElement("Platform");
        writer.writeAttributeString("version", android.os.Build.VERSION.RELEASE);
        writer.writeString("Android");
        writer.writeEndElement(); // Platform
        writer.writeElementString("Manufacturer", android.os.Build.MANUFACTURER);
        writer.writeStartElement("Device");
        writer.writeString(android.os.Build.MODEL);
        writer.writeEndElement(); // Device
        writer.writeStartElement("Terminal");
        writer.writeAttributeString("format", "cardease");
        writer.writeElementString("TerminalId", terminalId);
        writer.writeElementString("TransactionKey", transactionKey);
        writer.writeEndElement(); // Terminal
        writer.writeStartElement("PinPad");
        if (properties.getPinPadSoftwareVersion() != null && properties.getPinPadSoftwareVersion().length() > 0) {
            writer.writeAttributeString("version", properties.getPinPadSoftwareVersion());
        } else {
            writer.writeAttributeString("version", "");
        }

        if (PinPadUtils.isBluePad50(properties.getPinPadType())) {
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()) {
                writer.writeString("Datecs-BluePad-50-Ctls" + "-" + properties.getPinPadType());
            } else {
                writer.writeString("Datecs-BluePad-50" + "-" + properties.getPinPadType());
            }
        } else {
            writer.writeString(properties.getPinPadName());
        }

        writer.writeEndElement(); // PinPad
        writer.writeStartElement("Response");
        writer.writeAttributeString("type", "application/x-deflate");
        writer.writeEndElement(); // Response
        if (cardEaseReference != null) {
            writer.writeStartElement("CardEaseReference");
            writer.writeString(cardEaseReference);
            writer.writeEndElement(); // CardEaseReference
        }
        writer.writeStartElement("Sms");
        writer.writeStartElement("Body");
        writer.writeString(smsBody);
        writer.writeEndElement(); // Body
        writer.writeStartElement("From");
        writer.writeString(smsFrom);
        writer.writeEndElement(); // From
        writer.writeStartElement("PhoneNumbers");
        writer.writeStartElement("PhoneNumber");
        // Worked cases, with national prefix "0" and country code "44": "+447123" is kept as it
        // is; "00447123" becomes "+447123"; "07123" has the prefix removed and becomes "+447123";
        // "447123" lacks the prefix and becomes "+447123". With an empty national prefix the else
        // branch removes nothing and adds the country code.
        String fd = mobileNumber;
        if (!mobileNumber.startsWith("+")) {
            if (mobileNumber.startsWith("00")) {
                String a = mobileNumber.substring(2);
                fd = "+" + a;
            } else {
                if (!mobileNumber.startsWith(properties.getNationalPrefix())
                        && properties.getNationalPrefix().length() != 0) {
                    fd = "+" + mobileNumber;
                } else {
                    String dd = mobileNumber.substring(properties.getNationalPrefix().length());
                    fd = "+" + properties.getCountryCode() + dd;
                }
            }
        }
        writer.writeString(fd);
        writer.writeEndElement(); // PhoneNumber
        writer.writeEndElement(); // PhoneNumbers
        writer.writeEndElement(); // Sms
        writer.writeEndElement(); // Request
        writer.writeEndElement(); // CardEaseTms
        writer.close();
    }

    /**
     * Keys are USB device names, so each device appears once. The map is empty when the USB
     * service is unavailable or no attached device is supported.
     */
    private HashMap<String, UsbDevice> findUsbPinPads() {
        HashMap<String, UsbDevice> deviceList = new HashMap<String, UsbDevice>();
        UsbManager usbManager;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice dev : usbManager.getDeviceList().values()) {
                if (PinPadUtils.isSupportedDevice(dev)) {
                    deviceList.put(dev.getDeviceName(), dev);
                }
            }
        }
        return deviceList;
    }

    /**
     * Throws for an invalidated instance rather than answering, and reports false when no pin pad
     * is held.
     */
    private boolean isPinPadConnected() {

        if (invalidated) {
            throw new InvalidInstanceException();
        }
        return pinPad != null ? pinPad.isConnected() : false;

    }

}
