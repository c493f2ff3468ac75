package com.elritro.nezvoni

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import com.elritro.nezvoni.core.AutoRenewStatus
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.CloudRuleSyncSnapshot
import com.elritro.nezvoni.core.CloudRuleSyncState
import com.elritro.nezvoni.core.CustomSilenceDurationUnit
import com.elritro.nezvoni.core.FastUiRefreshPolicy
import com.elritro.nezvoni.core.MainUiSnapshot
import com.elritro.nezvoni.core.OAuthProvider
import com.elritro.nezvoni.core.PermissionSnapshot
import com.elritro.nezvoni.core.SilenceModeConfiguration
import com.elritro.nezvoni.core.SilenceTarget
import com.elritro.nezvoni.core.StatsPeriod
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.core.UiDataPart
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.data.EntitlementSnapshot
import com.elritro.nezvoni.data.SupportHistorySnapshot
import com.elritro.nezvoni.data.UserEmailPreferences
import com.elritro.nezvoni.network.BillingPlan
import com.elritro.nezvoni.network.SupportAttachmentMetadata
import com.elritro.nezvoni.notifications.StatusNotificationManager
import com.elritro.nezvoni.ui.IconSize
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.RuleEditorFormState
import com.elritro.nezvoni.ui.SilenceFormState
import com.elritro.nezvoni.ui.Size
import com.elritro.nezvoni.ui.Space
import com.elritro.nezvoni.ui.SupportFormState
import com.elritro.nezvoni.ui.TrustedFormState
import com.elritro.nezvoni.ui.TypeScale
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The launcher screen. Views are built in code from the ui tokens; each section reads a
 * [MainUiSnapshot] that is loaded off the main thread and reloaded part by part as
 * [FastUiRefreshPolicy] decides.
 */
class MainActivity : Activity() {
    /**
     * The sections of the bottom navigation, in display order.
     */
    enum class Tab(val title: String, val navLabel: String, val iconRes: Int, val visibleParts: Set<UiDataPart>) {
        PROTECTION(
            "Защита",
            "Защита",
            R.drawable.ic_lucide_shield_check,
            setOf(UiDataPart.PROTECTION, UiDataPart.SETTINGS, UiDataPart.ENTITLEMENT, UiDataPart.PERMISSIONS, UiDataPart.RULES),
        ),
        RULES("Правила блокировки", "Правила", R.drawable.ic_lucide_list_checks, setOf(UiDataPart.RULES)),
        TRUSTED("Доверенные номера", "Доверие", R.drawable.ic_lucide_badge_check, setOf(UiDataPart.TRUSTED)),
        LOG(
            "Журнал звонков",
            "Журнал",
            R.drawable.ic_lucide_history,
            setOf(UiDataPart.LOG, UiDataPart.RULES, UiDataPart.TRUSTED, UiDataPart.PERMISSIONS),
        ),
        ACCOUNT("Аккаунт", "Аккаунт", R.drawable.ic_lucide_user, setOf(UiDataPart.ENTITLEMENT)),
        SUPPORT(
            "Поддержка",
            "Помощь",
            R.drawable.ic_lucide_message_circle,
            setOf(UiDataPart.SUPPORT_QUEUE, UiDataPart.ENTITLEMENT),
        ),
    }

    /** Which duration group of the silence sheet is open. */
    enum class SilenceDurationSection { SHORT, LONG, CUSTOM, NONE }

    /** How long the silence chosen in the sheet lasts. */
    enum class SilenceLimitSelection { PRESET, CUSTOM, UNTIL_NEXT_APP_OPEN, UNTIL_TURNED_OFF }

    /** One of the three target rows of the silence sheet. */
    class SilenceTargetRowView(val target: SilenceTarget, val row: LinearLayout, val title: TextView)

    /** A preset duration chip of the silence sheet. */
    class SilenceDurationChipView(
        val preset: SilenceModeConfiguration.DurationPreset,
        val section: SilenceDurationSection,
        val chip: TextView,
    )

    /** A unit chip beside the custom amount. */
    class SilenceUnitChipView(val unit: CustomSilenceDurationUnit, val chip: TextView)

    /** A collapsible duration group: its header and the body that opens under it. */
    class SilenceDurationSectionView(val section: SilenceDurationSection, val header: TextView, val body: View)

    /** The "until the next app open" and "until I turn it off" rows. */
    class SilenceSpecialRowView(val selection: SilenceLimitSelection, val row: TextView)

    /** The sheet's apply button. */
    class SilencePrimaryActionView(val button: TextView)

    internal val repository: AppRepository by lazy { AppRepository(this) }
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** Set in onDestroy; callbacks that arrive later leave the gone window alone. */
    @Volatile
    var destroyed: Boolean = false
        private set

    internal var snapshot: MainUiSnapshot = MainUiSnapshot()
        private set
    internal var entitlement: EntitlementSnapshot? = null
        private set
    internal var currentTab: Tab = Tab.PROTECTION
        private set

    /** The access card's last refresh error, shown until the next refresh. */
    internal var accessMessage: String? = null
    internal var lastEntitlementRefreshAttemptAt: Long = 0L
    internal var roleRequestAfterLegacyRemoval: Boolean = false
    private var autoRefreshCheckedSinceResume = false

    internal var ruleCloudSync: CloudRuleSyncSnapshot = CloudRuleSyncSnapshot(CloudRuleSyncState.NOT_SIGNED_IN)
    internal var ruleSyncMessage: String? = null

    /** The open rule editor page; it replaces the rule list until it is saved or left. */
    internal var ruleEditor: RuleEditor? = null

    /** The journal entry whose number's details are open, and the stats period in days. */
    internal var journalDetails: CallLogEntry? = null
    internal var statsPeriodDays: Int = StatsPeriod.DEFAULT_DAYS

    /** The account section's last error, its consent prompt and the email preferences. */
    internal var accountMessage: String? = null
    internal var accountConsentRequired: Boolean = false
    internal var emailPreferences: UserEmailPreferences = UserEmailPreferences()

    /** The support form's draft and options, the history, and the open ticket with its reply and rating. */
    internal var supportDraft: SupportFormState = emptySupportDraft()
    internal var supportIncludeLog: Boolean = false
    internal var supportFullNumbers: Boolean = false
    internal var supportFormMessage: String? = null
    internal var supportHistory: SupportHistorySnapshot? = null
    internal var supportTicket: SupportTicketPage? = null
    internal var supportTicketMessage: String? = null
    internal var supportReplyText: String = ""
    internal var supportReplyAttachments: List<SupportAttachmentMetadata> = emptyList()
    internal var supportRating: Int = 0
    internal var supportRatingComment: String = ""

    /** The subscription card: plans (null until loaded), auto-renew and their messages. */
    internal var billingPlans: List<BillingPlan>? = null
    internal var billingPlansFailed: Boolean = false
    internal var billingMessage: String? = null
    internal var autoRenew: AutoRenewStatus? = null
    internal var autoRenewMessage: String? = null

    /** The sign-in card's email, consent, message and the OAuth providers the server offers. */
    internal var signInEmail: String = ""
    internal var signInConsent: Boolean = false
    internal var signInMessage: String? = null
    internal var oauthProviders: List<OAuthProvider> = emptyList()

    internal var trustedSearchField: EditText? = null
    internal var trustedResults: LinearLayout? = null

    /** The open trusted-number dialog's draft, kept across recreation. */
    internal var trustedFormState: (() -> TrustedFormState)? = null
    private var pendingTrustedForm: TrustedFormState? = null

    /** The open silence sheet's draft, kept across recreation; null while the sheet is closed. */
    internal var silenceFormState: (() -> SilenceFormState)? = null
    private var pendingSilenceForm: SilenceFormState? = null

    private lateinit var titleView: TextView
    private lateinit var content: LinearLayout
    private lateinit var scrollView: ScrollView
    private val navItems = mutableMapOf<Tab, LinearLayout>()
    private val pendingParts = linkedSetOf<UiDataPart>()
    private var loading = false
    private val runningWork = AtomicInteger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.use(isNightMode())
        setContentView(buildLayout())
        if (repository.clearSilenceUntilNextAppOpenIfNeeded()) {
            snapshot = snapshot.withInvalidated(FastUiRefreshPolicy.invalidatedBy(UiDataMutation.SETTINGS_CHANGED))
        }
        StatusNotificationManager.show(this)
        pendingSilenceForm = savedInstanceState?.getString(KEY_SILENCE_FORM)?.let(SilenceFormState::decode)
        pendingTrustedForm = savedInstanceState?.getString(KEY_TRUSTED_FORM)?.let(TrustedFormState::decode)
        savedInstanceState?.getString(KEY_SUPPORT_FORM)?.let(SupportFormState::decode)?.let { supportDraft = it }
        currentTab = Tab.entries.firstOrNull { it.name == savedInstanceState?.getString(KEY_TAB) } ?: Tab.PROTECTION
        if (savedInstanceState == null) handleIntent(intent)
        selectTab(currentTab)
        savedInstanceState?.getString(KEY_RULE_FORM)?.let(RuleEditorFormState::decode)?.let(::openRuleEditor)
    }

    @Deprecated("Back handling of the platform")
    override fun onBackPressed() {
        when {
            ruleEditor != null && currentTab == Tab.RULES -> closeRuleEditor()
            journalDetails != null && currentTab == Tab.LOG -> closeNumberDetails()
            supportTicket != null && currentTab == Tab.SUPPORT -> closeSupportTicket()
            else -> super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TAB, currentTab.name)
        ruleEditor?.let { outState.putString(KEY_RULE_FORM, it.draft().encode()) }
        trustedFormState?.let { outState.putString(KEY_TRUSTED_FORM, it().encode()) }
        outState.putString(KEY_SUPPORT_FORM, supportDraft.encode())
        silenceFormState?.let { outState.putString(KEY_SILENCE_FORM, it().encode()) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
        selectTab(currentTab)
    }

    override fun onResume() {
        super.onResume()
        autoRefreshCheckedSinceResume = false
        resumeRoleRequestAfterLegacyRemoval()
        refreshVisibleParts()
    }

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SCREENING_ROLE) permissionsChanged()
        if ((requestCode == REQUEST_SUPPORT_FILES || requestCode == REQUEST_REPLY_FILES) && resultCode == RESULT_OK) {
            onFilesPicked(requestCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_RUNTIME_PERMISSION) permissionsChanged()
    }

    private fun permissionsChanged() {
        StatusNotificationManager.show(this)
        onDataChanged(UiDataMutation.PERMISSIONS_CHANGED)
    }

    override fun onDestroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
        worker.shutdown()
        super.onDestroy()
    }

    /** Today's date as ISO yyyy-MM-dd, the form the trusted-number dialog stores. */
    fun today(): String = LocalDate.now().toString()

    /** Opens a section, shows what is cached for it and reloads its stale parts. */
    fun selectTab(tab: Tab) {
        currentTab = tab
        titleView.text = tab.title
        navItems.forEach { (itemTab, item) -> styleNavItem(item, itemTab == tab) }
        render()
        scrollView.scrollTo(0, 0)
        refreshVisibleParts()
        if (tab == Tab.RULES) syncRulesOnOpen()
        if (tab == Tab.SUPPORT) loadSupportHistory()
        if (tab == Tab.ACCOUNT) {
            loadOAuthProviders()
            loadBilling()
        }
    }

    /** Picks the section an incoming link lands on; onCreate and onNewIntent then open it once. */
    internal fun landOn(tab: Tab) {
        currentTab = tab
    }

    /** Shows [next] at once, before storage has caught up with it. */
    internal fun showSnapshot(next: MainUiSnapshot) {
        snapshot = next
        render()
    }

    /** The access card's SignIn action: the account section holds the sign-in. */
    internal fun openSignIn() = selectTab(Tab.ACCOUNT)

    /** The access card's StartSubscription action: the account section offers the plans. */
    internal fun openSubscription() {
        selectTab(Tab.ACCOUNT)
        mainHandler.post {
            content.findViewWithTag<View>(SUBSCRIPTION_TAG)?.let { scrollView.smoothScrollTo(0, it.top) }
        }
    }

    /** Marks what a change touched as stale and reloads the parts the open section shows. */
    fun onDataChanged(mutation: UiDataMutation) {
        snapshot = snapshot.withInvalidated(FastUiRefreshPolicy.invalidatedBy(mutation))
        refreshVisibleParts()
    }

    /** Runs [work] on the worker thread and hands its result to [onResult] on the main thread. */
    fun <T> runInBackground(work: () -> T, onResult: (Result<T>) -> Unit) {
        if (destroyed) return
        runningWork.incrementAndGet()
        worker.execute {
            val result = runCatching(work)
            mainHandler.post {
                runningWork.decrementAndGet()
                if (!destroyed) onResult(result)
            }
        }
    }

    /** True when no background work is queued or running and no part waits to load. */
    internal fun isIdle(): Boolean = runningWork.get() == 0 && pendingParts.isEmpty() && !loading

    private fun handleIntent(intent: Intent?) {
        if (intent?.getStringExtra(StatusNotificationManager.EXTRA_OPEN_TAB) == StatusNotificationManager.OPEN_TAB_LOG) {
            currentTab = Tab.LOG
            journalDetails = null
        }
        intent?.data?.let { uri -> handleOAuthReturn(uri) || handleBillingReturn(uri) }
    }

    private fun refreshVisibleParts() {
        val decision = FastUiRefreshPolicy.refreshDecision(
            snapshot = snapshot,
            visibleParts = currentTab.visibleParts,
            nowMillis = System.currentTimeMillis(),
        )
        if (decision.canRenderImmediately) render()
        if (decision.refreshParts.isEmpty()) return
        pendingParts += decision.refreshParts
        loadPendingParts()
    }

    private fun loadPendingParts() {
        if (loading || pendingParts.isEmpty() || destroyed) return
        loading = true
        val parts = pendingParts.toSet()
        pendingParts.clear()
        val base = snapshot
        runInBackground(
            work = { loadParts(base, parts) },
            onResult = { result ->
                loading = false
                result.getOrNull()?.let { (loaded, loadedEntitlement, loadedRuleSync, loadedAccount) ->
                    snapshot = loaded.withLoaded(parts, System.currentTimeMillis())
                    if (loadedRuleSync != null) ruleCloudSync = loadedRuleSync
                    loadedAccount?.let { (consentRequired, preferences) ->
                        accountConsentRequired = consentRequired
                        emailPreferences = preferences
                    }
                    if (loadedEntitlement != null) entitlement = loadedEntitlement
                    render()
                    pendingTrustedForm?.takeIf { UiDataPart.TRUSTED in parts }?.let { form ->
                        pendingTrustedForm = null
                        restoreTrustedDialog(form)
                    }
                    pendingSilenceForm?.takeIf { UiDataPart.SETTINGS in parts }?.let { form ->
                        pendingSilenceForm = null
                        openSilenceSheet(form)
                    }
                    if (loadedEntitlement != null && !autoRefreshCheckedSinceResume) {
                        autoRefreshCheckedSinceResume = true
                        maybeAutoRefreshEntitlement(loadedEntitlement)
                    }
                }
                loadPendingParts()
            },
        )
    }

    /** Reads the given parts from storage; runs on the worker thread. */
    private fun loadParts(
        base: MainUiSnapshot,
        parts: Set<UiDataPart>,
    ): Loaded {
        var next = base
        var loadedEntitlement: EntitlementSnapshot? = null
        var loadedRuleSync: CloudRuleSyncSnapshot? = null
        var loadedAccount: Pair<Boolean, UserEmailPreferences>? = null
        val now = System.currentTimeMillis()
        if (UiDataPart.SETTINGS in parts || UiDataPart.PROTECTION in parts) {
            next = next.copy(settings = repository.loadEffectiveSettings(now))
        }
        if (UiDataPart.ENTITLEMENT in parts || UiDataPart.PROTECTION in parts) {
            val loaded = repository.loadEntitlement()
            loadedEntitlement = loaded
            next = next.copy(
                protectionDisabledByEntitlement = loaded.explicitlyDisablesProtection(now),
                entitlementEmail = loaded.email,
                sessionExpired = loaded.sessionExpired,
                backendBaseUrl = repository.loadBackendBaseUrl(),
            )
            loadedAccount = repository.accountConsentRequired() to repository.loadEmailPreferences()
        }
        if (UiDataPart.PERMISSIONS in parts || UiDataPart.PROTECTION in parts) {
            next = next.copy(permissions = loadPermissions())
        }
        if (UiDataPart.RULES in parts) {
            next = next.copy(rules = repository.loadRules())
            loadedRuleSync = repository.loadRuleCloudSyncSnapshot()
        }
        if (UiDataPart.TRUSTED in parts) {
            next = next.copy(
                trustedSources = repository.loadTrustedSources(),
                bulkTrustedSources = repository.loadBulkTrustedSources(),
            )
        }
        if (UiDataPart.LOG in parts || UiDataPart.PROTECTION in parts) {
            next = next.copy(visibleCallLog = repository.loadVisibleCallLog(VISIBLE_CALL_LOG_LIMIT))
        }
        if (UiDataPart.LOG in parts) next = next.copy(statsCallLog = repository.loadStatsCallLog(now))
        if (UiDataPart.SUPPORT_QUEUE in parts) {
            next = next.copy(queuedSupportRequests = repository.loadQueuedSupportRequests().size)
        }
        return Loaded(next, loadedEntitlement, loadedRuleSync, loadedAccount)
    }

    /** What one background load read: the snapshot and the pieces it has no fields for. */
    private data class Loaded(
        val snapshot: MainUiSnapshot,
        val entitlement: EntitlementSnapshot?,
        val ruleSync: CloudRuleSyncSnapshot?,
        val account: Pair<Boolean, UserEmailPreferences>?,
    )

    private fun loadPermissions(): PermissionSnapshot {
        val roleManager = getSystemService(RoleManager::class.java)
        val roleHeld = roleManager != null &&
            roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        return PermissionSnapshot(
            isCallScreeningRoleHeld = roleHeld,
            contactsPermissionGranted = repository.canReadContacts(),
            callLogPermissionGranted = repository.canReadSystemCallLog(),
            canPostNotifications = StatusNotificationManager.canPostNotifications(this),
            androidSdk = Build.VERSION.SDK_INT,
        )
    }

    /** Redraws the open section from the current snapshot. */
    internal fun render() {
        if (!::content.isInitialized) return
        content.removeAllViews()
        val editor = ruleEditor
        if (currentTab == Tab.RULES && editor != null) {
            (editor.page.parent as? ViewGroup)?.removeView(editor.page)
            content.addView(editor.page)
            return
        }
        when (currentTab) {
            Tab.PROTECTION -> renderProtection(content)
            Tab.RULES -> renderRules(content)
            Tab.TRUSTED -> renderTrusted(content)
            Tab.LOG -> renderLog(content)
            Tab.ACCOUNT -> renderAccount(content)
            Tab.SUPPORT -> renderSupport(content)
        }
    }

    private fun buildLayout(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.BACKGROUND)
        }
        titleView = TextView(this).apply {
            textSize = TypeScale.PAGE
            setTextColor(Palette.TEXT)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(Space.M), 0, dp(Space.M), 0)
        }
        root.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(Size.APP_BAR)))
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(Space.M), dp(Space.XS), dp(Space.M), dp(Space.XL))
        }
        scrollView = ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        }
        root.addView(scrollView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(buildNavigation())
        return root
    }

    private fun buildNavigation(): View {
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Palette.SURFACE)
        }
        Tab.entries.forEach { tab ->
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                tag = navTag(tab)
                isClickable = true
                contentDescription = tab.navLabel
                setOnClickListener { selectTab(tab) }
                addView(
                    ImageView(this@MainActivity).apply { setImageResource(tab.iconRes) },
                    LinearLayout.LayoutParams(dp(IconSize.BAR), dp(IconSize.BAR)),
                )
                addView(
                    TextView(this@MainActivity).apply {
                        text = tab.navLabel
                        textSize = TypeScale.CAPTION
                        maxLines = 1
                        gravity = Gravity.CENTER
                    },
                )
            }
            navItems[tab] = item
            bar.addView(item, LinearLayout.LayoutParams(0, dp(Size.NAV_ITEM), 1f))
        }
        return bar
    }

    private fun styleNavItem(item: LinearLayout, selected: Boolean) {
        item.isSelected = selected
        item.setBackgroundColor(if (selected) Palette.ACCENT_SOFT else Palette.SURFACE)
        (item.getChildAt(1) as TextView).setTextColor(if (selected) Palette.ACCENT_TEXT else Palette.TEXT_SECONDARY)
    }

    private fun isNightMode(): Boolean =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /** Called by RuleEditorPageLambda to lay out the editor's action row. */
    fun renderRuleEditorPageAction(
        firstInput: EditText,
        secondInput: EditText,
        thirdInput: EditText,
        modeGroup: RadioGroup,
        resultView: TextView,
        enabledBox: CheckBox,
        layout: LinearLayout,
    ) = buildRuleEditorActions(firstInput, secondInput, thirdInput, modeGroup, resultView, enabledBox, layout)

    companion object {
        private const val VISIBLE_CALL_LOG_LIMIT = 100
        private const val KEY_SILENCE_FORM = "silence-form"
        private const val KEY_TAB = "tab"
        private const val KEY_RULE_FORM = "rule-form"
        private const val KEY_TRUSTED_FORM = "trusted-form"
        private const val KEY_SUPPORT_FORM = "support-form"

        fun navTag(tab: Tab): String = "nav:${tab.name.lowercase()}"

        /** Whole seconds left until the code may be sent again; never negative. */
        fun authCodeResendRemainingSeconds(resendAvailableAtMillis: Long, nowMillis: Long): Long =
            ((resendAvailableAtMillis - nowMillis + 999L) / 1_000L).coerceAtLeast(0L)

        /** The resend button's label for the seconds that are left. */
        fun authCodeResendLabel(remainingSeconds: Long): String =
            if (remainingSeconds > 0L) "Отправить снова через $remainingSeconds с" else "Отправить код снова"
    }
}
