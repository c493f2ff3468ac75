/*
 * Exercises the protection tab and the app-wide behaviour around it: start-up, theme, the
 * screening role request, the legacy-app migration, runtime permission prompts, the access status
 * card, today's summary and the screening settings. Each test arranges state through AppRepository
 * or Robolectric shadows of the role manager, package manager, notification manager and granted
 * permissions. It then launches MainActivity and drives it by clicking visible labels. Finally it
 * checks the repository, the started intents, the dialogs or the posted status notification. Tests
 * that reach the backend start the stub backend first and stop it at their end.
 */
package com.elritro.nezvoni

import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.LegacyAppMigration
import com.elritro.nezvoni.core.LegacyAppText
import com.elritro.nezvoni.core.SessionExpiredText
import com.elritro.nezvoni.core.SilenceModePolicy
import com.elritro.nezvoni.core.SilenceTarget
import com.elritro.nezvoni.core.UnknownNumbersMode
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.EntitlementStatus
import com.elritro.nezvoni.notifications.StatusNotificationManager
import com.elritro.nezvoni.ui.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class MainActivityProtectionTest {
    private val repository = AppRepository(app)

    // J5: start and navigation

    @Test
    fun openingEndsSilenceUntilNextOpenRedrawsTheNotificationAndTakesTheJournalIntent() {
        holdScreeningRoleAndNotifications()
        grantAccess(repository)
        repository.saveSettings(
            SilenceModePolicy.untilNextAppOpenOverride(repository.loadSettings(), SilenceTarget.EVERYONE, System.currentTimeMillis()),
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

        assertEquals(SilenceTarget.OFF, repository.loadSettings().silenceTarget)
        // The launch redraws the status notification, and with silence off its second action
        // offers the 30-minute quiet mode.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Тихий 30 мин", posted.actions[1].title.toString())

        // newIntent models a notification tap on an already running activity, and the extra value
        // "log" must switch it to the journal tab.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(StatusNotificationManager.EXTRA_OPEN_TAB, "log"))
        assertEquals(MainActivity.Tab.LOG, controller.get().currentTab)
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeSwitchesThePalette() {
        launchMain()
        assertTrue(Palette.scheme.dark)
    }

    // J6: protection setup

    @Test
    fun roleButtonAsksTheSystemForTheScreeningRole() {
        // The shadow role manager lets the request intent be built only for roles marked
        // available.
        roleManager().addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val activity = launchMain()

        clickText(activity.window.decorView, "Включить защиту")

        val request = shadowOf(activity).nextStartedActivityForResult
        // The raw action and extra strings are the keys of the platform role request intent.
        assertEquals("android.app.role.action.REQUEST_ROLE", request.intent.action)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, request.intent.getStringExtra("android.intent.extra.ROLE_NAME"))
    }

    @Test
    fun withTheOldAppInstalledTheRoleButtonExplainsAndCanRemoveIt() {
        roleManager().addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        // Installing a package under LEGACY_PACKAGE is enough for the app to treat the old app as
        // present.
        installLegacyApp()
        val activity = launchMain()
        assertTrue(shownText(activity.window.decorView).contains(LegacyAppText.PROTECTION_OFF_SUBTITLE))

        clickText(activity.window.decorView, "Включить защиту")
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(LegacyAppText.DIALOG_MESSAGE, shadowOf(dialog).message.toString())
        // Confirming the dialog must send the user to the old app's system details page instead of
        // starting the role request.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:${LegacyAppMigration.LEGACY_PACKAGE}", opened.dataString)
    }

    @Test
    fun cleanupCardUninstallsTheOldAppOnceTheRoleIsHeld() {
        // Holding the role while the old app is installed brings up the cleanup card.
        // REQUEST_DELETE_PACKAGES is granted so that its action can start an uninstall.
        holdScreeningRoleAndNotifications()
        installLegacyApp()
        shadowOf(app).grantPermissions(android.Manifest.permission.REQUEST_DELETE_PACKAGES)
        val activity = launchMain()

        clickText(activity.window.decorView, LegacyAppText.CARD_ACTION)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, opened.action)
        assertEquals("package:${LegacyAppMigration.LEGACY_PACKAGE}", opened.dataString)
    }

    @Test
    fun permissionButtonRequestsOnceThenOpensTheAppSettings() {
        val activity = launchMain()

        // First tap: no earlier request is recorded, so the runtime dialog is requested and
        // READ_CONTACTS is stored as already asked.
        clickText(activity.window.decorView, "Разрешить доступ к контактам")
        val requested = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.READ_CONTACTS), requested.requestedPermissions.toList())
        assertTrue(android.Manifest.permission.READ_CONTACTS in repository.loadRequestedRuntimePermissions())

        // Second tap: the permission is still not granted but was asked before, so the app opens
        // its own details page in system settings instead.
        clickText(activity.window.decorView, "Разрешить доступ к контактам")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    // J7: access status

    @Test
    fun signedOutCardOffersSignIn() {
        val activity = launchMain()
        assertTrue(shownText(activity.window.decorView).contains("3 дня бесплатно"))

        clickText(activity.window.decorView, SessionExpiredText.SIGN_IN_ACTION)

        assertEquals(MainActivity.Tab.ACCOUNT, activity.currentTab)
    }

    @Test
    fun openingRefreshesAnUncheckedAccessAndARejectedSessionSaysSo() {
        val stub = startStubBackend()
        // checkedAtMillis = 0 makes the entitlement look never checked, so launching refreshes it
        // against the stub backend. That refresh is expected to end as EXPIRED.
        repository.saveAuthSession("user@example.ru", signInAtStub(), checkedAtMillis = 0L)

        val activity = launchMain()
        waitUntil { repository.loadEntitlement().status == EntitlementStatus.EXPIRED && activity.isIdle() }
        assertTrue(shownText(activity.window.decorView).contains("Нужна активная подписка"))

        // Swaps in a token the stub refuses, with a fresh check time. onDataChanged then redraws
        // the status card from this state.
        repository.saveEntitlement(
            repository.loadEntitlement().copy(sessionToken = "revoked", status = EntitlementStatus.UNKNOWN, checkedAtMillis = System.currentTimeMillis()),
        )
        activity.onDataChanged(com.elritro.nezvoni.core.UiDataMutation.ENTITLEMENT_CHANGED)
        settle(activity)
        // The manual refresh reaches the stub with the revoked token, so the card must report both
        // the failed refresh and the outdated sign-in.
        clickText(activity.window.decorView, "Обновить статус")
        settle(activity)

        val shown = shownText(activity.window.decorView)
        assertTrue(shown.contains(SessionExpiredText.REFRESH_FAILED))
        assertTrue(shown.contains("Вход устарел"))
        stub.stop()
    }

    // J8: today's summary

    @Test
    fun summaryCountsTodaysCallsFromTheLog() {
        val now = System.currentTimeMillis()
        // One blocked unknown caller and one allowed contact, both timestamped now so they fall
        // into today.
        repository.addCallLogEntry(CallLogEntry("1", "+79160000001", null, Decision.BLOCK, DecisionReason.UNKNOWN_NUMBER_BLOCKED, now))
        repository.addCallLogEntry(CallLogEntry("2", "+79160000002", null, Decision.ALLOW, DecisionReason.CONTACT_ALLOWED, now, contactDisplayName = "Мама"))

        val shown = shownText(launchMain().window.decorView)

        // Traced: 2 entries in total, 1 BLOCK, 0 SILENCE, 1 unknown (the blocked one) and 1
        // contact (the allowed one). They appear in exactly this order, with one value or label
        // per line.
        assertTrue(shown, shown.contains("Сегодня\n2\nвсего\n1\nблок\n0\nтихо\n1\nнезнакомые\n1\nконтакты"))
    }

    // J9: screening settings

    @Test
    fun settingsAreSavedShownAndReachTheNotification() {
        holdScreeningRoleAndNotifications()
        grantAccess(repository)
        val activity = launchMain()
        // The contacts toggle must not be shown in this state.
        assertTrue(findTexts(activity.window.decorView, "Пропускать контакты").isEmpty())

        // Each click is settled before the next, so the saved settings and the redrawn
        // notification reflect both changes.
        clickText(activity.window.decorView, "Отклонять")
        settle(activity)
        // This tap turns allowTrustedSources off, as asserted below.
        clickText(activity.window.decorView, "Пропускать доверенные номера")
        settle(activity)

        val settings = repository.loadSettings()
        assertEquals(UnknownNumbersMode.BLOCK, settings.unknownNumbersMode)
        assertFalse(settings.allowTrustedSources)
        assertTrue(shownText(activity.window.decorView).contains("Отклонять: сброс и блокировка номера"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // With unknown callers rejected, the notification's first action now offers the silent
        // mode.
        assertEquals("Без звука", posted.actions[0].title.toString())
    }

    /**
     * The cast exposes ShadowRoleManager's test-only addAvailableRole.
     */
    private fun roleManager() = shadowOf(app.getSystemService(RoleManager::class.java)) as ShadowRoleManager

    private fun installLegacyApp() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = LegacyAppMigration.LEGACY_PACKAGE })
    }
}
