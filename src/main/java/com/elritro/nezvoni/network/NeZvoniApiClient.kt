/*
 * Wraps the backend calls over HttpURLConnection: each public method picks an HTTP verb, a path
 * from NeZvoniApiPaths and a JSON body from NeZvoniApiJson, passes them to the private request
 * helper, then parses the returned text with the matching NeZvoniApiJson parser.
 * uploadPreparedAttachment is the one exception: it streams raw bytes to a URL supplied by the
 * server. An instance holds one fixed session token and installation id, so a changed token only
 * takes effect in a new instance. Non-2xx replies surface as NeZvoniHttpException, or as
 * NeZvoniSessionExpiredException after the onSessionExpired callback has run.
 */
package com.elritro.nezvoni.network

import com.elritro.nezvoni.core.AutoRenewStatus
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.SessionExpiryPolicy
import com.elritro.nezvoni.support.SupportQueueSender
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Both timeouts apply to every request and upload, 3 seconds each by default. onSessionExpired
 * receives the exact token that was sent on the request the server reported as expired, so the
 * caller can tell which session failed.
 */
class NeZvoniApiClient(
    private val baseUrl: String,
    private val sessionToken: String?,
    private val installationUuid: String,
    private val connectTimeoutMillis: Int = 3_000,
    private val readTimeoutMillis: Int = 3_000,
    private val onSessionExpired: ((String) -> Unit)? = null
) : SupportQueueSender, CloudRulesApi {
    /**
     * Sent without the session token even if one is held; the installation id goes both in the
     * body and in the X-Installation-UUID header.
     */
    fun startAuth(email: String): AuthStartResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.AUTH_START,
            body = NeZvoniApiJson.authStartBody(email, installationUuid),
            authorized = false
        )
        return NeZvoniApiJson.parseAuthStart(response)
    }

    /**
     * requestId and consentVersion may be null, and how nulls are encoded is left to
     * authVerifyBody. Like startAuth, this call carries no Authorization header.
     */
    fun verifyAuth(
        email: String,
        code: String,
        requestId: String?,
        consentVersion: String? = null
    ): AuthVerifyResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.AUTH_VERIFY,
            body = NeZvoniApiJson.authVerifyBody(email, code, installationUuid, requestId, consentVersion),
            authorized = false
        )
        return NeZvoniApiJson.parseAuthVerify(response)
    }

    /**
     * A GET with a null body, so request never opens the output stream.
     */
    fun getOAuthProviders(): List<RemoteOAuthProvider> {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.AUTH_OAUTH_PROVIDERS,
            body = null,
            authorized = false
        )
        return NeZvoniApiJson.parseOAuthProviders(response)
    }

    /**
     * The challenge is passed through unchanged; the verifier that produced it must be kept for
     * exchangeOAuthTicket.
     */
    fun startOAuth(provider: String, codeChallenge: String): OAuthStartResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.AUTH_OAUTH_START,
            body = NeZvoniApiJson.oauthStartBody(provider, codeChallenge),
            authorized = false
        )
        return NeZvoniApiJson.parseOAuthStart(response)
    }

    /**
     * Parsed with the same parser as verifyAuth, so email and OAuth sign-in both end in an
     * AuthVerifyResponse.
     */
    fun exchangeOAuthTicket(
        ticket: String,
        codeVerifier: String,
        consentVersion: String?
    ): AuthVerifyResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.AUTH_OAUTH_EXCHANGE,
            body = NeZvoniApiJson.oauthExchangeBody(ticket, codeVerifier, installationUuid, consentVersion),
            authorized = false
        )
        return NeZvoniApiJson.parseAuthVerify(response)
    }

    /**
     * If the token is null or blank, no Authorization header is sent, and any error becomes a
     * plain NeZvoniHttpException, never the session-expired one.
     */
    fun getEntitlement(): RemoteEntitlement {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.ENTITLEMENT,
            body = null,
            authorized = true
        )
        return NeZvoniApiJson.parseEntitlement(response)
    }

    fun getMe(): RemoteMe {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.ME,
            body = null,
            authorized = true
        )
        return NeZvoniApiJson.parseMe(response)
    }

    fun acceptConsent(version: String): RemoteMe {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.ME_CONSENT,
            body = NeZvoniApiJson.meConsentBody(version),
            authorized = true
        )
        return NeZvoniApiJson.parseMe(response)
    }

    /**
     * The response body is read and then dropped; only a non-2xx status has an effect, and it is
     * thrown.
     */
    fun logout() {
        request(
            method = "POST",
            path = NeZvoniApiPaths.AUTH_LOGOUT,
            body = null,
            authorized = true
        )
    }

    /**
     * Uses the same path as getMe, but with DELETE.
     */
    fun deleteAccount(): AccountDeletionResponse {
        val response = request(
            method = "DELETE",
            path = NeZvoniApiPaths.ME,
            body = null,
            authorized = true
        )
        return NeZvoniApiJson.parseAccountDeletion(response)
    }

    fun updateMePreferences(
        supportEmailRepliesEnabled: Boolean,
        projectNewsEmailsEnabled: Boolean
    ): RemoteMe {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.ME_PREFERENCES,
            body = NeZvoniApiJson.mePreferencesBody(supportEmailRepliesEnabled, projectNewsEmailsEnabled),
            authorized = true
        )
        return NeZvoniApiJson.parseMe(response)
    }

    /**
     * Unauthorized, so plans can be fetched before sign-in.
     */
    fun getBillingPlans(): BillingPlansResponse {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.BILLING_PLANS,
            body = null,
            authorized = false
        )
        return NeZvoniApiJson.parseBillingPlansResponse(response)
    }

    fun postBillingCheckout(planCode: String, returnUrl: String): BillingCheckoutResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.BILLING_CHECKOUT,
            body = NeZvoniApiJson.billingCheckoutBody(planCode, returnUrl),
            authorized = true
        )
        return NeZvoniApiJson.parseBillingCheckoutResponse(response)
    }

    fun getAutoRenew(): AutoRenewStatus {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.BILLING_AUTO_RENEW,
            body = null,
            authorized = true
        )
        return NeZvoniApiJson.parseAutoRenewResponse(response)
    }

    /**
     * PUT to the same path that getAutoRenew reads, and parsed the same way.
     */
    fun setAutoRenew(enabled: Boolean): AutoRenewStatus {
        val response = request(
            method = "PUT",
            path = NeZvoniApiPaths.BILLING_AUTO_RENEW,
            body = NeZvoniApiJson.autoRenewBody(enabled),
            authorized = true
        )
        return NeZvoniApiJson.parseAutoRenewResponse(response)
    }

    fun postBillingReceipt(payload: BillingReceiptPayload): BillingReceiptResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.BILLING_RECEIPT,
            body = NeZvoniApiJson.billingReceiptBody(payload),
            authorized = true
        )
        return NeZvoniApiJson.parseBillingReceiptResponse(response)
    }

    fun getTickets(): SupportTicketsResponse {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.TICKETS,
            body = null,
            authorized = true
        )
        return NeZvoniApiJson.parseTicketsResponse(response)
    }

    override fun getRules(): CloudRulesResponse {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.RULES,
            body = null,
            authorized = true
        )
        return NeZvoniApiJson.parseRulesResponse(response)
    }

    /**
     * The body is built from the given list, and the reply is parsed as the same
     * CloudRulesResponse that getRules returns.
     */
    override fun syncRules(rules: List<BlockRule>): CloudRulesResponse {
        val response = request(
            method = "PUT",
            path = NeZvoniApiPaths.RULES_SYNC,
            body = NeZvoniApiJson.rulesSyncBody(rules),
            authorized = true
        )
        return NeZvoniApiJson.parseRulesResponse(response)
    }

    /**
     * NeZvoniApiPaths.ticket percent-encodes the id, so an id with spaces or slashes stays one
     * path segment.
     */
    fun getTicket(ticketId: String): SupportTicketDetailResponse {
        val response = request(
            method = "GET",
            path = NeZvoniApiPaths.ticket(ticketId),
            body = null,
            authorized = true
        )
        return NeZvoniApiJson.parseTicketDetailResponse(response)
    }

    fun prepareAttachmentUpload(attachment: SupportAttachmentMetadata): AttachmentUploadResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.ATTACHMENT_UPLOADS,
            body = NeZvoniApiJson.attachmentUploadBody(attachment),
            authorized = true
        )
        return NeZvoniApiJson.parseAttachmentUploadResponse(response)
    }

    /**
     * Bypasses request: the target is upload.uploadUrl, not joined to baseUrl, and none of the
     * JSON, installation or Authorization headers are added. Only the entries of upload.headers
     * are set. input is closed whether or not the send succeeds.
     */
    fun uploadPreparedAttachment(upload: PreparedAttachmentUpload, input: InputStream) {
        // Only the lowercase key "content-length" is read. A missing, non-numeric or negative
        // value leaves the connection in its default mode, where the body is buffered before
        // sending.
        val contentLength = upload.headers["content-length"]?.toLongOrNull()
        val connection = URL(upload.uploadUrl).openConnection() as HttpURLConnection
        // A blank method falls back to PUT, so "" and "  " both become PUT.
        connection.requestMethod = upload.method.ifBlank { "PUT" }
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.doOutput = true
        if (contentLength != null && contentLength >= 0L) {
            // Fixed-length mode streams without buffering, but the connection fails if the stream
            // holds a different number of bytes than announced.
            connection.setFixedLengthStreamingMode(contentLength)
        }
        // Every supplied header is copied as given, including the content-length entry read above.
        upload.headers.forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        try {
            // Both streams are closed by use before responseCode is read.
            input.use { connection.outputStream.use { output -> it.copyTo(output) } }
            val status = connection.responseCode
            if (status !in 200..299) {
                val errorText = connection.errorStream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                // Failures here are a plain IOException, so no session-expiry check runs. The
                // error text is cut to 160 characters, and trim drops the trailing space when that
                // text is empty, giving for example "HTTP 403".
                throw IOException("HTTP $status ${errorText.take(160)}".trim())
            }
        } finally {
            connection.disconnect()
        }
    }

    override fun postTicket(payload: SupportTicketPayload): SupportTicketResponse {
        val response = request(
            method = "POST",
            path = NeZvoniApiPaths.TICKETS,
            body = NeZvoniApiJson.supportTicketBody(payload),
            authorized = true
        )
        return NeZvoniApiJson.parseTicketResponse(response)
    }

    override fun postTicketMessage(payload: SupportMessagePayload) {
        request(
            method = "POST",
            path = NeZvoniApiPaths.ticketMessages(payload.ticketId),
            body = NeZvoniApiJson.supportMessageBody(payload),
            authorized = true
        )
    }

    fun postTicketRating(ticketId: String, rating: Int, comment: String? = null) {
        request(
            method = "POST",
            path = NeZvoniApiPaths.ticketRating(ticketId),
            body = NeZvoniApiJson.supportTicketRatingBody(rating, comment),
            authorized = true
        )
    }

    /**
     * Opens one connection per call from baseUrl plus path and sets the JSON and installation
     * headers. It adds a bearer token only when the call is authorized and the token is non-blank,
     * writes the body if there is one, and returns a 2xx body as text. The connection is
     * disconnected in every outcome.
     */
    private fun request(
        method: String,
        path: String,
        body: String?,
        authorized: Boolean
    ): String {
        val connection = URL(normalizedBaseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.setRequestProperty("Accept", "application/json")
        // Sent even on GET and DELETE calls that carry no body.
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-Installation-UUID", installationUuid)
        if (authorized) {
            // A null or blank token means no Authorization header at all, rather than an empty
            // Bearer value.
            sessionToken?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
        }
        return try {
            // Calls without a body never open the output stream.
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request if it has not gone yet, and blocks for up to
            // the read timeout.
            val status = connection.responseCode
            if (status in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // A missing error stream gives an empty string, so both exceptions always get
                // non-null text.
                val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Only a request that actually carried a session token can report that session as expired.
                val activeToken = sessionToken?.takeIf { it.isNotBlank() }?.takeIf { authorized }
                // When SessionExpiryPolicy judges the status and body expired, the callback fires
                // before the throw, so the listener runs even if the caller catches the exception.
                // The same reply on an unauthorized call throws a plain NeZvoniHttpException.
                if (activeToken != null && SessionExpiryPolicy.isSessionExpired(status, errorText, true)) {
                    onSessionExpired?.invoke(activeToken)
                    throw NeZvoniSessionExpiredException(statusCode = status, responseText = errorText)
                }
                throw NeZvoniHttpException(statusCode = status, responseText = errorText)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Trims whitespace and removes one trailing slash, so " base/ " becomes "base" and joins with
     * paths, which all begin with "/", without a double slash. "base//" keeps one slash.
     */
    private fun normalizedBaseUrl(): String = baseUrl.trim().removeSuffix("/")
}
