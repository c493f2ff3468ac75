/*
 * Names the three purchase routes a billing launcher can report.
 */
package com.elritro.nezvoni.billing

enum class BillingChannelAction {
    WebCheckout,
    NativePurchase,
    Unavailable,
}
