/*
 * Wraps one nullable status string for an account deletion.
 */
package com.elritro.nezvoni.network

data class AccountDeletionResponse(
    val status: String?
)
