/*
 * Drives the quiet-mode sheet of MainActivity under Robolectric and checks what each choice writes
 * through AppRepository into the stored settings. One test also checks how the screening service
 * then answers a call. Each test opens the sheet from the main screen and treats the newest
 * AlertDialog's decor view as the sheet. It picks a target and a duration by their visible labels,
 * presses the enable button, and settles the activity so saving finishes before settings are read
 * back. Expiry times are compared with a clock reading taken just before the click, with five
 * seconds of slack.
 */
package com.elritro.nezvoni

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.elritro.nezvoni.core.DateTimeFormatters
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.SilenceTarget
import com.elritro.nezvoni.data.AppRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SilenceSheetTest {
    /**
     * Reads the same stored settings and call log that the activity and the screening service
     * write, which every assertion here relies on.
     */
    private val repository = AppRepository(app)

    @Test
    fun presetSilencesEveryoneForAnHourAndTheServiceHonoursIt() {
        // Access is granted before launch because this test also screens a call and expects the
        // quiet mode to be applied to it.
        grantAccess(repository)
        val activity = launchMain()
        val sheet = openSheet(activity)

        clickText(sheet, "Все звонки")
        clickText(sheet, "1 час")
        // Taken just before the enable click, so an expiry of click time plus one hour must land
        // within HOUR to HOUR + 5 000 of it. For example, before = 1 000 000 allows an expiry from
        // 4 600 000 to 4 605 000.
        val before = System.currentTimeMillis()
        clickText(sheet, "Включить тихий режим")
        settle(activity)

        val settings = repository.loadSettings()
        assertEquals(SilenceTarget.EVERYONE, settings.silenceTarget)
        assertTrue(settings.silenceExpiresAtMillis - before in HOUR..HOUR + 5_000)
        // A call from any number must come back with the silence flag set, because the target
        // covers everyone. The log must then hold exactly one entry, with the quiet-mode reason.
        assertTrue(screenCall("+79165550001")!!.shouldSilenceCall())
        assertEquals(DecisionReason.SILENT_MODE_EVERYONE, repository.loadCallLog().single().reason)
    }

    @Test
    fun customAmountAppliesWithItsUnitAndBadAmountsShowTheirError() {
        val activity = launchMain()
        val sheet = openSheet(activity)
        clickText(sheet, "Свой срок")
        clickText(sheet, "Часы")

        // Each pair is an amount typed into the field and the error expected for it: empty, zero,
        // and a value far past the Long range (about 9.2e18), which must still produce its own
        // message.
        listOf("" to "Укажите число", "0" to "Укажите число больше нуля", "99999999999999999999" to "Слишком большой срок")
            .forEach { (amount, error) ->
                amountField(sheet).setText(amount)
                clickText(sheet, "Часы")
                clickText(sheet, "Включить тихий режим")
                // After each bad attempt the matching error label must be visible exactly once,
                // and the target must still be OFF, so nothing was saved.
                assertEquals(View.VISIBLE, findTexts(sheet, error).single().visibility)
                assertEquals(SilenceTarget.OFF, repository.loadSettings().silenceTarget)
            }

        // An amount of 2 with the hours unit must expire 7 200 000 ms after the click. No target
        // was picked in this test, so the saved one is the sheet's default, which the assertion
        // expects to be UNKNOWN_CALLERS.
        amountField(sheet).setText("2")
        val before = System.currentTimeMillis()
        clickText(sheet, "Включить тихий режим")
        settle(activity)

        val settings = repository.loadSettings()
        assertEquals(SilenceTarget.UNKNOWN_CALLERS, settings.silenceTarget)
        assertTrue(settings.silenceExpiresAtMillis - before in 2 * HOUR..2 * HOUR + 5_000)
    }

    @Test
    fun untilNextOpenLastsUntilTheAppIsOpenedAgain() {
        val activity = launchMain()
        val sheet = openSheet(activity)
        clickText(sheet, "Мои контакты")
        clickText(sheet, "До следующего открытия приложения")
        clickText(sheet, "Включить тихий режим")
        settle(activity)

        val settings = repository.loadSettings()
        assertEquals(SilenceTarget.CONTACTS, settings.silenceTarget)
        assertTrue(settings.silenceUntilNextAppOpen)

        // The second launch alone must end this mode: the stored target reads OFF afterwards
        // although nothing turned it off.
        launchMain()
        assertEquals(SilenceTarget.OFF, repository.loadSettings().silenceTarget)
    }

    @Test
    fun permanentSilenceStaysUntilTurnedOff() {
        val activity = launchMain()
        val sheet = openSheet(activity)
        // With no target picked the default is kept. An open-ended term is stored as expiry 0 with
        // the next-open flag cleared.
        clickText(sheet, "Пока не выключу")
        clickText(sheet, "Включить тихий режим")
        settle(activity)

        val settings = repository.loadSettings()
        assertEquals(SilenceTarget.UNKNOWN_CALLERS, settings.silenceTarget)
        assertEquals(0L, settings.silenceExpiresAtMillis)
        assertFalse(settings.silenceUntilNextAppOpen)

        // The turn-off button sits on the main window, not in the sheet, so it is searched for
        // from the activity's decor view.
        clickText(activity.window.decorView, "Выключить тихий режим")
        settle(activity)
        assertEquals(SilenceTarget.OFF, repository.loadSettings().silenceTarget)
    }

    @Test
    fun openSheetSurvivesRecreation() {
        // The controller is kept so the activity can be recreated, as on a configuration change.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        settle(controller.get())
        val sheet = openSheet(controller.get())
        clickText(sheet, "Мои контакты")
        clickText(sheet, "Надолго")
        clickText(sheet, "24 часа")
        // Takes the part of the formatted end time before its first space. The sheet's summary
        // must contain that part after "до " and followed by a space.
        val day = DateTimeFormatters.formatEndTime(System.currentTimeMillis() + 24 * HOUR).substringBefore(' ')
        // The shown text is passed as the failure message, so a failing run prints what the sheet
        // actually displayed.
        assertTrue(shownText(sheet), shownText(sheet).contains("до $day "))

        controller.recreate()
        settle(controller.get())

        // After recreation the sheet is a new dialog, so it is looked up again as the newest one
        // shown.
        val restored = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
        assertTrue(findTexts(restored, "24 часа").single().isSelected)
        // The duration label itself carries the selected state, while for the target it is the
        // label's parent that is selected.
        assertTrue((findTexts(restored, "Мои контакты").single().parent as View).isSelected)
    }

    /**
     * Clicks the quiet-mode button on the main screen and returns the decor view of the newest
     * AlertDialog, which callers use as the sheet.
     */
    private fun openSheet(activity: MainActivity): View {
        clickText(activity.window.decorView, "Настроить тихий режим")
        return (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
    }

    /**
     * Finds the amount input by its tag rather than by any label near it.
     */
    private fun amountField(sheet: View): EditText = sheet.findViewWithTag(SILENCE_AMOUNT_TAG)

    private companion object {
        // One hour in milliseconds: 3 600 000.
        const val HOUR = 60L * 60 * 1000
    }
}
