package com.elritro.nezvoni.core

object CallLogContactClassifier {
    fun isContact(entry: CallLogEntry): Boolean {
        val contactName = entry.contactDisplayName?.trim()?.takeIf { it.isNotBlank() } ?: return false
        // A name that isn't a phone number normalizes to null and counts as a real contact.
        val normalizedContact = PhoneNumberNormalizer.normalizeNumber(contactName)
        val normalizedPhone = PhoneNumberNormalizer.normalizeNumber(entry.phoneNumber)
        // A contact label that normalizes to the call's own number is not a real contact name.
        return normalizedContact == null || normalizedPhone == null || normalizedContact != normalizedPhone
    }
}
