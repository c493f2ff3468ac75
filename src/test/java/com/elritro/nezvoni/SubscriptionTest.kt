/*
 * Checks the subscription part of the account section against an in-process stub backend. It
 * covers the ordered plan list and its checkout link, handling of the payment return link,
 * auto-renew confirmation, and a retry when plans can't be loaded. Before each test a stub is
 * started and saved as the backend address, a session from signing in at the stub is stored, and
 * the entitlement is synced; the stub is stopped afterwards. Screens are read through their shown
 * text and tagged message views, and every action is followed by settle so network work has
 * finished before checking.
 */
package com.elritro.nezvoni

import StubBackend
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.EntitlementStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val repository = AppRepository(app)
    /**
     * Reassigned in the retry test, which restarts the stub on the same port, so tearDown stops
     * whichever instance is running.
     */
    private lateinit var stub: StubBackend

    @Before
    fun setUp() {
        stub = startStubBackend()
        repository.saveAuthSession("user@example.ru", signInAtStub())
        repository.syncEntitlement()
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun plansAreShownInOrderWithPricesAndCheckoutOpensTheStubsPage() {
        val activity = openSubscription()

        // Plan buttons are picked out of the shown text as lines holding both " — " and a ruble
        // sign. Anything after " · " is a suffix, such as the discount mark.
        val planButtons = shownText(activity.window.decorView).lines().filter { it.contains(" — ") && it.contains("₽") }
        assertEquals(listOf("Месяц — 299 ₽", "Полгода — 1 499 ₽", "Год — 2 499 ₽"), planButtons.map { it.substringBefore(" · ") })
        // The third plan in order must end with the −30% mark.
        assertTrue(planButtons[2].endsWith("−30%"))

        // Clicking the half-year button must start a view intent at the stub's address, whose
        // query names that plan and the app's return URL.
        clickText(activity.window.decorView, planButtons[1])
        settle(activity)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://127.0.0.1:"))
        assertEquals("premium_halfyear", opened.data!!.getQueryParameter("plan"))
        assertEquals(BILLING_RETURN_URL, opened.data!!.getQueryParameter("returnUrl"))
    }

    @Test
    fun theReturnLinkPostsTheReceiptAndAccessStaysRefused() {
        val controller = launchController()
        openSubscription(controller.get())

        // A return link with only the provider, and no product or purchase ids, must be refused
        // with a message in the tagged view.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nezvoni://billing?provider=web")))
        settle(controller.get())
        assertEquals("В ссылке возврата нет данных об оплате", message(controller.get(), BILLING_MESSAGE_TAG))

        // With both ids present the receipt is posted. The stub answers not_paid, so that reason
        // is shown, the entitlement becomes EXPIRED, and the screen shows the
        // subscription-required notice again.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nezvoni://billing?provider=web&productId=premium_month&purchaseId=p-1")))
        settle(controller.get())

        assertEquals("Оплата не подтверждена: not_paid", message(controller.get(), BILLING_MESSAGE_TAG))
        assertEquals(EntitlementStatus.EXPIRED, repository.loadEntitlement().status)
        assertTrue(shownText(controller.get().window.decorView).contains("Нужна активная подписка"))
    }

    @Test
    fun autoRenewIsConfirmedFirstAndTheRefusalIsExplained() {
        val activity = openSubscription()
        // Before payment, the auto-renew row shows its label with the reason on the next line.
        assertTrue(shownText(activity.window.decorView).contains("Автопродление\nВключается после оплаты доступа"))

        clickText(activity.window.decorView, "Автопродление")
        // Turning auto-renew on first asks in a dialog with this title; pressing the positive
        // button sends the request.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Включить автопродление?", shadowOf(confirm).title.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        settle(activity)

        // The refusal repeats the status reason, which the switch already shows once.
        assertNull(activity.window.decorView.findViewWithTag<TextView>(AUTO_RENEW_MESSAGE_TAG))
        // Splitting on the reason gives one more piece than it has occurrences, so a size of 1
        // after subtracting one means it is shown exactly once.
        assertEquals(1, shownText(activity.window.decorView).split("Включается после оплаты доступа").size - 1)
    }

    @Test
    fun unreachablePlansOfferARetry() {
        // The port is read from the stub's base URL so the stub can be restarted at the address
        // the app still uses.
        val port = stub.baseUrl().substringAfterLast(':').toInt()
        // With the stub down, loading plans fails and the screen must offer a retry.
        stub.stop()
        val activity = openSubscription()
        assertTrue(shownText(activity.window.decorView).contains("Не удалось загрузить тарифы"))

        stub = StubBackend.start(port)
        clickText(activity.window.decorView, "Повторить")
        settle(activity)

        assertTrue(shownText(activity.window.decorView).contains("Месяц — 299 ₽"))
    }

    /**
     * Opens the account tab on the given activity, or on a newly launched one, and waits for it to
     * settle.
     */
    private fun openSubscription(activity: MainActivity = launchMain()): MainActivity = activity.also {
        clickText(it.window.decorView, "Аккаунт")
        settle(it)
    }

    /**
     * Returns the current text of the TextView carrying the given tag.
     */
    private fun message(activity: MainActivity, tag: String) =
        activity.window.decorView.findViewWithTag<TextView>(tag).text.toString()
}
