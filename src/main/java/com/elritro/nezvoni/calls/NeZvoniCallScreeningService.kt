/*
 * Screens calls for the telecom framework. Outgoing calls pass straight through, and when the
 * cached entitlement blocks protected features every other call is allowed without inspection.
 * Otherwise the service gathers the number, caller and contact names, SIM label, last four SIM
 * digits and a hidden-number flag. It feeds these, with settings, rules and trusted sources, into
 * the decision engine. It then logs the outcome, may save an auto-block rule, and answers with a
 * block, silence or allow response. Both non-outgoing paths end by informing the entitlement
 * refresh scheduler and showing the status notification.
 */
package com.elritro.nezvoni.calls

import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.TelecomManager
import android.util.Log
import com.elritro.nezvoni.core.AutoBlockRuleFactory
import com.elritro.nezvoni.core.CallFacts
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.CallLogEntryType
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionEngine
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.EntitlementSnapshot
import com.elritro.nezvoni.notifications.StatusNotificationManager
import com.elritro.nezvoni.sync.EntitlementRefreshScheduler

class NeZvoniCallScreeningService : CallScreeningService() {
    companion object {
        private const val TAG = "NeZvoniCallScreening"

        fun shouldProtectForEntitlement(
            entitlement: EntitlementSnapshot,
            nowMillis: Long
        ): Boolean = !entitlement.blocksProtectedFeatures(nowMillis)

        /**
         * Null means screening should go on; a non-null ALLOW means protection is off and the call
         * rings untouched.
         */
        fun accessBlockedDecision(
            entitlement: EntitlementSnapshot,
            nowMillis: Long
        ): Decision? = if (shouldProtectForEntitlement(entitlement, nowMillis)) {
            null
        } else {
            Decision.ALLOW
        }

        /**
         * Only DIRECTION_OUTGOING is skipped; incoming and unknown directions are both screened.
         */
        fun shouldScreenCallDirection(callDirection: Int): Boolean =
            callDirection != Call.Details.DIRECTION_OUTGOING
    }

    private val decisionEngine = DecisionEngine()

    override fun onScreenCall(callDetails: Call.Details) {
        // Outgoing calls are answered before any repository exists, so they produce no log entry,
        // refresh scheduling or notification.
        if (!shouldScreenCallDirection(callDetails.callDirection)) {
            respondToCall(callDetails, responseFor(Decision.ALLOW))
            return
        }

        val repository = AppRepository(this)
        // Entitlement and start time are read once and passed to the scheduler on both paths, so
        // it sees the state that decided this call.
        val entitlementAtStart = repository.loadEntitlement()
        val requestStartedAt = System.currentTimeMillis()
        val cachedAccessDecision = accessBlockedDecision(entitlementAtStart, requestStartedAt)
        if (cachedAccessDecision != null) {
            Log.i(TAG, "Protection is disabled by cached entitlement state; allowing call.")
            respondToCall(callDetails, responseFor(cachedAccessDecision))
            EntitlementRefreshScheduler.onIncomingCall(
                context = this,
                entitlement = entitlementAtStart,
                nowMillis = requestStartedAt
            )
            StatusNotificationManager.show(this)
            return
        }

        // A null handle leaves rawPhone null, which isHiddenNumber treats as hidden.
        val rawPhone = callDetails.handle?.schemeSpecificPart
        val callerDisplayName = callDetails.callerDisplayName?.toString()
        val contactName = repository.findCurrentContactName(rawPhone)
        val simLabel = repository.phoneAccountLabel(callDetails.accountHandle)
        val simNumberLast4 = repository.phoneAccountNumberLast4(callDetails.accountHandle)
        val isHidden = isHiddenNumber(callDetails, rawPhone)
        val callFacts = CallFacts(
            phoneNumber = rawPhone,
            callerDisplayName = callerDisplayName,
            contactDisplayName = contactName,
            isHiddenNumber = isHidden
        )
        val effectiveSettings = repository.loadEffectiveSettings()
        val rules = repository.loadRules()
        val trustedSources = repository.loadTrustedSources()
        val bulkTrustedSources = repository.loadBulkTrustedSources()
        val result = decisionEngine.decide(
            facts = callFacts,
            settings = effectiveSettings,
            rules = rules,
            trustedSources = trustedSources,
            bulkTrustedSources = bulkTrustedSources
        )

        // The log records this later timestamp, taken after the decision, not requestStartedAt.
        val now = System.currentTimeMillis()
        // Only SILENCE is logged as SILENCED; BLOCK and ALLOW are both logged as PROCESSED.
        val callLogEntry = CallLogEntry(
            id = repository.newId(),
            phoneNumber = rawPhone,
            callerDisplayName = callerDisplayName,
            decision = result.decision,
            reason = result.reason,
            createdAtMillis = now,
            matchedRuleId = result.matchedRuleId,
            type = if (result.decision == Decision.SILENCE) {
                CallLogEntryType.SILENCED
            } else {
                CallLogEntryType.PROCESSED
            },
            contactDisplayName = contactName,
            simLabel = simLabel,
            simPhoneLast4 = simNumberLast4
        )
        repository.addCallLogEntry(callLogEntry)

        // The factory gets its own fresh id plus the stored entry; a null result saves no rule.
        val autoRule = AutoBlockRuleFactory.fromUnknownBlockedCall(repository.newId(), callLogEntry)
        if (autoRule != null) {
            repository.saveRule(autoRule)
        }

        // The telecom response goes out only after the log entry and any auto rule are stored.
        respondToCall(callDetails, responseFor(result.decision))
        EntitlementRefreshScheduler.onIncomingCall(
            context = this,
            entitlement = entitlementAtStart,
            nowMillis = requestStartedAt
        )
        StatusNotificationManager.show(this)
    }

    private fun responseFor(decision: Decision): CallResponse =
        when (decision) {
            Decision.BLOCK -> {
                // Blocking rejects the call and keeps it out of the system call log and
                // notifications, while the app's own log entry is still written.
                CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build()
            }

            // Silencing lets the call through without ringing.
            Decision.SILENCE -> {
                CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSilenceCall(true)
                    .build()
            }

            else -> {
                // Any other decision, ALLOW included, lets the call ring normally.
                CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSilenceCall(false)
                    .build()
            }
        }

    /**
     * A null or blank number counts as hidden even when presentation is allowed.
     */
    private fun isHiddenNumber(callDetails: Call.Details, rawPhone: String?): Boolean =
        rawPhone.isNullOrBlank() ||
            callDetails.handlePresentation == TelecomManager.PRESENTATION_RESTRICTED ||
            callDetails.handlePresentation == TelecomManager.PRESENTATION_UNKNOWN
}
