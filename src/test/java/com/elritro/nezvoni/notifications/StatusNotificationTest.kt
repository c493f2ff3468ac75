package com.elritro.nezvoni.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.elritro.nezvoni.MainActivity
import com.elritro.nezvoni.R
import com.elritro.nezvoni.app
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.CallLogEntryType
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.UnknownNumbersMode
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.grantAccess
import com.elritro.nezvoni.holdScreeningRoleAndNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class StatusNotificationTest {
    private val repository = AppRepository(app)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() = holdScreeningRoleAndNotifications()

    @Test
    fun hiddenWithoutTheScreeningRole() {
        grantAccess(repository)
        StatusNotificationManager.show(app)
        (shadowOf(app.getSystemService(RoleManager::class.java)) as ShadowRoleManager)
            .removeHeldRole(RoleManager.ROLE_CALL_SCREENING)

        StatusNotificationManager.show(app)

        assertEquals(0, shadowOf(notifications).allNotifications.size)
    }

    @Test
    fun pausedWhenTheGateRefusesWithTheSessionExpiredText() {
        StatusNotificationManager.show(app)
        assertEquals(
            "Подтвердите email в НеЗвони, чтобы включить бесплатный пробный период.",
            posted().extras.getString(Notification.EXTRA_TEXT),
        )

        repository.saveEntitlement(repository.loadEntitlement().copy(sessionExpired = true))
        StatusNotificationManager.show(app)

        val paused = posted()
        assertEquals("Защита на паузе", paused.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(
            "Вход в НеЗвони устарел. Откройте приложение и войдите по email заново.",
            paused.extras.getString(Notification.EXTRA_TEXT),
        )
    }

    @Test
    fun activeNotificationCarriesTodaysMetricsTogglesAndJournal() {
        grantAccess(repository)
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.BLOCK))
        val now = System.currentTimeMillis()
        repository.addCallLogEntry(entry("1", "+79160000001", Decision.BLOCK, DecisionReason.UNKNOWN_NUMBER_BLOCKED, now))
        repository.addCallLogEntry(entry("2", "+79160000002", Decision.SILENCE, DecisionReason.UNKNOWN_NUMBER_SILENCED, now))
        repository.addCallLogEntry(
            entry("3", "+79160000003", Decision.ALLOW, DecisionReason.CONTACT_ALLOWED, now).copy(contactDisplayName = "Мама"),
        )
        repository.addCallLogEntry(entry("4", "+79160000004", Decision.ALLOW, DecisionReason.NO_RULE_MATCHED, now - 3 * DAY))

        StatusNotificationManager.show(app)

        val active = posted()
        assertEquals("Защита работает", active.extras.getString(Notification.EXTRA_TITLE))
        val view = active.bigContentView.apply(app, FrameLayout(app))
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("3", text(R.id.notification_metric_total_value))
        assertEquals("1", text(R.id.notification_metric_blocked_value))
        assertEquals("1", text(R.id.notification_metric_silenced_value))
        assertEquals("2", text(R.id.notification_metric_unknown_value))
        assertEquals("1", text(R.id.notification_metric_contacts_value))
        assertEquals(listOf("Без звука", "Тихий 30 мин", "Журнал"), active.actions.map { it.title.toString() })
        assertEquals(
            StatusNotificationManager.ACTION_TOGGLE_UNKNOWN,
            shadowOf(active.actions[0].actionIntent).savedIntent.action,
        )
        val journal = shadowOf(active.actions[2].actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, journal.component?.className)
        assertEquals(StatusNotificationManager.OPEN_TAB_LOG, journal.getStringExtra(StatusNotificationManager.EXTRA_OPEN_TAB))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyMetricLabelReadsInFullAtAPhonesNotificationWidth() {
        grantAccess(repository)
        StatusNotificationManager.show(app)

        val view = posted().bigContentView.apply(app, FrameLayout(app))
        val width = (296 * app.resources.displayMetrics.density).toInt()
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, width, view.measuredHeight)
        listOf(
            R.id.notification_metric_total_label,
            R.id.notification_metric_blocked_label,
            R.id.notification_metric_silenced_label,
            R.id.notification_metric_unknown_label,
            R.id.notification_metric_contacts_label,
        ).map { view.findViewById<TextView>(it) }.forEach { label ->
            assertTrue(label.text.toString(), label.paint.measureText(label.text.toString()) <= label.width)
        }
    }

    private fun posted(): Notification = shadowOf(notifications).allNotifications.single()

    private fun entry(id: String, phone: String, decision: Decision, reason: DecisionReason, at: Long) =
        CallLogEntry(id, phone, null, decision, reason, at, type = CallLogEntryType.PROCESSED)

    private companion object {
        const val DAY = 24L * 60 * 60 * 1000
    }
}
