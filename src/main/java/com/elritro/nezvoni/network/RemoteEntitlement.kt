/*
 * Pairs a RemoteEntitlementStatus with expiry and last-check times, both held as millisecond
 * longs.
 */
package com.elritro.nezvoni.network

data class RemoteEntitlement(
    val status: RemoteEntitlementStatus,
    val expiresAtMillis: Long,
    val checkedAtMillis: Long,
)
