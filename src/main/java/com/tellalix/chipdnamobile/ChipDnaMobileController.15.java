/*
 * Connects to and configures a card terminal, a tap-to-mobile session or both on a worker thread,
 * and dispatches listener callbacks from a shared queue on a second worker.
 * ConnectAndConfigureTask goes through these steps in order: progress updates, locating or
 * connecting the pin pad and verifying its details, registration, an optional TMS update, the pin
 * pad configuration check, surcharge setup, and finally the tap-to-mobile connection. Failure
 * paths shown here set OperationStatus to Idle under OperationStatus.lock before reporting through
 * notifyConnectAndConfigureFinished. BackgroundWorker drains listenerCallbacks under callbackLock,
 * so any code that adds to that list must hold callbackLock and notify it, or the waiting worker
 * never wakes.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

// This file holds one section of the ChipDnaMobileController class. The section covers the
// connect-and-configure flow, the background dispatch of listener callbacks, and the shared
// controller state those pieces use. Members declared in other sections and used here:
//   private void sendConfigurationUpdate(String s)
//   private boolean findMatchingPinPad(String s)
//   private boolean isPinPadConnected()
//   private void handleConnectError(AbstractChipDnaMobileErrorCode code)
//   private void notifyConnectAndConfigureFinished(Parameters parameters)
//   private void applyDeviceStatus(DeviceStatus status)
//   private void applyDebugFlag(boolean z) throws ChipDnaMobileException
//   private boolean registerWithPaymentGateway(boolean z)
//   private boolean registerTapToMobile() throws ChipDnaMobileException
//   private boolean isTmsUpdateNeeded()
//   private Parameters runTmsUpdate(boolean z, boolean z1) throws TmsUpdateException, ConfigurationException, ChipDnaMobileException
//   private boolean isPaymentDeviceAllowed()
//   private Parameters addFirmwareUpdateStatus(Parameters parameters)
//   private void configureSurcharge(ChipDnaMobileProperties properties)
//   private void connectToTapToMobile(Parameters parameters, boolean tmsUpdate, boolean tmsForced) throws ChipDnaMobileException
//   private ConfigurationErrorCode validateTerminalConfiguration()
//   private void notifyDeviceUpdate(Parameters parameters)
//   private void notifyConfigurationUpdate(Parameters parameters)
//   private void notifyTransactionUpdate(Parameters parameters)
//   private void notifyVoiceReferral(Parameters parameters)
//   private void notifySignatureVerification(Parameters parameters)
//   private void notifyVerifyId(Parameters parameters)
//   private void notifyForceAcceptance(Parameters parameters)
//   private void notifyDeferredAuthorization(Parameters parameters)
//   private void notifyPartialApproval(Parameters parameters)
//   private void notifySurcharge(Parameters parameters)
//   private void notifyTransactionFinished(Parameters parameters)
//   private void notifyCardDetails(Parameters parameters)
//   private void notifyApplicationSelection(Parameters parameters)
//   private void notifyRequestActivity()
//   private void notifyUserNotification(Parameters parameters)
//   private void notifySignatureCapture(Parameters parameters)
//   private void notifyFirmwareUpdate(Parameters parameters)
class ChipDnaMobileController implements SmartPosApi {

	static Object lock = new Object();

	static boolean active = false;
	static final Timber.DebugTree debugTree = new Timber.DebugTree();

	private static ChipDnaMobileController instance;
	private static int maxAttempts = 5;

	static ChipDnaConfigurator configurator = null;

	private boolean initialized;
	private PinPad pinPad;
	private TapToMobile tapToMobile;
	private Context context;
	private BluetoothManager bluetoothManager;
	private ChipDnaMobileProperties properties;
	private TransactionLocker lockManager;
	private DeviceSession paymentState;
	/**
	 * The listener sets are plain HashSets, so registering the same listener twice keeps a single
	 * entry.
	 */
	private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
	private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureListeners = new HashSet<>();

	private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();

	private volatile boolean surchargeEnabled = false;
	/**
	 * Queue of pending callbacks, consumed from the head by BackgroundWorker; reads and removals
	 * there happen only while holding callbackLock.
	 */
	private volatile List<ListenerCallback> listenerCallbacks;
	/**
	 * Has no initializer, so the language requires every constructor to assign it; it is both the
	 * mutex and the wait/notify monitor for listenerCallbacks.
	 */
	private final Object callbackLock;

	/**
	 * Stops BackgroundWorker's loop; a worker already blocked in wait sees the change only after
	 * callbackLock is notified.
	 */
	private volatile boolean running;
	private final Object stateLock = new Object();

	private volatile boolean busy;
	private volatile boolean busy2;

	/**
	 * Single consumer that delivers queued callbacks one at a time, in insertion order, on its own
	 * thread.
	 */
	private class BackgroundWorker implements Runnable {

		@Override
		public void run() {
			try {
				while (running) {
					ListenerCallback callback = null;

					synchronized (callbackLock) {
						// A loop rather than an if, so a spurious wakeup or an interrupt just
						// re-checks both conditions before continuing.
						while(running && listenerCallbacks.isEmpty()) {
							try {
								// An interrupt is swallowed here, so it cannot stop the worker;
								// only running becoming false ends the loop.
								callbackLock.wait();
							} catch (InterruptedException ex) {
							}
						}

						// Shutdown wins over pending work: callbacks still queued when running
						// turns false are never delivered.
						if (!running) {
							break;
						}

						// Removes the oldest entry, giving FIFO order; this cannot fail because
						// the wait loop has just confirmed the list is not empty.
						callback = listenerCallbacks.remove(0);
					}

					// Runs outside the synchronized block, so listener code never holds
					// callbackLock and producers can keep enqueuing while it runs.
					dispatchCallback(callback);
				}
			} catch (Exception ex) {
				// Any exception from a listener is logged and rethrown, which ends this worker
				// thread; no later callbacks are dispatched.
				Timber.wtf(ex);
				throw ex;
			}
		}

		/**
		 * Maps each callback type to exactly one notify method; a null callback, or a type with no
		 * case here, is silently dropped.
		 */
		private void dispatchCallback(ListenerCallback callback) {
			if (callback == null) {
				return;
			}

			switch (callback.getType()) {
				case DeviceUpdate:
					notifyDeviceUpdate(callback.getParameters());
					break;
				case ConfigurationUpdate:
					notifyConfigurationUpdate(callback.getParameters());
					break;
				case ProcessUpdate:
					notifyTransactionUpdate(callback.getParameters());
					break;
				case VoiceReferral:
					notifyVoiceReferral(callback.getParameters());
					break;
				case SignatureVerification:
					notifySignatureVerification(callback.getParameters());
					break;
				case IdVerification:
					notifyVerifyId(callback.getParameters());
					break;
				case ForcedAcceptance:
					notifyForceAcceptance(callback.getParameters());
					break;
				case DeferredAuthorization:
					notifyDeferredAuthorization(callback.getParameters());
					break;
				case PartialApproval:
					notifyPartialApproval(callback.getParameters());
					break;
				case Surcharge:
					notifySurcharge(callback.getParameters());
					break;
				case TransactionResult:
					notifyTransactionFinished(callback.getParameters());
					break;
				case CardDetails:
					notifyCardDetails(callback.getParameters());
					break;
				case ApplicationSelection:
					notifyApplicationSelection(callback.getParameters());
					break;
				case RequestActivity:
					// This type carries no parameters, so none are read.
					notifyRequestActivity();
					break;
				case UserNotification:
					notifyUserNotification(callback.getParameters());
					break;
				case SignatureCapture:
					notifySignatureCapture(callback.getParameters());
					break;
				case FirmwareUpdate:
					notifyFirmwareUpdate(callback.getParameters());
					break;
			}
		}
	}

	/**
	 * One connect-and-configure attempt whose options are fixed at construction; every outcome is
	 * reported through notifyConnectAndConfigureFinished, handleConnectError or an early return.
	 */
	private class ConnectAndConfigureTask implements Runnable {

		private final boolean tmsUpdate;
		private final boolean tmsForced;
		/**
		 * Used only for Bluetooth LE connections.
		 */
		private final int connectionMode;
		/**
		 * Passed unchanged to pinPad.checkConfiguration.
		 */
		private final boolean configureRequired;
		/**
		 * Controls only whether firmware update status is added after the configuration check.
		 */
		private final boolean registrationRequired;

		private final boolean isPaymentDevice;
		private final boolean isTapToMobile;

		public ConnectAndConfigureTask(boolean tmsUpdate, boolean tmsForced, int connectionMode, boolean configureRequired, boolean registrationRequired, boolean isPaymentDevice, boolean isTapToMobile) {
			this.tmsUpdate = tmsUpdate;
			this.tmsForced = tmsForced;
			this.connectionMode = connectionMode;
			this.configureRequired = configureRequired;
			this.registrationRequired = registrationRequired;

			this.isPaymentDevice = isPaymentDevice;
			this.isTapToMobile = isTapToMobile;
		}

		@Override
		public void run() {

			Parameters parameters;
			boolean success;

			try {
				sendConfigurationUpdate("CONNECT_AND_CONFIGURE_STARTED");

				if (this.isTapToMobile) {
					// Assign a random unique id when none is stored yet
					String uniqueId = properties.getUniqueId();
					if (uniqueId == null) {
						properties.setUniqueId(UUID.randomUUID().toString());
						properties.save();
					}
				}

				if (isPaymentDevice) {

					String pinPadName = properties.getPinPadName();

					//Find pin pad from a list of connected usb pin pads
					if ("USB_CONNECTION_TYPE".equalsIgnoreCase(properties.getConnectionType())) {
						if (!findMatchingPinPad(pinPadName)) {
							return;
						}
					} else {
						// Connects only when no pin pad is connected; an existing PinPad object is
						// reused, and a new one is created only after it has been cleared to null.
						if (!isPinPadConnected()) {
							//Attempt to connect to the supplied pin pad

							try {
								if (pinPad == null) {
									pinPad = PinPad.create(properties, context, null);
								}

								sendConfigurationUpdate("CONNECTING");

								// Bluetooth LE needs the system BluetoothManager and the
								// connection mode; every other connection type uses the plain
								// connect call.
								if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(properties.getConnectionType())) {
									pinPad.connectBluetoothLe(bluetoothManager, this.connectionMode, properties.getConnectionSettings());
								} else {
									pinPad.connect(properties.getConnectionSettings());
								}
							} catch (PaymentDeviceException ex) {
								handleConnectError(ex.getErrorCode());
								return;
							} catch (ChipDnaMobileException ex) {
								handleConnectError(ex.getChipDnaMobileErrorCode());
								return;
							}
						}

						// Status is switched before the device query, so observers see the check
						// in progress while the query blocks.
						synchronized (OperationStatus.lock) {
							OperationStatus.setStatus(ChipDnaMobileStatusEnum.CheckingPinPadConfiguration);
						}

						try {
							sendConfigurationUpdate("VERIFYING_PIN_PAD");

							//Run get info and set status
							PinPadInfoResult result = pinPad.getPinPadInformation(properties);

							//If response isn't valid, send a result false!!!
							if (result == null || !result.isSuccess() || result.getDeviceStatus() == null ||
								result.getDeviceStatus().getSerialNumber() == null) {

								Timber.w("PinPadInformationResponse error");

								parameters = new Parameters();
								parameters.addError((result != null && result.getError() != null)
									? result.getError()
									: ChipDnaMobileErrorCode.UnsupportedPaymentDevice.getErrorString());
								parameters.add("RESULT", "False");

								synchronized (OperationStatus.lock) {
									OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
								}

								notifyConnectAndConfigureFinished(parameters);
								return;
							}

							if (!ChipDnaMobileUtils.isSupportedPinPadModel(result.getDeviceStatus().getModel())) {
								// Caught by the handler below and routed to handleConnectError
								// like a connection failure.
								throw new ChipDnaMobileException(ChipDnaMobileErrorCode.UnsupportedPaymentDevice);
							}

							// For this make over TCP/IP, the expected name is built from the last
							// three serial characters; for example, serial "AB12345" gives "...
							// 345". The comparison ignores case, a mismatch disconnects, and a
							// serial shorter than three characters throws inside substring and
							// ends in the outer UnexpectedChipDnaError handler.
							if (pinPad.connectionType == PinPad.ConnectionType.TcpIp && "Miura"
								.equalsIgnoreCase(result.getDeviceStatus().getMake())) {
								String serialNumber = result.getDeviceStatus().getSerialNumber();
								String suffix = serialNumber.substring(serialNumber.length() - 3);
								String nameFromDevice = String.format("Miura %s", suffix);
								String nameFromConfig = properties.getPinPadName();
								if (!nameFromConfig.equalsIgnoreCase(nameFromDevice)) {
									parameters = new Parameters();
									parameters.addError(ChipDnaMobileErrorCode.PinPadNameMismatch.getErrorString());
									parameters.add("RESULT", "False");
									pinPad.disconnect();

									synchronized (OperationStatus.lock) {
										OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
									}

									notifyConnectAndConfigureFinished(parameters);

									return;
								}
							}

							// Device status is applied only after every validity check above has
							// passed.
							applyDeviceStatus(result.getDeviceStatus());

						} catch (PaymentDeviceException ex) {
							handleConnectError(ex.getErrorCode());
							return;
						} catch (ChipDnaMobileException ex) {
							handleConnectError(ex.getChipDnaMobileErrorCode());
							return;
						}
					}
				}

				// The flag is true only for a tap-to-mobile-only run.
				applyDebugFlag(isTapToMobile && !isPaymentDevice);

				// With no registration data stored, both registration steps are skipped.
				if (properties.getRegistrationData() != null && !properties.getRegistrationData().isEmpty()) {
					Timber.d("connectAndConfigure - isPaymentDevice ? %s, registerRequired ? %s, isTapToMobile ? %s, tapToMobileRegisterRequired ? %s, getRegistrationType = %s",
						isPaymentDevice,
						properties.isRegistrationRequired(),
						isTapToMobile,
						properties.isTapToMobileRegistrationRequired(),
						properties.getRegistrationType());

					boolean needConnectionTT = false;
					// Gateway registration also runs when the last recorded registration type was
					// TapToMobile; after success the type is recorded as PaymentDevice and saved.
					if (isPaymentDevice &&
						(properties.isRegistrationRequired() || (properties.getRegistrationType() == ChipDnaMobileProperties.RegistrationType.TapToMobile))) {

						sendConfigurationUpdate("REGISTERING");
						needConnectionTT = true;

						success = registerWithPaymentGateway(false);

						Timber.d("connectAndConfigure - isPaymentDeviceRegistered ? %s", success);

						if (!success) {
							return;
						}

						properties.setRegistrationType(ChipDnaMobileProperties.RegistrationType.PaymentDevice);
						properties.save();
					}

					if (isTapToMobile && properties.isTapToMobileRegistrationRequired()) {

						// Stops a second REGISTERING update when the gateway step already sent
						// one.
						if (!needConnectionTT) {
							sendConfigurationUpdate("REGISTERING");
						}

						success = registerTapToMobile();

						Timber.d("connectAndConfigure - isTapToMobileRegistered ? %s", success);

						// A failed registration returns here without a finished notification from
						// this method.
						if (!success) {
							return;
						} else {
							properties.setRegistrationType(ChipDnaMobileProperties.RegistrationType.TapToMobile);
							properties.save();
						}
					}
				}

				// Default result when no TMS update runs; runTmsUpdate replaces this object when
				// it does.
				parameters = new Parameters();
				parameters.add("RESULT", "True");

				boolean TMSPerformed = false;

				// The update runs when the caller asked for it, when isTmsUpdateNeeded reports it,
				// or when the schedule reports the given threshold has passed.
				if (this.tmsUpdate || isTmsUpdateNeeded() || TmsSchedule.getInstance().hasElapsed(.66d)) {
					try {
						sendConfigurationUpdate("PERFORMING_TMS_UPDATE");
						parameters = runTmsUpdate(this.tmsUpdate, this.tmsForced);

						if(parameters.getValue("RESULT").equals("False")) {
							parameters = markTmsFailure(parameters);
						}

						// Set only when runTmsUpdate returns, even with a False result; exceptions
						// leave it false, which changes what checkConfiguration is told.
						TMSPerformed = true;
					} catch (TmsUpdateException ex) {
						// Errors are added to the pre-update parameters, which still hold RESULT
						// True until markTmsFailure decides.
						parameters.addError(ex.getErrorCode().getErrorString());
						parameters = markTmsFailure(parameters);
					} catch (ConfigurationException ex) {
						parameters.addError(ex.getErrorCode().getErrorString());
						parameters = markTmsFailure(parameters);
					} catch (ChipDnaMobileException ex) {
						parameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
						parameters = markTmsFailure(parameters);
					}
				}

				if (isPaymentDevice) {

					// A fatal TMS result ends a payment-device run: it disconnects, sets Idle and
					// notifies.
					if (parameters.getValue("RESULT").equals("False")) {
						if (isPinPadConnected()) {
							pinPad.disconnect();
						}
						synchronized (OperationStatus.lock) {
							OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
						}

						notifyConnectAndConfigureFinished(parameters);

						return;
					}

					// The device must pass isPaymentDeviceAllowed before its configuration is
					// checked.
					if(!isPaymentDeviceAllowed()) {
						synchronized (OperationStatus.lock) {
							OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
						}
						handleConnectError(ConfigurationErrorCode.DeviceNotPresentOnWhitelist);
						return;
					}

					try {
						sendConfigurationUpdate("CHECKING_PIN_PAD_CONFIGURATION");

						Parameters configResult = pinPad.checkConfiguration(properties, TMSPerformed, this.configureRequired);

						// Always extract
						parameters.add("RESULT", configResult.getValue("RESULT"));

						if (configResult.containsKey("ERRORS"))
							parameters.add("ERRORS", configResult.getValue("ERRORS"));

						if (this.registrationRequired) {
							addFirmwareUpdateStatus(parameters);
						}

						if (parameters.getValue("RESULT").equals("False")) {

							if (isPinPadConnected()) {
								pinPad.disconnect();
							}
							synchronized (OperationStatus.lock) {
								OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
							}
							notifyConnectAndConfigureFinished(parameters);

							return;
						}
					} catch (ConfigurationException ex) {
						// This path does not return early: it reaches surcharge setup and, without
						// tap-to-mobile, the finished notification, with RESULT False.
						parameters.add("RESULT", "False");
						parameters.addError(ex.getErrorCode().getErrorString());
					}

					configureSurcharge(properties);

					// A payment-device-only run finishes here; the tap-to-mobile branch below
					// reports its own outcome.
					if (!isTapToMobile) {
						synchronized (OperationStatus.lock) {
							OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
						}
						notifyConnectAndConfigureFinished(parameters);
						return;
					}
				}

				if (isTapToMobile) {
					try {
						// On success nothing is notified here; connectToTapToMobile is given the
						// collected parameters.
						connectToTapToMobile(parameters, this.tmsUpdate, this.tmsForced);
					} catch (ChipDnaMobileException ex) {

						if (tapToMobile != null) {
							// Both devices are released and cleared so the next attempt starts
							// fresh, which includes creating a new PinPad.
							tapToMobile.dispose();
							tapToMobile = null;
						}

						// Close the pin pad if it is open
						if (pinPad != null && pinPad.isOpen()) {
							pinPad.disconnect();
							pinPad = null;
						}

						parameters.add("RESULT", "False");
						parameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());

						synchronized (OperationStatus.lock) {
							OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
						}

						// Send "connectAndConfigure Finished" as something has gone wrong..
						notifyConnectAndConfigureFinished(parameters);
					}
				}

			} catch (Exception ex) {
				Timber.w(ex);

				// Starts from new parameters, so results and errors collected so far are dropped
				// in favour of UnexpectedChipDnaError.
				parameters = new Parameters();
				parameters.add("RESULT", "False");
				parameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());

				synchronized (OperationStatus.lock) {
					OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
				}

				notifyConnectAndConfigureFinished(parameters);
			}
		}

		/**
		 * Decides whether a TMS failure is fatal. It stays False only when
		 * validateTerminalConfiguration reports an error. Otherwise RESULT becomes True; an
		 * explicit or forced update adds TmsUpdateFailed, while a background update clears ERRORS.
		 * For example, a failed scheduled update with a valid configuration leaves RESULT True and
		 * no errors.
		 */
		private Parameters markTmsFailure(Parameters parameters) {
			parameters.add("RESULT", "False");

			// Check for Config changes
			if(validateTerminalConfiguration() != null) {
				return parameters;
			}

			// TMS failure is not fatal
			parameters.add("RESULT", "True");

			if(this.tmsUpdate || this.tmsForced) {
				parameters.addError(ConfigurationErrorCode.TmsUpdateFailed.getErrorString());
			} else {
				parameters.remove("ERRORS");
			}

			return parameters;
		}
	}
}
