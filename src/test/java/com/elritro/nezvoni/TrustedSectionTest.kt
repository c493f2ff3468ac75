/*
 * Checks the trusted-numbers section together with the call-screening service, with access granted
 * and unknown numbers set to BLOCK before each test. A number added through the add dialog must
 * let its calls ring. A built-in source that is switched off must stop matching, so its number is
 * rejected again. Search is checked through the tags of the result cards, tapping a group must
 * open its source page, and an open add dialog must come back with its typed title after
 * recreation.
 */
package com.elritro.nezvoni

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.UnknownNumbersMode
import com.elritro.nezvoni.data.AppRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrustedSectionTest {
    private val repository = AppRepository(app)

    @Before
    fun setUp() {
        grantAccess(repository)
        // With unknown numbers blocked, the outcome of a call shows whether the trusted list
        // matched it.
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.BLOCK))
    }

    @Test
    fun aNumberAddedHereRingsAsTrustedWhileUnknownNumbersAreBlocked() {
        val activity = openTrusted()
        clickText(activity.window.decorView, "Добавить номер")
        val dialog = latestDialog()
        dialog.input(TRUSTED_TITLE_TAG).setText("Клиника")
        // The phone is typed in a local format with spaces and punctuation, yet must match the
        // caller +74951234567 in international form.
        dialog.input(TRUSTED_PHONE_TAG).setText("8 (495) 123-45-67")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(activity)

        assertTrue(shownText(activity.window.decorView).contains("Клиника"))
        val response = screenCall("+74951234567")!!
        // A call that is neither disallowed nor silenced rings through.
        assertFalse(response.shouldDisallowCall() || response.shouldSilenceCall())
        assertEquals(DecisionReason.TRUSTED_SOURCE_ALLOWED, repository.loadCallLog().single().reason)
    }

    @Test
    fun aBuiltInSourceSwitchedOffStopsMatching() {
        val activity = openTrusted()
        // The built-in entry is opened by its displayed number. Its phone field is disabled, and
        // the neutral button switches the source off.
        clickText(activity.window.decorView, "+7-(495)-500-55-50")
        val dialog = latestDialog()
        assertFalse(dialog.input(TRUSTED_PHONE_TAG).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle(activity)

        // The source leaves the saved list and its card disappears, so blocking mode now rejects
        // the same number.
        assertFalse(repository.loadTrustedSources().any { it.id == "builtin-sber" })
        assertTrue(findTexts(activity.window.decorView, "Сбербанк").isEmpty())
        assertTrue(screenCall("+74955005550")!!.shouldRejectCall())
    }

    @Test
    fun searchFindsByNameAndByDigitsWithEitherCountryPrefix() {
        val activity = openTrusted()
        val search = activity.window.decorView.findViewWithTag<EditText>(TRUSTED_SEARCH_TAG)

        // Search must match a name fragment regardless of letter case, and digits with either an 8
        // or a 7 prefix; each query here must leave exactly one card.
        search.setText("сбер")
        assertEquals(listOf("trusted:Сбербанк"), shownCards(activity))
        search.setText("84955005550")
        assertEquals(listOf("trusted:Сбербанк"), shownCards(activity))
        search.setText("7 495 232 13 00")
        // Digits typed with spaces must find the bulk source as well.
        assertEquals(listOf("bulk:bulk-wb-bank-sellers"), shownCards(activity))
    }

    @Test
    fun tappingAGroupOpensItsSource() {
        val activity = openTrusted()
        clickText(activity.window.decorView, "Сбербанк")

        // The group's click starts a view intent for its source page.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.sberbank.ru/ru/person/contacts", opened.dataString)
    }

    @Test
    fun anOpenDialogSurvivesRecreation() {
        // The controller is kept so the activity can be recreated with the dialog open.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        settle(controller.get())
        clickText(controller.get().window.decorView, "Доверие")
        settle(controller.get())
        clickText(controller.get().window.decorView, "Добавить номер")
        latestDialog().input(TRUSTED_TITLE_TAG).setText("Поликлиника")

        controller.recreate()
        settle(controller.get())

        val restored = latestDialog()
        assertTrue(restored.isShowing)
        assertEquals("Поликлиника", restored.input(TRUSTED_TITLE_TAG).text.toString())
        // The neutral button must be missing or hidden in the restored dialog, as it is for a new
        // entry.
        assertNull(restored.getButton(AlertDialog.BUTTON_NEUTRAL).takeIf { it.visibility == View.VISIBLE })
    }

    private fun openTrusted(): MainActivity = launchMain().also {
        clickText(it.window.decorView, "Доверие")
        settle(it)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Finds a tagged input inside the dialog's own window.
     */
    private fun AlertDialog.input(tag: String): EditText = window!!.decorView.findViewWithTag(tag)

    /**
     * Collects the tags of the direct children of trustedResults, keeping only trusted and bulk
     * cards; rows with other tags or no tag are dropped.
     */
    private fun shownCards(activity: MainActivity): List<String> {
        val results = activity.trustedResults!!
        return (0 until results.childCount).mapNotNull { results.getChildAt(it).tag as? String }
            .filter { it.startsWith("trusted:") || it.startsWith("bulk:") }
    }
}
