/*
 * Describes a checkout: URL, optional plan code and expiry in milliseconds.
 */
package com.elritro.nezvoni.network

data class BillingCheckoutResponse(
    val checkoutUrl: String,

    val planCode: String?,

    val expiresAtMillis: Long
)
