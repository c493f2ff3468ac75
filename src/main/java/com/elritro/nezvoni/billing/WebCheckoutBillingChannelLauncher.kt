/*
 * Reports web checkout but keeps the default purchase, which always fails.
 */
package com.elritro.nezvoni.billing

internal object WebCheckoutBillingChannelLauncher : BillingChannelLauncher {
    override val action: BillingChannelAction = BillingChannelAction.WebCheckout
}
