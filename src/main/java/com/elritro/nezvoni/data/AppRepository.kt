/*
 * Stores the app's call-screening state in one SharedPreferences file and connects it to the
 * Android contacts, call log, telecom and blocked-number providers and to the backend client. Most
 * list data (block rules, trusted sources, the app call log, the contact-name cache) is saved as
 * Base64 fields joined by control-character separators under a single key each. Settings,
 * entitlement, OAuth and support-queue values live under their own keys. Many methods read the
 * whole list, change it and write it back, so each mutation repeats a load, transform and save
 * cycle. Contact lookups have a side effect: they remove phone-block rules and system blocks for
 * numbers that turn out to belong to contacts.
 */
package com.elritro.nezvoni.data

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Base64
import com.elritro.nezvoni.BuildConfig
import com.elritro.nezvoni.account.AccountCleanupScope
import com.elritro.nezvoni.account.AccountConsentPolicy
import com.elritro.nezvoni.calls.ContactsLookup
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.BlockRuleContactCleanup
import com.elritro.nezvoni.core.BlockRuleMatchMode
import com.elritro.nezvoni.core.BlockRuleMerger
import com.elritro.nezvoni.core.BlockRuleTitleCleaner
import com.elritro.nezvoni.core.BulkTrustedSource
import com.elritro.nezvoni.core.BulkTrustedSourceJson
import com.elritro.nezvoni.core.CallLogContactDisplayName
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.CallLogEntryMerger
import com.elritro.nezvoni.core.CallLogEntryType
import com.elritro.nezvoni.core.CallLogRetention
import com.elritro.nezvoni.core.CloudRuleSyncPolicy
import com.elritro.nezvoni.core.CloudRuleSyncSnapshot
import com.elritro.nezvoni.core.CloudRuleSyncState
import com.elritro.nezvoni.core.ContactNameCache
import com.elritro.nezvoni.core.ContactNameRecord
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.OAuthPendingSignIn
import com.elritro.nezvoni.core.OAuthProvider
import com.elritro.nezvoni.core.PhoneNumberNormalizer
import com.elritro.nezvoni.core.PhoneNumberUnblockCandidates
import com.elritro.nezvoni.core.ScreeningSettings
import com.elritro.nezvoni.core.SilenceModeFallback
import com.elritro.nezvoni.core.SilenceModePolicy
import com.elritro.nezvoni.core.SilenceTarget
import com.elritro.nezvoni.core.StatsPeriod
import com.elritro.nezvoni.core.SupportTicketText
import com.elritro.nezvoni.core.TrustedSource
import com.elritro.nezvoni.core.TrustedSourceForm
import com.elritro.nezvoni.core.TrustedSourceMatchType
import com.elritro.nezvoni.core.TrustedSourceStatus
import com.elritro.nezvoni.core.TrustedSourcesRegistry
import com.elritro.nezvoni.core.UnknownNumbersMode
import com.elritro.nezvoni.core.UnknownNumbersModePolicy
import com.elritro.nezvoni.network.CloudRulesApi
import com.elritro.nezvoni.network.NeZvoniApiClient
import com.elritro.nezvoni.network.RemoteEntitlement
import com.elritro.nezvoni.network.RemoteEntitlementStatus
import com.elritro.nezvoni.network.RemoteMe
import com.elritro.nezvoni.network.SupportMessagePayload
import com.elritro.nezvoni.network.SupportTicketAttachment
import com.elritro.nezvoni.network.SupportTicketDetail
import com.elritro.nezvoni.network.SupportTicketMessage
import com.elritro.nezvoni.network.SupportTicketPayload
import com.elritro.nezvoni.network.SupportTicketSummary
import com.elritro.nezvoni.support.QueuedSupportRequest
import com.elritro.nezvoni.support.SupportQueueAttachmentUploader
import com.elritro.nezvoni.support.SupportQueueFlusher
import com.elritro.nezvoni.support.SupportQueueSender
import com.elritro.nezvoni.support.SupportTicketQueueCodec
import java.util.Locale
import java.util.UUID

/**
 * Central read/write point for persisted app state. Each public mutator reloads current data from
 * preferences instead of keeping its own copy, so several instances over the same preferences file
 * see each other's writes.
 */
class AppRepository(
    contextProvider: () -> Context,
    private val preferences: SharedPreferences,
) {
    /**
     * The context provider runs only on first access. Code paths that touch only preferences never
     * ask for a context.
     */
    private val appContext by lazy(contextProvider)
    /**
     * The bundled asset is parsed at most once per repository instance and then kept in memory.
     */
    private val bulkTrustedSources by lazy { loadDefaultBulkTrustedSources() }

    /**
     * Uses the application context, so the repository holds no reference to an Activity or Service
     * passed in, and opens the private storage file by STORAGE_NAME.
     */
    constructor(context: Context) : this(
        contextProvider = { context.applicationContext },
        preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE),
    )

    /**
     * Builds settings from individual keys. The defaults apply on a fresh install: contacts and
     * trusted sources allowed, silence target OFF, no expiry and no fallback. The unknown-numbers
     * mode may be migrated and written back as a side effect.
     */
    fun loadSettings(): ScreeningSettings = ScreeningSettings(
        allowContacts = preferences.getBoolean(KEY_ALLOW_CONTACTS, true),
        allowTrustedSources = preferences.getBoolean(KEY_ALLOW_TRUSTED, true),
        unknownNumbersMode = loadUnknownNumbersMode(),
        silenceTarget = silenceTarget(preferences.getString(KEY_SILENCE_TARGET, null)),
        silenceExpiresAtMillis = preferences.getLong(KEY_SILENCE_EXPIRES_AT, 0L),
        silenceUntilNextAppOpen = preferences.getBoolean(KEY_SILENCE_UNTIL_NEXT_OPEN, false),
        silenceFallback = loadSilenceFallback(),
    )

    /**
     * A recognised stored mode is returned as is. Otherwise the mode is derived once from the
     * legacy boolean and the install history, then saved under the new key so later calls take the
     * fast path.
     */
    private fun loadUnknownNumbersMode(): UnknownNumbersMode {
        val storedMode = preferences.getString(KEY_UNKNOWN_NUMBERS_MODE, null)
        UnknownNumbersModePolicy.fromStorage(storedMode)?.let { return it }

        // Yields null rather than the default true when the legacy key was never written, so the
        // policy can tell "never set" from "explicitly true".
        val legacyBlockUnknown = preferences.takeIf { it.contains(KEY_BLOCK_UNKNOWN) }
            ?.getBoolean(KEY_BLOCK_UNKNOWN, true)
        // The install check is passed as a lambda, so the package-manager query runs only if the
        // policy asks for it.
        return UnknownNumbersModePolicy.resolve(
            storedMode = storedMode,
            legacyBlockUnknown = legacyBlockUnknown,
            isExistingInstall = { isExistingInstallForUnknownNumbersMigration() },
        ).also { mode ->
            preferences.edit().putString(KEY_UNKNOWN_NUMBERS_MODE, mode.name).apply()
        }
    }

    /**
     * Counts as an existing install based on package install and update times plus whether any
     * preference other than the new mode key has been written. That key is excluded because
     * loadUnknownNumbersMode itself writes it. A failed package lookup passes null times instead
     * of throwing.
     */
    internal fun isExistingInstallForUnknownNumbersMigration(): Boolean {
        val packageInfo = runCatching {
            // From API 33 the flags-object overload of getPackageInfo is required; older releases
            // use the deprecated int-flags overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    appContext.packageName,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            }
        }.getOrNull()

        return UnknownNumbersModePolicy.isExistingInstall(
            firstInstallTimeMillis = packageInfo?.firstInstallTime,
            lastUpdateTimeMillis = packageInfo?.lastUpdateTime,
            hasStoredData = preferences.all.keys.any { key ->
                key != KEY_UNKNOWN_NUMBERS_MODE
            },
        )
    }

    /**
     * Returns settings with expired silence state resolved for the given time. It writes back only
     * when the policy changed something, so reading settings normally costs no write.
     */
    fun loadEffectiveSettings(nowMillis: Long = System.currentTimeMillis()): ScreeningSettings {
        val settings = loadSettings()
        val resolved = SilenceModePolicy.resolveExpired(settings, nowMillis)
        if (resolved != settings) {
            saveSettings(resolved)
        }
        return resolved
    }

    /**
     * Writes every settings field in one editor transaction. The unknown-numbers mode is stored by
     * enum name, which loadUnknownNumbersMode parses back.
     */
    fun saveSettings(settings: ScreeningSettings) {
        preferences.edit()
            .putBoolean(KEY_ALLOW_CONTACTS, settings.allowContacts)
            .putBoolean(KEY_ALLOW_TRUSTED, settings.allowTrustedSources)
            .putString(KEY_UNKNOWN_NUMBERS_MODE, settings.unknownNumbersMode.name)
            .putString(KEY_SILENCE_TARGET, settings.silenceTarget.name)
            .putLong(KEY_SILENCE_EXPIRES_AT, settings.silenceExpiresAtMillis)
            .putBoolean(KEY_SILENCE_UNTIL_NEXT_OPEN, settings.silenceUntilNextAppOpen)
            .also { editorCommand ->
                val fallback = settings.silenceFallback
                // With no fallback, all three fallback keys are removed. loadSilenceFallback then
                // reads a missing target as OFF and returns null, so null survives a save and load
                // round trip. A fallback whose target is OFF also loads back as null.
                if (fallback == null) {
                    editorCommand
                        .remove(KEY_SILENCE_FALLBACK_TARGET)
                        .remove(KEY_SILENCE_FALLBACK_EXPIRES_AT)
                        .remove(KEY_SILENCE_FALLBACK_UNTIL_NEXT_OPEN)
                } else {
                    editorCommand
                        .putString(KEY_SILENCE_FALLBACK_TARGET, fallback.target.name)
                        .putLong(KEY_SILENCE_FALLBACK_EXPIRES_AT, fallback.expiresAtMillis)
                        .putBoolean(
                            KEY_SILENCE_FALLBACK_UNTIL_NEXT_OPEN,
                            fallback.untilNextAppOpen,
                        )
                }
            }
            .apply()
    }

    /**
     * Returns true only when an until-next-open silence with a real target was active and has now
     * been rewritten by the policy. It returns false, with no write, when there is nothing to
     * clear.
     */
    fun clearSilenceUntilNextAppOpenIfNeeded(): Boolean {
        val settings = loadSettings()
        if (!settings.silenceUntilNextAppOpen || settings.silenceTarget == SilenceTarget.OFF) return false
        saveSettings(SilenceModePolicy.resolveUntilNextAppOpen(settings))
        return true
    }

    /**
     * Records with fewer than 8 fields are skipped. Fields 8 (match mode) and 9 (creation time)
     * are optional, so shorter records still load, with ANY_ENABLED and 0. A negative stored time
     * is raised to 0. The title is cleaned using the caller-label pattern from field 3 when it is
     * not blank.
     */
    fun loadRules(): List<BlockRule> = readRecords(KEY_RULES).mapNotNull { fields ->
        if (fields.size < 8) return@mapNotNull null
        BlockRule(
            id = fields[0],
            title = BlockRuleTitleCleaner.clean(fields[1], fields.getOrNull(3)?.takeIf(String::isNotBlank)),
            phonePattern = fields[2].takeIf(String::isNotBlank),
            callerLabelPattern = fields[3].takeIf(String::isNotBlank),
            blockByPhone = fields[4].toBoolean(),
            blockByCallerLabel = fields[5].toBoolean(),
            blockHiddenNumber = fields[6].toBoolean(),
            active = fields[7].toBoolean(),
            matchMode = fields.getOrNull(8)?.let(::blockRuleMatchMode) ?: BlockRuleMatchMode.ANY_ENABLED,
            createdAtMillis = fields.getOrNull(9)?.toLongOrNull()?.coerceAtLeast(0) ?: 0,
        )
    }

    /**
     * Upserts the rule, then passes the whole list through the contact cleanup against cached
     * contact numbers before saving. A phone-block rule for a number that is in the contact cache
     * can therefore be changed or dropped on save. The cloud pending flag is set when signed in.
     */
    fun saveRule(rule: BlockRule) {
        saveRules(cleanPhoneBlocksForCachedContacts(BlockRuleMerger.upsert(loadRules(), rule)), markCloudPending = true)
    }

    /**
     * The previous id is filtered out before the upsert, so an edit that changes the rule id
     * replaces the old record instead of leaving both.
     */
    fun replaceRule(previousRuleId: String, rule: BlockRule) {
        saveRules(
            cleanPhoneBlocksForCachedContacts(
                BlockRuleMerger.upsert(
                    rules = loadRules().filterNot { it.id == previousRuleId },
                    rule = rule,
                ),
            ),
            markCloudPending = true,
        )
    }

    /**
     * Removing an unknown id still rewrites the list and marks cloud sync pending when signed in.
     */
    fun removeRule(ruleId: String) {
        saveRules(loadRules().filterNot { it.id == ruleId }, markCloudPending = true)
    }

    /**
     * Returns false and skips the write, including the pending-sync flag, when the cleanup returns
     * a list equal to the current one. The plural variant below follows the same rule.
     */
    fun removePhoneBlockRulesForContact(phoneNumber: String?): Boolean {
        val rules = loadRules()
        val cleanedRules = BlockRuleContactCleanup.removePhoneBlocksForContactNumber(rules, phoneNumber)
        if (cleanedRules == rules) return false
        saveRules(cleanedRules, markCloudPending = true)
        return true
    }

    fun removePhoneBlockRulesForContacts(phoneNumbers: Iterable<String>): Boolean {
        val rules = loadRules()
        val cleanedRules = BlockRuleContactCleanup.removePhoneBlocksForContactNumbers(rules, phoneNumbers)
        if (cleanedRules == rules) return false
        saveRules(cleanedRules, markCloudPending = true)
        return true
    }

    /**
     * Clears the number from both stores: the app's own phone-block rules and, where the system
     * allows it, Android's blocked-number list.
     */
    fun removeBlockedListsForContact(phoneNumber: String?) {
        removePhoneBlockRulesForContact(phoneNumber)
        unblockSystemNumberIfAllowed(phoneNumber)
    }

    /**
     * Adds the automatic allowlist to the saved sources, then drops inactive ones. Callers never
     * see disabled entries, even though they stay stored.
     */
    fun loadTrustedSources(): List<TrustedSource> {
        val savedTrustedSources = readRecords(KEY_TRUSTED).mapNotNull(::trustedSourceFromFields)
        return TrustedSourcesRegistry.withAutomaticAllowlist(savedTrustedSources).filter { it.active }
    }

    fun loadBulkTrustedSources(): List<BulkTrustedSource> =
        bulkTrustedSources.filter { it.active }

    /**
     * Raw saved list: it keeps inactive entries and excludes automatic allowlist entries that were
     * never saved. The save and remove methods build on this list so stored overrides are
     * preserved.
     */
    private fun loadUserTrustedSources(): List<TrustedSource> =
        readRecords(KEY_TRUSTED).mapNotNull(::trustedSourceFromFields)

    /**
     * Any failure opening or decoding the asset yields an empty list, so bulk trusted matching is
     * then simply absent instead of failing.
     */
    internal fun loadDefaultBulkTrustedSources(): List<BulkTrustedSource> =
        runCatching {
            appContext.assets
                .open("trusted/wb-bank-seller-outbound-numbers.json")
                .bufferedReader()
                .use { BulkTrustedSourceJson.decode(it.readText()) }
        }.getOrDefault(emptyList())

    /**
     * Replaces any saved source with the same id and appends the new one at the end of the list.
     */
    fun saveTrustedSource(source: TrustedSource) {
        val sources = loadUserTrustedSources()
            .filterNot { it.id == source.id } + source
        preferences.edit()
            .putString(KEY_TRUSTED, encodeRecords(sources.map(::trustedFields)))
            .apply()
    }

    fun removeTrustedSource(sourceId: String) {
        val sources = loadUserTrustedSources().filterNot { it.id == sourceId }
        // For an id that belongs to the automatic allowlist, a copy of the built-in entry marked
        // inactive is stored in place of the removed record. Other ids are just dropped. After the
        // allowlist merge, loadTrustedSources filters inactive entries out.
        val allowlistSource = TrustedSourcesRegistry.automaticAllowlistSource(sourceId)
            ?.copy(active = false)
        val stored = if (allowlistSource == null) sources else sources + allowlistSource
        preferences.edit()
            .putString(KEY_TRUSTED, encodeRecords(stored.map(::trustedFields)))
            .apply()
    }

    /**
     * Records need at least 7 fields; fields 7 to 13 are optional, so older shorter records still
     * load with defaults. Unknown enum names fall back to ALLOW, NO_RULE_MATCHED and PROCESSED.
     * The list is sorted newest first before the limit is applied, whatever the stored order.
     */
    fun loadCallLog(limit: Int = 50): List<CallLogEntry> = readRecords(KEY_LOG).mapNotNull { fields ->
        if (fields.size < 7) return@mapNotNull null
        CallLogEntry(
            id = fields[0],
            phoneNumber = fields[1].takeIf(String::isNotBlank),
            callerDisplayName = fields[2].takeIf(String::isNotBlank),
            decision = runCatching { Decision.valueOf(fields[3]) }.getOrDefault(Decision.ALLOW),
            reason = runCatching { DecisionReason.valueOf(fields[4]) }
                .getOrDefault(DecisionReason.NO_RULE_MATCHED),
            createdAtMillis = fields[5].toLongOrNull() ?: 0,
            matchedRuleId = fields[6].takeIf(String::isNotBlank),
            type = fields.getOrNull(7)?.let(::callLogEntryType) ?: CallLogEntryType.PROCESSED,
            contactDisplayName = fields.getOrNull(8)?.takeIf(String::isNotBlank),
            durationSeconds = fields.getOrNull(9)?.toLongOrNull()?.coerceAtLeast(0) ?: 0,
            contactPhotoUri = fields.getOrNull(10)?.takeIf(String::isNotBlank),
            simLabel = fields.getOrNull(11)?.takeIf(String::isNotBlank),
            callTransportLabel = fields.getOrNull(12)?.takeIf(String::isNotBlank),
            simPhoneLast4 = fields.getOrNull(13)?.takeIf(String::isNotBlank),
        )
    }.sortedByDescending { it.createdAtMillis }.take(limit)

    /**
     * Merges up to 100 app entries with up to 100 system call-log entries, refreshes contact names
     * and photos for each, then applies the limit. Every entry whose number resolves to a contact
     * also triggers unblocking that number, once per normalized number for each call.
     */
    fun loadVisibleCallLog(limit: Int = 50): List<CallLogEntry> {
        val contactsLookup = ContactsLookup(appContext)
        val contactsReadable = canReadContacts()
        val cleanedContactNumbers = mutableSetOf<String>()
        // Lets the full contact cache refresh run at most once per call, and only when an entry's
        // live lookup misses.
        var contactsCacheRefreshed = false
        return CallLogEntryMerger
            .merge(loadCallLog(limit = 100), loadSystemCallLog(limit = 100))
            .map { entry ->
                withFreshContactDisplayName(
                    entry = entry,
                    contactsLookup = contactsLookup,
                    contactsReadable = contactsReadable,
                    cleanedContactNumbers = cleanedContactNumbers,
                    refreshContactsCacheIfNeeded = {
                        if (!contactsCacheRefreshed) {
                            refreshContactsCache()
                            contactsCacheRefreshed = true
                        }
                    },
                )
            }
            .take(limit)
    }

    fun canReadContacts(): Boolean =
        appContext.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun canReadSystemCallLog(): Boolean =
        appContext.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    /**
     * Puts the new entry in front of the stored entries, which loadCallLog has capped at
     * MAX_STORED and sorted newest first. CallLogRetention then decides what is kept as of the
     * current time before the list is rewritten.
     */
    fun addCallLogEntry(entry: CallLogEntry) {
        val entries = CallLogRetention.retain(
            entries = listOf(entry) + loadCallLog(limit = CallLogRetention.MAX_STORED),
            nowMillis = System.currentTimeMillis(),
        )
        preferences.edit()
            .putString(KEY_LOG, encodeRecords(entries.map(::logFields)))
            .apply()
    }

    /**
     * Takes app entries and up to 2,000 system entries from the same stats window. The system
     * query filters on DATE, and the app entries are filtered here. Both are merged without a
     * final limit.
     */
    fun loadStatsCallLog(nowMillis: Long = System.currentTimeMillis()): List<CallLogEntry> {
        val windowStartMillis = StatsPeriod.windowStartMillis(nowMillis, days = StatsPeriod.MAX_DAYS)
        val appEntries = loadCallLog(limit = CallLogRetention.MAX_STORED)
            .filter { it.createdAtMillis >= windowStartMillis }
        return CallLogEntryMerger.merge(appEntries, loadSystemCallLog(limit = 2_000, sinceMillis = windowStartMillis))
    }

    /**
     * Always has an installation UUID, since one is created and stored if missing. Blank email or
     * token strings read back as null, and timestamps are clamped to at least 0 before the shared
     * sanitizer runs.
     */
    fun loadEntitlement(): EntitlementSnapshot {
        val installationUuid = loadOrCreateInstallationUuid()
        val snapshot = EntitlementSnapshot(
            installationUuid = installationUuid,
            email = preferences.getString(KEY_ENTITLEMENT_EMAIL, null)?.trim()?.takeIf { it.isNotBlank() },
            sessionToken = preferences.getString(KEY_ENTITLEMENT_SESSION_TOKEN, null)?.takeIf { it.isNotBlank() },
            status = entitlementStatus(preferences.getString(KEY_ENTITLEMENT_STATUS, null)),
            checkedAtMillis = preferences.getLong(KEY_ENTITLEMENT_CHECKED_AT, 0L).coerceAtLeast(0L),
            expiresAtMillis = preferences.getLong(KEY_ENTITLEMENT_EXPIRES_AT, 0L).coerceAtLeast(0L),
            manualAccess = preferences.getBoolean(KEY_ENTITLEMENT_MANUAL_ACCESS, false),
            sessionExpired = preferences.getBoolean(KEY_ENTITLEMENT_SESSION_EXPIRED, false),
        )
        return sanitizeEntitlementSnapshot(installationUuid, snapshot)
    }

    fun installationUuid(): String = loadOrCreateInstallationUuid()

    /**
     * Copies the set, because the set returned by getStringSet must not be modified or kept as the
     * stored value.
     */
    fun loadRequestedRuntimePermissions(): Set<String> =
        preferences.getStringSet(KEY_REQUESTED_RUNTIME_PERMISSIONS, null)
            .orEmpty()
            .toSet()

    /**
     * Stores the union of the old and new permission names. Duplicates collapse, and an empty
     * input does no write.
     */
    fun markRuntimePermissionsRequested(permissions: Collection<String>) {
        if (permissions.isEmpty()) return
        preferences.edit()
            .putStringSet(
                KEY_REQUESTED_RUNTIME_PERMISSIONS,
                loadRequestedRuntimePermissions() + permissions,
            )
            .apply()
    }

    fun loadBackendBaseUrl(): String =
        preferences.getString(KEY_BACKEND_BASE_URL, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: DEFAULT_BACKEND_BASE_URL

    /**
     * Trims the URL. A blank value stores the build-time default instead of an empty string, so
     * loadBackendBaseUrl never returns blank from this path.
     */
    fun saveBackendBaseUrl(baseUrl: String) {
        val normalized = baseUrl.trim().takeIf { it.isNotBlank() }
            ?: DEFAULT_BACKEND_BASE_URL
        preferences.edit().putString(KEY_BACKEND_BASE_URL, normalized).apply()
    }

    /**
     * Builds a new client from the current URL, session token and installation UUID on every call.
     * The client reports a rejected token back through markSessionExpired.
     */
    fun apiClient(): NeZvoniApiClient {
        val entitlement = loadEntitlement()
        return NeZvoniApiClient(
            baseUrl = loadBackendBaseUrl(),
            sessionToken = entitlement.sessionToken,
            installationUuid = entitlement.installationUuid,
            onSessionExpired = ::markSessionExpired,
        )
    }

    /**
     * Clears the session only if the stored token is the exact one the server rejected. If
     * saveAuthSession has since stored a different token, the call returns false and keeps it.
     * Both methods hold SESSION_LOCK, so the check and the write cannot interleave with a sign-in.
     */
    fun markSessionExpired(rejectedSessionToken: String): Boolean = synchronized(SESSION_LOCK) {
        val entitlement = loadEntitlement()
        if (entitlement.sessionToken.isNullOrBlank() ||
            entitlement.sessionToken != rejectedSessionToken
        ) {
            return@synchronized false
        }
        saveEntitlement(
            entitlement.copy(sessionToken = null, sessionExpired = true),
        )
        return@synchronized true
    }

    /**
     * With a session, state is PENDING or SYNCED and includes the last sync time. Without a
     * session, no time is reported, and the state tells an expired session apart from never
     * signing in.
     */
    fun loadRuleCloudSyncSnapshot(): CloudRuleSyncSnapshot {
        val entitlement = loadEntitlement()
        if (!entitlement.sessionToken.isNullOrBlank()) {
            return CloudRuleSyncSnapshot(
                state = if (preferences.getBoolean(KEY_RULES_CLOUD_SYNC_PENDING, false)) {
                    CloudRuleSyncState.PENDING
                } else {
                    CloudRuleSyncState.SYNCED
                },
                lastSyncedAtMillis = preferences
                    .getLong(KEY_RULES_CLOUD_SYNCED_AT, 0L)
                    .coerceAtLeast(0L),
            )
        }
        return CloudRuleSyncSnapshot(
            state = if (entitlement.sessionExpired) {
                CloudRuleSyncState.SESSION_EXPIRED
            } else {
                CloudRuleSyncState.NOT_SIGNED_IN
            },
        )
    }

    /**
     * Does nothing when signed out. The pending flag is only meaningful while a session exists.
     */
    fun markRulesCloudSyncPending() {
        if (!loadEntitlement().sessionToken.isNullOrBlank()) {
            preferences.edit().putBoolean(KEY_RULES_CLOUD_SYNC_PENDING, true).apply()
        }
    }

    fun loadAccountConsentVersion(): String? =
        preferences.getString(KEY_ACCOUNT_CONSENT_VERSION, null)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Trims the version. A null or blank value removes the key, so loadAccountConsentVersion
     * returns null rather than an empty string.
     */
    fun saveAccountConsentVersion(version: String?) {
        preferences.edit().apply {
            val normalized = version?.trim()?.takeIf { it.isNotBlank() }
            if (normalized == null) remove(KEY_ACCOUNT_CONSENT_VERSION) else putString(KEY_ACCOUNT_CONSENT_VERSION, normalized)
        }.apply()
    }

    fun accountConsentRequired(): Boolean = AccountConsentPolicy.shouldPromptSignedInUser(
        hasSession = !loadEntitlement().sessionToken.isNullOrBlank(),
        acceptedVersion = loadAccountConsentVersion(),
    )

    /**
     * Posts acceptance and stores the returned profile. If the response carries no consent
     * version, the version that was sent is stored locally so accountConsentRequired stops
     * prompting. Exceptions from the API call propagate to the caller.
     */
    fun acceptAccountConsent(
        apiClient: NeZvoniApiClient = apiClient(),
        version: String = "2026-11-15",
    ) {
        val remote = apiClient.acceptConsent(version)
        saveRemoteMe(remote)
        if (!remote.consentVersionReported) saveAccountConsentVersion(version)
    }

    fun signOutLocally() = clearAccountState(AccountCleanupScope.SIGN_OUT)

    /**
     * Removes the keys selected for the scope in one transaction. The installation UUID is never
     * in any of these sets, so it survives every cleanup.
     */
    fun clearAccountState(scope: AccountCleanupScope) {
        preferences.edit().apply {
            accountCleanupKeys(scope).forEach(::remove)
        }.apply()
    }

    private fun cloudSyncAllowed(): Boolean = AccountConsentPolicy.allowsCloudSync(
        hasSession = !loadEntitlement().sessionToken.isNullOrBlank(),
        acceptedVersion = loadAccountConsentVersion(),
    )

    /**
     * Runs two round trips. It fetches server rules, merges them with local ones and saves the
     * result, then uploads the saved list and stores the server's reply as final. Both saves pass
     * through the contact cleanup and do not set the pending flag. It returns false without any
     * network call when consent or session is missing, and API exceptions are not caught here.
     */
    fun syncRulesFromCloud(apiClient: CloudRulesApi = apiClient()): Boolean {
        if (!cloudSyncAllowed()) return false
        val remoteRules = apiClient.getRules().rules
        val mergedRules = CloudRuleSyncPolicy.mergeLocalAndRemote(loadRules(), remoteRules)
        saveRules(cleanPhoneBlocksForCachedContacts(mergedRules), markCloudPending = false)

        // Reloads rules, so the upload sends the merged list after the contact cleanup.
        val syncResponse = apiClient.syncRules(loadRules())
        saveRules(cleanPhoneBlocksForCachedContacts(syncResponse.rules), markCloudPending = false)
        markRulesCloudSynced(syncResponse.syncedAtMillis)
        return true
    }

    /**
     * A one-way upload: local rules are sent, the server's returned list replaces them, and the
     * pending flag is cleared with the server's sync time.
     */
    fun syncRulesToCloudIfPossible(apiClient: CloudRulesApi = apiClient()): Boolean {
        if (!cloudSyncAllowed()) return false
        val syncResponse = apiClient.syncRules(loadRules())
        saveRules(cleanPhoneBlocksForCachedContacts(syncResponse.rules), markCloudPending = false)
        markRulesCloudSynced(syncResponse.syncedAtMillis)
        return true
    }

    fun loadEmailPreferences(): UserEmailPreferences = UserEmailPreferences(
        supportEmailRepliesEnabled = preferences.getBoolean(KEY_SUPPORT_EMAIL_REPLIES_ENABLED, false),
        projectNewsEmailsEnabled = preferences.getBoolean(KEY_PROJECT_NEWS_EMAILS_ENABLED, false),
    )

    fun saveEmailPreferences(preferences: UserEmailPreferences) {
        this.preferences.edit()
            .putBoolean(KEY_SUPPORT_EMAIL_REPLIES_ENABLED, preferences.supportEmailRepliesEnabled)
            .putBoolean(KEY_PROJECT_NEWS_EMAILS_ENABLED, preferences.projectNewsEmailsEnabled)
            .apply()
    }

    /**
     * Keeps the stored email when the server sends none. The email preferences are overwritten
     * from the response. The consent version is stored only when the server reports one, and a
     * reported null clears it.
     */
    fun saveRemoteMe(remote: RemoteMe) {
        val entitlement = loadEntitlement()
        saveEntitlement(entitlement.copy(email = remote.email ?: entitlement.email))
        saveEmailPreferences(
            UserEmailPreferences(
                supportEmailRepliesEnabled = remote.supportEmailRepliesEnabled,
                projectNewsEmailsEnabled = remote.projectNewsEmailsEnabled,
            ),
        )
        if (remote.consentVersionReported) saveAccountConsentVersion(remote.consentVersion)
    }

    /**
     * Sanitizes with the current or newly created UUID as fallback. A null email or token written
     * through putString removes that key.
     */
    fun saveEntitlement(snapshot: EntitlementSnapshot) {
        val sanitized = sanitizeEntitlementSnapshot(loadOrCreateInstallationUuid(), snapshot)
        preferences.edit()
            .putString(KEY_INSTALLATION_UUID, sanitized.installationUuid)
            .putString(KEY_ENTITLEMENT_EMAIL, sanitized.email)
            .putString(KEY_ENTITLEMENT_SESSION_TOKEN, sanitized.sessionToken)
            .putString(KEY_ENTITLEMENT_STATUS, sanitized.status.name)
            .putLong(KEY_ENTITLEMENT_CHECKED_AT, sanitized.checkedAtMillis)
            .putLong(KEY_ENTITLEMENT_EXPIRES_AT, sanitized.expiresAtMillis)
            .putBoolean(KEY_ENTITLEMENT_MANUAL_ACCESS, sanitized.manualAccess)
            .putBoolean(KEY_ENTITLEMENT_SESSION_EXPIRED, sanitized.sessionExpired)
            .apply()
    }

    /**
     * Stores the new credentials and clears sessionExpired under SESSION_LOCK, so a concurrent
     * markSessionExpired for an older token cannot remove them.
     */
    fun saveAuthSession(email: String, sessionToken: String, checkedAtMillis: Long = System.currentTimeMillis()) {
        synchronized(SESSION_LOCK) {
            saveEntitlement(
                loadEntitlement().copy(
                    email = email,
                    sessionToken = sessionToken,
                    checkedAtMillis = checkedAtMillis,
                    sessionExpired = false,
                ),
            )
        }
    }

    /**
     * Written with commit, so the pending sign-in is on disk by the time the method returns.
     */
    fun saveOAuthPendingSignIn(pending: OAuthPendingSignIn) {
        preferences.edit()
            .putString(KEY_OAUTH_PROVIDER, pending.provider.id)
            .putString(KEY_OAUTH_VERIFIER, pending.codeVerifier)
            .putString(KEY_OAUTH_CONSENT_VERSION, pending.consentVersion)
            .putLong(KEY_OAUTH_CREATED_AT, pending.createdAtMillis)
            .commit()
    }

    /**
     * A pending sign-in needs a known provider and a non-blank verifier. A missing consent version
     * reads as an empty string, and a missing creation time reads as 0. An incomplete or expired
     * record yields null.
     */
    fun loadOAuthPendingSignIn(nowMillis: Long = System.currentTimeMillis()): OAuthPendingSignIn? {
        val provider = OAuthProvider.of(
            preferences.getString(KEY_OAUTH_PROVIDER, null),
        )
        val verifier = preferences.getString(KEY_OAUTH_VERIFIER, null)?.takeIf { it.isNotBlank() }
        val pending = if (
            provider != null &&
            verifier != null
        ) {
            OAuthPendingSignIn(
                provider = provider,
                codeVerifier = verifier,
                consentVersion = preferences.getString(KEY_OAUTH_CONSENT_VERSION, null).orEmpty(),
                createdAtMillis = preferences.getLong(KEY_OAUTH_CREATED_AT, 0L),
            ).takeUnless { it.isExpired(nowMillis) }
        } else {
            null
        }
        // Clears leftover keys only when a verifier key is still stored, so a normal empty state
        // causes no write.
        if (pending == null && preferences.contains(KEY_OAUTH_VERIFIER)) clearOAuthPendingSignIn()
        return pending
    }

    fun clearOAuthPendingSignIn() {
        preferences.edit()
            .remove(KEY_OAUTH_PROVIDER)
            .remove(KEY_OAUTH_VERIFIER)
            .remove(KEY_OAUTH_CONSENT_VERSION)
            .remove(KEY_OAUTH_CREATED_AT)
            .commit()
    }

    /**
     * Maps the remote status and stores it. A non-positive remote check time is replaced with
     * nowMillis, and manualAccess is true only for the MANUAL status. The result is reloaded, so
     * callers get the sanitized stored form.
     */
    fun saveRemoteEntitlement(
        remote: RemoteEntitlement,
        nowMillis: Long = System.currentTimeMillis(),
    ): EntitlementSnapshot {
        val current = loadEntitlement()
        val status = entitlementStatus(remote.status)
        saveEntitlement(
            current.copy(
                status = status,
                checkedAtMillis = remote.checkedAtMillis.takeIf { it > 0 } ?: nowMillis,
                expiresAtMillis = remote.expiresAtMillis,
                manualAccess = remote.status == RemoteEntitlementStatus.MANUAL,
            ),
        )
        return loadEntitlement()
    }

    fun syncEntitlement(apiClient: NeZvoniApiClient = apiClient(), nowMillis: Long = System.currentTimeMillis()): EntitlementSnapshot =
        saveRemoteEntitlement(apiClient.getEntitlement(), nowMillis)

    /**
     * Appends the ticket with a fresh local id. saveQueuedSupportRequests keeps only the first
     * MAX_SUPPORT_QUEUE_RECORDS entries in list order.
     */
    fun enqueueSupportTicket(payload: SupportTicketPayload, createdAtMillis: Long = System.currentTimeMillis()): QueuedSupportRequest.Ticket {
        val request = QueuedSupportRequest.Ticket(
            localId = newId(),
            createdAtMillis = createdAtMillis,
            payload = payload,
        )
        saveQueuedSupportRequests(loadQueuedSupportRequests() + request)
        return request
    }

    fun loadQueuedSupportRequests(): List<QueuedSupportRequest> =
        SupportTicketQueueCodec.decode(preferences.getString(KEY_SUPPORT_QUEUE, null).orEmpty())

    /**
     * runCatching covers both the post and the flush of older queued items with the same client.
     * Any exception is turned into a queued copy of this payload and a result with sent false and
     * the queued local id.
     */
    fun submitSupportTicketOrQueue(
        payload: SupportTicketPayload,
        apiClient: NeZvoniApiClient = apiClient(),
        attachmentUploader: SupportQueueAttachmentUploader = SupportQueueAttachmentUploader.RequireUploaded,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): SupportTicketSubmitResult = runCatching {
        val response = apiClient.postTicket(payload)
        flushQueuedSupport(apiClient, attachmentUploader)
        SupportTicketSubmitResult(
            sent = true,
            ticket = response,
            queuedLocalId = null,
        )
    }.getOrElse {
        val queued = enqueueSupportTicket(payload, createdAtMillis)
        SupportTicketSubmitResult(
            sent = false,
            ticket = null,
            queuedLocalId = queued.localId,
        )
    }

    /**
     * Same pattern as tickets: send, then flush the queue, returning true. On any exception, queue
     * the message and return false.
     */
    fun submitSupportMessageOrQueue(
        payload: SupportMessagePayload,
        apiClient: NeZvoniApiClient = apiClient(),
        attachmentUploader: SupportQueueAttachmentUploader = SupportQueueAttachmentUploader.RequireUploaded,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Boolean = runCatching {
        apiClient.postTicketMessage(payload)
        flushQueuedSupport(apiClient, attachmentUploader)
        true
    }.getOrElse {
        enqueueSupportMessage(payload, createdAtMillis)
        false
    }

    fun enqueueSupportMessage(payload: SupportMessagePayload, createdAtMillis: Long = System.currentTimeMillis()): QueuedSupportRequest.Message {
        val request = QueuedSupportRequest.Message(
            localId = newId(),
            createdAtMillis = createdAtMillis,
            payload = payload,
        )
        saveQueuedSupportRequests(loadQueuedSupportRequests() + request)
        return request
    }

    /**
     * Delegates delivery to SupportQueueFlusher and stores whatever it reports as remaining.
     * Returns how many requests were delivered.
     */
    fun flushQueuedSupport(
        apiClient: SupportQueueSender = apiClient(),
        attachmentUploader: SupportQueueAttachmentUploader =
            SupportQueueAttachmentUploader.RequireUploaded,
    ): Int {
        val result = SupportQueueFlusher.flush(loadQueuedSupportRequests(), apiClient, attachmentUploader)
        saveQueuedSupportRequests(result.remaining)
        return result.deliveredCount
    }

    /**
     * Combines the caller's remotely fetched tickets and failure with local entitlement and queue
     * size. The companion helper decides what an unauthenticated user sees.
     */
    fun loadSupportHistorySnapshot(
        tickets: List<SupportTicketSummary> = emptyList(),
        failure: SupportHistoryFailure? = null,
    ): SupportHistorySnapshot =
        supportHistorySnapshot(
            entitlement = loadEntitlement(),
            queuedCount = loadQueuedSupportRequests().size,
            tickets = tickets,
            failure = failure,
        )

    /**
     * Flattens the handle's component name so it takes the same string-based path as rows read
     * from the system call log. It falls back to a label guessed from the account id.
     */
    fun phoneAccountLabel(handle: PhoneAccountHandle?): String? =
        phoneAccountLabel(
            accountId = handle?.id,
            componentName = handle?.componentName?.flattenToString(),
        ) ?: fallbackSimLabel(handle?.id)

    fun phoneAccountNumberLast4(handle: PhoneAccountHandle?): String? =
        phoneAccountNumberLast4(
            accountId = handle?.id,
            componentName = handle?.componentName?.flattenToString(),
        )

    /**
     * The live contacts lookup wins. On a hit, the name is cached and the number is removed from
     * the app's phone blocks and the system block list. On a miss, the full cache is refreshed
     * without bulk cleanup, and a non-blank cached name triggers the same per-number unblocking.
     */
    fun findCurrentContactName(phoneNumber: String?): String? {
        val lookup = ContactsLookup(appContext)
        lookup.findContactName(phoneNumber)?.trim()?.takeIf { it.isNotBlank() }?.let { displayName ->
            rememberContactName(phoneNumber, displayName)
            removeBlockedListsForContact(phoneNumber)
            return displayName
        }

        refreshContactsCache(cleanBlockedContacts = false)
        return findCachedContactName(phoneNumber)?.also {
            if (it.isNotBlank()) removeBlockedListsForContact(phoneNumber)
        }
    }

    /**
     * Needs READ_CONTACTS and returns with no write without it. Otherwise it rebuilds the whole
     * contact-name cache from the phone data table. With cleanBlockedContacts, every cached number
     * is also removed from phone-block rules and the system block list.
     */
    fun refreshContactsCache(cleanBlockedContacts: Boolean = true) {
        if (!canReadContacts()) return

        val phones = mutableListOf<Pair<String?, String?>>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.DISPLAY_NAME,
        )
        // Query errors are swallowed. A failed query leaves phones empty, and the cache below is
        // still rewritten from that empty list.
        runCatching {
            appContext.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                null,
            )?.use { cursor ->
                val numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    phones += cursor.getString(numberIndex) to cursor.getString(nameIndex)
                }
            }
        }

        // The raw pairs may contain null numbers or names; the cache type builds records from
        // them.
        val contacts = ContactNameCache.fromRawPhones(phones)
        preferences.edit()
            .putString(KEY_CONTACT_CACHE, encodeRecords(contacts.map { listOf(it.phoneNumber, it.displayName) }))
            .apply()
        if (cleanBlockedContacts) {
            val cachedNumbers = contacts.map { it.phoneNumber }
            removePhoneBlockRulesForContacts(cachedNumbers)
            unblockSystemNumbersIfAllowed(cachedNumbers)
        }
    }

    fun newId(): String = UUID.randomUUID().toString()

    /**
     * Uses commit, so a newly generated id is stored before it is returned. Otherwise a later
     * reader could see no id and generate a different one.
     */
    private fun loadOrCreateInstallationUuid(): String =
        preferences.getString(KEY_INSTALLATION_UUID, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: newId().also { generated ->
                preferences.edit().putString(KEY_INSTALLATION_UUID, generated).commit()
            }

    /**
     * take keeps the first records in list order. Because the enqueue methods append, a queue
     * already at the cap keeps its older requests, and the newest one falls outside the kept
     * range.
     */
    private fun saveQueuedSupportRequests(requests: List<QueuedSupportRequest>) {
        preferences.edit()
            .putString(KEY_SUPPORT_QUEUE, SupportTicketQueueCodec.encode(requests.take(MAX_SUPPORT_QUEUE_RECORDS)))
            .apply()
    }

    /**
     * A blank or missing value yields an empty list. Records that are blank after splitting are
     * dropped, and each field is Base64-decoded. Callers check field counts, because records of
     * older layouts may be shorter.
     */
    private fun readRecords(key: String): List<List<String>> =
        preferences.getString(key, null).orEmpty()
            .takeIf { it.isNotBlank() }
            ?.split(RECORD_SEPARATOR)
            ?.filter { it.isNotBlank() }
            ?.map { record -> record.split(FIELD_SEPARATOR).map(::decode) }
            ?: emptyList()

    /**
     * Each field is Base64-encoded first, so field content can never contain either separator
     * character.
     */
    private fun encodeRecords(records: List<List<String>>): String =
        records.joinToString(RECORD_SEPARATOR) { record ->
            record.joinToString(FIELD_SEPARATOR) { field ->
                encode(field)
            }
        }

    /**
     * Written with commit so the stored rules are on disk before cloud sync or other callers
     * continue. The pending flag is set in the same transaction, and only when a session exists.
     */
    private fun saveRules(rules: List<BlockRule>, markCloudPending: Boolean = false) {
        preferences.edit()
            .putString(KEY_RULES, encodeRecords(rules.map(::ruleFields)))
            .also { editor ->
                if (markCloudPending && !loadEntitlement().sessionToken.isNullOrBlank()) {
                    editor.putBoolean(KEY_RULES_CLOUD_SYNC_PENDING, true)
                }
            }
            .commit()
    }

    /**
     * Clears the pending flag and stores the sync time, clamped to at least 0.
     */
    private fun markRulesCloudSynced(syncedAtMillis: Long) {
        preferences.edit()
            .putBoolean(KEY_RULES_CLOUD_SYNC_PENDING, false)
            .putLong(KEY_RULES_CLOUD_SYNCED_AT, syncedAtMillis.coerceAtLeast(0L))
            .apply()
    }

    /**
     * Uses only the stored contact cache, with no provider query, so it reflects the numbers from
     * the last refresh or remembered lookups.
     */
    private fun cleanPhoneBlocksForCachedContacts(rules: List<BlockRule>): List<BlockRule> =
        BlockRuleContactCleanup.removePhoneBlocksForContactNumbers(
            rules = rules,
            contactPhoneNumbers = loadCachedContactNames().map { it.phoneNumber },
        )

    private fun findCachedContactName(phoneNumber: String?): String? =
        ContactNameCache.findName(loadCachedContactNames(), phoneNumber)

    /**
     * Numbers that do not normalize are not cached. The new record goes first and replaces any
     * older record for the same normalized number, and the list is capped at
     * MAX_CONTACT_CACHE_RECORDS, so the oldest entries drop off.
     */
    private fun rememberContactName(phoneNumber: String?, displayName: String) {
        val normalizedNumber = PhoneNumberNormalizer.normalizeNumber(phoneNumber) ?: return
        val records = (
            listOf(ContactNameRecord(normalizedNumber, displayName)) +
                loadCachedContactNames().filterNot { it.phoneNumber == normalizedNumber }
            ).take(MAX_CONTACT_CACHE_RECORDS)
        preferences.edit()
            .putString(KEY_CONTACT_CACHE, encodeRecords(records.map { listOf(it.phoneNumber, it.displayName) }))
            .apply()
    }

    /**
     * Records missing either field, or with a blank one, are skipped instead of failing the whole
     * read.
     */
    private fun loadCachedContactNames(): List<ContactNameRecord> =
        readRecords(KEY_CONTACT_CACHE).mapNotNull { fields ->
            val phoneNumber = fields.getOrNull(0).orEmpty()
            val displayName = fields.getOrNull(1).orEmpty()
            if (phoneNumber.isBlank() || displayName.isBlank()) {
                null
            } else {
                ContactNameRecord(phoneNumber, displayName)
            }
        }

    /**
     * Field order here must match the indexes read in loadRules. New fields go at the end so older
     * shorter records stay readable.
     */
    private fun ruleFields(rule: BlockRule): List<String> = listOf(
        rule.id,
        rule.title,
        rule.phonePattern.orEmpty(),
        rule.callerLabelPattern.orEmpty(),
        rule.blockByPhone.toString(),
        rule.blockByCallerLabel.toString(),
        rule.blockHiddenNumber.toString(),
        rule.active.toString(),
        rule.matchMode.name,
        rule.createdAtMillis.coerceAtLeast(0).toString(),
    )

    private fun blockRuleMatchMode(value: String): BlockRuleMatchMode =
        runCatching { BlockRuleMatchMode.valueOf(value) }
            .getOrDefault(BlockRuleMatchMode.ANY_ENABLED)

    private fun trustedFields(source: TrustedSource): List<String> = listOf(
        source.id,
        source.title,
        source.phoneNumber,
        source.category,
        source.source,
        source.verifiedAt,
        source.active.toString(),
        source.trustStatus.name,
        source.matchType.name,
        source.sourceTitle,
        source.notes,
        source.verifiedUntil.orEmpty(),
    )

    /**
     * At least 7 fields are required. Fields 7 to 11 are optional and default to
     * OUTBOUND_CONFIRMED, EXACT, empty strings and a null verifiedUntil. The order must mirror
     * trustedFields.
     */
    private fun trustedSourceFromFields(fields: List<String>): TrustedSource? {
        if (fields.size < 7) return null
        return TrustedSource(
            id = fields[0],
            title = TrustedSourceForm.displayTitle(fields[1]),
            phoneNumber = fields[2],
            category = fields[3],
            source = fields[4],
            verifiedAt = fields[5],
            active = fields[6].toBoolean(),
            trustStatus = fields.getOrNull(7)?.let(::trustedSourceStatus) ?: TrustedSourceStatus.OUTBOUND_CONFIRMED,
            matchType = fields.getOrNull(8)?.let(::trustedSourceMatchType) ?: TrustedSourceMatchType.EXACT,
            sourceTitle = fields.getOrNull(9).orEmpty(),
            notes = fields.getOrNull(10).orEmpty(),
            verifiedUntil = fields.getOrNull(11)?.takeIf(String::isNotBlank),
        )
    }

    /**
     * These parsers turn a null, empty or unknown stored name into a fixed default instead of
     * throwing.
     */
    private fun trustedSourceStatus(value: String?): TrustedSourceStatus =
        runCatching { TrustedSourceStatus.valueOf(value.orEmpty()) }
            .getOrDefault(TrustedSourceStatus.OUTBOUND_CONFIRMED)

    private fun trustedSourceMatchType(value: String?): TrustedSourceMatchType =
        runCatching { TrustedSourceMatchType.valueOf(value.orEmpty()) }
            .getOrDefault(TrustedSourceMatchType.EXACT)

    private fun callLogEntryType(value: String?): CallLogEntryType =
        runCatching { CallLogEntryType.valueOf(value.orEmpty()) }
            .getOrDefault(CallLogEntryType.PROCESSED)

    private fun silenceTarget(value: String?): SilenceTarget =
        runCatching { SilenceTarget.valueOf(value.orEmpty()) }
            .getOrDefault(SilenceTarget.OFF)

    /**
     * A fallback exists only when its stored target parses to something other than OFF. Its expiry
     * and until-next-open values are read only in that case.
     */
    private fun loadSilenceFallback(): SilenceModeFallback? {
        val target = silenceTarget(preferences.getString(KEY_SILENCE_FALLBACK_TARGET, null))
        if (target == SilenceTarget.OFF) return null
        return SilenceModeFallback(
            target = target,
            expiresAtMillis = preferences.getLong(KEY_SILENCE_FALLBACK_EXPIRES_AT, 0L),
            untilNextAppOpen = preferences.getBoolean(
                KEY_SILENCE_FALLBACK_UNTIL_NEXT_OPEN,
                false,
            ),
        )
    }

    /**
     * Parses a stored status name, with UNKNOWN for missing or unrecognised values.
     */
    private fun entitlementStatus(value: String?): EntitlementStatus =
        runCatching { EntitlementStatus.valueOf(value.orEmpty()) }
            .getOrDefault(EntitlementStatus.UNKNOWN)

    /**
     * The overload below maps each remote status one to one to the local enum.
     */
    private fun entitlementStatus(status: RemoteEntitlementStatus): EntitlementStatus = when (status) {
        RemoteEntitlementStatus.ACTIVE -> EntitlementStatus.ACTIVE
        RemoteEntitlementStatus.TRIAL -> EntitlementStatus.TRIAL
        RemoteEntitlementStatus.MANUAL -> EntitlementStatus.MANUAL
        RemoteEntitlementStatus.EXPIRED -> EntitlementStatus.EXPIRED
        RemoteEntitlementStatus.UNKNOWN -> EntitlementStatus.UNKNOWN
    }

    private fun logFields(entry: CallLogEntry): List<String> = listOf(
        entry.id,
        entry.phoneNumber.orEmpty(),
        entry.callerDisplayName.orEmpty(),
        entry.decision.name,
        entry.reason.name,
        entry.createdAtMillis.toString(),
        entry.matchedRuleId.orEmpty(),
        entry.type.name,
        entry.contactDisplayName.orEmpty(),
        entry.durationSeconds.coerceAtLeast(0).toString(),
        entry.contactPhotoUri.orEmpty(),
        entry.simLabel.orEmpty(),
        entry.callTransportLabel.orEmpty(),
        entry.simPhoneLast4.orEmpty(),
    )

    /**
     * Returns nothing without READ_CALL_LOG. Rows come newest first, because the query sorts by
     * DATE descending. Any exception during the query discards the rows gathered so far and
     * returns an empty list.
     */
    private fun loadSystemCallLog(limit: Int, sinceMillis: Long? = null): List<CallLogEntry> {
        if (!canReadSystemCallLog()) return emptyList()

        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE,
            CallLog.Calls.DURATION,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.PHONE_ACCOUNT_ID,
            CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
            CallLog.Calls.FEATURES,
            CallLog.Calls.VIA_NUMBER,
        )
        val result = mutableListOf<CallLogEntry>()
        return runCatching {
            // The date filter is bound as a selection argument, and it is added only when a start
            // time is given.
            val selection = sinceMillis?.let { "${CallLog.Calls.DATE} >= ?" }
            val selectionArgs = sinceMillis?.let { arrayOf(it.toString()) }
            appContext.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(CallLog.Calls._ID)
                val numberIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
                val dateIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
                val typeIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)
                val durationIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)
                // Optional columns use getColumnIndex, so a missing column gives -1, which
                // optionalString, optionalInt and systemCachedName treat as absent. The required
                // columns above throw instead.
                val cachedNameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val phoneAccountIdIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)
                val phoneAccountComponentIndex = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME)
                val featuresIndex = cursor.getColumnIndex(CallLog.Calls.FEATURES)
                val viaNumberIndex = cursor.getColumnIndex(CallLog.Calls.VIA_NUMBER)

                // Rows with a type not mapped below are skipped through continue and do not count
                // toward the limit. Ids get a "system-" prefix, so they cannot be mistaken for
                // app-generated UUIDs.
                while (cursor.moveToNext() && result.size < limit) {
                    val type = systemCallLogEntryType(cursor.getInt(typeIndex)) ?: continue
                    val number = cursor.getString(numberIndex)?.takeIf { it.isNotBlank() }
                    val phoneAccountId = cursor.optionalString(phoneAccountIdIndex)
                    val phoneAccountComponentName = cursor.optionalString(phoneAccountComponentIndex)
                    result += CallLogEntry(
                        id = "system-${cursor.getLong(idIndex)}",
                        phoneNumber = number,
                        callerDisplayName = systemCachedName(
                            cursor = cursor,
                            cachedNameIndex = cachedNameIndex,
                            phoneNumber = number,
                        ),
                        decision = if (type == CallLogEntryType.BLOCKED) {
                            Decision.BLOCK
                        } else {
                            Decision.ALLOW
                        },
                        reason = systemCallLogReason(type),
                        createdAtMillis = cursor.getLong(dateIndex),
                        matchedRuleId = null,
                        type = type,
                        contactDisplayName = null,
                        durationSeconds = cursor.getLong(durationIndex).coerceAtLeast(0L),
                        contactPhotoUri = null,
                        simLabel = systemSimLabel(
                            accountId = phoneAccountId,
                            componentName = phoneAccountComponentName,
                        ),
                        simPhoneLast4 = systemSimPhoneLast4(
                            accountId = phoneAccountId,
                            componentName = phoneAccountComponentName,
                        ),
                        callTransportLabel = systemCallTransportLabel(
                            features = cursor.optionalInt(featuresIndex),
                            viaNumber = cursor.optionalString(viaNumberIndex),
                        ),
                    )
                }
            }
            result
        }.getOrDefault(emptyList())
    }

    /**
     * Drops a cached name that is only the number itself. For example, a cached name "+1 (555)
     * 0100" and number "15550100" both reduce to the digits 15550100, so null is returned and the
     * name is not shown as a contact.
     */
    private fun systemCachedName(
        cursor: android.database.Cursor,
        cachedNameIndex: Int,
        phoneNumber: String?,
    ): String? {
        if (cachedNameIndex < 0) return null
        val cachedName = cursor.getString(cachedNameIndex)?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val cachedDigits = cachedName.filter(Char::isDigit)
        val phoneDigits = phoneNumber.orEmpty().filter(Char::isDigit)
        return if (cachedDigits.isNotBlank() && phoneDigits.isNotBlank() && cachedDigits == phoneDigits) {
            null
        } else {
            cachedName
        }
    }

    /**
     * Other system types, such as voicemail, map to null and are left out of the merged log.
     */
    private fun systemCallLogEntryType(type: Int): CallLogEntryType? = when (type) {
        CallLog.Calls.INCOMING_TYPE -> CallLogEntryType.INCOMING
        CallLog.Calls.OUTGOING_TYPE -> CallLogEntryType.OUTGOING
        CallLog.Calls.MISSED_TYPE -> CallLogEntryType.MISSED
        CallLog.Calls.REJECTED_TYPE -> CallLogEntryType.REJECTED
        CallLog.Calls.BLOCKED_TYPE -> CallLogEntryType.BLOCKED
        else -> null
    }

    /**
     * Gives system entries a reason matching their type, since no screening rule produced them.
     */
    private fun systemCallLogReason(type: CallLogEntryType): DecisionReason = when (type) {
        CallLogEntryType.INCOMING -> DecisionReason.INCOMING_CALL
        CallLogEntryType.OUTGOING -> DecisionReason.OUTGOING_CALL
        CallLogEntryType.MISSED -> DecisionReason.MISSED_CALL
        CallLogEntryType.REJECTED -> DecisionReason.REJECTED_CALL
        CallLogEntryType.BLOCKED -> DecisionReason.SYSTEM_BLOCKED
        CallLogEntryType.SILENCED -> DecisionReason.SILENT_MODE_UNKNOWN_CALLER
        CallLogEntryType.PROCESSED -> DecisionReason.NO_RULE_MATCHED
    }

    /**
     * Treats a missing column, a SQL NULL or a blank value the same, returning null. Values are
     * trimmed.
     */
    private fun android.database.Cursor.optionalString(index: Int): String? =
        if (index >= 0 && !isNull(index)) {
            getString(index)?.trim()?.takeIf { it.isNotBlank() }
        } else {
            null
        }

    private fun android.database.Cursor.optionalInt(index: Int): Int? =
        if (index >= 0 && !isNull(index)) getInt(index) else null

    private fun systemSimLabel(accountId: String?, componentName: String?): String? =
        phoneAccountLabel(accountId, componentName) ?: fallbackSimLabel(accountId)

    private fun systemSimPhoneLast4(accountId: String?, componentName: String?): String? =
        phoneAccountNumberLast4(accountId, componentName)

    /**
     * Needs both a non-blank account id and a parseable component name, plus the telecom service.
     * Any failure in the telecom lookup gives null, so callers use fallbackSimLabel instead.
     */
    private fun phoneAccountLabel(accountId: String?, componentName: String?): String? {
        val id = accountId?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val component = componentName?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val componentNameValue = ComponentName.unflattenFromString(component) ?: return null
        val telecomManager = appContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            ?: return null
        return runCatching {
            telecomManager.getPhoneAccount(PhoneAccountHandle(componentNameValue, id))
                ?.label
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Tries the account address first and then the subscription address, and returns the first one
     * that has at least four digits.
     */
    private fun phoneAccountNumberLast4(accountId: String?, componentName: String?): String? {
        val id = accountId?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val component = componentName?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val componentNameValue = ComponentName.unflattenFromString(component) ?: return null
        val telecomManager = appContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            ?: return null
        return runCatching {
            val account = telecomManager.getPhoneAccount(PhoneAccountHandle(componentNameValue, id))
            listOfNotNull(
                account?.address?.schemeSpecificPart,
                account?.subscriptionAddress?.schemeSpecificPart,
            ).firstNotNullOfOrNull(::lastFourDigits)
        }.getOrNull()
    }

    /**
     * Keeps digits only, then the last four. For example "+1 555 0100" becomes "0100". Fewer than
     * four digits gives null.
     */
    private fun lastFourDigits(value: String?): String? {
        val digits = value.orEmpty().filter(Char::isDigit)
        return digits.takeLast(4).takeIf { it.length == 4 }
    }

    /**
     * Matches "sim", "sub" or "subscription" followed by a number in the lowercased id. For
     * example "sim2" gives "SIM 2".
     */
    private fun fallbackSimLabel(accountId: String?): String? {
        val id = accountId?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val simIndex = Regex("""(?:sim|sub|subscription)[^\d]*(\d+)""")
            .find(id.lowercase(Locale.US))
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
        if (simIndex != null && simIndex > 0) return "SIM $simIndex"

        // Otherwise all digits in the id are joined. A result of 0 becomes "SIM 1", so
        // "subscription_0" (regex index 0, not above 0) ends up as "SIM 1". Values 1 to 4 map
        // directly. Larger or overflowing numbers, and ids without digits, give null.
        val numericId = id.filter(Char::isDigit).toIntOrNull()
        if (numericId == 0) return "SIM 1"
        return numericId?.takeIf { it in 1..4 }?.let { "SIM $it" }
    }

    /**
     * Joins the present feature flags and the via number in a fixed order. For example, flags WIFI
     * and VIDEO with a via number give three labels separated by commas. With no flags and no via
     * number the result is null rather than an empty string.
     */
    private fun systemCallTransportLabel(features: Int?, viaNumber: String?): String? {
        val labels = buildList {
            if (features != null && features and CallLog.Calls.FEATURES_WIFI != 0) add("Wi-Fi")
            if (features != null && features and CallLog.Calls.FEATURES_VOLTE != 0) add("VoLTE")
            if (features != null && features and CallLog.Calls.FEATURES_VIDEO != 0) add("видео")
            if (!viaNumber.isNullOrBlank()) add("через ${viaNumber.trim()}")
        }
        return labels.joinToString(", ").takeIf { it.isNotBlank() }
    }

    /**
     * A live contact hit is also remembered in the cache. A miss may trigger the one-time full
     * cache refresh and then a cached lookup. The entry is rebuilt with the current name and
     * photo.
     */
    private fun withFreshContactDisplayName(
        entry: CallLogEntry,
        contactsLookup: ContactsLookup,
        contactsReadable: Boolean,
        cleanedContactNumbers: MutableSet<String>,
        refreshContactsCacheIfNeeded: () -> Unit,
    ): CallLogEntry {
        val phoneNumber = entry.phoneNumber
        val contact = contactsLookup.findContact(phoneNumber)
        val contactName = if (contact != null) {
            rememberContactName(phoneNumber, contact.displayName)
            contact.displayName
        } else {
            refreshContactsCacheIfNeeded()
            findCachedContactName(phoneNumber)
        }
        val normalizedNumber = PhoneNumberNormalizer.normalizeNumber(phoneNumber)
        // The set's add returns false for a number already handled in this pass, so unblocking
        // runs once per normalized number even when the log has many calls from it.
        if (!contactName.isNullOrBlank() && normalizedNumber != null && cleanedContactNumbers.add(normalizedNumber)) {
            removeBlockedListsForContact(phoneNumber)
        }
        return CallLogContactDisplayName.refresh(
            entry = entry,
            currentContactName = contactName,
            currentContactPhotoUri = contact?.photoThumbnailUri,
            contactsReadable = contactsReadable,
        )
    }

    /**
     * The return inside runCatching leaves the whole method, because runCatching is inline. Errors
     * from the permission check or the unblock calls are swallowed.
     */
    private fun unblockSystemNumbersIfAllowed(phoneNumbers: Iterable<String>) {
        runCatching {
            if (!BlockedNumberContract.canCurrentUserBlockNumbers(appContext)) return

            phoneNumbers.forEach(::unblockSystemNumber)
        }
    }

    /**
     * Returns false when the user may not manage blocked numbers or when anything throws.
     * Otherwise it returns whether any candidate form was actually removed.
     */
    private fun unblockSystemNumberIfAllowed(phoneNumber: String?): Boolean =
        runCatching {
            if (!BlockedNumberContract.canCurrentUserBlockNumbers(appContext)) return false

            unblockSystemNumber(phoneNumber)
        }.getOrDefault(false)

    // Every candidate form is unblocked; the result tells whether any of them was actually removed.
    private fun unblockSystemNumber(phoneNumber: String?): Boolean =
        PhoneNumberUnblockCandidates.forPhoneNumber(phoneNumber).map { candidate ->
            runCatching {
                BlockedNumberContract.unblock(appContext, candidate)
            }.getOrDefault(0)
        }.any { it > 0 }

    /**
     * URL-safe alphabet without line wrapping, so encoded fields contain neither separator
     * character nor newlines.
     */
    private fun encode(value: String): String =
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)

    private fun decode(value: String): String =
        String(Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)

    companion object {
        private const val STORAGE_NAME = "nezvoni-storage"
        private const val KEY_RULES = "rules"
        private const val KEY_TRUSTED = "trusted"
        private const val KEY_LOG = "call_log"
        private const val KEY_ALLOW_CONTACTS = "allow_contacts"
        private const val KEY_ALLOW_TRUSTED = "allow_trusted"
        private const val KEY_BLOCK_UNKNOWN = "block_unknown"
        private const val KEY_UNKNOWN_NUMBERS_MODE = "unknown_numbers_mode"
        private const val KEY_SILENCE_TARGET = "silence_target"
        private const val KEY_SILENCE_EXPIRES_AT = "silence_expires_at"
        private const val KEY_SILENCE_UNTIL_NEXT_OPEN = "silence_until_next_open"
        private const val KEY_SILENCE_FALLBACK_TARGET = "silence_fallback_target"
        private const val KEY_SILENCE_FALLBACK_EXPIRES_AT = "silence_fallback_expires_at"
        private const val KEY_SILENCE_FALLBACK_UNTIL_NEXT_OPEN =
            "silence_fallback_until_next_open"
        private const val KEY_CONTACT_CACHE = "contact_cache"
        private const val KEY_INSTALLATION_UUID = "installation_uuid"
        private const val KEY_ENTITLEMENT_EMAIL = "entitlement_email"
        private const val KEY_ENTITLEMENT_SESSION_TOKEN = "entitlement_session_token"
        private const val KEY_ENTITLEMENT_SESSION_EXPIRED = "entitlement_session_expired"
        private const val KEY_ENTITLEMENT_STATUS = "entitlement_status"
        private const val KEY_ENTITLEMENT_CHECKED_AT = "entitlement_checked_at"
        private const val KEY_ENTITLEMENT_EXPIRES_AT = "entitlement_expires_at"
        private const val KEY_ENTITLEMENT_MANUAL_ACCESS = "entitlement_manual_access"
        private const val KEY_REQUESTED_RUNTIME_PERMISSIONS = "requested_runtime_permissions"
        private const val KEY_RULES_CLOUD_SYNC_PENDING = "rules_cloud_sync_pending"
        private const val KEY_RULES_CLOUD_SYNCED_AT = "rules_cloud_synced_at"
        private const val KEY_ACCOUNT_CONSENT_VERSION = "account_consent_version"
        private const val KEY_SUPPORT_EMAIL_REPLIES_ENABLED = "support_email_replies_enabled"
        private const val KEY_PROJECT_NEWS_EMAILS_ENABLED = "project_news_emails_enabled"
        private const val KEY_BACKEND_BASE_URL = "backend_base_url"
        private const val KEY_SUPPORT_QUEUE = "support_queue"
        private const val KEY_OAUTH_PROVIDER = "oauth.pending.provider"
        private const val KEY_OAUTH_VERIFIER = "oauth.pending.verifier"
        private const val KEY_OAUTH_CONSENT_VERSION = "oauth.pending.consentVersion"
        private const val KEY_OAUTH_CREATED_AT = "oauth.pending.createdAt"
        private const val MAX_SUPPORT_QUEUE_RECORDS = 50
        private const val MAX_CONTACT_CACHE_RECORDS = 10_000
        // The ASCII record and unit separator characters. They cannot appear in Base64 output, so
        // split never cuts inside a field.
        private const val RECORD_SEPARATOR = "\u001E"
        private const val FIELD_SEPARATOR = "\u001F"
        private val DEFAULT_BACKEND_BASE_URL = BuildConfig.DEFAULT_BACKEND_BASE_URL
        // Shared by all instances in the process, so session writes from separate repository
        // objects are still serialized.
        private val SESSION_LOCK = Any()
        // Account-bound keys. The installation UUID, rules, trusted sources, call log, settings
        // and contact cache are not in this set.
        private val SIGN_OUT_KEYS = setOf(
            KEY_ENTITLEMENT_EMAIL,
            KEY_ENTITLEMENT_SESSION_TOKEN,
            KEY_ENTITLEMENT_SESSION_EXPIRED,
            KEY_ENTITLEMENT_STATUS,
            KEY_ENTITLEMENT_CHECKED_AT,
            KEY_ENTITLEMENT_EXPIRES_AT,
            KEY_ENTITLEMENT_MANUAL_ACCESS,
            KEY_RULES_CLOUD_SYNC_PENDING,
            KEY_RULES_CLOUD_SYNCED_AT,
            KEY_ACCOUNT_CONSENT_VERSION,
            KEY_SUPPORT_EMAIL_REPLIES_ENABLED,
            KEY_PROJECT_NEWS_EMAILS_ENABLED,
        )

        // Wider scopes add more keys. Account deletion also drops the support queue, and deleting
        // phone data also removes the rules and the app call log.
        internal fun accountCleanupKeys(scope: AccountCleanupScope): Set<String> = when (scope) {
            AccountCleanupScope.SIGN_OUT -> SIGN_OUT_KEYS
            AccountCleanupScope.ACCOUNT_DELETED -> SIGN_OUT_KEYS + KEY_SUPPORT_QUEUE
            AccountCleanupScope.ACCOUNT_AND_PHONE_DATA_DELETED ->
                SIGN_OUT_KEYS + setOf(KEY_SUPPORT_QUEUE, KEY_RULES, KEY_LOG)
        }
        // Normalizes any snapshot before storage or use. A blank UUID is replaced by the fallback,
        // and a blank email or token becomes null. sessionExpired stays true only while there is
        // no token, so a stored token always clears it.
        internal fun sanitizeEntitlementSnapshot(
            fallbackInstallationUuid: String,
            snapshot: EntitlementSnapshot,
        ): EntitlementSnapshot = snapshot.copy(
            installationUuid = snapshot.installationUuid.trim().takeIf(String::isNotBlank)
                ?: fallbackInstallationUuid.trim(),
            email = snapshot.email?.trim()?.takeIf(String::isNotBlank),
            sessionToken = snapshot.sessionToken?.takeIf(String::isNotBlank),
            checkedAtMillis = snapshot.checkedAtMillis.coerceAtLeast(0L),
            expiresAtMillis = snapshot.expiresAtMillis.coerceAtLeast(0L),
            sessionExpired = snapshot.sessionExpired &&
                snapshot.sessionToken.isNullOrBlank(),
        )
        // Remote tickets are shown only while a session token exists; otherwise the list is empty
        // even if some were passed. A negative queued count becomes 0.
        internal fun supportHistorySnapshot(
            entitlement: EntitlementSnapshot,
            queuedCount: Int,
            tickets: List<SupportTicketSummary>,
            failure: SupportHistoryFailure?,
        ): SupportHistorySnapshot {
            val authenticated = !entitlement.sessionToken.isNullOrBlank()
            return SupportHistorySnapshot(
                canLoadRemoteHistory = authenticated,
                queuedCount = queuedCount.coerceAtLeast(0),
                tickets = if (authenticated) tickets else emptyList(),
                failure = failure,
                sessionExpired = entitlement.sessionExpired,
            )
        }

        // Builds plain text lines joined by newlines: title (or the ticket id when the subject is
        // blank), status, an optional rating line (whose comment is added only when a rating
        // exists), ticket attachments, then one line per message or a placeholder line when there
        // are none.
        internal fun supportTicketDetailText(ticket: SupportTicketDetail): String = buildList {
            add(ticket.subject?.trim()?.takeIf(String::isNotBlank)?.let(SupportTicketText::subjectTitle) ?: ticket.id)
            add("Статус: ${SupportTicketText.statusLabel(ticket.status)}")
            ticket.ratingScore?.let { score ->
                add("Оценка: $score/5")
                ticket.ratingComment?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { add("Комментарий: $it") }
            }
            if (ticket.attachments.isNotEmpty()) {
                add(
                    "Вложения обращения: " +
                        ticket.attachments.joinToString(", ") { it.displayText() },
                )
            }
            if (ticket.messages.isEmpty()) add("Сообщений пока нет.") else ticket.messages.forEach { message ->
                add("${message.authorLabel()}: ${message.body.trim().ifBlank { "Без текста" }}")
                if (message.attachments.isNotEmpty()) {
                    add("Вложения: ${message.attachments.joinToString(", ") { it.displayText() }}")
                }
            }
        }.joinToString("\n")

        private fun SupportTicketAttachment.displayText(): String =
            "$fileName · ${kindLabel()} · ${sizeBytes.formatSupportBytes()}"

        // Chooses the kind label from MIME prefixes first, then exact PDF and plain-text types.
        // Anything else gets the generic label.
        private fun SupportTicketAttachment.kindLabel(): String = when {
            mimeType.startsWith("image/") -> "фото"
            mimeType.startsWith("video/") -> "видео"
            mimeType.startsWith("audio/") -> "аудио"
            mimeType == "application/pdf" -> "PDF"
            mimeType == "text/plain" -> "TXT"
            else -> "файл"
        }

        // Byte counts below 1,024 are shown as bytes. Otherwise kilobytes are rounded up, so 1,500
        // bytes becomes (1,500 + 1,023) / 1,024 = 2 KB. From 1,024 KB on, megabytes use one
        // decimal with a dot: 2,000,000 bytes gives 1,954 KB, which is 1.9 MB.
        private fun Long.formatSupportBytes(): String {
            val safeBytes = coerceAtLeast(0L)
            if (safeBytes < 1_024L) return "$safeBytes Б"
            val kilobytes = (safeBytes + 1_023L) / 1_024L
            if (kilobytes < 1_024L) return "$kilobytes КБ"
            return "%.1f МБ".format(Locale.US, kilobytes / 1_024.0)
        }

        // Matches the author type case-insensitively after trimming. Null or unknown types get a
        // neutral label.
        private fun SupportTicketMessage.authorLabel(): String =
            when (authorType?.trim()?.lowercase(Locale.ROOT)) {
                "system" -> "Система"
                "user" -> "Вы"
                "admin" -> "Поддержка"
                else -> "Сообщение"
            }
    }
}
