/*
 * Wraps a non-null list of billing plans, which may be empty.
 */
package com.elritro.nezvoni.network

data class BillingPlansResponse(
    val plans: List<BillingPlan>
)
