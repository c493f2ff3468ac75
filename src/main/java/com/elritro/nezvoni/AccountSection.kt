package com.elritro.nezvoni

import android.widget.LinearLayout
import com.elritro.nezvoni.core.SessionExpiredText
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.TypeScale

// The account section (J15): sign-in while signed out; the account, its access and its settings
// while signed in.

internal fun MainActivity.renderAccount(container: LinearLayout) {
    val current = entitlement ?: return
    val now = System.currentTimeMillis()
    if (current.sessionToken.isNullOrBlank()) {
        container.addView(signInCard().apply {
            if (current.sessionExpired) addView(label(SessionExpiredText.ACCOUNT, TypeScale.SECONDARY, Palette.WARN), 1)
        })
        return
    }
    container.addView(label(current.email ?: "Аккаунт", TypeScale.TITLE, medium = true).apply { tag = ACCOUNT_EMAIL_TAG })
    container.addView(label("Вы вошли в аккаунт", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    container.addView(accessCard(current, now))
}

internal const val ACCOUNT_EMAIL_TAG = "account-email"
