/*
 * The errors of the tap-to-pay SDK as CloudCommerceTapToMobile maps them. Each is an Exception, so
 * the RxJava streams of CCSDKWrapper can carry it; toCloudCommerceError turns any SDK failure into
 * one, from the HTTP-like status of the SDK's exceptions.
 */
package com.tellalix.chipdnamobile

import com.mastercard.cpos.facade.exception.PaymentException
import com.mastercard.cpos.facade.exception.PosException
import java.io.IOException

/**
 * Sealed, so a when over these errors can cover every subclass. Only NoInternetConnection and
 * GenericError keep the failure that caused them; the others have no cause and print as their bare
 * class name.
 */
sealed class CloudCommerceError(cause: Throwable? = null) : Exception(cause) {
    class AuthenticationError : CloudCommerceError()
    /**
     * toCloudCommerceError builds this from an IOException and keeps that exception as its cause.
     */
    class NoInternetConnection(cause: Throwable? = null) : CloudCommerceError(cause)
    class ServiceUnavailable : CloudCommerceError()
    class GatewayTimeout : CloudCommerceError()
    class PartnerCommunicationError : CloudCommerceError()
    class InvalidPin : CloudCommerceError()
    class TransactionCanceled : CloudCommerceError()
    class TryAgain : CloudCommerceError()
    class UseOtherCard : CloudCommerceError()
    class AccessDenied : CloudCommerceError()
    class GpsDisabled : CloudCommerceError()
    class LocationPermissionNotGranted : CloudCommerceError()
    class NoGpsSignal : CloudCommerceError()
    class CountryNotAllowed : CloudCommerceError()
    class TerminalProfileNotFound : CloudCommerceError()
    class InvalidProductType : CloudCommerceError()
    class AppAttestationFailed : CloudCommerceError()
    class DeviceAttestationFailed : CloudCommerceError()
    class DeveloperModeOrUSBDebuggingEnabled : CloudCommerceError()
    class DeveloperOptionsEnabled : CloudCommerceError()
    class CustomROMDetected : CloudCommerceError()
    class RootedDeviceFound : CloudCommerceError()
    class EmulatorDetected : CloudCommerceError()
    class NoPatternOrPinSet : CloudCommerceError()
    class USBCableConnectedOrBluetoothEnabled : CloudCommerceError()
    class ShowTouchesEnabled : CloudCommerceError()
    class NfcDisabled : CloudCommerceError()
    class CameraUsed : CloudCommerceError()
    class MicrophoneUsed : CloudCommerceError()
    class NotCurrentDate : CloudCommerceError()
    class CardNotRemovedTimeout : CloudCommerceError()
    class InternalServerError : CloudCommerceError()
    class BadGateway : CloudCommerceError()
    class BadRequest : CloudCommerceError()
    /**
     * This is the fallback of both toCloudCommerceError and statusToError, and it keeps the
     * original throwable as its cause.
     */
    class GenericError(cause: Throwable? = null) : CloudCommerceError(cause)

    /**
     * Gives the subclass name, plus the cause in parentheses when there is one. For example, a
     * GatewayTimeout prints "GatewayTimeout", and a NoInternetConnection wrapping an IOException
     * appends that exception's own text.
     */
    override fun toString(): String = javaClass.simpleName + (cause?.let { " ($it)" } ?: "")
}

/** An SDK exception maps by its status; an I/O failure means no connection; anything else is generic. */
fun Throwable.toCloudCommerceError(): CloudCommerceError = when (this) {
    is CloudCommerceError -> this
    is PosException -> statusToError(statusCode, this)
    is PaymentException -> statusToError(statusCode, this)
    is IOException -> CloudCommerceError.NoInternetConnection(this)
    else -> CloudCommerceError.GenericError(this)
}

/**
 * Maps the status of a PosException or PaymentException. Only the eight codes below get their own
 * type, and those drop the SDK exception. Any other status, such as 429, becomes a GenericError
 * that keeps the SDK exception as its cause.
 */
private fun statusToError(status: Int, cause: Throwable): CloudCommerceError = when (status) {
    400 -> CloudCommerceError.BadRequest()
    401 -> CloudCommerceError.AuthenticationError()
    403 -> CloudCommerceError.AccessDenied()
    // A 404 from the SDK is read as the terminal profile not being found, not as a generic
    // not-found.
    404 -> CloudCommerceError.TerminalProfileNotFound()
    500 -> CloudCommerceError.InternalServerError()
    502 -> CloudCommerceError.BadGateway()
    503 -> CloudCommerceError.ServiceUnavailable()
    504 -> CloudCommerceError.GatewayTimeout()
    else -> CloudCommerceError.GenericError(cause)
}
