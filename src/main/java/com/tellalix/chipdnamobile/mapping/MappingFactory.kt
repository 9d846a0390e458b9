/*
 * Hands out one shared mapper per Class token, for converting between Parameters and the remote
 * request and response models, and between the remote Transaction and the smartpos domain
 * Transaction. Each mapper is built lazily the first time its class is looked up, then kept for
 * the life of the object and reused by every caller. getParameterMapper chooses a mapper by exact
 * class equality, and getDomainMapper knows only one source and target pair. The extension
 * functions at the end wrap both lookups so callers can convert without naming a mapper. Unknown
 * types always end in MappingException, never a null result.
 */
package com.tellalix.chipdnamobile.mapping

import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.admin.AdminPasscodeMapper
import com.tellalix.chipdnamobile.mapping.admin.AdminSettingsMapper
import com.tellalix.chipdnamobile.mapping.core.BidirectionalMapper
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.mapping.devices.DeviceLoginMapper
import com.tellalix.chipdnamobile.mapping.domain.TransactionApiToDomainMapper
import com.tellalix.chipdnamobile.mapping.responses.ResponseAdminSettingsMapper
import com.tellalix.chipdnamobile.mapping.responses.ResponseDeleteDeferredTransactionsMapper
import com.tellalix.chipdnamobile.mapping.responses.ResponseDeviceConfigurationInformationMapper
import com.tellalix.chipdnamobile.mapping.responses.ResponseDeviceLoginMapper
import com.tellalix.chipdnamobile.mapping.responses.ResponseProcessDeferredTransactionsMapper
import com.tellalix.chipdnamobile.mapping.responses.ResponseTransactionPageMapper
import com.tellalix.chipdnamobile.mapping.transactions.AccountVerificationMapper
import com.tellalix.chipdnamobile.mapping.transactions.AuthTransactionMapper
import com.tellalix.chipdnamobile.mapping.transactions.ConfirmTransactionMapper
import com.tellalix.chipdnamobile.mapping.transactions.CreditTransactionMapper
import com.tellalix.chipdnamobile.mapping.transactions.DeleteDeferredTransactionsMapper
import com.tellalix.chipdnamobile.mapping.transactions.ExistingRefundMapper
import com.tellalix.chipdnamobile.mapping.transactions.GetCardDetailsMapper
import com.tellalix.chipdnamobile.mapping.transactions.ProcessDeferredTransactionsMapper
import com.tellalix.chipdnamobile.mapping.transactions.SaleTransactionMapper
import com.tellalix.chipdnamobile.mapping.transactions.VoidTransactionMapper
import com.tellalix.chipdnamobile.smartpos.domain.model.Transaction as SmartPosTransactionModel
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminPasscode
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminSettings
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestDeleteDeferredTransactions
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestDeviceLogin
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestExistingTransactionConfirm
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestExistingTransactionRefund
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestExistingTransactionVoid
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestGetCardDetails
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestProcessDeferredTransactions
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionAuth
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionCredit
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionSale
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionValidate
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseAdminSettings
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseDeleteDeferredTransactions
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseDeviceConfigurationInformation
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseDeviceLogin
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseProcessDeferredTransactions
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseTransactionsPage
import com.tellalix.chipdnamobile.smartpos.remote.model.Transaction

/**
 * Factory for creating and managing mappers.
 * Provides convenient access to all mapper instances.
 */
object MappingFactory {
    
    // Transaction mappers
    private val saleTransactionMapper by lazy { SaleTransactionMapper() }
    /**
     * Each property here is only constructed when getParameterMapper first returns it, so unused
     * mappers cost nothing; Kotlin's default lazy is synchronized, so concurrent first lookups
     * still share one instance.
     */
    private val authTransactionMapper by lazy { AuthTransactionMapper() }
    private val accountVerificationMapper by lazy { AccountVerificationMapper() }
    private val creditTransactionMapper by lazy { CreditTransactionMapper() }
    private val confirmTransactionMapper by lazy { ConfirmTransactionMapper() }
    private val existingRefundMapper by lazy { ExistingRefundMapper() }
    private val voidTransactionMapper by lazy { VoidTransactionMapper() }
    
    // Device mappers
    private val deviceLoginMapper by lazy { DeviceLoginMapper() }
    /**
     * The deferred-transaction and card-detail mappers sit with device login in this group, and
     * all four are reached only through their request classes below.
     */
    private val processDeferredTransactionsMapper by lazy { ProcessDeferredTransactionsMapper() }
    private val deleteDeferredTransactionsMapper by lazy { DeleteDeferredTransactionsMapper() }
    private val getCardDetailsMapper by lazy { GetCardDetailsMapper() }
    
    // Admin mappers
    private val adminSettingsMapper by lazy { AdminSettingsMapper() }
    private val adminPasscodeMapper by lazy { AdminPasscodeMapper() }
    
    // Response mappers
    private val responseDeviceLoginMapper by lazy { ResponseDeviceLoginMapper() }
    /**
     * These convert in the other direction from the request mappers: the lookup is still by model
     * class, here the Response types the remote side returns.
     */
    private val responseTransactionPageMapper by lazy { ResponseTransactionPageMapper() }
    private val responseDeleteDeferredTransactionsMapper by lazy { ResponseDeleteDeferredTransactionsMapper() }
    private val responseProcessDeferredTransactionsMapper by lazy { ResponseProcessDeferredTransactionsMapper() }
    private val responseDeviceConfigurationInformationMapper by lazy { ResponseDeviceConfigurationInformationMapper() }
    private val responseAdminSettingsMapper by lazy { ResponseAdminSettingsMapper() }
    
    // Domain mappers
    private val transactionApiToDomainMapper by lazy { TransactionApiToDomainMapper() }
    
    /**
     * Get a mapper for parameter-based classes.
     *
     * @param clazz The class to get the mapper for
     * @return The mapper for that class
     * @throws MappingException if no mapper is found for the given class
     */
    fun <T> getParameterMapper(clazz: Class<T>): ParameterMapper<T> {
        // The unchecked casts cannot be verified at runtime because of type erasure; correctness
        // rests on every branch pairing a class with the mapper for that same class, otherwise the
        // error appears later as a ClassCastException where the mapper is used.
        @Suppress("UNCHECKED_CAST")
        return when (clazz) {
            // Transaction requests
            RequestTransactionSale::class.java -> saleTransactionMapper as ParameterMapper<T>
            // The when compares Class objects with equals, so only the exact class matches; a
            // subclass of a listed request type falls through to the else branch.
            RequestTransactionAuth::class.java -> authTransactionMapper as ParameterMapper<T>
            // The validate request is paired with accountVerificationMapper, so changing either
            // name requires keeping this pairing intact.
            RequestTransactionValidate::class.java -> accountVerificationMapper as ParameterMapper<T>
            RequestTransactionCredit::class.java -> creditTransactionMapper as ParameterMapper<T>
            RequestExistingTransactionConfirm::class.java -> confirmTransactionMapper as ParameterMapper<T>
            RequestExistingTransactionRefund::class.java -> existingRefundMapper as ParameterMapper<T>
            RequestExistingTransactionVoid::class.java -> voidTransactionMapper as ParameterMapper<T>
            
            // Device requests
            RequestDeviceLogin::class.java -> deviceLoginMapper as ParameterMapper<T>
            // Process and delete of deferred transactions use separate mappers for the request
            // and, further down, for the response.
            RequestProcessDeferredTransactions::class.java -> processDeferredTransactionsMapper as ParameterMapper<T>
            RequestDeleteDeferredTransactions::class.java -> deleteDeferredTransactionsMapper as ParameterMapper<T>
            RequestGetCardDetails::class.java -> getCardDetailsMapper as ParameterMapper<T>
            
            // Admin requests
            RequestAdminSettings::class.java -> adminSettingsMapper as ParameterMapper<T>
            RequestAdminPasscode::class.java -> adminPasscodeMapper as ParameterMapper<T>
            
            // Response models
            ResponseDeviceLogin::class.java -> responseDeviceLoginMapper as ParameterMapper<T>
            ResponseTransactionsPage::class.java -> responseTransactionPageMapper as ParameterMapper<T>
            ResponseDeleteDeferredTransactions::class.java -> responseDeleteDeferredTransactionsMapper as ParameterMapper<T>
            ResponseProcessDeferredTransactions::class.java -> responseProcessDeferredTransactionsMapper as ParameterMapper<T>
            ResponseDeviceConfigurationInformation::class.java -> responseDeviceConfigurationInformationMapper as ParameterMapper<T>
            // Any class not listed above, including Parameters itself or a domain model, reaches
            // the else branch and throws with its simple name.
            ResponseAdminSettings::class.java -> responseAdminSettingsMapper as ParameterMapper<T>
            
            else -> throw MappingException("No parameter mapper found for class: ${clazz.simpleName}")
        }
    }
    
    /**
     * Get a domain mapper for converting between API models and domain models.
     *
     * @param sourceClass The source class (API model)
     * @param targetClass The target class (domain model)
     * @return The mapper for that conversion
     * @throws MappingException if no mapper is found for the given classes
     */
    fun <S, T> getDomainMapper(
        sourceClass: Class<S>,
        targetClass: Class<T>
    ): BidirectionalMapper<S, T> {
        // The same erasure caveat applies: the cast to BidirectionalMapper<S, T> holds only
        // because the single branch checks both classes first.
        @Suppress("UNCHECKED_CAST")
        return when {
            // Both classes must match in this order, API first and domain second; the reverse pair
            // is not registered and throws.
            sourceClass == Transaction::class.java && 
            targetClass == SmartPosTransactionModel::class.java -> {
                // One instance serves both directions: mapTo goes from the API Transaction to the
                // domain model and mapFrom goes back.
                transactionApiToDomainMapper as BidirectionalMapper<S, T>
            }
            else -> throw MappingException(
                "No domain mapper found for ${sourceClass.simpleName} -> ${targetClass.simpleName}"
            )
        }
    }
    
    // Extension functions for convenience
    
    /**
     * Parse parameters to a typed object.
     */
    inline fun <reified T> Parameters.fromParameters(): T {
        // Being inline with a reified T, the class is taken from the call site, so
        // params.fromParameters<RequestTransactionSale>() resolves to saleTransactionMapper
        // without passing a Class.
        return getParameterMapper(T::class.java).fromParameters(this)
    }
    
    /**
     * Convert an object to parameters.
     */
    fun <T> T.toParameters(): Parameters {
        // The lookup uses the receiver's runtime class rather than a reified type, so a null
        // receiver throws NullPointerException before any lookup, and an instance of an unlisted
        // subclass fails even when its declared type is listed. The cast is needed because
        // ::class.java yields Class<out T>.
        @Suppress("UNCHECKED_CAST")
        return getParameterMapper(this!!::class.java as Class<T>).toParameters(this)
    }
    
    /**
     * Map API model to domain model.
     */
    inline fun <reified S, reified T> S.mapToDomain(): T {
        // Both type arguments must be given, for example apiTransaction.mapToDomain<Transaction,
        // SmartPosTransactionModel>(), because T cannot be inferred from the receiver alone.
        return getDomainMapper(S::class.java, T::class.java).mapTo(this)
    }
    
    /**
     * Map domain model to API model.
     */
    inline fun <reified S, reified T> T.mapFromDomain(): S {
        // S stays the API type and T the domain type, so the lookup uses the same (S, T) order as
        // mapToDomain and finds the one registered pair; for example
        // domainTransaction.mapFromDomain<Transaction, SmartPosTransactionModel>() returns the API
        // Transaction.
        return getDomainMapper(S::class.java, T::class.java).mapFrom(this)
    }
}
