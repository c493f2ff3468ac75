/*
 * Categories a user can pick when sending feedback.
 */
package com.elritro.nezvoni.core

enum class FeedbackCategory {
    MISSED_SPAM,
    FALSE_BLOCK,
    TRUSTED_SOURCE_REQUEST,
    SILENCE_MODE,
    PAYWALL_OR_ACCESS,
    EMAIL_SIGN_IN,
    FEATURE_REQUEST,
    OTHER,
}
