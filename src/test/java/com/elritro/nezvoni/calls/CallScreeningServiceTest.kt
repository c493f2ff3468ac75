/*
 * Robolectric tests that hand single calls to the call-screening service through screenCall, over
 * the same binder path telecom uses, and check both the answer telecom receives and what the
 * repository holds afterwards. Each test first writes access, settings, rules or contacts into the
 * repository, because the service reads them when the call arrives. setUp registers a SIM account
 * so that logged calls can carry its label and number. assertRings is the shared check that a call
 * was neither disallowed nor silenced.
 */
package com.elritro.nezvoni.calls

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.elritro.nezvoni.app
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.SilenceModePolicy
import com.elritro.nezvoni.core.SilenceTarget
import com.elritro.nezvoni.core.UnknownNumbersMode
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.EntitlementStatus
import com.elritro.nezvoni.grantAccess
import com.elritro.nezvoni.holdScreeningRoleAndNotifications
import com.elritro.nezvoni.installContacts
import com.elritro.nezvoni.screenCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallScreeningServiceTest {
    private val repository = AppRepository(app)
    /**
     * Registered in setUp with address +79990001234; the unknown-caller case passes it as the
     * call's account, which is why its log entry shows "SIM 1" and last four "1234".
     */
    private val simHandle = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), "1")

    @Before
    fun setUp() {
        // Held before every test so the service runs as after setup; the no-access test relies on
        // notifications being allowed to find its posted notice.
        holdScreeningRoleAndNotifications()
        app.getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(simHandle, "SIM 1").setAddress(Uri.parse("tel:+79990001234")).build(),
        )
    }

    @Test
    fun outgoingCallPassesUntouchedAndIsNotLogged() {
        grantAccess(repository)
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.BLOCK))

        // Telecom on this platform answers outgoing calls itself with no response, the app's own
        // branch answers allow; either leaves the call untouched.
        val response = screenCall("+79161112233", direction = Call.Details.DIRECTION_OUTGOING)

        response?.let(::assertRings)
        // Even with BLOCK mode on, an outgoing call leaves no log entry.
        assertTrue(repository.loadCallLog().isEmpty())
    }

    @Test
    fun withoutAccessEveryCallRingsWhileRefreshAndNotificationStillRun() {
        // BLOCK is set so that a ringing answer here shows it is the missing access, not the mode,
        // that lets the call through.
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.BLOCK))
        // The stub's refusal, saved as a sync would save it: signed in, status expired.
        repository.saveEntitlement(
            repository.loadEntitlement().copy(sessionToken = "session", status = EntitlementStatus.EXPIRED, checkedAtMillis = 1L),
        )

        assertRings(screenCall("+79161112233"))

        assertTrue(repository.loadCallLog().isEmpty())
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Compared as a set, so a missing or extra pending job id fails the test.
        assertEquals(setOf(41001, 41002), scheduler.allPendingJobs.map { it.id }.toSet())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title is read from the standard android.title notification extra.
        assertEquals("Защита на паузе", posted.extras.getString("android.title"))
    }

    @Test
    fun withAccessEachKindOfCallerGetsItsAnswerAndIsLogged() {
        grantAccess(repository)
        installContacts(mapOf("+79160000001" to "Мама"))
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.BLOCK))
        // Matches by phone prefix only: +74951112233 fits "+7495111*", while +74955005550 and
        // +74952321300 do not and are expected to ring as trusted sources.
        repository.saveRule(BlockRule("r1", "Спам", "+7495111*", null, blockByPhone = true, blockByCallerLabel = false))

        // The contact is stored as +79160000001; FakeContactsProvider matches on the last ten
        // digits, 9160000001, so this differently written number still counts as a contact and is
        // logged as dialled.
        assertRings(screenCall("8 916 000-00-01"))
        assertRings(screenCall("+74955005550"))
        assertRings(screenCall("+74952321300"))
        val ruleBlocked = screenCall("+74951112233")!!
        assertTrue(ruleBlocked.shouldRejectCall())
        // In BLOCK mode an unknown caller is both disallowed and kept out of the system call log.
        val unknownBlocked = screenCall("+79167770000", callerName = "Опрос", account = simHandle)!!
        assertTrue(unknownBlocked.shouldDisallowCall() && unknownBlocked.shouldSkipCallLog())

        val log = repository.loadCallLog().associateBy { it.phoneNumber }
        assertEquals(DecisionReason.CONTACT_ALLOWED, log.getValue("8 916 000-00-01").reason)
        assertEquals("Мама", log.getValue("8 916 000-00-01").contactDisplayName)
        assertEquals(DecisionReason.TRUSTED_SOURCE_ALLOWED, log.getValue("+74955005550").reason)
        assertEquals(DecisionReason.TRUSTED_SOURCE_ALLOWED, log.getValue("+74952321300").reason)
        assertEquals("r1", log.getValue("+74951112233").matchedRuleId)
        val unknown = log.getValue("+79167770000")
        assertEquals(DecisionReason.UNKNOWN_NUMBER_BLOCKED, unknown.reason)
        assertEquals("SIM 1", unknown.simLabel)
        assertEquals("1234", unknown.simPhoneLast4)

        // Blocking an unknown number is expected to add exactly one active phone rule with an
        // "auto-" id for it, so the repeat call is rejected by that rule.
        val autoRule = repository.loadRules().single { it.id.startsWith("auto-") }
        assertEquals("+79167770000", autoRule.phonePattern)
        assertTrue(autoRule.active && autoRule.blockByPhone)
        assertTrue(screenCall("+79167770000")!!.shouldRejectCall())
    }

    @Test
    fun silenceAndTheSilenceModeForUnknownNumbersSilence() {
        grantAccess(repository)
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.SILENCE))
        val silencedByMode = screenCall("+79165550001")!!
        // SILENCE mode silences without disallowing, so the call still reaches the user quietly.
        assertTrue(silencedByMode.shouldSilenceCall() && !silencedByMode.shouldDisallowCall())

        // The mode itself is ALLOW here; only the one-minute timed override for unknown callers
        // silences, and the log records a different reason than the mode's.
        repository.saveSettings(
            SilenceModePolicy.timedOverride(
                current = repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.ALLOW),
                target = SilenceTarget.UNKNOWN_CALLERS,
                durationMillis = 60_000L,
                nowMillis = System.currentTimeMillis(),
            ),
        )
        assertTrue(screenCall("+79165550002")!!.shouldSilenceCall())

        val reasons = repository.loadCallLog().associate { it.phoneNumber to it.reason }
        assertEquals(DecisionReason.UNKNOWN_NUMBER_SILENCED, reasons["+79165550001"])
        assertEquals(DecisionReason.SILENT_MODE_UNKNOWN_CALLER, reasons["+79165550002"])
        // Unlike blocking, silencing is expected to create no automatic rule.
        assertFalse(repository.loadRules().any { it.id.startsWith("auto-") })
    }

    @Test
    fun manifestOffersTheServiceToTelecomOnly() {
        // Resolved within the app's own package; requiring BIND_SCREENING_SERVICE means only a
        // holder of that permission, such as telecom, may bind it.
        val resolved = app.packageManager.resolveService(
            Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(app.packageName),
            0,
        )!!.serviceInfo

        assertEquals(NeZvoniCallScreeningService::class.java.name, resolved.name)
        assertEquals(android.Manifest.permission.BIND_SCREENING_SERVICE, resolved.permission)
    }

    /**
     * The !! makes a null answer fail, which is why the outgoing-call test calls this only through
     * let.
     */
    private fun assertRings(response: CallScreeningService.ParcelableCallResponse?) {
        assertFalse(response!!.shouldDisallowCall())
        assertFalse(response.shouldSilenceCall())
    }
}
