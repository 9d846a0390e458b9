/*
 * Adapts a cloud-commerce tap-to-pay SDK, reached through CloudCommerceWrapper, to the TapToMobile
 * contract: configuration, token refresh, transactions, abort and session clearing. A
 * CloudCommerceConfig is built from ChipDnaMobileProperties and a token, and it is stored only
 * after the SDK's prepare step succeeds without a forced upgrade. processTransaction reads
 * currency and country from that stored config, so beginConfiguration must succeed before any
 * payment. SDK callbacks become progress updates, user notifications and one onTransactionComplete
 * call, and SDK errors are mapped to this library's error codes. A canTerminateTransaction flag,
 * driven by card-entry updates, decides whether abortTransaction is allowed.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context
import com.tellalix.ICCTag
import timber.log.Timber
import java.util.Date
import java.util.Vector

/**
 * The wrapper can be injected through the internal constructor; the default builds a new
 * CloudCommerceWrapper.
 */
internal class CloudCommerceTapToMobile internal constructor(private val commerceWrapper: CloudCommerceWrapper = CloudCommerceWrapper()) : TapToMobile() {
    /**
     * Set only in onPrepareFinished when no upgrade is forced, and cleared by clearSession; while
     * null, isUpdateRequired returns true and processTransaction throws
     * TerminalConfigurationError.
     */
    private var currentConfig: CloudCommerceConfig? = null
    /**
     * True only between a CardEntryPrompted update and the next CardTapped update, a successful
     * abort, or the start of another transaction.
     */
    private var canTerminateTransaction: Boolean = false

    /**
     * The stored config is compared, through CloudCommerceConfig's equals, with one rebuilt from
     * the current properties and token. Any ConfigurationException from buildConfig propagates
     * instead of returning a value.
     */
    override fun isUpdateRequired(properties: ChipDnaMobileProperties, token: String): Boolean {
        val currentConfig = this.currentConfig
        return if (currentConfig == null) {
            true
        } else {
            val newConfig = buildConfig(properties, token)
            currentConfig != newConfig
        }
    }

    override fun beginConfiguration(context: Context, token: String, properties: ChipDnaMobileProperties) {
        // Built before prepareSDK, so invalid properties throw at once and the SDK is never
        // called. The same instance is captured and stored on success, so currentConfig matches
        // exactly what the SDK was prepared with.
        val newConfig = buildConfig(properties, token)
        commerceWrapper.prepareSDK(context, newConfig.token, newConfig.countryCode, newConfig.currencyCode, newConfig.categoryCode, object : ICloudCommercePrepareListener {
            override fun onPrepareFinished(sdkUpgradeResponse: SdkUpgradeResponse) {
                Timber.d("onPrepareFinished - $sdkUpgradeResponse")
                // A forced upgrade leaves currentConfig and isTokenRefreshed unchanged and reports
                // failure with ApplicationUpdateRequired.
                if (sdkUpgradeResponse.isForceUpgrade) {
                    onPrepareFinishedCallback?.invoke(false, ConfigurationErrorCode.ApplicationUpdateRequired.errorString)
                } else {
                    // Both are updated before the callback fires, so a listener that reacts to
                    // success already sees the new configuration.
                    isTokenRefreshed = true
                    currentConfig = newConfig
                    onPrepareFinishedCallback?.invoke(true, null)
                }
            }

            override fun onPrepareFailed(error: CloudCommerceError) {
                // Only the mapped errorString reaches the callback; the raw SDK error is logged
                // alongside it.
                val errorCode = error.toErrorCode().errorString
                Timber.w("onPrepareFailed - CloudCommerceError = $error, AbstractChipDnaMobileError = $errorCode")
                onPrepareFinishedCallback?.invoke(false, errorCode)
            }
        })
    }

    /**
     * Only the SDK session receives the new token; currentConfig keeps the token it was built
     * with.
     */
    override fun refreshToken(token: String) {
        commerceWrapper.refreshToken(token, object : ICloudCommerceRefreshTokenListener {
            override fun onRefreshSuccess() {
                Timber.d("onRefreshTokenSuccess")
                onRefreshTokenFinishedCallback?.invoke(true, null)
            }

            override fun onRefreshFailed(error: CloudCommerceError) {
                val errorCode = error.toErrorCode().errorString
                Timber.w("onRefreshTokenFailed - CloudCommerceError = $error, AbstractChipDnaMobileError = $errorCode")
                onRefreshTokenFinishedCallback?.invoke(false, errorCode)
            }
        })
    }

    @Throws(TransactionException::class)
    override fun processTransaction(amount: Long, tipAmount: Long, userReference: String, activity: Activity) {
        // Reset at the start so an abort cannot reach this transaction until the SDK prompts for a
        // card.
        canTerminateTransaction = false
        // Sent before the payment is built, so a missing configuration throws TransactionException
        // after StartingTransaction has already been reported.
        updateTransactionProgress(TransactionUpdate.StartingTransaction)
        // Each "?: throw" stops the call with TerminalConfigurationError before the wrapper runs
        // if no configuration has completed. Custom data defaults to an empty map when there are
        // no requestParameters.
        commerceWrapper.performTransaction(
            activity,
            CloudCommercePayment(
                amount,
                tipAmount,
                currentConfig?.currencyCode ?: throw TransactionException(TransactionErrorCode.TerminalConfigurationError),
                currentConfig?.currencyExponent ?: throw TransactionException(TransactionErrorCode.TerminalConfigurationError),
                currentConfig?.countryCode ?: throw TransactionException(TransactionErrorCode.TerminalConfigurationError),
                userReference,
                requestParameters?.toCloudCommerceCustomData() ?: emptyMap()
            ),
            object : ICloudCommerceTransactionListener {
                override fun onTransactionUpdate(transactionUpdate: TransactionUpdate) {
                    // The abort window opens when the card prompt appears and closes once a card
                    // is tapped; other updates leave the flag unchanged and are all forwarded.
                    if (transactionUpdate == TransactionUpdate.CardEntryPrompted) {
                        canTerminateTransaction = true
                    } else if (transactionUpdate == TransactionUpdate.CardTapped) {
                        canTerminateTransaction = false
                    }
                    updateTransactionProgress(transactionUpdate)
                }

                override fun onUserNotification(userNotification: UserNotification) {
                    sendUserNotification(userNotification)
                }

                override fun onTransactionError(error: CloudCommerceError) {
                    // SDK errors complete the transaction with no result or details and a single
                    // mapped error code.
                    Timber.w(error, "Tap to Mobile transaction error")
                    onTransactionComplete(null, null, mutableSetOf(error.toErrorCode()))
                }

                override fun onTransactionFinished(transactionResponse: TransactionResponse) {
                    notifyTransactionFinished(transactionResponse)
                }
            })
    }

    @Throws(PaymentDeviceException::class)
    override fun abortTransaction() {
        Timber.d("abortTransaction - canTerminateTransaction ? $canTerminateTransaction")
        // Outside the window an abort throws InvalidState. Inside it, the flag is cleared so a
        // second abort throws, and completion with MerchantTerminatedTransaction is reported here
        // directly.
        if (canTerminateTransaction) {
            commerceWrapper.abortTransaction()
            canTerminateTransaction = false
            onTransactionComplete(null, null, mutableSetOf(TransactionErrorCode.MerchantTerminatedTransaction))
        } else {
            throw PaymentDeviceException(PaymentDeviceErrorCode.InvalidState)
        }
    }

    override fun clearSession() {
        Timber.d("clearSession")
        // Clearing the config forces isUpdateRequired to true and makes processTransaction throw
        // until beginConfiguration succeeds again.
        currentConfig = null
        commerceWrapper.clearSession()
    }

    private fun notifyTransactionFinished(transactionResponse: TransactionResponse) {
        // One Date is shared so the details, the receipt and the result all carry the same date
        // and time.
        val transactionDate = Date()
        val transactionDetails = buildTransactionDetails(transactionResponse, transactionDate)
        val transactionResult = buildTransactionResult(transactionDetails, transactionDate, transactionResponse)
        onTransactionComplete(transactionResult, transactionDetails)
    }

    private fun buildTransactionDetails(transactionResponse: TransactionResponse, transactionDate: Date): TransactionDetails {
        // Any outcome other than exactly "APPROVED" counts as declined; approved maps to
        // Committed, everything else to UnCommitted.
        val transactionResult = if (transactionResponse.transactionOutcome == "APPROVED") TransactionResultEnum.Approved else TransactionResultEnum.Declined
        // The amount string from requestParameters fills both the amount and the total. The tip is
        // parsed to Long, and a missing or non-numeric value, such as "abc", gives 0.
        val totalAmount = requestParameters?.getValue("AMOUNT")
        val finalTransactionDetails = TransactionDetails(
            totalAmount,
            requestParameters?.getValue("TIP_AMOUNT")?.toLongOrNull() ?: 0,
            properties?.getCurrency(),
            transactionResponse.authorizationCode,
            transactionResponse.externalReferenceId,
            transactionResponse.maskedCardNumber,
            transactionResponse.primaryAccountReference,
            transactionResponse.applicationPreferredName,
            TransactionUtils.formatDate(transactionDate),
            transactionResult,
            if (transactionResult == TransactionResultEnum.Approved) TransactionStateEnum.Committed else TransactionStateEnum.UnCommitted,
            ProcessTypeEnum.CONTACTLESS,
            TransactionTypeEnum.SALE,
            totalAmount,
        )
        finalTransactionDetails.apply {
            setTransactionId(transactionResponse.transactionId)
            setPurchaseLevel2Data(null)
            setPaymentType(PaymentType.TAP_TO_MOBILE)
            setCardReference(transactionResponse.cardReference)
            setCustomerVaultId(transactionResponse.customerVaultId)
            setApplicationIdentifier(transactionResponse.applicationIdentifier)
            setCardSchemeAccountType(transactionResponse.cardSchemeAccountType)
            setUserReference(requestParameters?.getValue("USER_REFERENCE"))
            setPanSequenceNumber(transactionResponse.issueNumber)
            // EMV tags: TVR, issuer application data, application cryptogram, ATC
            val iccTags = Vector<ICCTag>()
            // Each tag is added only when its response field is non-null, so the vector can be
            // empty; the order stays as listed.
            transactionResponse.terminalVerificationResults?.let { iccTags.add(ICCTag("0x95", it)) }
            transactionResponse.issuerApplicationData?.let { iccTags.add(ICCTag("0x9F10", it)) }
            transactionResponse.applicationCryptogram?.let { iccTags.add(ICCTag("0x9F26", it)) }
            transactionResponse.applicationTransactionCounter?.let { iccTags.add(ICCTag("0x9F36", it)) }
            iccTags.forEach { addTag(it) }
            // Only these two cvmAction values mark a verification method; any other value leaves
            // both unmarked.
            if (transactionResponse.cvmAction == "CDCVM") setConsumerDeviceVerificationCarriedOut(true)
            if (transactionResponse.cvmAction == "ONLINE_PIN") markPinVerified()
        }
        return finalTransactionDetails
    }

    private fun buildTransactionResult(transactionDetails: TransactionDetails, transactionDate: Date, transactionResponse: TransactionResponse): StandaloneTransactionResult {
        // A CardHash is created only when the response supplies a hash, and is otherwise passed as
        // null.
        val cardHash = transactionResponse.cardHash?.let { CardHash(it, CardHash.Scope.Platform, CardHash.Source.Platform) }
        // The receipt is built from the finished details, so every setter in
        // buildTransactionDetails must already have run.
        val receiptData = ReceiptData.getReceiptData(transactionDetails)
        return StandaloneTransactionResult(
            transactionDetails.getResult(),
            transactionDetails.getState(),
            transactionResponse.authorizationCode,
            TransactionTypeEnum.SALE,
            transactionResponse.externalReferenceId,
            transactionDetails.getMaskedPan(),
            transactionResponse.primaryAccountReference,
            transactionDetails.getAmount(),
            transactionResponse.authorizedAmount,
            TransactionUtils.formatDate(transactionDate),
            TransactionUtils.formatDateToUtc(transactionDate),
            receiptData,
            cardHash,
            transactionResponse.cardReference,
            transactionDetails.getCurrency(),
            null
        ).apply {
            setTransactionId(transactionDetails.getTransactionId())
            setUserReference((requestParameters?.getValue("USER_REFERENCE")))
            // The scheme id string is parsed to Int first; null or non-numeric text, such as
            // "12x", leaves the scheme id null.
            setCardSchemeId(transactionResponse.cardSchemeId?.toIntOrNull()?.let { CardSchemeIdEnum.fromInt(it) })
            setAcquirerResponseCode(transactionResponse.authorizationResponseCode)
        }
    }

    /**
     * All four values are required; the first one that cannot be derived throws
     * ConfigurationException, and the exponent comes from the configured currency.
     */
    private fun buildConfig(properties: ChipDnaMobileProperties, token: String): CloudCommerceConfig {
        val countryCode = resolveCountryCode(properties) ?: throw ConfigurationException(ConfigurationErrorCode.CountryCodeFormatError)
        val currencyCode = buildRequestBody(properties) ?: throw ConfigurationException(ConfigurationErrorCode.CurrencyFormatError)
        val categoryCode = resolveCategoryCode(properties) ?: throw ConfigurationException(ConfigurationErrorCode.CurrencyFormatError)
        val currencyExponent = properties.getCurrency()?.exponent ?: throw ConfigurationException(ConfigurationErrorCode.CurrencyFormatError)
        return CloudCommerceConfig(token, countryCode, currencyCode, currencyExponent, categoryCode)
    }

    /**
     * The when has no else branch, so it compiles only while every CloudCommerceError subtype is
     * listed, and adding a subtype forces a mapping here. Network failures such as timeouts and
     * lost connectivity all collapse into ServerCommunicationError.
     */
    private fun CloudCommerceError.toErrorCode(): AbstractChipDnaMobileErrorCode = when (this) {
        is CloudCommerceError.AuthenticationError,
        is CloudCommerceError.NoInternetConnection,
        is CloudCommerceError.ServiceUnavailable,
        is CloudCommerceError.GatewayTimeout,
        is CloudCommerceError.PartnerCommunicationError -> TransactionErrorCode.ServerCommunicationError

        is CloudCommerceError.InvalidPin -> TransactionErrorCode.PINError
        is CloudCommerceError.TransactionCanceled -> TransactionErrorCode.MerchantTerminatedTransaction
        is CloudCommerceError.TryAgain -> TransactionErrorCode.ChipReadFailure
        is CloudCommerceError.UseOtherCard -> TransactionErrorCode.InvalidCardResponseError

        is CloudCommerceError.AccessDenied -> ChipDnaMobileErrorCode.AccessDenied
        is CloudCommerceError.GpsDisabled -> ChipDnaMobileErrorCode.LocationServiceNotEnabled
        is CloudCommerceError.LocationPermissionNotGranted -> ChipDnaMobileErrorCode.LocationPermissionsNotGranted
        is CloudCommerceError.NoGpsSignal -> ChipDnaMobileErrorCode.NoLocationFound
        is CloudCommerceError.CountryNotAllowed -> ChipDnaMobileErrorCode.CurrentCountryNotAllowed
        is CloudCommerceError.TerminalProfileNotFound,
        is CloudCommerceError.InvalidProductType -> TransactionErrorCode.TerminalConfigurationError

        is CloudCommerceError.AppAttestationFailed -> ConfigurationErrorCode.AttestationFailed
        is CloudCommerceError.DeviceAttestationFailed -> ConfigurationErrorCode.DeviceAttestationFailed
        is CloudCommerceError.DeveloperModeOrUSBDebuggingEnabled -> ConfigurationErrorCode.DeveloperModeOrUSBDebuggingEnabled
        is CloudCommerceError.DeveloperOptionsEnabled -> ConfigurationErrorCode.DeveloperOptionsEnabled
        is CloudCommerceError.CustomROMDetected -> ConfigurationErrorCode.CustomROMDetected
        is CloudCommerceError.RootedDeviceFound -> ConfigurationErrorCode.DeviceRooted
        is CloudCommerceError.EmulatorDetected -> ConfigurationErrorCode.EmulatorDetected
        is CloudCommerceError.NoPatternOrPinSet -> ConfigurationErrorCode.NoPatternOrPinSet
        is CloudCommerceError.USBCableConnectedOrBluetoothEnabled -> ConfigurationErrorCode.USBCableConnectedOrBluetoothEnabled
        is CloudCommerceError.ShowTouchesEnabled -> ConfigurationErrorCode.ShowTouchesEnabled
        is CloudCommerceError.NfcDisabled -> ConfigurationErrorCode.NfcDisabled
        is CloudCommerceError.CameraUsed -> ConfigurationErrorCode.CameraUsed
        is CloudCommerceError.MicrophoneUsed -> ConfigurationErrorCode.MicrophoneUsed
        is CloudCommerceError.NotCurrentDate -> ConfigurationErrorCode.NotCurrentDate

        is CloudCommerceError.CardNotRemovedTimeout -> TransactionErrorCode.TimeOutError
        is CloudCommerceError.InternalServerError -> ChipDnaMobileErrorCode.ServerError
        is CloudCommerceError.BadGateway -> ChipDnaMobileErrorCode.GatewayGeneralError
        is CloudCommerceError.BadRequest -> ChipDnaMobileErrorCode.UnsuccessfulHttpRequest
        is CloudCommerceError.GenericError -> ChipDnaMobileErrorCode.GeneralError
    }

    /**
     * Normalises the currency code to exactly four characters. Null or empty gives null, four
     * characters pass through, shorter codes are left-padded with '0' (for example "12" becomes
     * "0012"), and longer codes give null.
     */
    private fun buildRequestBody(properties: ChipDnaMobileProperties): String? {
        val currencyCode = properties.getCurrency()?.numericCode ?: return null
        if (currencyCode.isEmpty()) {
            return null
        } else if (currencyCode.length == 4) {
            return currencyCode
        }
        return when {
            currencyCode.length < 4 -> {
                currencyCode.padStart(4, '0')
            }

            else -> return null
        }
    }

    /**
     * An explicit countryCode wins; otherwise it is derived from country(), and null from both
     * makes buildConfig throw CountryCodeFormatError.
     */
    private fun resolveCountryCode(properties: ChipDnaMobileProperties) = properties.getCountryCode() ?: ChipDnaMobileUtils.toCountryCode(properties.getTerminalCountryAlpha2Code())

    private fun resolveCategoryCode(properties: ChipDnaMobileProperties): String? {
        val accounts = properties.getMerchantAccounts() ?: return null
        // The emptiness check runs before indexing, so reading element 0 cannot fail on an empty
        // list; only the first merchant account is ever used.
        if (accounts.merchantAccounts.isEmpty()) {
            return null
        }
        val merchantAccount = accounts.merchantAccounts[0] ?: return null
        val merchantDetails = merchantAccount.getMerchantDetails() ?: return null
        // Any missing link in the chain from configuration to category code returns null, which
        // makes buildConfig throw.
        val mccCode = merchantDetails.getMerchantCategoryCode() ?: return null
        val mccPart = ChipDnaMobileUtils.padLeft(mccCode, '0', 4)
        // An all-zero category code falls back to a fixed default
        return when (mccPart.equals("0000")) {
            true -> "5399"
            false -> mccPart
        }
    }
}
