/*
 * Builds JSON request bodies and reads JSON responses for the remote API by string building and
 * regular expressions, with no JSON library. Request builders hand key/value pairs to jsonObject,
 * which drops null values, quotes and escapes strings through escape, and inserts RawJson text
 * verbatim for nested objects and arrays. Parsers read values by key with per-type regex helpers
 * and cut nested objects and arrays out with objectField and arrayObjects, both built on
 * balancedJson's bracket matching. Every lookup takes the first match of the quoted key anywhere
 * in the text it is given, so parsers narrow the text to a sub-object before reading fields that
 * may repeat elsewhere.
 */
package com.elritro.nezvoni.network

import com.elritro.nezvoni.core.AutoRenewStatus
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.BlockRuleMatchMode
import java.time.Instant
import java.util.Locale

/**
 * Holds no state: each function depends only on its arguments, apart from parseEntitlement's
 * default clock.
 */
object NeZvoniApiJson {
    /**
     * Both values are trimmed and always sent, even when blank.
     */
    fun authStartBody(email: String, installationUuid: String): String =
        jsonObject(
            "email" to email.trim(),
            "installationUuid" to installationUuid.trim(),
        )

    /**
     * requestId is sent under the key challengeId and is left out when null or blank.
     * consentVersion becomes a nested object only when non-blank, so " v2 " yields
     * "consent":{"version":"v2"}, while null or "  " leaves the consent key out.
     */
    fun authVerifyBody(
        email: String,
        code: String,
        installationUuid: String,
        requestId: String?,
        consentVersion: String? = null,
    ): String =
        jsonObject(
            "email" to email.trim(),
            "code" to code.trim(),
            "installationUuid" to installationUuid.trim(),
            "challengeId" to requestId?.trim()?.takeIf { it.isNotBlank() },
            "consent" to consentVersion
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { RawJson(jsonObject("version" to it)) },
        )

    /**
     * platform is fixed. codeChallenge goes out untrimmed, like codeVerifier in oauthExchangeBody.
     */
    fun oauthStartBody(provider: String, codeChallenge: String): String =
        jsonObject(
            "provider" to provider.trim(),
            "platform" to "android",
            "codeChallenge" to codeChallenge,
        )

    /**
     * Consent is built the same way as in authVerifyBody. ticket and installationUuid are trimmed;
     * codeVerifier is sent as given.
     */
    fun oauthExchangeBody(
        ticket: String,
        codeVerifier: String,
        installationUuid: String,
        consentVersion: String?,
    ): String =
        jsonObject(
            "ticket" to ticket.trim(),
            "codeVerifier" to codeVerifier,
            "installationUuid" to installationUuid.trim(),
            "consent" to consentVersion
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { RawJson(jsonObject("version" to it)) },
        )

    fun meConsentBody(version: String): String =
        jsonObject("version" to version.trim())

    /**
     * category and message are sent untrimmed. contact and diagnostics are left out when null or
     * blank. The three flags are always present, and attachments is always an array, "[]" when the
     * list is empty.
     */
    fun supportTicketBody(payload: SupportTicketPayload): String =
        jsonObject(
            "category" to payload.category,
            "message" to payload.message,
            "contact" to payload.contact?.trim()?.takeIf { it.isNotBlank() },
            "diagnostics" to payload.diagnostics?.trim()?.takeIf { it.isNotBlank() },
            "includeDiagnostics" to payload.includeDiagnostics,
            "includeMaskedLog" to payload.includeMaskedLog,
            "includeFullNumbers" to payload.includeFullNumbers,
            "attachments" to attachmentsJson(payload.attachments),
        )

    fun supportMessageBody(payload: SupportMessagePayload): String =
        jsonObject(
            "message" to payload.message,
            "attachments" to attachmentsJson(payload.attachments),
        )

    /**
     * rating is sent as a bare number without a range check; a blank comment is left out.
     */
    fun supportTicketRatingBody(rating: Int, comment: String? = null): String =
        jsonObject(
            "rating" to rating,
            "comment" to comment?.trim()?.takeIf { it.isNotBlank() },
        )

    /**
     * channel is always "web", whatever the caller passes.
     */
    fun billingCheckoutBody(planCode: String, returnUrl: String): String =
        jsonObject(
            "channel" to "web",
            "planCode" to planCode.trim(),
            "returnUrl" to returnUrl.trim(),
        )

    /**
     * provider and productId are non-null but are still left out when blank, so a payload whose
     * fields are all blank serializes to "{}".
     */
    fun billingReceiptBody(payload: BillingReceiptPayload): String =
        jsonObject(
            "provider" to payload.provider.trim().takeIf { it.isNotBlank() },
            "productId" to payload.productId.trim().takeIf { it.isNotBlank() },
            "subscriptionId" to payload.subscriptionId?.trim()?.takeIf { it.isNotBlank() },
            "purchaseId" to payload.purchaseId?.trim()?.takeIf { it.isNotBlank() },
            "purchaseToken" to payload.purchaseToken?.trim()?.takeIf { it.isNotBlank() },
            "idempotencyKey" to payload.idempotencyKey?.trim()?.takeIf { it.isNotBlank() },
        )

    fun mePreferencesBody(
        supportEmailRepliesEnabled: Boolean,
        projectNewsEmailsEnabled: Boolean,
    ): String =
        jsonObject(
            "supportEmailRepliesEnabled" to supportEmailRepliesEnabled,
            "projectNewsEmailsEnabled" to projectNewsEmailsEnabled,
        )

    /**
     * Unlike the entries built by attachmentsJson, this body never carries a storageKey.
     */
    fun attachmentUploadBody(attachment: SupportAttachmentMetadata): String =
        jsonObject(
            "fileName" to attachment.fileName,
            "mimeType" to attachment.mimeType,
            "sizeBytes" to attachment.sizeBytes,
        )

    /**
     * RawJson keeps the array from being quoted as a string.
     */
    fun rulesSyncBody(rules: List<BlockRule>): String =
        jsonObject("rules" to RawJson(rulesJson(rules)))

    /**
     * The nested devHint object is cut out first so that its "code" key is read only from inside
     * it.
     */
    fun parseAuthStart(rawJson: String): AuthStartResponse {
        val debugHint = objectField(rawJson, "devHint")
        // challengeId wins over requestId when both are present; both missing gives a null
        // requestId.
        val requestId = stringField(rawJson, "challengeId")
            ?: stringField(rawJson, "requestId")
        // The code comes from devHint.code, then from the flat devHintCode, then from devCode.
        val debugCode = debugHint?.let { stringField(it, "code") }
            ?: stringField(rawJson, "devHintCode")
            ?: stringField(rawJson, "devCode")
        // Values out of range fall back to the defaults: codeLength 12 or a missing key gives
        // DEFAULT_CODE_LENGTH, and resendAfterSeconds -5 or 4000 gives
        // DEFAULT_RESEND_AFTER_SECONDS.
        return AuthStartResponse(
            requestId = requestId,
            devHintCode = debugCode,
            codeLength = integerField(rawJson, "codeLength")?.takeIf { it in 4..10 } ?: AuthStartResponse.DEFAULT_CODE_LENGTH,
            resendAfterSeconds = integerField(rawJson, "resendAfterSeconds")
                ?.takeIf { it in 0..3_600 }
                ?: AuthStartResponse.DEFAULT_RESEND_AFTER_SECONDS,
        )
    }

    /**
     * Falls back to the key "token"; null when neither key holds a non-blank string.
     */
    fun parseAuthVerify(rawJson: String): AuthVerifyResponse =
        AuthVerifyResponse(
            sessionToken = stringField(rawJson, "sessionToken") ?: stringField(rawJson, "token"),
        )

    /**
     * Entries whose id is missing or blank are dropped; a missing title becomes "".
     */
    fun parseOAuthProviders(rawJson: String): List<RemoteOAuthProvider> =
        arrayObjects(rawJson, "providers").mapNotNull { item ->
            val id = stringField(item, "id")?.trim().orEmpty()
            if (id.isBlank()) {
                null
            } else {
                RemoteOAuthProvider(
                    id = id,
                    title = stringField(item, "title").orEmpty(),
                )
            }
        }

    /**
     * A missing URL becomes "", not null.
     */
    fun parseOAuthStart(rawJson: String): OAuthStartResponse =
        OAuthStartResponse(
            authorizeUrl = stringField(rawJson, "authorizeUrl").orEmpty().trim(),
        )

    /**
     * The email comes from the user object when it exists, else from the top level. deviceActive
     * is false when no device object is present.
     */
    fun parseMe(rawJson: String): RemoteMe {
        val userJson = objectField(rawJson, "user")
        val deviceJson = objectField(rawJson, "device")
        val preferencesJson = objectField(rawJson, "emailPreferences")
        // consentVersionReported is true whenever a consentVersion key appears, even with a null or blank
        // value, in which case consentVersion itself is null.
        return RemoteMe(
            email = userJson?.let { stringField(it, "email") } ?: stringField(rawJson, "email"),
            installationUuid = deviceJson?.let { stringField(it, "installationUuid") },
            deviceActive = deviceJson?.let { booleanField(it, "active") } ?: false,
            supportEmailRepliesEnabled = when {
                // The source is picked by which container exists, emailPreferences first, then
                // user, then the top level. Once a container is chosen, a key missing inside it
                // gives false with no further fallback.
                preferencesJson != null -> booleanField(preferencesJson, "supportEmailRepliesEnabled")
                userJson != null -> booleanField(userJson, "supportEmailRepliesEnabled")
                else -> booleanField(rawJson, "supportEmailRepliesEnabled")
            },
            projectNewsEmailsEnabled = when {
                preferencesJson != null -> booleanField(preferencesJson, "projectNewsEmailsEnabled")
                userJson != null -> booleanField(userJson, "projectNewsEmailsEnabled")
                else -> booleanField(rawJson, "projectNewsEmailsEnabled")
            },
            consentVersion = stringField(rawJson, "consentVersion"),
            consentVersionReported = hasField(rawJson, "consentVersion"),
        )
    }

    fun parseAccountDeletion(rawJson: String): AccountDeletionResponse =
        AccountDeletionResponse(status = stringField(rawJson, "status"))

    /**
     * Both status and source are lowercased with Locale.ROOT, so "GRACE" and "grace" are treated
     * alike, and this does not depend on the device locale.
     */
    fun parseEntitlement(rawJson: String, nowMillis: Long = System.currentTimeMillis()): RemoteEntitlement {
        val rawStatus = stringField(rawJson, "status")
        val status = rawStatus?.lowercase(Locale.ROOT)
        val source = stringField(rawJson, "source")?.lowercase(Locale.ROOT)
        // Zero when graceUntilAt is absent, non-positive or unparsable.
        val graceUntilMillis = firstMillisField(rawJson, "graceUntilAt")
        // Branch order matters. The source checks run first, so source "trial" with status
        // "active" is TRIAL, not ACTIVE. Grace is checked against the clock before the generic set
        // that would map it to ACTIVE: with now = 2000, graceUntilAt 1000 gives EXPIRED and
        // graceUntilAt 3000 gives ACTIVE.
        val normalizedStatus = when {
            source == "trial" && status == "active" ->
                RemoteEntitlementStatus.TRIAL
            // Any source beginning with "manual" counts, paired only with status "active".
            source?.startsWith("manual") == true && status == "active" ->
                RemoteEntitlementStatus.MANUAL
            status == "grace" && graceUntilMillis <= 0L ->
                RemoteEntitlementStatus.EXPIRED
            status == "grace" && graceUntilMillis <= nowMillis ->
                RemoteEntitlementStatus.EXPIRED
            status in setOf("active", "subscription", "active_subscription", "grace") ->
                RemoteEntitlementStatus.ACTIVE
            status in setOf("manual", "manual_access", "active_manual_access") ->
                RemoteEntitlementStatus.MANUAL
            status in setOf("trial", "active_trial") ->
                RemoteEntitlementStatus.TRIAL
            status in setOf("expired", "denied", "revoked") ->
                RemoteEntitlementStatus.EXPIRED
            else -> RemoteEntitlementStatus.UNKNOWN
        }
        // For an active grace period the grace end is the expiry, so graceUntilAt 3000 gives 3000.
        // For an expired grace period the expiry is 0. Otherwise it is the first positive value
        // among expiresAt, validUntilAt and graceUntilAt.
        val validUntilMillis = if (status == "grace" && normalizedStatus == RemoteEntitlementStatus.ACTIVE) {
            graceUntilMillis
        } else if (status == "grace") {
            0L
        } else {
            firstMillisField(rawJson, "expiresAt", "validUntilAt", "graceUntilAt")
        }
        // A checkedAt that is missing or zero is replaced by nowMillis.
        return RemoteEntitlement(
            status = normalizedStatus,
            expiresAtMillis = validUntilMillis,
            checkedAtMillis = firstMillisField(rawJson, "checkedAt")
                .takeIf { it > 0L }
                ?: nowMillis,
        )
    }

    /**
     * Accepts the ticket either wrapped in a "ticket" object or as the top-level object.
     */
    fun parseTicketResponse(rawJson: String): SupportTicketResponse {
        val ticket = objectField(rawJson, "ticket") ?: rawJson
        return SupportTicketResponse(
            id = stringField(ticket, "id").orEmpty(),
            status = stringField(ticket, "status").orEmpty(),
        )
    }

    fun parseBillingPlansResponse(rawJson: String): BillingPlansResponse =
        BillingPlansResponse(
            plans = arrayObjects(rawJson, "plans").map { planJson ->
                parseBillingPlan(planJson)
            },
        )

    /**
     * planCode falls back to the key "plan"; a missing expiresAt gives 0.
     */
    fun parseBillingCheckoutResponse(rawJson: String): BillingCheckoutResponse =
        BillingCheckoutResponse(
            checkoutUrl = stringField(rawJson, "checkoutUrl").orEmpty(),
            planCode = stringField(rawJson, "planCode") ?: stringField(rawJson, "plan"),
            expiresAtMillis = firstMillisField(rawJson, "expiresAt"),
        )

    /**
     * Both flags default to false. nextChargeAt is 0 when absent. amountMinor is read as a signed
     * Int, so a value beyond Int range gives null.
     */
    fun parseAutoRenewResponse(rawJson: String): AutoRenewStatus =
        AutoRenewStatus(
            enabled = booleanField(rawJson, "enabled"),
            available = booleanField(rawJson, "available"),
            reason = stringField(rawJson, "reason"),
            planCode = stringField(rawJson, "planCode"),
            nextChargeAtMillis = millisField(rawJson, "nextChargeAt"),
            amountMinor = integerField(rawJson, "amountMinor")?.toLong(),
            currency = stringField(rawJson, "currency"),
        )

    fun autoRenewBody(enabled: Boolean): String =
        jsonObject("enabled" to enabled)

    /**
     * Reads the reason from a response body that may be an error payload; null when the key is
     * absent or blank.
     */
    fun autoRenewRefusalReason(responseText: String): String? =
        stringField(responseText, "reason")

    /**
     * entitlementRefreshAfterSeconds is read with millisField, so a bare number or numeric string
     * gives that number, and a missing or unparsable value gives 0.
     */
    fun parseBillingReceiptResponse(rawJson: String): BillingReceiptResponse =
        BillingReceiptResponse(
            status = stringField(rawJson, "status").orEmpty(),
            provider = stringField(rawJson, "provider"),
            eventId = stringField(rawJson, "eventId"),
            entitlementStatus = stringField(rawJson, "entitlementStatus"),
            entitlementRefreshAfterSeconds = millisField(rawJson, "entitlementRefreshAfterSeconds"),
        )

    fun parseTicketsResponse(rawJson: String): SupportTicketsResponse =
        SupportTicketsResponse(
            tickets = arrayObjects(rawJson, "tickets").map { ticketJson ->
                parseTicketSummary(ticketJson)
            },
            nextCursor = stringField(rawJson, "nextCursor"),
        )

    /**
     * Like parseTicketResponse, this accepts a wrapped or top-level ticket. Each message carries
     * its own attachments list, parsed by parseTicketMessage.
     */
    fun parseTicketDetailResponse(rawJson: String): SupportTicketDetailResponse {
        val ticket = objectField(rawJson, "ticket") ?: rawJson
        return SupportTicketDetailResponse(
            ticket = SupportTicketDetail(
                id = stringField(ticket, "id").orEmpty(),
                subject = stringField(ticket, "subject"),
                status = stringField(ticket, "status").orEmpty(),
                ratingScore = ratingScore(ticket),
                ratingComment = stringField(ticket, "ratingComment"),
                ratedAtMillis = firstMillisField(ticket, "ratedAt"),
                attachments = arrayObjects(ticket, "attachments").map { attachmentJson ->
                    parseTicketAttachment(attachmentJson)
                },
                messages = arrayObjects(ticket, "messages").map { messageJson ->
                    parseTicketMessage(messageJson)
                },
            ),
        )
    }

    /**
     * upload is null when no "upload" object is present; allowed defaults to false.
     */
    fun parseAttachmentUploadResponse(rawJson: String): AttachmentUploadResponse {
        val uploadJson = objectField(rawJson, "upload")
        return AttachmentUploadResponse(
            allowed = booleanField(rawJson, "allowed"),
            reason = stringField(rawJson, "reason"),
            upload = uploadJson?.let { parsePreparedAttachmentUpload(it) },
        )
    }

    /**
     * syncedAtMillis is 0 when syncedAt is absent or not positive.
     */
    fun parseRulesResponse(rawJson: String): CloudRulesResponse =
        CloudRulesResponse(
            rules = arrayObjects(rawJson, "rules").map { ruleJson ->
                parseBlockRule(ruleJson)
            },
            syncedAtMillis = firstMillisField(rawJson, "syncedAt"),
        )

    /**
     * Names are tried in order and the first positive value wins. With updatedAt at 0 and
     * createdAt at 5000, the result is 5000; when all are missing or zero, it is 0.
     */
    private fun firstMillisField(rawJson: String, vararg names: String): Long =
        names.firstNotNullOfOrNull { name ->
            millisField(rawJson, name).takeIf { it > 0L }
        } ?: 0L

    private fun parseTicketSummary(rawJson: String): SupportTicketSummary =
        SupportTicketSummary(
            id = stringField(rawJson, "id").orEmpty(),
            subject = stringField(rawJson, "subject"),
            status = stringField(rawJson, "status").orEmpty(),
            updatedAtMillis = firstMillisField(rawJson, "updatedAt", "createdAt"),
            ratingScore = ratingScore(rawJson),
            ratingComment = stringField(rawJson, "ratingComment"),
            ratedAtMillis = firstMillisField(rawJson, "ratedAt"),
        )

    /**
     * The quotes in the key keep "rating" from matching "ratingScore". The lookup falls back to
     * "rating" only when ratingScore is absent or not an integer.
     */
    private fun ratingScore(rawJson: String): Int? =
        integerField(rawJson, "ratingScore") ?: integerField(rawJson, "rating")

    /**
     * currency defaults to "RUB" when missing or blank. amountMinor goes through millisField, so
     * it is a non-negative Long. Missing periods are 0.
     */
    private fun parseBillingPlan(rawJson: String): BillingPlan =
        BillingPlan(
            code = stringField(rawJson, "code").orEmpty(),
            title = stringField(rawJson, "title").orEmpty(),
            currency = stringField(rawJson, "currency").orEmpty().ifBlank { "RUB" },
            amountMinor = millisField(rawJson, "amountMinor"),
            periodMonths = integerField(rawJson, "periodMonths") ?: 0,
            periodDays = integerField(rawJson, "periodDays") ?: 0,
        )

    /**
     * The Elvis binds after orEmpty, so body falls back to message, then to "", and is never null.
     */
    private fun parseTicketMessage(rawJson: String): SupportTicketMessage =
        SupportTicketMessage(
            id = stringField(rawJson, "id").orEmpty(),
            ticketId = stringField(rawJson, "ticketId"),
            authorType = stringField(rawJson, "authorType"),
            body = stringField(rawJson, "body") ?: stringField(rawJson, "message").orEmpty(),
            createdAtMillis = firstMillisField(rawJson, "createdAt"),
            attachments = arrayObjects(rawJson, "attachments").map { attachmentJson ->
                parseTicketAttachment(attachmentJson)
            },
        )

    /**
     * fileName and mimeType fall back to alternate keys and then to fixed defaults. sizeBytes uses
     * "size" only when sizeBytes is missing or zero.
     */
    private fun parseTicketAttachment(rawJson: String): SupportTicketAttachment =
        SupportTicketAttachment(
            id = stringField(rawJson, "id").orEmpty(),
            fileName = stringField(rawJson, "fileName")
                ?: stringField(rawJson, "name")
                ?: "attachment",
            mimeType = stringField(rawJson, "mimeType")
                ?: stringField(rawJson, "contentType")
                ?: "application/octet-stream",
            sizeBytes = millisField(rawJson, "sizeBytes").takeIf { it > 0L } ?: millisField(rawJson, "size"),
        )

    /**
     * method defaults to "PUT" when missing or blank; headers is empty when there is no headers
     * object.
     */
    private fun parsePreparedAttachmentUpload(rawJson: String): PreparedAttachmentUpload =
        PreparedAttachmentUpload(
            storageKey = stringField(rawJson, "storageKey").orEmpty(),
            method = stringField(rawJson, "method").orEmpty().ifBlank { "PUT" },
            uploadUrl = stringField(rawJson, "uploadUrl").orEmpty(),
            headers = stringMap(objectField(rawJson, "headers")),
            expiresInSeconds = millisField(rawJson, "expiresInSeconds"),
        )

    /**
     * id falls back to localId and then to "". active defaults to true, unlike the other flags,
     * which default to false.
     */
    private fun parseBlockRule(rawJson: String): BlockRule =
        BlockRule(
            id = stringField(rawJson, "id")
                ?: stringField(rawJson, "localId")
                ?: "",
            title = stringField(rawJson, "title").orEmpty(),
            phonePattern = stringField(rawJson, "phonePattern"),
            callerLabelPattern = stringField(rawJson, "callerLabelPattern"),
            blockByPhone = booleanField(rawJson, "blockByPhone"),
            blockByCallerLabel = booleanField(rawJson, "blockByCallerLabel"),
            blockHiddenNumber = booleanField(rawJson, "blockHiddenNumber"),
            active = booleanField(rawJson, "active", defaultValue = true),
            matchMode = blockRuleMatchMode(stringField(rawJson, "matchMode")),
            createdAtMillis = millisField(rawJson, "createdAtMillis"),
        )

    /**
     * matchMode is written by enum name so that blockRuleMatchMode reads it back. Blank patterns
     * are left out, and a negative createdAtMillis is sent as 0. An empty list gives "[]".
     */
    private fun rulesJson(rules: List<BlockRule>): String =
        rules.joinToString(
            prefix = "[",
            postfix = "]",
        ) { rule ->
            jsonObject(
                "id" to rule.id,
                "title" to rule.title,
                "phonePattern" to rule.phonePattern?.takeIf { it.isNotBlank() },
                "callerLabelPattern" to rule.callerLabelPattern?.takeIf { it.isNotBlank() },
                "blockByPhone" to rule.blockByPhone,
                "blockByCallerLabel" to rule.blockByCallerLabel,
                "blockHiddenNumber" to rule.blockHiddenNumber,
                "active" to rule.active,
                "matchMode" to rule.matchMode.name,
                "createdAtMillis" to rule.createdAtMillis.coerceAtLeast(0L),
            )
        }

    /**
     * valueOf is case-sensitive and throws on unknown names, including the "" produced for null.
     * Any such value, a lowercase spelling of a constant among them, falls back to ANY_ENABLED.
     */
    private fun blockRuleMatchMode(value: String?): BlockRuleMatchMode =
        runCatching { BlockRuleMatchMode.valueOf(value.orEmpty()) }
            .getOrDefault(BlockRuleMatchMode.ANY_ENABLED)

    /**
     * storageKey is left out when null or blank. The result is RawJson so the array is embedded
     * unquoted.
     */
    private fun attachmentsJson(attachments: List<SupportAttachmentMetadata>): RawJson =
        RawJson(
            attachments.joinToString(
                prefix = "[",
                postfix = "]",
            ) { attachment ->
                jsonObject(
                    "fileName" to attachment.fileName,
                    "mimeType" to attachment.mimeType,
                    "sizeBytes" to attachment.sizeBytes,
                    "storageKey" to attachment.storageKey?.takeIf { it.isNotBlank() },
                )
            },
        )

    // Fields with null values are left out of the object.
    private fun jsonObject(vararg fields: Pair<String, Any?>): String =
        fields
            .filter { (_, value) -> value != null }
            .joinToString(
                prefix = "{",
                postfix = "}",
                separator = ",",
            ) { (key, value) ->
                "\"${escape(key)}\":${jsonValue(value)}"
            }

    /**
     * RawJson text is inserted unchecked. Booleans and numbers use toString unquoted, and any
     * other type is quoted through its toString.
     */
    private fun jsonValue(value: Any?): String =
        when (value) {
            null -> "null"
            is RawJson -> value.value
            is Boolean -> value.toString()
            is Number -> value.toString()
            else -> "\"${escape(value.toString())}\""
        }

    private fun escape(value: String): String =
        buildString(value.length) {
            value.forEach { char ->
                when (char) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> if (char < ' ') append("\\u%04x".format(char.code)) else append(char)
                }
            }
        }

    /**
     * Matches only a quoted string value; the inner group accepts backslash escapes, so an escaped
     * quote does not end the value. A number, boolean or null value gives null. The value is
     * unescaped and trimmed, and a blank result becomes null.
     */
    private fun stringField(rawJson: String, name: String): String? {
        val pattern = Regex("\"" + Regex.escape(name) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        val value = pattern.find(rawJson)?.groupValues?.get(1) ?: return null
        return unescape(value).trim().takeIf { it.isNotBlank() }
    }

    // Accepts an ISO-8601 instant or a number, given as a string or as a bare number.
    private fun millisField(rawJson: String, name: String): Long {
        // A quoted value is tried first as an instant, then as a plain number, then as 0. Negative
        // results are clamped to 0.
        stringField(rawJson, name)?.let { value ->
            return runCatching { Instant.parse(value).toEpochMilli() }
                .getOrElse { value.toLongOrNull() ?: 0L }
                .coerceAtLeast(0L)
        }

        // The bare form takes only leading digits, so 1500.7 gives 1500, while a negative bare
        // number does not match and gives 0.
        val pattern = Regex("\"" + Regex.escape(name) + "\"\\s*:\\s*(\\d+)")
        return pattern.find(rawJson)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
            ?.coerceAtLeast(0L)
            ?: 0L
    }

    /**
     * True for a key with any value, null included, and for a key inside nested objects.
     */
    private fun hasField(rawJson: String, name: String): Boolean {
        return Regex("\"" + Regex.escape(name) + "\"\\s*:").containsMatchIn(rawJson)
    }

    /**
     * Only bare, optionally negative integers match; a quoted "5" gives null, and so does a value
     * beyond Int range.
     */
    private fun integerField(rawJson: String, name: String): Int? {
        val pattern = Regex("\"" + Regex.escape(name) + "\"\\s*:\\s*(-?\\d+)")
        return pattern.find(rawJson)?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    /**
     * Only the bare literals true and false match, so a quoted "true" gives the default.
     */
    private fun booleanField(rawJson: String, name: String, defaultValue: Boolean = false): Boolean {
        val pattern = Regex("\"" + Regex.escape(name) + "\"\\s*:\\s*(true|false)")
        return pattern.find(rawJson)
            ?.groupValues
            ?.get(1)
            ?.toBooleanStrictOrNull()
            ?: defaultValue
    }

    /**
     * Collects every string-to-string pair in the text, including pairs inside nested objects.
     * Non-string values are skipped, a later duplicate key overwrites an earlier one, and blank
     * keys are dropped at the end.
     */
    private fun stringMap(rawJson: String?): Map<String, String> {
        if (rawJson == null) return emptyMap()
        val pattern = Regex("\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        val result = linkedMapOf<String, String>()
        pattern.findAll(rawJson).forEach { match ->
            val key = unescape(match.groupValues[1]).trim()
            val value = unescape(match.groupValues[2]).trim()
            result[key] = value
        }
        return result.filterKeys { key -> key.isNotBlank() }
    }

    /**
     * range.last is the index of the opening brace, which balancedJson needs as its start. The
     * result includes both braces.
     */
    private fun objectField(rawJson: String, name: String): String? {
        val pattern = Regex("\"" + Regex.escape(name) + "\"\\s*:\\s*\\{")
        val match = pattern.find(rawJson) ?: return null
        return balancedJson(rawJson, match.range.last, '{', '}')
    }

    // Collects the top-level objects of the named array.
    private fun arrayObjects(rawJson: String, name: String): List<String> {
        // Locates the named array and cuts it out; a missing or unbalanced array gives an empty
        // list.
        val pattern = Regex("\"" + Regex.escape(name) + "\"\\s*:\\s*\\[")
        val match = pattern.find(rawJson) ?: return emptyList()
        val array = balancedJson(rawJson, match.range.last, '[', ']') ?: return emptyList()
        val result = mutableListOf<String>()
        // Starts at 1 and stops before the last index to skip the outer brackets.
        var index = 1
        while (index < array.length - 1) {
            // Scalar elements are stepped over one character at a time; only text starting with a
            // brace becomes an item.
            if (array[index] == '{') {
                val item = balancedJson(array, index, '{', '}')
                if (item != null) {
                    result.add(item)
                    // Jumping past the whole item keeps objects nested inside it from being
                    // collected again, so [{"a":{}},{}] yields two items.
                    index += item.length
                    continue
                }
            }
            index += 1
        }
        return result
    }

    // Returns the text from startIndex to its matching close bracket, ignoring brackets inside strings.
    private fun balancedJson(rawJson: String, startIndex: Int, open: Char, close: Char): String? {
        // Needs startIndex to point at the open character; otherwise it returns null.
        if (startIndex !in rawJson.indices || rawJson[startIndex] != open) return null
        var depth = 0
        var inString = false
        var escaping = false
        // Only the given bracket pair is counted. When matching braces, square brackets do not
        // change the depth.
        for (index in startIndex until rawJson.length) {
            val char = rawJson[index]
            if (inString) {
                when {
                    // The character after a backslash is skipped, so an escaped quote does not end
                    // the string.
                    escaping -> escaping = false
                    char == '\\' -> escaping = true
                    char == '"' -> inString = false
                }
                continue
            }
            when (char) {
                '"' -> inString = true
                open -> depth += 1
                close -> {
                    depth -= 1
                    if (depth == 0) {
                        return rawJson.substring(startIndex, index + 1)
                    }
                }
            }
        }
        // Reached when the text ends before depth returns to zero.
        return null
    }

    private fun unescape(value: String): String =
        buildString(value.length) {
            var index = 0
            while (index < value.length) {
                val char = value[index]
                // \uXXXX gives its UTF-16 unit. A backslash followed by any other character yields
                // that character alone, so "\/" gives "/". A trailing backslash is kept.
                if (char == '\\' && index + 1 < value.length) {
                    when (val next = value[index + 1]) {
                        '"' -> append('"')
                        '\\' -> append('\\')
                        'n' -> append('\n')
                        'r' -> append('\r')
                        't' -> append('\t')
                        'u' -> {
                            val code = value.substring(index + 2, minOf(index + 6, value.length))
                                .takeIf { it.length == 4 }?.toIntOrNull(16)
                            if (code == null) {
                                append(next)
                            } else {
                                append(code.toChar())
                                // Together with the step of 2 below, this skips all six characters
                                // of the escape.
                                index += 4
                            }
                        }
                        else -> append(next)
                    }
                    index += 2
                } else {
                    append(char)
                    index += 1
                }
            }
        }

    /**
     * Marks text that is already JSON so that jsonValue inserts it without quoting or escaping.
     */
    private data class RawJson(
        val value: String,
    )
}
