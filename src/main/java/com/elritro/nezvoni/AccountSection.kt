package com.elritro.nezvoni

import android.app.AlertDialog
import android.text.InputType
import android.widget.LinearLayout
import com.elritro.nezvoni.account.AccountCleanupScope
import com.elritro.nezvoni.account.SiteDocumentLinks
import com.elritro.nezvoni.core.SessionExpiredText
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.data.UserEmailPreferences
import com.elritro.nezvoni.notifications.StatusNotificationManager
import com.elritro.nezvoni.sync.EntitlementRefreshScheduler
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.TypeScale

// The account section (J15): sign-in and the backend address while signed out; the account, its
// access, email preferences, consent, sign-out and deletion while signed in; the documents and the
// version line always.

internal fun MainActivity.renderAccount(container: LinearLayout) {
    val current = entitlement ?: return
    val now = System.currentTimeMillis()
    if (current.sessionToken.isNullOrBlank()) {
        container.addView(signInCard().apply {
            if (current.sessionExpired) addView(label(SessionExpiredText.ACCOUNT, TypeScale.SECONDARY, Palette.WARN), 1)
        })
        container.addView(backendCard())
    } else {
        container.addView(label(current.email ?: "Аккаунт", TypeScale.TITLE, medium = true).apply { tag = ACCOUNT_EMAIL_TAG })
        accountMessage?.let { container.addView(label(it, TypeScale.SECONDARY, Palette.BLOCK).apply { tag = ACCOUNT_MESSAGE_TAG }) }
        if (accountConsentRequired) container.addView(consentPromptCard())
        container.addView(accessCard(current, now))
        renderSubscription(container)
        container.addView(preferencesCard(emailPreferences))
        container.addView(card().apply {
            addView(button("Выйти из аккаунта", primary = false) { signOut() })
            addView(button("Удалить аккаунт", primary = false) { confirmAccountDeletion() })
        })
    }
    container.addView(documentsCard())
}

private fun MainActivity.backendCard(): LinearLayout = card().apply {
    addView(label("Адрес сервера", medium = true))
    val address = field("Адрес сервера", snapshot.backendBaseUrl, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        .apply { tag = BACKEND_ADDRESS_TAG }
    addView(address)
    addView(label("Пустое поле вернёт адрес по умолчанию", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    addView(button("Сохранить адрес", primary = false) {
        val entered = address.text.toString()
        runInBackground(
            work = { repository.saveBackendBaseUrl(entered) },
            onResult = {
                oauthProviders = emptyList()
                loadOAuthProviders()
                onDataChanged(UiDataMutation.ENTITLEMENT_CHANGED)
            },
        )
    })
}

private fun MainActivity.consentPromptCard(): LinearLayout = card(Palette.WARN).apply {
    tag = CONSENT_PROMPT_TAG
    addView(label("Нужно ваше согласие", medium = true))
    addView(label("Чтобы хранить правила в аккаунте, примите обновлённые документы.", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    val links = SiteDocumentLinks(BuildConfig.SITE_BASE_URL)
    addView(documentLink("Согласие на обработку данных", links.consent))
    addView(documentLink("Пользовательское соглашение", links.userAgreement))
    addView(button("Принять") {
        runInBackground(
            work = {
                repository.acceptAccountConsent()
                runCatching { repository.syncRulesFromCloud() }
            },
            onResult = { result ->
                accountMessage = result.exceptionOrNull()?.let { "Не удалось сохранить согласие. Проверьте интернет" }
                onDataChanged(UiDataMutation.ENTITLEMENT_CHANGED)
                onDataChanged(UiDataMutation.RULES_CHANGED)
            },
        )
    })
}

private fun MainActivity.preferencesCard(preferences: UserEmailPreferences): LinearLayout = card().apply {
    addView(label("Письма", medium = true))
    addView(switchRow("Ответы поддержки на почту", null, preferences.supportEmailRepliesEnabled) { value ->
        savePreferences(preferences.copy(supportEmailRepliesEnabled = value))
    })
    addView(switchRow("Новости проекта", null, preferences.projectNewsEmailsEnabled) { value ->
        savePreferences(preferences.copy(projectNewsEmailsEnabled = value))
    })
}

/** Sends the preferences to the server and keeps its answer; a failure puts the switches back. */
private fun MainActivity.savePreferences(wanted: UserEmailPreferences) {
    runInBackground(
        work = {
            repository.saveRemoteMe(
                repository.apiClient().updateMePreferences(wanted.supportEmailRepliesEnabled, wanted.projectNewsEmailsEnabled),
            )
        },
        onResult = { result ->
            accountMessage = result.exceptionOrNull()?.let { "Не удалось сохранить настройку писем. Проверьте интернет" }
            onDataChanged(UiDataMutation.ENTITLEMENT_CHANGED)
            render()
        },
    )
}

/** Signs out at the server and always locally; the refresh jobs stop. */
private fun MainActivity.signOut() {
    runInBackground(
        work = {
            runCatching { repository.apiClient().logout() }
            repository.signOutLocally()
            afterAccountLeft()
        },
        onResult = { leftAccount() },
    )
}

private fun MainActivity.confirmAccountDeletion() {
    AlertDialog.Builder(this, R.style.AppDialog)
        .setTitle("Удалить аккаунт?")
        .setMessage("Аккаунт, правила в нём и обращения будут удалены. Правила и журнал звонков на этом телефоне можно оставить или тоже удалить.")
        .setPositiveButton("Удалить, данные на телефоне оставить") { _, _ -> deleteAccount(AccountCleanupScope.ACCOUNT_DELETED) }
        .setNeutralButton("Удалить всё") { _, _ -> deleteAccount(AccountCleanupScope.ACCOUNT_AND_PHONE_DATA_DELETED) }
        .setNegativeButton("Отмена", null)
        .show()
}

private fun MainActivity.deleteAccount(scope: AccountCleanupScope) {
    runInBackground(
        work = {
            repository.apiClient().deleteAccount()
            repository.clearAccountState(scope)
            afterAccountLeft()
        },
        onResult = { result ->
            if (result.isFailure) {
                accountMessage = "Не удалось удалить аккаунт. Проверьте интернет"
                render()
            } else {
                leftAccount()
            }
        },
    )
}

private fun MainActivity.afterAccountLeft() {
    EntitlementRefreshScheduler.cancel(this)
    StatusNotificationManager.show(this)
}

private fun MainActivity.leftAccount() {
    accountMessage = null
    loadOAuthProviders()
    onDataChanged(UiDataMutation.ENTITLEMENT_CHANGED)
    onDataChanged(UiDataMutation.RULES_CHANGED)
    onDataChanged(UiDataMutation.LOG_CHANGED)
}

private fun MainActivity.documentsCard(): LinearLayout = card().apply {
    val links = SiteDocumentLinks(BuildConfig.SITE_BASE_URL)
    addView(label("Документы", medium = true))
    listOf(
        "Политика конфиденциальности" to links.privacyPolicy,
        "Пользовательское соглашение" to links.userAgreement,
        "Оферта" to links.offer,
        "Возврат средств" to links.refund,
        "Удаление аккаунта" to links.accountDeletion,
    ).forEach { (title, url) -> addView(documentLink(title, url)) }
    addView(label(
        AppVersionFormatter.format(getString(R.string.app_name), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong()),
        TypeScale.CAPTION,
        Palette.TEXT_MUTED,
    ).apply { tag = VERSION_TAG })
}

internal const val ACCOUNT_EMAIL_TAG = "account-email"
internal const val ACCOUNT_MESSAGE_TAG = "account-message"
internal const val BACKEND_ADDRESS_TAG = "backend-address"
internal const val CONSENT_PROMPT_TAG = "consent-prompt"
internal const val VERSION_TAG = "version"
