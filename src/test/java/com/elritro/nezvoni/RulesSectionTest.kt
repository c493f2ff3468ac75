/*
 * Covers the rules tab: creating phone-mask rules in the editor, the validation message for each
 * mode, editing and deleting, surviving activity recreation, and syncing rules with the account
 * through the stub backend. Tests fill editor fields found by tag, press the visible "Сохранить"
 * label and settle the activity. They then check both AppRepository's stored rules and the
 * rendered list, and in one case a screenCall verdict. The cloud tests store a session and the
 * current consent version before opening the tab, because the sync text and the remote rules
 * depend on both.
 */
package com.elritro.nezvoni

import android.content.Intent
import android.widget.EditText
import com.elritro.nezvoni.account.AccountConsentPolicy
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.BlockRuleMatchMode
import com.elritro.nezvoni.core.CallLogEntry
import com.elritro.nezvoni.core.Decision
import com.elritro.nezvoni.core.DecisionReason
import com.elritro.nezvoni.core.SessionExpiredText
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.network.NeZvoniApiClient
import com.elritro.nezvoni.ui.RuleEditorFormState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesSectionTest {
    private val repository = AppRepository(app)

    @Test
    fun aPhoneRuleAddedInTheEditorBlocksThatNumber() {
        grantAccess(repository)
        val activity = openRules()
        assertTrue(shownText(root(activity)).contains("Правил пока нет"))

        clickText(root(activity), "Добавить правило")
        input(activity, RULE_TITLE_TAG).setText("Спам")
        // The stars are mask positions. "+74951112233" must match because its leading digits
        // 7495111 agree and its last four digits fill the four stars.
        input(activity, RULE_PHONE_TAG).setText("+7 495 111-**-**")
        clickText(root(activity), "Сохранить")
        settle(activity)

        val rule = repository.loadRules().single()
        assertEquals("Спам", rule.title)
        assertTrue(rule.blockByPhone && rule.active)
        // The list repeats the mask as typed, without reformatting it.
        assertTrue(shownText(root(activity)).contains("По номеру: +7 495 111-**-**"))
        assertTrue(screenCall("+74951112233")!!.shouldRejectCall())
    }

    @Test
    fun eachModeReportsWhatItLacks() {
        // This single stored rule supplies the "Изменить" button clicked later in the test.
        repository.saveRule(BlockRule("auto-1", "Опрос", "+79160000000", "Опрос", blockByPhone = true, blockByCallerLabel = true))
        val activity = openRules()

        clickText(root(activity), "Добавить правило")
        // An empty save in the editor's starting mode flags the phone field.
        clickText(root(activity), "Сохранить")
        assertEquals("Укажите номер или маску", input(activity, RULE_PHONE_TAG).error.toString())
        // The combined mode also needs a label, so the error moves to the label field.
        clickText(root(activity), "Номер и подпись вместе")
        clickText(root(activity), "Сохранить")
        assertEquals("Укажите подпись звонка", input(activity, RULE_LABEL_TAG).error.toString())
        clickText(root(activity), "Отмена")

        clickText(root(activity), "Изменить")
        input(activity, RULE_PHONE_TAG).setText("")
        input(activity, RULE_LABEL_TAG).setText("")
        // Clearing both fields of the existing rule must be refused with the general message and
        // must leave the stored rule count at 1.
        clickText(root(activity), "Сохранить")
        assertTrue(shownText(root(activity)).contains("Укажите номер, маску или подпись"))
        assertEquals(1, repository.loadRules().size)
    }

    @Test
    fun editingReplacesTheRuleAndDeleteRemovesIt() {
        // createdAtMillis 1_000 lets the test show that editing keeps the original creation time.
        repository.saveRule(BlockRule("r1", "Старое", "+74951110000", null, blockByPhone = true, blockByCallerLabel = false, createdAtMillis = 1_000L))
        val activity = openRules()

        clickText(root(activity), "Изменить")
        clickText(root(activity), "По подписи звонка")
        input(activity, RULE_LABEL_TAG).setText("Реклама")
        clickText(root(activity), "Сохранить")
        settle(activity)

        // Editing replaces the rule in place. The id "r1" and the creation time stay the same, and
        // only the match mode and the label change.
        val edited = repository.loadRules().single()
        assertEquals("r1", edited.id)
        assertEquals(BlockRuleMatchMode.CALLER_LABEL, edited.matchMode)
        assertEquals("Реклама", edited.callerLabelPattern)
        assertEquals(1_000L, edited.createdAtMillis)

        clickText(root(activity), "Удалить")
        settle(activity)
        assertTrue(repository.loadRules().isEmpty())
    }

    @Test
    fun theEditorsDraftAndItsJournalEntrySurviveRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        settle(controller.get())
        // A journal entry passed as the draft's source, which the editor must show as "Из журнала"
        // with the number formatted.
        val entry = CallLogEntry("log-1", "+79161234567", null, Decision.ALLOW, DecisionReason.NO_RULE_MATCHED, 1_700_000_000_000L)
        controller.get().openRuleEditor(
            RuleEditorFormState("", "+79161234567", "", com.elritro.nezvoni.core.BlockRuleFormMode.PHONE_ONLY, true, null, entry),
        )
        input(controller.get(), RULE_TITLE_TAG).setText("Курьер")

        // recreate destroys and rebuilds the activity. The title typed after opening the editor
        // must come back together with the phone and the source entry.
        controller.recreate()
        settle(controller.get())

        val activity = controller.get()
        assertEquals("Курьер", input(activity, RULE_TITLE_TAG).text.toString())
        assertEquals("+79161234567", input(activity, RULE_PHONE_TAG).text.toString())
        assertEquals(entry, activity.ruleEditor!!.draft().source)
        assertTrue(shownText(root(activity)).contains("Из журнала: +7-916-123-45-67"))
    }

    @Test
    fun signedInRulesReachTheAccountAndComeBackFromIt() {
        val stub = startStubBackend()
        val token = signInAtStub()
        repository.saveAuthSession("user@example.ru", token)
        repository.saveAccountConsentVersion(AccountConsentPolicy.CURRENT_VERSION)
        // Seeds the stub account with one rule directly through the API client, before the app has
        // stored it locally.
        NeZvoniApiClient(stub.baseUrl(), token, repository.installationUuid())
            .syncRules(listOf(BlockRule("cloud-1", "Из аккаунта", "+74950000001", null, blockByPhone = true, blockByCallerLabel = false)))

        val activity = openRules()
        // Opening the tab pulls account rules into the repository, so the wait ends once the cloud
        // rule is stored and the activity is idle.
        waitUntil { repository.loadRules().any { it.id == "cloud-1" } && activity.isIdle() }
        assertTrue(shownText(root(activity)).contains("По номеру: +7-(495)-000-00-01"))

        clickText(root(activity), "Добавить правило")
        input(activity, RULE_PHONE_TAG).setText("+74950000002")
        clickText(root(activity), "Сохранить")
        settle(activity)

        // A fresh client reads back the stub's rule set to confirm that the locally added rule was
        // pushed alongside the cloud one.
        val remote = NeZvoniApiClient(stub.baseUrl(), token, repository.installationUuid()).getRules().rules
        assertEquals(setOf("+74950000001", "+74950000002"), remote.map { it.phonePattern }.toSet())
        assertEquals("Правила сохранены в аккаунте", findTag(activity, RULE_SYNC_TAG))
        stub.stop()
    }

    @Test
    fun aRejectedSessionShowsTheSessionExpiredText() {
        val stub = startStubBackend()
        // The stub rejects this token, which must end the session.
        repository.saveAuthSession("user@example.ru", "revoked")
        repository.saveAccountConsentVersion(AccountConsentPolicy.CURRENT_VERSION)

        val activity = openRules()
        waitUntil { activity.isIdle() && repository.loadEntitlement().sessionExpired }
        settle(activity)

        assertEquals(SessionExpiredText.CLOUD_RULES, findTag(activity, RULE_SYNC_TAG))
        // The rejected session must drop the stored token and must not record a successful sync,
        // so lastSyncedAtMillis stays at 0 or below.
        assertNull(repository.loadEntitlement().sessionToken)
        assertFalse(repository.loadRuleCloudSyncSnapshot().lastSyncedAtMillis > 0)
        stub.stop()
    }

    private fun openRules(): MainActivity = launchMain().also {
        clickText(it.window.decorView, "Правила")
        settle(it)
    }

    private fun root(activity: MainActivity) = activity.window.decorView

    private fun input(activity: MainActivity, tag: String): EditText = root(activity).findViewWithTag(tag)

    private fun findTag(activity: MainActivity, tag: String): String =
        root(activity).findViewWithTag<android.widget.TextView>(tag).text.toString()
}
