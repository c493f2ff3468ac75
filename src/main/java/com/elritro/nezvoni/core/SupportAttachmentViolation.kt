/*
 * Limit-breach reasons, listed once each by SupportAttachmentPolicy.validate.
 */
package com.elritro.nezvoni.core

enum class SupportAttachmentViolation {
    TOO_MANY_FILES,
    UNSUPPORTED_TYPE,
    TOTAL_TOO_LARGE,
    VIDEO_TOO_LARGE,
    PHOTO_TOO_LARGE,
    FILE_TOO_LARGE,
}
