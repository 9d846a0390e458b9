/*
 * Turns callbacks from the ID TECH reader SDK into work for the owning IdTechPinPad. Card reads,
 * display prompts and result codes become Action objects queued on the pin pad's action processor,
 * while errors and progress are written straight onto the pin pad. Connection events are filtered
 * under a lock and handed to IdTechConnectionListener through a single-thread executor. A
 * "TERMINATED" prompt does not end the transaction at once: a helper thread waits on
 * terminateLock, and fallback or re-tap result codes set a flag and notify it so the termination
 * is dropped. The declinedTransaction flag also holds termination back; a "DECLINED" prompt sets
 * it and a new card read clears it.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tellalix.chipdnamobile.IdTechPinPad.Action;
import com.tellalix.chipdnamobile.IdTechPinPad.ActionType;
import com.idtechproducts.device.IDTEMVData;
import com.idtechproducts.device.IDTMSRData;
import com.idtechproducts.device.OnReceiverListener;
import com.idtechproducts.device.OnReceiverListenerPIN;
import com.idtechproducts.device.StructConfigParameters;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

class IdTechListener implements OnReceiverListener, OnReceiverListenerPIN {
	/**
	 * One worker thread, so connection callbacks and the Bluetooth-off report reach
	 * connectionListener in the order they were submitted and never run on the SDK thread that
	 * delivered them.
	 */
	private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
	IdTechPinPad pinPad;
	IdTechConnectionListener connectionListener;

	/**
	 * Monitor shared by the deferred-termination thread, which waits on it, and the fallback and
	 * re-tap paths, which notify it.
	 */
	final Object terminateLock = new Object();
	/**
	 * Set together with reTapRequested just before terminateLock is notified; the termination
	 * thread clears both before it waits and skips termination if either is set when it wakes.
	 */
	boolean reinsertRequested = false;
	boolean reTapRequested = false;
	/**
	 * Set by the first accepted deviceConnected; while it is true, later calls return early so
	 * onConnected is not sent twice.
	 */
	volatile boolean connectedCalled = false;
	/**
	 * While set, a "TERMINATED" prompt queues nothing and a bad card read ends the transaction
	 * instead of asking for a retry; results 9, 16 and 17 clear it.
	 */
	boolean declinedTransaction = false;

	public IdTechListener(IdTechPinPad pinPad, IdTechConnectionListener connectionListener) {
		this.pinPad = pinPad;
		this.connectionListener = connectionListener;
	}

	@Override
	public void swipeMSRData(IDTMSRData cardData) {
		try {
			Timber.i("Swipe MSR Data Callback, result: %s", cardData.result);

			// Without an action processor nothing can be queued, so the swipe is logged and
			// dropped rather than failing on the null.
			if (pinPad.getActionProcessor() == null) {
				Timber.w("Action Processor not initialised yet");
				return;
			}

			switch (cardData.result) {
			case 0:
				// Marks the card as presented; unlike the EMV insert path, no progress update is
				// sent here.
				if (!pinPad.checkList.cardInserted) {
					pinPad.checkList.cardInserted = true;
				}
				pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessMagstripeCardRead, cardData));
				break;
			case 10:
				// The first byte of the "DFEE02" tag picks the handling: two codes show a retry
				// notice and then carry on to the interface reset below, while the AAC code marks
				// the transaction declined and its break leaves the switch before any reset.
				// Without the tag only the reset happens.
				if (cardData.unencryptedTags.containsKey("DFEE02")) {
					byte errorCode = cardData.unencryptedTags.get("DFEE02")[0];

					if (errorCode == IdTechContactlessErrorCode.CARD_RETURNED_ERROR_STATUS.getValue()
							|| errorCode == IdTechContactlessErrorCode.UNSUPPORTED_CARD.getValue()) {
						pinPad.notifyUserNotification(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
					} else if (errorCode == IdTechContactlessErrorCode.CARD_GENERATED_AAC.getValue()) {
						pinPad.transactionResult = TransactionResultEnum.Declined;
						pinPad.getActionProcessor().addAction(new Action(ActionType.CompleteMSRTransactionDeclined, cardData));
						break;
					}
				}

				// isCTLS decides whether the contactless or the contact interface is reset; both
				// pass true.
				if (cardData.isCTLS) {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ResetContactlessCardInterface, true));
				} else {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ResetCardInterface, true));
				}

				break;
			case 65535:
				Timber.w("Received unknown error code");
				break;
			default:
				Timber.w("Not yet processed");
				break;
			}
		} catch (Exception e) {
			// Logged at the highest level and rethrown, so the SDK thread that called in still
			// sees the failure; the other callbacks do the same.
			Timber.wtf(e);
			throw e;
		}
	}

	@Override
	public void lcdDisplay(int mode, String[] lines, int timeOut) {
		//Deliberately blank
	}

	@Override
	public void lcdDisplay(int mode, String[] lines, int timeOut, byte[] tags, byte timeOut_ms) {
		try {
			//Move the non-empty lines to the front, leaving null entries at the end
			String[] nonEmptyLines = new String[lines.length];
			// i counts kept lines, so {"", "VISA", "", "MC"} becomes {"VISA", "MC", null, null}
			// and the mode 3 checks below compare against the first non-empty line.
			int i = 0;
			for (String line : lines) {
				if (!line.isEmpty()) {
					nonEmptyLines[i] = line;
					i++;
				}
			}
			lines = nonEmptyLines;
			Timber.i("LCD Display received, mode: %s", mode);

			// Null slots left by the compaction are skipped when logging.
			for (String line : lines) {
				if (line != null) {
					Timber.i("LCD Display: %s", line);
				}
			}

			// Mode 1 is an application choice: each non-empty line becomes an Application with priority
			// counting up from 1 in display order, the list replaces
			// pinPad.applicationSelectionList, and SelectApplication is queued with the reader's
			// timeout.
			if (mode == 1) {
				ArrayList<Application> applications = new ArrayList<>();
				int priority = 1;
				for (String line : lines) {
					if (line != null) {
						applications.add(new Application(line, priority++));
					}
				}

				pinPad.applicationSelectionList = applications;
				// The first sign of a card also marks it inserted and reports SmartcardInserted
				// once.
				if (!pinPad.checkList.cardInserted) {
					pinPad.checkList.cardInserted = true;
					pinPad.notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
				}

				pinPad.getActionProcessor().addAction(new Action(ActionType.SelectApplication, timeOut));
			} else if (mode == 8) {
				pinPad.getActionProcessor().addAction(new Action(ActionType.SelectTransactionLanguage));
			} else if (mode == 3 && lines[0].equals("USE MAGSTRIPE")) {
				// Each prompt counts as an insert attempt; only the third, when numInsertAttempts
				// is exactly 3, switches to MSR fallback, and earlier ones ask for a retry and
				// reset the contact interface. The counter is shared with "INSERT CARD AGAIN" and
				// result 12292, so all three add up.
				pinPad.numInsertAttempts++;

				if (pinPad.numInsertAttempts == 3) {
					pinPad.notifyUserNotification(UserNotification.MSRFallback);
					pinPad.checkList.msrFallback = true;
				} else {
					pinPad.notifyUserNotification(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
					pinPad.getActionProcessor().addAction(new Action(ActionType.ResetCardInterface, true));
				}
			} else if (mode == 3 && lines[0].equals("INSERT CARD AGAIN")) {
				pinPad.numInsertAttempts++;

				// On the third shared attempt, fallback is queued instead of another reset.
				if (pinPad.numInsertAttempts == 3) {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessFallback, true));
				} else {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ResetCardInterface, true));
				}
			} else if (mode == 3 && lines[0].equals("SEE MOBILE PHONE")) {
				pinPad.notifyUserNotification(UserNotification.ReferToDevice);
			} else if (mode == 3 && lines[0].equals("NOT ACCEPTED")) {
				// With no application list there is nothing left to choose, so the card moves to
				// MSR fallback; otherwise only a warning is logged and nothing is queued.
				if (pinPad.applicationSelectionList == null || pinPad.applicationSelectionList.isEmpty()) {
					pinPad.checkList.msrFallback = true;
				} else {
					Timber.w("Selected card not accepted, prompting for application selection again");
				}
			} else if (mode == 3 && lines[0].equals("DECLINED")) {
				// Recorded so that a following "TERMINATED" prompt or bad card read does not add a
				// terminate of its own.
				declinedTransaction = true;
			} else if (mode == 3 && lines[0].equals("TERMINATED")) {
				/*
				Terminate on a separate thread after a short wait, so that a fallback or re-tap request
				arriving meanwhile can notify the lock and cancel the termination.
				 */
				new Thread(() -> {
					synchronized (terminateLock) {
						try {
							// Cleared before waiting, so only a fallback or re-tap that arrives
							// during this wait can cancel the termination.
							reinsertRequested = false;
							reTapRequested = false;
							// Refunds get a 5000 ms window before termination; other transactions
							// get 1000 ms.
							if (pinPad.transactionType == TransactionTypeEnum.REFUND) {
								terminateLock.wait(5000);
							} else {
								terminateLock.wait(1000);
							}
						} catch (InterruptedException e) {
							Timber.d("Termination wait interrupted by fallback");
						}

						// Terminates only if nothing else has taken over: no decline, no earlier
						// termination, and no reinsert or re-tap request.
						if (!declinedTransaction
								&& !pinPad.checkList.terminated
								&& !reinsertRequested
								&& !reTapRequested) {
							// The generic error is added only when the list is empty, so an
							// earlier, more specific error is not joined by it.
							if (pinPad.errorSet.isEmpty()) {
								pinPad.errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
							}
							pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated));
						}
					}
				}).start();
			} else if (mode == 3 && lines[0].equals("USE CHIP READER")) { //ICC FallForward
				pinPad.notifyUserNotification(UserNotification.ICCFallforward);
			} else if (mode == 3 && lines[0].equals("TRY AGAIN")) {
				pinPad.notifyUserNotification(UserNotification.TryCardAgain);
			}
		} catch (Exception e) {
			Timber.wtf(e);
			throw e;
		}
	}

	@Override
	public void ctlsEvent(byte c, byte d, byte e) {
		Timber.i("Ctls Event Callback");
	}

	@Override
	public void emvTransactionData(IDTEMVData cardData) {
		Timber.i("EMV Transaction Data Callback, result: %s", cardData.result);
		try {

			// Several results carry a nested msr_cardData whose own result refines the decision.
			switch (cardData.result) {
			case 0:
				// Marks the transaction offline. If online authorisation has already finished,
				// this completes an offline approval; otherwise it is a fresh card read to
				// process.
				pinPad.checkList.offline = true;
				if (pinPad.checkList.onlineAuthAttempted) {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessOfflineApproved, cardData));
				} else {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessEmvCardRead, cardData));
				}
				break;
			// Result 1 also marks the transaction offline, then falls through to the decline
			// handling it shares with 3.
			case 1:
				pinPad.checkList.offline = true;
				// fall through
			case 3:
				pinPad.transactionResult = TransactionResultEnum.Declined;
				pinPad.getActionProcessor().addAction(new Action(ActionType.CompleteTransactionDeclined, cardData));
				break;
			case 2:
				// A partial approval in the stored auth response is checked first. Otherwise
				// result 2 means a card read before online authorisation and an approval after it.
				if (pinPad.authResponse != null && pinPad.authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessPartialApproval, cardData));
					break;
				} else if (!pinPad.checkList.onlineAuthAttempted){
					pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessEmvCardRead, cardData));
					break;
				} else {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessOnlineApproved, cardData));
					break;
				}
			case 4:
				pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessEmvCardRead, cardData));
				break;
			case 7:
				// Only a nested result of 60928 is handled as a swipe; any other value queues
				// nothing.
				if (cardData.msr_cardData.result == 60928) {
					pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessMagstripeCardRead, cardData.msr_cardData));
				}
				break;
			case 8:
			case 12307:
				pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTimeout));
				break;
			case 9:
				// A nested result of 0 or 60963 is a good tap. 60938 goes to the bad-read retry
				// logic, and any other value records ChipReadFailure and terminates.
				if (cardData.msr_cardData.result != 60963 && cardData.msr_cardData.result != 0) {
					if (cardData.msr_cardData.result == 60938) {
						processBadCardRead(cardData);
					} else {
						Timber.w("Error encountered during contactless read: %s", cardData.msr_cardData.result);
						pinPad.errorSet.add(TransactionErrorCode.ChipReadFailure);
						pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated, cardData));
					}
					break;
				}
				// A fresh read clears any earlier decline so a later bad read can be retried;
				// CardTapped is reported on every good tap, not only the first.
				declinedTransaction = false;
				if (!pinPad.checkList.cardInserted) {
					pinPad.checkList.cardInserted = true;
				}
				pinPad.notifyTransactionUpdate(TransactionUpdate.CardTapped);
				//Call back for read done
				pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessEmvCardRead, cardData));
				break;
			case 16:
				declinedTransaction = false;
				if (!pinPad.checkList.cardInserted) {
					pinPad.checkList.cardInserted = true;
					// Unlike a tap, the inserted progress update is sent only once.
					pinPad.notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
				}
				break;
			case 17:
				declinedTransaction = false;
				if (!pinPad.checkList.cardInserted) {
					pinPad.checkList.cardInserted = true;
				}
				// Swipe data delivered through the EMV callback is passed on as a magstripe read.
				pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessMagstripeCardRead, cardData.msr_cardData));
				break;
			case 18:
				// Result 18 is accepted with no action.
				break;
			case 256:
			case 19572:
				processBadCardRead(cardData);
				break;
			case 4097:
				pinPad.errorSet.add(TransactionErrorCode.ConfigurationError);
				pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated));
				break;
			case 12292:
				Timber.d("Fallback situation");

				// The flag is set before the notify so a waiting termination thread sees it and
				// drops its termination.
				reinsertRequested = true;
				synchronized (terminateLock) {
					terminateLock.notify();
				}
				// On the third shared attempt the transaction ends with
				// MagstripeInterfaceNotEnabledEMVFallbackNotPossible. Earlier attempts ask for a
				// retry and reset the interface the card used, passing false for contactless and
				// true for contact.
				pinPad.numInsertAttempts++;

				if (pinPad.numInsertAttempts == 3) {
					pinPad.errorSet.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
					pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated));
				} else {
					pinPad.notifyUserNotification(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
					if (cardData.msr_cardData.isCTLS) {
						pinPad.getActionProcessor().addAction(new Action(ActionType.ResetContactlessCardInterface, false));
					} else {
						pinPad.getActionProcessor().addAction(new Action(ActionType.ResetCardInterface, true));
					}
				}
				break;
			case 12306:
				pinPad.errorSet.add(TransactionErrorCode.SwipeReadFailure);
				pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated));
				break;
			case 20485:
				// Cancels any pending termination the same way, then queues fallback with false
				// without counting an attempt.
				reinsertRequested = true;
				synchronized (terminateLock) {
					terminateLock.notify();
				}
				pinPad.getActionProcessor().addAction(new Action(ActionType.ProcessFallback, false));
				break;
			case 20517:
			case 24580:
				pinPad.notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
				pinPad.errorSet.add(TransactionErrorCode.NoSmartcardInSlotError);
				pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated));
				break;
			case 20534:
				// Only the error is recorded; nothing is queued, so the transaction is not ended
				// here.
				pinPad.errorSet.add(TransactionErrorCode.ChipCardBlocked);
				break;
			default:
				// Any result not listed ends the transaction as an unexpected request.
				Timber.w("Not yet processed: %s", cardData.result);
				pinPad.errorSet.add(TransactionErrorCode.UnexpectedRequestFromPinpad);
				pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated));
				break;
			}
		} catch (Exception e) {
			Timber.wtf(e);
			throw e;
		}
	}

	/**
	 * After a decline, a bad read ends the transaction. Otherwise a contactless read cancels any
	 * pending termination and queues CheckMastercardContactlessRefundElseReset, while a contact
	 * read just resets the card interface.
	 */
	private void processBadCardRead(IDTEMVData cardData) {
		if (declinedTransaction) {
			pinPad.errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
			pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated, cardData));
		} else if (cardData.msr_cardData.isCTLS) {
			reTapRequested = true;
			synchronized (terminateLock) {
				terminateLock.notify();
			}
			pinPad.getActionProcessor().addAction(new Action(ActionType.CheckMastercardContactlessRefundElseReset, cardData));
		} else {
			pinPad.getActionProcessor().addAction(new Action(ActionType.ResetCardInterface, true));
		}
	}

	@Override
	public void deviceConnected() {
		try {
			// Shared with deviceDisconnected, so the duplicate check and the receiver registration
			// and unregistration never interleave.
			synchronized(connectionLock) {
				Timber.i("Device connected callback");

				if (pinPad.lastBleIdtDevice != null) {
					//A connect while the last BLE device is still referenced is reported as unexpected
					Timber.d("Unexpected deviceConnected callback");
					// This returns before connectedCalled is set, so a later ordinary connect
					// still gets through.
					callbackExecutor.submit(() -> {
						connectionListener.onUnexpectedConnect();
					});
					return;
				}

				if (connectedCalled) {
					Timber.d("Duplicate called to deviceConnected()");
					return;
				}

				connectedCalled = true;

				// The receiver is registered only for BLE, matching deviceDisconnected, which
				// unregisters it only for BLE.
				if (pinPad.connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
					//Monitor Bluetooth being switched off whilst connected
					IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
					pinPad.context.registerReceiver(bluetoothStateReceiver, filter);
				}

				// The listener runs on the executor thread, not under connectionLock.
				callbackExecutor.submit(() -> connectionListener.onConnected());
			}
		} catch (Exception e) {
			Timber.wtf(e);
			throw e;
		}
	}

	@Override
	public void deviceDisconnected() {
		try {
			synchronized(connectionLock) {
				Timber.i("Device disconnected callback");

				if (pinPad.lastBleIdtDevice != null) {
					//Still holding the last BLE device, so this disconnect is ignored
					Timber.d("Ignoring deviceDisconnected callback, still have reference to last BLE device");
					return;
				}

				// The listener is told about the disconnect before the receiver is unregistered.
				callbackExecutor.submit(() -> connectionListener.onDisconnected());

				if (pinPad.connectionType == PinPad.ConnectionType.BluetoothLowEnergy) {
					try {
						// Android throws IllegalArgumentException for a receiver that is not
						// registered, such as on a second disconnect; it is logged and ignored.
						pinPad.context.unregisterReceiver(bluetoothStateReceiver);
					} catch (IllegalArgumentException iae) {
						Timber.w(iae, "Failed to unregister bluetooth state receiver");
					}
				}
			}
		} catch (Exception e) {
			Timber.wtf(e);
			throw e;
		}
	}

	@Override
	public void timeout(int num) {
		try {
			pinPad.errorSet.add(TransactionErrorCode.TimeOutError);
			pinPad.getActionProcessor().addAction(new Action(ActionType.TransactionTerminated));
		} catch (Exception e) {
			Timber.wtf(e);
			throw e;
		}
	}

	/**
	 * These callbacks only log, as does ctlsEvent; none of them touches pinPad.
	 */
	@Override
	public void autoConfigCompleted(StructConfigParameters arg0) {
		Timber.i("Auto Config Completed Callback");
	}

	@Override
	public void autoConfigProgress(int arg0) {
		Timber.i("Auto Config Progress Callback");
	}

	@Override
	public void msgRKICompleted(String result) {
		Timber.i("RKI Completed Callback");
	}

	@Override
	public void ICCNotifyInfo(byte[] tags, String setting) {
		Timber.i("ICC Notify Info Callback");
	}

	@Override
	public void msgBatteryLow() {
		Timber.i("Battery Low Callback");
	}

	@Override
	public void LoadXMLConfigFailureInfo(int errorCode, String result) {
		Timber.i("Load XML Config Failure Callback");
	}

	@Override
	public void msgToConnectDevice() {
		Timber.i("Message to Connected Device Callback");
	}

	@Override
	public void msgAudioVolumeAjustFailed() {
		Timber.i("Message Audio Volume Adjust Failed Callback");
	}

	@Override
	public void dataInOutMonitor(byte[] arg0, boolean arg1) {
		Timber.d("Data In Out Monitor Callback");
	}

	@Override
	public void pinpadData(byte[] result) {
		Timber.i("PinPad Data Callback");
	}

	/**
	 * Taken only by the connection callbacks; the transaction callbacks above never lock it.
	 */
	private final Object connectionLock = new Object();
	/**
	 * Its methods are always called on callbackExecutor's thread.
	 */
	interface IdTechConnectionListener {
		void onDisconnected();
		void onConnected();
		void onUnexpectedConnect();
	}

	/**
	 * Reports Bluetooth being powered off as a disconnect through the same executor. Any other
	 * state, or an intent without EXTRA_STATE (read as ERROR), is ignored.
	 */
	BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_OFF) {
					//Bluetooth switched off, report the disconnect
					callbackExecutor.submit(() -> {
						connectionListener.onDisconnected();
					});
				}
			}
		}
	};
}
