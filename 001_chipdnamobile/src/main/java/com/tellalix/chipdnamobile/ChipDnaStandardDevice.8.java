/*
 * Validates and runs a linked refund against an earlier sale. The public entry point first checks
 * the device status, the configuration and the request fields. It then finds the sale, either in
 * the local transaction register or through the gateway, and hands off to processing while a lock
 * keyed by the refund's user reference is held on the offline manager. A private helper sends the
 * refund online against the sale's CardEase reference and turns the gateway reply into a response
 * bag with receipt and card data. It then records the refund in the local register. The shared
 * ChipDnaMobileStatus state must be Idle to start, is switched to ProcessingTransaction under its
 * lock, and is set back to Idle on exit.
 */
package com.tellalix.chipdnamobile;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile
{
	/**
	 * Configuration read by every check: feature switches, the application identifier, the
	 * terminal credentials and the live/dev/staging mode.
	 */
	private ChipDnaMobileProperties properties;
	/**
	 * Takes and releases a lock keyed by the refund's user reference around the processing step.
	 */
	private OfflineManager offlineManager;

	/**
	 * Processes a linked refund transaction against a previous sale, identified either by its CardEase reference or by its user reference.
	 */
	@Override
	public Parameters linkedRefundTransaction(Parameters requestParameters)
	{
		Parameters response = new Parameters();
		// A null request is treated as empty, so it ends in a missing-field decline further down
		// instead of a NullPointerException.
		if (requestParameters == null) requestParameters = new Parameters();
		Timber.i("linkedRefundTransaction: %s", requestParameters.getLoggableString());
		try
		{
			// The status test and the switch to ProcessingTransaction happen under one lock, so
			// two callers cannot both see Idle and both start.
			synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock)
			{
				if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle)
				{
					response.add("TRANSACTION_RESULT", "DECLINED");
					response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
				ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
			}

			// Declines with RegistrationRequired only when registration is flagged as required and
			// a non-empty API key is also set; both conditions must hold.
			if (properties.getRegisterRequired() && (properties.getApiKey() != null && properties.getApiKey().length() > 0))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			try
			{
				// Terminal management checks run before any request field is examined. A
				// ConfigurationException from them becomes a decline carrying that exception's
				// error code.
				performTmsChecks();
			}
			catch (ConfigurationException exc)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(exc.getConfigurationErrorCode().getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			// The payment method comparison ignores case, so "cash" and "Cash" are both caught. An
			// absent PAYMENT_METHOD gives null and passes this test.
			if (properties.areCashTransactionsSupported() == false && "CASH".equalsIgnoreCase(requestParameters.getValue("PAYMENT_METHOD")))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.CashTransactionsNotSupported.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			if (properties.areChequeTransactionsSupported() == false && "CHEQUE".equalsIgnoreCase(requestParameters.getValue("PAYMENT_METHOD")))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.ChequeTransactionsNotSupported.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			if (properties.areLinkedRefundsSupported() == false)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.LinkedRefundNotSupported.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}
			if ((properties.getApplicationIdentifier() == null) || (properties.getApplicationIdentifier().length() == 0))
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			// Each required field must be present, non-null and at least one character long.
			// USER_REFERENCE is the new refund's own reference; the sale is named by other keys.
			if (!requestParameters.containsKey("USER_REFERENCE") || requestParameters.getValue("USER_REFERENCE") == null || requestParameters.getValue("USER_REFERENCE").length() < 1)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			if (!requestParameters.containsKey("AMOUNT") || requestParameters.getValue("AMOUNT") == null || requestParameters.getValue("AMOUNT").length() < 1)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.AmountMissing.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			try
			{
				// The amount is checked with both flags false, and the reference rules apply to
				// the refund's user reference. Each exception type becomes a decline with its own
				// error code.
				ChipDnaMobileUtils.performAmountChecks(requestParameters.getValue("AMOUNT"), false, false);
				ChipDnaMobileUtils.performReferenceChecks(requestParameters.getValue("USER_REFERENCE"));
			}
			catch (TransactionException exc)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(exc.getTransactionErrorCode().getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}
			catch (ChipDnaMobileException exc)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(exc.getChipDnaMobileErrorCode().getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			String saleCexReference = requestParameters.getValue("CARD_EASE_REFERENCE");
			String userReference = requestParameters.getValue("USER_REFERENCE");
			String saleReference = requestParameters.getValue("SALE_REFERENCE");
			String refundAmount = requestParameters.getValue("AMOUNT");
			// Card is the default when PAYMENT_METHOD is absent. The cash and cheque support tests
			// here repeat the ones made above.
			PaymentMethod paymentMethod = PaymentMethod.Card;
			if (requestParameters.containsKey("PAYMENT_METHOD"))
			{
				String paymentMethodValue = requestParameters.getValue("PAYMENT_METHOD");
				if ("CASH".equalsIgnoreCase(paymentMethodValue))
				{
					if (properties.areCashTransactionsSupported() == false) throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
					paymentMethod = PaymentMethod.Cash;
				}
				else if ("CHEQUE".equalsIgnoreCase(paymentMethodValue))
				{
					if (properties.areChequeTransactionsSupported() == false) throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
					paymentMethod = PaymentMethod.Cheque;
				}
				else if (!"CARD".equalsIgnoreCase(paymentMethodValue))
				{
					// Any other value, for example "VOUCHER", throws here. It is not caught
					// locally, so the outer catch answers with RESULT False and
					// UnexpectedChipDnaError.
					throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
				}
			}

			// The sale may be named by CARD_EASE_REFERENCE or by SALE_REFERENCE, but not both.
			// Giving both non-empty is declined as ambiguous, and giving neither is declined below
			// as SaleReferenceMissing.
			if (saleCexReference != null && saleCexReference.length() > 0 && saleReference != null && saleReference.length() > 0)
			{
				response.add("TRANSACTION_RESULT", "DECLINED");
				response.addError(TransactionErrorCode.AmbiguousReference.getErrorString());
				Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
				return response;
			}

			DatabaseHelper dbHelper = DatabaseHelper.fetch();
			TransactionRegisterEntry saleRegisterEntry = null;
			// Without a CardEase reference, the sale is first looked up by its user reference in
			// the local register.
			if (saleCexReference == null || (saleCexReference.length() == 0))
			{
				if (saleReference == null || saleReference.length() < 1)
				{
					response.add("TRANSACTION_RESULT", "DECLINED");
					response.addError(TransactionErrorCode.SaleReferenceMissing.getErrorString());
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
				try
				{
					saleRegisterEntry = dbHelper.getTransactionRegisterEntryByUserReference(saleReference);
				}
				catch (ChipDnaMobileException exc)
				{
					response.add("TRANSACTION_RESULT", "DECLINED");
					response.addError(exc.getChipDnaMobileErrorCode().getErrorString());
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
				// When the sale is not in the local register, the gateway is asked for the
				// CardEase reference of that user reference. saleRegisterEntry stays null, so the
				// register-based rules below are skipped and processing continues with only the
				// returned reference.
				if (saleRegisterEntry == null)
				{
					CardEaseXML cardEaseXML = new CardEaseXML(properties);
					saleCexReference = cardEaseXML.getCardEaseReference(saleReference, null);
					if (saleCexReference == null)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
				}
				else
				{
					// A local sale must have details, be a SALE, not be delayed for online
					// processing, carry a CardEase reference, not have been declined, and be
					// committed. Each failed rule declines with its own error code.
					if (saleRegisterEntry.getTransactionDetails() == null)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionDetailsNotFound.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					// This runs before the general SALE test, so an account verification gets its
					// own error instead of TransactionNotSale.
					if (saleRegisterEntry.getTransactionDetails().getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.RefundAccountVerificationNotAllowed.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getDelayedOnlineProcessing() == true)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.RefundDelayOnlineProcessingNotAllowed.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getTransactionType() != TransactionTypeEnum.SALE)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionNotSale.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getCardEaseReference() == null || saleRegisterEntry.getTransactionDetails().getCardEaseReference().length() == 0)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.CardEaseReferenceMissing.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getResult() == TransactionResultEnum.Declined)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
					if (saleRegisterEntry.getTransactionDetails().getState() != TransactionStateEnum.Committed)
					{
						response.add("TRANSACTION_RESULT", "DECLINED");
						response.addError(TransactionErrorCode.TransactionNotCommitted.getErrorString());
						Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
						return response;
					}
				}
			}
			else
			{
				// A CardEase reference is a 36 character identifier
				if (saleCexReference.length() != 36)
				{
					// Only the length is checked, and no register lookup is made, so
					// saleRegisterEntry stays null. This path answers with RESULT False instead of
					// a TRANSACTION_RESULT value.
					response.addError(TransactionErrorCode.CardEaseReferenceInvalid.getErrorString());
					response.add("RESULT", "False");
					Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());
					return response;
				}
			}

			try
			{
				// The user reference lock is taken only after all validation has passed. It is
				// released in the finally block even when processing throws, so an exception
				// cannot leave the reference locked.
				Timber.i("[LinkedRefund] Pre-Acquire lock for [" + userReference + "]");
				offlineManager.setLockedUserReference(userReference);
				Timber.i("[LinkedRefund] Post-Acquire lock for [" + userReference + "]");

				// saleRegisterEntry is null whenever the sale came from a caller-supplied CardEase
				// reference or from the gateway lookup.
				return doProcessLinkedRefundTransaction(saleRegisterEntry, dbHelper, userReference, refundAmount, saleCexReference, paymentMethod);
			} finally
			{
				Timber.i("[LinkedRefund] Pre-Release lock for [" + userReference + "]");
				offlineManager.clearLockedUserReference(userReference);
				Timber.i("[LinkedRefund] Post-Release lock for [" + userReference + "]");
			}
		}
		catch (Exception exc)
		{
			// Any uncaught exception, including those thrown for the payment method above,
			// discards the partial response. A fresh response with RESULT False is returned
			// instead.
			response = new Parameters();
			response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
			response.add("RESULT", "False");
			Timber.w(exc, "linkedRefundTransaction response: %s", response.getLoggableString());
			return response;
		}
		finally
		{
			// Runs on every exit from the try, declines and exceptions included, putting the
			// shared status back to Idle.
			synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock)
			{
				ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
			}
		}
	}

	/**
	 * Sends the refund to the gateway and builds the response. currency and saleMaskedPan serve as
	 * fallbacks when the reply lacks them. saleRegisterEntry may be null, in which case the
	 * process type comes from the payment method. Every outcome except an empty result writes a
	 * register entry.
	 */
	private Parameters doProcessLinkedRefundTransactionOnline(CardEaseXML cardEaseXML, Currency currency, String saleCardEaseReference, String refundUserReference, String refundAmount, String transactionId, String saleMaskedPan, DatabaseHelper dbHelper, PaymentMethod paymentMethod, TransactionRegisterEntry saleRegisterEntry)
	{
		Parameters response = new Parameters();
		AuthResponse refundResponse = cardEaseXML.performRefundOnCardEaseReference(saleCardEaseReference, refundAmount, refundUserReference, transactionId, paymentMethod, getPaymentType(saleRegisterEntry));
		// Gateway error codes are copied into the response even when a result follows. A
		// description parameter is then added from the same codes.
		if ((refundResponse.getErrorCodes() != null) && (refundResponse.getErrorCodes().isEmpty() == false))
		{
			for (AbstractChipDnaMobileErrorCode errorCode : refundResponse.getErrorCodes())
			{
				response.addError(errorCode.getErrorString());
			}
			response = ChipDnaMobileUtils.addErrorDescriptionParameter(response, refundResponse.getErrorCodes());
		}

		// An empty online result means there is no usable reply. The method declines at once,
		// returns only any errors, and writes nothing to the register.
		if (refundResponse.getOnlineResultCode() == OnlineResult.Empty)
		{
			response.add("TRANSACTION_RESULT", "DECLINED");
			return response;
		}

		// A currency in the gateway reply overrides the one passed in, and it is used both in the
		// register entry and in the CURRENCY field.
		if (refundResponse.getCurrency() != null)
		{
			currency = refundResponse.getCurrency();
		}

		TransactionRegisterEntry linkedRefundRegisterEntry = new TransactionRegisterEntry();
		linkedRefundRegisterEntry.setAmount(refundAmount);
		linkedRefundRegisterEntry.setUserRef(refundUserReference);

		// Live mode takes precedence. Otherwise the dev redirect flag chooses DEV, and anything
		// else is recorded as STAGING.
		if (properties.isLiveMode()) linkedRefundRegisterEntry.setEnvironment("LIVE");
		else if (properties.redirectToDevEnabled()) linkedRefundRegisterEntry.setEnvironment("DEV");
		else linkedRefundRegisterEntry.setEnvironment("STAGING");

		linkedRefundRegisterEntry.setCurrency(currency);

		linkedRefundRegisterEntry.setTransactionType(TransactionTypeEnum.REFUND);
		linkedRefundRegisterEntry.setTerminalId(properties.getCardEaseTerminalId());
		linkedRefundRegisterEntry.setTransactionKey(properties.getCardEaseTransactionKey());
		linkedRefundRegisterEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
		// A reply that is neither approved nor declined, or one without a refund CardEase
		// reference, is recorded as Unknown and Declined. No transaction details are attached, so
		// no receipt or card fields are returned.
		if ((refundResponse.getOnlineResultCode() != OnlineResult.Approved && refundResponse.getOnlineResultCode() != OnlineResult.Declined) || refundResponse.getCardEaseReference() == null)
		{
			linkedRefundRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
			linkedRefundRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
			response.add("TRANSACTION_RESULT", "DECLINED");
		}
		else
		{
			String cardScheme = TransactionUtils.getCardSchemeForTransactionDetails(refundResponse, saleMaskedPan);
			ProcessTypeEnum processType = null;
			// The process type is copied from the local sale when known. Otherwise Cash and Cheque
			// map directly, and Card leaves it null.
			if (saleRegisterEntry != null && saleRegisterEntry.getTransactionDetails() != null)
			{
				processType = saleRegisterEntry.getTransactionDetails().getProcessType();
			}
			else
			{
				if (paymentMethod == PaymentMethod.Cash)
				{
					processType = ProcessTypeEnum.CASH;
				}
				else if (paymentMethod == PaymentMethod.Cheque)
				{
					processType = ProcessTypeEnum.CHEQUE;
				}
			}
			// Approved maps to Approved and Committed. A declined reply, the only other outcome
			// reaching this point, maps to Declined and UnCommitted.
			TransactionDetails refundDetails = new TransactionDetails(refundAmount, 0L, currency, refundResponse.getAuthCode(), refundResponse.getCardEaseReference(), refundResponse.getPAN(), refundResponse.getPAR(), cardScheme, TransactionUtils.convertDate(refundResponse.getDateTime()), refundResponse.getOnlineResultCode() == OnlineResult.Approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined, refundResponse.getOnlineResultCode() == OnlineResult.Approved ? TransactionStateEnum.Committed : TransactionStateEnum.UnCommitted, processType, TransactionTypeEnum.REFUND, null);

			refundDetails.setTerminalIdentifier(properties.getCardEaseTerminalId());
			// Uses the sale's masked PAN when the gateway returns none, so receipts and the scheme
			// lookup still have a PAN.
			refundDetails.setMaskPan(refundResponse.getPAN() != null ? refundResponse.getPAN() : saleMaskedPan);
			refundDetails.setTransactionId(refundResponse.getTransactionId());
			refundDetails.setPaymentType(getPaymentType(saleRegisterEntry));
			if (refundResponse.getCardHash() != null)
			{
				final CardHash cardHash = new CardHash(refundResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
				final List<CardHash> cardHashes = Arrays.asList(cardHash);
				refundDetails.setCardHashes(cardHashes);
			}
			if (refundResponse.cardReference != null)
			{
				refundDetails.setCardReference(refundResponse.cardReference);
			}

			linkedRefundRegisterEntry.setTransactionDetails(refundDetails);
			// A declined refund still gets details and receipts, but its register state stays
			// Unknown. Only an approval is recorded as Confirmed.
			if (refundResponse.getOnlineResultCode() == OnlineResult.Declined)
			{
				linkedRefundRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
				linkedRefundRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
				response.add("TRANSACTION_RESULT", "DECLINED");
			}
			else
			{
				linkedRefundRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
				linkedRefundRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved);
				response.add("TRANSACTION_RESULT", "APPROVED");

				// TRANSACTION_ID is added only for approvals that carry a non-empty id.
				if (refundResponse.getTransactionId() != null && refundResponse.getTransactionId().length() != 0) response.add("TRANSACTION_ID", refundResponse.getTransactionId());
			}
			// Receipt data are built for both approved and declined refunds. The merchant and
			// customer texts differ only in the flag passed.
			ReceiptData receiptData = new ReceiptData(refundDetails, true);
			response.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
			response.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
			response.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
			if (refundDetails.getAuthCode() != null) response.add("AUTH_CODE", refundDetails.getAuthCode());
			if (refundDetails.getCardHashes() != null && !refundDetails.getCardHashes().isEmpty())
			{
				response.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(refundDetails.getCardHashes()));
			}
			// The scheme id is derived from the masked PAN's leading digits. When no scheme
			// matches, no CARD_SCHEME_ID is sent.
			CardSchemeID cardSchemeID = CardSchemeID.cardSchemeIdForIin(refundDetails.getFullMaskPAN());
			if (cardSchemeID != null)
			{
				String cardSchemeIdString = String.valueOf(CardSchemeIdEnum.fromInt(cardSchemeID.getCardSchemeID()));
				if (cardSchemeIdString != null) response.add("CARD_SCHEME_ID", cardSchemeIdString);
			}
			if (refundDetails.getCardReference() != null) response.add("CARD_REFERENCE", refundDetails.getCardReference());
			if (refundDetails.getCardEaseReference() != null) response.add("CARD_EASE_REFERENCE", refundDetails.getCardEaseReference());
			if (refundDetails.getFullMaskPAN() != null) response.add("MASKED_PAN", refundDetails.getFullMaskPAN());
			// Only a non-empty date string adds the date together with the pattern it is formatted
			// in.
			if (refundDetails.getDateTime().length() > 0)
			{
				response.add("TRANSACTION_DATE_TIME", refundDetails.getDateTime());
				response.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
			}
			if (refundResponse.getPAR() != null)
			{
				response.add("PAR", refundResponse.getPAR());
			}
		}

		// These fields are added for every outcome past the empty-result check, including the
		// Unknown case without details.
		if (currency != null)
		{
			response.add("CURRENCY", currency.getCharCode());
		}
		if (refundUserReference != null)
		{
			response.add("USER_REFERENCE", refundUserReference);
		}
		response.add("TRANSACTION_TYPE", "REFUND");
		if (refundAmount != null)
		{
			response.add("AMOUNT", refundAmount);
		}
		String dateTimeUTC = TransactionUtils.getDateTimeUTC(refundResponse);
		if (dateTimeUTC != null)
		{
			response.add("TRANSACTION_DATE_TIME_UTC", dateTimeUTC);
		}

		// A failed register write adds an error to the response but leaves TRANSACTION_RESULT
		// unchanged. The caller may therefore receive an approved refund that was not recorded.
		try
		{
			dbHelper.addTransactionRegisterEntry(linkedRefundRegisterEntry);
		}
		catch (ChipDnaMobileException exc)
		{
			response.addError(exc.getChipDnaMobileErrorCode().getErrorString());
		}

		return response;
	}
}
