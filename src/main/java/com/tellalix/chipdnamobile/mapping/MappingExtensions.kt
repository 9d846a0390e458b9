/*
 * Converts between the generic Parameters container and the typed remote request and response
 * models, and from remote models to domain models. All but the card-details conversion hand off to
 * MappingFactory. Readers from Parameters look up a mapper by the target class and cast what
 * fromParameters returns. Writers to Parameters look up a mapper by the receiver's runtime class
 * and return what toParameters gives. Each request and response type has both a reader and a
 * writer, and both go through the mapper for the same class. No state is kept here, and every call
 * asks MappingFactory for its mapper again.
 */
package com.tellalix.chipdnamobile.mapping

import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.smartpos.domain.model.CardDetails
import com.tellalix.chipdnamobile.smartpos.domain.model.Transaction
import com.tellalix.chipdnamobile.smartpos.remote.model.CardReadResponse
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
import com.tellalix.chipdnamobile.smartpos.remote.model.Transaction as RemoteTransaction

/**
 * Uses the mapper registered for RequestTransactionSale to build the model from this Parameters.
 * The as cast throws if the mapper returns any other type or null, so callers get an exception,
 * never a null or a wrong-typed request.
 */
fun Parameters.toSaleRequest(): RequestTransactionSale =
    MappingFactory.getParameterMapper(RequestTransactionSale::class.java).fromParameters(this) as RequestTransactionSale

fun Parameters.toAuthRequest(): RequestTransactionAuth =
    MappingFactory.getParameterMapper(RequestTransactionAuth::class.java).fromParameters(this) as RequestTransactionAuth

/**
 * The account-verification request is built through the mapper for RequestTransactionValidate, so
 * verification fields are governed by that model's mapping.
 */
fun Parameters.toAccountVerificationRequest(): RequestTransactionValidate =
    MappingFactory.getParameterMapper(RequestTransactionValidate::class.java).fromParameters(this) as RequestTransactionValidate

fun Parameters.toCreditRequest(): RequestTransactionCredit =
    MappingFactory.getParameterMapper(RequestTransactionCredit::class.java).fromParameters(this) as RequestTransactionCredit

/**
 * Confirm, refund and void on an existing transaction each have their own model class, and
 * therefore their own mapper lookup and cast.
 */
fun Parameters.toConfirmRequest(): RequestExistingTransactionConfirm =
    MappingFactory.getParameterMapper(RequestExistingTransactionConfirm::class.java).fromParameters(this) as RequestExistingTransactionConfirm

fun Parameters.toExistingRefundRequest(): RequestExistingTransactionRefund =
    MappingFactory.getParameterMapper(RequestExistingTransactionRefund::class.java).fromParameters(this) as RequestExistingTransactionRefund

fun Parameters.toVoidRequest(): RequestExistingTransactionVoid =
    MappingFactory.getParameterMapper(RequestExistingTransactionVoid::class.java).fromParameters(this) as RequestExistingTransactionVoid

fun Parameters.toDeviceLoginRequest(): RequestDeviceLogin =
    MappingFactory.getParameterMapper(RequestDeviceLogin::class.java).fromParameters(this) as RequestDeviceLogin

fun Parameters.toProcessDeferredTransactionsRequest(): RequestProcessDeferredTransactions =
    MappingFactory.getParameterMapper(RequestProcessDeferredTransactions::class.java).fromParameters(this) as RequestProcessDeferredTransactions

/**
 * Deferred-transaction delete works the same way as the process call above it, but through a
 * separate mapper keyed by its own request class.
 */
fun Parameters.toDeleteDeferredTransactionsRequest(): RequestDeleteDeferredTransactions =
    MappingFactory.getParameterMapper(RequestDeleteDeferredTransactions::class.java).fromParameters(this) as RequestDeleteDeferredTransactions

fun Parameters.toGetCardDetailsRequest(): RequestGetCardDetails =
    MappingFactory.getParameterMapper(RequestGetCardDetails::class.java).fromParameters(this) as RequestGetCardDetails

fun Parameters.toAdminSettingsRequest(): RequestAdminSettings =
    MappingFactory.getParameterMapper(RequestAdminSettings::class.java).fromParameters(this) as RequestAdminSettings

fun Parameters.toAdminPasscodeRequest(): RequestAdminPasscode =
    MappingFactory.getParameterMapper(RequestAdminPasscode::class.java).fromParameters(this) as RequestAdminPasscode

/**
 * The key is the receiver's runtime class from javaClass, not a fixed class literal, so an
 * instance of a subclass would be looked up under the subclass. No cast is needed because
 * toParameters already returns Parameters.
 */
fun RequestTransactionSale.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestTransactionAuth.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestTransactionValidate.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestTransactionCredit.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestExistingTransactionConfirm.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestExistingTransactionRefund.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestExistingTransactionVoid.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestDeviceLogin.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestProcessDeferredTransactions.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestDeleteDeferredTransactions.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestGetCardDetails.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestAdminSettings.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun RequestAdminPasscode.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

/**
 * Response writers follow the request pattern. Each has a matching Parameters.toResponse reader
 * below that uses the mapper for the same class.
 */
fun ResponseDeviceLogin.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun ResponseTransactionsPage.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun ResponseDeleteDeferredTransactions.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun ResponseProcessDeferredTransactions.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun ResponseDeviceConfigurationInformation.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

fun ResponseAdminSettings.toParameters(): Parameters =
    MappingFactory.getParameterMapper(javaClass).toParameters(this)

/**
 * Rebuilds a ResponseDeviceLogin from Parameters. As with the request readers, a null result or
 * one of another type from the mapper ends in a cast exception.
 */
fun Parameters.toResponseDeviceLogin(): ResponseDeviceLogin =
    MappingFactory.getParameterMapper(ResponseDeviceLogin::class.java).fromParameters(this) as ResponseDeviceLogin

fun Parameters.toResponseTransactionsPage(): ResponseTransactionsPage =
    MappingFactory.getParameterMapper(ResponseTransactionsPage::class.java).fromParameters(this) as ResponseTransactionsPage

fun Parameters.toResponseDeleteDeferredTransactions(): ResponseDeleteDeferredTransactions =
    MappingFactory.getParameterMapper(ResponseDeleteDeferredTransactions::class.java).fromParameters(this) as ResponseDeleteDeferredTransactions

fun Parameters.toResponseProcessDeferredTransactions(): ResponseProcessDeferredTransactions =
    MappingFactory.getParameterMapper(ResponseProcessDeferredTransactions::class.java).fromParameters(this) as ResponseProcessDeferredTransactions

fun Parameters.toResponseDeviceConfigurationInformation(): ResponseDeviceConfigurationInformation =
    MappingFactory.getParameterMapper(ResponseDeviceConfigurationInformation::class.java).fromParameters(this) as ResponseDeviceConfigurationInformation

fun Parameters.toResponseAdminSettings(): ResponseAdminSettings =
    MappingFactory.getParameterMapper(ResponseAdminSettings::class.java).fromParameters(this) as ResponseAdminSettings

/**
 * Unlike the Parameters conversions, this asks for a domain mapper keyed by both the source and
 * the target class, then casts what mapTo returns to the domain Transaction. The RemoteTransaction
 * import alias keeps the remote model apart from the domain type that shares its simple name.
 */
fun RemoteTransaction.toDomain(): Transaction =
    MappingFactory.getDomainMapper(RemoteTransaction::class.java, Transaction::class.java).mapTo(this) as Transaction

/**
 * Built by hand rather than through MappingFactory. If the response has no cardDetails the result
 * is null. Otherwise a new CardDetails is made from just three of its fields.
 */
fun CardReadResponse.toCardDetails(): CardDetails? =
    cardDetails?.let {
        // The arguments are passed by position, so their order must stay in step with the
        // CardDetails constructor. The masked PAN, masked track 2 and expiry date are copied
        // unchanged, with no reformatting here.
        CardDetails(it.maskedPan, it.maskedTrack2, it.expiryDate)
    }
