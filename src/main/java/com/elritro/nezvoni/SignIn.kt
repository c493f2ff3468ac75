/*
 * Signs the user in, either with a code sent by email or through an OAuth provider using PKCE. The
 * email path runs from the card's button through startEmailSignIn and showCodeDialog to
 * submitCodeFromDialog. The OAuth path saves a pending sign-in holding the verifier in
 * startOAuthSignIn and completes it in handleOAuthReturn when the return URI arrives. Both paths
 * end in finishSignIn on the worker thread and then signedIn on the UI side. The activity's
 * signInEmail, signInConsent, signInMessage and oauthProviders carry state across redraws; consent
 * gates the OAuth start and the code dialog's sign-in button.
 */
package com.elritro.nezvoni

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elritro.nezvoni.account.AccountConsentPolicy
import com.elritro.nezvoni.account.SiteDocumentLinks
import com.elritro.nezvoni.core.OAuthError
import com.elritro.nezvoni.core.OAuthPendingSignIn
import com.elritro.nezvoni.core.OAuthPkce
import com.elritro.nezvoni.core.OAuthProvider
import com.elritro.nezvoni.core.OAuthReturnAction
import com.elritro.nezvoni.core.OAuthReturnParser
import com.elritro.nezvoni.core.SessionExpiryPolicy
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.network.AuthStartResponse
import com.elritro.nezvoni.network.NeZvoniHttpException
import com.elritro.nezvoni.notifications.StatusNotificationManager
import com.elritro.nezvoni.sync.EntitlementRefreshScheduler
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.Space
import com.elritro.nezvoni.ui.TypeScale
import java.io.IOException
import kotlin.jvm.internal.Ref

// Sign-in (J14): by a code sent to the email, and by OAuth with PKCE and the nezvoni://oauth
// return.

/** The signed-out sign-in card: email, the consent, and the OAuth providers the server offers. */
internal fun MainActivity.signInCard(): LinearLayout = card().apply {
    tag = SIGN_IN_CARD_TAG
    addView(label("Вход", TypeScale.TITLE, medium = true))
    addView(label("Правила и доступ хранятся в аккаунте. Пароль не нужен: мы пришлём код на почту.", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    // The email is stored trimmed on every edit, so the card keeps what was typed across redraws.
    val email = field("Email", signInEmail, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        .apply { tag = SIGN_IN_EMAIL_TAG }
    email.afterChange { signInEmail = it.trim() }
    addView(email)
    addView(consentBox(signInConsent) { signInConsent = it })
    // Shown only while signInMessage is set; startEmailSignIn and a successful OAuth start reset
    // it.
    signInMessage?.let { addView(label(it, TypeScale.SECONDARY, Palette.BLOCK).apply { tag = SIGN_IN_MESSAGE_TAG }) }
    // An empty email makes the button do nothing. Consent is not checked here, only by the code
    // dialog's sign-in button.
    addView(button("Получить код") { if (signInEmail.isNotEmpty()) startEmailSignIn(signInEmail) })
    oauthProviders.forEach { provider ->
        addView(button(provider.buttonLabel, primary = false) { startOAuthSignIn(provider) })
    }
}

/** The consent box with the documents it refers to; ticking it is required to sign in. */
internal fun MainActivity.consentBox(checked: Boolean, onChange: (Boolean) -> Unit): LinearLayout {
    // The three document URLs are built from the build's site base URL.
    val links = SiteDocumentLinks(BuildConfig.SITE_BASE_URL)
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(CheckBox(this@consentBox).apply {
            tag = CONSENT_BOX_TAG
            text = "Согласен на обработку персональных данных и принимаю пользовательское соглашение"
            setTextColor(Palette.TEXT)
            textSize = TypeScale.SECONDARY
            isChecked = checked
            // Every change is reported to onChange; the callers in this file use it to update
            // signInConsent.
            setOnCheckedChangeListener { _, value -> onChange(value) }
        })
        listOf(
            "Согласие на обработку данных" to links.consent,
            "Политика конфиденциальности" to links.privacyPolicy,
            "Пользовательское соглашение" to links.userAgreement,
        ).forEach { (title, url) -> addView(documentLink(title, url)) }
    }
}

internal fun MainActivity.documentLink(title: String, url: String): TextView =
    label(title, TypeScale.SECONDARY, Palette.ACCENT_TEXT).apply {
        setPadding(0, dp(Space.XXS), 0, dp(Space.XXS))
        isClickable = true
        setOnClickListener { startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

/** Loads the providers the server offers, for the signed-out card's buttons. */
internal fun MainActivity.loadOAuthProviders() {
    // The work returns its own Result, so onResult receives a nested one. getOrElse flattens it,
    // so a thrown error and a failed request both reach OAuthProvider.visible as a failure.
    runInBackground(
        work = { runCatching { repository.apiClient().getOAuthProviders().map { it.id } } },
        onResult = { result ->
            oauthProviders = OAuthProvider.visible(result.getOrElse { Result.failure(it) })
            render()
        },
    )
}

/** Asks the server for a code and opens the code dialog. */
internal fun MainActivity.startEmailSignIn(email: String) {
    // The old error is cleared before the request, so the next redraw shows only the new outcome.
    signInMessage = null
    runInBackground(
        work = { repository.apiClient().startAuth(email) },
        onResult = { result ->
            result.onSuccess { showCodeDialog(email, it) }
                .onFailure { signInMessage = signInErrorText(it); render() }
        },
    )
}

private fun MainActivity.showCodeDialog(email: String, start: AuthStartResponse) {
    // The consent version is fixed when the dialog opens and is sent with every code check from
    // it.
    val consentVersion = AccountConsentPolicy.CURRENT_VERSION
    // Kept in Ref boxes so a resend can replace the request id and the resend deadline that the
    // submit path, the text watcher and the tick read later.
    val requestId = Ref.ObjectRef<String>().apply { element = start.requestId }
    // The deadline uses SystemClock.uptimeMillis, which wall-clock changes don't move. For
    // example, resendAfterSeconds 60 gives now plus 60 000 ms.
    val resendAvailableAt = Ref.LongRef().apply { element = SystemClock.uptimeMillis() + start.resendAfterSeconds * 1_000L }
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(Space.M), dp(Space.XS), dp(Space.M), 0)
    }
    layout.addView(label("Код отправлен на $email", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    val hint = label("", TypeScale.SECONDARY, Palette.TEXT).apply { tag = CODE_HINT_TAG }
    // The hint gets text only when the server returns devHintCode; otherwise it is given null.
    hint.showMessage(start.devHintCode?.let { "Код для проверки: $it" })
    layout.addView(hint)
    val codeInput = field("Код из письма", type = InputType.TYPE_CLASS_NUMBER).apply {
        tag = CODE_INPUT_TAG
        // The length filter caps the typed code at the server's codeLength.
        filters = arrayOf(InputFilter.LengthFilter(start.codeLength))
    }
    layout.addView(codeInput)
    val message = errorText().apply { tag = CODE_MESSAGE_TAG }
    // The positive and neutral buttons get null listeners here and their real listeners after
    // show(). A builder listener would dismiss the dialog on click, and getButton returns null
    // until the dialog is shown.
    val dialog = AlertDialog.Builder(this, R.style.AppDialog)
        .setTitle("Вход по email")
        .setView(ScrollView(this).apply { addView(layout) })
        .setPositiveButton("Войти", null)
        .setNeutralButton(authCodeResendLabel(start.resendAfterSeconds.toLong()), null)
        .setNegativeButton("Отмена", null)
        .create()
    // Added after create() so the callback can reach the dialog's sign-in button. The safe call
    // covers a tick before the dialog is shown.
    layout.addView(consentBox(signInConsent) { checked ->
        signInConsent = checked
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = checked
    })
    layout.addView(message)
    dialog.show()
    val signIn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    // Sign-in starts enabled only if consent is already ticked.
    signIn.isEnabled = signInConsent
    signIn.setOnClickListener { submitCodeFromDialog(codeInput, this, email, requestId, dialog, consentVersion) }
    // The watcher gets the code length, the sign-in button and the same arguments the button
    // passes to submitCodeFromDialog.
    codeInput.addTextChangedListener(CodeVerificationTextWatcher(start.codeLength, signIn, codeInput, this, email, requestId, dialog, consentVersion))
    val tick = ResendTickRunnable(this, dialog, resendAvailableAt)
    // Resend is disabled at once so it can't be pressed twice; the tick runs again after success
    // and failure alike.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { resend ->
        resend.isEnabled = false
        runInBackground(
            work = { repository.apiClient().startAuth(email) },
            onResult = { result ->
                result.onSuccess { again ->
                    requestId.element = again.requestId
                    hint.showMessage(again.devHintCode?.let { "Код для проверки: $it" })
                    message.showMessage(null)
                    resendAvailableAt.element = SystemClock.uptimeMillis() + again.resendAfterSeconds * 1_000L
                }.onFailure { message.showMessage(signInErrorText(it)) }
                tick.run()
            },
        )
    }
    tick.run()
}

/**
 * Delegates to the activity companion's resend label for the given seconds.
 */
private fun authCodeResendLabel(seconds: Long) = MainActivity.authCodeResendLabel(seconds)

/** Starts an OAuth sign-in: PKCE pair, the pending state, and the authorize page in the browser. */
internal fun MainActivity.startOAuthSignIn(provider: OAuthProvider) {
    // Without consent no OAuth request is made, and the message says why.
    if (!signInConsent) {
        signInMessage = "Отметьте согласие, чтобы войти"
        render()
        return
    }
    // The verifier stays in the pending sign-in on the device; only its challenge is sent to the
    // server.
    val verifier = OAuthPkce.newVerifier()
    val pending = OAuthPendingSignIn(provider, verifier, AccountConsentPolicy.CURRENT_VERSION, System.currentTimeMillis())
    // The pending sign-in is saved before the authorize URL is requested, so it already exists
    // when the return arrives.
    runInBackground(
        work = {
            repository.saveOAuthPendingSignIn(pending)
            repository.apiClient().startOAuth(provider.id, OAuthPkce.challenge(verifier)).authorizeUrl
        },
        onResult = { result ->
            val url = result.getOrNull()
            if (url != null && OAuthPkce.canOpenAuthorizeUrl(url) && startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
                signInMessage = null
            } else {
                repository.clearOAuthPendingSignIn()
                signInMessage = OAuthError.PROVIDER_ERROR.message
            }
            render()
        },
    )
}

/** Handles a nezvoni://oauth return: exchanges its ticket, or says why sign-in failed. */
internal fun MainActivity.handleOAuthReturn(uri: Uri): Boolean {
    // Returns false for any other scheme or host, and true for every OAuth return whatever happens
    // next.
    if (!OAuthReturnParser.isOAuthReturn(uri.scheme, uri.host)) return false
    val now = System.currentTimeMillis()
    val returned = OAuthReturnParser.parse { name -> uri.getQueryParameter(name) }
    // resolve checks the returned values against the pending sign-in, loaded at the same instant
    // now.
    val action = OAuthReturnAction.resolve(returned, repository.loadOAuthPendingSignIn(now), now)
    // The account tab is shown before the outcome is known.
    landOn(MainActivity.Tab.ACCOUNT)
    when (action) {
        is OAuthReturnAction.Fail -> oauthFailed(action.error)
        is OAuthReturnAction.Exchange -> runInBackground(
            work = {
                val token = repository.apiClient()
                    .exchangeOAuthTicket(action.ticket, action.pending.codeVerifier, action.pending.consentVersion)
                    .sessionToken ?: throw IOException("no_session_token")
                repository.clearOAuthPendingSignIn()
                finishSignIn(email = null, token = token)
            },
            onResult = { result ->
                val error = result.exceptionOrNull()
                if (error == null) {
                    signedIn()
                } else {
                    // HTTP failures pass their status code and body to forExchangeFailure; any
                    // other error passes nulls.
                    oauthFailed(
                        if (error is NeZvoniHttpException) {
                            OAuthError.forExchangeFailure(error.statusCode, error.responseText)
                        } else {
                            OAuthError.forExchangeFailure(null, null)
                        },
                    )
                }
            },
        )
    }
    return true
}

private fun MainActivity.oauthFailed(error: OAuthError) {
    // Every failure drops the pending sign-in, so a later return can't complete it.
    repository.clearOAuthPendingSignIn()
    signInMessage = error.message
    render()
}

/**
 * Checks the typed code with the server; success saves the session and runs the post-sign-in
 * steps, a refusal stays in the dialog.
 */
fun submitCodeFromDialog(
    codeInput: EditText,
    activity: MainActivity,
    email: String,
    requestId: Ref.ObjectRef<String>,
    dialog: AlertDialog,
    consentVersion: String,
) {
    val signIn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    // The message line is found by its tag in the dialog's view tree.
    val message = dialog.window?.decorView?.findViewWithTag<TextView>(CODE_MESSAGE_TAG)
    val code = codeInput.text.toString().trim()
    // An empty or whitespace-only code sends nothing.
    if (code.isEmpty()) return
    // Disabled while the request runs. requestId.element is read inside the work, so the latest
    // resend's id is the one sent.
    signIn?.isEnabled = false
    activity.runInBackground(
        work = {
            val token = activity.repository.apiClient().verifyAuth(email, code, requestId.element, consentVersion).sessionToken
                ?: throw IOException("no_session_token")
            activity.finishSignIn(email, token)
        },
        onResult = { result ->
            val error = result.exceptionOrNull()
            if (error == null) {
                // The dialog closes before the post-sign-in updates run.
                dialog.dismiss()
                activity.signedIn()
            } else {
                message?.showMessage(activity.signInErrorText(error))
                // After a refusal the button is enabled again only if consent is still ticked.
                signIn?.isEnabled = activity.signInConsent
            }
        },
    )
}

/**
 * After the server gave a session: saves it, reads /me, the entitlement and the rules, keeps the
 * periodic refresh and redraws the notification. Runs on the worker thread.
 */
internal fun MainActivity.finishSignIn(email: String?, token: String) {
    // The session is saved first. An OAuth sign-in passes no email, so an empty one is stored.
    repository.saveAuthSession(email.orEmpty(), token)
    val client = repository.apiClient()
    // Each follow-up is wrapped in runCatching, so one failed read neither stops the next ones nor
    // undoes the sign-in.
    runCatching { repository.saveRemoteMe(client.getMe()) }
    runCatching { repository.syncEntitlement(client) }
    runCatching { repository.syncRulesFromCloud(client) }
    // The periodic refresh is set up from whatever entitlement is stored after the sync attempt.
    EntitlementRefreshScheduler.ensurePeriodic(this, repository.loadEntitlement())
    StatusNotificationManager.show(this)
}

private fun MainActivity.signedIn() {
    // Both messages are cleared before entitlement and rules are reported changed and billing is
    // loaded.
    signInMessage = null
    accessMessage = null
    onDataChanged(UiDataMutation.ENTITLEMENT_CHANGED)
    onDataChanged(UiDataMutation.RULES_CHANGED)
    loadBilling()
}

/** The server's refusal in words, or the network failure. */
internal fun MainActivity.signInErrorText(error: Throwable): String = when (error) {
    is NeZvoniHttpException ->
        "Сервер не принял вход: ${SessionExpiryPolicy.errorCode(error.responseText) ?: "HTTP ${error.statusCode}"}"
    else -> "Нет связи с сервером. Проверьте интернет"
}

/**
 * View tags for the sign-in card and the code dialog; submitCodeFromDialog finds the message line
 * by CODE_MESSAGE_TAG.
 */
internal const val SIGN_IN_CARD_TAG = "sign-in"
internal const val SIGN_IN_EMAIL_TAG = "sign-in-email"
internal const val SIGN_IN_MESSAGE_TAG = "sign-in-message"
internal const val CONSENT_BOX_TAG = "consent-box"
internal const val CODE_INPUT_TAG = "code-input"
internal const val CODE_HINT_TAG = "code-hint"
internal const val CODE_MESSAGE_TAG = "code-message"
