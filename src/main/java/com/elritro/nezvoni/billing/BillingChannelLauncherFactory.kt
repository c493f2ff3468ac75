/*
 * Always returns the web checkout launcher and ignores the context.
 */
package com.elritro.nezvoni.billing

import android.content.Context

object BillingChannelLauncherFactory {
    fun create(context: Context): BillingChannelLauncher =
        WebCheckoutBillingChannelLauncher
}
