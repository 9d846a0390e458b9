/*
 * Keeps one in-memory SmartPosInfo with smart POS credentials, PIN pad connection details, boarded
 * currencies and flags. It loads that object from the smart_pos_properties table of
 * TransactionRegister on construction and writes it all back through save(). Setters validate
 * through ChipDnaMobileUtils and throw ChipDnaMobileException before changing anything. A
 * credential or PIN pad address change cascades: a new merchant API key clears the terminal ID and
 * transaction key, credential changes drop boardedCurrencies, and these setters raise
 * isLoginRequired. Only posGuid writes through on assignment; every other change stays in memory
 * until save() is called.
 */
package com.tellalix.chipdnamobile

import com.tellalix.chipdnamobile.smartpos.domain.model.SmartPosInfo
import com.tellalix.chipdnamobile.smartpos.domain.properties.ISmartPosProperties
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseBoardedCurrency
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import timber.log.Timber

internal class SmartPosProperties : ISmartPosProperties {
    /**
     * Every property reads and writes this object; its SmartPosInfo defaults also serve as
     * fallbacks in loadFromDatabase.
     */
    private val info = SmartPosInfo()

    /**
     * A non-empty key must pass validation, or the call throws with nothing changed. If it differs
     * from the stored key, the terminal ID and transaction key are cleared through their own
     * setters, boarded currencies are dropped and login is flagged as required. Assigning the same
     * key again changes nothing.
     */
    @set:Throws(ChipDnaMobileException::class)
    override var merchantApiKey: String
        get() = info.merchantApiKey
        set(merchantApiKey) {
            // validate
            if (merchantApiKey.isNotEmpty()) {
                if (!ChipDnaMobileUtils.isValidApiKey(merchantApiKey))
                    throw ChipDnaMobileException(ChipDnaMobileErrorCode.ApiKey)

                if (info.merchantApiKey != merchantApiKey) {
                    info.merchantApiKey = merchantApiKey

                    // Remove terminal ID/transaction key
                    if (terminalId.isNotEmpty())
                        // Assigning an empty string takes terminalId's empty branch, so the value
                        // is cleared without validation and without touching currencies or the
                        // login flag a second time.
                        terminalId = ""

                    if (transactionKey.isNotEmpty())
                        transactionKey = ""

                    // Remove boarded terminal currencies
                    boardedCurrencies = null

                    // Login required again
                    isLoginRequired = true
                }
            } else
            // no validation required
            {
                // An empty value skips validation and only clears a stored key; terminal ID,
                // transaction key, currencies and the login flag stay as they were.
                if (info.merchantApiKey.isNotEmpty())
                    info.merchantApiKey = merchantApiKey
            }
        }

    /**
     * A non-empty ID follows the merchantApiKey rule: validate, then on a real change drop boarded
     * currencies and require login; the merchant API key and transaction key are left alone.
     */
    @set:Throws(ChipDnaMobileException::class)
    override var terminalId: String
        get() = info.terminalId
        set(terminalId) {
            // validate
            if (terminalId.isNotEmpty()) {
                if (!ChipDnaMobileUtils.isValidTerminalID(terminalId))
                    throw ChipDnaMobileException(ChipDnaMobileErrorCode.CardEaseTerminalId)

                if (info.terminalId != terminalId) {
                    info.terminalId = terminalId

                    // Remove boarded terminal currencies
                    boardedCurrencies = null

                    // Login required again
                    isLoginRequired = true
                }
            } else {
                // no validation required
                if (info.terminalId.isNotEmpty())
                    info.terminalId = terminalId
            }
        }

    /**
     * Same pattern as terminalId: validate when non-empty, and on change drop currencies and
     * require login; empty just clears.
     */
    @set:Throws(ChipDnaMobileException::class)
    override var transactionKey: String
        get() = info.transactionKey
        set(transactionKey) {
            // validate
            if (transactionKey.isNotEmpty()) {
                if (!ChipDnaMobileUtils.isValidTransactionKey(transactionKey))
                    throw ChipDnaMobileException(ChipDnaMobileErrorCode.TransactionKey)

                if (info.transactionKey != transactionKey) {
                    info.transactionKey = transactionKey

                    // Remove boarded terminal currencies
                    boardedCurrencies = null

                    // Login required again
                    isLoginRequired = true
                }
            } else
            // no validation required
            {
                if (info.transactionKey.isNotEmpty())
                    info.transactionKey = transactionKey
            }
        }

    /**
     * Unlike the credential setters, every value including an empty one is validated, and a change
     * does not require login.
     */
    @set:Throws(ChipDnaMobileException::class)
    override var applicationIdentifier: String
        get() = info.applicationIdentifier
        set(applicationIdentifier) {
            if (!ChipDnaMobileUtils.isValidApplicationIdentifier(applicationIdentifier))
                throw ChipDnaMobileException(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid)

            if (info.applicationIdentifier != applicationIdentifier) {
                info.applicationIdentifier = applicationIdentifier
            }
        }

    /**
     * Stored exactly as given, with no validation and no effect on login or currencies.
     */
    override var environment: String
        get() = info.environment
        set(environment) {
            if (info.environment != environment) {
                info.environment = environment
            }
        }

    override var pinPadConnectionType: String
        get() = info.pinPadConnectionType
        set(pinPadConnectionType) {
            if (info.pinPadConnectionType != pinPadConnectionType) {
                info.pinPadConnectionType = pinPadConnectionType

                // Note: no need to set login required
            }
        }

    /**
     * Validated on every call, including an empty value; a different address requires login but
     * keeps credentials and currencies.
     */
    @set:Throws(ChipDnaMobileException::class)
    override var pinPadIpAddress: String
        get() = info.pinPadIpAddress
        set(pinPadIpAddress) {
            // Validate format
            if (!ChipDnaMobileUtils.isValidPinPadIpAddress(pinPadIpAddress))
                throw ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadIpAddressInvalid)

            if (info.pinPadIpAddress != pinPadIpAddress) {
                info.pinPadIpAddress = pinPadIpAddress

                // Moving to new pinpad - login required
                isLoginRequired = true
            }
        }

    /**
     * Read-only here; the port changes only through setPinPadPort, which takes text.
     */
    override val pinPadPort: Int
        get() = info.pinPadPort

    /**
     * Validates the text, then compares it with the stored port's decimal form. For example, with
     * 8080 stored, "8080" changes nothing, while "9000" stores 9000 and requires login. parseInt
     * runs only after validation has accepted the text.
     */
    @Throws(ChipDnaMobileException::class)
    override fun setPinPadPort(pinPadPort: String) {
        // Validate
        if (!ChipDnaMobileUtils.isValidPinPadPort(pinPadPort))
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadPortInvalid)

        if (info.pinPadPort.toString() != pinPadPort) {
            info.pinPadPort = Integer.parseInt(pinPadPort)

            // Moving to new pinpad - login required
            isLoginRequired = true
        }
    }

    /**
     * Stored as given; name and MAC address changes never require login.
     */
    override var pinPadName: String
        get() = info.pinPadName
        set(pinPadName) {
            if (info.pinPadName != pinPadName) {
                info.pinPadName = pinPadName
            }
        }

    override var pinPadMacAddress: String
        get() = info.pinPadMacAddress
        set(pinPadMacAddress) {
            if (info.pinPadMacAddress != pinPadMacAddress) {
                info.pinPadMacAddress = pinPadMacAddress
            }
        }

    /**
     * Setters in this class only ever set this to true; clearing it is left to callers.
     */
    override var isLoginRequired: Boolean
        get() = info.loginRequired
        set(loginRequired) {
            info.loginRequired = loginRequired
        }

    override val lastConfigUpdateUtc: String?
        get() = info.lastConfigUpdateUtc

    /**
     * Stored as the given string with no parsing or format check.
     */
    override fun setLastConfigUpdateUtc(date: String) {
        info.lastConfigUpdateUtc = date
    }

    /**
     * Null means no list; credential changes set it to null, and save persists it as JSON text.
     */
    override var boardedCurrencies: List<ResponseBoardedCurrency>?
        get() = info.boardedCurrencies
        set(currencies) {
            info.boardedCurrencies = currencies
        }

    override fun setUsesLegacyCurrencies(usesLegacyCurrencies: Boolean) {
        info.usesLegacyCurrencies = usesLegacyCurrencies
    }

    override fun usesLegacyCurrencies(): Boolean {
        return info.usesLegacyCurrencies
    }

    // Backing value of posGuid, assigned directly when loading so that loading doesn't trigger a save
    private var storedPosGuid: String? = null

    /**
     * Assigning stores the value and then saves every property, not only posGuid, so other pending
     * in-memory changes are persisted too. A failed save is logged and the new value stays in
     * memory.
     */
    override var posGuid: String?
        get() = storedPosGuid
        set(posGuid) {
            storedPosGuid = posGuid
            try {
                save()
            } catch (e: ChipDnaMobileException) {
                Timber.w(e, "Failed to persist posGuid")
            }

        }

    /**
     * Construction reads storage, so each instance reflects the table as it was at creation.
     */
    init {
        loadFromDatabase()
    }

    /**
     * Each key falls back to the current in-memory value when absent. An exception stops the rest
     * of the load: fields read before it keep stored values, later ones keep defaults, and the
     * error is only logged.
     */
    private fun loadFromDatabase() {
        try {
            val c = TransactionRegister.getInstance()
            info.merchantApiKey = c.get("smart_pos_properties", KEY_MERCHANT_API_KEY, info.merchantApiKey)
            info.terminalId = c.get("smart_pos_properties", KEY_TERMINAL_ID, info.terminalId)
            info.transactionKey = c.get("smart_pos_properties", KEY_TRANSACTION_KEY, info.transactionKey)
            info.applicationIdentifier =
                c.get("smart_pos_properties", KEY_APPLICATION_IDENTIFIER, info.applicationIdentifier)
            info.environment = c.get("smart_pos_properties", KEY_ENVIRONMENT, info.environment)
            info.pinPadName = c.get("smart_pos_properties", KEY_PIN_PAD_NAME, info.pinPadName)
            info.pinPadMacAddress =
                c.get("smart_pos_properties", KEY_PIN_PAD_MAC_ADDRESS, info.pinPadMacAddress)
            info.pinPadConnectionType =
                c.get("smart_pos_properties", KEY_PIN_PAD_CONNECTION_TYPE, info.pinPadConnectionType)
            info.pinPadIpAddress =
                c.get("smart_pos_properties", KEY_PIN_PAD_IP_ADDRESS, info.pinPadIpAddress)
            info.pinPadPort =
                c.get("smart_pos_properties", KEY_PIN_PAD_PORT, info.pinPadPort)

            info.loginRequired = c.get("smart_pos_properties", KEY_LOGIN_REQUIRED, info.loginRequired)

            info.lastConfigUpdateUtc =
                c.get("smart_pos_properties", KEY_LAST_CONFIG_UPDATE_UTC, info.lastConfigUpdateUtc)

            // A null default separates "never saved" from stored text. A missing entry or a JSON
            // decode failure leaves boardedCurrencies null rather than aborting the load.
            val savedBoardedList = c.get("smart_pos_properties", KEY_BOARDED_CURRENCIES, null as String?)
            var decoded: List<ResponseBoardedCurrency>? = null
            if (savedBoardedList != null) {
                try {
                    decoded = Json.decodeFromString(
                        ListSerializer(ResponseBoardedCurrency.serializer()),
                        savedBoardedList,
                    )
                } catch (e: Exception) {
                    Timber.w(e, "Failed to decode persisted boarded currencies")
                }

            }
            info.boardedCurrencies = decoded

            info.usesLegacyCurrencies =
                c.get("smart_pos_properties", KEY_USES_LEGACY_CURRENCIES, info.usesLegacyCurrencies)

            storedPosGuid = c.get("smart_pos_properties", KEY_POS_GUID, null as String?)
        } catch (e: Exception) {
            Timber.w(e, "Failed to read SmartPos properties from database")
        }

    }

    /**
     * Writes every field between beginTransaction and setTransactionSuccessful/endTransaction; an
     * exception from a put propagates to the caller. Boarded currencies go in as a JSON list
     * string, or null when absent, matching the decoding in loadFromDatabase.
     */
    @Throws(ChipDnaMobileException::class)
    override fun save() {
        val c = TransactionRegister.getInstance()
        c.beginTransaction()
        try {
            c.put("smart_pos_properties", KEY_MERCHANT_API_KEY, info.merchantApiKey)
            c.put("smart_pos_properties", KEY_TERMINAL_ID, info.terminalId)
            c.put("smart_pos_properties", KEY_TRANSACTION_KEY, info.transactionKey)
            c.put("smart_pos_properties", KEY_APPLICATION_IDENTIFIER, info.applicationIdentifier)
            c.put("smart_pos_properties", KEY_ENVIRONMENT, info.environment)
            c.put("smart_pos_properties", KEY_PIN_PAD_NAME, info.pinPadName)
            c.put("smart_pos_properties", KEY_PIN_PAD_MAC_ADDRESS, info.pinPadMacAddress)
            c.put("smart_pos_properties", KEY_PIN_PAD_CONNECTION_TYPE, info.pinPadConnectionType)
            c.put("smart_pos_properties", KEY_PIN_PAD_IP_ADDRESS, info.pinPadIpAddress)
            c.put("smart_pos_properties", KEY_PIN_PAD_PORT, info.pinPadPort)
            c.put("smart_pos_properties", KEY_LOGIN_REQUIRED, info.loginRequired)
            c.put("smart_pos_properties", KEY_LAST_CONFIG_UPDATE_UTC, info.lastConfigUpdateUtc)
            val boardedList = info.boardedCurrencies
            val serialised = boardedList?.let {
                Json.encodeToString(
                    ListSerializer(ResponseBoardedCurrency.serializer()),
                    it,
                )
            }
            c.put("smart_pos_properties", KEY_BOARDED_CURRENCIES, serialised)
            c.put("smart_pos_properties", KEY_USES_LEGACY_CURRENCIES, info.usesLegacyCurrencies)
            c.put("smart_pos_properties", KEY_POS_GUID, posGuid)
            c.setTransactionSuccessful()
        } finally {
            c.endTransaction()
        }
    }

    /**
     * These names are the row keys within smart_pos_properties; renaming one means values saved
     * under the old name are no longer read.
     */
    companion object {

        private const val KEY_MERCHANT_API_KEY = "merchantApiKey"
        private const val KEY_TERMINAL_ID = "terminalId"
        private const val KEY_TRANSACTION_KEY = "transactionKey"
        private const val KEY_APPLICATION_IDENTIFIER = "applicationIdentifier"
        private const val KEY_ENVIRONMENT = "environment"
        private const val KEY_PIN_PAD_NAME = "pinPadName"
        private const val KEY_PIN_PAD_MAC_ADDRESS = "pinPadMacAddress"
        private const val KEY_PIN_PAD_CONNECTION_TYPE = "pinPadConnectionType"
        private const val KEY_PIN_PAD_IP_ADDRESS = "pinPadIpAddress"
        private const val KEY_PIN_PAD_PORT = "pinPadPort"
        private const val KEY_LOGIN_REQUIRED = "loginRequired"
        private const val KEY_LAST_CONFIG_UPDATE_UTC = "lastConfigUpdateUtc"
        private const val KEY_BOARDED_CURRENCIES = "boardedCurrencies"
        private const val KEY_USES_LEGACY_CURRENCIES = "usesLegacyCurrencies"
        private const val KEY_POS_GUID = "posGuid"
    }

}
