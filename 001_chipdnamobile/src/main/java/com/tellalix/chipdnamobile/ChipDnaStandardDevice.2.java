/*
 * Applies configuration requests to the persisted ChipDnaMobileProperties and discovers PIN pads
 * that can be connected. setProperties checks the request and copies each recognised key into a
 * freshly fetched properties object. It closes and drops the cached PinPad or TapToMobile when the
 * settings they were built from change, and saves only if no error was collected.
 * getAvailablePinPads returns at once and runs the Bluetooth, Bluetooth LE and USB search on its
 * own thread, delivering the result through notifyAvailablePinPadsListener. Both methods share the
 * pinpad and properties fields, and both consult the global ChipDnaMobileStatus state.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import timber.log.Timber;

/**
 * Neither method ever assigns a new instance to pinpad or tapToMobile; they only close, dispose or
 * null them, so stale device objects are not reused after their settings change.
 */
class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * Passed to PinPad.getNewPinPad when a USB device is opened briefly during the pad search.
     */
    private Context appContext;
    /**
     * Cached pad connection; set to null whenever its name, connection type, IP address, port or
     * Bluetooth device id changes.
     */
    private PinPad pinpad;
    private TapToMobile tapToMobile;
    /**
     * Source of the adapter for the Bluetooth LE search; a null adapter is reported as
     * BluetoothNotSupported.
     */
    private BluetoothManager bluetoothManager;

    // Stores the currently set properties
    private ChipDnaMobileProperties properties;

    /**
     * Answers with RESULT "True" or "False" plus an ERRORS entry; most per-key failures are
     * collected rather than returned early, and any collected error prevents the save, e.g. a bad
     * ENVIRONMENT value alongside a valid TERMINAL_ID leaves both unsaved.
     */
    @Override
    public Parameters setProperties(Parameters properties) {
        // Every exit, including the catch below, sets the state back to Idle; a path that skipped
        // this would make every later call fail with AnotherOperationBeingProcessed.
        try {
            // A null request is treated like an empty one, so on a speed-optimised setup it clears
            // the configured PIN pad.
            if (properties == null)
                properties = new Parameters();

            Timber.i("setProperties: %s", properties.getLoggableString());
            Parameters response = new Parameters();

            // Set the status to say that we are busy

            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock)
            {
                // The test and the switch to SettingProperties happen under one lock, so two
                // concurrent callers cannot both get past this check.
                if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle)
                {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    Timber.i("setProperties response: %s", response.getLoggableString());
                    return response;
                }

                // We are busy
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.SettingProperties);
            }

            // Get the current persisted properties
            ChipDnaMobileProperties chipdnaMobileProperties = ChipDnaMobileProperties.fetch();

            // An empty request on a speed-optimised setup resets only the PIN pad and registration
            // type and saves; otherwise an empty request continues into the key checks below.
            if ((properties.count() == 0) && (chipdnaMobileProperties.getSpeedOptimisationFeaturesSupported())) {
                Timber.i("setProperties response: setProperties request is empty, clearing set Pin PAD");
                chipdnaMobileProperties.clearPinPad();
                chipdnaMobileProperties.setRegistrationType(null);
                // Only a pad that is not already disconnected is closed, but the reference is
                // dropped either way.
                if (pinpad != null && pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected)
                    pinpad.close();
                pinpad = null;

                try {
                    // The in-memory copy is swapped only after save succeeds, so a failed save
                    // leaves this.properties unchanged.
                    chipdnaMobileProperties.save();
                    this.properties = chipdnaMobileProperties;
                    response.add("RESULT", "True");
                } catch (ChipDnaMobileException ex) {
                    response.add("RESULT", "False");
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }

                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.getLoggableString());
                return response;
            }

            // The two identifiers are mutually exclusive and are checked before anything is
            // modified; containsKey means even an empty value for either key triggers this.
            if (properties.containsKey("API_KEY") && properties.containsKey("TERMINAL_ID")) {
                // Both can't be set
                response.add("RESULT", "False");
                response.addError(ChipDnaMobileErrorCode.AmbiguousIdentifier.getErrorString());
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                Timber.i("setProperties response: %s", response.getLoggableString());
                return response;
            }

            // A rejected identifier adds an error, which later blocks the save, but the remaining
            // keys are still applied to the fetched copy.
            if (properties.containsKey("APPLICATION_IDENTIFIER")) {
                String appId = properties.getValue("APPLICATION_IDENTIFIER");
                try {
                    chipdnaMobileProperties.setApplicationIdentifier(appId);
                } catch (ChipDnaMobileException ex) {
                    // Report why the appId wasn't set without stopping the setting of the other parameters
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // An empty API_KEY is ignored rather than clearing the stored key.
            if (properties.getValue("API_KEY") != null && properties.getValue("API_KEY").length() > 0) {
                try {
                    chipdnaMobileProperties.setApiKey(properties.getValue("API_KEY"));
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }

                // If Pos Guid is not already set then we need to randomly generate one now
                if (chipdnaMobileProperties.getPosGuid() == null)
                    chipdnaMobileProperties.setPosGuid(UUID.randomUUID().toString());
            }

            // Like API_KEY, an empty TERMINAL_ID is ignored.
            if (properties.getValue("TERMINAL_ID") != null && properties.getValue("TERMINAL_ID").length() > 0) {
                String tid = properties.getValue("TERMINAL_ID");
                try {
                    chipdnaMobileProperties.setCardEaseTerminalId(tid);

                    // The test reads this.properties, the last saved state, while the key is
                    // cleared in the fetched copy that will be saved.
                    if (this.properties.getApiKey() != null && this.properties.getApiKey().length() > 0)
                        chipdnaMobileProperties.setApiKey(null);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            if (properties.getValue("TRANSACTION_KEY") != null && properties.getValue("TRANSACTION_KEY").length() > 0) {
                String transactionKey = properties.getValue("TRANSACTION_KEY");

                try {
                    chipdnaMobileProperties.setTransactionKey(transactionKey);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Unlike API_KEY, an empty CLIENT_ID or CLIENT_SECRET is passed on as it is, not
            // skipped.
            if (properties.getValue("CLIENT_ID") != null)
                chipdnaMobileProperties.setClientIdOverride(properties.getValue("CLIENT_ID"));

            if (properties.getValue("CLIENT_SECRET") != null)
                chipdnaMobileProperties.setClientSecretOverride(properties.getValue("CLIENT_SECRET"));

            // Present but empty clears the registration URL to null; an absent key leaves it as
            // stored.
            if (properties.getValue("REGISTRATION_URL") != null) {
                try {
                    if (properties.getValue("REGISTRATION_URL") != null && !properties.getValue("REGISTRATION_URL").equals(""))
                        chipdnaMobileProperties.setRegistrationUrl(properties.getValue("REGISTRATION_URL"));
                    else
                        chipdnaMobileProperties.setRegistrationUrl(null);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Values are matched ignoring case: LIVE and STAGING both turn the dev redirect off,
            // DEV sets live mode off and redirect on, and any other value adds
            // EnvironmentValueInvalid.
            if (properties.containsKey("ENVIRONMENT")) {
                String environment = properties.getValue("ENVIRONMENT");

                if (environment.equalsIgnoreCase("LIVE")) {
                    if (chipdnaMobileProperties.redirectToDevEnabled())
                        chipdnaMobileProperties.setRedirectToDev(false);
                    chipdnaMobileProperties.setLiveMode(true);
                } else if (environment.equalsIgnoreCase("STAGING")) {
                    if (chipdnaMobileProperties.redirectToDevEnabled())
                        chipdnaMobileProperties.setRedirectToDev(false);
                    chipdnaMobileProperties.setLiveMode(false);
                } else if (environment.equalsIgnoreCase("DEV")) {
                    chipdnaMobileProperties.setLiveMode(false);
                    chipdnaMobileProperties.setRedirectToDev(true);
                } else {
                    response.addError(ChipDnaMobileErrorCode.EnvironmentValueInvalid.getErrorString());
                }

                // disconnect from TapToMobile if it will need to be re-created
                if (tapToMobile != null &&
                        this.properties.isTapToMobileRegisterRequired()) {
                    // When the saved properties say re-registration is needed, the TapToMobile
                    // instance is disposed and nulled so it is not reused.
                    tapToMobile.dispose();
                    tapToMobile = null;
                }
            }

            // Useful later when deciding whether to create a new instance of the pinpad
            String pinPadName = null;
            // These stay null when their key is absent from the request, which the check further
            // down relies on.
            String pinPadConnectionType = null;
            String pinPadIpAddress = null;
            String pinpadPort = null;
            String bluetoothDeviceId = null;

            // Only surrounding spaces are removed; an empty name is kept as an empty string,
            // unlike the Bluetooth id below.
            if (properties.containsKey("PIN_PAD_NAME")) {
                pinPadName = properties.getValue("PIN_PAD_NAME");

                // Remove leading/trailing spaces
                if (pinPadName != null) {
                    pinPadName = pinPadName.trim();
                }
            }

            // A blank id, e.g. "  ", trims to empty and is stored as null, so "" and whitespace
            // both clear the stored id.
            if (properties.containsKey("BLUETOOTH_DEVICE_ID")) {
                bluetoothDeviceId = properties.getValue("BLUETOOTH_DEVICE_ID");

                if (bluetoothDeviceId != null) {
                    bluetoothDeviceId = bluetoothDeviceId.trim();

                    if (bluetoothDeviceId.isEmpty()) {
                        bluetoothDeviceId = null; // store nulls for empty strings
                    }
                }
            }

            // The name is rewritten only when the same request carries both PIN_PAD_NAME and
            // PIN_PAD_CONNECTION_TYPE; a name saved earlier is not touched.
            if (properties.containsKey("PIN_PAD_CONNECTION_TYPE")) {
                pinPadConnectionType = properties.getValue("PIN_PAD_CONNECTION_TYPE");

                // More than five characters are required, so a name that is just the prefix is
                // left alone; the case-insensitive match lets any casing of the prefix qualify.
                boolean isMiuraPinPad = (pinPadName != null)
                        && (pinPadName.length() > 5)
                        && pinPadName.toUpperCase().startsWith("MIURA");

                // For a TCP/IP connection to a Miura PIN pad, normalise the name prefix to "Miura"
                if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(pinPadConnectionType) && isMiuraPinPad) {
                    // substring(5) keeps everything after the prefix, so a name whose first five
                    // characters match becomes the mixed-case prefix plus the same remainder, e.g.
                    // remainder " 123" stays " 123".
                    pinPadName = String.format("Miura%s", pinPadName.substring(5));
                }
            }

            if (properties.containsKey("PIN_PAD_IP_ADDRESS")) {
                pinPadIpAddress = properties.getValue("PIN_PAD_IP_ADDRESS");
            }

            if (properties.containsKey("PIN_PAD_IP_PORT")) {
                pinpadPort = properties.getValue("PIN_PAD_IP_PORT");
            }

            // Any one of the four pad keys causes setPinPad to be called with all four, and absent
            // keys are passed as null.
            if (pinPadName != null || pinPadConnectionType != null || pinPadIpAddress != null || pinpadPort != null) {
                try {
                    // The old name is read before setPinPad overwrites it, so the change test
                    // below can compare the two.
                    String originalPinPadName = chipdnaMobileProperties.getPinPadName();
                    chipdnaMobileProperties.setPinPad(pinPadName, pinPadConnectionType, pinPadIpAddress, pinpadPort);

                    // A connected pad is always closed here, even when the instance itself is
                    // kept.
                    if (pinpad != null) {
                        if (pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected)
                            pinpad.close();

                        // For names accepted by isIdTechPinPad the closed instance is kept unless
                        // a previous non-null name differs from the new one; for every other name
                        // it is always dropped.
                        if(PinPadUtils.isIdTechPinPad(pinPadName)) {
                            if(originalPinPadName != null && !originalPinPadName.equals(pinPadName)) {
                                if (pinpad != null) {
                                    pinpad = null;
                                }
                            }
                        } else {
                            pinpad = null;
                        }
                    }
                }
                catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Handled after the pad settings, so a changed id still drops a pad instance that the
            // block above kept.
            if (properties.containsKey("BLUETOOTH_DEVICE_ID")) {
                String originalBluetoothDeviceId = chipdnaMobileProperties.getBluetoothDeviceId();
                chipdnaMobileProperties.setBluetoothDeviceId(bluetoothDeviceId);

                if (pinpad != null) {
                    boolean bluetoothIdChanged = false;

                    // null to a value and a value to a different value (including null) count as
                    // changes; null to null and an unchanged id keep the pad.
                    if(originalBluetoothDeviceId == null && bluetoothDeviceId != null) {
                        bluetoothIdChanged = true; // ID newly set, so tear down old instance of pinpad
                    } else if (originalBluetoothDeviceId != null && !originalBluetoothDeviceId.equals(bluetoothDeviceId))  {
                        bluetoothIdChanged = true; // Id changed to another ID, so tear down old instance of pinpad
                    }

                    if (bluetoothIdChanged) {
                        if (pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                            pinpad.close();
                        }

                        pinpad = null;
                    }
                }
            }

            // The WebMIS username and password are applied whenever the key is present, even with
            // an empty value.
            if (properties.containsKey("WEBMIS_USERNAME")) {
                String webMisUsername = properties.getValue("WEBMIS_USERNAME");

                try {
                    chipdnaMobileProperties.setWebMISUsername(webMisUsername);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            if (properties.containsKey("WEBMIS_PASSWORD")) {
                String webMisPassword = properties.getValue("WEBMIS_PASSWORD");

                try {
                    chipdnaMobileProperties.setWebMISPassword(webMisPassword);
                } catch (ChipDnaMobileException ex) {
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // This setter reports failures as ConfigurationException, so its error code is read
            // with getConfigurationErrorCode instead.
            if (properties.getValue("CERTIFICATE_FINGERPRINT") != null && !properties.getValue("CERTIFICATE_FINGERPRINT").isEmpty()) {
                String certFingerprint = properties.getValue("CERTIFICATE_FINGERPRINT");
                try {
                    chipdnaMobileProperties.setCertificateFingerprint(certFingerprint);
                } catch (ConfigurationException ex) {
                    response.addError(ex.getConfigurationErrorCode().getErrorString());
                }
            }

            // Pad and TapToMobile teardown above has already happened even when errors stop the
            // save here.
            if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0)
                response.add("RESULT", "False");
            else {
                try {
                    chipdnaMobileProperties.save();
                    // Replace the properties (only if we save successfully)
                    this.properties = chipdnaMobileProperties;
                    response.add("RESULT", "True");
                } catch (ChipDnaMobileException ex) {
                    response.add("RESULT", "False");
                    response.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            // Idle is restored only after the save and the swap of this.properties.
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            Timber.i("setProperties response: %s", response.getLoggableString());
            return response;

        } catch (Exception e) {
            // A fresh response is built, so partial errors collected before the exception are not
            // reported.
            Parameters response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            Timber.w(e, "setProperties response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * The direct return is an empty response, with no RESULT; the pad list or the error arrives
     * later through notifyAvailablePinPadsListener from the search thread.
     */
    @Override
    public Parameters getAvailablePinPads(Parameters searchParameters) {
        try {
            Parameters response = new Parameters();

            if (searchParameters == null)
                searchParameters = new Parameters();

            Timber.i("getAvailablePinPads: %s", searchParameters.getLoggableString());

            // An empty request searches classic Bluetooth only; otherwise each kind needs its flag
            // set to "True" in any case, e.g. {SEARCH_PIN_PADS_USB: true} alone searches USB only.
            final boolean searchForBluetoothPinPads = searchParameters.count() == 0 || "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_PIN_PADS_BLUETOOTH"));
            final boolean searchForBluetoothLePinPads = "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_PIN_PADS_BLUETOOTH_LE"));
            final boolean searchForUsbPinPads = "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_PIN_PADS_USB"));
            // When true, bonded pads accepted by isIdTechPinPad are left out of the LE list.
            final boolean searchForOnlineBluetoothLePinPads = "True".equalsIgnoreCase(searchParameters.getValue("SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS"));
            // Passed raw to getBleScanTimeMs when the LE search runs.
            final String scanTimeString = searchParameters.getValue("BLE_SCAN_TIME");

            // The search runs off the caller's thread, and it reads the shared properties and
            // pinpad fields without taking the status lock.
            new Thread() {
                public void run() {
                    try {
                        ///////////////////////////////////////////
                        /////// Search for available pin pads
                        ///////////////////////////////////////////


                        HashMap<String, ArrayList<String>> availablePinPads = new HashMap<>();
                        // For each connection type this holds MAC addresses in the same order as
                        // the names in availablePinPads, so the serializer can pair them by index.
                        HashMap<String, ArrayList<String>> bluetoothMacsByConnectionType = new HashMap<String, ArrayList<String>>();

                        // With speed optimisation and a configured pad, no search is made: the
                        // configured name is returned under its stored connection type, with no
                        // MAC entries.
                        if (properties.getPinPadName() != null && !properties.getPinPadName().isEmpty() && properties.getSpeedOptimisationFeaturesSupported()) {

                            Timber.i("getAvailablePinPads: Pin PAD already set, return set Pin PAD");
                            ArrayList<String> pinpadName = new ArrayList<>();
                            pinpadName.add(properties.getPinPadName());
                            availablePinPads.put(properties.getPinPadConnectionType(),  pinpadName);
                        }
                        else {


                            if (searchForBluetoothPinPads) {
                                // Devices with a null name are skipped for both lists, which keeps
                                // names and MACs aligned by position.
                                ArrayList<BluetoothDevice> pairedBluetoothPinPads = PinPadUtils.getPairedBluetoothDevicesList(PinPadUtils.DeviceType.STANDARD);

                                availablePinPads.put("BLUETOOTH_CONNECTION_TYPE", new ArrayList<String>());
                                ArrayList<String> classicBtMacs = new ArrayList<>();
                                for (BluetoothDevice device : pairedBluetoothPinPads) {
                                    String name = device.getName();
                                    if (name != null) {
                                        // Trim whitespace on the left and right
                                        availablePinPads.get("BLUETOOTH_CONNECTION_TYPE").add(
                                                name.trim()
                                        );
                                        classicBtMacs.add(device.getAddress());
                                    }

                                }
                                bluetoothMacsByConnectionType.put("BLUETOOTH_CONNECTION_TYPE", classicBtMacs);
                            }

                            if (searchForBluetoothLePinPads) {
                                // The scan time is parsed before the adapter checks.
                                int scanTimeMilliseconds = getBleScanTimeMs(scanTimeString);

                                // Fail if Bluetooth is not supported or not enabled
                                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                // Thrown errors are caught by the handlers at the end of this
                                // thread and sent to the listener with RESULT "False".
                                if (bluetoothAdapter == null) {
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
                                }

                                if (!bluetoothAdapter.isEnabled()) {
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
                                }

                                BluetoothLePinPadScanner leScanner = new BluetoothLePinPadScanner(
                                        bluetoothAdapter.getBluetoothLeScanner(), scanTimeMilliseconds);
                                // The found devices are read only after performPinPadsScan
                                // returns.
                                leScanner.performPinPadsScan();
                                final LinkedHashMap<String, BluetoothDevice> foundBluetoothLePinPadsByAddress = leScanner.getScannedLePinPads();
                                // Keyed by address, so a device both found by the scan and bonded
                                // appears once, in the position where it was first added.
                                LinkedHashMap<String, BluetoothDevice> pairedBluetoothLePinPadsByAddress = new LinkedHashMap<>();

                                for (BluetoothDevice d : foundBluetoothLePinPadsByAddress.values()) {
                                    if (d != null) {
                                        pairedBluetoothLePinPadsByAddress.put(d.getAddress(), d);
                                    }
                                }

                                // Also add bonded BLE Chipper and ID Tech pin pads
                                availablePinPads.put("BLUETOOTH_LE_CONNECTION_TYPE", new ArrayList<String>());
                                ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                                for (BluetoothDevice bondedDevice : bondedDevices) {

                                    // Only bonded devices of LE type are considered; those
                                    // accepted by isChipperPinPad are always added, while those
                                    // accepted by isIdTechPinPad also need BOND_BONDED and no
                                    // online-only flag.
                                    if (bondedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {

                                        if ((PinPadUtils.isChipperPinPad(bondedDevice.getName())) || (PinPadUtils.isIdTechPinPad(bondedDevice.getName()))) {

                                            // Bonded ID Tech pin pads are only listed when the search is not limited to online pin pads
                                            if (PinPadUtils.isIdTechPinPad(bondedDevice.getName())) {

                                                if (bondedDevice.getBondState() == BluetoothDevice.BOND_BONDED && !searchForOnlineBluetoothLePinPads) {
                                                    pairedBluetoothLePinPadsByAddress.put(bondedDevice.getAddress(), bondedDevice);
                                                }
                                            } else {
                                                pairedBluetoothLePinPadsByAddress.put(bondedDevice.getAddress(), bondedDevice);
                                            }
                                        }
                                    }
                                }

                                // As with classic Bluetooth, devices with a null name are dropped
                                // from both lists.
                                ArrayList<String> bleMacs = new ArrayList<>();
                                for (BluetoothDevice device : pairedBluetoothLePinPadsByAddress.values()) {
                                    String name = device.getName();
                                    if (name != null) {
                                        availablePinPads.get("BLUETOOTH_LE_CONNECTION_TYPE").add(name);
                                        bleMacs.add(device.getAddress());
                                    }
                                }
                                bluetoothMacsByConnectionType.put("BLUETOOTH_LE_CONNECTION_TYPE", bleMacs);
                            }

                            if (searchForUsbPinPads) {
                                // Add USB pin pads (the phone has to be in USB host mode)
                                HashMap<String, UsbDevice> availableUsbPinPads = getUsbPinPads();

                                availablePinPads.put("USB_CONNECTION_TYPE", new ArrayList<String>());

                                // Each USB device is opened in a temporary PinPad just to read its
                                // info; that instance is never stored in the pinpad field.
                                for (String name : availableUsbPinPads.keySet()) {

                                    // if this is an IDTech pinpad you can only talk to it if you create a new pinpad. If we have one
                                    // existing we need to ensure it is disconnected.

                                    if ((PinPadUtils.isIdTechPinPad(availableUsbPinPads.get(name))) && (pinpad != null) && (PinPadUtils.isIdTechPinPad(pinpad.configuredPinPadName)) && (pinpad.isConnected())) {
                                        // An open pad of this kind blocks access to the new one:
                                        // it is closed only when the status is Idle, and otherwise
                                        // the whole search fails, discarding any Bluetooth results
                                        // already gathered.
                                        if (ChipDnaMobileStatus.getState() == ChipDnaMobileStatusEnum.Idle) {
                                            pinpad.close();
                                        }
                                        else {
                                            throw new PaymentDeviceException(PaymentDeviceErrorCode.IDTechPinPadSearchUnavailable);
                                        }

                                    }

                                    PinPad usbPinPad;
                                    try {
                                        // A null first argument is passed.
                                        usbPinPad = PinPad.getNewPinPad(null, appContext, availableUsbPinPads.get(name));

                                        usbPinPad.connect(properties.getConnectToPinPadTimeout());

                                        PinPadInformationResponse pinPadInfo = usbPinPad.getPinPadInfo(properties);

                                        if (pinPadInfo.isSuccess()) {
                                            // Closed only after a successful info read.
                                            usbPinPad.closeWithoutListenerCall();

                                            // The listed name is the make plus the serial's last
                                            // three characters, e.g. make "X" and serial
                                            // "ABC12345" give "X 345".
                                            if (ChipDnaMobileUtils.isPinPadModelSupported(pinPadInfo.getDeviceStatus().getModel())) {
                                                String serial = pinPadInfo.getDeviceStatus().getSerialNumber();
                                                String friendlyName = String.format("%s %s",
                                                        pinPadInfo.getDeviceStatus().getMake(),
                                                        serial.substring(serial.length() - 3));
                                                availablePinPads.get("USB_CONNECTION_TYPE").add(friendlyName);
                                            }
                                        } else {
                                            // A pad whose info read fails is left out of the list;
                                            // the search continues with the next device.
                                            Timber.w("Failed to get USB pinpad info [error = %s]", (pinPadInfo.getError() != null) ? pinPadInfo.getError() : "");
                                            Timber.w("PIN pad may not be in USB mode.");
                                        }

                                    } catch (PaymentDeviceException | ChipDnaMobileException e) {
                                        // Ignore exception - pin pad will not be returned as an available type
                                        Timber.w(e);
                                    }
                                }
                            }
                        }

                        // The search result and the parallel MAC lists are serialized together
                        // into one AVAILABLE_PIN_PADS value.
                        Parameters parameters = new Parameters();
                        parameters.add("AVAILABLE_PIN_PADS", ChipDnaMobileSerializer.serializeAvailablePinPads(availablePinPads, bluetoothMacsByConnectionType));
                        notifyAvailablePinPadsListener(parameters);

                    } catch (ChipDnaMobileException e) {
                        // Each failure type maps to its own error code, and all are delivered
                        // through the same listener as a success.
                        Parameters response = new Parameters();
                        response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                        response.add("RESULT", "False");
                        Timber.w(e);
                        notifyAvailablePinPadsListener(response);

                    } catch (PaymentDeviceException e) {
                        Parameters response = new Parameters();
                        response.addError(e.getPaymentDeviceErrorCode().getErrorString());
                        response.add("RESULT", "False");
                        Timber.w(e);
                        notifyAvailablePinPadsListener(response);

                    } catch (Exception e) {
                        Parameters response = new Parameters();
                        response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
                        response.add("RESULT", "False");
                        Timber.w(e);
                        notifyAvailablePinPadsListener(response);
                    }
                }
            }.start();

            // Logs only the immediate empty response, not the search result.
            Timber.i("getAvailablePinPads response: %s", response.getLoggableString());
            return response;

        } catch (Exception e) {
            // Reached only for failures before the search thread starts; failures inside the
            // thread go to the listener.
            Parameters response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "getAvailablePinPads response: %s", response.getLoggableString());
            return response;
        }
    }
}
