package com.elritro.nezvoni.core

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE — `code_verifier`/`code_challenge` по RFC 7636 для входа через OAuth
 * (Authorization Code + PKCE).
 */
object OAuthPkce {

    /** Длина `code_verifier` в байтах; 32 байта random → 43 символа base64url. */
    const val VERIFIER_BYTES = 32

    /**
     * Новый случайный `code_verifier` (base64url без паддинга).
     *
     * @param random источник энтропии; по умолчанию `SecureRandom`.
     */
    fun newVerifier(random: SecureRandom = SecureRandom()): String {
        // 32 bytes encode to 43 base64url characters (256 bits / 6, rounded up). That is within
        // the 43–128 verifier length RFC 7636 requires.
        val bytes = ByteArray(VERIFIER_BYTES)
        random.nextBytes(bytes)
        return base64Url(bytes)
    }

    /**
     * `code_challenge` для метода S256: `BASE64URL-ENCODE(SHA256(ASCII(verifier)))` без паддинга,
     * RFC 7636, §4.2.
     */
    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The verifier is base64url and therefore pure ASCII, so this encoding loses no
        // characters.
        val hash = digest.digest(verifier.toByteArray(Charsets.US_ASCII))
        return base64Url(hash)
    }

    /**
     * true — URL пригоден к открытию: разбираемая `https://`-ссылка с непустым хостом.
     */
    fun canOpenAuthorizeUrl(rawUrl: String): Boolean {
        // The URI constructor throws on malformed input. The exception is turned into false here.
        val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        return scheme == "https" && !uri.host.isNullOrBlank()
    }

    // Строгий base64url (`-`/`_`, без паддинга).
    private fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
