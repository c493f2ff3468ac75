/*
 * Drives the journal tab of MainActivity under Robolectric. Each test stores screened calls
 * through AppRepository, opens the journal by clicking its nav label, then finds the rendered
 * rows, statistics block or details panel by view tag and compares their visible text. System
 * call-log rows come from FakeCallLogProvider, whose shared rows must be set before the provider
 * is registered and READ_CALL_LOG is granted. Screened rows are tagged "log:" plus the entry id,
 * and system rows use "system-" plus the provider _ID.
 */
package com.elritro.nezvoni

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.PhoneNumberDisplayFormatter
import com.elritro.nezvoni.core.UnknownNumbersMode
import com.elritro.nezvoni.data.AppRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JournalSectionTest {
    private val repository = AppRepository(app)
    /**
     * One timestamp per test instance, so entries written at now, now - 60_000 and now - 5 * DAY
     * keep fixed distances from each other.
     */
    private val now = System.currentTimeMillis()

    @Test
    fun screenedCallsAndTheSystemLogShowWithTheirVerdictsAndTags() {
        grantAccess(repository)
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.BLOCK))
        screenCall("+79167770000")
        screenCall("+74955005550")
        // The journal is opened before READ_CALL_LOG is granted, so it must show the access prompt
        // instead of system rows.
        val withoutPermission = openJournal()
        assertTrue(shownText(withoutPermission.window.decorView).contains("Разрешите доступ к журналу звонков"))

        // Values follow the cursor's column order. _ID 7 becomes the row tag "system-7", the call
        // happened one minute ago, and the DURATION of 125 seconds is expected as "2:05" (2 min 5
        // s).
        FakeCallLogProvider.rows = listOf(arrayOf<Any?>(7L, "+79990000000", now - 60_000, CallLog.Calls.OUTGOING_TYPE, 125L))
        Robolectric.setupContentProvider(FakeCallLogProvider::class.java, CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALL_LOG)
        // A second launch is needed so the journal reads the call log now that the provider and
        // the permission both exist.
        val activity = openJournal()

        val blocked = rowText(activity, repository.loadCallLog().single { it.phoneNumber == "+79167770000" }.id)
        assertTrue(blocked, blocked.contains("Отклонён") && blocked.contains("Блок") && blocked.contains("в блоке"))
        val trusted = rowText(activity, repository.loadCallLog().single { it.phoneNumber == "+74955005550" }.id)
        assertTrue(trusted, trusted.contains("Звонит") && trusted.contains("проверенный"))
        val outgoing = rowText(activity, "system-7")
        // An outgoing system call carries no screening verdict, so "Звонит" must be absent, and
        // the number shows in the formatter's dashed form.
        assertTrue(outgoing, outgoing.contains("+7-999-000-00-00") && outgoing.contains("2:05") && !outgoing.contains("Звонит"))
        assertFalse(shownText(activity.window.decorView).contains("Разрешите доступ к журналу звонков"))
    }

    @Test
    fun theChosenPeriodChangesTheCounts() {
        log("1", "+79160000001", now)
        // 5 * DAY is 432,000,000 ms back. That is outside the one-day period but inside the
        // default one, so the total drops from 2 to 1 after the period changes.
        log("2", "+79160000002", now - 5 * DAY)
        val activity = openJournal()
        assertEquals("2", statsTotal(activity))

        clickText(activity.window.decorView, "1 день")

        assertTrue(shownText(activity.window.decorView).contains("Звонки за 1 день"))
        assertEquals("1", statsTotal(activity))
    }

    @Test
    fun detailsGroupOneNumbersCallsAndBlockingFromThemBlocksIt() {
        grantAccess(repository)
        log("1", "+79161234567", now - 2 * 60_000)
        // This is the same subscriber as entry 1, written in a national format. The details panel
        // must group both into one number with 2 calls, while entry 3 stays apart.
        log("2", "8 916 123-45-67", now - 60_000)
        log("3", "+79160000000", now)
        val activity = openJournal()

        activity.window.decorView.findViewWithTag<android.view.View>("log:2").performClick()
        val details = activity.window.decorView.findViewWithTag<android.view.View>(JOURNAL_DETAILS_TAG)
        val shown = shownText(details)
        // The formatted number must appear in exactly one text view once the details are open.
        assertEquals(1, findTexts(activity.window.decorView, PhoneNumberDisplayFormatter.format("8 916 123-45-67")).size)
        assertTrue(shown, shown.contains("2\nзвонков"))
        assertEquals(2, shown.lines().count { it.contains("незнакомый, без звука") })

        // Blocking from the details jumps to the rules tab with the editor prefilled. Saving
        // stores the pattern exactly as the clicked entry wrote it, yet the later screenCall in
        // international form must still be rejected.
        clickText(activity.window.decorView, "Заблокировать номер")
        assertEquals(MainActivity.Tab.RULES, activity.currentTab)
        clickText(activity.window.decorView, "Сохранить")
        settle(activity)

        assertEquals("8 916 123-45-67", repository.loadRules().single().phonePattern)
        assertTrue(screenCall("+79161234567")!!.shouldRejectCall())
    }

    private fun openJournal(): MainActivity = launchMain().also {
        clickText(it.window.decorView, "Журнал")
        settle(it)
    }

    private fun log(id: String, phone: String, at: Long) = repository.addCallLogEntry(
        CallLogEntry(id, phone, null, Decision.SILENCE, DecisionReason.UNKNOWN_NUMBER_SILENCED, at),
    )

    private fun rowText(activity: MainActivity, id: String): String =
        shownText(activity.window.decorView.findViewWithTag("log:$id"))

    private fun statsTotal(activity: MainActivity): String =
        shownText(activity.window.decorView.findViewWithTag(JOURNAL_STATS_TAG)).lines().first()

    private companion object {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        const val DAY = 24L * 60 * 60 * 1000
    }
}

/** The system call log as the platform's provider answers it, from fixed rows. */
class FakeCallLogProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * The uri, projection, selection and sort are ignored, so every query returns all rows in the
     * five fixed columns. Each row array must therefore list _ID, NUMBER, DATE, TYPE and DURATION
     * in that order.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION))
            .apply { rows.forEach(::addRow) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    companion object {
        /**
         * Process-wide state shared by every provider instance. The empty default yields an empty
         * cursor, so a test that needs rows assigns them before registering the provider.
         */
        var rows: List<Array<Any?>> = emptyList()
    }
}
