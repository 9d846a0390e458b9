/*
 * Lists the lifecycle states of a transaction and gives each a display label.
 */
package com.tellalix.chipdnamobile.smartpos.domain.model

enum class TransactionState {
	CANCELED,
	ERROR,
	DECLINED,
	COMPLETE,
	IN_PROGRESS,
	PENDING_CONFIRMATION,
	PENDING_PARTIAL_APPROVAL_CONFIRMATION,
	VOIDED,
	VOID_REQUIRED,
	OFFLINE_PENDING,
	OFFLINE_PENDING_CONFIRMATION,
	VOID_PENDING,
	CAPTURE_PENDING,
	AWAITING_SIGNATURE_VERIFICATION;

	/**
	 * Two states get spaced labels; all others return name.uppercase(), so underscores remain,
	 * e.g. VOID_PENDING.
	 */
	fun beautify(): String {
		return when (this) {
			PENDING_PARTIAL_APPROVAL_CONFIRMATION-> "PENDING APPROVAL"
			AWAITING_SIGNATURE_VERIFICATION -> "AWAITING SIGNATURE VERIFICATION"
			else -> name.uppercase()
		}
	}
}
