/*
 * Keeps a queue of stored requests held in the local database and sends them on a background
 * Timer, retrying with a randomized backoff. The constructor starts a cycle:
 * calculateRequestQueueProcessing works out a delay and calls scheduleProcessing, whose task runs
 * processRequests, whose finally block starts the cycle again. Each pass sorts pending entries,
 * locks each entry's user reference in turn, and acts on the outcome. An approval updates the
 * matching transaction register entry and may queue a follow-up close request built by
 * generateCloseConfirmation. A failure to go online ends the pass and lengthens the next delay.
 * getRequestQueueStatus reports queue counts and totals read from the same database.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.RequestType;
import com.tellalix.chipdnamobile.OfflineQueueEntry.OfflineRequestState;
import com.tellalix.chipdnamobile.OfflineRequest.OfflineRequestType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.CompletionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

class OfflineManager {
	/**
	 * Delay in milliseconds before the next scheduled pass; it is recalculated after every pass.
	 */
	private long processingFrequency;
	private Random random = new Random();
	
	/**
	 * Counts passes ended by a ServerCommunicationError. An approval or a decline resets it to
	 * zero. It multiplies the base interval when the next delay is worked out.
	 */
	private int failedAttempts;
	private long baseRequestQueueInterval;
	private long randomProcessQueueInterval;
	private long upperRequestQueueInterval;
	
	private Timer timer;
	/**
	 * Set by dispose and checked before and during a pass, so a pass already running stops between
	 * entries rather than part way through one.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so every instance synchronizes on this one object, while lockedUserReference is held
	 * per instance.
	 */
	private static Object userReferenceLock = new Object();
	private String lockedUserReference = null;
	
	/**
	 * Arguments are in seconds. Each is multiplied by 1000L so the product is computed as a long
	 * and a large value such as 3,000,000 seconds does not overflow int. For example, 30 becomes
	 * 30000 ms.
	 */
	OfflineManager(int baseRequestQueueInterval, int upperRequestQueueInterval, int randomProcessQueueInterval) {
		timer = new Timer();
		cancelled = false;
		failedAttempts = 0;
		
		this.processingFrequency = baseRequestQueueInterval * 1000L;//convert to millis
		this.baseRequestQueueInterval = baseRequestQueueInterval * 1000L;//convert to millis
		this.upperRequestQueueInterval = upperRequestQueueInterval * 1000L;//convert to millis
		this.randomProcessQueueInterval = randomProcessQueueInterval * 1000L;//convert to millis
		
		// Schedules the first pass, so processing begins as soon as the manager is built.
		calculateRequestQueueProcessing();
	}

	/**
	 * Timer.cancel discards any scheduled task but does not interrupt one already running, so the
	 * cancelled flag is what stops a pass in progress.
	 */
	void dispose () {
		timer.cancel();
		cancelled = true;
	}
	
	/**
	 * Schedules one run of processRequests, not a repeating one. The next run is only scheduled
	 * from within the pass, so passes never overlap on the Timer's single thread.
	 */
	private void scheduleProcessing() {
		Timber.i("Schedule processing queue: " + processingFrequency);
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				try {
				processRequests();
				}catch(Exception ex){
					// Logs the exception without rethrowing it, so the Timer thread keeps running.
					Timber.wtf(ex);
				}
			}
		};
		timer.schedule(tt, processingFrequency);
	}
	
	/**
	 * One pass over the queue. Whatever happens, the finally block schedules the next pass unless
	 * the manager has been disposed.
	 */
	private void processRequests() {	
		if (cancelled) {
			return;
		}

		Timber.i("Offline processing started");
		
		try {
			//retrieve pending requests:
			DatabaseHelper sqlHelper = DatabaseHelper.fetch();
			List<OfflineQueueEntry> pendingRequests;
			try {
				 pendingRequests = sqlHelper.getOfflineQueueEntries(OfflineRequestState.Pending);
			} catch(ChipDnaMobileException cde) {
				Timber.w(cde, "Failed to retrieve offline queue");
				return;
			}

			if (pendingRequests.isEmpty()) {
				Timber.i("No requests pending");
			} else {
				/*	Order requests by type:
				 * 		1.	Kevlar requests
				 * 		2.	Offline requests
				 *		3.	Device event requests
				 */
				List<OfflineQueueEntry> kRecords = new ArrayList<OfflineQueueEntry>();
				List<OfflineQueueEntry> tRecords = new ArrayList<OfflineQueueEntry>();
				List<OfflineQueueEntry> dRecords = new ArrayList<OfflineQueueEntry>();
				
				// RecoveryVoid entries go first and DeviceEvent entries last. Every other type,
				// including Conf entries added after approvals, goes in the middle group.
				for (OfflineQueueEntry entry : pendingRequests) {
					if (entry.getType() == OfflineRequestType.RecoveryVoid) {
						kRecords.add(entry);
					} else if (entry.getType() == OfflineRequestType.DeviceEvent) {
						dRecords.add(entry);
					} else {
						tRecords.add(entry);
					}
				}
				
				Timber.i("Processing requests: " +  "k=%d:t=%d:d=%d", kRecords.size(), tRecords.size(), dRecords.size());
				
				// Each group is sorted by OfflineQueueEntry's natural ordering before the groups
				// are joined, so the order holds within a type group but not across groups.
				Collections.sort(kRecords);
				Collections.sort(tRecords);
				Collections.sort(dRecords);
				
				List<OfflineQueueEntry> sortedPendingRequestList = new ArrayList<OfflineQueueEntry>();
				sortedPendingRequestList.addAll(kRecords);
				sortedPendingRequestList.addAll(tRecords);
				sortedPendingRequestList.addAll(dRecords);
		
				//process
				try {
					processOfflineRecords(sortedPendingRequestList);
				} catch(ChipDnaMobileException cde) {
					Timber.w(cde);
				}
			}
			
			Timber.i("Processing complete");
		}
		finally {
			if (!cancelled) {
				// Recalculates the delay from failedAttempts as updated by this pass, then
				// schedules the next run.
				calculateRequestQueueProcessing();
			}
		}
	}
	
	/**
	 * Takes entries from the front of the list one at a time and removes each one, so the caller's
	 * list is consumed. The loop ends when the list is empty or the manager is cancelled. It also
	 * ends when a request fails to go online, which leaves the remaining entries for a later pass.
	 */
	private void processOfflineRecords(List<OfflineQueueEntry> pendingRequests) 
			throws ChipDnaMobileException {
		
		DatabaseHelper sqlHelper = DatabaseHelper.fetch();
		// One CardEaseXML instance is shared by every request sent in this pass.
		CardEaseXML cexml = new CardEaseXML();
		
		boolean requestGoneOnline = true;
		while (!cancelled && requestGoneOnline && !pendingRequests.isEmpty()) {
			try {
				// Removing the entry before any work means a skipped or failed entry is not seen
				// again in this pass.
				OfflineQueueEntry pendingRequest  = pendingRequests.remove(0);
				String currentUserRef = pendingRequest.getUserRef();
				TransactionRegisterEntry trEntry = null;

				try {
					Timber.i("Pre-Acquire lock for [" + currentUserRef + "]");
					// Blocks while this instance already holds the same user reference, so one
					// transaction's queued request is not processed while that reference is held.
					// The finally block below releases it, even on continue or an exception.
					setLockedUserReference(currentUserRef);
					Timber.i("Post-Acquire lock for [" +  currentUserRef + "]");

					if (pendingRequest.getType() != OfflineRequestType.DeviceEvent && pendingRequest.getType() != OfflineRequestType.RecoveryVoid) {
						trEntry = sqlHelper.getTransactionRegisterEntryByUserReference(pendingRequest.getUserRef());
						// A register entry that no longer points to an offline request means the
						// request was withdrawn while waiting for the lock, so it is skipped
						// without contacting the server.
						if (trEntry != null && trEntry.getOfflineRequest() == null) {
							Timber.i("Offline request removed while waiting [user ref = %s]",
									pendingRequest.getUserRef());
							continue;
						}
					}

					if (pendingRequest.getRequestXml() == null || pendingRequest.getRequestXml().length() == 0) {
					/*
					 * The request XML is empty: mark transaction requests as failed, remove any others
					 */
						if (pendingRequest.getType() != OfflineRequestType.RecoveryVoid && pendingRequest.getType() != OfflineRequestType.DeviceEvent) {
							try {
								List<String> errorCodes = pendingRequest.getErrorCodes();

								if (errorCodes == null) {
									errorCodes = new ArrayList<String>();
								}

								errorCodes.add(TransactionErrorCode.ServerRequestError.getErrorString());

								pendingRequest.setErrorCodes(errorCodes);
								pendingRequest.setState(OfflineRequestState.Failed);

								sqlHelper.updateOfflineQueueEntry(pendingRequest);
								Timber.i("Empty request marked as 'Failed' [type = %s] [user ref = %s]:: ",
										String.valueOf(pendingRequest.getType()), pendingRequest.getUserRef());
							} catch (Exception ex) {
								Timber.w(ex, "Error while marking request as 'Failed' [user ref = %s]:: ", pendingRequest.getUserRef());
							}
						} else {
							// RecoveryVoid and DeviceEvent entries have no register entry to
							// report a failure on, so they are deleted instead.
							sqlHelper.deleteOfflineRequest(pendingRequest);
							Timber.i("Removed empty request [type = %s] [user ref = %s]:: ",
									String.valueOf(pendingRequest.getType()), pendingRequest.getUserRef());
						}
						continue;
					}

					// Expiry is judged by OfflineUtils against the entry's stored date. As with
					// empty requests, transaction types are kept as Failed with
					// OfflineRequestTooOld, and other types are deleted.
					if (OfflineUtils.isDateOverStoragePeriodLimit(pendingRequest)) {
					/*
					 * If the request has expired then do the following:
					 * 		1. If it is not a recovery void or device event then mark it as failed, otherwise
					 * 		2. Remove the request
					 */
						Timber.i("Request expired: %s - %s",
								pendingRequest.getUserRef(),
								pendingRequest.getDateTime());

						if (pendingRequest.getType() != OfflineRequestType.RecoveryVoid && pendingRequest.getType() != OfflineRequestType.DeviceEvent) {
							try {
								List<String> errorCodes = pendingRequest.getErrorCodes();

								if (errorCodes == null) {
									errorCodes = new ArrayList<String>();
								}

								errorCodes.add(TransactionErrorCode.OfflineRequestTooOld.getErrorString());

								pendingRequest.setErrorCodes(errorCodes);
								pendingRequest.setState(OfflineRequestState.Failed);

								sqlHelper.updateOfflineQueueEntry(pendingRequest);
							} catch (Exception ex) {
								Timber.w(ex,
										String.format("Error while marking request as 'Expired' [user ref = %s] [type = %s]",
												pendingRequest.getUserRef(),
												String.valueOf(pendingRequest.getType())),
										new Object[]{ex});
							}
						} else {
							try {
								sqlHelper.deleteOfflineRequest(pendingRequest);
							} catch (Exception ex) {
								Timber.w(ex,
										String.format("Error while deleting 'Expired' item [type = %s]",
												String.valueOf(pendingRequest.getType())),
										new Object[]{ex});
							}
						}
						continue;
					}

					// Entries whose last attempt is within the retry limit wait for a later pass.
					// A decline sets the last attempt time below, and that time feeds this check.
					if (OfflineUtils.isDateOverRetryLimit(pendingRequest) == false) {
					/*
					 * Skip requests whose last attempt was too recent.
					 */
						Timber.i("Request tried recently: %s - %s",
								pendingRequest.getUserRef(),
								pendingRequest.getLastAttemptDateTime());

						continue;
					}

					RequestResponse rr;

					// DeviceEvent entries use their own request call, and every other type is
					// replayed as a stored request.
					if (pendingRequest.getType() != OfflineRequestType.DeviceEvent) {
						rr = cexml.performStoredRequest(pendingRequest);
					} else {
						rr = cexml.performDeviceEventRequest(pendingRequest);
					}

					switch (rr.getOnlineResultCode()) {
						case Approved: case PartialApproval:
						/*
						 * Remove from the queue and add the details to the register:
						 */
							Timber.i("Request approved: %s", pendingRequest.getUserRef());
							// Any approval breaks a run of communication failures, so the backoff
							// returns to the base interval.
							failedAttempts = 0;//reset failure count
							boolean requestRemovedSuccessfully = true;

							try {
								sqlHelper.deleteOfflineRequest(pendingRequest);
							} catch (ChipDnaMobileException cde) {
								requestRemovedSuccessfully = false;
								Timber.w(cde,
										String.format("Error removing processed offline request [user ref = %s] [type = %s]",
												pendingRequest.getUserRef(),
												String.valueOf(pendingRequest.getType())),
										new Object[]{cde});
							}

							// If the approved entry cannot be deleted, it is marked Failed with
							// FailedToWrite, so it no longer counts as Pending and is not sent
							// again.
							if (!requestRemovedSuccessfully) {
								pendingRequest.setErrorCodesFromString(ChipDnaMobileErrorCode.FailedToWrite.getErrorString());
								pendingRequest.setState(OfflineRequestState.Failed);

								try {
									sqlHelper.updateOfflineQueueEntry(pendingRequest);
								} catch (ChipDnaMobileException ex) {
									Timber.w(ex,
											String.format("Error marking offline request as 'Failed' [user ref = %s] [type = %s]",
													pendingRequest.getUserRef(),
													String.valueOf(pendingRequest.getType())),
											new Object[]{ex});
								}
							}

							if (pendingRequest.getType() != OfflineRequestType.DeviceEvent && pendingRequest.getType() != OfflineRequestType.RecoveryVoid) {

								trEntry = sqlHelper.getTransactionRegisterEntryByUserReference(pendingRequest.getUserRef());

								if (trEntry != null) {
									// Detaching the request marks it as handled. The check at the
									// top of the loop treats a register entry with no offline
									// request as withdrawn.
									trEntry.setOfflineRequest(null);

									if ((pendingRequest.getType() == OfflineRequestType.Offline ||
											pendingRequest.getType() == OfflineRequestType.DeferredAuth ||
											pendingRequest.getType() == OfflineRequestType.VoiceReferral) &&
											trEntry.getTransactionDetails() != null) {
										// Only request types that produced a new authorization
										// take the server's references, card hash and auth code.
										// Refunds keep their card details but still get the new
										// transaction id below.
										trEntry.getTransactionDetails().setCardEaseReference(rr.getCardEaseReference());
										trEntry.getTransactionDetails().setPAR(rr.getPAR());
										trEntry.getTransactionDetails().setCardReference(rr.getCardReference());
										trEntry.getTransactionDetails().setCardHashes(
												Arrays.asList(new CardHash(rr.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform)));
										trEntry.getTransactionDetails().setAuthCode(rr.getAuthCode());
									}
                                /*
                                 * Update the transaction id
                                 */
									if (pendingRequest.getType() == OfflineRequestType.DeferredAuth || pendingRequest.getType() == OfflineRequestType.Refund ||
											pendingRequest.getType() == OfflineRequestType.Offline) {
										trEntry.getTransactionDetails().setTransactionId(rr.getTransactionId());

										//Ensure extended properties are updated with new customer vault id
										if (rr.getExtendedProperties() != null && !rr.getExtendedProperties().isEmpty()) {

											// Every property named gw-customer-vault-id is applied
											// in turn, so if there are several, the last one wins.
											for (ExtendedProperty ep : rr.getExtendedProperties()) {
												if (ep.getName().equals("gw-customer-vault-id")) {
													trEntry.getTransactionDetails().setCustomerVaultId(ep.getValue());
												}
											}
										}

									}

				        /*
                         * Add the close transaction request if required. If not, then mark the register
				         * entry as complete.
				         */

									if (trEntry.isPostCommitCloseRequired()) {
										Timber.i("Adding close transaction request");

										// Queues a Conf request built from the approved request.
										// It runs in a later pass, since the pass's sorted list
										// has already been built, and the register stays
										// incomplete until that request is processed.
										OfflineQueueEntry conf = generateCloseConfirmation(trEntry, pendingRequest, rr);
										trEntry.setOfflineRequest(conf);
										trEntry.setPostCommitCloseRequired(false);
									} else {
										// Only when no close is needed is the register entry
										// marked RequestProcessed, timestamped with the SDK date
										// format.
										trEntry.setCompletionState(CompletionState.RequestProcessed);
										trEntry.setCompletionStateDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
									}

									sqlHelper.updateTransactionRegistryEntry(trEntry);
								}
							}
							break;
						case Empty:
						/*
						 *	Leave the request in the queue and try again later.
						 */
							Timber.i("Request failed to go online: %s", pendingRequest.getUserRef());

							// failedAttempts rises by at most one per result, even if
							// ServerCommunicationError appears more than once. Other error codes
							// stop the pass without lengthening the delay.
							List<AbstractChipDnaMobileErrorCode> errorCodes = rr.getErrorCodes();

							for (AbstractChipDnaMobileErrorCode errorCodeType : errorCodes) {
								if (errorCodeType == TransactionErrorCode.ServerCommunicationError) {
									failedAttempts++;
									break;
								}
							}

							// Stops the loop, because later requests would most likely fail to go
							// online too.
							requestGoneOnline = false;
							break;
						case Declined: case VoiceReferralRequired:
						/*
						 *	Declined payment or payment referral: record the error codes and the
						 * attempt time on the queue entry.
						 */
							Timber.i("Request declined: %s", pendingRequest.getUserRef());
							failedAttempts = 0;//reset failure count
							boolean remove = false;

							// A Conf for an already confirmed transaction, or a Void or
							// RecoveryVoid for an already voided one, has already had its effect.
							// It is deleted rather than retried.
							if (pendingRequest.getType() == OfflineRequestType.Conf &&
									OfflineUtils.transactionAlreadyConfirmed(rr)) {
					/*
					 * If the request is a confirmation and the transaction has already
					 * been confirmed, remove it from the list:
					 */
								remove = true;
							} else if ((pendingRequest.getType() == OfflineRequestType.RecoveryVoid ||
									pendingRequest.getType() == OfflineRequestType.Void) &&
									OfflineUtils.transactionAlreadyVoided(rr)) {
					/*
					 * If the request is a void or recovery Void and the transaction has
					 * already been voided, remove it from the list:
					 */
								remove = true;
							}

							if (remove) {
								sqlHelper.deleteOfflineRequest(pendingRequest);
							} else {
					/*
					 * Add the error code details to the offline request entry:
					 */
								List<String> failedErrorCodes = new ArrayList<String>();

								// Replaces any earlier error codes with those from this response.
								for (AbstractChipDnaMobileErrorCode successfulErrorCode : rr.getErrorCodes()) {
									failedErrorCodes.add(successfulErrorCode.getErrorString());
								}

								pendingRequest.setErrorCodes(failedErrorCodes);
								// Recording the attempt time makes isDateOverRetryLimit hold the
								// entry back on later passes, so a declined request is not resent
								// at once.
								pendingRequest.setLastAttemptDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));

								sqlHelper.updateOfflineQueueEntry(pendingRequest);
							}
							break;
					}
				} finally {
		/*
		 * Release the user reference lock
		 */
					Timber.i("Pre-Release lock for [" + currentUserRef + "]");
					clearLockedUserReference(currentUserRef);
					Timber.i("Post-Release lock for [" + currentUserRef + "]");
				}
			} catch (ChipDnaMobileException ex) {
				Timber.w(ex, "Error processing offline request.");
			}
		}
	}
	
	/**
	 * Waits on userReferenceLock if the given reference matches the one currently held, ignoring
	 * case. It then records the reference as held, replacing any different reference. An interrupt
	 * is logged, and the reference is then taken anyway.
	 */
	public void setLockedUserReference (String userReference) {
        synchronized(userReferenceLock) {
			/*
			 * Wait while the user reference being added is locked:
			 */
            if (lockedUserReference != null && lockedUserReference.equalsIgnoreCase(userReference)) {
				try {
					userReferenceLock.wait();
				} catch (InterruptedException ex) {
					Timber.w(ex, "User reference lock interrupted");
				}
            }
			lockedUserReference = userReference;
        }
	}
	
	
	/**
	 * Releases only when the given reference matches the held one, ignoring case. It then wakes
	 * all threads waiting in setLockedUserReference.
	 */
	public void clearLockedUserReference(String userReference) {
		synchronized(userReferenceLock) {
	        if (lockedUserReference != null && lockedUserReference.equalsIgnoreCase(userReference)) {
	            lockedUserReference = null;
	            userReferenceLock.notifyAll();
	        }
		}
	}
	
	/**
	 * Builds a pending Conf entry for the same user reference and server, linked to the register
	 * entry. It rewrites a copy of the approved request's XML rather than building new XML.
	 */
	OfflineQueueEntry generateCloseConfirmation(
			TransactionRegisterEntry registerEntry,
			OfflineQueueEntry prevRequest,
			RequestResponse rr) {
		
		OfflineQueueEntry closeRequest = new OfflineQueueEntry();

		closeRequest.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
		closeRequest.setState(OfflineRequestState.Pending);
		closeRequest.setType(OfflineRequestType.Conf);
		
		closeRequest.setServerUrl(prevRequest.getServerUrl());
		closeRequest.setTimeout(prevRequest.getTimeout());
		closeRequest.setUserRef(prevRequest.getUserRef());
		closeRequest.setRegisterId(registerEntry.getIdentifier());
		
		String requestXml = prevRequest.getRequestXml();
		String gratuity = registerEntry.getGratuity();
		
		long tip = 0;
		
		// A null gratuity or "0" gives a tip of 0. Any other value goes through Long.parseLong, so
		// a non-numeric gratuity throws NumberFormatException to the caller.
		if (gratuity != null && !gratuity.trim().equalsIgnoreCase("0")) {
			tip = Long.parseLong(gratuity);
		}
		
		try {
			// The confirmed amount is the register amount plus the tip in minor units. For
			// example, an amount of 1000 with a gratuity of 150 gives 1150 and a tip field of 150.
			// The message type becomes Conf and the CardEase reference comes from the approval
			// response.
			requestXml = CardEaseXML.updateAmountInRequestXml(requestXml, 
					TransactionUtils.getTotalAmountMinor(registerEntry.getAmount(), tip));

			requestXml = CardEaseXML.updateTipAmountInRequestXml(requestXml, String.valueOf(tip));
			
			requestXml = CardEaseXML.updateMessageTypeInRequestXml(requestXml, RequestType.Conf);

			requestXml = CardEaseXML.updateCardEaseRefInRequestXml(requestXml, rr.getCardEaseReference());
			
		} catch(TransactionException te) {
			Timber.w(te);
			// Returns null when any XML rewrite fails, or, below, when the rewritten XML is empty.
			return null;
		}
		
		if (requestXml == null || requestXml.length() == 0) {
			return null;
		}
		
		closeRequest.setRequestXml(requestXml);
		
		return closeRequest;
	}
	
	/**
	 * The delay is the base interval times max(failedAttempts, 1), plus a random value below the
	 * random interval. Above the upper limit it becomes the upper limit minus a fresh random
	 * value. For example, with base 30000, random 10000 and upper 300000 ms, 0 failures give
	 * 30000–39999 and 12 failures give 290001–300000. The finally block always schedules the next
	 * pass.
	 */
	private void calculateRequestQueueProcessing() {
		try {
			int fails = failedAttempts > 1 ? failedAttempts : 1;
			long random = this.randomProcessQueueInterval > 0 ? (long)(this.random.nextDouble() * this.randomProcessQueueInterval) : 0;
			long interval = this.baseRequestQueueInterval * fails;
									
			interval += random;
			//Check if it has always hit max, check if the flux is causing very high retries.
			if (interval > this.upperRequestQueueInterval) {
								
				long intervalFlux =  (long)(this.random.nextDouble() * this.randomProcessQueueInterval);
				//Don't allow flux to add to max processing
				if (intervalFlux > this.upperRequestQueueInterval) {
					intervalFlux = 0;
				}
				interval = this.upperRequestQueueInterval - intervalFlux;
				
			}
			
			this.processingFrequency = interval;
		} catch(Exception ex) {
			// Default to base value
			Timber.w(ex, "Error processing queue frequency" + ex.getMessage());
			failedAttempts = 0;
			// Fallback delay after any error: the base interval plus random jitter, with the
			// failure count reset.
			this.processingFrequency = this.baseRequestQueueInterval + (long)(this.random.nextDouble() * this.randomProcessQueueInterval);
		} finally {
			scheduleProcessing();	
		}
	}
	
	/**
	 * Builds a status snapshot from the configured limits and from database counts and totals for
	 * Pending and Failed entries. Dates are reported in dd/MM/yyyy HH:mm:ss.
	 */
	RequestQueueStatus getRequestQueueStatus() throws ChipDnaMobileException {
		RequestQueueStatus requestQueueStatus = new RequestQueueStatus();
		
		ChipDnaMobileProperties props = ChipDnaMobileProperties.fetch();
		
		requestQueueStatus.setPendingRequestsValueLimit(props.getOfflineAmountLimit());
		requestQueueStatus.setPendingRequestsStorageLimit(props.getOfflineStoredRequestsLimit());
		
		DatabaseHelper dbHelper = DatabaseHelper.fetch();
		
		requestQueueStatus.setTotalNumberOfPendingRequests(
				dbHelper.getOfflineRequestsCount(OfflineRequestState.Pending));

		requestQueueStatus.setTotalNumberOfFailedRequests(
				dbHelper.getOfflineRequestsCount(OfflineRequestState.Failed));
		
		requestQueueStatus.setTotalPendingValueStored(
				dbHelper.getTransactionRequestsTotalAmount(OfflineRequestState.Pending));
		
		requestQueueStatus.setTotalFailedValueStored(
				dbHelper.getTransactionRequestsTotalAmount(OfflineRequestState.Failed));
		
		requestQueueStatus.setDateTimeOfOldestStoredRequest(
				dbHelper.getDateAndTimeOfOldestPendingStoredRequest());
		
		requestQueueStatus.setDateTimeFormat("dd/MM/yyyy HH:mm:ss");
		
		requestQueueStatus.setPendingRequestVolumes(
				dbHelper.getOfflineTransactionTotalVolumes(OfflineRequestState.Pending));
		
		requestQueueStatus.setPendingRequestTotals(
				dbHelper.getOfflineTransactionTotalAmounts(OfflineRequestState.Pending));
		
		List<OfflineQueueEntry> failedOfflineQueueEntries = dbHelper.getOfflineQueueEntries(OfflineRequestState.Failed);
		
		if (failedOfflineQueueEntries != null && !failedOfflineQueueEntries.isEmpty()) {
			
			List<String> failedOfflineRequestReferences = new ArrayList<String>();
			
			for (OfflineQueueEntry failedOfflineQueueEntry : failedOfflineQueueEntries) {
				// Only transaction requests are reported as failed references. RecoveryVoid and
				// DeviceEvent entries are counted above but not listed.
				if (failedOfflineQueueEntry.getType() != OfflineRequestType.RecoveryVoid
						&& failedOfflineQueueEntry.getType() != OfflineRequestType.DeviceEvent) {
					failedOfflineRequestReferences.add(failedOfflineQueueEntry.getUserRef());
				}
			}
			
			requestQueueStatus.setFailedOfflineRequests(failedOfflineRequestReferences);
		}
		
		return requestQueueStatus;
	}
}
