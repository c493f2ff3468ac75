/*
 * Facts about one call: the number, the caller name, the contact name and whether the number is
 * hidden.
 */
package com.elritro.nezvoni.core

data class CallFacts(
    val phoneNumber: String?,
    val callerDisplayName: String?,
    val contactDisplayName: String?,
    val isHiddenNumber: Boolean,
)
