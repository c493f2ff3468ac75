/*
 * Builds the protection screen of MainActivity as extension functions and launches the system
 * flows its buttons lead to. renderProtection reads one snapshot and one timestamp, then appends a
 * status card, an optional legacy cleanup card, the access card, today's summary, the silence
 * summary and the settings card, in that order. Each action asks a core policy for a route, then
 * starts an intent, a permission request or background work. Background work ends in
 * onDataChanged, and role and permission requests use the request codes declared here.
 */
package com.elritro.nezvoni

import android.Manifest
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.elritro.nezvoni.core.AccessGateStatus
import com.elritro.nezvoni.core.AccessStatusDisplay
import com.elritro.nezvoni.core.AccessStatusPrimaryAction
import com.elritro.nezvoni.core.AccessStatusTone
import com.elritro.nezvoni.core.EntitlementAutoRefreshPolicy
import com.elritro.nezvoni.core.LegacyAppMigration
import com.elritro.nezvoni.core.LegacyAppRemoval
import com.elritro.nezvoni.core.LegacyAppText
import com.elritro.nezvoni.core.OptionalProtectionAccess
import com.elritro.nezvoni.core.ProtectionDashboardStats
import com.elritro.nezvoni.core.ProtectionNotificationModePolicy
import com.elritro.nezvoni.core.ProtectionSetupGate
import com.elritro.nezvoni.core.ProtectionStatusNotificationContentFactory
import com.elritro.nezvoni.core.RoleRequestRoute
import com.elritro.nezvoni.core.RuntimePermissionAction
import com.elritro.nezvoni.core.RuntimePermissionRequestPolicy
import com.elritro.nezvoni.core.RuntimePermissionState
import com.elritro.nezvoni.core.ScreeningSettings
import com.elritro.nezvoni.core.SessionExpiredText
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.core.UnknownNumbersModeDisplay
import com.elritro.nezvoni.data.AndroidInstalledPackages
import com.elritro.nezvoni.data.EntitlementSnapshot
import com.elritro.nezvoni.network.NeZvoniSessionExpiredException
import com.elritro.nezvoni.notifications.StatusNotificationManager
import com.elritro.nezvoni.ui.IconSize
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.TypeScale

// The protection section: setup (J6), access status (J7), today's summary (J8) and the screening
// settings (J9). Rules come from core; this file only lays them out and starts what they choose.

internal const val REQUEST_SCREENING_ROLE = 1
/**
 * Used with requestPermissions, while the value above goes with the role intent; the two must
 * differ so the activity's result callbacks can tell the requests apart.
 */
internal const val REQUEST_RUNTIME_PERMISSION = 2

/**
 * Reads snapshot once into snap, so every card reflects the same state, and takes one now that the
 * access card and the summary share.
 */
internal fun MainActivity.renderProtection(container: LinearLayout) {
    val snap = snapshot
    val now = System.currentTimeMillis()
    val permissions = snap.permissions
    // Computed once and used by both the off-subtitle and the cleanup-card decision.
    val legacyInstalled = isLegacyAppInstalled()
    val setupComplete = ProtectionSetupGate.isComplete(
        isCallScreeningRoleHeld = permissions.isCallScreeningRoleHeld,
        contactsPermissionGranted = permissions.contactsPermissionGranted,
    )

    val status = card()
    // Incomplete setup takes precedence, so an entitlement pause is only shown once the role and
    // contacts access are both in place.
    when {
        !setupComplete -> {
            status.addView(label("Защита выключена", TypeScale.TITLE, Palette.WARN, medium = true))
            status.addView(label(LegacyAppMigration.protectionOffSubtitle(legacyInstalled), TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
            if (!permissions.isCallScreeningRoleHeld) {
                status.addView(button("Включить защиту") { requestScreeningRole() })
            }
            if (!permissions.contactsPermissionGranted) {
                // The contacts button is marked primary only when the role is already held, which
                // is exactly when it is the only setup button in this card.
                status.addView(button("Разрешить доступ к контактам", primary = permissions.isCallScreeningRoleHeld) {
                    requestRuntimePermission(Manifest.permission.READ_CONTACTS)
                })
            }
        }
        snap.protectionDisabledByEntitlement -> {
            val paused = ProtectionNotificationModePolicy.pausedContent(
                accessDecision = entitlement?.accessGateDecision(now) ?: return,
                sessionExpired = snap.sessionExpired,
            )
            status.addView(label(paused.title, TypeScale.TITLE, Palette.WARN, medium = true))
            status.addView(label(paused.text, TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
        }
        else -> status.addView(label("Защита включена", TypeScale.TITLE, Palette.RING, medium = true))
    }
    // The optional-access rows are appended whatever header branch was taken; core decides from
    // the call log grant, notification ability and SDK level which ones are missing.
    ProtectionSetupGate.missingOptionalAccess(
        callLogPermissionGranted = permissions.callLogPermissionGranted,
        canPostNotifications = permissions.canPostNotifications,
        androidSdk = permissions.androidSdk,
    ).forEach { access ->
        status.addView(
            when (access) {
                OptionalProtectionAccess.CALL_LOG ->
                    row("Доступ к журналу звонков", "Чтобы в журнале были все звонки", R.drawable.ic_lucide_history) {
                        requestRuntimePermission(Manifest.permission.READ_CALL_LOG)
                    }
                OptionalProtectionAccess.NOTIFICATIONS ->
                    row("Разрешить уведомления", "Статус защиты в шторке", R.drawable.ic_lucide_triangle_alert) {
                        requestRuntimePermission(Manifest.permission.POST_NOTIFICATIONS)
                    }
            },
        )
    }
    container.addView(status)

    // Shown per core rule from two inputs: whether the role is held and whether the old app is
    // still installed.
    if (LegacyAppMigration.showsCleanupCard(permissions.isCallScreeningRoleHeld, legacyInstalled)) {
        container.addView(card(Palette.WARN).apply {
            addView(label(LegacyAppText.CARD_TITLE, medium = true))
            addView(label(LegacyAppText.CARD_SUBTITLE, TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
            addView(button(LegacyAppText.CARD_ACTION) { removeLegacyApp() })
        })
    }

    // The access card appears only when an entitlement exists.
    entitlement?.let { container.addView(accessCard(it, now)) }
    container.addView(todaySummary(snap.settings, now))
    // Writes its own views straight into container, between the summary and the settings card.
    renderSilenceSummary(container)
    container.addView(settingsCard(snap.settings))
}

/**
 * Feeds the entitlement fields into AccessStatusDisplay and draws its result. The status enums are
 * matched by name, so every entitlement status constant needs a same-named AccessGateStatus
 * constant, or valueOf throws IllegalArgumentException.
 */
internal fun MainActivity.accessCard(entitlement: EntitlementSnapshot, now: Long): LinearLayout {
    val ui = AccessStatusDisplay.describe(
        hasSessionToken = !entitlement.sessionToken.isNullOrBlank(),
        status = AccessGateStatus.valueOf(entitlement.status.name),
        checkedAtMillis = entitlement.checkedAtMillis,
        expiresAtMillis = entitlement.expiresAtMillis,
        manualAccess = entitlement.manualAccess,
        email = entitlement.email,
        nowMillis = now,
        sessionExpired = entitlement.sessionExpired,
    )
    // One colour serves both as the card's accent and as the title colour.
    val tone = when (ui.tone) {
        AccessStatusTone.Active -> Palette.RING
        AccessStatusTone.Warning -> Palette.WARN
        AccessStatusTone.Blocked -> Palette.BLOCK
    }
    return card(tone).apply {
        // Marks the card with the tag constant declared at the end of this file.
        tag = ACCESS_CARD_TAG
        addView(label(ui.title, TypeScale.TITLE, tone, medium = true))
        addView(label(ui.subtitle, TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
        ui.accountLine?.let { addView(label(it, TypeScale.SECONDARY, Palette.TEXT_SECONDARY)) }
        // accessMessage is the error text set by refreshEntitlement; it stays visible until a
        // successful refresh sets it back to null.
        accessMessage?.let { addView(label(it, TypeScale.SECONDARY, Palette.BLOCK)) }
        // The when has one branch per AccessStatusPrimaryAction value, so each card carries
        // exactly one action button.
        addView(
            when (ui.primaryAction) {
                AccessStatusPrimaryAction.SignIn -> button(SessionExpiredText.SIGN_IN_ACTION) { openSignIn() }
                AccessStatusPrimaryAction.RefreshStatus -> button("Обновить статус") { refreshEntitlement() }
                AccessStatusPrimaryAction.StartSubscription -> button("Оформить подписку") { openSubscription() }
            },
        )
    }
}

private fun MainActivity.todaySummary(settings: ScreeningSettings, now: Long): LinearLayout {
    // Counts come from the visible call log only. periodStartMillis from these stats is also the
    // cut-off for counting auto-created rules below.
    val stats = ProtectionDashboardStats.calculate(entries = snapshot.visibleCallLog, nowMillis = now)
    val content = ProtectionStatusNotificationContentFactory.create(
        settings = settings,
        stats = stats,
        autoRulesToday = StatusNotificationManager.countAutoRulesCreatedSince(snapshot.rules, stats.periodStartMillis),
        nowMillis = now,
    )
    return card().apply {
        addView(label("Сегодня", medium = true))
        addView(figureGrid(content.metrics.map { it.value to it.label }))
        // The first detail line of the notification content is skipped here; the remaining lines
        // appear under the figures.
        content.detailLines.drop(1).forEach { line ->
            addView(label(line, TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
        }
    }
}

/**
 * Every control here writes through updateSettings, so the card redraws with the new values at
 * once.
 */
private fun MainActivity.settingsCard(settings: ScreeningSettings): LinearLayout = card().apply {
    addView(label("Настройки", medium = true))
    addView(switchRow("Пропускать доверенные номера", "Банки, госслужбы и сервисы из списка доверенных", settings.allowTrustedSources) { value ->
        updateSettings { it.copy(allowTrustedSources = value) }
    })
    addView(label(UnknownNumbersModeDisplay.SETTINGS_TITLE, medium = true))
    addView(label(UnknownNumbersModeDisplay.settingsSummary(settings.unknownNumbersMode), TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    UnknownNumbersModeDisplay.options.forEach { option ->
        val selected = option.mode == settings.unknownNumbersMode
        // INVISIBLE rather than GONE keeps the check mark's space in unselected rows, so all
        // option titles stay aligned.
        val mark = ImageView(this@settingsCard).apply {
            setImageResource(R.drawable.ic_lucide_check)
            visibility = if (selected) View.VISIBLE else View.INVISIBLE
            layoutParams = LinearLayout.LayoutParams(dp(IconSize.ROW), dp(IconSize.ROW))
        }
        addView(row(option.title, option.description, trailing = mark) {
            updateSettings { it.copy(unknownNumbersMode = option.mode) }
        }.apply {
            // Each option row is tagged with its mode name and flagged as selected when it matches
            // the current mode.
            tag = "unknown-mode:${option.mode.name}"
            isSelected = selected
        })
    }
}

/** Saves a settings change off the main thread, shows it at once and redraws the notification. */
internal fun MainActivity.updateSettings(change: (ScreeningSettings) -> ScreeningSettings) {
    // The change is applied twice: first to the shown snapshot for an immediate redraw, then in
    // the background to freshly loaded effective settings. The lambda must therefore depend only
    // on its input, like the copy calls above.
    showSnapshot(snapshot.copy(settings = change(snapshot.settings)))
    runInBackground(
        work = {
            repository.saveSettings(change(repository.loadEffectiveSettings()))
            StatusNotificationManager.show(this)
        },
        onResult = { onDataChanged(UiDataMutation.SETTINGS_CHANGED) },
    )
}

/** The access card's refresh: syncs the entitlement with the backend and shows the outcome. */
internal fun MainActivity.refreshEntitlement() {
    // Stamped before the sync starts, so a failed attempt still counts as lastAttemptAtMillis for
    // maybeAutoRefreshEntitlement.
    lastEntitlementRefreshAttemptAt = System.currentTimeMillis()
    runInBackground(
        work = { repository.syncEntitlement() },
        onResult = { result ->
            accessMessage = when (val error = result.exceptionOrNull()) {
                null -> null
                is NeZvoniSessionExpiredException -> SessionExpiredText.REFRESH_FAILED
                else -> "Не удалось обновить статус. Проверьте интернет"
            }
            StatusNotificationManager.show(this)
            onDataChanged(UiDataMutation.ENTITLEMENT_CHANGED)
        },
    )
}

/** On open: refreshes the entitlement when EntitlementAutoRefreshPolicy says it is due. */
internal fun MainActivity.maybeAutoRefreshEntitlement(entitlement: EntitlementSnapshot) {
    // Uses the same field mapping as accessCard, with the same by-name enum match, plus the time
    // of the last refresh attempt.
    val decision = EntitlementAutoRefreshPolicy.evaluate(
        hasSessionToken = !entitlement.sessionToken.isNullOrBlank(),
        status = AccessGateStatus.valueOf(entitlement.status.name),
        checkedAtMillis = entitlement.checkedAtMillis,
        expiresAtMillis = entitlement.expiresAtMillis,
        manualAccess = entitlement.manualAccess,
        lastAttemptAtMillis = lastEntitlementRefreshAttemptAt,
        nowMillis = System.currentTimeMillis(),
        sessionExpired = entitlement.sessionExpired,
    )
    if (decision.shouldRefreshNow) refreshEntitlement()
}

/**
 * Passes the app's own package name and the package manager wrapper to the core check.
 */
internal fun MainActivity.isLegacyAppInstalled(): Boolean =
    LegacyAppMigration.isLegacyInstalled(packageName, AndroidInstalledPackages(packageManager))

/** The role button: the system request, the legacy-app dialog or the default-apps settings. */
internal fun MainActivity.requestScreeningRole() {
    val roleManager = getSystemService(RoleManager::class.java)
    // Counts as unavailable when there is no RoleManager. isRoleHeld is only asked when the role
    // is available.
    val available = roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true
    val route = LegacyAppMigration.roleRequestRoute(
        roleAvailable = available,
        roleHeld = available && roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true,
        legacyInstalled = isLegacyAppInstalled(),
    )
    when (route) {
        RoleRequestRoute.SYSTEM_ROLE_REQUEST -> startSystemRoleRequest()
        RoleRequestRoute.DEFAULT_APPS_SETTINGS -> startSafely(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        // Remove sets roleRequestAfterLegacyRemoval so the role request is made later by
        // resumeRoleRequestAfterLegacyRemoval; choose asks for the role right away with the old
        // app still present.
        RoleRequestRoute.LEGACY_APP_DIALOG -> AlertDialog.Builder(this, R.style.AppDialog)
            .setTitle(LegacyAppText.DIALOG_TITLE)
            .setMessage(LegacyAppText.DIALOG_MESSAGE)
            .setPositiveButton(LegacyAppText.REMOVE_ACTION) { _, _ ->
                roleRequestAfterLegacyRemoval = true
                removeLegacyApp()
            }
            .setNegativeButton(LegacyAppText.CHOOSE_ACTION) { _, _ -> startSystemRoleRequest() }
            .show()
    }
}

internal fun MainActivity.startSystemRoleRequest() {
    // Returns silently without a RoleManager. The outcome arrives with REQUEST_SCREENING_ROLE.
    val roleManager = getSystemService(RoleManager::class.java) ?: return
    startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQUEST_SCREENING_ROLE)
}

/** After the old app is removed, the role request the legacy dialog deferred is made. */
internal fun MainActivity.resumeRoleRequestAfterLegacyRemoval() {
    val roleHeld = snapshot.permissions.isCallScreeningRoleHeld
    // The flag is cleared before the request, so the deferred request fires at most once per
    // removal.
    if (LegacyAppMigration.requestRoleAfterRemoval(roleRequestAfterLegacyRemoval, isLegacyAppInstalled(), roleHeld)) {
        roleRequestAfterLegacyRemoval = false
        startSystemRoleRequest()
    }
}

/** Removes the old app by the system uninstall prompt, or opens its settings page. */
internal fun MainActivity.removeLegacyApp() {
    // The removal route depends on whether REQUEST_DELETE_PACKAGES is granted: the uninstall
    // prompt if so, otherwise the old app's details page.
    val canRequestDelete = checkSelfPermission(Manifest.permission.REQUEST_DELETE_PACKAGES) == PackageManager.PERMISSION_GRANTED
    val packageUri = Uri.parse("package:${LegacyAppMigration.LEGACY_PACKAGE}")
    val (intent, hint) = when (LegacyAppMigration.removal(canRequestDelete)) {
        LegacyAppRemoval.SYSTEM_UNINSTALL -> Intent(Intent.ACTION_DELETE, packageUri) to LegacyAppText.CONFIRM_HINT
        LegacyAppRemoval.APP_SETTINGS -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri) to LegacyAppText.SETTINGS_HINT
    }
    // The guidance toast appears only if an activity accepted the intent; otherwise the
    // open-failed text is shown instead.
    if (startSafely(intent)) {
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this, LegacyAppText.OPEN_FAILED, Toast.LENGTH_LONG).show()
    }
}

/** A runtime permission button: the system request, or the app's settings once it no longer asks. */
internal fun MainActivity.requestRuntimePermission(permission: String) {
    // requestedBefore comes from the repository because shouldShowRequestPermissionRationale is
    // false both before the first request and after a permanent denial; the stored record tells
    // those two cases apart.
    val state = RuntimePermissionState(
        granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED,
        requestedBefore = permission in repository.loadRequestedRuntimePermissions(),
        canShowRationale = shouldShowRequestPermissionRationale(permission),
    )
    when (RuntimePermissionRequestPolicy.nextAction(listOf(state))) {
        RuntimePermissionAction.REQUEST -> {
            // Recorded before the dialog, so the next tap sees requestedBefore true whatever the
            // user answers.
            repository.markRuntimePermissionsRequested(listOf(permission))
            requestPermissions(arrayOf(permission), REQUEST_RUNTIME_PERMISSION)
        }
        RuntimePermissionAction.OPEN_SETTINGS ->
            startSafely(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        // No request is made; the permissions data is refreshed instead.
        RuntimePermissionAction.NONE -> onDataChanged(UiDataMutation.PERMISSIONS_CHANGED)
    }
}

/**
 * Returns false instead of throwing when no activity handles the intent; any other exception still
 * propagates.
 */
internal fun MainActivity.startSafely(intent: Intent): Boolean =
    try {
        startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

/**
 * The tag set on the access card in accessCard.
 */
internal const val ACCESS_CARD_TAG = "access-card"
