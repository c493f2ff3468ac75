/*
 * Looks up a phone number in the contacts provider's phone lookup and returns the contact's
 * display name and optional photo thumbnail. findContactName only narrows findContact's result to
 * the name. A null or blank number, missing READ_CONTACTS permission, no match or a blank name all
 * give null instead of an exception.
 */
package com.elritro.nezvoni.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract

class ContactsLookup(
    private val context: Context
) {
    fun findContactName(phoneNumber: String?): String? =
        findContact(phoneNumber)?.displayName

    fun findContact(phoneNumber: String?): ContactDetails? {
        if (phoneNumber.isNullOrBlank()) return null
        val hasPermission = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return null

        // The number is URI-encoded so characters such as '+' or '#' stay inside one path segment.
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        val projection = arrayOf(
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI
        )
        return context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first match is used, and a blank name discards the whole contact even
                // when a photo exists.
                val displayName = cursor.getString(0)?.trim()?.takeIf(String::isNotBlank)
                    ?: return null
                val photoThumbnailUri = cursor.getString(1)?.trim()?.takeIf(String::isNotBlank)
                return ContactDetails(
                    displayName = displayName,
                    photoThumbnailUri = photoThumbnailUri
                )
            }
            null
        }
    }

    data class ContactDetails(
        val displayName: String,
        val photoThumbnailUri: String?
    )
}
