/*
 * Reads and writes a user identity as separate entries in TransactionRegister's
 * smart_pos_properties table, under key names distinct from those SmartPosProperties uses. Numbers
 * are stored as text and parsed back on read. The payments API key decides whether any identity
 * exists.
 */
package com.tellalix.chipdnamobile

import com.tellalix.chipdnamobile.smartpos.domain.model.UserIdentity
import timber.log.Timber

/**
 * Persists the [UserIdentity] in the `smart_pos_properties` table.
 */
internal class SmartPosUserIdentityStore {
    /**
     * Both this class and SmartPosProperties share the table, so these names must not collide with
     * its keys.
     */
    companion object {
        private const val USER_ID_KEY = "smartPosUserId"
        private const val USER_API_KEY_KEY = "smartPosUserApiKey"
        private const val USER_TERMINAL_ID_KEY = "smartPosUserTerminalId"
        private const val USER_TRANSACTION_KEY_KEY = "smartPosUserTransactionKey"
        private const val PAYMENTS_API_KEY_KEY = "smartPosPaymentsApiKey"
        private const val REQUESTED_API_LEVEL_KEY = "smartPosRequestedApiLevel"
    }

    /** Returns the stored identity, or null when no payment API key has been saved. */
    fun readFromDatabase(): UserIdentity? {
        return try {
            val register = TransactionRegister.getInstance()
            val apiKey = register.get(
                "smart_pos_properties",
                PAYMENTS_API_KEY_KEY,
                null as String?,
            )
            // An empty string counts as absent, so an identity saved with an empty payments key
            // reads back as null.
            if (apiKey.isNullOrEmpty()) return null
            // Missing or non-numeric text becomes 0; for example "42" gives 42 and "abc" gives 0.
            val userId = (register.get(
                "smart_pos_properties",
                USER_ID_KEY,
                null as String?,
            ))?.toLongOrNull() ?: 0L
            val userApiKey = register.get("smart_pos_properties", USER_API_KEY_KEY, null as String?)
            val userTerminalId = register.get("smart_pos_properties", USER_TERMINAL_ID_KEY, null as String?)
            val userTransactionKey = register.get("smart_pos_properties", USER_TRANSACTION_KEY_KEY, null as String?)
            // Null when missing or not an integer, rather than a default level.
            val requested = (register.get(
                "smart_pos_properties",
                REQUESTED_API_LEVEL_KEY,
                null as String?,
            ))?.toIntOrNull()
            return UserIdentity(
                userId = userId,
                userApiKey = userApiKey,
                userTerminalId = userTerminalId,
                userTransactionKey = userTransactionKey,
                paymentsApiKey = apiKey,
                requestedApiLevel = requested,
            )
        } catch (e: Exception) {
            // Any storage error returns null, indistinguishable from having no identity.
            Timber.w(e, "Failed to read UserIdentity from database")
            null
        }
    }

    /**
     * Persists [identity], or clears all fields when [identity] is null.
     * Atomic via the same `beginTransaction` / `endTransaction` envelope used
     * by [SmartPosProperties.save]. Errors are logged but not thrown.
     */
    fun save(identity: UserIdentity?) {
        try {
            val register = TransactionRegister.getInstance()
            register.beginTransaction()
            try {
                // A null identity writes null to every key, which readFromDatabase then reports as
                // no identity; a user ID of 42 is stored as "42".
                register.put("smart_pos_properties", USER_ID_KEY, identity?.userId?.toString())
                register.put("smart_pos_properties", USER_API_KEY_KEY, identity?.userApiKey)
                register.put("smart_pos_properties", USER_TERMINAL_ID_KEY, identity?.userTerminalId)
                register.put("smart_pos_properties", USER_TRANSACTION_KEY_KEY, identity?.userTransactionKey)
                register.put("smart_pos_properties", PAYMENTS_API_KEY_KEY, identity?.paymentsApiKey)
                register.put("smart_pos_properties", REQUESTED_API_LEVEL_KEY, identity?.requestedApiLevel?.toString())
                // Reached only after every put has returned.
                register.setTransactionSuccessful()
            } finally {
                // Runs even when a put throws; that exception then reaches the outer catch and is
                // only logged.
                register.endTransaction()
            }
        } catch (e: Exception) {
            Timber.w(e, "Failed to persist UserIdentity")
        }
    }
}
