/*
 * Billing plan priced in minor currency units; periodDays defaults to zero.
 */
package com.elritro.nezvoni.network

data class BillingPlan(
    val code: String,

    val title: String,

    val currency: String,

    val amountMinor: Long,

    val periodMonths: Int,

    val periodDays: Int = 0
)
