package com.elritro.nezvoni.notifications

import android.app.NotificationManager
import com.elritro.nezvoni.app
import com.elritro.nezvoni.core.SilenceTarget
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StatusNotificationActionReceiverTest {
    private val repository = AppRepository(app)

    @Before
    fun setUp() {
        holdScreeningRoleAndNotifications()
        grantAccess(repository)
    }

    @Test
    fun unknownToggleCyclesBlockSilenceAllowAndRedraws() {
        repository.saveSettings(repository.loadSettings().copy(unknownNumbersMode = UnknownNumbersMode.BLOCK))

        val modes = (1..3).map {
            receive(StatusNotificationManager.ACTION_TOGGLE_UNKNOWN)
            repository.loadSettings().unknownNumbersMode to actionTitles().first()
        }

        assertEquals(
            listOf(
                UnknownNumbersMode.SILENCE to "Пропускать",
                UnknownNumbersMode.ALLOW to "Отклонять",
                UnknownNumbersMode.BLOCK to "Без звука",
            ),
            modes,
        )
    }

    @Test
    fun silenceToggleStartsThirtyMinutesForUnknownCallersThenEndsIt() {
        val before = System.currentTimeMillis()
        receive(StatusNotificationManager.ACTION_TOGGLE_SILENCE)

        val silenced = repository.loadSettings()
        assertEquals(SilenceTarget.UNKNOWN_CALLERS, silenced.silenceTarget)
        assertTrue(silenced.silenceExpiresAtMillis - before in 30 * 60_000L..30 * 60_000L + 5_000L)
        assertEquals("Выключить", actionTitles()[1])

        receive(StatusNotificationManager.ACTION_TOGGLE_SILENCE)

        assertEquals(SilenceTarget.OFF, repository.loadSettings().silenceTarget)
        assertEquals("Тихий 30 мин", actionTitles()[1])
    }

    /** Taps the notification's action: its PendingIntent reaches the receiver the manifest declares. */
    private fun receive(action: String) {
        StatusNotificationManager.show(app)
        posted().actions.first { shadowOf(it.actionIntent).savedIntent.action == action }.actionIntent.send()
        ShadowLooper.idleMainLooper()
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    private fun actionTitles(): List<String> =
        posted().actions.map { it.title.toString() }.filterNot { it == "Журнал" }
}
