/*
 * Runs a once-per-second countdown on the dialog's neutral (resend) button. Each tick reads the
 * shared availability time from a LongRef and compares it with SystemClock.uptimeMillis, so that
 * time must be on the uptime clock.
 */
package com.elritro.nezvoni

import android.app.AlertDialog
import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal class ResendTickRunnable(
    val activity: MainActivity,
    val dialog: AlertDialog,
    val resendAvailableAtMillis: Ref.LongRef
) : Runnable {
    override fun run() {
        // The countdown stops here for good once the activity is destroyed or the dialog is
        // closed.
        if (activity.destroyed || !dialog.isShowing) return
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.let { resendButton ->
            val remainingSeconds = MainActivity.authCodeResendRemainingSeconds(
                resendAvailableAtMillis.element,
                SystemClock.uptimeMillis()
            )
            resendButton.isEnabled = remainingSeconds == 0L
            resendButton.text = MainActivity.authCodeResendLabel(remainingSeconds)
            // The tick that reaches zero enables the button and posts nothing more.
            if (remainingSeconds > 0L) activity.mainHandler.postDelayed(this, 1_000L)
        }
    }
}
