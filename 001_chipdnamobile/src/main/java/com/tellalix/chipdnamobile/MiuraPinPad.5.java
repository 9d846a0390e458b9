package com.tellalix.chipdnamobile;

import android.app.AlarmManager;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.annotation.VisibleForTesting;

import com.tellalix.ICCTag;
import com.tellalix.chipdnamobile.MiuraCommand.MiuraCommandType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {

	enum CurrencySymbolPosition {
		LEFT,
		RIGHT
	}

	private Pair<Date, Date> clockTimes;

	@VisibleForTesting
	protected volatile State state;

	@VisibleForTesting
	protected volatile Vector<Object> commandQueue;

	private boolean cancelRequested;

	@VisibleForTesting
	protected IntPair bounds = createIntPair((String) null);

	private TmsResult cardHandler;
	private HashMap<String, ArrayList<Integer>> fileData;
	private int checkCount;
	
	private Hashtable<String, ArrayList<Integer>> tagData;
	
	private boolean awaitingResponse;
	
	private Map<String, ConfigFile> configFiles;
	private Map<String, ConfigFile> configFiles2;
	
	private int configFileIndex;
	private ArrayList<ConfigFileInfo> configFiles3;
	
	private boolean pending = false;
	
	private HashMap<String, String> configValues;
	
	private static HashMap<String, CurrencySymbolPosition> currencySymbolPositions = new HashMap<String, CurrencySymbolPosition>();

	private static final String checkingConfigMessage = "Checking\nConfiguration\n";
	
	private static final String updatingMessage = "Updating...\n";
	
	private static final String updateCompleteMessage = "Update Complete\n";
	
	private static final String checkingSecurityMessage = "Checking Security\nConfiguration\n";
	
	private static final String initialisingSecurityMessage = "Initialising Security\nConfiguration\n";
	
	protected static final Set<String> supportedTags;
	
	private AbstractChipDnaMobileErrorCode lastError;

	private static final String signatureVerificationMessage = "Signature\nVerification Required";
	
	private static final String[] PRESS_FORMAT;

	private static final String[] PRESS_ANOTHER_FORMAT;

	private String[] certificateFileNames = new String[]{"suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt"};

	private class IntPair {
		private final int first;
		private final int second;
		public IntPair(int first, int second ) {
			this.first = first;
			this.second = second;
		}
		public int getFirst() {
			return first;
		}
		public int getSecond() {
			return second;
		}
	}
	
	private class QueuedMessage {
		private ArrayList<Integer> payload;
		private MessageType type;
		
		QueuedMessage(ArrayList<Integer> payload, MessageType type) {
			this.payload = payload;
			this.type = type;
		}
	}

	private class MessageQueue {

		private QueuedMessage message;
		private boolean empty = true;

		synchronized QueuedMessage take() {

			while(empty && isConnected() && (commandQueue.isEmpty() || !deviceCommsReady)) {
				try {
					wait();
				}
				catch(InterruptedException exc) {
				}
			}

			if(!empty) {
				empty = true;
				notifyAll();
				return message;
			}
			
			return null;
		}

		synchronized void put(QueuedMessage message) {

			while(!empty) {
				try {
					wait();
				}
				catch (InterruptedException exc) {
				}
			}

			empty = false;
			this.message = message;
			Timber.d("Message:setMessage");
			notifyAll();
		}

		synchronized void stopWaiting() {
			Timber.d("Message:stopWait");
			notifyAll();
		}
	}

	private class Flags {
		
		private static final int BIT_1 = 1;
		private static final int BIT_2 = 2;
		private static final int BIT_4 = 4;
		private static final int NONE = 0;
		
		int bits;
		
		Flags(int flags) {
			this.bits = flags;
		}

		Flags() {
		}
	}
	
	@VisibleForTesting
	protected void setState(State state) {

		State previous = this.state;
		this.state = state;

		switch(this.state) {

		case StateSetKeyboardBacklight: {

			Timber.i("Set state: Set Keyboard Backlight");

			commandQueue.add(PromptMessages.buildKeyboardBacklight(ConfigFeatures.getKeyboardBacklight()));

			break;
		}
		case StateGetSoftwareVersion: {

			Timber.i("Set state: Get Software Version");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, checkingConfigMessage));
			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));

			break;
		}
		case StateGetKernels: {

			Timber.i("Set state: Get Kernel hashes");

			commandQueue.add(buildCommand(MiuraCommandType.GetEMVHashValues));

			break;
		}
		case StateIncompatibleOS: {

			setState(State.StateCloseConnection);
			onConfigError(false, ConfigurationErrorCode.IncompatibleOSWithAppMode);

			break;
		}
		case StateIncompatibleConfiguration: {

			setState(State.StateCloseConnection);
			onConfigError(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);

			break;
		}
		case StateStart: {

			Timber.i("Set state: Start");

			notifyTransactionUpdate(TransactionUpdate.StartingTransaction);

			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));
			commandQueue.add(buildCommand(MiuraCommandType.KeyboardStatus));
			commandQueue.add(buildCommand(MiuraCommandType.CardStatus));

			if (isGratuityRequired()) {

				if (canStart()) {
					setState(State.StateAmountConfirmation);

				} else {
					setState(State.StateStartGratuity);
				}
			} else {
				startCardEntry();
			}

			break;
		}
		case StateGetCardDetails: {

			Timber.i("Set state: Get Card Details");

			notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);

			TransactionFlags.cardDetailsRequested = true;

			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));
			commandQueue.add(buildCommand(MiuraCommandType.KeyboardStatus));
			commandQueue.add(buildCommand(MiuraCommandType.CardStatus));
			startCardEntry();

			break;
		}
		case StateGetCardDetailsStart: {
			Timber.i("Set state: Get Card Details Start");

			clearDisplay();
			commandQueue.add(buildCommand(MiuraCommandType.StartTransaction));

			break;
		}
		case StateGetCardDetailsContactlessStart: {
			Timber.i("Set state: Get Card Contactless Start");

			startContactlessTransaction();

			break;
		}
		case StateGetCardDetailsComplete: {

			Timber.i("Set state: Get Card Details Complete");

			notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
			if (TransactionFlags.cardInserted) {
				notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
			}

			clearDisplay();
			commandQueue.add(PromptMessages.buildAbortTransaction());

			break;
		}
		case StatePanKeyEntryStarted: {

			notifyTransactionUpdate(TransactionUpdate.PANKeyEntryStarted);
			
			commandQueue.add(PromptMessages.buildPanKeyEntry(1, ConfigFeatures.getKeyboardBacklight(), ConfigFeatures.getPromptTimeout()));

			break;
		}
		case StatePanKeyEntryContinue: {
			// each set bit marks a key entry field that is still to be prompted for
			if((keyEntryState.pendingFields & 1) == 1) {
				keyEntryState.pendingFields &= ~1;
				commandQueue.add(PromptMessages.buildPanKeyEntry(0, ConfigFeatures.getKeyboardBacklight(), ConfigFeatures.getPromptTimeout()));
			} else if (ConfigFeatures.isStartDateEntryEnabled() && (keyEntryState.pendingFields & 2) == 2) {
				keyEntryState.pendingFields &= ~2;
				commandQueue.add(PromptMessages.buildPanKeyEntry(2, ConfigFeatures.getKeyboardBacklight(), ConfigFeatures.getPromptTimeout()));
            } else if (ConfigFeatures.isIssueNumberEntryEnabled() && (keyEntryState.pendingFields & 4) == 4) {
				keyEntryState.pendingFields &= ~4;
				commandQueue.add(PromptMessages.buildPanKeyEntry(4, ConfigFeatures.getKeyboardBacklight(), ConfigFeatures.getPromptTimeout()));
            } else if((transactionType != TransactionTypeEnum.REFUND) && (ConfigFeatures.isSecurityCodeEntryEnabled()) && !TransactionFlags.firstSecurityEntryDone) {
				commandQueue.add(PromptMessages.buildSecurityCodeEntry(true, ConfigFeatures.getKeyboardBacklight(), ConfigFeatures.getPromptTimeout()));
            } else if ((transactionType != TransactionTypeEnum.REFUND) && (ConfigFeatures.isSecurityCodeEntryEnabled()) && !TransactionFlags.secondSecurityEntryDone) {
				commandQueue.add(PromptMessages.buildSecurityCodeEntry(false, ConfigFeatures.getKeyboardBacklight(), ConfigFeatures.getPromptTimeout()));
            } else {
				setState(State.StatePanKeyEntryComplete);
			}
			break;
		}
		case StatePanKeyEntryComplete: {

			notifyTransactionUpdate(TransactionUpdate.PANKeyEntryCompleted);

			commandQueue.add(PromptMessages.buildPanKeyEntryComplete());

			break;
		}
		case StateIdle: {

			Timber.i("Set state: Idle");

			if(alarmManager == null) {
				alarmManager = (AlarmManager) context.getSystemService("alarm");
			}

			if(previous == State.StateComplete
			|| previous == State.StateTerminate
			|| previous == State.StateMismatch
			|| (previous == State.StateGetCardDetailsComplete && interfaceType == InterfaceType.ContactEMV)) {

				clearTransaction();
				scheduleIdleMessage(PinPadUtils.toTimeout(ConfigFeatures.getIdleMessageTimeout()));
			}
			else if(ConfigFeatures.getIdleMessage() != null) {
				String welcomeMessage = ConfigFeatures.getIdleMessage();
				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, this.wrapText(welcomeMessage), true));
			}

			if((connectionType != ConnectionType.Usb) && ConfigFeatures.isSleepEnabled()){

				cancelAlarms();
				scheduleSleep(PinPadUtils.toTimeout(ConfigFeatures.getSleepTimeout()));

				if(TransactionFlags.cardDetailsOnly){
					reset();
				}
			}

			break;
		}
		case StateTerminate: {

			Timber.i("Set state: Terminate");
			
			commandQueue.clear();
			
			if((null == cardTags || cardTags.isEmpty()) &&
					null != pendingTags && !pendingTags.isEmpty()) {
				completeTransaction();
				
				break;
			}

			if(panKeyEntry) {
				commandQueue.add(PromptMessages.buildCancelKeyEntry());
			}

			commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, "Transaction\nTerminated"));

			if(TransactionFlags.cardDetailsOnly){

				Set<AbstractChipDnaMobileErrorCode> errCodes = this.errorCodes;
				
				setState(State.StateIdle);
				
				sendTransactionResult(null, null, null, false, errCodes);
			}
			else {					
				if((null == cardTags || cardTags.isEmpty()) &&
						(null == tagData || tagData.size() == 0 || hasTagKey(tagData)) && 
							(null == keyedCardData || !panKeyEntry)) {
					
					if(this.state != State.StateIdle) {
						setState(State.StateIdle);
						
						sendErrors(this.errorCodes);
					}
				}
				else {
					setState(State.StateComplete);

				}
			}

			break;
		}
		case StateComplete: {

			Timber.i("Set state: Complete");

			commandQueue.clear();

			String balanceAmount = null;

			if(interfaceType.isContactless()) {

				String temp = AmountFormatter.getBalance(cardTags);
				if(temp != null) {
					balanceAmount = AmountFormatter.formatAmount(temp, ConfigFeatures.getCurrency().getExponent(), 0);
				}
			}

			if(TransactionFlags.approved) {

				String message;
				int lineCount = 0;

				if(onlineResponse != null && onlineResponse.getOnlineResult() == OnlineResult.PartialApproval) {

					String amount = ConfigFeatures.getCurrency().getSymbol() + AmountFormatter.formatAmount(onlineResponse.getAuthorisedAmount(), ConfigFeatures.getCurrency().getExponent(), 0);
					message = "Partial Approval\n" + amount;
					lineCount = lineCount + 2;
				}
				else {

					message = "Transaction Approved";
					lineCount++;
				}

				if(balanceAmount != null) {

					message = message + "\n" +
							"Balance: " + ConfigFeatures.getCurrency().getCharCode() + balanceAmount;
					++lineCount;
				}

				if(TransactionFlags.cardInserted) {

					while(lineCount < 3) {
						message += "\n";
						++lineCount;
					}

					message += "\n" + "Please Remove Card";
				}

				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, message));
			}
			else if(TransactionFlags.terminated) {
				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, "Transaction\nTerminated"));
			}
			else {

				String message = "Transaction Declined";
				if(balanceAmount != null) {

					message = message + "\n" +
							"Balance: " + balanceAmount;
				}

				commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, message));
			}

			if(transactionState.equals(TransactionStateEnum.UnCommitted)) {
				Timber.i("State: Uncommitted");
			}
			else if(transactionState.equals(TransactionStateEnum.Committed)) {
				Timber.i("State: Committed");
			}
			else if(transactionState.equals(TransactionStateEnum.UnCommittedVoid)) {
				Timber.i("State: Uncommitted Void");
			}
			else if(transactionState.equals(TransactionStateEnum.Void)) {
				Timber.i("State: Void");
			}

			if(TransactionFlags.approved) {
				if(onlineResponse != null && onlineResponse.getOnlineResult() == OnlineResult.PartialApproval) {
					transactionOutcome = TransactionResultEnum.PartialApproval;
				}
				else {
					transactionOutcome = TransactionResultEnum.Approved;
				}
			}
			else {
				transactionOutcome = TransactionResultEnum.Declined;
			}

			TransactionDetails transaction  = buildTransactionDetails((transactionDetails, tag) -> {

				if (tag.getID().equalsIgnoreCase("")) {

					String value = ChipDnaMobileUtils.hexToAscii(tag.getValue());

					transactionDetails.setPan(value);

					int PANStart = value.length();
					ICCTag newTag = new ICCTag("", tag.getType(), value.substring(PANStart - 4, PANStart));
					transactionDetails.addTag(newTag);

					return false;
				}

				if (tag.getID().equalsIgnoreCase("")) {

					byte[] value = TlvParser.hexToBytes(tag.getValue());

					if(value.length == 1) {

						if(interfaceType == InterfaceType.ContactlessEMV) {

							if(value[0] == 3) {
								transactionDetails.markContactlessApproved();
							}
						}
						else if(interfaceType == InterfaceType.ContactEMV) {

							byte authResultCode = value[0];

							if(authResultCode == 1 || authResultCode == 4) {

								transactionDetails.markContactApproved();
							}
							else if(authResultCode == 2 && onlineResponse != null &&
									(onlineResponse.getOnlineResult() == OnlineResult.Approved
											|| onlineResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
								transactionDetails.markContactApproved();
							}
						}
					}
					return true;
				}

				if (tag.getID().equalsIgnoreCase("")) {
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					transactionDetails.setApplicationLabel(tag.getValue());
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					transactionDetails.setPreferredName(tag.getValue());
					return false;
				}

				if(tag.getID().equalsIgnoreCase("")) {
					transactionDetails.setIssuerCountry(tag.getValue());
					return false;
				}

				return true;
			});

			try {
				ConfigFeatures.storeTransaction(transaction);
			}
			catch(ChipDnaMobileException exc) {
			}

			setState(State.StateIdle);

			RawTransactionResult rawTransactionResult = RawTransactionResult.fromTransactionDetails(transaction);

			String transactionId = null;

			if(onlineResponse != null && onlineResponse.getOnlineResult() != OnlineResult.Empty) {
				transactionId = onlineResponse.getCardReference();
			}
			else if(trackData != null && AmountFormatter.isCardSchemeSupported(cardTags, keyedCardData, ConfigFeatures)) {

				transactionId = ChipDnaMobileUtils.createCardReference(trackData);
			}

			StandaloneTransactionResult transactionResult = new StandaloneTransactionResult(transactionOutcome, transactionState, getUserReference(), transactionType, getDateTime(), getMaskedPan(), getCardType(), AmountFormatter.getTotalAmount(amount, gratuityAmount), getExpiryDate(),
					AmountFormatter.getAuthorisationResult(onlineResponse, authorisationData), AmountFormatter.getAcquirerResponseCode((RequestResponse) onlineResponse), rawTransactionResult, getGratuity(), getBaseAmount(), ConfigFeatures.getCurrency(), transactionId);
			transactionResult.setCardScheme(getCardSchemeId());
			transactionResult.setAuthorisationCode(onlineResponse != null ? onlineResponse.getAuthorisationCode() : null);
			transactionResult.setCustomReference(this.customReference);

			if(onlineResponse != null && onlineResponse.getCardholder() != null &&
					(onlineResponse.getCardholder().getFirstName() != null || onlineResponse.getCardholder().getLastName() != null)) {
				transactionResult.setCardholderName(onlineResponse.getCardholder().getFirstName(), onlineResponse.getCardholder().getLastName());
			}
			else {
				transactionResult.setCardholderName(cardholderFirstName, cardholderLastName);
			}

			notifyCompletion(transactionResult, transaction, this.errorCodes);

			break;
		}
		case StateOnlinePin: {

			Timber.i("Online Pin");

			notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);

			if(interfaceType == InterfaceType.ContactMag){
				commandQueue.add(PromptMessages.buildOnlinePinEntry(interfaceType,
						tagData.get(""),
						amount,
						gratuityAmount, ConfigFeatures.getCurrency().getNumericCode(), ConfigFeatures.getCurrency().getExponent()));
			}
			else{
				commandQueue.add(PromptMessages.buildOnlinePinEntry(interfaceType,
						TlvParser.toIntegerList(trackData),
						amount,
						gratuityAmount, ConfigFeatures.getCurrency().getNumericCode(), ConfigFeatures.getCurrency().getExponent()));
			}
			break;
		}
		case StateSystemClockCheck: {

			Timber.i("Set state: Get System Clock");

			this.commandQueue.addElement(buildCommand(MiuraCommandType.GetSystemClock));
			break;
		}
		case StateSystemClockUpdate: {

			if (clockTimes != null && clockTimes.first != null && clockTimes.second != null && (java.lang.Math.abs(clockTimes.first.getTime() - clockTimes.second.getTime()) > 60000)) {

				Timber.i("Set state: Set System Clock");

				this.commandQueue.addElement(buildCommand(MiuraCommandType.SetSystemClock));

				if (!DateUtils.isToday(clockTimes.first.getTime())) {
					Timber.i("System Clock Date Change - Reset");
					this.commandQueue.addElement(buildCommand(MiuraCommandType.ResetDevice));
					return;
				}
			}

			setState(State.StateSystemClockUpdateComplete);
			break;
		}
		case StateSystemClockUpdateComplete: {

			clockTimes =  null;

			Timber.i("Set state: Set System Clock Complete");

			setState(State.StateConfigUpdateCheck);

			break;
		}
		case StateConfigUpdateCheck: {

			Timber.i("Set state: Config Update Check");

			if ((null == configFiles || 0 >= configFiles.size()) &&
					(null == configFiles2 || 0 >= configFiles2.size())) {

				if(ConfigFeatures.isConfigValidationEnabled()) {
					setState(State.StateConfigValidationStart);
				}
				else {
					setState(State.StateP2PEStart);
				}
			} else {

				setState(State.StateConfigUpdateRequired);
			}

			break;
		}
		case StateConfigValidationStart: {
			Timber.i("Set state: Config Validation Start");

			if(ConfigFeatures.isConfigValidationEnabled()) {

				configFiles3 = new ArrayList<ConfigFileInfo>();

				if (this.isFirmwareNewer("1-42")) {

					this.configFileIndex = 0;
					commandQueue.add(buildCommand(MiuraCommandType.GetConfiguration));
				} else {
					setState(State.StateSoftwareValidationStart);
				}
			}
			break;
		}
		case StateConfigValidationProcessFiles: {
			Timber.i("Set state: Config Validation Process Files");

			ArrayList<String> payScheduleConfigFiles= ConfigFeatures.getConfigFileRegistry().getAllowedFiles(deviceIdentity.getMake(), deviceIdentity.getModel(), "", configFiles3);

			ArrayList<ConfigFileInfo> toRemove = new ArrayList<ConfigFileInfo>();

			if(payScheduleConfigFiles != null && payScheduleConfigFiles.size() > 0) {

				for(ConfigFileInfo info : configFiles3) {

					if(!payScheduleConfigFiles.contains(info.getFileName())) {

						toRemove.add(info);
					}
				}

				configFiles3.removeAll(toRemove);
			}
			else {

				configFiles3.clear();
			}

			setState(State.StateConfigValidationValidationGetFile);
			break;
		}
		case StateConfigValidationValidationGetFile: {
			Timber.i("Set state: Config Validation Get File");

			if(configFileIndex < configFiles3.size()) {

				commandQueue.add(buildCommand(MiuraCommandType.SelectFile, configFiles3.get(configFileIndex).getFileName()));

			}
			else {

				setState(State.StateConfigValidationComplete);
			}
			break;
		}
		case StateConfigValidationComplete: {
			Timber.i("Set state: Config Validation Complete");

			if(!checkRequiredFiles()) {
				setState(State.StateIncompatibleConfiguration);

			} else {
				setState(State.StateSoftwareValidationStart);
			}

			break;
		}
		case StateSoftwareValidationStart: {

			Timber.i("Set state: Software Validation Start");

			configValues = new HashMap<>();

			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));

			break;
		}
		case StateSoftwareValidationComplete: {

			Timber.i("Set state: Software Validation Complete");

			if(!checkSoftwareVersions()) {
				setState(State.StateIncompatibleConfiguration);
			}
			else {
				setState(State.StateP2PEStart);
			}

			break;
		}
		case StateConfigUpdateRequired: {

			Timber.i("Set state: Config Update Required");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, updatingMessage));

			if ((null != configFiles) && (0 < configFiles.size())) {

				setFirmwareUpdating(false);

				Parameters parameters = new Parameters();
				parameters.add("FIRMWARE_UPDATE", "STARTING_FIRMWARE_UPDATE");

				cancelRequested = true;

				for (String id : configFiles.keySet()) {

					byte[] fileData = configFiles.get(id).getData();
					String fileName = configFiles.get(id).getFileName();
					if (fileName == null) {
						fileName = id;
					}

					if(isFirmwareFile(id)) {
						parameters.add("FIRMWARE_FILE", id);

						if(ChipDnaMobile.isInitialized()) {
							ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.FirmwareUpdate, parameters));
						}
						showStatus("DOWNLOADING_FIRMWARE_TO_DEVICE");
					}

					writeBinary(fileName, fileData);

					try {
						ConfigFeatures.setUpdateRequired(false);
					} catch (ChipDnaMobileException ex) {};

					if(isFirmwareFile(id)) {
						showStatus("FIRMWARE_UPDATE_COMPLETE");
					}
				}
			}
			else if ((null != configFiles2) && (0 < configFiles2.size())) {

					commandQueue.add(buildCommand(MiuraCommandType.SetSystemClock));

					this.prepareConfigUpload();

					cancelRequested = false;

					for (String id : configFiles2.keySet()) {
						byte[] fileData = configFiles2.get(id).getData();
						String fileName = configFiles2.get(id).getFileName();
						if (fileName == null) {
							fileName = id;
						}

						writeBinary(fileName, fileData);

						if (3 <= fileName.length()) {
							String ext = fileName.substring(0, 3);

							if (0 == ext.compareToIgnoreCase("")) {
								cancelRequested = true;
							}
						}
					}
			}

			setState(State.StateUpdatingConfigFiles);

			break;
		}
		case StateUpdatingConfigFiles: {

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, updateCompleteMessage));
			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeNotifyRebootingDevice));
			commandQueue.add(buildCommand(MiuraCommandType.ResetDevice));

			setState(State.StateConfigUpdateComplete);

			break;
		}
		case StateConfigUpdateComplete: {
			Timber.i("Set state: Config Update Complete");

			if(!cancelRequested) {
				if(ConfigFeatures.isConfigValidationEnabled()) {
					setState(State.StateConfigValidationStart);
				}
				else {
					setState(State.StateP2PEStart);
				}
			}

			break;
		}
		case StateP2PEStart: {

			this.lastError = null;

			if(ConfigFeatures.getRKIKeyAvailableStatus() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
				setState(State.StateP2PEInitialise);
			}
			else {
				setState(State.StateP2PEStatusCheck);
			}

			break;
		}
		case StateP2PEStatusCheck: {

			Timber.i("Set state: P2PE Status Check");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, checkingSecurityMessage));
			commandQueue.add(buildCommand(MiuraCommandType.P2PEStatus));

			break;
		}
		case StateP2PEInitialise: {

			Timber.i("Set state: P2PE Initialise");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, initialisingSecurityMessage));
			commandQueue.add(buildCommand(MiuraCommandType.P2PEInitialise));

			break;
		}
		case StateP2PEGetRKIFiles: {

			Timber.i("Set state: P2PE Get RKI Files");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Updating Security\nConfiguration...\n"));

			checkCount = 0;
			fileData = new HashMap<String, ArrayList<Integer>>();

			setState(State.StateP2PEGetFile);

			break;
		}
		case StateP2PEGetFile: {

			Timber.i("Set state: P2PE Get File");

			if(checkCount < certificateFileNames.length) {
				commandQueue.add(buildCommand(MiuraCommandType.SelectFile, certificateFileNames[checkCount]));
			}
			else {
				if(fileData.size() == certificateFileNames.length) {
					setState(State.StateP2PETmsRequest);
				}
				else {
					setState(State.StateCloseConnection);
					onConfigError(false, ConfigurationErrorCode.P2PEFailedToReadRKIFiles);
				}

			}

			break;
		}
		case StateP2PETmsRequest: {

			Timber.i("Set state: P2PE TMS Request");

			try {

				if (!pending) {
					cardHandler = ChipDnaConfigurator.requestKeyFiles(ConfigFeatures, fileData);
				} else {
					cardHandler = ChipDnaConfigurator.requestReplacementKeyFiles(ConfigFeatures, fileData);
				}
			}
			catch(TmsUpdateException exc) {

				setState(State.StateCloseConnection);
				onConfigError(false, exc.getErrorCode());

				break;
			}

			if(cardHandler.getFiles().size() > 0) {

				setState(State.StateP2PEImport);
			}
			else {

				setState(State.StateCloseConnection);
				onConfigError(false, ConfigurationErrorCode.P2PEFailedToGetHSMFiles);
			}

			break;
		}
		case StateP2PEImport: {

			Timber.i("Set state: P2PE Import");

			for (String id : cardHandler.getFiles().keySet()) {

				writeBinary(id, (byte[]) cardHandler.getFiles().get(id));
			}

			commandQueue.add(buildCommand(MiuraCommandType.P2PEImport));
			break;
		}
		case StateCloseConnection: {

			Timber.i("Set state: Close Connection");

			if(connectionType == ConnectionType.Usb) {
				setState(State.StateUsbDiconnect);
			}
			else {
				close();
			}
			break;
		}
		case StateP2PECheckComplete: {

			Timber.i("Set state: P2PE Status Check Complete");
			
			this.handleRkiState();
			break;
		}
		case StateBatteryStatusCheck: {

			Timber.i("Set state: Battery Status Check");

			commandQueue.add(buildCommand(MiuraCommandType.BatteryStatus));
			break;
		}
		case StateDeviceInfoCheck: {

			Timber.i("Set state: Device Info Check");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Checking Device\nInformation\n"));

			if(this.isFirmwareNewer("1-31")) {

				commandQueue.add(buildCommand(MiuraCommandType.GetDeviceInfo));
			}
			else {
				this.awaitingResponse = false;
				setState(State.StateDeviceInfoCheckCompleted);
			}
			
			break;
		}
		case StateDeviceInfoCheckCompleted: {

			Timber.i("Set state: Device Info Check Completed");
			
			if (connectOnly) {
				this.reportDeviceResult(true, (PaymentDeviceErrorCode) null);
				
				setState(State.StateIdle);
			} else {
				setState(State.StateGetConfiguration);
			}
			break;
		}
		case StateGetConfiguration: {

			Timber.i("Set state: Get Configuration");
			
			commandQueue.add(buildCommand(MiuraCommandType.GetConfiguration));
			break;

		}
		case StateCardInserted: {

			Timber.i("Set state: Card Inserted");

			this.notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);

			if(canStart()) {
				setState(State.StateAmountConfirmation);
			}
			else {
				setState(State.StateEmvStart);
			}
			break;
		}
		case StateCardSwiped: {
			Timber.i("Set state: Card Swiped");

			this.notifyTransactionUpdate(TransactionUpdate.CardSwiped);
			interfaceType = InterfaceType.ContactMag;
			
			if(loadCardData() && !hasTagKey(tagData)) {

				if (!AmountFormatter.isCardSchemeSupported(null, AmountFormatter.parseCardData(trackData), this.ConfigFeatures)) {
					errorCodes.add(TransactionErrorCode.CardSchemeNotSupported);
					TransactionFlags.approved = false;
					setState(State.StateTerminate);
					return;
				}

				if(this.isAtmCashOnlyCard(cardTags, trackData)) {
					errorCodes.add(TransactionErrorCode.AtmCashOnlyCard);
					TransactionFlags.approved = false;
					setState(State.StateTerminate);
					return;
				}
				else if(TransactionFlags.cardDetailsOnly) {
					if(!TransactionFlags.cardDetailsSent) {
						sendCardDetails();
					}
					
					setState(State.StateGetCardDetailsComplete);
					return;
				}

				if(!TransactionFlags.cardDetailsSent) {
					sendCardDetails();
				}

				if(this.canStart()) {
					setState(State.StateAmountConfirmation);
				}
				else if (ConfigFeatures.isCreditOrDebitSelectionEnabled()) {
					setState(State.StateCreditOrDebitSelection);
				}
				else {
					setState(State.StateOnlineAuthorisation);
				}
			}
			else if(hasTagKey(tagData)) {

				if((null != accountNumber) && (0 < accountNumber.length()) && ConfigFeatures.isAllowlistAccountNumberEnabled()) {

					applyAccountNumber(accountNumber);
					
					if(TransactionFlags.cardDetailsOnly) {					
						setState(State.StateGetCardDetailsComplete);
						return;
					}
				}

				errorCodes.add(TransactionErrorCode.AllowlistedCardPresented);
				setState(State.StateTerminate);
				return;
			}
			else{

				errorCodes.add(TransactionErrorCode.CardDetailsUnavailable);
				setState(State.StateTerminate);
			}
			break;
		}

		case StateCreditOrDebitSelection: {
			Timber.i("Set state: Credit or Debit Selection");

			selectAccountType();
			break;
		}
		case StateRequestCreditOrDebitSelection: {
			Timber.i("Set state: Credit or Debit Request");

			commandQueue.add(PromptMessages.buildAccountTypeSelection(ConfigFeatures.getKeyboardBacklight(), ConfigFeatures.getPromptTimeout()));
			break;
		}
		case StateCreditOrDebitSelectionCompleted: {
			Timber.i("Set state: Credit or Debit Selection Completed");

			TransactionFlags.accountTypeSelected = true;

			if (TransactionFlags.onlinePinRequired) {
				setState(State.StateOnlinePin);
			} else {
				setState(State.StateOnlineAuthorisation);
			}
			break;
		}
		case StateAmountConfirmation: {

			Timber.i("Set state: AmountConfirmation");

			String message = String.format("", ConfigFeatures.getCurrency().getSymbol(), AmountFormatter.formatAmount(amount, ConfigFeatures.getCurrency().getExponent(), gratuityAmount));
			if(currencySymbolPositions.containsKey(ConfigFeatures.getCurrency().getNumericCode())) {
				if(currencySymbolPositions.get(ConfigFeatures.getCurrency().getNumericCode()) == CurrencySymbolPosition.RIGHT) {

					message = String.format("", AmountFormatter.formatAmount(amount, ConfigFeatures.getCurrency().getExponent(), gratuityAmount), ConfigFeatures.getCurrency().getSymbol());
				}
			}
			else {
				message = String.format("", ConfigFeatures.getCurrency().getCharCode() + " ", AmountFormatter.formatAmount(amount, ConfigFeatures.getCurrency().getExponent(), gratuityAmount));
			}

			commandQueue.add(PromptMessages.buildAmountConfirmation());
			commandQueue.add(this.buildCommand(MiuraCommandType.DisplayText, message));
			this.notifyTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);

			break;
		}
		case StateAmountConfirmed: {
			
			Timber.i("Set state: AmountConfirmed");

			TransactionFlags.amountConfirmed = true;

			this.notifyTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);

			if(panKeyEntry) {
				setState(State.StatePanKeyEntryStarted);
			}
			else if(this.isGratuityRequired()) {
				setState(State.StateStartGratuity);
			}
			else {
				
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
				
				if(interfaceType == InterfaceType.ContactEMV) {
					setState(State.StateEmvStart);
				}
				else if(interfaceType == InterfaceType.ContactMag) {

					if (ConfigFeatures.isCreditOrDebitSelectionEnabled()) {
						setState(State.StateCreditOrDebitSelection);
					}
					else {
						setState(State.StateOnlineAuthorisation);
					}

				}
				else if(interfaceType == InterfaceType.Unknown) {
					setState(State.StateContactlessStart);
				}
				else if(interfaceType.isContactless()) {
					
					if(TransactionFlags.signatureRequired && !TransactionFlags.signatureVerified)	{
						setState(State.StateSignatureVerification);	
					}
					else {
						if (TransactionFlags.offlineDecision) {
							
							if(TransactionFlags.deferredAuthorization) {
								setState(State.StateDeferredAuthorization);
							}
							else {
								setState(State.StateOfflineNotification);
							}
						}
						else if (TransactionFlags.forcedAcceptance) {
							setState(State.StateForcedAcceptance);
						}
						else {

							setState(State.StateOnlineAuthorisation);
						}
					}
				}
			}
			
			break;
		}
		case StateOnlineAuthorisation: {

			Timber.i("Set state: OnlineAuthorisation");
			
			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
			
			if(interfaceType == InterfaceType.ContactMag) {
				prepareMagstripeAuthorisation();
			}
			
			if(TransactionFlags.signatureRequired && ConfigFeatures.isSignatureCaptureEnabled() && signatureData == null) {
				setState(State.StateSignatureCapture);
			}
			else {
				commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineAuthorisation));
			}

			break;
		}
		case StateOnlineAuthComplete: {

			Timber.i("Set state: OnlineAuthComplete");
			
			this.checkAuthorisationCode();

			this.errorCodes.addAll(onlineResponse.getErrorCodes());

			if(interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) {

				CardSchemeID cardSchemeID = AmountFormatter.getCardScheme(cardTags, "");

				if (null == onlineResponse
						|| (onlineResponse.getOnlineResult() == OnlineResult.Empty && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION)) {
					errorCodes.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
				}

				// for contactless, check for an SCA response
				if(interfaceType.isContactless() && (onlineResponse.softDeclined || onlineResponse.scaRequired) && contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {

					String localCurrencyCode =  ConfigFeatures.getAidSettings().getValue(AmountFormatter.getAid(cardTags), "", Config.InterfaceType.ContactlessEMV);
					String localAmount = AmountFormatter.getAmountLimit(cardTags, ConfigFeatures);
					contactlessScaRequired = AmountFormatter.getContactlessScaRequired(getCardSchemeId(), cardTags, ConfigFeatures, onlineResponse, localCurrencyCode, localAmount);

					updateScaStatus();

					if(contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {

						if(getCardSchemeId() == CardSchemeIdEnum.VISA) {
							visaScaRequired = true;
						}
						handleContactlessSca();
						return;
					}
				}
				else {
					contactlessScaRequired = ContactlessSCARequired.ContactlessSCARequiredUnknown;
				}

				if(interfaceType == InterfaceType.ContactlessEMV && processType == ProcessType.OfflineDecline
						&& (cardSchemeID == CardSchemeID.MasterCard || cardSchemeID == CardSchemeID.Maestro)
							&& transactionType == TransactionTypeEnum.REFUND) {

					this.routeOnlineResult();
				}
				// account verification flagged as an offline approval
				else if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION
							&& processType == ProcessType.OfflineApproval) {
					
					if(onlineResponse.getOnlineResult() == OnlineResult.Approved) {
						TransactionFlags.offlineDecision = false;
						
						if(TransactionFlags.signatureRequired) {
							setState(State.StateSignatureVerification);	
							break;
						}
						else {
							if(TransactionFlags.merchantTerminated) {
								errorCodes.add(TransactionErrorCode.MerchantTerminatedTransaction);
								TransactionFlags.terminated = true;
							}
							else {
								TransactionFlags.approved = true;
							}
						}
					}
					
					setState(State.StateComplete);
				}
				else {
					commandQueue.add(buildCommand(MiuraCommandType.ContinueTransaction));
				}
			}
			else if(interfaceType == InterfaceType.PanKeyEntry) {

				routeOnlineDecision();
			}
			else {
				routeOnlineResponse();
			}

			break;
		}
		case StateOnlineConfirmation: {

			Timber.i("Set state: OnlineConfirmation");
			
			TransactionFlags.onlineConfirmationFailed = false;
			
			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineConfirmation));
			break;
		}
		case StateOnlineVoid: {

			Timber.i("Set state: OnlineVoid");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));

			break;
		}
		case StateOfflineNotification: {

			Timber.i("Set state: OfflineNotification");
			
			TransactionFlags.approved = true;

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOfflineNotification));
			
			break;
		}
		case StateDelayOnlineProcessingNotification: {

			Timber.i("Set state: DelayOnlineProcessingNotification");

			TransactionFlags.approved = true;

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDelayOnlineProcessing));

			break;
		}
		case StateVoiceReferral: {

			Timber.i("Set state: StateVoiceReferral");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeVoiceReferralCallback));

			break;
		}
		case StateVoiceReferralComplete: {

			Timber.i("Set state: StateVoiceReferralComplete");

			if(TransactionFlags.voiceReferralApproved) {

				if(TransactionFlags.signatureRequired && !TransactionFlags.signatureVerified) {
					setState(State.StateSignatureVerification);
					break;
				}
				else {
					TransactionFlags.approved = true;
				}
			}

			setState(State.StateVoiceReferralNotification);

			break;
		}
		case StateVoiceReferralNotification: {

			Timber.i("Set state: StateVoiceReferralNotification");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeVoiceReferralNotification));

			break;
		}
		case StateIdVerification: {

			Timber.i("Set state: StateIdVerification");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeIdVerificationCallback));

			break;
		}
		case StateIdVerificationComplete: {

			Timber.i("Set state: StateIdVerificationComplete");

			if(TransactionFlags.idVerified) {

				TransactionFlags.approved = true;
				setState(State.StateOnlineConfirmation);
			}
			else {
				setState(State.StateOnlineVoid);
			}

			break;
		}
		case StateForcedAcceptance: {

			Timber.i("Set state: ForcedAcceptance");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeForcedAcceptanceCallback));

			break;
		}
		case StateForcedAcceptanceComplete: {

			Timber.i("Set state: ForcedAcceptanceComplete");

			if(TransactionFlags.forcedAcceptanceAccepted) {

				TransactionFlags.approved = true;
				setState(State.StateOfflineNotification);
			}
			else {
				setState(State.StateComplete);
			}

			break;
		}

		case StateDeferredAuthorization: {

			Timber.i("Set state: StateDeferredAuthorization");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDeferredAuthCallback));

			break;
		}
		case StateDeferredAuthorizationComplete: {

			Timber.i("Set state: StateDeferredAuthorizationCompletion");

			this.finishTransaction();

			break;
		}
		case StateDeferredAuthorizationNotification: {

			Timber.i("Set state: StateDeferredAuthorizationNotification");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDeferredAuthorizationNotification));

			break;
		}
		case StatePartialApprovalConfirmation: {

			Timber.i("Set state: StatePartialApprovalConfirmation");

			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePartialApprovalCallback));

			break;
		}

		case StatePartialApprovalConfirmationComplete: {

			Timber.i("Set state: StatePartialApprovalConfirmationComplete");

			if(TransactionFlags.partialApprovalAccepted) {

				if(TransactionFlags.signatureRequired && !TransactionFlags.signatureVerified) {
					setState(State.StateSignatureVerification);
					break;
				}
				else {
					TransactionFlags.approved = true;
				}

				setState(State.StateOnlineConfirmation);
			}
			else {
				setState(State.StateOnlineVoid);
			}

			break;
		}
		case StateSignatureVerification: {

			Timber.i("Set state: StateSignatureVerification");

			if(!TransactionFlags.offlineSignature && ConfigFeatures.isSignatureCaptureEnabled() && signatureData == null) {

				setState(State.StateSignatureCapture);
			}
			else {
				if(signatureData != null) {
					commandQueue.add(buildCommand(MiuraCommandType.DisplayText, signatureVerificationMessage));
				}
				else {
					commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Signature Required"));
				}

				commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSignatureVerificationCallback));
			}
			
			break;
		}
		case StateSignatureVerificationComplete: {

			Timber.i("Set state: StateSignatureVerificationComplete");

			TransactionFlags.signatureVerified = true;

			if(TransactionFlags.deferredAuthorization && !TransactionFlags.merchantTerminated) {

				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
				setState(State.StateDeferredAuthorization);
			}
			else {
				if(TransactionFlags.forcedAcceptance && !TransactionFlags.merchantTerminated) {
					setState(State.StateForcedAcceptance);
				}
				else {
					OnlineResult onlineResult = OnlineResult.Empty;
					if(onlineResponse != null) {
						onlineResult = onlineResponse.getOnlineResult();
					}
					
					if (signatureAccepted) {
						if(TransactionFlags.delayOnlineProcessing) {
							setState(State.StateDelayOnlineProcessingNotification);
						}
						else if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) && onlineResult == OnlineResult.Empty) {

							setState(State.StateOfflineNotification);
						}
						else {
							if(TransactionFlags.offlineApproved) {

								setState(State.StateOfflineNotification);
							}
							else if(onlineResult == OnlineResult.VoiceReferralRequired) {

								TransactionFlags.approved = true;
								setState(State.StateVoiceReferralNotification);
							}
							else if(TransactionFlags.idVerificationRequired) {					
								setState(State.StateIdVerification);
							}
							else {
								TransactionFlags.approved = true;
								setState(State.StateOnlineConfirmation);
							}
						}
					}
					else {
						
						if(TransactionFlags.delayOnlineProcessing){
							if(TransactionFlags.merchantTerminated) {
								errorCodes.add(TransactionErrorCode.MerchantTerminatedTransaction);
							}
							setState(State.StateComplete);
						}
						else if((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) && onlineResult == OnlineResult.Empty) {
							
							if(TransactionFlags.merchantTerminated) {
								errorCodes.add(TransactionErrorCode.MerchantTerminatedTransaction);
							}
							setState(State.StateComplete);
						}
						else {
							if(TransactionFlags.offlineApproved) {
								
								if(TransactionFlags.merchantTerminated) {
									errorCodes.add(TransactionErrorCode.MerchantTerminatedTransaction);
								}
								setState(State.StateComplete);
							}
							else if(onlineResult == OnlineResult.VoiceReferralRequired) {
								setState(State.StateVoiceReferralNotification);
							}
							else {
								setState(State.StateOnlineVoid);
							}
						}
					}					
				}
			}
			break;
		}
		case StateContactlessStart: {

			Timber.i("Set state: StartContactlessTransaction");

			startContactlessTransaction();

			break;
		}
		case StateEmvStart: {

			Timber.i("Set state: Start");

			commandQueue.add(buildCommand(MiuraCommandType.StartTransaction));
			break;
		}
		case StateICCRequestedByContactless: {

			Timber.i("Set state: StateICCRequestedByContactless");
			
			this.notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);

			if(ConfigFeatures.isContactEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
			}
			else {
				errorCodes.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
				setState(State.StateTerminate);
			}
			
			break;
		}
		case StateICCOrSwipeRequestedByContactless: {

			Timber.i("Set state: StateICCOrSwipeRequestedByContactless");

			this.notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);

			if(contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {

				if (ConfigFeatures.isContactEnabled()) {
					prepareCardInsertion();
					commandQueue.add(buildCommand(MiuraCommandType.DisplayText,
							"Please Insert Card\n\nPress X to cancel"));
				} else {
					errorCodes.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
					setState(State.StateTerminate);
				}
			}
			else if(ConfigFeatures.isContactEnabled() && ConfigFeatures.isMagstripeEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\nPress X to cancel"));
			}
			else if(ConfigFeatures.isContactEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
			}
			else if(ConfigFeatures.isMagstripeEnabled()) {
				commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Swipe Card\n\n" + "\n" + "Press X to cancel"));
			}
			else {
                errorCodes.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                setState(State.StateTerminate);
			}
			
			break;
		}
		case StateEmvMsrFallback: {

			Timber.i("Set state: EmvMsrFallback");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Please Remove and\nSwipe Card" + "\n\n" + "Press X to cancel"));
			TransactionFlags.msrFallback = true;

			break;
		}
		case StateGratuityComplete: {

			this.notifyTransactionUpdate(TransactionUpdate.GratuityCompleted);

			if(ConfigFeatures.getMaximumAmount() != -1 && (Long.parseLong(amount) + gratuityAmount) > ConfigFeatures.getMaximumAmount()) {
				errorCodes.add(TransactionErrorCode.AmountTooLarge);
				setState(State.StateTerminate);
			}
			else {
				this.setState(State.StateStart);
			}

			break;
		}
		case StateUsbDiconnect: {

			Timber.i("StateUsbDisconnect");

			commandQueue.add(PromptMessages.buildUsbDisconnect());

			break;
		}
		case StateUsbDiconnectComplete: {

			Timber.i("StateUsbDisconnectComplete");

			close();

			if (connectOnly) {
				this.reportDeviceResult(true, (PaymentDeviceErrorCode) null);
			}

			break;
		}
		case StateMismatch: {
			Timber.i("Set state: Mismatch");

			break;
		}
		case StateRequestGratuity: {

			if(deviceInfo.getModel().matches("") && (null != gratuityPercentages|| null != gratuityAmounts)) {

				String[]gratuityViewModelOptions;
				if(null == gratuityPercentages){
					gratuityViewModelOptions = buildGratuityOptions(gratuityAmounts, true);
				}
				else{
					gratuityViewModelOptions = buildGratuityOptions(gratuityPercentages, false);
				}

				commandQueue.add(PromptMessages.buildGratuitySelection(gratuityViewModelOptions, gratuitySelectionTimeout));
			}
			else{
				commandQueue.add(PromptMessages.buildGratuityEntry(
						ConfigFeatures.getCurrency().getExponent(),
						ConfigFeatures.getCurrency().getNumericCode(),
						ConfigFeatures.getKeyboardBacklight(),
						ConfigFeatures.getPromptTimeout()));
			}
			break;
		}
		case StateStartGratuity: {

			this.notifyTransactionUpdate(TransactionUpdate.GratuityStarted);

			String message;
			if(!this.ConfigFeatures.hasCustomGratuityPrompt()) {

				message = String.format("Amount: %s%s" + "\n" + "\n" + "Add Gratuity?", ConfigFeatures.getCurrency().getSymbol(), AmountFormatter.formatAmount(amount, ConfigFeatures.getCurrency().getExponent(), 0));
			}
			else {
				message = customGratuityPrompt;
			}

			message = formatMessage(message);

			Object commmand = buildCommand(MiuraCommandType.DisplayText, message);

			commandQueue.add(commmand);

			TransactionFlags.gratuityStarted = true;
			break;
		}
		case StateSignatureCapture: {

			Timber.i("Set state: SignatureCapture");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Signature Required"));
			commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSignatureCaptureCallback));
			break;
		}
		case StateSignatureCaptureComplete: {

			Timber.i("Set state: SignatureCaptureComplete");

			commandQueue.add(buildCommand(MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));

			if(signatureData == null) {
				commandQueue.add(PromptMessages.buildAbortTransaction());
			}
			else {
				if((TransactionFlags.offlineDecision || TransactionFlags.offlineSignature) && 
										!(processType == ProcessType.OfflineApproval && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION)) {
					setState(State.StateSignatureVerification);
				}
				else {
					commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineAuthorisation));
				}				
			}

			break;
		}

		default: break;
		}
	}
}
