/*
 * Holds one phone number and display name, as fromRawPhones builds them.
 */
package com.elritro.nezvoni.core

data class ContactNameRecord(
    val phoneNumber: String,
    val displayName: String
)
