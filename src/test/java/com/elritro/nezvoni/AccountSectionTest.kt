/*
 * Robolectric tests of MainActivity's account section against a local stub backend. Before each
 * test the stub is started, a user signs in to it and the session is stored in the app repository;
 * the stub is stopped afterwards. Tests drive the screen by tapping visible text. They then check
 * the result on the server through a direct NeZvoniApiClient, in the repository, and in tagged
 * views. Several tests stop the stub partway through to check what the app keeps or reverts when
 * the server cannot be reached.
 */
package com.elritro.nezvoni

import StubBackend
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.widget.EditText
import android.widget.TextView
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.network.NeZvoniApiClient
import com.elritro.nezvoni.sync.EntitlementRefreshScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountSectionTest {
    /**
     * Used both to seed state before the activity launches and to check what the screen saved.
     */
    private val repository = AppRepository(app)
    private lateinit var stub: StubBackend
    private lateinit var token: String

    @Before
    fun setUp() {
        stub = startStubBackend()
        // The token is kept so stubClient can query the server as the same user.
        token = signInAtStub()
        repository.saveAuthSession("user@example.ru", token)
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun emailPreferencesRoundTripToTheServerAndAFailurePutsTheSwitchBack() {
        val activity = openAccount()

        // The first tap turns the support-reply emails on; the next two assertions check the
        // setting reached both the server and local storage.
        clickText(activity.window.decorView, "Ответы поддержки на почту")
        settle(activity)

        assertTrue(stubClient().getMe().supportEmailRepliesEnabled)
        assertTrue(repository.loadEmailPreferences().supportEmailRepliesEnabled)

        // With the stub down, the next save must fail: the local setting stays off, the switch is
        // put back, and the error message is shown.
        stub.stop()
        clickText(activity.window.decorView, "Новости проекта")
        settle(activity)

        assertFalse(repository.loadEmailPreferences().projectNewsEmailsEnabled)
        assertFalse(switchOf(activity, "Новости проекта").isChecked)
        assertEquals("Не удалось сохранить настройку писем. Проверьте интернет", text(activity, ACCOUNT_MESSAGE_TAG))
    }

    @Test
    fun signingOutClearsTheSessionAndTheJobsEvenWhenTheServerIsGone() {
        // A periodic job is scheduled first, so an empty pending-job list afterwards shows that
        // signing out cancelled it.
        EntitlementRefreshScheduler.ensurePeriodic(app, repository.loadEntitlement())
        val activity = openAccount()
        // The server is stopped before signing out, so the session and jobs must be cleared on the
        // device alone.
        stub.stop()

        clickText(activity.window.decorView, "Выйти из аккаунта")
        settle(activity)

        assertNull(repository.loadEntitlement().sessionToken)
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.isEmpty())
        // After signing out, the sign-in screen with its code request is shown.
        assertTrue(findTexts(activity.window.decorView, "Получить код").isNotEmpty())
    }

    @Test
    fun deletingTheAccountKeepsOrRemovesPhoneDataAsChosen() {
        repository.saveRule(BlockRule("r1", "Спам", "+74950000000", null, blockByPhone = true, blockByCallerLabel = false))
        repository.addCallLogEntry(CallLogEntry("1", "+79160000000", null, Decision.ALLOW, DecisionReason.NO_RULE_MATCHED, System.currentTimeMillis()))
        // The positive button deletes the account but keeps the rule and the call log stored on
        // the phone.
        deleteAccount(AlertDialog.BUTTON_POSITIVE)

        assertNull(repository.loadEntitlement().sessionToken)
        assertEquals(1, repository.loadRules().size)
        assertEquals(1, repository.loadCallLog().size)

        // A new session is needed because the first deletion cleared it; the neutral button then
        // also wipes the phone's rules and call log.
        repository.saveAuthSession("user@example.ru", signInAtStub())
        deleteAccount(AlertDialog.BUTTON_NEUTRAL)

        assertTrue(repository.loadRules().isEmpty())
        assertTrue(repository.loadCallLog().isEmpty())
    }

    @Test
    fun acceptedConsentReachesTheServerAndUnlocksRuleSync() {
        repository.saveRule(BlockRule("r1", "Спам", "+74950000000", null, blockByPhone = true, blockByCallerLabel = false))
        // Before consent is given, rule sync returns false.
        assertFalse(repository.syncRulesToCloudIfPossible())
        val activity = openAccount()

        clickText(activity.window.decorView, "Принять")
        settle(activity)

        assertEquals("2026-11-15", stubClient().getMe().consentVersion)
        // After accepting, the rule saved earlier is on the server, which shows that the consent
        // unlocked sync.
        assertEquals(listOf("r1"), stubClient().getRules().rules.map { it.id })
        assertTrue(findTexts(activity.window.decorView, "Нужно ваше согласие").isEmpty())
    }

    @Test
    fun theBackendAddressIsSavedAndABlankOneRestoresTheDefault() {
        repository.signOutLocally()
        val activity = openAccount()
        val address = activity.window.decorView.findViewWithTag<EditText>(BACKEND_ADDRESS_TAG)
        assertEquals(stub.baseUrl(), address.text.toString())

        address.setText("http://127.0.0.1:9")
        clickText(activity.window.decorView, "Сохранить адрес")
        settle(activity)
        assertEquals("http://127.0.0.1:9", repository.loadBackendBaseUrl())

        // An address of only spaces counts as blank and brings back the build's default URL.
        activity.window.decorView.findViewWithTag<EditText>(BACKEND_ADDRESS_TAG).setText("  ")
        clickText(activity.window.decorView, "Сохранить адрес")
        settle(activity)
        assertEquals(BuildConfig.DEFAULT_BACKEND_BASE_URL, repository.loadBackendBaseUrl())
        assertEquals("НеЗвони 0.1.32 · сборка 32", text(activity, VERSION_TAG))
    }

    /**
     * Each call launches the activity again, taps the delete entry, then presses the given button
     * on the most recent dialog.
     */
    private fun deleteAccount(button: Int) {
        val activity = openAccount()
        clickText(activity.window.decorView, "Удалить аккаунт")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        waitUntil { true }
        settle(activity)
    }

    private fun openAccount(): MainActivity = launchMain().also {
        clickText(it.window.decorView, "Аккаунт")
        settle(it)
    }

    private fun stubClient() = NeZvoniApiClient(stub.baseUrl(), token, repository.installationUuid())

    private fun text(activity: MainActivity, tag: String) =
        activity.window.decorView.findViewWithTag<TextView>(tag).text.toString()

    /**
     * Walks up from the one view showing the title to the nearest LinearLayout whose last child is
     * a Switch, which is where switchRow places its toggle. single throws if the title appears
     * zero times or more than once.
     */
    private fun switchOf(activity: MainActivity, title: String): android.widget.Switch {
        var view: android.view.View = findTexts(activity.window.decorView, title).single()
        while (view !is android.widget.LinearLayout || view.getChildAt(view.childCount - 1) !is android.widget.Switch) {
            view = view.parent as android.view.View
        }
        return view.getChildAt(view.childCount - 1) as android.widget.Switch
    }
}
