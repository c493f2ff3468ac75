/*
 * Submits the sign-in code from the verification dialog on its own once the typed code reaches the
 * expected length. Each qualifying edit hands the input, email, shared request-id holder, dialog
 * and consent version to submitCodeFromDialog. The request id is passed as a Ref holder, so the
 * submit call sees its current value. The two other callbacks do nothing.
 */
package com.elritro.nezvoni

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class CodeVerificationTextWatcher(
    val codeLength: Int,
    val signInButton: Button,
    val codeInput: EditText,
    val activity: MainActivity,
    val email: String,
    val requestId: Ref.ObjectRef<String>,
    val dialog: AlertDialog,
    val consentVersion: String
) : TextWatcher {
    override fun afterTextChanged(value: Editable?) {
        // The length must equal codeLength exactly and the sign-in button must be enabled. Shorter
        // input, or typing while the button is disabled, sends nothing.
        if (value != null && value.length == codeLength && signInButton.isEnabled) {
            submitCodeFromDialog(codeInput, activity, email, requestId, dialog, consentVersion)
        }
    }

    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
