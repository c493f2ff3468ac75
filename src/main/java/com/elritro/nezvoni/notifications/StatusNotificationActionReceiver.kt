/*
 * Handles the two broadcasts sent by the status notification's buttons. It reads the effective
 * settings, saves an updated copy and then redraws the notification. The unknown-numbers toggle
 * takes its next mode from UnknownNumbersModePolicy.nextQuickToggle. The silence toggle either
 * clears silence or starts a timed override aimed at unknown callers. An unrecognised action saves
 * nothing but still triggers the redraw.
 */
package com.elritro.nezvoni.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elritro.nezvoni.core.ScreeningSettings
import com.elritro.nezvoni.core.SilenceModePolicy
import com.elritro.nezvoni.core.SilenceTarget
import com.elritro.nezvoni.core.UnknownNumbersModePolicy
import com.elritro.nezvoni.data.AppRepository

class StatusNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val repository = AppRepository(context)
        val current = repository.loadEffectiveSettings()
        when (intent.action) {
            StatusNotificationManager.ACTION_TOGGLE_UNKNOWN -> {
                repository.saveSettings(
                    current.copy(
                        unknownNumbersMode =
                            UnknownNumbersModePolicy.nextQuickToggle(current.unknownNumbersMode),
                    ),
                )
            }
            StatusNotificationManager.ACTION_TOGGLE_SILENCE -> {
                repository.saveSettings(current.toggledSilence())
            }
        }
        // This runs for every action, so the notification shows the settings that were just saved.
        StatusNotificationManager.show(context)
    }

    private fun ScreeningSettings.toggledSilence(): ScreeningSettings {
        val now = System.currentTimeMillis()
        // The decision uses the current settings, so tapping twice starts silence and then clears
        // it.
        return if (isSilenceActive()) {
            SilenceModePolicy.withoutSilence(this)
        } else {
            SilenceModePolicy.timedOverride(
                current = this,
                target = SilenceTarget.UNKNOWN_CALLERS,
                durationMillis = SILENCE_DURATION_MILLIS,
                nowMillis = now,
            )
        }
    }

    /**
     * Silence counts as active when a target is set and one of three things holds: it lasts until
     * the next app open, its expiry is 0 or negative, or now has not passed the expiry. For
     * example, expiry 1000 at now 1000 is still active.
     */
    private fun ScreeningSettings.isSilenceActive(): Boolean {
        if (silenceTarget == SilenceTarget.OFF) return false
        if (silenceUntilNextAppOpen) return true
        return silenceExpiresAtMillis <= 0L || System.currentTimeMillis() <= silenceExpiresAtMillis
    }

    private companion object {
        /**
         * 30 × 60,000 ms = 1,800,000 ms, which is thirty minutes.
         */
        private const val SILENCE_DURATION_MILLIS = 30 * 60_000L
    }
}
