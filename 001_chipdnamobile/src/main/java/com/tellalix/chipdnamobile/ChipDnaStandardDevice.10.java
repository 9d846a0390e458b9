/*
 * Completes a recorded transaction: doConfirm turns a transaction register entry into a CardEase
 * XML request chosen by its completion type, then commits it locally, queues it for later sending,
 * or sends it online and applies the server's result. The register entry is changed in place
 * (state, completion details, offline request, CardEase reference) and saved through the
 * DatabaseHelper on each branch that finishes. The returned Parameters carry a TRANSACTION_RESULT
 * of APPROVED, DECLINED or RETRY_REQUEST, plus error strings, and receipt fields when approved.
 * The properties field supplies request settings, server URL, timeout and the offline-processing
 * switch.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.RequestType;
import com.tellalix.TerminalCapabilities;
import com.tellalix.VoiceReferralResult;
import com.tellalix.chipdnamobile.OfflineQueueEntry.OfflineRequestState;
import com.tellalix.chipdnamobile.OfflineRequest.OfflineRequestType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.CompletionDetailsType;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionResult;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionState;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.TransactionType;
import java.util.Date;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile {
	
	/**
	 * Configuration read by every request built here; it also decides whether a request that was
	 * not sent may be queued offline instead of returning RETRY_REQUEST.
	 */
	private ChipDnaMobileProperties properties;
	
	/**
	 * closeTransaction true asks for a final commit, and false for a confirmation that leaves the
	 * transaction open. amountChanged forces the full amount into a Conf request even after a
	 * partial approval. The returned Parameters are built up along one of several branches, and
	 * every early return carries DECLINED.
	 */
	private Parameters doConfirm(DatabaseHelper dbHelper, TransactionRegisterEntry registerEntry, boolean closeTransaction, 
			boolean amountChanged) {
		Parameters response = new Parameters();

		// A new CardEaseXML is built from properties on each call and is used both to generate the
		// request and to send it.
		CardEaseXML cardEaseXML = new CardEaseXML(properties);
		String requestXml = null;
		
		// Every type other than Sale maps to REFUND; only the Conf request uses this value.
		TransactionTypeEnum cexTransactionType = registerEntry.getTransactionType() == TransactionType.Sale ? TransactionTypeEnum.SALE : TransactionTypeEnum.REFUND;
		
		try {
			// A completion type that matches none of these cases leaves requestXml null, which the
			// check after the try block handles.
			switch(registerEntry.getCompletionDetails().getType()) {
			case Conf:
				String confAmount;
				// Example: a partial approval of 500 against a total of 1000 sends a Conf for 500
				// when amountChanged is false, and 1000 when it is true. Results that are not
				// partial approvals always send the total.
				if(amountChanged || registerEntry.getTransactionDetails().getResult() != TransactionResultEnum.PartialApproval) {
					confAmount = registerEntry.getTransactionDetails().getTotalAmountMinor();
				} else {
					confAmount = registerEntry.getTransactionDetails().getAmountPartiallyAuthorisedMinor();	
				}
				// Passes !closeTransaction, so a non-closing confirmation is marked that way in
				// the generated request.
				requestXml = cardEaseXML.generateConfRequestXML(registerEntry.getTransactionDetails().getCardEaseReference(), 
						registerEntry.getTransactionDetails().getTransactionId(), 
						confAmount, 
						TransactionUtils.getAmountMinor(registerEntry.getTransactionDetails().getGratuityAmount()),
						registerEntry.getCompletionDetails().getTransactionIccTags(),
						registerEntry.getCompletionDetails().getExtendedProperties(),
						registerEntry.getCompletionDetails().getEncryptedTrack2(),
						!closeTransaction,
						cexTransactionType);
				break;
			case Void:
				requestXml = cardEaseXML.generateVoidRequestXML(registerEntry.getTransactionDetails().getCardEaseReference(), 
						registerEntry.getTransactionDetails().getTransactionId(),
						registerEntry.getCompletionDetails().getTransactionIccTags(),
						registerEntry.getCompletionDetails().getExtendedProperties(),
						registerEntry.getCompletionDetails().getEncryptedTrack2());
				break;
			case Offline:
			case DeferredAuth:
			case VoiceReferral:
				
				// autoConfirm becomes false only for an authorised sale using EndOfDay or Both
				// tipping when the call is not closing. Refunds, closing calls and other tipping
				// modes keep it true.
				boolean autoConfirm = true;
				if((registerEntry.getTransactionDetails().getTippingUsed() == ChipDnaMobileTippingEnum.EndOfDay || registerEntry.getTransactionDetails().getTippingUsed() == ChipDnaMobileTippingEnum.Both) &&
						registerEntry.getTransactionType() == TransactionType.Sale &&
						registerEntry.getTransactionState() == TransactionState.Authorised &&
						!closeTransaction) {
					autoConfirm = false;
				}

				// Refunds always use RequestType.Refund and DeferredAuth completions use
				// DeferredAuth; everything else, VoiceReferral included, stays Offline. The voice
				// referral branch below does not read this value.
				RequestType requestType = RequestType.Offline;
				if(registerEntry.getTransactionType() == TransactionType.Refund) {
					requestType = RequestType.Refund;
				} else if (registerEntry.getCompletionDetails().getType() == CompletionDetailsType.DeferredAuth) {
					requestType = RequestType.DeferredAuth;
				}
				
				if(registerEntry.getCompletionDetails().getType() == CompletionDetailsType.VoiceReferral) {
					// The referral result is reduced to two values: Approved maps to Approved, and
					// any other register result is sent as Declined.
					requestXml = cardEaseXML.generateVoiceNotificationRequestXML(registerEntry.getUserRef(),
							registerEntry.getTransactionDetails().getCardEaseReference(),
							registerEntry.getTransactionDetails().getAuthCode(),
							registerEntry.getTransactionResult() == TransactionResult.Approved ? VoiceReferralResult.Approved : VoiceReferralResult.Declined,
							registerEntry.getCompletionDetails().getExtendedProperties(), autoConfirm);
				} else {
					// Get the TerminalCapabilities
					TerminalCapabilities terminalCapabilities = new TerminalCapabilitiesManager().createTerminalCapabilities(properties, registerEntry.getCompletionDetails().getPinPadTerminalProperties());
	
					// The offline request carries the transaction's own recorded date, converted
					// from its public string form, rather than the current time.
					requestXml = cardEaseXML.generateOfflineRequestXML(requestType,
							registerEntry.getTransactionDetails().getTotalAmountMinor(),
							registerEntry.getTransactionDetails().getAmountType(),
							TransactionUtils.getAmountMinor(registerEntry.getTransactionDetails().getGratuityAmount()),
							registerEntry.getUserRef(),
							registerEntry.getCompletionDetails().getEncryptedTrack2(),
							registerEntry.getTransactionDetails().getAuthCode(), 
							registerEntry.getTransactionDetails().getInterfaceType(),
							registerEntry.getCompletionDetails().getTransactionIccTags(),
							registerEntry.getCompletionDetails().getExtendedProperties(),
							registerEntry.getTransactionDetails().isFallback(),
							autoConfirm,
							registerEntry.getTransactionDetails().getPurchaseLevel2Data(),
							registerEntry.getCurrency(),
							OfflineUtils.convertPublicDateStringToDate(registerEntry.getTransactionDetails().getDateTime()),
							registerEntry.getCompletionDetails().getPANKeyEntryData(),
							terminalCapabilities,
							registerEntry.getTransactionDetails().getCredentialOnFile(),
							registerEntry.getTransactionDetails().getMerchantDefinedFields());
				}
				
				break;
			}
		} catch(CardEaseXMLRequestException e) {
			// A generation failure leaves requestXml null, so the check below decides whether to
			// decline.
			e.printStackTrace();
		}
		
		// A null request is fatal only when the entry has not already been partially confirmed and
		// has no queued offline request. Otherwise processing goes on, because those entries can
		// be closed without a new request.
		if(requestXml == null && registerEntry.getTransactionState() != TransactionState.PartiallyConfirmed && registerEntry.getOfflineRequest() == null) {
			response.add("TRANSACTION_RESULT", "DECLINED");
			response.addError(TransactionErrorCode.ServerRequestError.getErrorString());
			return response;
		} else {

			// Commit an authorised refund without sending a request online;
			// a refund completed offline is queued for later.
			if(registerEntry.getTransactionType() == TransactionType.Refund && 
				registerEntry.getTransactionState() == TransactionState.Authorised) {
				
				// An authorised refund is committed here without any call to performRequest,
				// whatever its completion type.
				registerEntry.setTransactionState(TransactionState.Confirmed);
				registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);

				// Queue an offline refund request for an offline completion
				if(registerEntry.getCompletionDetails() != null && registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline) {
					// An offline refund is queued as a newly generated Auth-style Refund request
					// built from the register amount and gratuity, not as the offline XML made
					// above.
					CompletionDetails completionDetails = registerEntry.getCompletionDetails();
					String requestXML = null;
					try {
						requestXML = cardEaseXML.generateAuthRequestXML(RequestType.Refund, 
																		registerEntry.getAmount(),
																		registerEntry.getTransactionDetails().getAmountType(),
																		registerEntry.getGratuity(), 
																		registerEntry.getUserRef(), 
																		completionDetails.getEncryptedTrack2(), 
																		registerEntry.getTransactionDetails().getFullMaskPAN(), 
																		registerEntry.getTransactionDetails().getAuthCode(),
																		registerEntry.getTransactionDetails().isFallback(), 
																		completionDetails.getTransactionIccTags(), 
																		completionDetails.getExtendedProperties(), 
																		registerEntry.getTransactionDetails().getInterfaceType(),
																		completionDetails.getPANKeyEntryData(),
																		registerEntry.getTransactionDetails().getMerchantDefinedFields());
					} catch(CardEaseXMLRequestException e) {
						e.printStackTrace();
					}
					
					// On these early returns the Confirmed and Committed states set above exist
					// only in memory, because updateTransactionRegistryEntry has not run yet.
					if(requestXML == null) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.ServerRequestError.getErrorString());
						return response;
					}
					
					try {
						// Storage limits are checked against the total amount before anything is
						// queued; a failed check or an exception declines with the matching error.
						if(!OfflineUtils.isStorageAvailableForAmount(registerEntry.getTransactionDetails().getTotalAmountMinor()))	{
							response.add("TRANSACTION_RESULT", "DECLINED");
							response.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
							return response;
						}
					} catch(ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
						return response;
					}
					
					// The queued refund is Pending, linked to this register entry by identifier,
					// and dated with the transaction's own time.
					OfflineQueueEntry offlineRefundRequest = new OfflineQueueEntry();
					offlineRefundRequest.setRequestXml(requestXML);
					offlineRefundRequest.setRegisterId(registerEntry.getIdentifier());
					offlineRefundRequest.setUserRef(registerEntry.getUserRef());
					offlineRefundRequest.setState(OfflineRequestState.Pending);
					offlineRefundRequest.setType(OfflineRequestType.Refund);
					offlineRefundRequest.setServerUrl(properties.getServerUrl());
					offlineRefundRequest.setTimeout(properties.getServerTimeout());
					offlineRefundRequest.setDateTime(OfflineUtils.convertPublicDateStringToSdkDateString(registerEntry.getTransactionDetails().getDateTime()));
					registerEntry.setOfflineRequest(offlineRefundRequest);
				}
				
				try {
					// A save failure adds an error but sets no TRANSACTION_RESULT, so this branch
					// still ends as APPROVED at the end of the method.
					dbHelper.updateTransactionRegistryEntry(registerEntry);
				} catch (ChipDnaMobileException e) {
					e.printStackTrace();
					response.addError(e.getChipDnaMobileErrorCode().getErrorString());
				}
			} else {
	
				// Starts as Empty, so Empty afterwards means the request was either held back here
				// or performRequest returned Empty.
				AuthResponse onlineResponse = new AuthResponse();
				onlineResponse.setOnlineResultCode(OnlineResult.Empty);
				
				// Send the request online unless offline processing is supported
				// and the request is to be handled offline.
				
				if(((registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline) || 
						(registerEntry.getCompletionDetails().getType() == CompletionDetailsType.DeferredAuth) ||
						(registerEntry.getTransactionState() == TransactionState.PartiallyConfirmed) ||
						(registerEntry.getOfflineRequest() != null)) &&
						(properties.isOfflineProcessingSupported())) {
						// don't send the request online
				} else {
					// Sent when offline processing is off, or when the entry is a Conf, Void or
					// VoiceReferral with no earlier partial confirmation and no queued offline
					// request.
					onlineResponse = cardEaseXML.performRequest(requestXml);
				}
				
				// Error descriptions from the server are added only when a result came back.
				if(onlineResponse.getOnlineResultCode() != OnlineResult.Empty) {
					response = ChipDnaMobileUtils.addErrorDescriptionParameter(response, onlineResponse.getErrorCodes());
				}
				
				// An entry that was partially confirmed and already holds an offline request is
				// closed locally when nothing was sent. It uses canStoreAmountOffline, where the
				// generic branch below uses isStorageAvailableForAmount.
				if((onlineResponse.getOnlineResultCode() == OnlineResult.Empty) &&
						(registerEntry.getTransactionState() == TransactionState.PartiallyConfirmed) && 
						(registerEntry.getOfflineRequest() != null)) {

					try {
						if(!OfflineUtils.canStoreAmountOffline(registerEntry.getTransactionDetails().getTotalAmountMinor())) {
							response.add("TRANSACTION_RESULT", "DECLINED");
							response.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
							return response;
						}
					} catch(ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
						return response;
					}
					
					// Mark that a later close is still required.
					registerEntry.setPostCommitCloseRequired(true);
					registerEntry.setTransactionState(TransactionState.Confirmed);
					registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);
					registerEntry.setCompletionDetails(null);
					
					try {
						dbHelper.updateTransactionRegistryEntry(registerEntry);
					} catch (ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
						return response;
					}
					
				} else if (onlineResponse.getOnlineResultCode() == OnlineResult.Empty && (properties.isOfflineProcessingSupported())) {

					// Generic offline queueing: reached only when nothing came back and offline
					// processing is supported.
					try {
						if(!OfflineUtils.isStorageAvailableForAmount(registerEntry.getTransactionDetails().getTotalAmountMinor())) {
							response.add("TRANSACTION_RESULT", "DECLINED");
							response.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
							return response;
						}
					} catch(ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
						return response;
					}
					
					// Save the transaction request so that it can be completed later
					OfflineQueueEntry offlineRequest = new OfflineQueueEntry();
					// Stamped with the current time; the storage-period check below reads this
					// entry, and a request that is too old gets the transaction's own date
					// instead.
					offlineRequest.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
					offlineRequest.setServerUrl(properties.getServerUrl());
					offlineRequest.setTimeout(properties.getServerTimeout());
					offlineRequest.setRequestXml(requestXml);
					offlineRequest.setUserRef(registerEntry.getUserRef());
					
					// Maps each completion type to the matching queue type; the default case gives
					// Unknown.
					switch(registerEntry.getCompletionDetails().getType()) {
					case Conf:
						offlineRequest.setType(OfflineRequestType.Conf);
						break;
					case Void:
						offlineRequest.setType(OfflineRequestType.Void);
						break;
					case Offline:
						offlineRequest.setType(OfflineRequestType.Offline);
						break;
					case DeferredAuth:
						offlineRequest.setType(OfflineRequestType.DeferredAuth);
						break;
					case VoiceReferral:
						offlineRequest.setType(OfflineRequestType.VoiceReferral);
						break;
					default:
						offlineRequest.setType(OfflineRequestType.Unknown);
						break;
					}
					
					offlineRequest.setState(OfflineRequestState.Pending);
					
					// A request older than the storage period is stored as failed
					if(OfflineUtils.isDateOverStoragePeriodLimit(offlineRequest)) {
						try {
							if (offlineRequest.getType().equals(OfflineRequestType.Offline)) {
								requestXml = CardEaseXML.updateMessageTypeInRequestXml(requestXml, RequestType.Offline);
								offlineRequest.setRequestXml(requestXml);
							} else if (offlineRequest.getType().equals(OfflineRequestType.DeferredAuth)) {
								requestXml = CardEaseXML.updateMessageTypeInRequestXml(requestXml, RequestType.DeferredAuth);
								offlineRequest.setRequestXml(requestXml);
							} else if (offlineRequest.getType().equals(OfflineRequestType.Conf)) {
								requestXml = CardEaseXML.updateMessageTypeInRequestXml(requestXml, RequestType.Conf);
								offlineRequest.setRequestXml(requestXml);
							}
						} catch (TransactionException e) {
							e.printStackTrace();
						}
						
						// A request that is too old is forced to close and stored as Failed.
						// OfflineRequestTooOld is added as an error but no result is set, so the
						// response still defaults to APPROVED.
						closeTransaction = true;
						offlineRequest.setDateTime(OfflineUtils.convertPublicDateStringToSdkDateString(registerEntry.getTransactionDetails().getDateTime()));
						offlineRequest.setState(OfflineRequestState.Failed);
						response.addError(TransactionErrorCode.OfflineRequestTooOld.getErrorString());
					}
					
					// Save the offline request in the registry if the server is not available
					registerEntry.setOfflineRequest(offlineRequest);
					// The transaction details are Committed whether or not the transaction is
					// closed.
					registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);
					
					// If it's a close request then close the transaction.
					if(closeTransaction) {
						registerEntry.setTransactionState(TransactionState.Confirmed);
						registerEntry.setCompletionDetails(null);
					} else {
						// Record the fact that the transaction was partially
						// confirmed offline so that the offline confirmed 
						// requests and postauth requests can both be processed later
						registerEntry.setTransactionState(TransactionState.PartiallyConfirmed);
						registerEntry.getCompletionDetails().setType(CompletionDetailsType.Conf);  // This is the request that needs to be committed later
					}
					
					try {
						dbHelper.updateTransactionRegistryEntry(registerEntry);
					} catch (ChipDnaMobileException e) {
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
						return response;
					}
					
				} else {
					// With offline processing off, an Empty result returns RETRY_REQUEST at once
					// with any error codes. Nothing is saved and no receipt is added.
					if(onlineResponse.getOnlineResultCode() == OnlineResult.Empty){
						response.add("TRANSACTION_RESULT", "RETRY_REQUEST");
						
						if(onlineResponse.getErrorCodes() != null && !onlineResponse.getErrorCodes().isEmpty()) {
							for(AbstractChipDnaMobileErrorCode errorCode : onlineResponse.getErrorCodes()) {
								response.addError(errorCode.getErrorString());
							}
						}
						
						return response;
					}
					
					if (onlineResponse.getErrorCodes() != null && !onlineResponse.getErrorCodes().isEmpty()) {
						
						// A NotAllowed error is treated as approved.
						String errorString = ChipDnaMobileUtils.getErrorsString(onlineResponse.getErrorCodes());
						if(errorString.contains(TransactionErrorCode.NotAllowed.getErrorString())) {
							onlineResponse.setOnlineResultCode(OnlineResult.Approved);
						}
					}

					// The server's reference replaces the stored one only for approved Offline
					// completions that returned a non-null reference.
					if (onlineResponse.getOnlineResultCode() == OnlineResult.Approved) {
						if(onlineResponse.getCardEaseReference() != null) {
							// After an offline auth, take the CEX reference returned by the server
							if(registerEntry.getCompletionDetails() != null && registerEntry.getCompletionDetails().getType() == CompletionDetailsType.Offline) {
								registerEntry.getTransactionDetails().setCardEaseReference(onlineResponse.getCardEaseReference());
							}
						}
					}

					// A voice notification takes the CEX reference returned by the server
					if ((registerEntry.getCompletionDetails().getType() == CompletionDetailsType.VoiceReferral)) {
						// For voice referrals the reference is copied whatever the result, so a
						// response without one sets it to null.
						registerEntry.getTransactionDetails().setCardEaseReference(onlineResponse.getCardEaseReference());
					}
					
					// Update the transaction states
					if(closeTransaction && onlineResponse.getOnlineResultCode() == OnlineResult.Approved) {
						registerEntry.setTransactionState(TransactionState.Confirmed);
						registerEntry.getTransactionDetails().setState(TransactionStateEnum.Committed);
						registerEntry.setCompletionDetails(null);
					} else if(!closeTransaction && onlineResponse.getOnlineResultCode() == OnlineResult.Approved) {
						registerEntry.setTransactionState(TransactionState.PartiallyConfirmed);
					}

					try {
						// A save failure here is logged and reported as an error, but the server's
						// result is still returned.
						dbHelper.updateTransactionRegistryEntry(registerEntry);
					} catch (ChipDnaMobileException e) {
						Timber.w(e);
						response.addError(e.getChipDnaMobileErrorCode().getErrorString());
					}
					
					// Any result other than Approved, including one changed from NotAllowed, is
					// reported here as approved or DECLINED accordingly.
					response.add("TRANSACTION_RESULT", onlineResponse.getOnlineResultCode() == OnlineResult.Approved ? "APPROVED" : "DECLINED");
					
					if(onlineResponse.getOnlineResultCode() == OnlineResult.Declined) {
						// Set after the save above, so this call does not persist the Declined
						// result to the database.
						registerEntry.getTransactionDetails().setResult(TransactionResultEnum.Declined);
						
						if(onlineResponse.getErrorCodes() != null && !onlineResponse.getErrorCodes().isEmpty()) {
							for(AbstractChipDnaMobileErrorCode errorCode : onlineResponse.getErrorCodes()) {
								response.addError(errorCode.getErrorString());
							}
						}
					}
				}
			}
		}

		// Branches that never set a result default to APPROVED: the local refund commit, offline
		// queueing and the local close of a partially confirmed entry.
		if(!response.containsKey("TRANSACTION_RESULT")) {
			response.add("TRANSACTION_RESULT", "APPROVED");
		}
		
		if(response.containsKey("TRANSACTION_RESULT") && "APPROVED".equalsIgnoreCase(response.getValue("TRANSACTION_RESULT"))) {

			// Receipts are built only for approved results, from the entry's transaction details
			// as they stand after the updates above; true selects the merchant copy and false the
			// customer copy.
			ReceiptData receiptData = ReceiptData.getReceiptData(registerEntry.getTransactionDetails());
			response.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
			response.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
			response.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
		}
		
		return response;
	}

}
