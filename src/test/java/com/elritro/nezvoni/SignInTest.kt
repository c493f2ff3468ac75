package com.elritro.nezvoni

import StubBackend
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.elritro.nezvoni.core.OAuthError
import com.elritro.nezvoni.core.OAuthPendingSignIn
import com.elritro.nezvoni.core.OAuthProvider
import com.elritro.nezvoni.data.AppRepository
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val repository = AppRepository(app)
    private lateinit var stub: StubBackend

    @Before
    fun setUp() {
        stub = startStubBackend()
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun emailCodeSignsInAndShowsTheAccountWithTheStubsRefusal() {
        val activity = openAccount()
        val dialog = requestCode(activity, "user@example.ru")

        // Typing the full code is enough to submit it, and after settle the dialog must have
        // closed.
        dialog.input(CODE_INPUT_TAG).setText(hintedCode(dialog))
        settle(activity)

        assertTrue(!dialog.isShowing)
        val entitlement = repository.loadEntitlement()
        assertTrue(!entitlement.sessionToken.isNullOrBlank())
        assertEquals("user@example.ru", activity.window.decorView.findViewWithTag<TextView>(ACCOUNT_EMAIL_TAG).text.toString())
        // The stub grants a session but no subscription, so the account must show the
        // subscription-needed text.
        assertTrue(shownText(activity.window.decorView).contains("Нужна активная подписка"))
        assertTrue(activity.window.decorView.findViewWithTag<android.view.View>(AUTO_RENEW_TAG) != null)
        // Signing in must leave the background job with id 41001 scheduled.
        assertTrue(app.getSystemService(JobScheduler::class.java).getPendingJob(41001) != null)
    }

    @Test
    fun aWrongCodeKeepsTheDialogOpenWithTheRefusal() {
        val activity = openAccount()
        val dialog = requestCode(activity, "user@example.ru")
        // Choosing between two distinct six-digit values guarantees a code that differs from the
        // hinted one.
        val wrong = if (hintedCode(dialog) == "000000") "111111" else "000000"

        dialog.input(CODE_INPUT_TAG).setText(wrong)
        settle(activity)

        assertTrue(dialog.isShowing)
        // The dialog shows the stub's refusal after the fixed prefix and stays open for another
        // try.
        assertEquals("Сервер не принял вход: invalid_code", dialog.text(CODE_MESSAGE_TAG))
        assertNull(repository.loadEntitlement().sessionToken)
    }

    @Test
    fun resendAfterTheCountdownUsesTheNewChallenge() {
        val activity = openAccount()
        val dialog = requestCode(activity, "user@example.ru")
        val resend = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        // The resend button starts disabled while the countdown runs.
        assertTrue(!resend.isEnabled)
        val first = hintedCode(dialog)

        // Advancing the main looper by 61 seconds runs the countdown past zero. The label then
        // matches authCodeResendLabel(0).
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals(MainActivity.authCodeResendLabel(0), resend.text.toString())
        var second = first
        // The stub may hint the same code again, so resend is pressed until a new code appears.
        // Signing in with it shows that the newest challenge is the one checked.
        while (second == first) {
            resend.performClick()
            settle(activity)
            second = hintedCode(dialog)
        }
        dialog.input(CODE_INPUT_TAG).setText(second)
        settle(activity)

        assertTrue(!repository.loadEntitlement().sessionToken.isNullOrBlank())
    }

    @Test
    fun oauthRunsFromTheProviderButtonToTheReturnLink() {
        val controller = launchController()
        val activity = openAccount(controller.get())
        // The consent box is checked before the provider button is pressed.
        activity.window.decorView.findViewWithTag<CheckBox>(CONSENT_BOX_TAG).isChecked = true
        clickText(activity.window.decorView, OAuthProvider.YANDEX.buttonLabel)
        settle(activity)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://"))
        // The return link must hand back this ticket, taken from the opened https URL, to complete
        // the flow.
        val ticket = opened.data!!.getQueryParameter("ticket")

        // Delivered through newIntent, the way a return link reaches the already running activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nezvoni://oauth?ticket=$ticket")))
        settle(activity)

        assertEquals("yandex-user@oauth.stub", repository.loadEntitlement().email)
        assertNull(repository.loadOAuthPendingSignIn())
        assertEquals(MainActivity.Tab.ACCOUNT, activity.currentTab)
    }

    @Test
    fun anExpiredPendingSignInAndACancelledReturnSayWhyAndClearTheState() {
        // This pending sign-in was started 11 minutes ago. The launch must treat it as expired,
        // show the EXPIRED message and leave the ticket unused.
        repository.saveOAuthPendingSignIn(OAuthPendingSignIn(OAuthProvider.VK, "verifier", "2026-11-15", System.currentTimeMillis() - 11 * 60_000))
        val controller = launchController(Intent(Intent.ACTION_VIEW, Uri.parse("nezvoni://oauth?ticket=late")))
        val activity = controller.get()
        assertEquals(OAuthError.EXPIRED.message, activity.window.decorView.findViewWithTag<TextView>(SIGN_IN_MESSAGE_TAG).text.toString())

        // A fresh pending sign-in, so the next return is judged by its error parameter and not by
        // its age.
        repository.saveOAuthPendingSignIn(OAuthPendingSignIn(OAuthProvider.VK, "verifier", "2026-11-15", System.currentTimeMillis()))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nezvoni://oauth?error=cancelled")))
        settle(activity)

        assertEquals(OAuthError.CANCELLED.message, activity.window.decorView.findViewWithTag<TextView>(SIGN_IN_MESSAGE_TAG).text.toString())
        assertNull(repository.loadOAuthPendingSignIn())
        assertNull(repository.loadEntitlement().sessionToken)
    }

    private fun openAccount(activity: MainActivity = launchMain()): MainActivity = activity.also {
        clickText(it.window.decorView, "Аккаунт")
        settle(it)
        // A visible provider button confirms the signed-out form is on screen before the test
        // continues.
        assertNotEquals(0, findTexts(it.window.decorView, OAuthProvider.VK.buttonLabel).size)
    }

    private fun requestCode(activity: MainActivity, email: String): AlertDialog {
        activity.window.decorView.findViewWithTag<EditText>(SIGN_IN_EMAIL_TAG).setText(email)
        activity.window.decorView.findViewWithTag<CheckBox>(CONSENT_BOX_TAG).isChecked = true
        clickText(activity.window.decorView, "Получить код")
        settle(activity)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The code is whatever follows the first ": " in the hint text.
     */
    private fun hintedCode(dialog: AlertDialog): String = dialog.text(CODE_HINT_TAG).substringAfter(": ")

    private fun AlertDialog.input(tag: String): EditText = window!!.decorView.findViewWithTag(tag)

    private fun AlertDialog.text(tag: String): String = window!!.decorView.findViewWithTag<TextView>(tag).text.toString()
}
