/*
 * Drives a card payment device: session setup, reconciling the device's stored configuration and
 * CA keys with the terminal configuration, and the sale, refund, card-detail and receipt-print
 * flows. ReadDataTask frames bytes from the port and hands messages one at a time through
 * MessageExchange to ProcessMessagesTask. That thread routes replies to handleResponse and
 * device-initiated messages to handleUnsolicited, then sends the next command or runs the next
 * action from outQueue. Handlers advance each flow by appending to outQueue, and the shared state
 * field decides how later replies, terminations and disconnects are treated. Merchant decisions
 * block the processing thread on the shared lock until a continue method notifies it.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;
import android.util.Pair;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class WisePad extends PinPad {
	/**
	 * When false, each logged frame shows only its command or response name. The hex dump of the
	 * bytes is appended to the log line only when this is true.
	 */
	private static final boolean DEBUG_ENABLED = false;
	/**
	 * Created in openConnection. isConnected is true only while this port exists and is open, and
	 * the reader loop, the wait loops and MessageExchange.receive all stop waiting once it is not.
	 */
	private DevicePort port;
	/**
	 * Snapshot of the global configuration tags, taken at the start of buildConfigUpdate.
	 * buildAppUpdates reads the global floor limit from it, so buildConfigUpdate has to run first,
	 * as it does in the UpdateConfiguration action.
	 */
	private Hashtable<String, String> configCopy;
	/**
	 * Device information parsed from the device-info reply. The CheckConfiguration action stops
	 * with a keys-not-loaded error unless both df07 and df06 are present, so device info has to be
	 * requested before configuration is checked.
	 */
	private Hashtable<String, String> configTags;
	private ProcessTypeEnum processType;
	/**
	 * Base amount in minor units, parsed in startTransaction and possibly replaced by a
	 * device-entered amount in onDeviceAmount. The gratuity is kept separately and added wherever
	 * a total is sent or reported.
	 */
	private long amount;
	private long cashbackAmount;
	/**
	 * Current step of the flow. It is written on the processing thread but also read by external
	 * calls such as terminateTransaction, displayMessage and printReceipt, and by the reader
	 * thread when it decides whether to run the encryption check.
	 */
	private WisePadState state;
	/**
	 * The state before the last setState call. onDisplayPromptResult returns to it when a device
	 * prompt ends, so a prompt does not lose the flow it interrupted.
	 */
	private WisePadState previousState;
	/**
	 * Card tags captured with the online request in onDataToServer. The deferred authorisation
	 * action copies them back into iccTags before asking the merchant.
	 */
	private ArrayList<ICCTag> deferredTags;
	/**
	 * Callback for the current receipt print, set by printReceipt. onEndPrintResult reports to it
	 * once and clears it. A disconnect while printing reports a closed-connection failure to it
	 * instead.
	 */
	private ResultListener transactionCallback;
	/**
	 * Receipt text stored by printReceipt and written out when the device asks for receipt
	 * content.
	 */
	private String receiptData;
	/**
	 * Set by certain device display messages and cleared as soon as any message is received in
	 * waitForResponse or processQueuedMessage. While it is true, terminateTransaction refuses with
	 * an invalid-state error.
	 */
	private boolean pleaseWait;
	/**
	 * Failure from the latest receipt print result. Null means the last print cycle succeeded. It
	 * is reset when a new cycle starts and after the final result is reported.
	 */
	private PaymentDeviceErrorCode printError;
	/**
	 * Wrong operator PIN count for the merchant prompt in progress. Each request method resets it
	 * to zero before it waits.
	 */
	private volatile int verificationAttempts;
	/**
	 * Text of the last prompt queued for display. onDisplayPromptResult routes the result by it
	 * and then sets it back to null. startTransaction and printReceipt treat a non-null value as a
	 * prompt still on screen.
	 */
	private String currentPrompt;
	private Currency currency;
	private TerminalConfiguration configuration;
	/**
	 * CA keys the device reports, collected one page at a time by onCapkListResponse and compared
	 * with the required keys in buildCapKeyUpdates.
	 */
	private ArrayList<Hashtable<String, String>> capKeys;
	/**
	 * Configuration commands built during an update. They are held here until the device
	 * acknowledges the updating prompt, then moved to outQueue in one step.
	 */
	private ArrayList<WisePadCommand> updateCommands;
	/**
	 * Global EMV settings the device last reported. buildConfigUpdate compares the rebuilt
	 * settings with this table and sends a command only when they differ.
	 */
	private Hashtable<String, String> globalConfig;
	/**
	 * Applications the device reports. Each starts from an EMV report, and its per-application
	 * settings reply is merged in later by AID.
	 */
	private ArrayList<EmvApplication> applications;
	/**
	 * Maps each AID on the device to its zero-based slot number as a hex string. It comes from the
	 * report list and drives both the report requests and slot reuse in buildAppUpdates.
	 */
	private Hashtable<String, String> appIndexMap;
	/**
	 * Set by buildConfigUpdate from the global configuration. It is sent with every
	 * start-transaction command and replaces the card-reported value in contactless host tags.
	 */
	private String terminalCapabilities;
	private String transactionReference;
	/**
	 * Raised by chip failure messages from the device. onRequestCard switches to magstripe, or
	 * terminates, once it reaches three.
	 */
	private volatile int fallbackCount;
	/**
	 * Number of configuration commands queued but not yet acknowledged. Both success handlers
	 * lower it, and configuration finishes successfully only when it reaches zero.
	 */
	private int pendingUpdates;
	/**
	 * Connection-level errors. The reader thread adds framing errors here and closes the
	 * connection whenever the set is non-empty after a read. handleConnectionClosed copies them
	 * into the transaction errors.
	 */
	private Set<AbstractChipDnaMobileErrorCode> errorCodes;
	/**
	 * Bit mask of the card read modes sent with the next start-transaction command. Fall-forward
	 * and magstripe fallback overwrite it for the retry.
	 */
	private volatile int cardMode;
	/**
	 * Device transaction code set from the transaction type in startTransaction.
	 */
	private volatile int transactionCommand;
	/**
	 * How the card was presented. processOnlineResult uses it to decide whether the host answer
	 * goes back to the device or into magstripe processing.
	 */
	private volatile WisePadConsts.WisePadCardStatus cardStatus;
	/**
	 * Fields from a swiped card. The KSN entry is read again when building the online request and
	 * the completion for magstripe transactions.
	 */
	private Hashtable<WisePadConsts.WisePadCardData, ArrayList<Integer>> cardDataMap;
	/**
	 * Shared work queue of commands and actions. Handlers, external calls and the reader thread
	 * append to it, and the processing thread takes items from the front in order. Vector makes
	 * each single call synchronized.
	 */
	private volatile Vector<Object> outQueue;
	/**
	 * Packets of one multi-packet message collected by the reader thread. Reassembly of the final
	 * packet sets it to null.
	 */
	private ArrayList<ArrayList<Integer>> multiPacketBuffer;
	/**
	 * The command most recently written to the port. Reply routing in processQueuedMessage and the
	 * cancel in terminateTransaction both rely on it.
	 */
	private WisePadCommand currentCommand;
	/**
	 * Handoff between the two worker threads. It is replaced on every connection by startThreads.
	 */
	private volatile MessageExchange messageExchange;

	/**
	 * Classification the reader thread gives each framed message: Response answers a command,
	 * Unsolicited is started by the device, and Empty is a five-byte frame that ends a wait
	 * without being handled.
	 */
	enum MessageType {
		MessageTypeEmpty,
		MessageTypeResponse,
		MessageTypeUnsolicited,
		MessageNotReceived
	}

	/**
	 * setState acts on StartingTransaction, Idle and Close itself. The other states are only read
	 * by handlers to decide how replies, cancels, terminations and disconnects are treated.
	 */
	enum WisePadState {
		State_InitialisingComms,
		State_Idle,
		State_Close,
		State_GettingCardDetails,
		State_DisplayingPrompt,
		State_TransactionDataRecieved,
		State_ProcessingTransaction,
		State_SignatureVerification,
		State_PrintingReceipt,
		State_StartingTransaction,
		State_EMVFallback,
		State_FallForward,
		State_NoCardDetails,
		State_NonPinCVM,
		State_Configuration,
		State_PinEntry,
		State_DataToServer,
		State_SignatureCapture
	}

	/**
	 * Names that DeviceNames rejects fail construction with a no-device error before anything is
	 * stored in the device status.
	 */
	WisePad(String sPinPadName, Context context) throws PaymentDeviceException {
		super(sPinPadName, context);
		if(!DeviceNames.isValid(sPinPadName)) {
			throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
		} else {
			deviceStatus.setDeviceName(sPinPadName);
		}
	}

	/**
	 * Connecting is asynchronous. The listener creates fresh error sets and a fresh queue before
	 * starting the threads, so each connection starts clean. The InitialiseComms action then
	 * begins the handshake: init session, init Bluetooth, then the connection result.
	 */
	@Override
	protected void openConnection() throws PaymentDeviceException {
		this.port = new DevicePort(this.connectionTarget, new PortConnectionListener() {
			@Override
			public void onConnectionResult(boolean connected) {
				Timber.i("port connected", new Object[0]);
				if(connected) {
					WisePad.this.errorCodes = new HashSet();
					WisePad.this.outQueue = new Vector();
					WisePad.this.transactionErrors = new HashSet();
					WisePad.this.startThreads();
					WisePad.this.enqueue(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionInitialiseComms));
				} else {
					WisePad.this.notifyConnectionResult(false, PaymentDeviceErrorCode.ConnectionFailed);
				}

			}

			@Override
			public void onDisconnected() {
				Timber.i("port disconnected", new Object[0]);
				WisePad.this.handleConnectionClosed();
			}
		});
	}

	/**
	 * Runs both on a real disconnect and from close(). Errors gathered on this connection are
	 * carried into the transaction result, and a closed-connection code is used when there are
	 * none.
	 */
	private void handleConnectionClosed() {
		// Threads blocked waiting for a merchant decision are released first, so their flows can
		// see the connection loss instead of waiting forever.
		this.releaseWaitingThreads();
		if(this.errorCodes.size() > 0) {
			this.transactionErrors.addAll(this.errorCodes);
		} else {
			this.errorCodes.add(TransactionErrorCode.PinpadConnectionClosed);
			this.transactionErrors.add(TransactionErrorCode.PinpadConnectionClosed);
		}

		// If a contactless decline already forced fall-forward and the follow-up read never
		// produced tags, the earlier contactless tags become the result.
		if(this.state == WisePadState.State_StartingTransaction && this.fallForwardTags.size() > 0 || (this.iccTags == null || this.iccTags.size() == 0) && this.fallForwardTags != null && this.fallForwardTags.size() > 0) {
			this.iccTags = this.fallForwardTags;
			this.interfaceType = this.fallForwardInterface;
			this.finishTransaction();
			return;
		}

		// A print in progress is reported to its callback as failed. The state checks below still
		// run.
		if(this.state == WisePadState.State_PrintingReceipt && this.transactionCallback != null) {
			this.transactionCallback.onResult(false, TransactionErrorCode.PinpadConnectionClosed);
		}

		// Without an active transaction, the errors are only recorded as one comma-separated
		// string with a trailing comma, for example "A,B,".
		if(this.state == WisePadState.State_Idle || this.state == WisePadState.State_Close || this.state == WisePadState.State_SignatureCapture) {
			StringBuilder errors = new StringBuilder();
			Iterator iterator = this.errorCodes.iterator();

			while(iterator.hasNext()) {
				AbstractChipDnaMobileErrorCode errorCode = (AbstractChipDnaMobileErrorCode)iterator.next();
				errors.append(errorCode.getErrorString()).append(",");
			}

			deviceStatus.setErrorDetails(errors.toString());
		} else if(this.iccTags != null && this.iccTags.size() != 0 || this.track2 != null) {
			this.flags.approved = false;
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionVoidTransaction));
		} else if(this.state != WisePadState.State_Configuration && this.state != WisePadState.State_InitialisingComms) {
			this.finishWithErrors(this.transactionErrors);
		} else {
			StringBuilder errors = new StringBuilder();
			Iterator iterator = this.errorCodes.iterator();

			while(iterator.hasNext()) {
				AbstractChipDnaMobileErrorCode errorCode = (AbstractChipDnaMobileErrorCode)iterator.next();
				errors.append(errorCode.getErrorString()).append(",");
			}

			deviceStatus.setErrorDetails(errors.toString());
		}

		this.notifyDisconnected();
		// The error set is replaced so the next connection starts clean.
		this.errorCodes = new HashSet();
	}

	@Override
	protected void checkConfiguration() throws ConfigurationException {
		// Each check starts the reconciliation collections empty. The device-info tags in
		// configTags are kept.
		if(!this.isConnected()) {
			throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
		} else {
			this.configuration = properties.getTerminalConfiguration();
			this.capKeys = new ArrayList();
			this.applications = new ArrayList();
			this.globalConfig = new Hashtable();
			this.appIndexMap = new Hashtable();
			// The flow continues through the CheckingConfig prompt result, CheckConfiguration, the
			// CA key list pages, the global settings, the report list and per-application
			// requests, and ends with UpdateConfiguration.
			this.enqueue(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionStartingConfiguration));
		}
	}

	@Override
	protected void requestDeviceInfo() throws PaymentDeviceException {
		// The reply reaches onRequestDeviceInfo, which fills the device status and reports
		// configuration success through finishConfiguration.
		this.enqueue(WisePadCommandFactory.createRequestDeviceInfo());
	}

	/**
	 * Success needs both no outstanding updates and no error. Anything else is reported as a
	 * failure and closes the connection.
	 */
	private void finishConfiguration(boolean sendEvent, AbstractChipDnaMobileErrorCode errorCode) {
		// On success the Completed prompt is shown for two seconds and the state returns to Idle
		// through a queued action.
		if(this.pendingUpdates == 0 && errorCode == null) {
			this.showPromptDirect(WisePadConsts.WisePadPrompt.Completed.getText(), WisePadConsts.WisePadDisplayType.Normal, 2);
			this.notifyConfigurationResult(sendEvent, errorCode);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
		} else {
			if(errorCode != null) {
				this.notifyConfigurationResult(sendEvent, errorCode);
			} else {
				this.notifyConfigurationResult(sendEvent, TransactionErrorCode.ConfigurationError);
			}

			// close runs handleConnectionClosed while the state is still Configuration, so the
			// errors end up in the device status details rather than a transaction result.
			this.close();
		}
	}

	/**
	 * Needs terminal capabilities and floor limit globally. Each contact application needs the
	 * three TAC tags, and each contactless application needs the three contactless limits. Some
	 * schemes also need the contactless action codes. Terminal capabilities must not be set per
	 * application, and every value must be an even number of hex digits, i.e. whole bytes.
	 */
	private boolean isConfigurationValid() {
		Hashtable config = this.configuration.globalTags;
		// Global keys are looked up in upper case, while application tags are looked up exactly as
		// the constants give them.
		if(config.containsKey(WisePadConsts.WisePadTag.TerminalCapabilities.getTag().toUpperCase()) && config.containsKey(WisePadConsts.WisePadConfigAppTag.TerminalFloorLimit.getTag().toUpperCase())) {
			for(InterfaceConfiguration interfaceConfig : this.configuration.interfaceConfigurations) {
				for(EmvApplication app : interfaceConfig.getApplications()) {
					HashMap tags = app.getTags();
					// Only contact and contactless applications have required tags. Applications
					// on other interfaces still get the capability and length checks below.
					if(interfaceConfig.getInterfaceType() == PinPad.InterfaceType.ContactEMV) {
						if(!tags.containsKey(WisePadConsts.WisePadConfigAppTag.TACDefault.getTag()) || !tags.containsKey(WisePadConsts.WisePadConfigAppTag.TACDenial.getTag()) || !tags.containsKey(WisePadConsts.WisePadConfigAppTag.TACOnline.getTag())) {
							return false;
						}
					} else if(interfaceConfig.getInterfaceType() == PinPad.InterfaceType.ContactlessEMV) {
						if((app.getAid().toUpperCase().contains(CardSchemeID.MasterCard.getRid()) || app.getAid().toUpperCase().contains(CardSchemeID.Maestro.getRid()) || app.getAid().toUpperCase().contains(CardSchemeID.Amex.getRid()))
								&& (!tags.containsKey(WisePadConsts.WisePadConfigAppTag.ContactlessActionCodeDefault.getTag()) || !tags.containsKey(WisePadConsts.WisePadConfigAppTag.ContactlessActionCodeDenial.getTag()) || !tags.containsKey(WisePadConsts.WisePadConfigAppTag.ContactlessActionCodeOnline.getTag()))) {
							return false;
						}

						if(!tags.containsKey(WisePadConsts.WisePadConfigAppTag.ContactlessFloorLimit.getTag()) || !tags.containsKey(WisePadConsts.WisePadConfigAppTag.ContactlessTXNLimit.getTag()) || !tags.containsKey(WisePadConsts.WisePadConfigAppTag.ContactlessCVMRequiredLimit.getTag())) {
							return false;
						}
					}

					if(tags.containsKey(WisePadConsts.WisePadTag.TerminalCapabilities.getTag())) {
						return false;
					}

					// A value such as "9F1" with three characters fails the whole configuration.
					for(String key : (Set<String>) tags.keySet()) {
						if(((String)tags.get(key)).length() % 2 != 0) {
							return false;
						}
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Copies global values for application-level tags into each application that does not set
	 * them, so per-application values always take precedence.
	 */
	private void propagateConfigTags() {
		Iterator interfaceIterator = this.configuration.interfaceConfigurations.iterator();
		while(interfaceIterator.hasNext()) {
			InterfaceConfiguration interfaceConfig = (InterfaceConfiguration)interfaceIterator.next();
			// Any interface configuration is handled the same way, so applications on every
			// interface inherit the same global values.
			Hashtable cfg = this.configuration.globalTags;
			Iterator keyIterator = cfg.keySet().iterator();

			while(keyIterator.hasNext()) {
				Object key = keyIterator.next();
				// Only keys listed in APPLICATION_TAGS are copied. The rest remain global and are
				// handled by buildConfigUpdate.
				if(WisePadConsts.APPLICATION_TAGS.contains(key)) {
					Iterator appIterator = interfaceConfig.getApplications().iterator();

					while(appIterator.hasNext()) {
						EmvApplication app = (EmvApplication)appIterator.next();
						if(app.getTag((String)key) == null) {
							app.setTag((String)key, (String)cfg.get(key));
						}
					}
				}
			}
		}

	}

	/**
	 * Builds at most one global settings command, and only when the result differs from what the
	 * device reported.
	 */
	private void buildConfigUpdate() {
		// Working on a copy leaves the configuration's own global table untouched while keys are
		// read.
		this.configCopy = new Hashtable(this.configuration.globalTags);
		Hashtable auxConfig = new Hashtable();
		Iterator tagIterator = this.configCopy.keySet().iterator();

		while(tagIterator.hasNext()) {
			String tag = (String)tagIterator.next();
			// Terminal capabilities are kept in a field rather than sent in the settings command,
			// because every start-transaction command carries them.
			if(tag.equalsIgnoreCase(WisePadConsts.WisePadTag.TerminalCapabilities.getTag())) {
				this.terminalCapabilities = (String)this.configCopy.get(WisePadConsts.WisePadTag.TerminalCapabilities.getTag().toUpperCase());
			} else if(WisePadConsts.GLOBAL_CONFIG_TAGS.contains(tag.toLowerCase())) {
				auxConfig.put(tag.toLowerCase(), this.configCopy.get(tag));
			}
		}

		// With no terminal capabilities, configuration is reported as failed. Execution still
		// continues, so the remaining settings are built anyway.
		if(this.terminalCapabilities == null) {
			this.finishConfiguration(false, ConfigurationErrorCode.FailedParsingConfigurationFile);
			this.setState(WisePadState.State_Idle);
		}

		if(properties.getCurrency() != null) {
			// The numeric currency and country codes are left-padded with zeros to four digits,
			// for example 826 becomes "0826".
			auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalCurrencyCode.getTag(), String.format("%1$4s", new Object[]{properties.getCurrency().getNumericCode()}).replace(' ', '0'));
			auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalCurrencyExponent.getTag(), String.format("%02d", new Object[]{Integer.valueOf(properties.getCurrency().getExponent())}));
		} else {
			// With no currency configured, the device's own values are reused so they do not count
			// as a change.
			auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalCurrencyCode.getTag(), this.globalConfig.get(WisePadConsts.WisePadGlobalConfigTag.TerminalCurrencyCode.getTag()));
			auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalCurrencyExponent.getTag(), this.globalConfig.get(WisePadConsts.WisePadGlobalConfigTag.TerminalCurrencyExponent.getTag()));
		}

		auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalCountryCode.getTag(), String.format("%1$4s", new Object[]{properties.getCountryCode()}).replace(' ', '0'));
		// The merchant name and location is hex-encoded and lower-cased. The terminal ID is
		// hex-encoded with its case unchanged.
		auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalMerchantNameAndLocation.getTag(), TlvUtils.stringToHex(properties.getMerchantNameAndLocation()).toLowerCase());
		auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalIdentification.getTag(), TlvUtils.stringToHex(properties.getTerminalId()));
		// The merchant identifier is always sent as thirty zero characters.
		auxConfig.put(WisePadConsts.WisePadGlobalConfigTag.TerminalMerchantIdentifier.getTag(), String.format("%1$30s", new Object[]{"0"}).replace(' ', '0'));
		ArrayList apps = new ArrayList();
		Iterator interfaceIterator = this.configuration.interfaceConfigurations.iterator();

		while(interfaceIterator.hasNext()) {
			InterfaceConfiguration interfaceConfig = (InterfaceConfiguration)interfaceIterator.next();
			apps.addAll(interfaceConfig.getApplications());
		}

		// Global tags collected from the applications are added last, so they override the same
		// keys set above.
		auxConfig.putAll(WisePadUtils.collectGlobalTags(apps));
		// Hashtable equality compares every key and value, so any single difference, including an
		// extra or missing key, causes one full settings command.
		if(!auxConfig.equals(this.globalConfig)) {
			// tags the device holds but the new configuration lacks are overwritten with filler
			for(String tag : this.globalConfig.keySet()) {
				if(!auxConfig.containsKey(tag)) {
					// The filler matches the stored value's length, for example a 4 character
					// value becomes "ffff".
					String filler = String.format("%1$-" + this.globalConfig.get(tag).length() + "s", new Object[]{""}).replace(' ', 'f');
					auxConfig.put(tag.toLowerCase(), filler);
				}
			}

			this.updateCommands.add(WisePadCommandFactory.createSetEmvSetting(auxConfig));
			++this.pendingUpdates;
		}

	}

	/**
	 * Works out which application slots to clear, which to fill, and the CA key changes. Every
	 * command queued here raises pendingUpdates, and each successful reply lowers it.
	 */
	private void buildAppUpdates() {
		int amexAppIndex = 0;
		ArrayList supportedApps = new ArrayList();
		// Only the schemes the merchant accepts for card payments in the configured currency are
		// used to filter applications.
		ArrayList merchantSchemes = properties.getPaymentMethodSettings().forMethod(PaymentMethod.Card, properties.getCurrency()).cardSchemes;
		ArrayList configuredApps = new ArrayList();

		for (InterfaceConfiguration interfaceConfig : configuration.interfaceConfigurations) {
			configuredApps.addAll(interfaceConfig.getApplications());
		}

		// An application is added once for every merchant scheme it matches, so the same object
		// can appear more than once. Those copies are merged below.
		for (EmvApplication app : (ArrayList<EmvApplication>) configuredApps) {
			for (MerchantCardScheme scheme : (ArrayList<MerchantCardScheme>) merchantSchemes) {
				CardSchemeID schemeID = CardSchemeID.fromAid(app.getAid().toUpperCase());
				if (schemeID != null && schemeID.matches(scheme.getSchemeId())) {
					String terminalFloorLimit = null;
					// A per-application floor limit is used as given. Either way the value is
					// padded to eight characters below.
					if (app.getTags().containsKey(WisePadConsts.WisePadConfigAppTag.TerminalFloorLimit.getTag())) {
						terminalFloorLimit = (String) app.getTags().get(WisePadConsts.WisePadConfigAppTag.TerminalFloorLimit.getTag());
					} else {
						// With no per-application floor limit, the global decimal value is
						// converted to hex, for example "5000" becomes "1388", then zero-padded to
						// eight digits.
						terminalFloorLimit = Integer.toHexString(Integer.parseInt(this.configCopy.get(WisePadConsts.WisePadConfigAppTag.TerminalFloorLimit.getTag().toUpperCase())));
					}

					// For example, "1388" becomes "00001388".
					app.setTag(WisePadConsts.WisePadConfigAppTag.TerminalFloorLimit.getTag(), String.format("%1$8s", new Object[]{terminalFloorLimit}).replace(' ', '0'));
					supportedApps.add(app);
				}
			}
		}

		ArrayList uniqueApps = new ArrayList();

		// Each position absorbs at most one later entry with the same AID per pass because of the
		// break. A third copy stays until its own position is reached.
		for (int appPosition = 0; appPosition < supportedApps.size(); ++appPosition) {
			EmvApplication app = (EmvApplication) supportedApps.get(appPosition);
			int otherPosition = appPosition + 1;

			// merge a later duplicate of the same AID into this application
			while (otherPosition < supportedApps.size()) {
				EmvApplication other = (EmvApplication) supportedApps.get(otherPosition);
				if (app.getAid().equalsIgnoreCase(other.getAid())) {
					// An identical duplicate is dropped. Otherwise the later entry's tags
					// overwrite the earlier one's before it is removed.
					if (app.equals(other)) {
						supportedApps.remove(otherPosition);
					} else {
						for (Map.Entry entry : (Set<Map.Entry>) other.getTags().entrySet()) {
							app.setTag((String) entry.getKey(), (String) entry.getValue());
						}

						supportedApps.remove(otherPosition);
					}
					break;
				}

				++otherPosition;
			}

			for (String excludedTag : WisePadConsts.MASTERCARD_REMOVED_TAGS) {
				// The listed tags are removed for the two AIDs named here. Other applications keep
				// them.
				if ((app.getAid().equalsIgnoreCase("A0000000041010") || app.getAid().equalsIgnoreCase("A0000000043060")) && app.getTags().containsKey(excludedTag)) {
					app.getTags().remove(excludedTag);
				}
			}

			uniqueApps.add(app);
		}

		// Every unique application starts as a candidate to send. Those already stored unchanged
		// on the device are removed below.
		ArrayList appsToAdd = new ArrayList<>(uniqueApps);
		ArrayList appsToClear = new ArrayList();
		// The device has eleven application slots. Slot n is sent as index n+1 in eight hex
		// digits, for example slot 0 becomes "00000001".
		boolean[] freeSlots = new boolean[11];

		for (int slot = 0; slot < 11; ++slot) {
			freeSlots[slot] = true;
		}

		// Each application on the device either keeps its slot, when an identical required
		// application exists, or is blanked or replaced.
		for (EmvApplication deviceApp : this.applications) {
			boolean needsClearing = true;

			for (EmvApplication supportedApp : (ArrayList<EmvApplication>) supportedApps) {
				// An application already on the device with identical tags keeps its slot and is
				// not resent.
				if (deviceApp.getAid().equals(supportedApp.getAid()) && deviceApp.getTags().equals(supportedApp.getTags()) && this.appIndexMap.containsKey(deviceApp.getAid())) {
					// The stored hex slot is the array index, for example "0a" reserves
					// freeSlots[10].
					freeSlots[(int) Long.parseLong(this.appIndexMap.get(deviceApp.getAid()), 16)] = false;
					appsToAdd.remove(supportedApp);
					needsClearing = false;
					break;
				}
			}

			if (needsClearing) {
				// Unused device applications are overwritten with a blank application. Limit tags
				// are filled with 9s and all other tags with f's, each keeping the stored value's
				// length.
				EmvApplication blankApp = new EmvApplication("ffffffffffffff", "ffff");

				for (String tag : deviceApp.getTags().keySet()) {
					// The 9f01 tag is left out of the blank application.
					if (!tag.equals("9f01")) {
						String filler;
						if (!tag.equalsIgnoreCase(WisePadConsts.WisePadConfigAppTag.ContactlessFloorLimit.getTag()) && !tag.equalsIgnoreCase(WisePadConsts.WisePadConfigAppTag.ContactlessTXNLimit.getTag()) && !tag.equalsIgnoreCase(WisePadConsts.WisePadConfigAppTag.ContactlessTXNLimitOnDeviceCVM.getTag()) && !tag.equalsIgnoreCase(WisePadConsts.WisePadConfigAppTag.ContactlessCVMRequiredLimit.getTag())) {
							filler = String.format("%1$-" + deviceApp.getTag(tag).length() + "s", new Object[]{""}).replace(' ', 'f');
						} else {
							filler = String.format("%1$-" + deviceApp.getTag(tag).length() + "s", new Object[]{""}).replace(' ', '9');
						}

						// df25 gets a fixed filler whatever length the stored value has.
						if (tag.equalsIgnoreCase("df25")) {
							filler = "999999999999";
						}
						// Tags WisePadUtils marks as excluded are left off the blank application.
						if (!WisePadUtils.isExcludedTag(tag)) {
							blankApp.setTag(tag, filler);
						}
					}
				}

				// The slot of this application is reserved rather than blanked, and the
				// replacement below reuses it.
				if (deviceApp.getAid().equalsIgnoreCase("A00000002501")) {
					amexAppIndex = (int) Long.parseLong(this.appIndexMap.get(deviceApp.getAid()), 16);
					freeSlots[amexAppIndex] = false;
					continue;
				}

				// For example, stored slot "02" is parsed as 2 and the blank entry is sent with
				// index "00000003".
				int slot = (int) Long.parseLong(this.appIndexMap.get(deviceApp.getAid()), 16);
				blankApp.setTag(WisePadConsts.WisePadTag.AppIndex.getTag(), String.format("%1$8s", new Object[]{Integer.toHexString(slot + 1)}).replace(' ', '0'));
				appsToClear.add(blankApp);
			}
		}

		// Blank entries are sent before new applications, so a slot is cleared before any new
		// application could be written into it.
		for (EmvApplication appToClear : (ArrayList<EmvApplication>) appsToClear) {
			// Blank entries without a slot index are skipped and never counted as pending.
			if (appToClear.getTag(WisePadConsts.WisePadTag.AppIndex.getTag()) != null) {
				++this.pendingUpdates;
				this.updateCommands.add(WisePadCommandFactory.createSetAppSetting(appToClear));
			}
		}

		for (EmvApplication appToAdd : (ArrayList<EmvApplication>) appsToAdd) {
			// This AID goes into the slot recorded above and gets the zero-amount flag "01". When
			// it was not already on the device, amexAppIndex is still 0 and it is sent with index
			// "00000001".
			if (appToAdd.getAid().equalsIgnoreCase("A00000002501")) {
				appToAdd.setTag(WisePadConsts.WisePadConfigAppTag.ZeroAmountAllowedFlag.getTag(), "01");
				appToAdd.setTag(WisePadConsts.WisePadTag.AppIndex.getTag(), String.format("%08x", new Object[]{Integer.valueOf(amexAppIndex + 1)}));
				++this.pendingUpdates;
				this.updateCommands.add(WisePadCommandFactory.createSetAppSetting(appToAdd));
				continue;
			}

			// New applications take the lowest free slot. When all eleven are taken, the
			// application is silently not sent.
			for (int slot = 0; slot < 11; ++slot) {
				if (freeSlots[slot]) {
					++this.pendingUpdates;
					appToAdd.setTag(WisePadConsts.WisePadTag.AppIndex.getTag(), String.format("%08x", new Object[]{Integer.valueOf(slot + 1)}));
					freeSlots[slot] = false;
					this.updateCommands.add(WisePadCommandFactory.createSetAppSetting(appToAdd));
					break;
				}
			}
		}

		// CA key changes are limited to keys for the unique applications kept here.
		this.buildCapKeyUpdates(uniqueApps);
	}

	/**
	 * The device has fifty CA key locations. Keys already present with the same RID and index keep
	 * their location, keys no longer needed are overwritten with a placeholder key in place, and
	 * missing keys fill the lowest free locations.
	 */
	private void buildCapKeyUpdates(ArrayList<EmvApplication> aiAIDList) {
		// Only keys relevant to the applications being loaded are required.
		ArrayList cFCAPKList = WisePadUtils.filterCaPublicKeys(properties.getCaPublicKeyStore().getAllCAPublicKeys(), aiAIDList);
		// This list starts with every required key. Keys found unchanged on the device are taken
		// out, and what is left is written into free locations.
		ArrayList capKeysToRemove = new ArrayList(cFCAPKList);
		ArrayList capKeysToAdd = new ArrayList();
		boolean[] keyLocationsAvailable = new boolean[50];

		for(int location = 0; location < keyLocationsAvailable.length; ++location) {
			keyLocationsAvailable[location] = true;
		}

		Iterator keyIterator = this.capKeys.iterator();

		while(keyIterator.hasNext()) {
			Hashtable aCaPKeyInDevice = (Hashtable)keyIterator.next();
			// A device key without a matching required key is overwritten with a placeholder.
			boolean keyNeedsToBeAdded = true;
			Iterator requiredKeyIterator = cFCAPKList.iterator();

			while(requiredKeyIterator.hasNext()) {
				Hashtable requiredKey = (Hashtable)requiredKeyIterator.next();
				// The required key index is zero-padded to eight characters before comparing, for
				// example "9" becomes "00000009".
				if(((String)requiredKey.get(WisePadConsts.WisePadTag.RID.getTag())).equalsIgnoreCase((String)aCaPKeyInDevice.get(WisePadConsts.WisePadTag.RID.getTag())) && String.format("%1$8s", new Object[]{requiredKey.get(WisePadConsts.WisePadTag.CAPKeyIndex.getTag())}).replace(' ', '0').equalsIgnoreCase((String)aCaPKeyInDevice.get(WisePadConsts.WisePadTag.CAPKeyIndex.getTag()))) {
					// Matched keys keep their current location, which is marked used so new keys
					// go elsewhere.
					keyLocationsAvailable[(int)Long.parseLong((String)aCaPKeyInDevice.get(WisePadConsts.WisePadTag.CAPKeyLocation.getTag()), 16)] = false;
					capKeysToRemove.remove(requiredKey);
					keyNeedsToBeAdded = false;
					break;
				}
			}

			if(keyNeedsToBeAdded) {
				Hashtable capKeyTobeAdded = new Hashtable();
				// The placeholder goes into the device key's own location, but that location is
				// left marked available, so a required key queued later may be written over it.
				int keyLocation = (int)Long.parseLong((String)aCaPKeyInDevice.get(WisePadConsts.WisePadTag.CAPKeyLocation.getTag()), 16);
				// Locations are written as two hex digits, for example location 10 becomes "0a".
				capKeyTobeAdded.put(WisePadConsts.WisePadTag.CAPKeyLocation.getTag(), String.format("%1$2s", new Object[]{Integer.toHexString(keyLocation)}).replace(' ', '0'));
				capKeyTobeAdded.put(WisePadConsts.WisePadTag.RID.getTag(), "ffffffffff");
				capKeyTobeAdded.put(WisePadConsts.WisePadTag.CAPKeyIndex.getTag(), "01");
				capKeyTobeAdded.put(WisePadConsts.WisePadTag.CAPKeyModulus.getTag(), "ffff");
				capKeyTobeAdded.put(WisePadConsts.WisePadTag.CAPKeyExponent.getTag(), "03");
				capKeyTobeAdded.put(WisePadConsts.WisePadTag.CAPKeySize.getTag(), "0010");
				capKeyTobeAdded.put(WisePadConsts.WisePadTag.CAPKeyChecksum.getTag(), "91CA230486E4F146DD4B57437A3F4C7770DCE478");
				capKeysToAdd.add(capKeyTobeAdded);
			}
		}

		// Placeholder writes are queued before the new keys, so a new key assigned to the same
		// location is written last.
		keyIterator = capKeysToAdd.iterator();

		while(keyIterator.hasNext()) {
			Hashtable keyToAdd = (Hashtable)keyIterator.next();
			++this.pendingUpdates;
			this.updateCommands.add(WisePadCommandFactory.createSetCapk(keyToAdd));
		}

		keyIterator = capKeysToRemove.iterator();

		while(keyIterator.hasNext()) {
			Hashtable keyToStore = (Hashtable)keyIterator.next();

			// When all fifty locations are used, further keys are dropped without an error.
			for(int location = 0; location < 50; ++location) {
				if(keyLocationsAvailable[location]) {
					++this.pendingUpdates;
					keyToStore.put(WisePadConsts.WisePadTag.CAPKeyLocation.getTag(), String.format("%1$2s", new Object[]{Integer.toHexString(location)}).replace(' ', '0'));
					keyLocationsAvailable[location] = false;
					this.updateCommands.add(WisePadCommandFactory.createSetCapk(keyToStore));
					break;
				}
			}
		}

	}

	@Override
	protected void startTransaction(String amount, final ChipDnaMobileAmountTypeEnum amountType, String customApplicationReference, TransactionTypeEnum transactionType, ChipDnaMobileProperties properties) throws ConfigurationException {
		// A prompt still on the device is cancelled first so the transaction can take over the
		// display.
		if(this.state == WisePadState.State_DisplayingPrompt || this.currentPrompt != null) {
			this.enqueue(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandDisplayPromptOnDevice));
		}

		this.properties = properties;
		this.authoriser = new OnlineAuthoriser(this.properties);
		this.currency = this.properties.getCurrency();
		this.transactionType = transactionType;
		this.transactionDate = new Date();
		this.amountType = amountType;
		this.transactionReference = customApplicationReference;
		// Parsed as int, so amounts above Integer.MAX_VALUE throw before the transaction starts.
		this.amount = (long)Integer.parseInt(amount);
		// Tags and extended properties start empty for every transaction, which later checks use
		// to tell whether card data has arrived.
		this.iccTags = new ArrayList();
		this.extendedProperties = new ArrayList();
		// Other transaction types leave transactionCommand at its previous value.
		if(this.transactionType == TransactionTypeEnum.SALE) {
			this.transactionCommand = 4;
		} else if(this.transactionType == TransactionTypeEnum.REFUND) {
			this.transactionCommand = 20;
		}

		// The bits come from the card mode masks. Disabling all three modes leaves 0.
		int cardModeBitMask = 0;
		if(this.properties.isMagstripeEnabled()) {
			cardModeBitMask += WisePadConsts.WisePadCardMode.MSR.getMask();
		}

		if(this.properties.isContactEnabled()) {
			cardModeBitMask += WisePadConsts.WisePadCardMode.ICC.getMask();
		}

		if(this.properties.isContactlessEnabled()) {
			cardModeBitMask += WisePadConsts.WisePadCardMode.NFC.getMask();
		}

		this.cardMode = cardModeBitMask;
		// enqueue wakes the processing thread. Calls from outside that thread need the signal to
		// be picked up promptly.
		this.enqueue(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionStartingTransaction));
	}

	@Override
	protected void resetTransaction() {
		super.resetTransaction();
		this.amount = 0L;
		this.cashbackAmount = 0L;
		this.fallbackCount = 0;
		this.pleaseWait = false;
	}

	/**
	 * Runs on the processing thread for each action taken from outQueue. Most cases change the
	 * state and queue the next command or action, so the flow continues through the same queue.
	 */
	private void handleAction(WisePadAction action) {
		switch(action.getActionType()) {
		case WisePadActionInitialiseComms:
			this.setState(WisePadState.State_InitialisingComms);
			this.outQueue.add(WisePadCommandFactory.createInitSession());
			break;
		// The state is set only when it changes, so a repeated Idle action does not clear work
		// queued while already idle.
		case WisePadActionIdle:
			if(this.state != WisePadState.State_Idle) {
				this.setState(WisePadState.State_Idle);
			}
			break;
		case WisePadActionStartingConfiguration:
			this.setState(WisePadState.State_Configuration);
			// The parallel prompt's result, routed by its text in onDisplayPromptResult, queues
			// CheckConfiguration.
			this.showPrompt(WisePadConsts.WisePadPrompt.CheckingConfig.getText(), WisePadConsts.WisePadDisplayType.Parallel, 0);
			break;
		case WisePadActionCheckConfiguration:
			if(!this.configTags.containsKey("df07") || !this.configTags.containsKey("df06")) {
				this.finishConfiguration(false, ConfigurationErrorCode.KeysNotLoaded);
				return;
			}

			if(!this.isConfigurationValid()) {
				this.finishConfiguration(false, TransactionErrorCode.TerminalConfigurationError);
				return;
			}

			this.propagateConfigTags();
			// The first CA key page is requested from "00". onCapkListResponse asks for a second
			// page from "19", which read as hex is 25, the size of a full page.
			this.outQueue.add(WisePadCommandFactory.createRequestCapkList("00"));
			break;
		case WisePadActionUpdateConfiguration:
			this.onConfigurationUpdateStarted();
			// Update commands are only built here. They go out when the device acknowledges the
			// Updating prompt.
			this.updateCommands = new ArrayList();
			this.buildConfigUpdate();
			this.buildAppUpdates();
			// When nothing differs from the device, configuration finishes at once without showing
			// the Updating prompt.
			if(this.pendingUpdates == 0) {
				this.finishConfiguration(true, (AbstractChipDnaMobileErrorCode) null);
			} else {
				this.showPrompt(WisePadConsts.WisePadPrompt.Updating.getText(), WisePadConsts.WisePadDisplayType.Parallel, 1);
			}
			break;
		case WisePadActionStartingTransaction:
			this.setState(WisePadState.State_StartingTransaction);
			// Gratuity asks the device to confirm the amount first. Amount confirmation alone uses
			// a selection prompt with a 120 second timeout. Otherwise card entry starts directly.
			if(this.isGratuityRequired()) {
				this.sendTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);
				this.outQueue.add(WisePadCommandFactory.createConfirmAmount(this.amount, this.cashbackAmount, this.currency));
			} else if(this.isAmountConfirmationRequired()) {
				this.showPrompt(WisePadConsts.WisePadPrompt.AmountConfirm.getText(), WisePadConsts.WisePadDisplayType.Selection, 120);
			} else {
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionPromptForCard));
			}
			break;
		case WisePadActionPromptForCard:
			if(this.transactionType == TransactionTypeEnum.REFUND && this.properties.isRefundCvmOverrideEnabled()) {
				// Refunds with the CVM override replace the second byte of terminal capabilities
				// with 0x28, for example "E0F8C8" becomes "E028C8".
				String refundCapabilities = this.terminalCapabilities.substring(0, 2) + "28" + this.terminalCapabilities.substring(4, this.terminalCapabilities.length());
				this.outQueue.add(WisePadCommandFactory.createStartTransaction(true, this.amount + this.gratuityAmount, this.cashbackAmount, this.currency, this.transactionCommand, this.cardMode, refundCapabilities, this.transactionDate));
			} else {
				// The device is sent the base amount plus the gratuity as one total, with cashback
				// separately.
				this.outQueue.add(WisePadCommandFactory.createStartTransaction(true, this.amount + this.gratuityAmount, this.cashbackAmount, this.currency, this.transactionCommand, this.cardMode, this.terminalCapabilities, this.transactionDate));
			}
			break;
		case WisePadActionDisplayPrompt:
			this.setState(WisePadState.State_DisplayingPrompt);
			break;
		case WisePadActionTerminate:
			// The queue is emptied so nothing queued earlier in the flow is sent after the
			// terminate.
			this.outQueue.removeAllElements();
			// Same fall-forward recovery as on disconnect: a terminate after a contactless
			// fall-forward that produced no new tags completes with the original contactless tags.
			if(this.state == WisePadState.State_StartingTransaction && this.fallForwardTags.size() > 0 || (this.iccTags == null || this.iccTags.size() == 0) && this.fallForwardTags != null && this.fallForwardTags.size() > 0) {
				this.iccTags = this.fallForwardTags;
				this.interfaceType = this.fallForwardInterface;
				this.finishTransaction();
				return;
			}

			if(this.state == WisePadState.State_Idle) {
				return;
			}

			// Terminating while waiting on the host sends an empty online result so the device can
			// close the card session itself.
			if(this.state == WisePadState.State_DataToServer && deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
				this.outQueue.add(WisePadCommandFactory.createOnlineResult((AuthResponse)null));
				return;
			}

			if(this.state == WisePadState.State_GettingCardDetails) {
				// A card-details request reports failure with the transaction errors and returns
				// to idle.
				this.sendCardDetails(null, null, null, false, this.transactionErrors);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
			} else if((this.iccTags.size() != 0 || this.track2 != null) && this.authResponse != null && this.authResponse.getResult() == OnlineResult.Approved) {
				this.flags.approved = false;
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionVoidTransaction));
			} else if(this.iccTags.size() == 0 && this.track2 == null) {
				this.sendTransactionFinished(null, null, this.transactionErrors);
				if(this.state == WisePadState.State_DisplayingPrompt) {
					this.showPromptDirect(WisePadConsts.WisePadPrompt.Terminated.getText(), WisePadConsts.WisePadDisplayType.Normal, 2);
					this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
				} else {
					this.outQueue.add(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandRequestEnableMSRPinEntryMode));
					this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
				}
			} else {
				// Card data without a host approval finishes declined.
				this.flags.approved = false;
				this.finishTransaction();
			}
			break;
		case WisePadActionProcessMagstripeTransaction:
			this.processMagstripe();
			break;
		case WisePadActionProcessApproval:
			this.processApproval();
			break;
		case WisePadActionProcessDeclined:
			this.processDeclined();
			break;
		case WisePadActionVoidTransaction:
			// Only a host-approved transaction is marked Void. A void completion is sent in every
			// case.
			if(this.getOnlineResult() == OnlineResult.Approved) {
				this.transactionState = TransactionStateEnum.Void;
			}

			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.OnlineVoid);
			break;
		case WisePadActionDataToServer:
			// A signature needed before going online is captured here. If capture fails the
			// transaction is terminated, and a non-magstripe transaction is first put in
			// DataToServer so the terminate sends an empty online result to the device.
			this.updateSignatureRequirement();
			if(this.flags.signatureRequired && this.properties.isSignatureCaptureEnabled() && this.signature == null && !this.captureSignature()) {
				if(this.interfaceType != PinPad.InterfaceType.ContactMag) {
					this.state = WisePadState.State_DataToServer;
				}

				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				return;
			}

			this.processOnlineResult();
			break;
		case WisePadActionProcessDeferredAuth:
			// The deferred decision uses the tags captured for the online request, not whatever
			// iccTags holds now.
			this.iccTags = this.deferredTags;
			this.tryCompleteTransaction();
			if(this.requestDeferredAuth()) {
				this.flags.approved = true;
				this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.DeferredAuth);
			} else {
				this.finishTransaction();
			}
			break;
		case WisePadActionMultiPacketResponse:
			// Acknowledges the most recently buffered packet so the device sends the next one.
			ArrayList ack = WisePadUtils.createMultiPacketAck((ArrayList)this.multiPacketBuffer.get(this.multiPacketBuffer.size() - 1));

			try {
				// A failed acknowledgement ends the connection, because the device would keep
				// waiting for it.
				this.sendUnknownCommand(ack);
			} catch (PortCommsIOException exception) {
				this.errorCodes.add(ChipDnaMobileErrorCode.UnableToSendRequest);
				this.close();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Idle and Close drop all queued work, so a command queued before reaching these states is
	 * lost.
	 */
	private void setState(WisePadState state) {
		// Recording the previous state lets a device prompt return to the flow it interrupted.
		this.previousState = this.state;
		this.state = state;
		switch(state) {
		case State_StartingTransaction:
			this.sendTransactionUpdate(TransactionUpdate.StartingTransaction);
			break;
		case State_Idle:
			Timber.i("Idle State", new Object[0]);
			this.outQueue.removeAllElements();
			break;
		case State_Close:
			this.outQueue.removeAllElements();
			break;
		default:
			break;
		}

	}

	/**
	 * Each connection gets a new exchange and two new worker threads. ProcessMessagesTask exits
	 * once it finds nothing to do, and enqueue calls signal on the exchange.
	 */
	private void startThreads() {
		this.messageExchange = new MessageExchange();
		this.outQueue.clear();
		(new Thread(new ReadDataTask())).start();
		(new Thread(new ProcessMessagesTask())).start();
	}

	private void enqueue(Object item) {
		// The item is added before signalling, so the woken processing thread finds it in the
		// queue.
		this.outQueue.add(item);
		this.messageExchange.signal();
	}

	private void sendCommand(WisePadCommand command) throws PortCommsIOException {
		byte[] com = command.getBytes();
		// Set before writing, so a reply that arrives during the write is routed to this command.
		this.currentCommand = command;
		StringBuilder sb;
		// Commands longer than 220 bytes go out packet by packet, and each packet waits for its
		// own reply before the next is written; if the port closes mid-way the rest is abandoned.
		if(com.length > 220) {
			// Each packet waits for its own reply through waitForResponse, which also handles
			// unsolicited messages that arrive in between.
			ArrayList data = new ArrayList(command.getPackets());

			while(!data.isEmpty()) {
				byte[] aData = (byte[]) data.get(0);
				sb = new StringBuilder();

				for(int position = 0; position < aData.length; ++position) {
					byte packetByte = aData[position];
					sb.append(String.format("%02x", Byte.valueOf(packetByte)));
				}

				String commandName = WisePadUtils.getCommandName(command.getCommandType());
				Timber.i("(Host MultiPacket) >>>> %s", new Object[]{commandName + ": " + (DEBUG_ENABLED?sb.toString():"")});
				this.port.write(aData);
				if(!this.waitForResponse(command.getCommandType())) {
					return;
				}

				data.remove(0);
			}

		} else {
			sb = new StringBuilder();

			for(byte commandByte : com) {
				sb.append(String.format("%02x", Byte.valueOf(commandByte)));
			}

			String commandName = WisePadUtils.getCommandName(command.getCommandType());
			Timber.i("(Host) >>>> %s", new Object[]{commandName + ": " + (DEBUG_ENABLED?sb.toString():"")});
			this.port.write(com);
		}
	}

	/**
	 * Used for raw frames such as multi-packet acknowledgements. currentCommand is not changed, so
	 * later replies still route to the last real command.
	 */
	private void sendUnknownCommand(ArrayList<Integer> data) throws PortCommsIOException {
		byte[] com = new byte[data.size()];
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < data.size(); ++i) {
			com[i] = ((Integer) data.get(i)).byteValue();
			sb.append(String.format("%02x", data.get(i)));
		}

		Timber.i("(Host) >>>> %s", new Object[]{"UnknownCommand: " + (DEBUG_ENABLED?sb.toString():"")});
		this.port.write(com);
	}

	/**
	 * Rebuilds a single frame from stored packets: the headers are stripped, then a new header is
	 * added with a packet byte, a two byte body length and a trailing checksum. With three packets
	 * i ends at 2, so the packet byte is (2<<4)+2 = 0x22.
	 */
	private ArrayList<Integer> assembleMultiPacket(ArrayList<ArrayList<Integer>> data) {
		// Every stored packet contributes its body in arrival order, with its header stripped.
		ArrayList stitched = new ArrayList();

		int i;
		for(i = 0; i < data.size(); ++i) {
			stitched.addAll(WisePadUtils.stripHeader((ArrayList)data.get(i)));
		}

		// After the loop i equals the packet count. Subtracting one gives the last packet number
		// used in the packet byte.
		i = i - 1;
		ArrayList returnValue = new ArrayList();
		returnValue.add(Integer.valueOf(0));
		returnValue.add(Integer.valueOf((i << 4) + i));
		// The body length is sent as two big-endian bytes. For example, a 300-byte body gives
		// "012c", so 0x01 then 0x2c.
		byte[] bytes = TlvUtils.hexToBytes(String.format("%04x", new Object[]{Integer.valueOf(stitched.size())}));
		returnValue.add(Integer.valueOf(bytes[0]));
		returnValue.add(Integer.valueOf(bytes[1]));
		returnValue.addAll(stitched);
		byte[] temp = new byte[returnValue.size()];

		for(int i1 = 0; i1 < returnValue.size(); ++i1) {
			temp[i1] = ((Integer)returnValue.get(i1)).byteValue();
		}

		// The checksum covers the new header and the whole body.
		returnValue.add(Integer.valueOf(WisePadUtils.calculateChecksum(temp)));
		return returnValue;
	}

	private void logReceivedMessage(ArrayList<Integer> message) {
		StringBuilder sb = new StringBuilder();
		Iterator byteIterator = message.iterator();

		while(byteIterator.hasNext()) {
			Integer i = (Integer)byteIterator.next();
			sb.append(String.format("%02x", new Object[]{i}));
		}

		// Bytes 4 and 5 name the response. Frames of five bytes or fewer have no such code and are
		// logged as multi-packet acknowledgements.
		if(message.size() > 5) {
			String responseName = WisePadUtils.getResponseName(new ArrayList(message.subList(4, 6)));
			Timber.i("(Device) <<<< %s", new Object[]{responseName + ": " + (DEBUG_ENABLED?sb.toString():"")});
		} else {
			Timber.i("(Device) <<<< %s", new Object[]{"MultiPacket ACK: " + (DEBUG_ENABLED?sb.toString():"")});
		}

	}

	/**
	 * Blocks until a reply or an empty frame arrives or the port closes. Unsolicited messages that
	 * arrive meanwhile are handled inline and do not end the wait.
	 */
	private boolean waitForResponse(WisePadConsts.WisePadCommandType command) {
		// Returns false only when the connection closed before a reply or empty frame arrived.
		// Callers use that to stop sending.
		boolean isResponseCommand = false;
		while(!isResponseCommand && this.isConnected()) {
			ResponseMessage message = this.messageExchange.receive();
			if(message != null) {
				this.logReceivedMessage(message.data);
				// Any message from the device means it is no longer in its wait state, so
				// terminateTransaction is allowed again.
				this.pleaseWait = false;
				switch(message.type) {
				case MessageTypeResponse:
					isResponseCommand = true;
					// The reply is routed by the command this wait was started for, not by
					// currentCommand.
					this.handleResponse(command, message.data);
					break;
				case MessageTypeUnsolicited:
					this.handleUnsolicited(message.data);
					break;
				case MessageTypeEmpty:
					isResponseCommand = true;
					break;
				default:
					break;
				}
			}
		}

		return isResponseCommand;
	}

	/**
	 * Returns true when a message was handled, so the processing loop keeps draining. A false
	 * result means receive returned without one.
	 */
	private boolean processQueuedMessage() {
		ResponseMessage message = this.messageExchange.receive();
		if(message != null) {
			this.logReceivedMessage(message.data);
			this.pleaseWait = false;
			switch(message.type) {
			case MessageTypeResponse:
				// Bytes 4 and 5 are added together and compared with the cancel reply code, so
				// that a cancel reply is routed to the cancel handler even though the last command
				// sent was a different one.
				if(((Integer) message.data.get(4)).intValue() + ((Integer) message.data.get(5)).intValue() == WisePadConsts.WisePadCommandType.ResponseCancelProcess.getCode()) {
					this.handleResponse(WisePadConsts.WisePadCommandType.CommandCancelProcess, message.data);
				} else {
					// Other replies are assumed to answer currentCommand, the command most
					// recently written.
					this.handleResponse(this.currentCommand.getCommandType(), message.data);
				}
				break;
			case MessageTypeUnsolicited:
				this.handleUnsolicited(message.data);
				break;
			default:
				break;
			}

			return true;
		} else {
			return false;
		}
	}

	private void handleResponse(WisePadConsts.WisePadCommandType command, ArrayList<Integer> message) {
		ArrayList data = new ArrayList();
		// During session setup replies are not TLV-parsed. Otherwise the two trailing bytes are
		// cut off and TLV parsing starts at offset 9.
		if(this.state != WisePadState.State_InitialisingComms) {
			// The two trailing bytes are removed from the caller's list in place before parsing.
			message.subList(message.size() - 2, message.size()).clear();
			data = TlvUtils.parseTlvEntries(message, 9, message.size());
		}

		// Any command type not listed here has its reply parsed and then ignored.
		switch(command) {
		case CommandInitSession:
			this.onInitSession();
			break;
		case CommandInitBluetooth:
			this.onInitBluetooth();
			break;
		case CommandRequestDeviceInfo:
			this.onRequestDeviceInfo(data);
			break;
		case CommandStartEMV:
			this.onStartEmvResponse(data);
			break;
		case CommandRequestEnableAccountSelectMode:
			this.onAccountSelectModeResponse(data);
			break;
		case CommandRequestEnableAmountEntryMode:
			this.onAmountEntryModeResponse(data);
			break;
		case CommandSetAmount:
			this.onSetAmountResponse(data);
			break;
		case CommandRequestCAPKList:
			this.onCapkListResponse(data);
			break;
		case CommandRequestEMVSetting:
			this.onEmvSettingResponse(data);
			break;
		case CommandRequestEMVReportList:
			this.onEmvReportListResponse(data);
			break;
		case CommandRequestSetEMVSetting:
			this.onSetEmvSettingResponse(data);
			break;
		case CommandRequestEMVReport:
			this.onEmvReportResponse(data);
			break;
		case CommandRequestSetCAPK:
			this.onSetCapkResponse(data);
			break;
		case CommandCancelProcess:
			this.onCancelResponse(data);
			break;
		case CommandRequestEnableCheckCardMode:
			// Enabling check-card mode is the moment the cardholder is asked for the card.
			this.sendTransactionUpdate(TransactionUpdate.CardEntryPrompted);
			break;
		default:
			break;
		}

	}

	private void onInitSession() {
		// The Init Bluetooth reply completes the handshake in onInitBluetooth.
		this.outQueue.add(WisePadCommandFactory.createInitBluetooth());
	}

	private void onInitBluetooth() {
		// Only now is the connection reported as established. The state moves to Configuration so
		// later replies are TLV-parsed.
		this.notifyConnectionResult(true, (PaymentDeviceErrorCode)null);
		this.setState(WisePadState.State_Configuration);
	}

	private void onRequestDeviceInfo(ArrayList<TlvUtils.TlvEntry> data) {
		// The device status is filled from the parsed tags before finishConfiguration reports
		// success, shows Completed and goes idle.
		this.configTags = WisePadResponseParser.parseDeviceInfo(data);
		deviceStatus.setManufacturer("BBPOS");
		deviceStatus.setModel((String)this.configTags.get("d3"));
		deviceStatus.setSerialNumber((String)this.configTags.get("d3"));
		deviceStatus.setFirmwareVersion((String)this.configTags.get("d7"));
		deviceStatus.setHardwareVersion((String)this.configTags.get("df826e"));
		this.finishConfiguration(true, (PaymentDeviceErrorCode) null);
	}

	private void onStartEmvResponse(ArrayList<TlvUtils.TlvEntry> data) {
		// During fall-forward this reply is ignored. Card entry restarts through the cancel reply
		// in onCancelResponse.
		if(this.state == WisePadState.State_FallForward) {
			return;
		}

		// A failure status from the device terminates the transaction.
		if(!this.isSignatureAllowed(data)) {
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		}
	}

	private void onAccountSelectModeResponse(ArrayList<TlvUtils.TlvEntry> data) {
		// A failure status from the device records an unable-to-start error and terminates.
		if(!this.isSignatureAllowed(data)) {
			this.transactionErrors.add(TransactionErrorCode.UnableToStartPinpadProcess);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		}

	}

	private void onAmountEntryModeResponse(ArrayList<TlvUtils.TlvEntry> data) {
		if(!this.isSignatureAllowed(data)) {
			this.transactionErrors.add(TransactionErrorCode.UnableToStartPinpadProcess);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		}

	}

	private void onSetAmountResponse(ArrayList<TlvUtils.TlvEntry> data) {
		if(!this.isSignatureAllowed(data)) {
			this.transactionErrors.add(TransactionErrorCode.UnableToStartPinpadProcess);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		}

	}

	private void onCapkListResponse(ArrayList<TlvUtils.TlvEntry> data) {
		// A failure status stops configuration and closes the connection through
		// finishConfiguration.
		if(!this.isSignatureAllowed(data)) {
			this.finishConfiguration(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);
		} else {
			boolean pageAdded = false;
			if(data.size() > 1) {
				// The key list is carried in the second TLV entry. A reply with only one entry
				// adds nothing and ends paging.
				ArrayList temp = WisePadResponseParser.parseCapkList(((TlvUtils.TlvEntry) data.get(1)).getValue());
				pageAdded = this.capKeys.addAll(temp);
			}

			// a full page of keys means the device may hold more
			if(pageAdded && this.capKeys.size() == 25) {
				// After a second page the total passes 25, so at most two pages are read before
				// the global settings request.
				this.outQueue.add(WisePadCommandFactory.createRequestCapkList("19"));
			} else {
				this.outQueue.add(WisePadCommandFactory.createRequestEmvSetting(null, WisePadConsts.GLOBAL_SETTING_TAGS + WisePadConsts.EXTRA_SETTING_TAGS));
			}

		}
	}

	private void onEmvSettingResponse(ArrayList<TlvUtils.TlvEntry> data) {
		if(!this.isSignatureAllowed(data)) {
			// Configuration fails on a failure status from the device.
			this.finishConfiguration(false, ConfigurationErrorCode.TerminalConfigurationFormatError);
		} else {
			// A reply carrying an AID is per-application data and is merged into the matching
			// application read earlier. A reply without an AID is the global settings, and it
			// starts the application report requests.
			Hashtable temp = new Hashtable(WisePadResponseParser.parseEmvSetting(data));
			if(temp.containsKey(WisePadConsts.WisePadConfigAppTag.AID.getTag())) {
				Iterator appIterator = this.applications.iterator();

				while(appIterator.hasNext()) {
					EmvApplication application = (EmvApplication)appIterator.next();
					if(application.getAid().equalsIgnoreCase((String)temp.get(WisePadConsts.WisePadConfigAppTag.AID.getTag()))) {
						temp.remove(WisePadConsts.WisePadConfigAppTag.AID.getTag());
						Iterator entryIterator = temp.entrySet().iterator();

						while(entryIterator.hasNext()) {
							Map.Entry entry = (Map.Entry)entryIterator.next();
							application.setTag((String)entry.getKey(), (String)entry.getValue());
						}
						break;
					}
				}
			} else {
				// An empty global reply does not move the flow forward, so configuration waits
				// with nothing queued.
				if(!temp.isEmpty()) {
					this.globalConfig = new Hashtable(temp);
					this.outQueue.add(WisePadCommandFactory.createRequestEmvReportList());
				}
			}

		}
	}

	private void onEmvReportListResponse(ArrayList<TlvUtils.TlvEntry> data) {
		if(!this.isSignatureAllowed(data)) {
			this.finishConfiguration(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);
		} else {
			// Every application report request is queued before any per-application settings
			// request, so each application exists by the time its settings arrive.
			this.appIndexMap = WisePadResponseParser.parseEmvReportList(data);
			Set keys = this.appIndexMap.keySet();
			Iterator keyIterator = keys.iterator();

			while(keyIterator.hasNext()) {
				Object key = keyIterator.next();
				this.outQueue.add(WisePadCommandFactory.createRequestEmvReport((String)this.appIndexMap.get(key)));
			}

			keyIterator = keys.iterator();

			while(keyIterator.hasNext()) {
				Object key = keyIterator.next();
				this.outQueue.add(WisePadCommandFactory.createRequestEmvSetting((String)this.appIndexMap.get(key), WisePadConsts.EMV_REPORT_TAGS));
			}

			// Queued after every per-application request, so it runs once they have been answered,
			// because the processing thread waits for each reply before taking the next item.
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionUpdateConfiguration));
		}
	}

	private void onSetEmvSettingResponse(ArrayList<TlvUtils.TlvEntry> data) {
		if(!this.isSignatureAllowed(data)) {
			// The error details are parsed before configuration is ended with a format error.
			WisePadResponseParser.parseSetEmvSettingError(data);
			this.finishConfiguration(false, ConfigurationErrorCode.TerminalConfigurationFormatError);
		} else {
			// Configuration finishes only when the last outstanding update is acknowledged; any
			// failure ends it at once.
			--this.pendingUpdates;
			if(this.pendingUpdates != 0) {
				return;
			}

			this.finishConfiguration(true, (AbstractChipDnaMobileErrorCode) null);
		}

	}

	private void onEmvReportResponse(ArrayList<TlvUtils.TlvEntry> data) {
		if(!this.isSignatureAllowed(data)) {
			this.finishConfiguration(false, ConfigurationErrorCode.TerminalConfigurationFormatError);
		} else {
			// The application starts from its report. Its settings are merged later by
			// onEmvSettingResponse, matched by AID.
			EmvApplication application = WisePadResponseParser.parseEmvReport(data);
			this.applications.add(application);
		}
	}

	private void onSetCapkResponse(ArrayList<TlvUtils.TlvEntry> data) {
		if(!this.isSignatureAllowed(data)) {
			this.finishConfiguration(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);
		} else {
			// Key writes share the same outstanding count as the settings writes, so configuration
			// finishes after whichever acknowledgement comes last.
			--this.pendingUpdates;
			if(this.pendingUpdates != 0) {
				return;
			}

			this.finishConfiguration(true, (AbstractChipDnaMobileErrorCode) null);
		}

	}

	private void onCancelResponse(ArrayList<TlvUtils.TlvEntry> data) {
		// A failure status from the device terminates with an unable-to-start error.
		if(!this.isSignatureAllowed(data)) {
			this.transactionErrors.add(TransactionErrorCode.UnableToStartPinpadTransaction);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		} else if(this.state == WisePadState.State_FallForward) {
			this.setState(WisePadState.State_StartingTransaction);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionPromptForCard));
		} else if(this.state != WisePadState.State_Idle && this.state != WisePadState.State_ProcessingTransaction && this.state != WisePadState.State_NonPinCVM && this.state != WisePadState.State_PinEntry && this.state != WisePadState.State_DisplayingPrompt && this.state != WisePadState.State_NoCardDetails) {
			if(!this.transactionErrors.contains(TransactionErrorCode.MerchantTerminatedTransaction)) {
				this.transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
			}

			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		}

	}

	/**
	 * Messages the device starts on its own are dispatched on the two command bytes after the
	 * header. The payload loses its last two bytes, and TLV parsing starts at offset 3.
	 */
	private void handleUnsolicited(ArrayList<Integer> data) {
		ArrayList commandBytes = WisePadUtils.stripHeader(data);
		ArrayList payload = WisePadUtils.getMessageBody(data);
		// The two command bytes form one code, for example 0x12 then 0x34 become "1234", which
		// decodes to 0x1234.
		int command = Integer.decode(String.format("0x%s", new Object[]{TlvUtils.toHexString(commandBytes, 2)})).intValue();
		payload.subList(payload.size() - 2, payload.size()).clear();
		ArrayList parsedData = TlvUtils.parseTlvEntries(payload, 3, payload.size());
		// Codes not listed below are parsed and then ignored.
		if(command == WisePadConsts.WisePadCommandType.UnsolicitedResponseRequestCard.getCode()) {
			this.onRequestCard(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandCheckCardResultReply.getCode()) {
			this.onCheckCardResult(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandDeviceReturnDisplayPromptResult.getCode()) {
			this.onDisplayPromptResult(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandRequestDisplayMessage.getCode()) {
			this.onDisplayMessage(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandDeviceReturnAmountConfirm.getCode()) {
			this.onAmountConfirm(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandDeviceReturnAmount.getCode()) {
			this.onDeviceAmount(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandReturnAccountSelectResult.getCode()) {
			this.onAccountSelectResult(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandReturnMSRPin.getCode()) {
			this.onPinBlock(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandTransactionResult.getCode()) {
			this.onTransactionResult(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandRequestFinalConfirm.getCode()) {
			this.onFinalConfirm(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandRequestPin.getCode()) {
			this.onRequestPin(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandRequestDataToServer.getCode()) {
			this.onDataToServer(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandReturnEMVCardData.getCode()) {
			this.onEmvCardData(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandRequestReceiptContent.getCode()) {
			this.onRequestReceiptContent(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandReceiptPrintResult.getCode()) {
			this.onReceiptPrintResult(parsedData);
		} else if(command == WisePadConsts.WisePadCommandType.CommandEndPrintResult.getCode()) {
			this.onEndPrintResult(parsedData);
		}

	}

	private void onRequestCard(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The request is acknowledged before anything else is queued.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseRequestCard));
		WisePadResponseParser.parseRequestCard(dataList);
		// Outside a card-details request, the host is told the card has been asked for.
		if(this.state != WisePadState.State_GettingCardDetails) {
			this.sendTransactionUpdate(TransactionUpdate.CardEntryPrompted);
		}

		// after repeated chip failures fall back to the magstripe reader
		if(this.fallbackCount >= 3) {
			if(this.properties.isMagstripeEnabled()) {
				// The new mode applies to the next start-transaction command.
				this.cardMode = WisePadConsts.WisePadCardMode.MSR.getMask();
				this.flags.magstripeFallback = true;
				this.fallbackCount = 0;
			} else {
				this.transactionErrors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
				// Without a magstripe reader the card request is cancelled and the transaction
				// ends with a fallback-not-possible error.
				this.outQueue.add(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.ResponseRequestCard));
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
			}
		}

	}

	private void onCheckCardResult(final ArrayList<TlvUtils.TlvEntry> dataList) {
		if(!this.isSignatureAllowed(dataList)) {
			// A failed read is refused back to the device and ends the transaction as card details
			// not found.
			this.outQueue.add(WisePadCommandFactory.createCheckCardReply(false));
			this.transactionErrors.add(TransactionErrorCode.CardDetailsNotFound);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		} else {
			this.outQueue.add(WisePadCommandFactory.createCheckCardReply(true));
			this.cardStatus = (WisePadConsts.WisePadCardStatus) WisePadResponseParser.parseCheckCardResult(dataList).get(WisePadConsts.WisePadCardData.CardStatus.getKey());
			if(this.cardStatus == WisePadConsts.WisePadCardStatus.SWIPED_CARD) {
				this.sendTransactionUpdate(TransactionUpdate.CardSwiped);
				this.cardDataMap = WisePadUtils.parseSwipeData(dataList);
				String clearPAN;
				// A swipe is used only if masked PAN, expiry, track 2 and KSN are all present;
				// otherwise both read modes are cancelled and the transaction is terminated.
				if(this.cardDataMap.get(WisePadConsts.WisePadCardData.MaskedPAN) != null && this.cardDataMap.get(WisePadConsts.WisePadCardData.ExpiryDate) != null && this.cardDataMap.get(WisePadConsts.WisePadCardData.Track2) != null && this.cardDataMap.get(WisePadConsts.WisePadCardData.KSN) != null) {
					clearPAN = WisePadUtils.getLeadingDigits((ArrayList)this.cardDataMap.get(WisePadConsts.WisePadCardData.MaskedPAN), 6);
					// The track 2 data is kept, so the terminate path sees card data and finishes
					// declined instead of reporting a plain failure.
					if(clearPAN != null && !TransactionUtils.isCardSchemeSupported(null, clearPAN, this.properties)) {
						this.interfaceType = PinPad.InterfaceType.ContactMag;
						ArrayList track2Data = (ArrayList)this.cardDataMap.get(WisePadConsts.WisePadCardData.Track2);
						this.track2 = TlvUtils.toHexString(track2Data, track2Data.size());
						this.transactionErrors.add(TransactionErrorCode.CardSchemeNotSupported);
						this.flags.approved = false;
						this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
						return;
					}

					if(WisePadUtils.isAtmCashOnlyCard(null, this.cardDataMap)) {
						// The same card-data trick as above, so the terminate finishes with an
						// ATM-only error.
						this.interfaceType = PinPad.InterfaceType.ContactMag;
						ArrayList track2Data = (ArrayList)this.cardDataMap.get(WisePadConsts.WisePadCardData.Track2);
						this.track2 = TlvUtils.toHexString(track2Data, track2Data.size());
						this.transactionErrors.add(TransactionErrorCode.AtmCashOnlyCard);
						this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
						return;
					}

					ArrayList expData = new ArrayList((Collection) this.cardDataMap.get(WisePadConsts.WisePadCardData.ExpiryDate));
					// Only the first six PAN digits and the expiry leave here.
					this.sendCardDetails(clearPAN, null, TlvUtils.toHexString(expData, expData.size()), true, null);
					// A card-details request ends after reporting the swipe.
					if(this.state == WisePadState.State_GettingCardDetails) {
						this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
					} else {
						this.interfaceType = PinPad.InterfaceType.ContactMag;
						this.processType = ProcessTypeEnum.MAG;
						this.setState(WisePadState.State_ProcessingTransaction);
						ArrayList track2Data = (ArrayList)this.cardDataMap.get(WisePadConsts.WisePadCardData.Track2);
						this.track2 = TlvUtils.toHexString(track2Data, track2Data.size());
						// The swipe continues to amount confirmation or to the magstripe PIN and
						// online steps.
						if(this.isAmountConfirmationRequired()) {
							this.showPrompt(WisePadConsts.WisePadPrompt.AmountConfirm.getText(), WisePadConsts.WisePadDisplayType.Selection, 120);
						} else {
							this.processOfflineDecisionDirect();
						}
					}
				} else {
					this.outQueue.add(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandRequestEnableMSRPinEntryMode));
					this.outQueue.add(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandRequestEnableCheckCardMode));
					this.transactionErrors.add(TransactionErrorCode.CardDetailsNotFound);
					this.setState(WisePadState.State_NoCardDetails);
					this.enqueue(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				}
			} else if(this.cardStatus == WisePadConsts.WisePadCardStatus.INSERTED_CARD) {
				this.sendTransactionUpdate(TransactionUpdate.SmartcardInserted);
				// For chip and contactless cards the device then runs the EMV process and reports
				// through later unsolicited messages.
				this.outQueue.add(WisePadCommandFactory.createStartEmv());
			} else if(this.cardStatus == WisePadConsts.WisePadCardStatus.TAPPED_CARD) {
				this.sendTransactionUpdate(TransactionUpdate.CardTapped);
				this.outQueue.add(WisePadCommandFactory.createStartEmv());
			}

		}
	}

	private void onDisplayPromptResult(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The prompt result is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseReturnDisplayPromptResult));
		WisePadConsts.WisePadPromptStatus status = WisePadResponseParser.parsePromptStatus(dataList);
		if(this.state == WisePadState.State_DisplayingPrompt) {
			// A device prompt is a temporary state, so its result puts back the state that was
			// active before it.
			this.state = this.previousState;
		}

		// The result is routed by the text of the prompt that was shown, so prompt texts must stay
		// distinct.
		if(this.currentPrompt.equals(WisePadConsts.WisePadPrompt.AddGratuity.getText())) {
			switch(status) {
			case Confirmed:
				this.outQueue.add(WisePadCommandFactory.createAmountEntry(this.currency));
				break;
			case Cancel:
				this.sendTransactionUpdate(TransactionUpdate.GratuityCompleted);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionPromptForCard));
				break;
			default:
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
			}
		} else if(this.currentPrompt.equals(WisePadConsts.WisePadPrompt.AmountConfirm.getText())) {
			switch(status) {
			case Confirmed:
				this.sendTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);
				this.flags.amountConfirmed = true;
				if(this.interfaceType == PinPad.InterfaceType.ContactMag) {
					this.processOfflineDecisionDirect();
				} else {
					this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionPromptForCard));
				}
				break;
			default:
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				this.transactionErrors.add(TransactionErrorCode.MerchantTerminatedTransaction);
			}
		} else if(this.currentPrompt.equals(WisePadConsts.WisePadPrompt.CheckingConfig.getText())) {
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionCheckConfiguration));
		} else if(this.currentPrompt.equals(WisePadConsts.WisePadPrompt.Updating.getText())) {
			// The queued configuration commands are sent only after the "updating" prompt is
			// acknowledged.
			this.outQueue.addAll(this.updateCommands);
			this.updateCommands = null;
		}

		// In fall-forward the next step is a cancel, whose reply makes onCancelResponse restart
		// card entry.
		if(this.state == WisePadState.State_FallForward) {
			this.outQueue.add(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandRequestEnableMSRPinEntryMode));
		}

		this.currentPrompt = null;
	}

	private void onDisplayMessage(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The message is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseDisplayMessage));
		String message = WisePadResponseParser.parseDisplayMessage(dataList);
		// Unrecognised or missing messages are acknowledged and otherwise ignored.
		if(message != null) {
			switch(message) {
			case "NOT_ICC_CARD":
			case "NO_APP":
				this.sendTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
				// Each of these counts toward the three failures that switch onRequestCard to
				// magstripe.
				++this.fallbackCount;
				break;
			case "PIN_OK":
				// A correct PIN moves to TransactionDataRecieved, where terminateTransaction is
				// refused.
				this.setState(WisePadState.State_TransactionDataRecieved);
				this.sendTransactionUpdate(TransactionUpdate.PinEntryCompleted);
				break;
			case "INCORRECT_PIN":
				this.sendTransactionUpdate(TransactionUpdate.PinEntryIncorrect);
				break;
			case "PROCESSING":
				this.sendTransactionUpdate(TransactionUpdate.SmartcardInserted);
				// The device now reports a chip read, so interface, process type and card status
				// are set before the online data arrives.
				this.pleaseWait = true;
				this.interfaceType = PinPad.InterfaceType.ContactEMV;
				this.processType = ProcessTypeEnum.ICC;
				this.cardStatus = WisePadConsts.WisePadCardStatus.INSERTED_CARD;
				break;
			case "PLEASE_WAIT":
				if(this.state == WisePadState.State_GettingCardDetails) {
					this.pleaseWait = true;
				}
				break;
			case "CARD_READ_OK":
				this.sendTransactionUpdate(TransactionUpdate.CardTapped);
				this.processType = ProcessTypeEnum.CONTACTLESS;
				this.cardStatus = WisePadConsts.WisePadCardStatus.TAPPED_CARD;
				break;
			default:
				break;
			}
		}

	}

	private void onAmountConfirm(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The amount confirmation is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseReturnAmountConfirm));
		if(!this.isSignatureAllowed(dataList)) {
			// A failure status counts as a cardholder cancel.
			this.transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		} else {
			this.sendTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);
			this.flags.amountConfirmed = true;
			// Gratuity is offered through a selection prompt. Without gratuity the transaction
			// goes straight to the online request.
			if(this.isGratuityRequired()) {
				this.sendTransactionUpdate(TransactionUpdate.GratuityStarted);
				this.showPrompt(WisePadConsts.WisePadPrompt.AddGratuity.getText(), WisePadConsts.WisePadDisplayType.Selection, 120);
			} else {
				this.showPrompt(WisePadConsts.WisePadPrompt.Processing.getText(), WisePadConsts.WisePadDisplayType.Normal, 120);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionDataToServer));
			}

		}
	}

	private void onDeviceAmount(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The amount reply is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseDeviceReturnAmount));
		Hashtable data = WisePadResponseParser.parseAmount(dataList);
		// Status 0 means an amount was entered. During gratuity entry only the gratuity is taken;
		// otherwise both the amount and the gratuity are replaced.
		if(((Integer)data.get(WisePadConsts.WisePadDictKey.AmountStatus.getKey())).intValue() == 0) {
			if(this.isGratuityRequired()) {
				this.sendTransactionUpdate(TransactionUpdate.GratuityCompleted);
				this.gratuityAmount = ((Integer)data.get(WisePadConsts.WisePadDictKey.Amount.getKey())).intValue();
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionPromptForCard));
			} else {
				this.amount = (long)((Integer)data.get(WisePadConsts.WisePadDictKey.Amount.getKey())).intValue();
				this.gratuityAmount = ((Integer)data.get(WisePadConsts.WisePadDictKey.Gratuity.getKey())).intValue();
			}
		} else {
			// A non-zero status keeps the current amounts and starts card entry.
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionPromptForCard));
		}

	}

	private void onAccountSelectResult(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The selection result is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseReturnAccountSelectResult));
		Hashtable result = WisePadResponseParser.parseAccountSelection(dataList);
		// A missing result or a non-zero result code counts as a cardholder cancel.
		if(result == null || ((Integer)result.get(WisePadConsts.WisePadDictKey.Result.getKey())).intValue() != 0) {
			this.transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		} else {
			int accountType = ((Integer)result.get(WisePadConsts.WisePadDictKey.Selection.getKey())).intValue();
			// Selection 1 goes online without a PIN, and selection 2 asks for the magstripe PIN.
			// Any other value queues nothing.
			if(accountType == 1) {
				this.setState(WisePadState.State_ProcessingTransaction);
				this.showPrompt(WisePadConsts.WisePadPrompt.Processing.getText(), WisePadConsts.WisePadDisplayType.Normal, 120);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionDataToServer));
			} else if(accountType == 2) {
				this.flags.magstripePinRequested = true;
				this.outQueue.add(WisePadCommandFactory.createMsrPinEntry());
			}

		}
	}

	private void onPinBlock(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// A failure status is refused back to the device and ends with a missing online-PIN-key
		// error.
		if(!this.isSignatureAllowed(dataList)) {
			this.outQueue.add(WisePadCommandFactory.createPinReply(false));
			this.transactionErrors.add(TransactionErrorCode.OnlinePINKeyMissingForMagstripeDebit);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		} else {
			this.outQueue.add(WisePadCommandFactory.createPinReply(true));
			Hashtable data = WisePadResponseParser.parsePinData(dataList);
			// Both the positive reply queued above and, when no block came, a negative one go to
			// the device before the terminate.
			boolean isPinBlockPresent = data != null && data.size() != 0;
			if(isPinBlockPresent) {
				this.flags.onlinePinEntered = true;
				String pinBlock = TlvUtils.toHexString((ArrayList)data.get(WisePadConsts.WisePadDictKey.PinBlock.getKey()), ((ArrayList)data.get(WisePadConsts.WisePadDictKey.PinBlock.getKey())).size());
				String pinKsn = TlvUtils.toHexString((ArrayList)data.get(WisePadConsts.WisePadDictKey.PinKSN.getKey()), ((ArrayList)data.get(WisePadConsts.WisePadDictKey.PinKSN.getKey())).size());
				// PIN block and KSN go to the host as extended properties in upper case, not as
				// card tags.
				this.extendedProperties.add(new ExtendedProperty("onlinepin-block", pinBlock.toUpperCase()));
				this.extendedProperties.add(new ExtendedProperty("onlinepin-type", "DUKPT"));
				this.extendedProperties.add(new ExtendedProperty("onlinepin-product", "BB01"));
				this.extendedProperties.add(new ExtendedProperty("onlinepin-dukptksn", pinKsn.toUpperCase()));
				this.setState(WisePadState.State_ProcessingTransaction);
				this.showPrompt(WisePadConsts.WisePadPrompt.Processing.getText(), WisePadConsts.WisePadDisplayType.Normal, 120);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionDataToServer));
			} else {
				this.outQueue.add(WisePadCommandFactory.createPinReply(false));
				this.transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
			}

		}
	}

	private void onTransactionResult(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The result is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseTransactionResult));
		WisePadConsts.WisePadTransactionResult result = WisePadResponseParser.parseTransactionResult(dataList);
		if(result != null) {
			switch(result) {
			case Approved:
				// The PAN is extracted from the tags received with the online request.
				this.extractedPan = WisePadUtils.extractPan(this.iccTags);
				// An unsupported scheme does not stop this path. It marks the result terminated
				// and not approved, which the approval processing sees later.
				if(this.extractedPan != null && !TransactionUtils.isCardSchemeSupported(null, this.extractedPan, this.properties)) {
					this.transactionErrors.add(TransactionErrorCode.CardSchemeNotSupported);
					this.flags.approved = false;
					this.flags.terminated = true;
				}

				if(WisePadUtils.isAtmCashOnlyCard(this.iccTags, (Hashtable) null)) {
					this.transactionErrors.add(TransactionErrorCode.AtmCashOnlyCard);
					this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
					return;
				}

				// An offline approval may be turned into a deferred authorisation when one is
				// required.
				if(this.isDeferredAuthorisationRequired()) {
					this.flags.deferredAuthorisation = true;
					this.flags.offlineProcessed = true;
					this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionProcessDeferredAuth));
					return;
				}

				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionProcessApproval));
				break;
			case Declined:
				this.extractedPan = WisePadUtils.extractPan(this.iccTags);
				if(this.extractedPan != null && !TransactionUtils.isCardSchemeSupported(null, this.extractedPan, this.properties)) {
					this.transactionErrors.add(TransactionErrorCode.CardSchemeNotSupported);
					this.flags.approved = false;
					this.flags.terminated = true;
				}

				if(WisePadUtils.isAtmCashOnlyCard(this.iccTags, (Hashtable) null)) {
					if(!this.transactionErrors.contains(TransactionErrorCode.AtmCashOnlyCard)) {
						this.transactionErrors.add(TransactionErrorCode.AtmCashOnlyCard);
					}

					this.flags.terminated = true;
				} else {
					// Deferred authorisation is tried only when no host answer exists and chip
					// tags were received.
					if(this.authResponse == null || this.getOnlineResult() == OnlineResult.Empty) {
						if(this.iccTags.size() != 0) {
							if(this.isDeferredAuthorisationRequired()) {
								this.flags.deferredAuthorisation = true;
								this.flags.offlineProcessed = true;
								this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionProcessDeferredAuth));
								return;
							}
						}
					}
				}

				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionProcessDeclined));
				break;
			case IccUnexpectedRemove:
				this.transactionErrors.add(TransactionErrorCode.NoSmartcardInSlotError);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				break;
			case Timeout:
				this.transactionErrors.add(TransactionErrorCode.TimeOutError);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				break;
			case Terminated:
				// Terminated while still starting the transaction is reported as a timeout. Later
				// it is a cardholder cancel, unless a card-removed or merchant-terminate error
				// already explains it.
				if (this.state == WisePadState.State_StartingTransaction) {
					this.transactionErrors.add(TransactionErrorCode.TimeOutError);
				} else if (!this.transactionErrors.contains(TransactionErrorCode.NoSmartcardInSlotError) && !this.transactionErrors.contains(TransactionErrorCode.MerchantTerminatedTransaction)) {
					this.transactionErrors.add(TransactionErrorCode.PinPadUserCancelled);
				}

				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				break;
			default:
				this.transactionErrors.add(TransactionErrorCode.PinPadTransactionTerminated);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
			}
		} else {
			this.transactionErrors.add(TransactionErrorCode.PinPadTransactionTerminated);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		}

	}

	private void onFinalConfirm(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// Final confirmation is acknowledged and then confirmed.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseRequestFinalConfirm));
		this.outQueue.add(WisePadCommandFactory.createFinalConfirm(true));
	}

	private void onRequestPin(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The PIN request is acknowledged first. Moving to PinEntry changes how
		// terminateTransaction cancels.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseRequestPin));
		WisePadResponseParser.parsePinRequest(dataList);
		this.sendTransactionUpdate(TransactionUpdate.PinEntryStarted);
		this.setState(WisePadState.State_PinEntry);
	}

	private void onDataToServer(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The request is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseRequestDataToServer));
		Hashtable data = WisePadResponseParser.parseServerData(dataList);
		this.setState(WisePadState.State_TransactionDataRecieved);
		// Online data leads to the host request. Batch and reversal data only store their tags,
		// and any other content terminates the transaction.
		if(data.containsKey(WisePadConsts.WisePadDictKey.OnlineData.getKey())) {
			this.setState(WisePadState.State_DataToServer);
			ArrayList onlineData = (ArrayList)data.get(WisePadConsts.WisePadDictKey.OnlineData.getKey());
			Hashtable onlineDataTable = TlvUtils.parseTlvTable(onlineData, 0, onlineData.size());
			// Card details are sent to the application only if none were sent earlier in this
			// transaction.
			this.storeTagData(onlineDataTable);
			if(this.iccTags.size() == 0) {
				this.processCardData(onlineDataTable);
			}

			// iccTags is replaced by the freshly parsed online data. The deferred copy shares the
			// same list, so a deferred authorisation uses exactly these tags.
			this.iccTags = new ArrayList(TlvUtils.parseIccTags(onlineData, 0, onlineData.size()));
			this.deferredTags = this.iccTags;
			this.extractedPan = WisePadUtils.extractPan(this.iccTags);
			if(this.extractedPan != null && !TransactionUtils.isCardSchemeSupported(null, this.extractedPan, this.properties)) {
				this.transactionErrors.add(TransactionErrorCode.CardSchemeNotSupported);
				this.flags.approved = false;
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				return;
			}

			// The ATM-only check terminates without adding an error here.
			if(WisePadUtils.isAtmCashOnlyCard(this.iccTags, (Hashtable) null)) {
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
				return;
			}

			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionDataToServer));
		} else if(data.containsKey(WisePadConsts.WisePadDictKey.BatchData.getKey())) {
			ArrayList batchData = (ArrayList)data.get(WisePadConsts.WisePadDictKey.BatchData.getKey());
			Hashtable batchDataTable = TlvUtils.parseTlvTable(batchData, 0, batchData.size());
			super.storeTagData(batchDataTable);
			if(this.iccTags.size() == 0) {
				this.processCardData(batchDataTable);
			}

			this.iccTags = new ArrayList(TlvUtils.parseIccTags(batchData, 0, batchData.size()));
		} else if(data.containsKey(WisePadConsts.WisePadDictKey.ReversalData.getKey())) {
			ArrayList reversalData = (ArrayList)data.get(WisePadConsts.WisePadDictKey.ReversalData.getKey());
			Hashtable reversalDataTable = TlvUtils.parseTlvTable(reversalData, 0, reversalData.size());
			super.storeTagData(reversalDataTable);
			this.iccTags = new ArrayList(TlvUtils.parseIccTags(reversalData, 0, reversalData.size()));
		} else {
			this.transactionErrors.add(TransactionErrorCode.UnableToStartPinpadProcess);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		}

	}

	private void onEmvCardData(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The card data is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseReturnEMVCardData));
		if(!this.isSignatureAllowed(dataList)) {
			this.transactionErrors.add(TransactionErrorCode.ChipCardRemoved);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
		} else {
			Hashtable cardData = WisePadResponseParser.parseEmvCardData(dataList);
			// A card-details request succeeds once a PAN or expiry has been sent, and the device
			// returns to idle.
			if(this.processCardData(cardData)) {
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
			} else if(((Integer)((ArrayList)cardData.get("9f39")).get(0)).intValue() == 145) {
				this.outQueue.add(WisePadCommandFactory.createCheckCard(3));
			} else {
				this.transactionErrors.add(TransactionErrorCode.CardDetailsNotFound);
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
			}

		}
	}

	private void onRequestReceiptContent(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The request is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseRequestReceiptContent));
		this.setState(WisePadState.State_PrintingReceipt);
		ReceiptBuilder receiptBuilder = new ReceiptBuilder();
		receiptBuilder.begin();
		// The stored receipt text follows a text-size setting and a line feed byte.
		receiptBuilder.setTextSize((byte)2, (byte)3);
		receiptBuilder.appendByte((byte) 10);
		receiptBuilder.appendText(this.receiptData);
		receiptBuilder.finish();
		ReceiptData receipt = receiptBuilder.build();
		this.outQueue.add(WisePadCommandFactory.createPrintData(receipt));
	}

	private void onReceiptPrintResult(final ArrayList<TlvUtils.TlvEntry> dataList) {
		// The print result is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseReceiptPrintResult));
		// With no df52 tag the result stays 4, which is treated as a print failure.
		int printResult = 4;
		Iterator entryIterator = dataList.iterator();

		while(entryIterator.hasNext()) {
			TlvUtils.TlvEntry data = (TlvUtils.TlvEntry)entryIterator.next();
			if(data.getTag().equals("df52")) {
				printResult = ((Integer)data.getValue().get(0)).intValue();
			}
		}

		// Values other than 1 to 4 leave printError unset, which counts as success.
		switch(printResult) {
		case 1:
			this.printError = PaymentDeviceErrorCode.PrinterOutOfPaper;
			break;
		case 2:
			this.printError = PaymentDeviceErrorCode.PrintFailed;
			break;
		case 3:
			this.printError = PaymentDeviceErrorCode.PrinterOverheated;
			break;
		case 4:
			this.printError = PaymentDeviceErrorCode.PrintFailed;
			break;
		default:
			break;
		}

	}

	private void onEndPrintResult(ArrayList<TlvUtils.TlvEntry> dataList) {
		// The end-print result is acknowledged first.
		this.outQueue.add(WisePadCommandFactory.createAck(WisePadConsts.WisePadCommandType.ResponseEndPrintResult));
		// A missing df8216 tag keeps the default 1, which ends printing.
		int endPrintResult = 1;
		Iterator entryIterator = dataList.iterator();

		while(entryIterator.hasNext()) {
			TlvUtils.TlvEntry data = (TlvUtils.TlvEntry)entryIterator.next();
			if(data.getTag().equals("df8216")) {
				endPrintResult = ((Integer)data.getValue().get(0)).intValue();
			}
		}

		// An end-print result of 0 starts another print cycle. Any other value ends printing and
		// reports to the callback exactly once.
		if(endPrintResult == 0) {
			this.outQueue.add(WisePadCommandFactory.createStartPrint(1));
			this.printError = null;
		} else {
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
			if(this.transactionCallback != null) {
				if(this.printError != null) {
					this.transactionCallback.onResult(false, this.printError);
				} else {
					this.transactionCallback.onResult(true, this.printError);
				}
			}

			this.printError = null;
			this.transactionCallback = null;
			this.receiptData = null;
		}

	}

	private void processMagstripe() {
		// A host answer decides a swiped transaction. With no answer or an empty one the offline
		// rules apply.
		if(this.authResponse != null && this.getOnlineResult() != OnlineResult.Empty) {
			switch(this.authResponse.getResult()) {
			case Approved:
				this.processOnlineApproved();
				break;
			case PartialApproval:
				this.processPartialApproval();
				break;
			case VoiceReferralRequired:
				this.processVoiceReferral();
				break;
			case Declined:
				// A decline finishes with the approved flag still false.
				this.finishTransaction();
				break;
			default:
				break;
			}

		} else {
			this.processOfflineDecision();
		}
	}

	/**
	 * With online disabled the transaction is finished declined, but execution continues into the
	 * checks below.
	 */
	private void processOfflineDecision() {
		if(!this.properties.isOnlineEnabled()) {
			this.flags.approved = false;
			this.transactionState = TransactionStateEnum.UnCommitted;
			this.finishTransaction();
		}

		// The offline limit is checked against the total including gratuity.
		String amount = TransactionUtils.addAmounts(Long.toString(this.amount), this.gratuityAmount);
		if(this.properties.isOfflineLimitEnabled() && OfflineUtils.isWithinLimit(amount, this.properties.getOfflineLimit())) {
			if(this.tryCompleteTransaction()) {
				this.flags.approved = true;
				this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.Offline);
				return;
			}
		} else {
			// Deferred authorisation is offered only for sales that did not fall back to
			// magstripe. Otherwise forced acceptance is the last offline option.
			if(this.properties.isDeferredAuthorisationEnabled() && this.transactionType == TransactionTypeEnum.SALE && !this.flags.magstripeFallback) {
				this.tryCompleteTransaction();
				if(this.requestDeferredAuth()) {
					this.flags.approved = true;
					this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.DeferredAuth);
					return;
				}
			} else {
				if(this.properties.isForceAcceptanceEnabled()) {
					this.tryCompleteTransaction();
					if(this.requestForcedAcceptance()) {
						this.flags.approved = true;
						this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.Offline);
						return;
					}
				}
			}
		}

		this.flags.approved = false;
		this.transactionState = TransactionStateEnum.UnCommitted;
		this.finishTransaction();
	}

	private void processApproval() {
		// The interface is worked out from tag 9f39 when it is not yet known.
		if(this.interfaceType == PinPad.InterfaceType.Unknown) {
			this.interfaceType = this.detectInterfaceType();
		}

		// When the host gave an answer or online is enabled, that answer decides the outcome; with
		// no answer the transaction is approved offline. Otherwise it is recorded offline as not
		// approved.
		if(this.authResponse != null && this.authResponse.getResult() != OnlineResult.Empty || this.properties.isOnlineEnabled()) {
			// A host decline finishes at once, even if the card approved.
			if(this.getOnlineResult() == OnlineResult.Declined) {
				this.flags.approved = false;
				this.finishTransaction();
			} else if(this.authResponse != null && this.getOnlineResult() != OnlineResult.Empty) {
				switch(this.getOnlineResult()) {
				case Approved:
					this.processOnlineApproved();
					break;
				case PartialApproval:
					this.processPartialApproval();
					break;
				case VoiceReferralRequired:
					this.processVoiceReferral();
					break;
				default:
					break;
				}
			} else {
				// With online enabled but no host answer, the approval is processed as offline
				// after signature checks.
				this.flags.offlineProcessed = true;
				this.processOfflineApprovalDirect();
			}
		} else {
			this.flags.approved = false;
			this.flags.offlineProcessed = true;
			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.Offline);
		}

	}

	private void processOfflineApprovalDirect() {
		if(this.tryCompleteTransaction()) {
			this.flags.approved = true;
		}

		this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.Offline);
	}

	private void processDeclined() {
		if(this.interfaceType == PinPad.InterfaceType.Unknown) {
			this.interfaceType = this.detectInterfaceType();
		}

		// With no host answer the decision is treated as Empty, meaning declined offline.
		OnlineResult onlineResult = OnlineResult.Empty;
		if(this.authResponse != null) {
			onlineResult = this.authResponse.getResult();
		}

		// A contactless decline that needs fall-forward keeps its tags aside and restarts card
		// entry on contact and/or magstripe, whichever is enabled.
		if(this.interfaceType.isContactless() && TransactionUtils.isFallForwardRequired(this.authResponse, this.iccTags)) {
			this.fallForwardTags = this.iccTags;
			this.fallForwardInterface = this.interfaceType;
			this.iccTags = new ArrayList();
			this.setState(WisePadState.State_FallForward);
			// Both contact and magstripe enabled gives the combined mode. Contact alone gives chip
			// only, and magstripe alone gives the swipe mode.
			if(this.properties.isContactEnabled() && this.properties.isMagstripeEnabled()) {
				this.cardMode = WisePadConsts.WisePadCardMode.MSR_ICC.getMask();
			} else if(this.properties.isContactEnabled()) {
				this.cardMode = WisePadConsts.WisePadCardMode.ICC.getMask();
			} else {
				if(!this.properties.isMagstripeEnabled()) {
					this.transactionErrors.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
					this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
					return;
				}

				this.cardMode = WisePadConsts.WisePadCardMode.MSR.getMask();
			}

			// The prompt's result, with the state put back to FallForward, queues a cancel. The
			// cancel reply then restarts card entry.
			this.showPrompt(WisePadConsts.WisePadPrompt.Processing.getText(), WisePadConsts.WisePadDisplayType.Parallel, 0);
		} else {
			if(onlineResult == OnlineResult.Empty) {
				this.flags.offlineProcessed = true;
			}

			// Forced acceptance is offered only for a non-refund transaction that was not
			// terminated, declined offline with online enabled, and holding a valid expiry on its
			// interface.
			if(!this.flags.terminated && onlineResult == OnlineResult.Empty && this.properties.isOnlineEnabled() && (this.interfaceType == PinPad.InterfaceType.ContactEMV && this.isContactExpiryValid() || this.interfaceType.isContactless() && this.isContactlessExpiryValid()) && this.properties.isForceAcceptanceEnabled() && this.transactionType != TransactionTypeEnum.REFUND) {
				this.flags.forcedAcceptanceOffered = true;
				this.tryCompleteTransaction();
				if(this.requestForcedAcceptance()) {
					this.flags.approved = true;
					this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.Offline);
					return;
				}
			}

			// A voice referral is offered even though the card declined.
			if(this.getOnlineResult() == OnlineResult.Declined) {
				this.flags.approved = false;
				this.finishTransaction();
			} else if(this.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
				this.processVoiceReferral();
			} else if(this.transactionType == TransactionTypeEnum.REFUND) {
				// A refund still completes when online is enabled or a host answer exists, subject
				// to signature checks when it was processed offline.
				if(this.authResponse != null && this.getOnlineResult() != OnlineResult.Empty || this.properties.isOnlineEnabled()) {
					if(this.flags.offlineProcessed) {
						if(!this.tryCompleteTransaction()) {
							this.finishTransaction();
							return;
						}

						this.flags.approved = true;
						this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.Offline);
					} else {
						this.flags.approved = true;
						this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.OnlineConf);
					}
				} else {
					this.flags.approved = false;
					this.finishTransaction();
				}
			} else if(this.getOnlineResult() != OnlineResult.Approved && this.getOnlineResult() != OnlineResult.PartialApproval) {
				this.flags.approved = false;
				this.finishTransaction();
			} else {
				// The host approved but the card declined, so the host approval is voided.
				this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionVoidTransaction));
			}
		}

	}

	@Override
	protected boolean isContactExpiryValid() {
		// Contact cards need an expiry. A missing expiry fails and records an error.
		String expiryDate = null;
		String expiryDateCheckFlag = null;
		Iterator tagIterator = this.iccTags.iterator();

		while(tagIterator.hasNext()) {
			ICCTag tag = (ICCTag)tagIterator.next();
			if(tag.getID().equalsIgnoreCase("0x5f24")) {
				expiryDate = tag.getValue();
			} else if(tag.getID().equalsIgnoreCase("0x5f25")) {
				expiryDateCheckFlag = tag.getValue();
			}

			if(expiryDateCheckFlag != null && expiryDate != null) {
				break;
			}
		}

		if(expiryDate == null) {
			this.transactionErrors.add(TransactionErrorCode.ExpiryDateMissing);
			return false;
		} else {
			try {
				ChipDnaMobileUtils.validateExpiryDate(expiryDate, expiryDateCheckFlag);
				return true;
			} catch (TransactionException exception) {
				this.transactionErrors.add(exception.getErrorCode());
				return false;
			}
		}
	}

	@Override
	protected boolean isContactlessExpiryValid() {
		// Contactless cards may omit expiry tags. Only an expiry that is present is validated, and
		// a check flag alone counts as valid.
		String expiryDate = null;
		String expiryDateCheckFlag = null;
		Iterator tagIterator = this.iccTags.iterator();

		while(tagIterator.hasNext()) {
			ICCTag tag = (ICCTag)tagIterator.next();
			if(tag.getID().equalsIgnoreCase("0x5f24")) {
				expiryDate = tag.getValue();
			} else if(tag.getID().equalsIgnoreCase("0x5f25")) {
				expiryDateCheckFlag = tag.getValue();
			}

			if(expiryDateCheckFlag != null && expiryDate != null) {
				break;
			}
		}

		if(expiryDateCheckFlag == null && expiryDate == null) {
			return true;
		} else {
			if(expiryDate != null) {
				try {
					ChipDnaMobileUtils.validateExpiryDate(expiryDate, expiryDateCheckFlag);
				} catch (TransactionException exception) {
					this.transactionErrors.add(exception.getErrorCode());
					return false;
				}
			}

			return true;
		}
	}

	private void prepareRefundFlags() {
		// An earlier decision that a signature is needed is kept. The refund settings below can
		// only add the requirement.
		if(!this.flags.signatureRequired) {
			this.updateSignatureRequirement();
			if(this.transactionType == TransactionTypeEnum.REFUND) {
				if(this.interfaceType.isContactless()) {
					if(this.properties.isContactlessRefundSignatureRequired()) {
						this.flags.signatureRequired = true;
					}
				} else if(this.properties.isRefundSignatureRequired()) {
					this.flags.signatureRequired = true;
				}
			}

		}
	}

	/**
	 * Returns true once a PAN or an expiry has been sent. The PAN from tag c4 is masked to its
	 * first 6 digits before it leaves this method.
	 */
	private boolean processCardData(Hashtable<String, ArrayList<Integer>> cardData) {
		if(cardData == null) {
			return false;
		} else {
			String clearPAN = null;
			// Tag c4 is masked to its first six digits before the details are sent.
			if(cardData.get("c4") != null) {
				clearPAN = TransactionUtils.maskPan(TlvUtils.toHexString((ArrayList)cardData.get("c4"), ((ArrayList)cardData.get("c4")).size()), 6);
			}

			String expiryDate = null;
			if(cardData.get("5f24") != null) {
				expiryDate = TlvUtils.toHexString((ArrayList)cardData.get("5f24"), ((ArrayList)cardData.get("5f24")).size());
			}

			if(clearPAN == null && expiryDate == null) {
				return false;
			} else {
				this.sendCardDetails(clearPAN, null, expiryDate, true, null);
				return true;
			}
		}
	}

	private void sendOnlineRequest() {
		// The host is told online authorisation has started before the tags are built.
		this.sendTransactionUpdate(TransactionUpdate.OnlineAuthorisation);
		Pair tags = this.buildOnlineTags();
		this.extendedProperties.addAll((Collection) tags.second);
		if(this.interfaceType == PinPad.InterfaceType.ContactMag) {
			// Swiped cards send the KSN captured from the swipe, and only when it is non-empty.
			String ksn = TlvUtils.toHexString((ArrayList) this.cardDataMap.get(WisePadConsts.WisePadCardData.KSN), ((ArrayList) this.cardDataMap.get(WisePadConsts.WisePadCardData.KSN)).size());
			if (ksn.length() > 0) {
				this.extendedProperties.add(new ExtendedProperty("dukptproduct", "BB01"));
				this.extendedProperties.add(new ExtendedProperty("dukptksn", ksn));
			}
		}

		String totalAmount = TransactionUtils.addAmounts(Long.toString(this.amount), this.gratuityAmount);
		String gratuity = TransactionUtils.amountToString(this.gratuityAmount);
		// A captured signature travels with the request as a base64 image.
		if(this.signature != null) {
			this.extendedProperties.add(new ExtendedProperty("signature-image", this.signature.getImageBase64()));
			this.extendedProperties.add(new ExtendedProperty("signature-image-media-type", "image/png"));
		}

		if(this.customerVaultId != null) {
			this.extendedProperties.add(new ExtendedProperty("gw-customer-vault-id", this.customerVaultId));
		}

		if(this.customerVault != null) {
			this.extendedProperties.add(new ExtendedProperty("gw-customer-vault", this.customerVault));
		}

		AuthorisationRequest auth = new AuthorisationRequest(this.transactionType, totalAmount, this.amountType, gratuity, this.transactionReference, null, this.track2, this.encryptedCardData, null, this.interfaceType, (List) tags.first, this.extendedProperties, this.paymentTokenData, this.flags.magstripeFallback, null, this.flags.partialApprovalPreapproved, this.paymentTokenType, this.transactionMetadata);
		// The host answer comes back from this call and is used directly by the caller.
		this.authResponse = (authoriser.authorise(auth));
		this.flags.onlineRequestSent = true;
	}

	/**
	 * Splits card tags into tags for the host and extended properties. PIN block and KSN tags
	 * become properties instead of tags, and encrypted card tags are renamed.
	 */
	private Pair<List<ICCTag>, List<ExtendedProperty>> buildOnlineTags() {
		ArrayList tags = new ArrayList();
		ArrayList xProps = new ArrayList();
		if(this.iccTags != null && this.iccTags.size() > 0) {
			Iterator tagIterator = this.iccTags.iterator();

			while(tagIterator.hasNext()) {
				ICCTag tag = (ICCTag)tagIterator.next();
				// The PIN block tag becomes properties only and is left out of the host tags.
				if(tag.getID().equalsIgnoreCase("0x99")) {
					this.flags.onlinePinEntered = true;
					xProps.add(new ExtendedProperty("onlinepin-type", "DUKPT"));
					xProps.add(new ExtendedProperty("onlinepin-product", "BB01"));
					xProps.add(new ExtendedProperty("onlinepin-block", tag.getValue().toUpperCase(Locale.US)));
					continue;
				} else if(tag.getID().equalsIgnoreCase("0xc1")) {
					// The KSN tag becomes a property and is still sent as a tag.
					xProps.add(new ExtendedProperty("onlinepin-dukptksn", tag.getValue().toUpperCase(Locale.US)));
				} else if(!tag.getID().equalsIgnoreCase("0xc2") && !tag.getID().equalsIgnoreCase("0xc5") && !tag.getID().equalsIgnoreCase("0xc6")) {
					if(tag.getID().equalsIgnoreCase("0xc0") || tag.getID().equalsIgnoreCase("0xc3")) {
						xProps.add(new ExtendedProperty("dukptproduct", "BB01"));
						xProps.add(new ExtendedProperty("dukptksn", tag.getValue().toUpperCase(Locale.US)));
						// These KSN tags become DUKPT properties only.
						continue;
					}
				} else {
					// The tag object in iccTags itself is renamed, so later passes over iccTags
					// see the new ID.
					tag.setID("EncryptedCardDetails");
				}

				if(tag.getID().equalsIgnoreCase("0x9f34")) {
					String cvmResult = tag.getValue();
					if(cvmResult.length() == 6) {
						// The low six bits of the CVM code select the method. Codes 30, 5 and 3
						// set the signature-required flag.
						int cvmCode = Integer.parseInt(cvmResult.substring(0, 2), 16) & 63;
						if(cvmCode == 30 || cvmCode == 5 || cvmCode == 3) {
							this.flags.signatureRequired = true;
						}
					}
				} else if(tag.getID().equalsIgnoreCase("0x9f33") && this.interfaceType.isContactless()) {
					// The card-reported capabilities are kept under a separate name before the
					// configured value is used.
					tags.add(new ICCTag("DynamicTerminalCapabilities", tag.getValue()));
					// For contactless, the card-reported capabilities are kept as a separate tag
					// and the reported value is replaced with the configured one.
					if(!this.terminalCapabilities.equalsIgnoreCase(tag.getValue())) {
						tag.setValue(this.terminalCapabilities.toUpperCase());
					}
				}

				tags.add(this.mapTag(tag));
			}
		}

		return new Pair(tags, xProps);
	}

	private void processOnlineResult() {
		// The interface is worked out from the tags when still unknown.
		if(this.interfaceType == PinPad.InterfaceType.Unknown) {
			this.interfaceType = this.detectInterfaceType();
		}

		// The online request runs on the processing thread, so no queued item is handled until the
		// host answers.
		this.sendOnlineRequest();
		this.flags.onlineRequestSent = true;
		// Host errors are added to the transaction errors whatever the result.
		this.transactionErrors.addAll(this.authResponse.getErrors());
		// A chip or contactless card gets the host answer back so the device can finish and send
		// its transaction result. A swiped card is processed here. With no card status, nothing is
		// queued.
		if(this.cardStatus == WisePadConsts.WisePadCardStatus.INSERTED_CARD || this.cardStatus == WisePadConsts.WisePadCardStatus.TAPPED_CARD) {
			this.outQueue.add(WisePadCommandFactory.createOnlineResult(this.authResponse));
		} else if(this.cardStatus == WisePadConsts.WisePadCardStatus.SWIPED_CARD) {
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionProcessMagstripeTransaction));
		}

	}

	@Override
	void terminateTransaction() throws PaymentDeviceException {
		// Not allowed when idle, once card data is in, or while the device shows its wait message.
		synchronized (this.lock) {
			if(this.state == WisePadState.State_Idle || this.state == WisePadState.State_TransactionDataRecieved || this.pleaseWait) {
				throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
			}

			this.transactionErrors.add(TransactionErrorCode.MerchantTerminatedTransaction);
			this.flags.terminated = true;
			// During PIN entry only card-check mode is cancelled; the terminate action then comes
			// from the device's own result.
			if(this.state == WisePadState.State_PinEntry) {
				this.enqueue(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandRequestEnableCheckCardMode));
			} else if(this.state != WisePadState.State_NonPinCVM) {
				// Cancelling the command in progress stops the device step, and the terminate
				// action ends the flow.
				this.enqueue(WisePadCommandFactory.createCancel(this.currentCommand.getCommandType()));
				this.enqueue(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionTerminate));
			}

			// Releasing the waits lets a flow blocked on a merchant decision see the termination.
			this.releaseWaitingThreads();
		}
	}

	private void processOnlineApproved() {
		// A rejected signature turns the host approval into a void.
		if(this.tryCompleteTransaction()) {
			this.flags.approved = true;
			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.OnlineConf);
		} else {
			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.OnlineVoid);
		}

	}

	private void processPartialApproval() {
		if(this.properties.isPartialApprovalEnabled()) {
			// Without auto-accept or pre-approval the merchant must confirm the partial approval.
			// If partial approval is disabled the transaction is voided.
			if(!this.properties.isPartialApprovalAutoAccepted() && !this.flags.partialApprovalPreapproved) {
				if(this.requestPartialApproval() && this.tryCompleteTransaction()) {
					this.flags.approved = true;
				}
			} else if(this.tryCompleteTransaction()) {
				this.flags.approved = true;
			}
		}

		if(this.flags.approved) {
			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.OnlineConf);
		} else {
			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.OnlineVoid);
		}

	}

	private void processVoiceReferral() {
		OnlineResult onlineResult;
		// Refunds are not referred. They complete as not approved.
		if(this.transactionType == TransactionTypeEnum.REFUND) {
			this.flags.approved = false;
			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.VoiceReferral);
		} else {
			onlineResult = OnlineResult.Empty;
			this.voiceReferralResponse = new RequestResponse();
			if(this.authResponse != null) {
				onlineResult = this.authResponse.getResult();
			}

			// Approval needs both a merchant-confirmed referral and an accepted signature.
			if(this.verifyVoiceReferral() && this.tryCompleteTransaction()) {
				this.flags.approved = true;
			}

			if(this.flags.approved && onlineResult == OnlineResult.VoiceReferralRequired) {
				this.flags.voiceReferralApproved = true;
				if(this.flags.voiceReferralApproved && this.voiceReferralResponse.getResult() == OnlineResult.Approved || this.flags.alwaysCommit) {
					this.transactionState = TransactionStateEnum.Committed;
				}
			}

			this.completeTransaction(WisePadConsts.WisePadTransactionProcessType.VoiceReferral);
		}
	}

	/**
	 * Returns true when no signature step is needed. Otherwise it blocks this thread until the
	 * merchant verifies the signature, and returns that decision.
	 */
	private boolean tryCompleteTransaction() {
		// Refund signature settings are applied before the check.
		this.prepareRefundFlags();
		if(this.flags.signatureRequired && !this.flags.signatureChecked) {
			// Capture is attempted only before the online request.
			if(!this.flags.onlineRequestSent && this.properties.isSignatureCaptureEnabled() && this.signature == null && !this.captureSignature()) {
				return false;
			} else {
				this.setState(WisePadState.State_NonPinCVM);
				// The result shown for verification follows the current approved flag.
				TransactionResultEnum aTransactionResult = this.flags.approved?TransactionResultEnum.Approved: TransactionResultEnum.Declined;
				TransactionDetails tDetails = new TransactionDetails(Long.toString(this.amount), this.gratuityAmount, this.currency, this.getUserReference(), this.getTransactionId(), this.extractedPan, this.getPan(), TransactionUtils.getTransactionDate(this.authResponse, this.transactionDate), aTransactionResult, this.transactionState, null, this.transactionType, this.getCardholderName());
				tDetails.setApplicationIdentifier(ChipDnaMobileLocalProperties.INSTANCE.getApplicationIdentifier());
				tDetails.setInterfaceType(this.interfaceType);
				tDetails.setAmountType(this.amountType);
				tDetails.setSignatureVerified(this.flags.signatureChecked);
				tDetails.setSchemeReference(this.getSchemeReference());
				this.properties.updateTransactionDetails(tDetails);
				// Under the lock, a terminate that arrives after the check cannot start a
				// verification wait.
				synchronized (this.lock) {
					if(!this.flags.terminated) {
						this.sendTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
						this.awaitingSignatureVerification = true;
						this.verificationAttempts = 0;
						this.requestSignatureVerification(true, this.properties.isOperatorPinRequired(), new SignatureVerificationData(tDetails));
						this.waitForSignatureVerification();
					}
				}

				// Accepted signatures update the stored details a second time, now showing them as
				// verified.
				if(this.signatureAccepted) {
					this.properties.updateTransactionDetails(tDetails);
				}

				this.sendTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
				this.flags.signatureChecked = true;
				return this.signatureAccepted;
			}
		} else {
			return true;
		}
	}

	private void completeTransaction(WisePadConsts.WisePadTransactionProcessType processType) {
		// The merchant-terminate request is cleared before the completion is built, so a
		// MerchantTerminate completion does not add the terminate error.
		this.flags.merchantTerminateRequested = false;
		this.submitCompletion(this.buildCompletionDetails(processType));
		this.finishTransaction();
	}

	private boolean validateCardNumber(String cardNumber) {
		try {
			// Validation errors are recorded and count as an invalid number.
			return OfflineUtils.isValidCardNumber(cardNumber);
		} catch (ChipDnaMobileException exception) {
			this.transactionErrors.add(exception.getChipDnaMobileErrorCode());
			return false;
		}
	}

	private CompletionDetails buildCompletionDetails(WisePadConsts.WisePadTransactionProcessType processType) {
		CompletionDetails completionDetails = new CompletionDetails();
		// Properties are rebuilt from the current tags, so anything added for the online request
		// is not repeated.
		this.extendedProperties = new ArrayList();
		Pair tagPair = this.buildOnlineTags();
		List tags = (List) tagPair.first;
		List xProps = (List) tagPair.second;
		if(this.signature != null) {
			xProps.add(new ExtendedProperty("signature-image", this.signature.getImageBase64()));
			xProps.add(new ExtendedProperty("signature-image-media-type", "image/png"));
		}

		// Voice referral completions leave out the magstripe KSN.
		if(processType != WisePadConsts.WisePadTransactionProcessType.VoiceReferral && this.interfaceType == PinPad.InterfaceType.ContactMag) {
			String ksn = TlvUtils.toHexString((ArrayList)this.cardDataMap.get(WisePadConsts.WisePadCardData.KSN), ((ArrayList)this.cardDataMap.get(WisePadConsts.WisePadCardData.KSN)).size());
			if(ksn.length() > 0) {
				xProps.add(new ExtendedProperty("dukptproduct", "BB01"));
				xProps.add(new ExtendedProperty("dukptksn", ksn));
			}
		}

		if(this.authResponse != null) {
			completionDetails.setTransactionReference(this.authResponse.getTransactionReference());
		}

		// Offline completions get a reference built from the current date, total amount and card
		// number.
		if(this.flags.offlineProcessed) {
			String totalAmount = TransactionUtils.addAmounts(Long.toString(this.amount), this.gratuityAmount);
			this.offlineReference = OfflineUtils.createOfflineReference(OfflineUtils.formatDate(new Date()), totalAmount, this.getCardNumber());
		}

		switch(processType) {
		case OnlineConf:
			completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Conf);
			break;
		case OnlineVoid:
			completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Void);
			break;
		case Offline:
			// Forced acceptance is marked on offline completions.
			if(this.flags.forceAccepted) {
				xProps.add(new ExtendedProperty("force-accept", "true"));
			}

			completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.Offline);
			break;
		// This case sets no completion type.
		case MerchantTerminate:
			if(this.flags.merchantTerminateRequested) {
				this.transactionErrors.add(TransactionErrorCode.MerchantTerminatedTransaction);
				this.flags.terminated = true;
				if(this.flags.clearQueueOnTerminate) {
					this.outQueue.removeAllElements();
				}
			}
			break;
		case VoiceReferral:
			completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.VoiceReferral);
			break;
		case DeferredAuth:
			completionDetails.setType(TransactionRegisterEntry.CompletionDetailsType.DeferredAuth);
			break;
		default:
			break;
		}

		// Tags, track 2 and properties are attached for every process type. Properties are
		// attached only when there are any.
		completionDetails.setTags(tags);
		completionDetails.setTrack2(this.track2);
		if(xProps.size() > 0) {
			completionDetails.setExtendedProperties(xProps);
		}

		return completionDetails;
	}

	private String getCardholderName() {
		return this.authResponse != null?this.authResponse.getCardholderName():null;
	}

	private String getPan() {
		return this.authResponse != null?this.authResponse.getPan():null;
	}

	/**
	 * Null when no host answer exists, which differs from Empty. Comparisons with any result are
	 * then false.
	 */
	private OnlineResult getOnlineResult() {
		return this.authResponse != null?this.authResponse.getResult():null;
	}

	/**
	 * Clears all queued device work before showing the result, then queues idle as the last step.
	 */
	private void finishTransaction() {
		this.outQueue.clear();
		TransactionResultEnum aTransactionResult = this.flags.approved?TransactionResultEnum.Approved: TransactionResultEnum.Declined;
		String statusMessage = null;
		String hexAvailableBalance = null;
		String balance = null;
		// Contactless cards may report an available offline balance, which is appended to the
		// result prompt.
		if(this.interfaceType.isContactless()) {
			hexAvailableBalance = TransactionUtils.getAvailableOfflineSpending(this.iccTags);
			if(hexAvailableBalance != null) {
				balance = TransactionUtils.formatAmount(hexAvailableBalance, this.properties.getCurrency().getExponent(), 0L);
			}
		}

		if(this.flags.approved) {
			if(this.authResponse != null && this.getOnlineResult() == OnlineResult.PartialApproval) {
				aTransactionResult = TransactionResultEnum.PartialApproval;
				statusMessage = WisePadConsts.WisePadPrompt.ResultPartialApproval.getText();
			} else {
				aTransactionResult = TransactionResultEnum.Approved;
				statusMessage = WisePadConsts.WisePadPrompt.ResultApproved.getText();
			}
		} else {
			aTransactionResult = TransactionResultEnum.Declined;
			if(this.flags.terminated) {
				statusMessage = WisePadConsts.WisePadPrompt.Terminated.getText();
			} else {
				statusMessage = WisePadConsts.WisePadPrompt.ResultDeclined.getText();
			}
		}

		if(balance != null) {
			// For example, the approved text is followed by the balance label, the currency
			// character and the formatted balance.
			statusMessage = statusMessage + WisePadConsts.WisePadPrompt.AvailableOfflineSpendingAmountText.getText() + this.currency.getCharCode() + balance;
		}

		if(this.interfaceType == PinPad.InterfaceType.ContactMag) {
			// Swiped transactions cancel the prompt and PIN entry modes before the result prompt
			// is shown.
			this.outQueue.add(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandDisplayPromptOnDevice));
			this.outQueue.add(WisePadCommandFactory.createCancel(WisePadConsts.WisePadCommandType.CommandRequestEnableMSRPinEntryMode));
		}

		this.showPrompt(statusMessage, WisePadConsts.WisePadDisplayType.Normal, 5);
		TransactionDetails tDetails = new TransactionDetails(Long.toString(this.amount), this.gratuityAmount, this.currency, this.getUserReference(), this.getTransactionId(), this.getCardNumber(), this.getPan(), TransactionUtils.getTransactionDate(this.authResponse, this.transactionDate), aTransactionResult, this.transactionState, this.processType, this.transactionType, this.getCardholderName());
		if(this.authResponse != null) {
			tDetails.setVoiceReferral(this.authResponse.getResult() == OnlineResult.VoiceReferralRequired);
			tDetails.setResponseCode(this.authResponse.getResponseCode());
		}

		tDetails.setApplicationIdentifier(ChipDnaMobileLocalProperties.INSTANCE.getApplicationIdentifier());
		tDetails.setSignatureVerified(this.flags.signatureChecked);
		tDetails.setInterfaceType(this.interfaceType);
		tDetails.setAmountType(this.amountType);
		tDetails.setSchemeReference(this.getSchemeReference());
		byte[] valueBytes;
		String codeTableIndex;
		// Contact tags are filtered into the details. The PAN, encrypted, name, action code and
		// key tags are left out of the tag list.
		if(this.interfaceType == PinPad.InterfaceType.ContactEMV) {
			tDetails.setProcessType(ProcessTypeEnum.ICC);
			codeTableIndex = null;
			String preferredName = null;
			String applicationLabel = null;
			Iterator tagIterator = this.iccTags.iterator();

			while(tagIterator.hasNext()) {
				ICCTag tag = (ICCTag)tagIterator.next();
				if(tag.getID().equalsIgnoreCase("0x50")) {
					applicationLabel = tag.getValue();
				} else if(tag.getID().equalsIgnoreCase("0x9f12")) {
					tDetails.setApplicationName(tag.getValue());
				} else if(tag.getID().equalsIgnoreCase("0x9f11")) {
					codeTableIndex = tag.getValue();
				} else if(tag.getID().equalsIgnoreCase("0xc4")) {
					tDetails.setMaskedPan(ChipDnaMobileUtils.formatMaskedPan(tag.getValue()));
					continue;
				} else if(tag.getID().equalsIgnoreCase("0x5f34")) {
					tDetails.setPanSequenceNumber(tag.getValue());
				} else if(tag.getID().equalsIgnoreCase("EncryptedCardDetails") || tag.getID().equalsIgnoreCase("0x5f20")) {
					continue;
				} else if(tag.getID().equalsIgnoreCase("0x9f06")) {
					String aid = tag.getValue();
					tDetails.setAid(aid);
					tDetails.setCardScheme(aid);
				} else if(tag.getID().equalsIgnoreCase("0xdf8120")) {
					tDetails.setTacDefault(tag.getValue());
					continue;
				} else if(tag.getID().equalsIgnoreCase("0xdf8121")) {
					tDetails.setTacDenial(tag.getValue());
					continue;
				} else if(tag.getID().equalsIgnoreCase("0xdf8122")) {
					tDetails.setTacOnline(tag.getValue());
					continue;
				} else if(tag.getID().equalsIgnoreCase("0x9f34")) {
					valueBytes = TlvUtils.hexToBytes(tag.getValue());
					if(valueBytes.length == 3) {
						byte cvmCode = (byte)(valueBytes[0] & 63);
						byte cvmResult = valueBytes[2];
						// In the CVM result, byte 0's low six bits are the method and byte 2 is
						// the outcome. Offline PIN methods count as verified on outcome 2; methods
						// 3 and 5 count unless the outcome is 1.
						if((cvmCode == 1 || cvmCode == 4) && cvmResult == 2 || (cvmCode == 3 || cvmCode == 5) && cvmResult != 1) {
							tDetails.setPinVerified();
						}

						// Online PIN counts as verified only when the host approved.
						if(cvmCode == 2 && (this.getOnlineResult() == OnlineResult.Approved || this.getOnlineResult() == OnlineResult.PartialApproval)) {
							tDetails.setPinVerified();
						}
					}
				} else if(tag.getID().equalsIgnoreCase("0xc0") || tag.getID().equalsIgnoreCase("0xc1") || tag.getID().equalsIgnoreCase("0xc2") || tag.getID().equalsIgnoreCase("0xc3") || tag.getID().equalsIgnoreCase("0xc5") || tag.getID().equalsIgnoreCase("0xc6") || tag.getID().equalsIgnoreCase("0xc7") || tag.getID().equalsIgnoreCase("0xc8") || tag.getID().equalsIgnoreCase("0xcd")) {
					continue;
				}

				tDetails.addTag(tag);
			}

			if(codeTableIndex != null && codeTableIndex.equalsIgnoreCase("01") && preferredName != null && preferredName.length() > 0) {
				byte[] nameBytes = TlvUtils.hexToBytes(preferredName);
				tDetails.setApplicationName(new String(nameBytes));
			} else if(applicationLabel != null && applicationLabel.length() > 0) {
				valueBytes = TlvUtils.hexToBytes(applicationLabel);
				tDetails.setApplicationName(new String(valueBytes));
			}

			tDetails.setOffline(this.flags.offlineProcessed);
		} else if(this.interfaceType.isContactless()) {
			tDetails.setProcessType(ProcessTypeEnum.CONTACTLESS);
			codeTableIndex = null;
			String preferredName = null;
			String applicationLabel = null;
			Iterator tagIterator = this.iccTags.iterator();

			while(tagIterator.hasNext()) {
				ICCTag tag = (ICCTag)tagIterator.next();
				if(tag.getID().equalsIgnoreCase("0x50")) {
					applicationLabel = tag.getValue();
				} else if(tag.getID().equalsIgnoreCase("0x9f12")) {
					tDetails.setApplicationName(tag.getValue());
				} else if(tag.getID().equalsIgnoreCase("0x9f11")) {
					codeTableIndex = tag.getValue();
				} else if(tag.getID().equalsIgnoreCase("0xc4")) {
					tDetails.setMaskedPan(ChipDnaMobileUtils.formatMaskedPan(tag.getValue()));
					continue;
				} else if(tag.getID().equalsIgnoreCase("0x5f34")) {
					tDetails.setPanSequenceNumber(tag.getValue());
				} else if(tag.getID().equalsIgnoreCase("EncryptedCardDetails") || tag.getID().equalsIgnoreCase("0x5f20")) {
					continue;
				} else if(tag.getID().equalsIgnoreCase("0x9f06")) {
					// AIDs starting with the listed scheme's RID are cut to 14 characters and get
					// their own process type.
					String aid = tag.getValue().toUpperCase(Locale.getDefault());
					if(aid.startsWith(CardSchemeID.Visa.getRid())) {
						tDetails.setAid(aid.substring(0, 14));
						tDetails.setProcessType(ProcessTypeEnum.CONTACTLESS_VISA);
					} else {
						tDetails.setAid(aid.toUpperCase(Locale.US));
					}

					tDetails.setCardScheme(this.properties.getCardSchemeName(aid));
				} else if(tag.getID().equalsIgnoreCase("0xdf20")) {
					tDetails.setTacDefault(tag.getValue());
					continue;
				} else if(tag.getID().equalsIgnoreCase("0xdf21")) {
					tDetails.setTacDenial(tag.getValue());
					continue;
				} else if(tag.getID().equalsIgnoreCase("0xdf22")) {
					tDetails.setTacOnline(tag.getValue());
					continue;
				} else if(tag.getID().equalsIgnoreCase("0x9f34")) {
					valueBytes = TlvUtils.hexToBytes(tag.getValue());
					if(valueBytes.length == 3) {
						byte cvmCode = (byte)(valueBytes[0] & 63);
						if(cvmCode == 2 && (this.getOnlineResult() == OnlineResult.Approved || this.getOnlineResult() == OnlineResult.PartialApproval)) {
							tDetails.setPinVerified();
						}

						// Code 65 (0x41) is checked against the masked value, whose maximum is 63,
						// so only code 1 can set offline PIN verified here.
						if(cvmCode == 1 || cvmCode == 65) {
							tDetails.setOfflinePinVerified();
						}
					}
				} else if(tag.getID().equalsIgnoreCase("0xc0") || tag.getID().equalsIgnoreCase("0xc1") || tag.getID().equalsIgnoreCase("0xc2") || tag.getID().equalsIgnoreCase("0xc3") || tag.getID().equalsIgnoreCase("0xc5") || tag.getID().equalsIgnoreCase("0xc6") || tag.getID().equalsIgnoreCase("0xc7") || tag.getID().equalsIgnoreCase("0xc8") || tag.getID().equalsIgnoreCase("0xcd")) {
					continue;
				}

				tDetails.addTag(tag);
			}

			if(codeTableIndex != null && codeTableIndex.equalsIgnoreCase("01") && preferredName != null && preferredName.length() > 0) {
				byte[] nameBytes = TlvUtils.hexToBytes(preferredName);
				tDetails.setApplicationName(new String(nameBytes));
			} else if(applicationLabel != null && applicationLabel.length() > 0) {
				valueBytes = TlvUtils.hexToBytes(applicationLabel);
				tDetails.setApplicationName(new String(valueBytes));
			}

			tDetails.setAvailableOfflineSpending(TransactionUtils.getAvailableOfflineSpending(this.iccTags));
			tDetails.setOffline(this.flags.offlineProcessed);
		} else {
			// Swiped transactions count the PIN as verified only when it was requested and the
			// host approved.
			tDetails.setProcessType(ProcessTypeEnum.MAG);
			if(this.flags.magstripePinRequested && this.authResponse != null) {
				if(this.getOnlineResult() == OnlineResult.Approved || this.getOnlineResult() == OnlineResult.PartialApproval) {
					tDetails.setPinVerified();
				}
			}

			tDetails.setMagstripeFallback(this.flags.magstripeFallback);
		}

		if(this.signatureAccepted) {
			tDetails.setSignatureAccepted();
		}

		if(this.transactionMetadata != null) {
			tDetails.setTransactionMetadata(this.transactionMetadata);
		}

		// A failure to store the details is ignored and the result is still reported.
		try {
			// Storing happens before the scheme override, so the stored details keep the original
			// scheme.
			this.properties.storeTransactionDetails(tDetails);
		} catch (ChipDnaMobileException ignored) {
		}

		if(this.properties.getCardSchemeOverride() != null) {
			tDetails.setCardScheme(this.properties.getCardSchemeOverride());
		}

		TransactionData outTransactionData = TransactionData.fromDetails(tDetails);
		TransactionResult outTransactionResult = new TransactionResult(aTransactionResult, this.transactionState, this.getUserReference(), this.transactionType, this.getTransactionId(), this.getCardNumber(), TransactionUtils.addAmounts(Long.toString(this.amount), this.gratuityAmount), this.getCardholderName(), TransactionUtils.getTransactionDate(this.authResponse, this.transactionDate), TransactionUtils.getApprovalCode(this.authResponse), outTransactionData, this.getResultDetails(), this.getResultExtensions(), this.properties.getCurrency());
		outTransactionResult.setCardHash(this.getCardHash());
		outTransactionResult.setReference(this.authResponse != null?this.authResponse.getReference():null);
		outTransactionResult.setCustomReference(this.transactionReference);
		if(this.authResponse != null && this.authResponse.getCardholder() != null) {
			outTransactionResult.setCardholderName(this.authResponse.getCardholder().getFirstName(), this.authResponse.getCardholder().getLastName());
		}

		// The result goes to the result listener, then the device returns to idle through a queued
		// action.
		this.sendTransactionFinished(outTransactionResult, this.properties.getResultListener(), this.transactionErrors);
		this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionIdle));
	}

	@Override
	void close() {
		// Closed-connection handling runs first, while the state still shows which flow was
		// active.
		this.handleConnectionClosed();
		Timber.i("close", new Object[0]);
		this.releaseWaitingThreads();
		if(this.port != null) {
			this.port.close();
		}

		this.notifyDisconnected();
	}

	@Override
	void disconnect() {
		// Only the waits are released and the port closed here.
		this.releaseWaitingThreads();
		if(this.port != null) {
			this.port.close();
		}

	}

	@Override
	boolean isConnected() {
		return this.port != null && this.port.isOpen();
	}

	@Override
	void continueSignatureVerification(boolean result, String pin) throws TransactionException {
		// Calls that arrive while no verification is waiting are ignored.
		if(this.awaitingSignatureVerification) {
			if(result && this.properties.isOperatorPinRequired() && !this.flags.aborted) {
				ChipDnaMobileUtils.requireOperatorPin(pin, "signatureVerification");
				// A wrong operator PIN below the attempt limit sleeps three seconds and throws, so
				// the merchant can retry while the waiter keeps waiting. At the limit it rejects.
				// With a limit of 3, the first two wrong PINs throw and the third rejects.
				if(!pin.equals(this.properties.getOperatorPin())) {
					++this.verificationAttempts;
					if(this.verificationAttempts < this.properties.getOperatorPinAttempts()) {
						try {
							TimeUnit.SECONDS.sleep(3L);
						} catch (InterruptedException ignored) {
						}

						throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
					}

					result = false;
					this.transactionErrors.add(TransactionErrorCode.OperatorPinIncorrect);
				}
			}

			// An abort always turns the result into a rejection before the waiting thread is
			// woken.
			this.signatureAccepted = result && !this.flags.aborted;
			this.awaitingSignatureVerification = false;
			this.flags.signatureChecked = true;
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
	}

	private boolean requestPartialApproval() {
		// The state moves to NonPinCVM before the wait.
		this.setState(WisePadState.State_NonPinCVM);
		synchronized (this.lock) {
			if(!this.flags.aborted) {
				this.sendTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
				this.awaitingPartialApproval = true;
				this.verificationAttempts = 0;
				this.requestPartialApprovalConfirmation(this.authResponse.getCardholderName());
				this.waitForPartialApprovalConfirmation();
				this.sendTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
			}
		}

		return this.flags.partialApprovalAccepted;
	}

	@Override
	void continueIdVerification(boolean result, String name) throws TransactionException {
		// Calls that arrive while no partial approval is waiting are ignored.
		if(this.awaitingPartialApproval) {
			if(result && this.properties.isOperatorPinRequired() && !this.flags.aborted) {
				ChipDnaMobileUtils.requireOperatorPin(name, "idVerified");
				// The name argument is the value checked against the operator PIN. The same
				// three-second retry rule applies.
				if(!name.equals(this.properties.getOperatorPin())) {
					++this.verificationAttempts;
					if(this.verificationAttempts < this.properties.getOperatorPinAttempts()) {
						try {
							TimeUnit.SECONDS.sleep(3L);
						} catch (InterruptedException ignored) {
						}

						throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
					}

					result = false;
					this.transactionErrors.add(TransactionErrorCode.OperatorPinIncorrect);
				}
			}

			this.flags.partialApprovalAccepted = result && !this.flags.aborted;
			this.awaitingPartialApproval = false;
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
	}

	@Override
	void continueVoiceReferralData(boolean result, String additionalVoiceReferralData) throws TransactionException {
	}

	private boolean verifyVoiceReferral() {
		// The state moves to NonPinCVM before the wait.
		this.setState(WisePadState.State_NonPinCVM);
		synchronized (this.lock) {
			if(!this.flags.aborted) {
				this.sendTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
				this.awaitingVoiceReferral = true;
				this.verificationAttempts = 0;
				this.requestVoiceReferral(true, this.authResponse.getVoiceReferralNumber(), this.properties.isOperatorPinRequired());
				this.waitForVoiceReferral();
				this.sendTransactionUpdate(TransactionUpdate.VoiceReferralCompleted);
			}
		}

		return this.flags.voiceReferralApproved;
	}

	@Override
	void continueVoiceReferral(boolean result, String vrResponse, String approvalCode) throws TransactionException {
		// Calls that arrive while no referral is waiting are ignored.
		if(this.awaitingVoiceReferral) {
			if(result && this.properties.isOperatorPinRequired() && !this.flags.aborted) {
				ChipDnaMobileUtils.requireOperatorPin(approvalCode, "voiceReferral");
				if(!approvalCode.equals(this.properties.getOperatorPin())) {
					++this.verificationAttempts;
					if(this.verificationAttempts < this.properties.getOperatorPinAttempts()) {
						try {
							TimeUnit.SECONDS.sleep(3L);
						} catch (InterruptedException ignored) {
						}

						throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
					}

					result = false;
					this.transactionErrors.add(TransactionErrorCode.OperatorPinIncorrect);
				}
			}

			if(result && !this.flags.aborted) {
				// An accepted referral must carry a valid authorisation code, which is stored on
				// the host answer.
				ChipDnaMobileUtils.validateAuthCode(vrResponse);
				this.authResponse.setVoiceReferralAuthCode(vrResponse);
			}

			// A missing authorisation code always counts as not approved, whatever the result flag
			// says.
			if(vrResponse == null) {
				this.flags.voiceReferralApproved = false;
			} else {
				this.flags.voiceReferralApproved = result && !this.flags.aborted;
			}

			this.awaitingVoiceReferral = false;
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
	}

	@Override
	void continuePinConfirmation(boolean result, String pin) throws TransactionException {
	}

	/**
	 * Restores the earlier state directly, without setState, so leaving signature capture does not
	 * clear queued work.
	 */
	private boolean captureSignature() {
		WisePadState prevState = this.state;
		// Entering signature capture clears queued work through setState.
		this.setState(WisePadState.State_SignatureCapture);
		synchronized (this.lock) {
			if(!this.flags.aborted) {
				this.sendTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
				this.awaitingSignatureCapture = true;
				this.requestSignatureCapture();
				this.waitForSignatureCapture();
				this.sendTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
			}
		}

		this.state = prevState;
		return this.signature != null;
	}

	private boolean requestForcedAcceptance() {
		// The state moves to NonPinCVM before the wait.
		this.setState(WisePadState.State_NonPinCVM);
		synchronized (this.lock) {
			if(!this.flags.aborted) {
				this.sendTransactionUpdate(TransactionUpdate.ForcedAcceptanceStarted);
				this.awaitingForcedAcceptance = true;
				this.verificationAttempts = 0;
				this.requestForcedAcceptanceDecision();
				this.waitForForcedAcceptance();
				this.sendTransactionUpdate(TransactionUpdate.ForcedAcceptanceCompleted);
			}
		}

		return this.flags.forceAccepted;
	}

	@Override
	void continueForceAcceptance(boolean result, String pin) throws TransactionException {
		// Calls that arrive while no forced acceptance decision is waiting are ignored.
		if(this.awaitingForcedAcceptance) {
			if(result && this.properties.isOperatorPinRequired() && !this.flags.aborted) {
				ChipDnaMobileUtils.requireOperatorPin(pin, "forceAcceptance");
				if(!pin.equals(this.properties.getOperatorPin())) {
					++this.verificationAttempts;
					if(this.verificationAttempts < this.properties.getOperatorPinAttempts()) {
						try {
							TimeUnit.SECONDS.sleep(3L);
						} catch (InterruptedException ignored) {
						}

						throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
					}

					result = false;
					this.transactionErrors.add(TransactionErrorCode.OperatorPinIncorrect);
				}
			}

			this.flags.forceAccepted = result && !this.flags.aborted;
			this.awaitingForcedAcceptance = false;
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
	}

	private boolean requestDeferredAuth() {
		// The state moves to NonPinCVM before the wait.
		this.setState(WisePadState.State_NonPinCVM);
		synchronized (this.lock) {
			if(!this.flags.aborted) {
				this.sendTransactionUpdate(TransactionUpdate.DeferredAuthorizationStarted);
				this.awaitingDeferredAuthorisation = true;
				this.verificationAttempts = 0;
				this.requestDeferredAuthorisationDecision();
				this.waitForDeferredAuthorisation();
				this.sendTransactionUpdate(TransactionUpdate.DeferredAuthorizationCompleted);
			}
		}

		return this.flags.deferredAuthorisationAccepted;
	}

	@Override
	void continueDeferredAuthorisation(boolean result, String pin) throws TransactionException {
		// Calls that arrive while no deferred authorisation decision is waiting are ignored.
		if(this.awaitingDeferredAuthorisation) {
			if(result && this.properties.isOperatorPinRequired() && !this.flags.aborted) {
				ChipDnaMobileUtils.requireOperatorPin(pin, "continueDeferredAuthorization");
				if(!pin.equals(this.properties.getOperatorPin())) {
					++this.verificationAttempts;
					if(this.verificationAttempts < this.properties.getOperatorPinAttempts()) {
						try {
							TimeUnit.SECONDS.sleep(3L);
						} catch (InterruptedException ignored) {
						}

						throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
					}

					result = false;
					this.transactionErrors.add(TransactionErrorCode.OperatorPinIncorrect);
				}
			}

			this.flags.deferredAuthorisationAccepted = result && !this.flags.aborted;
			this.awaitingDeferredAuthorisation = false;
			synchronized (this.lock) {
				this.lock.notify();
			}
		}
	}

	@Override
	void displayMessage(String message, int timeoutSeconds) throws PaymentDeviceException {
		// Messages can be shown only while idle.
		if(this.state != WisePadState.State_Idle) {
			throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
		} else if(message != null && !message.replace("\n", "").isEmpty()) {
			WisePadConsts.WisePadDisplayType msgType = WisePadConsts.WisePadDisplayType.Normal;
			String[] lines = message.split("\\r?\\n");

			// the device shows at most three lines of sixteen characters
			for(String line : lines) {
				// Limited to three lines of at most 16 characters each. Line breaks may be "\n" or
				// "\r\n".
				if(line.length() > 16 || lines.length > 3) {
					throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
				}
			}

			// Text is encoded for the device and then validated in encoded form.
			String encodedMessage = WisePadUtils.encodeDisplayText(message);
			if(!ChipDnaMobileUtils.isValidDisplayText(encodedMessage)) {
				throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextFormatInvalid);
			} else {
				// A timeout of zero or less shows the message in parallel mode with a one second
				// timeout.
				if(timeoutSeconds > 0) {
					this.showPromptDirect(encodedMessage, msgType, timeoutSeconds);
				} else {
					this.showPromptDirect(encodedMessage, WisePadConsts.WisePadDisplayType.Parallel, 1);
				}

			}
		} else {
			throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextMissing);
		}
	}

	@Override
	void clearDisplay() throws PaymentDeviceException {
		if(this.state != WisePadState.State_Idle) {
			throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
		} else {
			// A single space with no timeout blanks the display.
			this.showPromptDirect(" ", WisePadConsts.WisePadDisplayType.Normal, 0);
		}
	}

	@Override
	void getCardDetails(ChipDnaMobileProperties properties) throws PaymentDeviceException {
		// Outside idle, failure is reported through the card details listener rather than thrown.
		if(this.state != WisePadState.State_Idle) {
			HashSet failureCodes = new HashSet();
			failureCodes.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
			this.sendCardDetails(null, null, null, false, failureCodes);
		} else {
			this.setState(WisePadState.State_GettingCardDetails);

			try {
				this.properties = properties;
				// Tags left over from earlier transactions are cleared, and a failure to clear
				// them is ignored.
				this.properties.setTransactionTags((Vector) null);
			} catch (ChipDnaMobileException ignored) {
			}

			this.authoriser = new OnlineAuthoriser(this.properties);
			this.amount = 0L;
			this.transactionReference = null;
			this.transactionType = null;
			this.transactionDate = new Date();
			int cardModeBitMask = 0;
			// The same read-mode bits as the card mode flags: 1 for magstripe, 2 for contact and 4
			// for contactless. For example, all three enabled gives 7.
			if(this.properties.isMagstripeEnabled()) {
				++cardModeBitMask;
			}

			if(this.properties.isContactEnabled()) {
				cardModeBitMask += 2;
			}

			if(this.properties.isContactlessEnabled()) {
				cardModeBitMask += 4;
			}

			// The check-card reply arrives as an unsolicited result in onCheckCardResult.
			this.enqueue(WisePadCommandFactory.createCheckCard(cardModeBitMask));
		}
	}

	@Override
	protected void printReceipt(String receiptText, ResultListener callback) throws PaymentDeviceException {
		// Only devices whose name starts with "WPP" can print.
		if(!this.getDevice().getName().startsWith("WPP")) {
			throw new PaymentDeviceException(PaymentDeviceErrorCode.PrintingNotSupported);
		} else if(this.state == WisePadState.State_Idle && this.currentPrompt == null) {
			this.transactionCallback = callback;
			this.receiptData = receiptText;
			this.printError = null;
			// The device then asks for receipt content, reports a print result and an end-print
			// result, and the end-print handler finishes.
			this.enqueue(WisePadCommandFactory.createStartPrint(1));
		} else {
			throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
		}
	}

	/**
	 * Queued through outQueue without a signal, so it is sent only when the processing thread next
	 * checks the queue. showPromptDirect signals straight away.
	 */
	private void showPrompt(String message, WisePadConsts.WisePadDisplayType type, int timeout) {
		this.currentPrompt = message;
		String actualMessage = this.currentPrompt;
		// The amount-confirm prompt gets the currency character and formatted total appended, and
		// the host is told confirmation started.
		if(this.currentPrompt.equals(WisePadConsts.WisePadPrompt.AmountConfirm.getText())) {
			this.sendTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);
			String formattedAmount = String.format("%s%s", new Object[]{this.currency.getCharCode(), TransactionUtils.formatAmount(TransactionUtils.amountToString(this.amount), this.currency.getExponent(), this.gratuityAmount)});
			actualMessage = String.format("%s%s", new Object[]{actualMessage, formattedAmount});
		}

		// The state change comes before the prompt command, so the result can return to the
		// previous state.
		this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionDisplayPrompt));
		this.outQueue.add(WisePadCommandFactory.createDisplayPrompt(actualMessage, type, timeout));
	}

	private void showPromptDirect(String message, WisePadConsts.WisePadDisplayType type, int timeout) {
		// Used where the prompt must go out at once, such as from external calls.
		this.currentPrompt = message;
		this.enqueue(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionDisplayPrompt));
		this.enqueue(WisePadCommandFactory.createDisplayPrompt(message, type, timeout));
	}

	/**
	 * Despite the name, this is the generic status check: a "de" TLV entry with a non-zero first
	 * byte means the device reported failure, and a missing "de" tag counts as success.
	 */
	private boolean isSignatureAllowed(ArrayList<TlvUtils.TlvEntry> data) {
		Iterator entryIterator = data.iterator();

		while(entryIterator.hasNext()) {
			TlvUtils.TlvEntry entry = (TlvUtils.TlvEntry)entryIterator.next();
			// Only the first byte of the "de" value is checked.
			if(entry.getTag().equals("de") && ((Integer)entry.getValue().get(0)).intValue() != 0) {
				return false;
			}
		}

		return true;
	}

	private void processOfflineDecisionDirect() {
		// Account selection is used when both it and magstripe PIN are enabled. Otherwise the PIN
		// is asked for, or the transaction goes straight online.
		if(this.properties.isAccountSelectionEnabled() && this.properties.isMagstripePinEnabled()) {
			this.outQueue.add(WisePadCommandFactory.createAccountSelect(2));
		} else if(this.properties.isMagstripePinEnabled()) {
			this.flags.magstripePinRequested = true;
			this.outQueue.add(WisePadCommandFactory.createMsrPinEntry());
		} else {
			this.setState(WisePadState.State_ProcessingTransaction);
			this.showPrompt(WisePadConsts.WisePadPrompt.Processing.getText(), WisePadConsts.WisePadDisplayType.Normal, 120);
			this.outQueue.add(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionDataToServer));
		}

	}

	@Override
	protected boolean isAmountConfirmationRequired() {
		// Once the interface is known, the parent class decides.
		if(this.interfaceType != PinPad.InterfaceType.Unknown) {
			return super.isAmountConfirmationRequired();
		} else if(this.flags.amountConfirmed) {
			// Confirmation is needed at most once per transaction.
			return false;
		} else {
			AmountConfirmationSettings settings = null;
			if(this.transactionType == TransactionTypeEnum.SALE) {
				settings = this.properties.getSaleAmountConfirmation();
			} else {
				if(this.transactionType != TransactionTypeEnum.REFUND) {
					throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction type");
				}

				settings = this.properties.getRefundAmountConfirmation();
			}

			// Modes 0 and 2 mean no confirmation on the device.
			return settings.mode != 0 && settings.mode != 2;
		}
	}

	/**
	 * Tag 9f39 gives the entry mode: 05 contact chip, 90 swipe, 07 contactless chip, 91
	 * contactless magstripe. Other values keep the search going.
	 */
	private PinPad.InterfaceType detectInterfaceType() {
		Iterator tagIterator = this.iccTags.iterator();

		while(tagIterator.hasNext()) {
			ICCTag tag = (ICCTag)tagIterator.next();
			if(tag.getID().equalsIgnoreCase("0x9f39")) {
				switch(tag.getValue()) {
				case "05":
					return PinPad.InterfaceType.ContactEMV;
				case "90":
					return PinPad.InterfaceType.ContactMag;
				case "07":
					return PinPad.InterfaceType.ContactlessEMV;
				case "91":
					return PinPad.InterfaceType.ContactlessMag;
				default:
					continue;
				}
			}
		}

		return PinPad.InterfaceType.Unknown;
	}

	/**
	 * Runs on its own thread for the life of the connection, turning port reads into framed
	 * messages.
	 */
	private class ReadDataTask implements Runnable {
		@Override
		public void run() {
			try {
				Timber.i("Starting readData", new Object[0]);
				ArrayList buffer = new ArrayList();
				MessageType messageType = MessageType.MessageTypeEmpty;
				ArrayList messageData = null;

				while (isConnected()) {
					ArrayList readData;

					try {
						// A read error is logged and reading continues.
						readData = port.read();
					} catch (PortCommsIOException exception) {
						// log exception, but continue listening for messages
						Timber.i("Port Exception", new Object[0]);
						continue;
					}

					if (readData == null) {
						Timber.i("Read Failed", new Object[0]);
						continue;
					}

					// addAll returns false only for an empty read, so an empty read skips framing.
					if (!buffer.addAll(readData) && readData.size() == 0) {
						continue;
					}

					// Several frames may sit in one read, so framing repeats until the buffer is
					// empty or a frame is incomplete.
					while (buffer.size() > 0) {
						boolean multiPacket = false;

						// Frames starting with 0xff run to a closing 0xbd; until that byte arrives
						// the partial frame stays buffered for the next read.
						if (((Integer) buffer.get(0)).intValue() == 0xff) {
							// check if we have the end of the message
							// if not break otherwise message is in buffer.
							if (((Integer) buffer.get(buffer.size() - 1)).intValue() == 0xbd) {
								// Here messageData is the buffer itself, so the clear at the end
								// of the loop empties the whole buffer.
								messageData = buffer;
							} else {
								break;
							}
						} else if (((Integer) buffer.get(0)).intValue() == 0x00) // check for the start of message
						{
							// check for end of message
							int index = WisePadUtils.getMessageLength(buffer);

							if (index != -1) {
								// check if we have the end of the message
								// if not break otherwise check the message integrity
								if (buffer.size() >= index) {
									messageData = new ArrayList(buffer.subList(0, index));
									buffer = new ArrayList(buffer.subList(index, buffer.size()));

									// A frame with a bad checksum has already been removed from
									// the buffer, so it is dropped and never posted.
									if (!WisePadUtils.isChecksumValid(messageData)) {
										break;
									}
								} else {
									break;
								}
							} else {
								// something is wrong
								break;
							}
						} else {
							// Woah there something is badly wrong here ...
							buffer.remove(0);
							break;
						}

						if (messageData.size() == 0) {
							// an empty message is flagged as an unknown request
							errorCodes.add(TransactionErrorCode.UnknownRequestFromPinpad);
							break;
						}

						// Frames that began with 0xff are replies. A five-byte frame has no
						// payload and is posted as Empty.
						if (((Integer) messageData.get(0)).intValue() == 0xff) {
							messageType = MessageType.MessageTypeResponse;
						} else if (messageData.size() == 5) {
							messageType = MessageType.MessageTypeEmpty;
						} else {
							// check for multipacket message
							if (((Integer) messageData.get(1)).intValue() != 0x00) {
								if (!WisePadUtils.isValidMultiPacket(messageData)) {
									errorCodes.add(TransactionErrorCode.UnknownRequestFromPinpad);
									break;
								}

								multiPacket = true;
							} else {
								// check for encryption
								if (state != WisePadState.State_InitialisingComms
										&& WisePadUtils.isEncrypted(messageData)) {
									errorCodes.add(TransactionErrorCode.UnknownRequestFromPinpad);
									break;
								}

								// Both here and after reassembly, the parity of byte 5 separates
								// device-initiated messages (even) from replies to our commands
								// (odd).
								if (((Integer) messageData.get(5)).intValue() % 2 == 0) {
									// Unsolicited
									messageType = MessageType.MessageTypeUnsolicited;
								} else {
									messageType = MessageType.MessageTypeResponse;
								}
							}
						}

						ArrayList addThis;
						if (multiPacket) {
							// The packet byte holds the last packet number in the low nibble and
							// this packet's number in the high nibble; for example 0x12 is packet
							// 1 of 0..2.
							int max = ((Integer) messageData.get(1)).intValue() & 0x0f;
							int current = ((Integer) messageData.get(1)).intValue() >> 4;

							// The buffer is reset only when the low nibble is zero.
							if (max == 0) {
								multiPacketBuffer = new ArrayList<>();
							}

							Timber.i(String.format("%d", messageData.size() - 5), new Object[0]);
							multiPacketBuffer.add(new ArrayList(messageData));

							// Only the final packet triggers reassembly; every earlier one is
							// acknowledged through a queued action that acks the last buffered
							// packet.
							if (max == current) {
								// The final packet is rebuilt into one frame with header and
								// checksum, then classified by byte 5 like a single frame.
								addThis = assembleMultiPacket(multiPacketBuffer);
								multiPacketBuffer = null;

								if (((Integer) addThis.get(5)).intValue() % 2 == 0) {
									// Unsolicited
									messageType = MessageType.MessageTypeUnsolicited;
								} else {
									messageType = MessageType.MessageTypeResponse;
								}
							} else {
								// Earlier packets post nothing. A queued action acknowledges them
								// instead.
								messageData.subList(0, messageData.size()).clear();
								WisePad.this.enqueue(new WisePadAction(WisePadAction.WisePadActionType.WisePadActionMultiPacketResponse));
								break;
							}
						} else {
							addThis = new ArrayList(messageData);
						}

						//clear messageData from buffer
						messageData.subList(0, messageData.size()).clear();

						if (messageType != null) {
							// post blocks until the processing thread has taken the previous
							// message.
							ResponseMessage response = new ResponseMessage(addThis, messageType);
							messageExchange.post(response);
							messageData = null;
							messageType = null;
						}
					}
					// Any framing error collected during this read tears the connection down.
					if (errorCodes.size() > 0) {
						close();
					}
				}

				// Reached once the port closes.
				Timber.i("Exiting readData", new Object[0]);
			}
			catch (final Exception e) {
				Timber.wtf(e);

				throw e;
			}

		}
	}

	private class ProcessMessagesTask implements Runnable {
		@Override
		public void run() {
			try {
				boolean processed;
				// Incoming messages are always drained before the next queued item is sent, so
				// device replies are handled in arrival order ahead of new outbound work. The
				// loop, and with it the thread, ends once both are empty.
				while ((processed = WisePad.this.processQueuedMessage()) || WisePad.this.outQueue.size() > 0) {
					while (processed) {
						processed = WisePad.this.processQueuedMessage();
					}
					if (outQueue.size() > 0) {
						// Items leave the queue in the order they were added.
						Object toRemove = outQueue.remove(0);
						if (toRemove instanceof WisePadCommand) {
							try {
								WisePadCommand cmd = (WisePadCommand) toRemove;
								sendCommand(cmd);
								// Commands without an expected reply let the loop move on at once.
								if (((WisePadCommand) toRemove).expectsResponse()) {
									// A false result means the port closed while waiting, so the
									// thread exits rather than sending to a dead connection.
									if (!waitForResponse(cmd.getCommandType())) {
										return;
									}
								}
							} catch (PortCommsIOException exception) {
								// A write failure ends the processing thread; reconnecting starts
								// a new one via startThreads.
								return; //close thread
							}

						} else if (toRemove instanceof WisePadAction) {
							// Actions run on this thread and may queue more work for the same
							// loop.
							handleAction((WisePadAction) toRemove);
						}
					}
				}
			}
			catch (final Exception e) {
				Timber.wtf(e);
				throw e;
			}

		}
	}

	/**
	 * Pairs a framed message's bytes with the type the reader gave it.
	 */
	private class ResponseMessage {
		private ArrayList<Integer> data;
		private MessageType type;

		ResponseMessage(ArrayList<Integer> data, MessageType type) {
			this.data = data;
			this.type = type;
		}
	}

	/**
	 * Single-slot handoff between the reader thread and the processing thread: post blocks until
	 * the previous message has been taken, so at most one message is in flight and none is
	 * overwritten.
	 */
	private class MessageExchange {
		private ResponseMessage response;
		private boolean waiting;

		private MessageExchange() {
			// A true value means the slot is empty.
			this.waiting = true;
		}

		/**
		 * Returns null when woken with nothing posted, either by signal() after work was queued,
		 * by the port closing, or by the ten second timeout; callers treat null as "nothing yet",
		 * not as failure.
		 */
		synchronized ResponseMessage receive() {
			// Waiting stops early when work is queued, so the processing thread can send it.
			while(this.waiting && isConnected() && outQueue.size() == 0) {
				try {
					this.wait(10000L);
					// While the first handshake is still running, ten seconds of silence with
					// nothing queued counts as a failed connection and the port is dropped.
					if(this.waiting && outQueue.size() == 0 && state == WisePadState.State_InitialisingComms) {
						notifyConnectionResult(false, PaymentDeviceErrorCode.ConnectionFailed);
						disconnect();
					}
				} catch (InterruptedException ignored) {
				}
			}

			// Taking the message flips the slot back to empty and wakes a reader blocked in post.
			if(!this.waiting) {
				this.waiting = true;
				this.notifyAll();
				return this.response;
			} else {
				return null;
			}
		}

		/**
		 * Blocks the reader thread until the last message has been consumed, which is what keeps
		 * unread device data in the reader's buffer instead of dropping it.
		 */
		synchronized void post(ResponseMessage msg) {
			while(!this.waiting) {
				try {
					this.wait();
				} catch (InterruptedException ignored) {
				}
			}

			this.response = msg;
			this.waiting = false;
			this.notifyAll();
		}

		/**
		 * Wakes a processing thread parked in receive so that a newly queued command or action is
		 * handled without waiting for the timeout.
		 */
		synchronized void signal() {
			this.notifyAll();
		}
	}

}
