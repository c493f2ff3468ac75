package com.elritro.nezvoni.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** The decision order and the access and silence rules the screening service rests on. */
class ScreeningRulesTest {
    private val now = 1_800_000_000_000L
    private val engine = DecisionEngine(todayProvider = { "2027-01-15" }, currentTimeMillisProvider = { now })
    private val trusted = TrustedSource("t", "Банк", "+74950000000", "Банк", "https://bank.example", "2026-01-01")

    private fun decide(
        phone: String? = "+79160000000",
        label: String? = null,
        contact: String? = null,
        hidden: Boolean = false,
        settings: ScreeningSettings = ScreeningSettings(unknownNumbersMode = UnknownNumbersMode.ALLOW),
        rules: List<BlockRule> = emptyList(),
        sources: List<TrustedSource> = emptyList(),
    ) = engine.decide(CallFacts(phone, label, contact, hidden), settings, rules, sources)

    private fun silence(target: SilenceTarget) =
        ScreeningSettings(unknownNumbersMode = UnknownNumbersMode.BLOCK, silenceTarget = target, silenceExpiresAtMillis = now + 1)

    @Test
    fun silenceTargetsOutrankContactsAndTrustedSourcesButNotEachOther() {
        assertEquals(DecisionReason.SILENT_MODE_CONTACT, decide(contact = "Мама", settings = silence(SilenceTarget.CONTACTS)).reason)
        assertEquals(DecisionReason.CONTACT_ALLOWED, decide(contact = "Мама", settings = silence(SilenceTarget.UNKNOWN_CALLERS)).reason)
        assertEquals(
            DecisionReason.SILENT_MODE_EVERYONE,
            decide(phone = trusted.phoneNumber, settings = silence(SilenceTarget.EVERYONE), sources = listOf(trusted)).reason,
        )
        assertEquals(
            DecisionReason.TRUSTED_SOURCE_ALLOWED,
            decide(phone = "84950000000", settings = silence(SilenceTarget.UNKNOWN_CALLERS), sources = listOf(trusted)).reason,
        )
        val expired = silence(SilenceTarget.UNKNOWN_CALLERS).copy(silenceExpiresAtMillis = now - 1)
        assertEquals(DecisionReason.UNKNOWN_NUMBER_BLOCKED, decide(settings = expired).reason)
    }

    @Test
    fun trustedSourcesMatchOnlyWhileActiveVerifiedAndAllowed() {
        val mask = trusted.copy(phoneNumber = "+74950001***", matchType = TrustedSourceMatchType.MASK)
        assertEquals(DecisionReason.TRUSTED_SOURCE_ALLOWED, decide(phone = "+74950001234", sources = listOf(mask)).reason)
        val broadMask = mask.copy(phoneNumber = "+7495*")
        val lapsed = trusted.copy(verifiedUntil = "2027-01-14")
        val off = ScreeningSettings(unknownNumbersMode = UnknownNumbersMode.BLOCK, allowTrustedSources = false)
        assertEquals(DecisionReason.NO_RULE_MATCHED, decide(phone = "+74950001234", sources = listOf(broadMask)).reason)
        assertEquals(DecisionReason.NO_RULE_MATCHED, decide(phone = trusted.phoneNumber, sources = listOf(lapsed)).reason)
        assertEquals(DecisionReason.UNKNOWN_NUMBER_BLOCKED, decide(phone = trusted.phoneNumber, settings = off, sources = listOf(trusted)).reason)
    }

    @Test
    fun bulkTrustedSourcesReadAStandardBooleanActiveFlag() {
        val json = """[{"id":"b","title":"Банк","category":"Банк","sourceUrl":"https://bank.example","sourceTitle":"Банк",""" +
            """"verifiedAt":"2026-01-01","notes":"","phoneNumbers":["+74950000000"],"active": false}]"""
        assertEquals(false, BulkTrustedSourceJson.decode(json).single().active)
    }

    @Test
    fun rulesBlockByTheirModeAndAutoRulesPauseWhileUnknownCallersAreSilenced() {
        val both = BlockRule("b", "Опрос", "+7916*", "Опрос", blockByPhone = true, blockByCallerLabel = true, matchMode = BlockRuleMatchMode.PHONE_AND_CALLER_LABEL)
        assertEquals(DecisionReason.NO_RULE_MATCHED, decide(rules = listOf(both)).reason)
        assertEquals(DecisionReason.BLOCK_RULE_PHONE_AND_CALLER_LABEL, decide(label = " опрос ", rules = listOf(both)).reason)

        val hidden = BlockRule("h", "Скрытые", null, null, blockByPhone = false, blockByCallerLabel = false, blockHiddenNumber = true)
        assertEquals(DecisionReason.BLOCK_RULE_HIDDEN_NUMBER, decide(phone = null, hidden = true, rules = listOf(hidden)).reason)
        assertEquals(DecisionReason.NO_RULE_MATCHED, decide(rules = listOf(hidden.copy(active = false))).reason)

        val auto = BlockRule("auto-1", "+79160000000", "+79160000000", null, blockByPhone = true, blockByCallerLabel = false)
        assertEquals(Decision.BLOCK, decide(rules = listOf(auto)).decision)
        assertEquals(DecisionReason.SILENT_MODE_UNKNOWN_CALLER, decide(settings = silence(SilenceTarget.UNKNOWN_CALLERS), rules = listOf(auto)).reason)
        assertEquals(Decision.BLOCK, decide(settings = silence(SilenceTarget.UNKNOWN_CALLERS), rules = listOf(auto.copy(id = "manual"))).decision)
    }

    @Test
    fun onlyBlockedUnknownNumbersBecomeAutoRules() {
        val blocked = CallLogEntry("log1", " +79160000000 ", "Опрос", Decision.BLOCK, DecisionReason.UNKNOWN_NUMBER_BLOCKED, now)
        val rule = AutoBlockRuleFactory.fromUnknownBlockedCall("id", blocked)!!

        assertEquals("auto-id", rule.id)
        assertEquals("+79160000000", rule.phonePattern)
        assertEquals(true, com.elritro.nezvoni.notifications.StatusNotificationManager.isAutoRule(rule))
        assertEquals(null, AutoBlockRuleFactory.fromUnknownBlockedCall("id", blocked.copy(reason = DecisionReason.BLOCK_RULE_PHONE)))
        assertEquals(null, AutoBlockRuleFactory.fromUnknownBlockedCall("id", blocked.copy(phoneNumber = " ")))
    }

    @Test
    fun accessGateAllowsOnlyFreshPaidChecksAndSendsLapsedSessionsToSignIn() {
        fun gate(token: Boolean, status: AccessGateStatus, checkedAt: Long, expired: Boolean = false) =
            AccessGatePolicy.evaluate(token, status, checkedAt, 0L, false, now, expired)

        val hour = 60 * 60 * 1000L
        assertEquals(AccessGateDecision.Allow, gate(true, AccessGateStatus.ACTIVE, now - 23 * hour))
        assertEquals(AccessGateDecision.Paywall, gate(true, AccessGateStatus.ACTIVE, now - 25 * hour))
        assertEquals(AccessGateDecision.Paywall, gate(true, AccessGateStatus.EXPIRED, now))
        assertEquals(AccessGateDecision.RequireEmailLogin, gate(false, AccessGateStatus.ACTIVE, now))
        assertEquals(AccessGateDecision.Allow, gate(false, AccessGateStatus.ACTIVE, now, expired = true))
        assertEquals(AccessGateDecision.RequireEmailLogin, gate(false, AccessGateStatus.EXPIRED, now, expired = true))
    }

    @Test
    fun aTemporarySilenceReturnsToTheModeItInterrupted() {
        val permanent = SilenceModePolicy.permanentOverride(ScreeningSettings(), SilenceTarget.CONTACTS, untilNextAppOpen = false)
        val timed = SilenceModePolicy.timedOverride(permanent, SilenceTarget.EVERYONE, 60_000L, now)

        val restored = SilenceModePolicy.resolveExpired(timed, now + 60_001L)

        assertEquals(SilenceTarget.CONTACTS, restored.silenceTarget)
        assertEquals(null, restored.silenceFallback)
        val untilOpen = SilenceModePolicy.untilNextAppOpenOverride(permanent, SilenceTarget.EVERYONE, now)
        assertEquals(SilenceTarget.CONTACTS, SilenceModePolicy.resolveUntilNextAppOpen(untilOpen).silenceTarget)
        assertEquals(SilenceTarget.OFF, SilenceModePolicy.resolveUntilNextAppOpen(SilenceModePolicy.untilNextAppOpenOverride(ScreeningSettings(), SilenceTarget.EVERYONE, now)).silenceTarget)
    }
}
