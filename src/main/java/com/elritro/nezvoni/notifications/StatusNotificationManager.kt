/*
 * Builds, refreshes or removes one protection-status notification under a fixed id, so each call
 * to show replaces the previous one. show derives a mode from the call-screening role and the
 * entitlement's access decision. It then cancels the notification, posts a dismissable paused
 * notice, or posts an ongoing status view with call stats and three buttons. Two buttons broadcast
 * to StatusNotificationActionReceiver, which saves settings and calls show again. The third button
 * and the content tap open MainActivity with the log-tab extra.
 */
package com.elritro.nezvoni.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.RemoteViews
import com.elritro.nezvoni.MainActivity
import com.elritro.nezvoni.R
import com.elritro.nezvoni.core.AutoBlockRuleFactory
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.BlockRuleMatchMode
import com.elritro.nezvoni.core.PausedProtectionNotificationContent
import com.elritro.nezvoni.core.ProtectionDashboardStats
import com.elritro.nezvoni.core.ProtectionNotificationMode
import com.elritro.nezvoni.core.ProtectionNotificationModePolicy
import com.elritro.nezvoni.core.ProtectionStatusNotificationContent
import com.elritro.nezvoni.core.ProtectionStatusNotificationContentFactory
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.ui.ColorScheme
import com.elritro.nezvoni.ui.Palette

object StatusNotificationManager {
    private const val CHANNEL_ID = "protection_status_v2"
    private const val NOTIFICATION_ID = 1001
    /**
     * The receiver compares the incoming intent action against these exact constants, so renaming
     * one here changes both sides together.
     */
    const val ACTION_TOGGLE_UNKNOWN = "ru.antispamzvonki.app.action.TOGGLE_UNKNOWN"
    const val ACTION_TOGGLE_SILENCE = "ru.antispamzvonki.app.action.TOGGLE_SILENCE"
    /**
     * openJournalIntent stores OPEN_TAB_LOG under this key; openAppIntent adds no extra.
     */
    const val EXTRA_OPEN_TAB = "ru.antispamzvonki.app.extra.OPEN_TAB"
    const val OPEN_TAB_LOG = "log"

    /**
     * Stats are computed only from the entries returned by loadVisibleCallLog with this limit,
     * never more than 100.
     */
    private const val VISIBLE_CALL_LOG_LIMIT = 100

    fun show(context: Context) {
        // The early return skips everything, including the HIDDEN cancel below.
        if (!canPostNotifications(context)) return

        val appContext = context.applicationContext
        val repository = AppRepository(appContext)
        // One timestamp feeds the access decision, the stats, the settings and the content, so
        // they all judge "now" alike.
        val now = System.currentTimeMillis()
        val notificationManager = appContext.getSystemService(NotificationManager::class.java)
        val entitlement = repository.loadEntitlement()
        val gateDecision = entitlement.accessGateDecision(now)
        val mode = ProtectionNotificationModePolicy.mode(
            isCallScreeningRoleHeld = isCallScreeningRoleHeld(appContext),
            accessDecision = gateDecision,
        )

        when (mode) {
            ProtectionNotificationMode.HIDDEN -> {
                // Hiding only cancels the notification, so no channel is created on this path.
                notificationManager.cancel(NOTIFICATION_ID)
            }
            ProtectionNotificationMode.PAUSED -> {
                // The channel is created before every notify. Re-creating an existing id keeps the
                // settings the user has changed.
                createChannel(notificationManager)
                notificationManager.notify(
                    NOTIFICATION_ID,
                    pausedNotification(
                        context = appContext,
                        content = ProtectionNotificationModePolicy.pausedContent(
                            accessDecision = gateDecision,
                            sessionExpired = entitlement.sessionExpired,
                        ),
                    ),
                )
            }
            ProtectionNotificationMode.ACTIVE -> {
                val entries = repository.loadVisibleCallLog(VISIBLE_CALL_LOG_LIMIT)
                val stats = ProtectionDashboardStats.calculate(entries = entries, nowMillis = now)
                // Counts only auto rules created at or after the start of the stats period, shown
                // as the "today" figure.
                val autoRulesCreatedCount =
                    countAutoRulesCreatedSince(repository.loadRules(), stats.periodStartMillis)
                val settings = repository.loadEffectiveSettings(now)
                val statusContent = ProtectionStatusNotificationContentFactory.create(
                    settings = settings,
                    stats = stats,
                    autoRulesToday = autoRulesCreatedCount,
                    nowMillis = now,
                )
                // Collapsed, the notification shows the title and summary; expanded, it uses the
                // custom view. setOnlyAlertOnce keeps refreshes from alerting again.
                createChannel(notificationManager)
                val notification = Notification.Builder(appContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_status)
                    .setContentTitle(statusContent.title)
                    .setContentText(statusContent.summary)
                    .setStyle(Notification.DecoratedCustomViewStyle())
                    .setCustomBigContentView(protectionStatusView(appContext, statusContent))
                    .setContentIntent(openJournalIntent(appContext))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setLocalOnly(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setColor(colorScheme(appContext).accentText)
                    .addAction(
                        action(
                            appContext,
                            R.drawable.ic_lucide_ban,
                            statusContent.unknownActionTitle,
                            ACTION_TOGGLE_UNKNOWN,
                        ),
                    )
                    .addAction(
                        action(
                            appContext,
                            R.drawable.ic_lucide_volume_x,
                            statusContent.silenceActionTitle,
                            ACTION_TOGGLE_SILENCE,
                        ),
                    )
                    .addAction(
                        action(
                            appContext,
                            R.drawable.ic_lucide_clock_3,
                            statusContent.journalActionTitle,
                            openJournalIntent(appContext),
                        ),
                    )
                    .build()

                // Reusing NOTIFICATION_ID replaces the paused notice or the previous status in
                // place.
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    private fun protectionStatusView(
        context: Context,
        content: ProtectionStatusNotificationContent,
    ): RemoteViews {
        // metrics needs at least five entries, in the order total, blocked, silenced, unknown,
        // contacts. With fewer, the indexing below throws IndexOutOfBoundsException.
        val metrics = content.metrics
        return RemoteViews(context.packageName, R.layout.notification_protection_status).apply {
            setTextViewText(R.id.notification_status_title, content.title)
            // The subtitle is a fixed string, not taken from content.
            setTextViewText(R.id.notification_status_subtitle, "Сегодня · входящие звонки")
            setTextViewText(R.id.notification_status_detail, content.detailText)
            setTextViewText(R.id.notification_metric_total_value, metrics[0].value)
            setTextViewText(R.id.notification_metric_total_label, metrics[0].label)
            setTextViewText(R.id.notification_metric_blocked_value, metrics[1].value)
            setTextViewText(R.id.notification_metric_blocked_label, metrics[1].label)
            setTextViewText(R.id.notification_metric_silenced_value, metrics[2].value)
            setTextViewText(R.id.notification_metric_silenced_label, metrics[2].label)
            setTextViewText(R.id.notification_metric_unknown_value, metrics[3].value)
            setTextViewText(R.id.notification_metric_unknown_label, metrics[3].label)
            setTextViewText(R.id.notification_metric_contacts_value, metrics[4].value)
            setTextViewText(R.id.notification_metric_contacts_label, metrics[4].label)
        }
    }

    private fun pausedNotification(
        context: Context,
        content: PausedProtectionNotificationContent,
    ): Notification {
        // Unlike the active notification, this one can be dismissed, cancels itself when tapped,
        // opens the app without a tab extra and uses the block colour.
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_status)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setStyle(Notification.BigTextStyle().bigText(content.text))
            .setContentIntent(openAppIntent(context))
            .setAutoCancel(true)
            .setOngoing(false)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setColor(colorScheme(context).block)
            .build()
    }

    private fun colorScheme(context: Context): ColorScheme {
        // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES selects the dark scheme; NO
        // and UNDEFINED both fall to light.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDarkTheme = nightMode == Configuration.UI_MODE_NIGHT_YES
        return Palette.schemeFor(isDarkTheme)
    }

    private fun isCallScreeningRoleHeld(context: Context): Boolean {
        // If no RoleManager is available, this reports false, and the mode policy receives that.
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
        // Both checks are needed: the role must exist on the device and be held by this app.
        return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    fun canPostNotifications(context: Context): Boolean {
        // The POST_NOTIFICATIONS runtime permission applies from API 33 (TIRAMISU). Below that,
        // only the app-level enabled switch is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    /**
     * Default importance with sound and vibration turned off lets the notification show without
     * making noise on each refresh.
     */
    private fun createChannel(manager: NotificationManager) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Статус защиты",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Постоянный статус защиты НеЗвони"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Wraps a broadcast action string into a PendingIntent and delegates to the overload below.
     */
    private fun action(
        context: Context,
        iconRes: Int,
        title: String,
        broadcastAction: String,
    ): Notification.Action {
        return action(
            context = context,
            iconRes = iconRes,
            title = title,
            pendingIntent = broadcastIntent(context, broadcastAction),
        )
    }

    private fun action(
        context: Context,
        iconRes: Int,
        title: String,
        pendingIntent: PendingIntent,
    ): Notification.Action {
        return Notification.Action.Builder(
            Icon.createWithResource(context, iconRes),
            title,
            pendingIntent,
        ).build()
    }

    private fun broadcastIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, StatusNotificationActionReceiver::class.java)
            .setAction(action)
        // The request code comes from the action string's hash, so the two toggle broadcasts stay
        // separate PendingIntents. FLAG_UPDATE_CURRENT reuses a matching one, and FLAG_IMMUTABLE
        // stops senders from changing it.
        return PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 1 keeps this apart from openJournalIntent's 0. The two intents differ only
        // in extras, which PendingIntent matching ignores, so with a shared code
        // FLAG_UPDATE_CURRENT would overwrite one intent's extras with the other's.
        return PendingIntent.getActivity(
            context,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun openJournalIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_OPEN_TAB, OPEN_TAB_LOG)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * A rule counts as automatic if its id is recognised by AutoBlockRuleFactory. It also counts
     * if it blocks by both phone and caller label with ANY_ENABLED matching, even when the id is
     * not recognised.
     */
    internal fun isAutoRule(rule: BlockRule): Boolean {
        return AutoBlockRuleFactory.isAutoRuleId(rule.id) ||
            (rule.blockByPhone &&
                rule.blockByCallerLabel &&
                rule.matchMode == BlockRuleMatchMode.ANY_ENABLED)
    }

    internal fun countAutoRulesCreatedSince(
        rules: List<BlockRule>,
        periodStartMillis: Long,
    ): Int {
        // The start time is inclusive. With periodStartMillis 5000, a rule created at 5000 counts
        // and one created at 4999 does not.
        return rules.count { rule -> rule.createdAtMillis >= periodStartMillis && isAutoRule(rule) }
    }
}
