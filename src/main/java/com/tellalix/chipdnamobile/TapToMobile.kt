/*
 * Runs a card-present sale on the phone in a fixed order. configure stores the merchant properties
 * and, if a JWT is already held, starts the subclass's configuration. startTransaction validates
 * the request, refreshes the JWT on a background coroutine when needed, and then asks the listener
 * for an Activity. setActivity works out the total and hands off to the subclass's
 * processTransaction, which reports back through onTransactionComplete to store a register entry
 * and emit the result. Request parameters and properties are held between these calls and released
 * on completion or termination. Every host-facing event goes through the ChipDnaMobile listener
 * and is dropped when that is not initialized.
 */
package com.tellalix.chipdnamobile

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Base class for Tap to Mobile implementations
 *
 * @property properties Config properties for the request
 * @property requestParameters request parameters
 * @property isTransactionInProgress Returns true if a transaction is in progress
 * @property onPrepareFinishedCallback Invoked when configuration has finished
 */
internal abstract class TapToMobile internal constructor() {

    /**
     * Set by configure and set to null by dispose, so after dispose nothing is left to call back.
     */
    open var onPrepareFinishedCallback: ((Boolean, String?) -> Unit)? = null

    /**
     * Becomes true only after setActivity has passed all of its checks, and false again at the
     * start of onTransactionComplete or when processTransaction throws; the host can only read it.
     */
    var isTransactionInProgress: Boolean = false
        private set

    //region temporary state stored from request
    protected var requestParameters: Parameters? = null
    /**
     * Also read inside onTransactionComplete to pick the environment and the terminal and merchant
     * IDs, so it must still be set when that method builds the register entry.
     */
    protected var properties: ChipDnaMobileProperties? = null
    //endregion

    protected var isTokenRefreshed: Boolean = false
    /**
     * Guards setActivity: continueTransaction sets it to true, and it goes back to false once
     * setActivity commits to processing or terminateTransaction runs, so an Activity supplied out
     * of order is rejected.
     */
    private var awaitingActivity: Boolean = false

    /**
     * A null token counts as both expired and needing an update, so isJwtExpired and
     * isUpdateRequired return true until updateJwt succeeds.
     */
    private var jwtToken: JwtToken? = null

    /**
     * Created lazily by the first updateJwt call and then reused for later refreshes.
     */
    private var jwtClient: JwtClient? = null

    private val transactionRegister = DatabaseHelper.fetch()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; dispose cancels this
     * scope, so coroutines launched on it afterwards are cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Returns true if there is no token or the configuration needs updating */
    fun isUpdateRequired(properties: ChipDnaMobileProperties): Boolean {
        // With no token the subclass check is skipped and the result is true; otherwise the
        // subclass compares the properties against the current token string.
        val isRequired = jwtToken?.let {
            isUpdateRequired(properties, it.tokenString)
        } ?: true

        Timber.d("isUpdateRequired ? $isRequired")
        return isRequired
    }

    /**
     * Prepares the Tap to mobile request with the given set of properties
     * @param properties The MerchantProperties
     * @param onPrepareFinishedCallback The callback will be invoked with a success flag and a message when the configuration has finished
     */
    open fun configure(
        context: Context,
        properties: ChipDnaMobileProperties,
        onPrepareFinishedCallback: (Boolean, String?) -> Unit,
    ) {
        // With no token held, this only records the properties and callback: no configuration
        // starts and the callback is not invoked here.
        Timber.d("configure")

        this.properties = properties
        this.onPrepareFinishedCallback = onPrepareFinishedCallback

        // The listener gets an UPDATING message before the subclass starts configuring with the
        // current token string.
        jwtToken?.let {
            sendConfigurationUpdate("UPDATING_TAP_TO_MOBILE_CONFIGURATION")
            beginConfiguration(context, it.tokenString, properties)
        }
    }

    /** Starts a transaction with the given set of parameters
     * @param request Request parameters
     * @param properties The MerchantProperties
     */
    @Throws(ConfigurationException::class, TransactionException::class)
    fun startTransaction(
        request: Parameters?,
        properties: ChipDnaMobileProperties?,
    ) {
        // The checks run in a fixed order and the first failure throws, so a request with several
        // faults reports only the earliest one.
        if (request == null || properties == null) {
            throw TransactionException(TransactionErrorCode.InvalidData)
        }
        val autoConfirm = request.getValue("AUTO_CONFIRM")

        // Only the exact string "False" is rejected; a missing AUTO_CONFIRM passes.
        if (autoConfirm == "False") {
            Timber.i("Auto Confirm is ignored, this is always set to true for Tap to mobile transactions")
            throw TransactionException(TransactionErrorCode.AutoConfirmRequired)
        }
        val transactionType = request.getValue("TRANSACTION_TYPE")

        // A missing TRANSACTION_TYPE also fails here, because null is not equal to "SALE".
        if (transactionType != "SALE") {
            Timber.i("Only sale transaction type is supported")
            throw TransactionException(TransactionErrorCode.TransactionTypeNotSupported)
        }

        // At this point only presence is checked; whether the value is numeric is checked later,
        // at the toLongOrNull step.
        request.getValue("AMOUNT")
            ?: throw TransactionException(TransactionErrorCode.AmountMissing)

        // Only checks that the merchant properties contain a currency; the value itself is not
        // used here.
        properties.getCurrency()
            ?: throw ConfigurationException(ConfigurationErrorCode.CurrencyNotFound)

        // Any TIPPING_TYPE value that is present rejects the request: the three named types map to
        // configuration errors and every other value maps to TippingTypeInvalid. Only an absent
        // key passes.
        request.getValue("TIPPING_TYPE")?.let { tippingType ->
            when (tippingType) {
                "END_OF_DAY" -> throw ConfigurationException(ConfigurationErrorCode.EndOfDayTippingNotSupported)
                "BOTH" -> throw ConfigurationException(ConfigurationErrorCode.GratuityNotSupported)
                "ON_DEVICE_TIPPING" -> throw ConfigurationException(ConfigurationErrorCode.OnDeviceTippingNotSupported)
                else -> throw TransactionException(TransactionErrorCode.TippingTypeInvalid)
            }
        }

        if (request.getValue("PAN_KEY_ENTRY") == "True") {
            throw ConfigurationException(ConfigurationErrorCode.PANKeyEntryTransactionsNotSupported)
        }

        if (request.getValue("DELAY_ONLINE_PROCESSING") == "True") {
            throw TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported)
        }

        // Supplying either dynamic-tipping key, with any value, is enough to reject the request.
        if (request.getValue("DYNAMIC_TIPPING_AMOUNTS") != null || request.getValue(
                "DYNAMIC_TIPPING_PERCENTAGES"
            ) != null
        ) {
            throw TransactionException(TransactionErrorCode.DynamicTippingNotSupported)
        }
        // The !! cannot fail, because a null AMOUNT already threw above. Amounts must be whole
        // numbers in string form: "1250" passes, while "12.50" gives null and throws
        // AmountInvalid.
        val rawAmount = request.getValue("AMOUNT")!!
        rawAmount.toLongOrNull()
            ?: throw TransactionException(TransactionErrorCode.AmountInvalid)

        // validate credential on file ReasonType
        validateCredentialOnFile(request)

        // validate tip amount
        val rawTipAmount = request.getValue("TIP_AMOUNT")
        // A null or empty TIP_AMOUNT skips tip validation. A non-empty one needs tipping enabled
        // for the merchant and must parse as a Long, so "150" passes and "1.50" throws
        // TipAmountInvalid.
        if (!rawTipAmount.isNullOrEmpty()) {
            if (!properties.isTippingEnabled()) {
                throw ConfigurationException(ConfigurationErrorCode.MerchantTippingNotSupported)
            }
            rawTipAmount.toLongOrNull()
                ?: throw TransactionException(TransactionErrorCode.TipAmountInvalid)
        }

        // Initialization is checked only after request validation, so an invalid request reports
        // its own error even when the SDK is not initialized.
        if (!ChipDnaMobile.isInitialized()) {
            throw ConfigurationException(ConfigurationErrorCode.InitializationRequired)
        }

        // Passing false keeps the expiry check from emitting a CHECKING configuration update.
        val isJwtExpired = isJwtExpired(false)

        // If the token has expired or isTokenRefreshed is false, the work moves to the IO scope
        // and this method returns before the activity request goes out; exceptions thrown there do
        // not reach this method's caller.
        if (isJwtExpired || !isTokenRefreshed) {
            scope.launch(Dispatchers.IO) {
                try {
                    if (isJwtExpired) {
                        // updateJwt blocks its thread until the token request returns, so
                        // continueTransaction runs only after the new token is stored.
                        updateJwt(properties)
                    }
                    continueTransaction(properties, request)
                } catch (e: Exception) {
                    sendTransactionError(TransactionException(TransactionErrorCode.TransactionAbortedError))
                }
            }
        } else {
            // With a valid, refreshed token, the activity request is sent synchronously on the
            // caller's thread.
            continueTransaction(properties, request)
        }
    }

    @Throws(TransactionException::class)
    private fun validateCredentialOnFile(request: Parameters) {
        // The reason is validated only when CREDENTIAL_ON_FILE_FIRST_STORE is exactly "True";
        // otherwise CREDENTIAL_ON_FILE_REASON is ignored.
        val isCOFReason = "True" == request.getValue("CREDENTIAL_ON_FILE_FIRST_STORE")
        if (isCOFReason) {
            val cofReason = request.getValue("CREDENTIAL_ON_FILE_REASON")
            TransactionUtils.getFirstStoreCredentialOnFile(cofReason)
        }
    }

    /**
     * Saves the validated request for setActivity, arms awaitingActivity and then asks the host
     * for an Activity. Arming before notifying lets the host call setActivity straight from the
     * listener callback.
     */
    private fun continueTransaction(properties: ChipDnaMobileProperties, request: Parameters) {
        this.properties = properties
        this.requestParameters = request
        awaitingActivity = true
        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(ListenerCallback(ListenerCallback.CallbackType.RequestActivity, null))
        }
    }

    /**
     * Sets the activity against which the transaction will execute.
     *
     * This must be executed once configuration has completed in order for processing to start.
     *
     * @param activity The activity
     */
    @Throws(ConfigurationException::class)
    fun setActivity(activity: Activity?) {
        Timber.d("setActivity")

        // The checks before the try block throw to the caller; failures after it are reported
        // through the listener as a TransactionResult error instead.
        if (!awaitingActivity) {
            throw PaymentDeviceException(PaymentDeviceErrorCode.InvalidState)
        }

        if (!ChipDnaMobile.isInitialized()) {
            throw ConfigurationException(ConfigurationErrorCode.InitializationRequired)
        }

        // An Activity that is finishing or destroyed is rejected just like a null one.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            throw ConfigurationException(ConfigurationErrorCode.InvalidActivity)
        }

        try {
            // The amount is parsed again here because requestParameters may have been replaced or
            // cleared since startTransaction validated it.
            val request = requestParameters ?: throw TransactionException(TransactionErrorCode.InvalidData)
            val rawAmount = request.getValue("AMOUNT") ?: throw TransactionException(TransactionErrorCode.AmountMissing)
            rawAmount.toLongOrNull() ?: throw TransactionException(TransactionErrorCode.AmountInvalid)

            // A missing tip defaults to "0", so tipAmount becomes 0 and the total is built from
            // the purchase amount alone.
            val rawTipAmount = request.getValue("TIP_AMOUNT")?.takeIf { it.isNotEmpty() } ?: "0"
            val tipAmount = rawTipAmount.toLongOrNull() ?: throw TransactionException(TransactionErrorCode.TipAmountInvalid)

            // Compose total amount from purchase amount and tip amount
            val composedAmount = TransactionUtils.getTotalAmountMinor(rawAmount, tipAmount)

            // The composed total must also parse as a Long before it is passed on as the
            // transaction amount.
            val amount = composedAmount.toLongOrNull() ?: throw TransactionException(TransactionErrorCode.AmountInvalid)
            // A USER_REFERENCE is required here even though startTransaction does not check for
            // it.
            val userReference = request.getValue("USER_REFERENCE") ?: throw TransactionException(TransactionErrorCode.UserReferenceMissing)

            // State changes only after every check has passed, so a failed attempt leaves
            // awaitingActivity set and lets the host retry with another Activity.
            this.awaitingActivity = false
            isTransactionInProgress = true

            processTransaction(amount, tipAmount, userReference, activity)
        } catch (e: TransactionException) {
            // A TransactionException, including one from processTransaction, is reported with its
            // own error code; any other exception becomes TransactionAbortedError.
            releaseFailedTransaction()
            sendTransactionError(e)
        } catch (e: Exception) {
            releaseFailedTransaction()
            sendTransactionError(TransactionException(TransactionErrorCode.TransactionAbortedError))
        }
    }

    private fun releaseFailedTransaction() {
        if (!awaitingActivity) {
            isTransactionInProgress = false
            requestParameters = null
            properties = null
        }
    }

    @Throws(ChipDnaMobileException::class)
    fun updateJwt(properties: ChipDnaMobileProperties) {
        // runBlocking makes the caller wait for the token request on an IO thread, so jwtToken is
        // set before this returns, or the exception from building the request or sending it
        // propagates.
        runBlocking(Dispatchers.IO) {
            Timber.i("TapToMobile update JWT - started")
            if (jwtClient == null) {
                jwtClient = JwtClient()
            }
            jwtClient?.let { client ->
                jwtToken = client.sendFormURLEncodedRequest(buildRequestBody(properties), properties.getTokenUrl())
                Timber.i("TapToMobile updated JWT token")
            }
        }
    }

    /** Returns true if token is expired */
    fun isJwtExpired(sendConfigurationUpdate: Boolean): Boolean {
        // The CHECKING message is sent only when asked for; startTransaction passes false.
        if (sendConfigurationUpdate)
            this.sendConfigurationUpdate("CHECKING_TAP_TO_MOBILE_CONFIGURATION")

        // A missing token counts as expired.
        val isExpired = jwtToken?.isExpired() ?: true
        Timber.d("isJwtExpired ? $isExpired")
        return isExpired
    }

    /**
     * Terminates the transaction processing.
     */
    @Throws(PaymentDeviceException::class)
    fun terminateTransaction() {
        Timber.d("terminateTransaction")

        // abortTransaction runs first; if it throws, the properties, request and awaitingActivity
        // flag below stay as they were.
        abortTransaction()

        properties = null
        requestParameters = null
        awaitingActivity = false
    }

    /** Disposes the class */
    fun dispose() {
        Timber.d("dispose")

        // Drops the token and callback so a later configure or transaction starts without
        // credentials, then cancels pending coroutines before the subclass clears its own session.
        properties = null
        onPrepareFinishedCallback = null
        jwtToken = null

        scope.cancel()

        clearSession()
    }

    @VisibleForTesting
    internal fun refreshJwtToken(onRefreshTokenFinishedCallback: (Boolean, String?) -> Unit) {
        // The callback is stored even when there is no token, in which case refreshToken is not
        // called and the callback is not invoked here.
        this.onRefreshTokenFinishedCallback = onRefreshTokenFinishedCallback
        jwtToken?.let { refreshToken(it.tokenString) }
    }

    @Throws(ChipDnaMobileException::class)
    private fun buildRequestBody(properties: ChipDnaMobileProperties): Map<String, String> {
        // A non-empty override takes precedence. For example, an override of "" falls back to
        // getProviderClientId, and if that is also null or empty the call throws ClientIdMissing.
        val clientIdOverride = properties.getClientIdOverride()
        val providerClientId = if (clientIdOverride.isNullOrEmpty())
            properties.getProviderClientId()
        else {
            Timber.d("Will use Client ID override")
            clientIdOverride
        }
        if (providerClientId.isNullOrEmpty()) {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.ClientIdMissing)
        }

        // The secret follows the same rule as the client ID: a non-empty override wins, otherwise
        // the provider secret is used, and an empty result throws ClientSecretMissing.
        val clientSecretOverride = properties.getClientSecretOverride()
        val providerClientSecret = if (clientSecretOverride.isNullOrEmpty())
            properties.getProviderClientSecret()
        else {
            Timber.d("Will use Client secret override")
            clientSecretOverride
        }
        if (providerClientSecret.isNullOrEmpty()) {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.ClientSecretMissing)
        }
        // These remaining values are passed through unchecked, together with the resolved provider
        // credentials, to build the form fields for the token request.
        val cloudCommerceUrl = properties.getTapToMobileServerUrl()
        val clientId = properties.getClientIdOverride()
        val clientSecret = properties.getClientSecretOverride()
        val countryCode = properties.getCountryCode()
        return JwtUtils.createRequestBodyMap(
            cloudCommerceUrl,
            clientId,
            providerClientId,
            providerClientSecret,
            clientSecret,
            countryCode
        )
    }

    /**
     * Returns silently when the SDK is not initialized, so configuration messages sent before
     * initialization are lost.
     */
    private fun sendConfigurationUpdate(message: String) {
        if (!ChipDnaMobile.isInitialized()) {
            return
        }
        val parameters = Parameters()
        parameters.add("CONFIGURATION_UPDATE", message)
        ChipDnaMobile.getInstance().notifyListener(ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate, parameters))
    }

    /**
     * Sends the update's value under TRANSACTION_UPDATE as a ProcessUpdate callback, but only when
     * ChipDnaMobile is initialized.
     */
    protected fun updateTransactionProgress(update: TransactionUpdate) {
        if (ChipDnaMobile.isInitialized()) {
            val parameters = Parameters()
            parameters.add("TRANSACTION_UPDATE", update.value)
            ChipDnaMobile.getInstance().notifyListener(ListenerCallback(ListenerCallback.CallbackType.ProcessUpdate, parameters))
        }
    }

    /**
     * RESPONSE_REQUIRED is always "False", so these notifications are informational and the host
     * is not expected to reply.
     */
    protected fun sendUserNotification(notification: UserNotification) {
        if (ChipDnaMobile.isInitialized()) {
            val parameters = Parameters()
            parameters.add("RESPONSE_REQUIRED", "False")
            parameters.add("USER_NOTIFICATION", notification.value)
            ChipDnaMobile.getInstance().notifyListener(ListenerCallback(ListenerCallback.CallbackType.UserNotification, parameters))
        }
    }

    /**
     * Persist register entry
     *
     * @param transactionErrors A set of errors
     */
    protected fun onTransactionComplete(
        standaloneTransactionResult: StandaloneTransactionResult?,
        transactionDetails: TransactionDetails?,
        transactionErrors: MutableSet<AbstractChipDnaMobileErrorCode> = mutableSetOf(),
    ) {
        // transactionErrors defaults to a new empty set on each call, so errors do not carry over
        // between transactions.
        Timber.i("~transaction complete, state: ${transactionDetails?.getState()}")
        // The in-progress flag clears before any reporting, so it is already false when the
        // listener receives the result.
        isTransactionInProgress = false

        // With a null result, only the error entries are added, so the host receives a
        // TransactionResult holding just errors.
        val parameters = Parameters()

        // Transaction complete
        standaloneTransactionResult?.let { transactionResult ->
            val entry = TransactionRegisterEntry().apply {
                setUserRef(transactionResult.getUserReference())
                setReference(transactionDetails?.getCardEaseReference())
                // A missing amount is recorded as "0" in the register entry.
                setAmount(transactionDetails?.getAmount()?.toString() ?: "0")
                setDateTime(OfflineUtils.convertDateToSdkDateString(Date()))

                // Live takes precedence over dev, and null properties fall through to STAGING.
                val environment = when {
                    properties?.isLiveMode() == true -> "LIVE"
                    properties?.redirectToDevEnabled() == true -> "DEV"
                    else -> "STAGING"
                }
                setEnvironment(environment)
                setCurrency(transactionResult.getTransactionCurrency())
                setTransactionType(TransactionRegisterEntry.TransactionType.Sale)
                setCompletionDetails(buildCompletionDetails(transactionDetails))

                setTerminalId(properties?.getTapToMobileTerminalId())
                setMerchantId(properties?.getMerchantId())

                // The card hash and card reference are copied onto transactionDetails before it is
                // attached, so the stored entry carries them.
                transactionDetails?.setCardHashes(transactionResult.getCardHash()?.let { listOf(it) })
                transactionDetails?.setCardReference(transactionResult.getCardReference())
                setTransactionDetails(transactionDetails)
            }

            // Only Approved and Declined set a result on the register entry; any other value sends
            // an empty TRANSACTION_RESULT and leaves the entry's result unset.
            val transactionResultString = when (transactionResult.transactionResult()) {
                TransactionResultEnum.Approved -> {
                    entry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved)
                    "APPROVED"
                }
                TransactionResultEnum.Declined -> {
                    entry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined)
                    "DECLINED"
                }
                else -> {
                    ""
                }
            }
            parameters.add("TRANSACTION_RESULT", transactionResultString)

            // Committed maps to Confirmed, UnCommitted to Authorised and Void to Voided in the
            // register; any other state sends an empty TRANSACTION_STATE.
            val transactionStateString = when (transactionResult.state()) {
                TransactionStateEnum.Committed -> {
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed)
                    "COMMITTED"
                }
                TransactionStateEnum.UnCommitted -> {
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Authorised)
                    "UNCOMMITTED"
                }
                TransactionStateEnum.Void -> {
                    entry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided)
                    "VOIDED"
                }
                else -> {
                    ""
                }
            }
            parameters.add("TRANSACTION_STATE", transactionStateString)

            // Optional fields from here on are added only when non-null and, for strings,
            // non-empty, so the host should treat any of them as possibly absent.
            transactionResult.authCode()?.let { authCode ->
                if (authCode.isNotEmpty()) {
                    parameters.add("AUTH_CODE", authCode)
                }
            }

            parameters.add("TRANSACTION_TYPE", "SALE")

            transactionResult.cardEaseReference()?.let { cardEaseReference ->
                if (cardEaseReference.isNotEmpty()) {
                    parameters.add("CARD_EASE_REFERENCE", cardEaseReference)
                }
            }

            transactionResult.maskPan()?.let { maskedPanString ->
                if (maskedPanString.isNotEmpty()) {
                    parameters.add("MASKED_PAN", maskedPanString)
                }
            }

            transactionResult.par()?.let { parString ->
                if (parString.isNotEmpty()) {
                    parameters.add("PAR", parString)
                }
            }

            transactionResult.getCardHolderFirstName()?.let { firstName ->
                if (firstName.isNotEmpty()) {
                    parameters.add("CARD_HOLDER_FIRST_NAME", firstName)
                }
            }

            transactionResult.getCardHolderLastName()?.let { lastName ->
                if (lastName.isNotEmpty()) {
                    parameters.add("CARD_HOLDER_LAST_NAME", lastName)
                }
            }

            // AMOUNT is added from the result without a null or empty check, unlike the optional
            // fields around it.
            parameters.add("AMOUNT", transactionResult.amount())

            transactionResult.dateTime()?.let { dateAndTimeString ->
                if (dateAndTimeString.isNotEmpty()) {
                    // DATE_TIME_FORMAT goes out whenever either timestamp is present, describing
                    // the format of both.
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss")
                    parameters.add("TRANSACTION_DATE_TIME", dateAndTimeString)
                }
            }

            transactionResult.dateTimeUTC()?.let { dateAndTimeString ->
                if (dateAndTimeString.isNotEmpty()) {
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss")
                    parameters.add("TRANSACTION_DATE_TIME_UTC", dateAndTimeString)
                }
            }

            val receiptBuilder = ReceiptData.getReceiptData(transactionDetails)
            val receiptData = receiptBuilder.getAllFields()
            // Receipt fields are added only when the builder produced receipt data; the serialized
            // map and both preformatted receipts then come from the same builder.
            if (receiptData.isNotEmpty()) {
                parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptBuilder.getAllFields()))
                parameters.add("PREFORMATTED_MERCHANT_RECEIPT", receiptBuilder.getPreformattedReceiptText(true))
                parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptBuilder.getPreformattedReceiptText(false))
            }

            transactionDetails?.let {
                it.getTransactionId()?.let { transactionId ->
                    if (transactionId.isNotEmpty()) {
                        parameters.add("TRANSACTION_ID", transactionId)
                    }
                }
            }

            transactionResult.getCardHash()?.let { hash ->
                if (!hash.value.isNullOrEmpty()) {
                    parameters.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(listOf(transactionResult.getCardHash())))
                }
            }

            transactionResult.getCardReference()?.let {
                if(it.isNotEmpty()) {
                    parameters.add("CARD_REFERENCE", it)
                }
            }

            transactionDetails?.let {
                it.getCustomerVaultId()?.let { customerVaultId ->
                    if (customerVaultId.isNotEmpty()) {
                        parameters.add("CUSTOMER_VAULT_ID", customerVaultId)
                    }
                }
            }

            transactionResult.getUserReference()?.let { referenceString ->
                if (referenceString.isNotEmpty()) {
                    parameters.add("USER_REFERENCE", referenceString)
                }
            }

            // CURRENCY is left out for account-verification results even when a currency is
            // present.
            transactionResult.getTransactionCurrency()?.let { currency ->
                if (transactionResult.transactionType() != TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                    parameters.add("CURRENCY", currency.charCode)
                }
            }

            transactionResult.getCardSchemeId()?.let {
                parameters.add("CARD_SCHEME_ID", it.toString())
            }

            transactionResult.getAcquirerResponseCode() ?.let {
                if (it.isNotEmpty()) {
                    parameters.add("ACQUIRER_RESPONSE_CODE", it)
                }
            }

            transactionResult.getExpiryDate() ?.let {
                parameters.add("EXPIRY_DATE", it)
            }

            // A failure to store the entry does not stop the result from going out; its error code
            // is added to transactionErrors and reported with the result below.
            try {
                transactionRegister.addTransactionRegisterEntry(entry)
            } catch (e: ChipDnaMobileException) {
                e.printStackTrace()
                transactionErrors.add(e.chipDnaMobileErrorCode)
                Timber.e("Failed to store registry entry [userRef=${entry.getUserRef()}, error=${e.chipDnaMobileErrorCode.errorString}]")
            }
        }

        // Non-fatal errors
        if (transactionErrors.isNotEmpty()) {
            // Each error is added to the same parameters, so the host receives result fields and
            // non-fatal errors together.
            transactionErrors.forEach {
                parameters.addError(it.errorString)
            }
        }

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(ListenerCallback(ListenerCallback.CallbackType.TransactionResult, parameters))
        }

        // Release temporary state
        requestParameters = null
        // Properties are released only after the entry has read environment, terminal and merchant
        // values from them.
        properties = null
    }

    /**
     * Builds a confirmation-type completion record whose amount and reference come from the
     * transaction details; pin pad properties, hash information and completion data are left null.
     */
    private fun buildCompletionDetails(tranDetails: TransactionDetails?): CompletionDetails {
        return CompletionDetails().apply {
            setTerminalProperties(null)
            setCompletionAmount(tranDetails?.getCompletionAmount())
            tranDetails?.getCompletionReference()?.let { setCompletionReference(it) }
            setType(TransactionRegisterEntry.CompletionDetailsType.Conf)
            setHashInformation(null)
            setCompletionData(null)
        }
    }

    /**
     * Errors go out as a TransactionResult callback holding only the error string, and they are
     * dropped when ChipDnaMobile is not initialized.
     */
    private fun sendTransactionError(e: TransactionException) {
        if (ChipDnaMobile.isInitialized()) {
            val parameters = Parameters()
            parameters.addError(e.getTransactionErrorCode().errorString)
            ChipDnaMobile.getInstance().notifyListener(ListenerCallback(ListenerCallback.CallbackType.TransactionResult, parameters))
        }
    }

    /**
     * Called from configure with the current token string, after the UPDATING configuration
     * message has been sent.
     */
    abstract fun beginConfiguration(
        context: Context,
        token: String,
        properties: ChipDnaMobileProperties,
    )

    /**
     * Called by the public isUpdateRequired only when a token exists.
     */
    abstract fun isUpdateRequired(properties: ChipDnaMobileProperties, token: String): Boolean

    /**
     * Called by refreshJwtToken with the current token string after the refresh callback has been
     * stored.
     */
    abstract fun refreshToken(token: String)

    /**
     * Set by refreshJwtToken before refreshToken is called.
     */
    open var onRefreshTokenFinishedCallback: ((Boolean, String?) -> Unit)? = null

    /**
     * Called by setActivity after isTransactionInProgress has been set. A TransactionException
     * thrown here reaches the listener instead of the caller, and completion is expected to be
     * reported through onTransactionComplete.
     */
    @Throws(TransactionException::class)
    abstract fun processTransaction(
        amount: Long,
        tipAmount: Long,
        userReference: String,
        activity: Activity,
    )

    /**
     * Called last in dispose, after the coroutine scope has been cancelled.
     */
    abstract fun clearSession()

    /**
     * Called by terminateTransaction before the stored properties and request are released.
     */
    @VisibleForTesting
    @Throws(PaymentDeviceException::class)
    internal abstract fun abortTransaction()

    companion object {
        @JvmStatic
        @Throws(ChipDnaMobileException::class)
        fun getNewTapToMobile(context: Context): TapToMobile {
            // Always returns a CloudCommerceTapToMobile, so callers get that implementation
            // through the base type.
            return CloudCommerceTapToMobile()
        }
    }
}
