/*
 * Works out the next ScreeningSettings for each silence action by returning copies and leaving the
 * input as it was. Timed and until-next-app-open overrides save the mode they replace in
 * silenceFallback. When such an override ends, that earlier mode comes back instead of silence
 * turning off, unless the saved mode has itself run out. permanentOverride and withoutSilence drop
 * any saved mode. isActive never restores a fallback, so callers run resolveExpired with the
 * current time to bring the saved mode back once a timed override has passed.
 */
package com.elritro.nezvoni.core

/**
 * Pure mute lifecycle rules.
 *
 * Timed modes always store an absolute wall-clock expiry in [ScreeningSettings]. Permanent
 * overrides store zero and can be disabled explicitly or replaced by a timed action.
 */
object SilenceModePolicy {
    fun timedOverride(
        current: ScreeningSettings,
        target: SilenceTarget,
        durationMillis: Long,
        nowMillis: Long,
    ): ScreeningSettings {
        // addExact throws on Long overflow, and the runCatching turns that into Long.MAX_VALUE, so
        // a huge duration acts as no practical deadline; for example, now 1_000 plus duration
        // 60_000 gives expiry 61_000.
        val expiry = runCatching { Math.addExact(nowMillis, durationMillis) }.getOrDefault(Long.MAX_VALUE)
        return current.copy(
            silenceTarget = target,
            silenceExpiresAtMillis = expiry,
            silenceUntilNextAppOpen = false,
            silenceFallback = fallbackForTemporaryOverride(current, nowMillis),
        )
    }

    fun permanentOverride(
        current: ScreeningSettings,
        target: SilenceTarget,
        untilNextAppOpen: Boolean,
    ): ScreeningSettings =
        current.copy(
            silenceTarget = target,
            silenceExpiresAtMillis = 0L,
            silenceUntilNextAppOpen = untilNextAppOpen,
            silenceFallback = null,
        )

    fun untilNextAppOpenOverride(
        current: ScreeningSettings,
        target: SilenceTarget,
        nowMillis: Long,
    ): ScreeningSettings =
        current.copy(
            silenceTarget = target,
            silenceExpiresAtMillis = 0L,
            silenceUntilNextAppOpen = true,
            silenceFallback = fallbackForTemporaryOverride(current, nowMillis),
        )

    fun withoutSilence(settings: ScreeningSettings): ScreeningSettings =
        settings.copy(
            silenceTarget = SilenceTarget.OFF,
            silenceExpiresAtMillis = 0L,
            silenceUntilNextAppOpen = false,
            silenceFallback = null,
        )

    fun resolveExpired(
        settings: ScreeningSettings,
        nowMillis: Long,
    ): ScreeningSettings {
        // Until-next-app-open and no-deadline modes never count as expired here, so they come back
        // unchanged.
        if (!isExpiredTimedMode(settings, nowMillis)) return settings
        return restoreFallback(settings, nowMillis)
    }

    fun resolveUntilNextAppOpen(settings: ScreeningSettings): ScreeningSettings {
        // An OFF target keeps the settings as they are even if the flag is still set.
        if (!settings.silenceUntilNextAppOpen || settings.silenceTarget == SilenceTarget.OFF) return settings
        // With nowMillis 0, a restored timed fallback is not cleared here even if its expiry has
        // passed; a later resolveExpired handles that.
        return restoreFallback(settings, nowMillis = 0L)
    }

    private fun restoreFallback(
        settings: ScreeningSettings,
        nowMillis: Long,
    ): ScreeningSettings {
        // With no saved mode, ending an override means silence off.
        val fallback = settings.silenceFallback ?: return withoutSilence(settings)
        var restored =
            settings.copy(
                silenceTarget = fallback.target,
                silenceExpiresAtMillis = fallback.expiresAtMillis,
                silenceUntilNextAppOpen = fallback.untilNextAppOpen,
                silenceFallback = null,
            )
        // The saved mode may have run out while the override was on; for example, a fallback
        // expiry of 5_000 checked at now 9_000 becomes OFF.
        if (isExpiredTimedMode(restored, nowMillis)) restored = withoutSilence(restored)
        return restored
    }

    fun fallbackForTemporaryOverride(
        current: ScreeningSettings,
        nowMillis: Long,
    ): SilenceModeFallback? {
        // An expired current mode is resolved first, so a dead timed mode is never saved as the
        // mode to return to.
        val resolved = resolveExpired(current, nowMillis)
        resolved.silenceFallback?.let {
            // If the current mode is already an override, its saved mode is kept rather than
            // nested. Stacked overrides therefore return to the mode that was active before the
            // first one.
            return if (it.target == SilenceTarget.OFF || isExpiredTimedFallback(it, nowMillis)) null else it
        }
        // Nothing active means no fallback, so the override will end in OFF.
        if (!isActive(resolved, nowMillis)) return null
        return SilenceModeFallback(
            target = resolved.silenceTarget,
            expiresAtMillis = resolved.silenceExpiresAtMillis,
            untilNextAppOpen = resolved.silenceUntilNextAppOpen,
        )
    }

    fun isActive(
        settings: ScreeningSettings,
        nowMillis: Long,
    ): Boolean {
        if (settings.silenceTarget == SilenceTarget.OFF) return false
        if (settings.silenceUntilNextAppOpen) return true
        val expiresAtMillis = settings.silenceExpiresAtMillis
        // An expiry of zero or less means no deadline; now equal to the expiry still counts as
        // active.
        return expiresAtMillis <= 0L || nowMillis <= expiresAtMillis
    }

    private fun isExpiredTimedMode(
        settings: ScreeningSettings,
        nowMillis: Long,
    ): Boolean {
        if (settings.silenceTarget == SilenceTarget.OFF || settings.silenceUntilNextAppOpen) return false
        // Strict > matches isActive, which still treats the exact expiry instant as active.
        return settings.silenceExpiresAtMillis > 0L && nowMillis > settings.silenceExpiresAtMillis
    }

    private fun isExpiredTimedFallback(
        fallback: SilenceModeFallback,
        nowMillis: Long,
    ): Boolean {
        if (fallback.target == SilenceTarget.OFF || fallback.untilNextAppOpen) return false
        return fallback.expiresAtMillis > 0L && nowMillis > fallback.expiresAtMillis
    }
}
