package com.elritro.nezvoni.core

/** Состояние автопродления подписки. */
data class AutoRenewStatus(
    val enabled: Boolean,
    val available: Boolean,
    val reason: String?,
    val planCode: String?,
    val nextChargeAtMillis: Long,
    val amountMinor: Long?,
    val currency: String?,
)
