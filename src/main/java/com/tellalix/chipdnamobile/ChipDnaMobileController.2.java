/*
 * Finds available pin pads and runs terminal updates from the management system (TMS), answering
 * each request at once and reporting the real outcome later through notify callbacks from a
 * background thread. The pin pad search collects names and addresses for each connection type:
 * paired Bluetooth, scanned plus bonded Bluetooth LE, and probed USB. If a pin pad is already set,
 * the search is skipped. A TMS update request moves the shared OperationStatus from Idle to
 * UpdatingFromTMS under OperationStatus.LOCK and checks the configuration. A worker thread then
 * runs runTmsUpdate, pin pad configuration and the Tap to Mobile refresh, and sets the status back
 * to Idle when it ends. runTmsUpdate steps ConfigStore through its begin, end and save calls and
 * passes the validity dates to the shared configurator.
 */
package com.tellalix.chipdnamobile;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

class ChipDnaMobileController implements SmartPosApi {

    /**
     * Default Bluetooth LE scan time in milliseconds, returned by lookupCode when no BLE_SCAN_TIME
     * is given. Caller values are in seconds and are multiplied by 1000 to match this unit.
     */
    static final int DEFAULT_BLE_SCAN_TIME = 5000;

    private static ChipDnaMobileController instance;
    private static int maxAttempts = 5;

    private final Object stateLock = new Object();

    private Context context;
    private PinPad pinPad;
    private BluetoothManager bluetoothManager;
    private ChipDnaMobileProperties properties;
    private TapToMobile tapToMobile;

    private volatile List<ListenerCallback> listenerCallbacks;
    private volatile boolean running;
    static boolean active;
    static final Timber.DebugTree debugTree = new Timber.DebugTree();
    /**
     * Cleared by applyTmsDates whenever the validity window from the TMS differs from the one the
     * configurator already holds.
     */
    static FileLogTree fileLogTree = null;
    static Object lock = new Object();
    /**
     * Holds the certificate validity window. applyTmsDates reads its current bounds and then
     * overwrites them after each settings download.
     */
    static ChipDnaConfigurator configurator = null;

    private boolean invalidated;
    private PaymentPlatformStatus paymentPlatformStatus = null;

    private volatile boolean busy;
    /**
     * When true, runTmsUpdate runs the configuration download even if neither the config store nor
     * the caller asks for one. It is reset only after that download succeeds.
     */
    private volatile boolean busy2;

    /**
     * Performs the TMS settings download and the configuration download in runTmsUpdate. Both
     * calls return the TMS time that is reported as TMS_UPDATE_UTC.
     */
    private DeviceSession paymentState;

    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<IConfigurationUpdateListener>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<IForceAcceptanceListener>();
    /**
     * Searches for the available pin pads on a background thread and delivers them asynchronously under the key
     * {@code AVAILABLE_PIN_PADS}.
     *
     * @param parameters Parameters to choose the pin pad connectivity types to search. The keys are
     *                   {@code SEARCH_PIN_PADS_BLUETOOTH}, {@code SEARCH_PIN_PADS_BLUETOOTH_LE}, {@code SEARCH_PIN_PADS_USB}
     *                   and {@code SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS} with the values "True" or "False", and
     *                   {@code BLE_SCAN_TIME} with the Bluetooth LE scan time in seconds. If no keys are provided,
     *                   only Bluetooth pin pads are searched.
     * @return Parameters of the request; on an unexpected error RESULT = "False" and "ERRORS" provides the error.
     */
    @Override
    public Parameters getAvailablePinPads(Parameters parameters) {
        // The outer try covers only argument handling and starting the thread. Anything thrown
        // inside the worker reaches the caller through notifyAvailablePinPads, not through this
        // return value.
        try {
            // On success this synchronous result stays empty, so callers must wait for the
            // AVAILABLE_PIN_PADS notification. RESULT is only set on the error path at the bottom.
            Parameters result = new Parameters();
            if (parameters == null) {
                parameters = new Parameters();
            }

            Timber.i("getAvailablePinPads: %s", parameters.toLogString());

            // An empty parameter set means classic Bluetooth only. Any non-empty set without
            // SEARCH_PIN_PADS_BLUETOOTH=True turns classic Bluetooth off. For example, passing
            // only BLE_SCAN_TIME=10 searches no connection type at all.
            final boolean searchBluetooth = (parameters.count() == 0 ||
                    "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_BLUETOOTH")));
            final boolean searchBluetoothLe = "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_BLUETOOTH_LE"));
            final boolean searchUSB = "True".equalsIgnoreCase(parameters.getValue("SEARCH_PIN_PADS_USB"));
            final boolean searchOnlyOnlineBluetoothLePinPads = "True".equalsIgnoreCase(parameters.getValue("SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS"));
            // Kept as a raw string and checked only on the worker thread. An invalid value
            // therefore arrives as a BLEScanTimeValueInvalid notification, while this method still
            // returns an empty result.
            final String bleScanTime = parameters.getValue("BLE_SCAN_TIME");

            new Thread() {
                @Override
                public void run() {
                    try {
                        HashMap<String, ArrayList<String>> pinPadList = new HashMap<>();
                        HashMap<String, ArrayList<String>> pinPadAddresses = new HashMap<>();
                        // If a pin pad is already configured, nothing is searched, whatever flags
                        // were passed. The list then holds only that name under its stored
                        // connection type, with no entry in the address map.
                        if (properties.getPinPadName() != null
                                && !properties.getPinPadName().isEmpty() && properties.isPinPadSet()) {
                            Timber.i("getAvailablePinPads: Pin PAD already set, return set Pin PAD");
                            ArrayList<String> devicesList = new ArrayList<>();
                            devicesList.add(properties.getPinPadName());
                            pinPadList.put(properties.getPinPadConnectionType(), devicesList);
                        } else {
                            if (searchBluetooth) {
                                // Only paired standard devices are listed. Devices without a name
                                // are skipped in both lists, so names and addresses stay aligned
                                // by index.
                                ArrayList<BluetoothDevice> bluetoothDevices = PinPadUtils.getPairedDevices(PinPadUtils.DeviceType.STANDARD);

                                // The key is created before looping, so the serialized result
                                // carries an empty Bluetooth list rather than no entry when
                                // nothing is paired.
                                pinPadList.put("BLUETOOTH_CONNECTION_TYPE", new ArrayList<String>());
                                ArrayList<String> addresses = new ArrayList<>();
                                for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                                    String name = bluetoothDevice.getName();
                                    if (name != null) {
                                        pinPadList.get("BLUETOOTH_CONNECTION_TYPE").add(name.trim());
                                        addresses.add(bluetoothDevice.getAddress());
                                    }
                                }
                                pinPadAddresses.put("BLUETOOTH_CONNECTION_TYPE", addresses);
                            }
                            if (searchBluetoothLe) {
                                // Gives the scan time in milliseconds: "8" gives 8000 and null
                                // gives DEFAULT_BLE_SCAN_TIME. An invalid string throws, which
                                // ends the whole search with an error notification.
                                int scanTime = lookupCode(bleScanTime);
                                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                                // Checks if Bluetooth adapter is available
                                if (bluetoothAdapter == null) {
                                    // Throwing here ends the whole search, not just the LE part.
                                    // Classic Bluetooth results gathered above are dropped, and
                                    // listeners get only the error.
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotSupported);
                                }

                                if (!bluetoothAdapter.isEnabled()) {
                                    throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
                                }
                                // Scans for the given time, then collects the devices found
                                BleScanner scanner = new BleScanner(bluetoothAdapter.getBluetoothLeScanner(), scanTime);
                                // The found devices are read only after scan() returns, using the
                                // scan time computed above.
                                scanner.scan();
                                // Keyed by address, so a device found by the scan and also bonded
                                // appears once. LinkedHashMap keeps scanned devices first in scan
                                // order, and a re-put does not move an existing entry.
                                LinkedHashMap<String, BluetoothDevice> bleDevices = new LinkedHashMap<>();
                                for (BluetoothDevice device : scanner.getDevices().values()) {
                                    if (device != null) {
                                        bleDevices.put(device.getAddress(), device);
                                    }
                                }

                                pinPadList.put("BLUETOOTH_LE_CONNECTION_TYPE", new ArrayList<String>());

                                // Adds the bonded Bluetooth LE pin pads
                                for (BluetoothDevice pairedDevice : new ArrayList<>(bluetoothAdapter.getBondedDevices())) {
                                    // Only LE-type bonded devices whose names match the BLE or
                                    // IdTech pattern are added. Bonded IdTech pads must also be in
                                    // BOND_BONDED state, and they are left out entirely when
                                    // SEARCH_ONLY_ONLINE_BLUETOOTH_LE_PADS_PADS is True, so only
                                    // scanned IdTech pads remain. Other matching bonded pads are
                                    // added regardless of that flag.
                                    if (pairedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                        if (PinPadUtils.matchesBlePinPadName(pairedDevice.getName())
                                                || PinPadUtils.isIdTechPinPadName(pairedDevice.getName())) {
                                            if (PinPadUtils.isIdTechPinPadName(pairedDevice.getName())) {
                                                if (pairedDevice.getBondState() == BluetoothDevice.BOND_BONDED && !searchOnlyOnlineBluetoothLePinPads) {
                                                    bleDevices.put(pairedDevice.getAddress(), pairedDevice);
                                                }
                                            } else {
                                                bleDevices.put(pairedDevice.getAddress(), pairedDevice);
                                            }
                                        }
                                    }
                                }

                                ArrayList<String> bluetoothLeAddresses = new ArrayList<>();
                                // Unnamed LE devices are skipped here, as in the classic branch.
                                // LE names are added untrimmed, while classic Bluetooth names are
                                // trimmed.
                                for (BluetoothDevice device : bleDevices.values()) {
                                    String name = device.getName();
                                    if (name != null) {
                                        pinPadList.get("BLUETOOTH_LE_CONNECTION_TYPE").add(name);
                                        bluetoothLeAddresses.add(device.getAddress());
                                    }
                                }
                                pinPadAddresses.put("BLUETOOTH_LE_CONNECTION_TYPE", bluetoothLeAddresses);
                            }
                            if (searchUSB) {
                                // Unlike the Bluetooth branches, USB entries get no address list,
                                // so only names are serialized for this type.
                                HashMap<String, UsbDevice> usbDevices = findUsbPinPads();
                                pinPadList.put("USB_CONNECTION_TYPE", new ArrayList<String>());

                                for (String key : usbDevices.keySet()) {
                                    // Finding an IdTech USB device while the current pin pad is a
                                    // connected IdTech USB pad has two outcomes. If the status is
                                    // Idle, that pad is disconnected before probing. If any
                                    // operation is running, the whole search fails with
                                    // IDTechPinPadSearchUnavailable.
                                    if ( PinPadUtils.isIdTechUsbDevice( usbDevices.get( key ) ) &&
                                            pinPad != null && PinPadUtils.isIdTechUsbDevice( pinPad.usbDevice ) && pinPad.isConnected() && OperationStatus.getStatus() == ChipDnaMobileStatusEnum.Idle ) {
                                        pinPad.disconnect();
                                    } else if( PinPadUtils.isIdTechUsbDevice( usbDevices.get( key ) ) &&
                                            //We have USB pin pad set and in use.
                                            pinPad != null && PinPadUtils.isIdTechUsbDevice( pinPad.usbDevice ) && pinPad.isConnected() ) {
                                        throw new PaymentDeviceException( PaymentDeviceErrorCode.IDTechPinPadSearchUnavailable );
                                    }
                                    // Each USB device is probed through a temporary PinPad that
                                    // reads its info. Exceptions are logged per device, so one
                                    // failing device does not stop the others.
                                    try {
                                        PinPad usbPinPad = PinPad.create(null, context, usbDevices.get(key));
                                        try {
                                        usbPinPad.setConnectionTimeout( properties.getConnectionTimeout() );
                                        PinPadInfoResult pinPadInfoResult = usbPinPad.readInfo(properties);
                                        if (pinPadInfoResult.isSuccessful()) {
                                            // The probe is closed in the finally block below,
                                            // whatever the outcome of the info read.
                                            if( ChipDnaMobileUtils.isSupportedModel( pinPadInfoResult.getInfo().getModel() ) ) {
                                                String serialNumber = pinPadInfoResult.getInfo().getSerialNumber();
                                                // The listed name is the make followed by the last
                                                // three characters of the serial number. For
                                                // example, make "X" with serial "AB12345" gives "X
                                                // 345".
                                                String aux = String.format("%s %s", pinPadInfoResult.getInfo().getMake(),
                                                        serialNumber.substring(serialNumber.length() - 3));
                                                pinPadList.get("USB_CONNECTION_TYPE").add(aux);
                                            }
                                        } else {
                                            Timber.w("Failed to get USB pinpad info [error = %s]", pinPadInfoResult.getError() != null ? pinPadInfoResult.getError() : "");
                                            Timber.w("PIN pad may not be in USB mode.");
                                        }
                                        } finally {
                                            usbPinPad.close();
                                        }
                                    } catch (PaymentDeviceException | ChipDnaMobileException pdex) {
                                        Timber.w(pdex);
                                    }
                                }
                            }
                        }

                        // This result is local to the worker and is separate from the synchronous
                        // result returned by the enclosing method.
                        Parameters result = new Parameters();
                        result.add("AVAILABLE_PIN_PADS", ChipDnaMobileSerializer.serializePinPads(pinPadList, pinPadAddresses));
                        notifyAvailablePinPads(result);
                    } catch (ChipDnaMobileException chipDnaMobileException) {
                        // Every failure path sends RESULT=False with a single error string through
                        // the same notification. Listeners therefore get either AVAILABLE_PIN_PADS
                        // or ERRORS, never both.
                        Parameters error = new Parameters();
                        error.addError(chipDnaMobileException.getChipDnaMobileErrorCode().getErrorString());
                        error.add("RESULT", "False");
                        Timber.w(chipDnaMobileException);
                        notifyAvailablePinPads(error);
                    } catch (PaymentDeviceException paymentDeviceException) {
                        Parameters error = new Parameters();
                        error.addError(paymentDeviceException.getErrorCode().
                                getErrorString());
                        error.add("RESULT", "False");
                        Timber.w(paymentDeviceException);
                        notifyAvailablePinPads(error);
                    } catch (Exception ex) {
                        Parameters error = new Parameters();
                        error.addError(ChipDnaMobileErrorCode.
                                UnexpectedChipDnaError.getErrorString());
                        error.add("RESULT", "False");
                        Timber.w(ex);
                        notifyAvailablePinPads(error);
                    }
                }
            }.start();

            Timber.i("getAvailablePinPads response: %s", result.toLogString());
            return result;
        } catch (Exception ex) {
            Parameters error = new Parameters();
            error.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            error.add("RESULT", "False");
            Timber.w(ex, "getAvailablePinPads response: %s", error.toLogString());

            return error;
        }
    }

    /**
     * Turns the BLE_SCAN_TIME text into milliseconds. Null gives DEFAULT_BLE_SCAN_TIME. A string
     * accepted by isValidBleScanTime is parsed and multiplied by 1000. Any other string throws
     * BLEScanTimeValueInvalid.
     */
    private int lookupCode(String bleScanTime) throws ChipDnaMobileException {
        int scanTime = DEFAULT_BLE_SCAN_TIME;
        if (bleScanTime != null) {
            if (ChipDnaMobileUtils.isValidBleScanTime(bleScanTime)) {
                scanTime = Integer.parseInt(bleScanTime) * 1000;
            } else {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid);
            }
        }
        return scanTime;
    }

    /**
     * Requests an update of the configuration from the TMS (Terminal Management System) on a background thread.
     * When Tap to Mobile is used, its session token (JWT) is refreshed too.
     *
     * @param parameters The key {@code FULL_TMS_UPDATE} with the value "True" requests a full update. The key
     *                   {@code APPLY_FIRMWARE_UPDATE} with the value "False" stops firmware updates from being applied.
     * @return Parameters with RESULT = "True" if the update was started.
     * Otherwise RESULT = "False" and "ERRORS" provides the error(s).
     */

    @Override
    public Parameters requestTmsUpdate(Parameters parameters) {

        // This is the synchronous answer. RESULT=True here only means the worker thread started;
        // the update outcome arrives through notifyTmsUpdate or handleTmsError.
        Parameters result = new Parameters();
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("requestTmsUpdate: %s", parameters.toLogString());

        // The Idle check and the status change happen under one lock, so two concurrent callers
        // cannot both start an update.
        synchronized (OperationStatus.LOCK) {
            if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                result.add("RESULT", "False");
                result.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("requestTmsUpdate response: %s", result.toLogString());

                return result;
            }

            // From here on, every exit must return the status to Idle. Early returns and failed
            // checks rely on the finally block at the end, and a started worker resets it itself.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.UpdatingFromTMS);
        }

        try {
            // A rooted device or a pending registration returns at once with a single error. The
            // finally block still resets the status, because RESULT is not True.
            if (RootDetector.isRooted(context)) {
                result.add("RESULT", "False");
                result.addError(ConfigurationErrorCode.DeviceRooted.getErrorString());
                Timber.i("requestTmsUpdate response: %s", result.toLogString());

                return result;
            }
            // A non-empty registration code while registration is enabled is treated as
            // RegistrationRequired, so no update starts.
            if (properties.isRegistrationEnabled() && properties.getRegistrationCode() != null && properties.getRegistrationCode().length() > 0) {
                result.add("RESULT", "False");
                result.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("requestTmsUpdate response: %s", result.toLogString());

                return result;
            }
            // The remaining checks add errors without returning, so one response can report
            // several problems. For example, a missing terminal ID and a missing transaction key
            // are reported together.
            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                result.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
            }

            // The pin pad checks apply only outside Tap to Mobile. In Tap to Mobile mode, an open
            // tapToMobile session is required instead.
            if (ChipDnaMobileLocalProperties.INSTANCE.getPinPadCheckRequired() && !properties.isTapToMobileEnabled()) {
                result.addError(ConfigurationErrorCode.ConnectAndConfigureRequired.getErrorString());
            }

            if ((null == pinPad || pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) && !properties.isTapToMobileEnabled()) {
                result.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
            }

            if (null == tapToMobile && properties.isTapToMobileEnabled()) {
                result.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());
            }

            String terminalId = properties.getTerminalId();
            String transactionKey = properties.getTransactionKey();
            if (terminalId == null || terminalId.length() == 0) {
                result.addError(ConfigurationErrorCode.TerminalIdNotConfigured.getErrorString());
            }

            if (transactionKey == null || transactionKey.length() == 0) {
                result.addError(ConfigurationErrorCode.TransactionKeyNotConfigured.getErrorString());
            }

            final boolean fullTmsUpdate;
            // Only "True", in any case, requests a full update. A missing key or any other value
            // means false.
            if (parameters.containsKey("FULL_TMS_UPDATE") && "True".equalsIgnoreCase(parameters.getValue("FULL_TMS_UPDATE"))) {
                fullTmsUpdate = true;
            } else {
                fullTmsUpdate = false;
            }

            final boolean applyFirmwareUpdate;
            // Firmware updates are applied unless the key is explicitly "False". A missing key or
            // any other value keeps them on.
            if (parameters.containsKey("APPLY_FIRMWARE_UPDATE") && "False".equalsIgnoreCase(parameters.getValue("APPLY_FIRMWARE_UPDATE"))) {
                applyFirmwareUpdate = false;
            } else {
                applyFirmwareUpdate = true;
            }

            // Separate from applyFirmwareUpdate: when the key is present with any value, the
            // firmware update status is added after the pin pad is configured.
            final boolean hasFirmwareUpdate = parameters.containsKey("APPLY_FIRMWARE_UPDATE");

            // Any accumulated error stops the update before a thread starts. The status reset here
            // is repeated by the finally block.
            if (result.getValue("ERRORS") != null && !result.getValue("ERRORS").isEmpty()) {
                result.add("RESULT", "False");
                OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);

            } else {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Passing true forces the settings download on every request, whatever
                            // the config store says.
                            Parameters internalResult = ChipDnaMobileController.this.runTmsUpdate(true, fullTmsUpdate);

                            // The pin pad is configured only outside Tap to Mobile and only if it
                            // is connected when the TMS update finishes.
                            if (!properties.isTapToMobileEnabled() && pinPad != null && pinPad.isConnected()) {
                                try {
                                    // Configuration runs when the payment device is allowed and
                                    // either the TMS step did not report False or no TMS update is
                                    // needed. Otherwise the pad is disconnected, and the TMS
                                    // result is still notified.
                                    if (isPaymentDeviceAllowed() && (!internalResult.getValue("RESULT").equals("False") || !isTmsUpdateNeeded())) {
                                        Parameters pinPadResult = pinPad.configure(properties, true, applyFirmwareUpdate);
                                        if ("False".equals(pinPadResult.getValue("RESULT"))) {
                                            Timber.i("PIN pad failed to configure [error=%s]", pinPadResult.getValue("ERRORS"));
                                            String pinPadConfigResultErrors = pinPadResult.getValue("ERRORS");
                                            // FirmwareUpdateRequired is passed on as its own
                                            // error. Any other configure failure becomes the
                                            // general PinPadNotConfigured error.
                                            if (pinPadConfigResultErrors.contains(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString())) {
                                                internalResult.addError(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString());
                                            } else {
                                                internalResult.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                                            }
                                        }
                                        if (hasFirmwareUpdate) {
                                            // Called before notifyTmsUpdate, so listeners get the
                                            // firmware notification first.
                                            addFirmwareUpdateStatus(internalResult);
                                        }
                                    } else {
                                        pinPad.disconnect();
                                    }
                                } catch (ConfigurationException configurationException) {
                                    Timber.w(configurationException);
                                    // A configuration exception disconnects the pad but does not
                                    // end the worker. The TMS result is still notified below.
                                    pinPad.disconnect();
                                }
                            }
                            // With Tap to Mobile, notifyTmsUpdate is called from the
                            // configureTapToMobile callback, so a failure there is added to the
                            // same result. Without Tap to Mobile, the result is notified at once.
                            if (tapToMobile != null) {
                                try {
                                    tapToMobile.updateJwt(properties);
                                    configureTapToMobile((success, errorMessage) -> {
                                        if (!success) {
                                            internalResult.addError(errorMessage);
                                        }
                                        notifyTmsUpdate(internalResult);
                                    });
                                } catch (ChipDnaMobileException chipDnaMobileException) {
                                    // A JWT refresh failure goes to handleTmsError instead of
                                    // notifyTmsUpdate, and the TMS result gathered so far is not
                                    // sent.
                                    handleTmsError(chipDnaMobileException.getChipDnaMobileErrorCode());
                                }
                            } else {
                                notifyTmsUpdate(internalResult);
                            }
                        } catch (TmsUpdateException tmsUpdateException) {
                            // An exception from runTmsUpdate skips pin pad configuration and
                            // notifyTmsUpdate; only the error code reaches listeners.
                            handleTmsError(tmsUpdateException.getErrorCode());
                        } catch (ConfigurationException configurationException) {
                            handleTmsError(configurationException.getErrorCode());
                        } catch (ChipDnaMobileException chipDnaMobileException) {
                            handleTmsError(chipDnaMobileException.getChipDnaMobileErrorCode());
                        } catch (Exception exception) {
                            Timber.w(exception);
                            handleTmsError(ChipDnaMobileErrorCode.UnexpectedChipDnaError);
                        } finally {
                            // Runs on every worker path, so the status the caller set to
                            // UpdatingFromTMS always returns to Idle when the worker ends.
                            synchronized (OperationStatus.LOCK) {
                                OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
                            }
                        }
                    }
                }.start();
                // Setting RESULT=True tells the finally block below to leave the status alone,
                // because the worker now owns it.
                result.add("RESULT", "True");
            }
            Timber.i("requestTmsUpdate response: %s", result.toLogString());

            return result;
        } catch (Exception ex) {
            // A fresh result replaces any errors gathered so far, so the caller sees only
            // UnexpectedChipDnaError.
            result = new Parameters();
            result.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            result.add("RESULT", "False");
            Timber.w(ex,"responseTmsUpdate response: %s", result.toLogString());

            return result;
        } finally {
            // Resets the status unless RESULT is True, that is, unless a worker started. This
            // covers the early returns, failed checks and unexpected exceptions.
            if (!result.containsKey("RESULT") || !"True".equalsIgnoreCase(result.getValue("RESULT"))) {
                synchronized (OperationStatus.LOCK) {
                    OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
    }

    /**
     * Always adds FIRMWARE_UPDATE_AVAILABLE. The serialized status is added only when an update is
     * available, and then a separate firmware notification is also sent.
     */
    private Parameters addFirmwareUpdateStatus(Parameters internalResult) {
        FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(properties.getPinPadName());
        internalResult.add("FIRMWARE_UPDATE_AVAILABLE", firmwareUpdateProperty.isFirmwareUpdateAvailable() ? "True" : "False");
        if (firmwareUpdateProperty.isFirmwareUpdateAvailable()) {
            String status = ChipDnaMobileSerializer.serializeFirmwareUpdateStatus(firmwareUpdateProperty.getFirmwareUpdateStatus());
            internalResult.add("FIRMWARE_UPDATE_STATUS", status);
            notifyFirmwareUpdateAvailable(status);
        }
        return internalResult;
    }

    /**
     * Builds a separate notification carrying only the availability flag and the status, apart
     * from the TMS result.
     */
    private void notifyFirmwareUpdateAvailable(String status) {
        Parameters responseParameters = new Parameters();
        responseParameters.add("FIRMWARE_UPDATE_AVAILABLE", "True");
        responseParameters.add("FIRMWARE_UPDATE_STATUS", status);
        notifyFirmwareUpdate(responseParameters);
    }

    private Parameters runTmsUpdate(boolean forceTmsUpdate, boolean fullTmsUpdate) throws TmsUpdateException, ConfigurationException, ChipDnaMobileException {

        // Uses the shared ConfigStore, which is saved at each phase boundary below.
        ConfigStore configStore = ConfigStore.getInstance();

        Date tmsUpdateTime = null;
        Parameters internalResult = new Parameters();
        // The settings phase runs when the store asks for an update, when the caller forces it, or
        // when the terminal is disabled. requestTmsUpdate always forces it.
        if (configStore.isUpdateRequired() || forceTmsUpdate || !configStore.isTerminalEnabled()) {
            // The download sits between begin and end calls, each followed by a save. If
            // updateTmsSettings throws, endTmsUpdate and the second save are skipped and the
            // exception propagates to the caller.
            configStore.beginTmsUpdate();
            configStore.save();
            tmsUpdateTime = paymentState.updateTmsSettings(properties, configStore);
            configStore.endTmsUpdate();
            configStore.save();

            // Validity dates are applied only after a settings download, not on every call.
            applyTmsDates(configStore, properties);
        }

        // A disabled terminal stops before the configuration download. This returns RESULT=False
        // with TerminalDisabled rather than throwing.
        if (!configStore.isTerminalEnabled()) {
            internalResult.add("RESULT", "False");
            internalResult.addError(ConfigurationErrorCode.TerminalDisabled.getErrorString());
            return internalResult;
        }

        if (configStore.isTerminalEnabled() && (configStore.isConfigUpdateRequired() || forceTmsUpdate || busy2)) {

            // Removes the cached TMS responses
            File[] filesFilter = this.context.getCacheDir().listFiles((dir, name) -> name.contains("response") && name.contains(".xml"));
            for ( File file : filesFilter ) {
                if( !file.delete() ) {
                    throw new ConfigurationException( ConfigurationErrorCode.TmsUpdateFailed );
                }
            }

            // When both phases run, the configuration download's TMS time replaces the settings
            // download's time.
            tmsUpdateTime = paymentState.updateConfiguration(properties, configStore, context, fullTmsUpdate);
            // Cleared only after a successful download, so a failure leaves it set and the next
            // call runs the configuration phase again.
            busy2 = false;
            configStore.setConfigured(true);
            // Properties are reloaded after the store is marked configured, and the store is saved
            // once the configuration phase is ended.
            properties.reload();

            properties.setPaymentPlatformConfigured(true);
            configStore.endConfigUpdate();
            configStore.save();

            // The new configuration is applied at once only if the controller is initialised.
            if (ChipDnaMobileController.isInitialised()) {
                this.applyConfiguration();
            }
        }

        // RESULT is True even when neither phase ran, because the terminal is enabled.
        internalResult.add("RESULT", "True");

        // TMS_UPDATE_UTC is present only if a download ran. It uses the pattern given in
        // DATE_TIME_FORMAT.
        if (tmsUpdateTime != null) {
            internalResult.add("DATE_TIME_FORMAT", "yyyyMMddHHmmss");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            internalResult.add("TMS_UPDATE_UTC", sdf.format(tmsUpdateTime));

            Date clientTime = new Date();
            // Warns when the clocks differ by more than 1,800,000 ms (30 minutes). For example,
            // TMS 12:00 and device 12:45 differ by 2,700,000 ms, which logs a warning; the result
            // is unchanged.
            if (Math.abs(tmsUpdateTime.getTime() - clientTime.getTime()) > 30 * 60 * 1000) {
                Timber.w("Warning: mismatch between client time and TMS time, this might cause unexpected behaviour. TMS time: %s Client time: %s", sdf.format(tmsUpdateTime), sdf.format(clientTime));
            }
        }
        return internalResult;
    }

    private void applyTmsDates(ConfigStore configStore, ChipDnaMobileProperties properties) {

        // With both bounds missing, the configurator's validity is cleared and the log file is
        // kept.
        if (configStore.getValidFrom() == null && configStore.getValidUntil() == null) {
            configurator.setValidity(null, null, properties);
        } else {
            Date currentDate = new Date();
            // A missing bound defaults to the current time. For example, only validUntil present
            // gives a window from now to validUntil.
            Date certificateStart = configStore.getValidFrom() != null ? configStore.getValidFrom() : currentDate;
            Date certificateExpiry = configStore.getValidUntil() != null ? configStore.getValidUntil() : currentDate;
            // The comparison reads the configurator's old bounds, so it must run before
            // setValidity overwrites them. When they differ, the file log is cleared first.
            if (ChipDnaMobileUtils.hasValidityChanged(currentDate,
                    certificateStart, certificateExpiry,
                    configurator.getValidFrom(),
                    configurator.getValidUntil())) {
                fileLogTree.clear();
            }
            configurator.setValidity(certificateStart, certificateExpiry, properties);
        }
    }
}
