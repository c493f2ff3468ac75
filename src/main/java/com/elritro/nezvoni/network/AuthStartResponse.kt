/*
 * Holds an auth start request id and optional hint code; code length and resend delay default to 6
 * and 60 seconds.
 */
package com.elritro.nezvoni.network

data class AuthStartResponse(
    val requestId: String?,

    val devHintCode: String? = null,

    val codeLength: Int = DEFAULT_CODE_LENGTH,

    val resendAfterSeconds: Int = DEFAULT_RESEND_AFTER_SECONDS
) {
    /**
     * Alias that just reads devHintCode, so both always match.
     */
    val devCode: String?
        get() = devHintCode

    companion object {
        const val DEFAULT_CODE_LENGTH = 6
        const val DEFAULT_RESEND_AFTER_SECONDS = 60
    }
}
