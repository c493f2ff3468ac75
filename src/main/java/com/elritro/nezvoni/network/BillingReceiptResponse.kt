/*
 * Reply to a billing receipt call; only status and the refresh delay in seconds are non-null.
 */
package com.elritro.nezvoni.network

data class BillingReceiptResponse(
    val status: String,
    val provider: String?,
    val eventId: String?,
    val entitlementStatus: String?,
    val entitlementRefreshAfterSeconds: Long,
)
