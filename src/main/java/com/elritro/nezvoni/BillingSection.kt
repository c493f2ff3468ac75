package com.elritro.nezvoni

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import com.elritro.nezvoni.billing.BillingChannelAction
import com.elritro.nezvoni.billing.BillingChannelLauncherFactory
import com.elritro.nezvoni.core.AutoRenewDisplay
import com.elritro.nezvoni.core.AutoRenewStatus
import com.elritro.nezvoni.core.BillingCheckoutUrlPolicy
import com.elritro.nezvoni.core.BillingPlanDisplay
import com.elritro.nezvoni.core.BillingReceiptReturnParser
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.network.BillingPlan
import com.elritro.nezvoni.network.BillingReceiptPayload
import com.elritro.nezvoni.network.NeZvoniApiJson
import com.elritro.nezvoni.network.NeZvoniHttpException
import com.elritro.nezvoni.notifications.StatusNotificationManager
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.TypeScale

// Subscription (J16): the plans and the web checkout, the return link with its receipt, and the
// auto-renew switch.

/** The return link the checkout sends the browser back to. */
internal const val BILLING_RETURN_URL = "nezvoni://billing"

internal fun MainActivity.renderSubscription(container: LinearLayout) {
    container.addView(card().apply {
        tag = SUBSCRIPTION_TAG
        addView(label("Подписка", TypeScale.TITLE, medium = true))
        billingMessage?.let { addView(label(it, TypeScale.SECONDARY, Palette.WARN).apply { tag = BILLING_MESSAGE_TAG }) }
        val plans = billingPlans
        when {
            plans == null && billingPlansFailed -> {
                addView(label("Не удалось загрузить тарифы. Проверьте интернет", TypeScale.SECONDARY, Palette.BLOCK))
                addView(button("Повторить", primary = false) { loadBilling() })
            }
            plans == null -> addView(label("Загружаем тарифы…", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
            else -> {
                val all = plans.map(::displayPlan)
                BillingPlanDisplay.ordered(plans, ::displayPlan).forEach { plan ->
                    addView(button(BillingPlanDisplay.buttonText(displayPlan(plan), all)) { startPurchase(plan) })
                }
                addView(label(BillingPlanDisplay.termsText(isStoreSubscription = false), TypeScale.CAPTION, Palette.TEXT_SECONDARY))
            }
        }
    })
    autoRenew?.let { status -> container.addView(autoRenewCard(status)) }
}

private fun displayPlan(plan: BillingPlan) = BillingPlanDisplay.Plan(plan.amountMinor, plan.currency, plan.periodMonths)

/** Loads the plans and the auto-renew state for the signed-in account. */
internal fun MainActivity.loadBilling() {
    billingPlansFailed = false
    runInBackground(
        work = {
            val client = repository.apiClient()
            runCatching { client.getBillingPlans().plans } to runCatching { client.getAutoRenew() }
        },
        onResult = { result ->
            result.getOrNull()?.let { (plans, renew) ->
                billingPlans = plans.getOrNull()
                billingPlansFailed = plans.isFailure
                renew.getOrNull()?.let { autoRenew = it }
            }
            render()
        },
    )
}

/** A plan button: the launcher the factory gives decides how the purchase runs. */
private fun MainActivity.startPurchase(plan: BillingPlan) {
    val launcher = BillingChannelLauncherFactory.create(this)
    when (launcher.action) {
        BillingChannelAction.WebCheckout -> runInBackground(
            work = { repository.apiClient().postBillingCheckout(plan.code, BILLING_RETURN_URL).checkoutUrl },
            onResult = { result ->
                val url = result.getOrNull()
                billingMessage = when {
                    url == null -> "Не удалось начать оплату. Проверьте интернет"
                    BillingCheckoutUrlPolicy.canOpen(url) && startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(url))) -> null
                    else -> "Не удалось открыть страницу оплаты"
                }
                render()
            },
        )
        BillingChannelAction.NativePurchase -> launcher.startPurchase(plan, entitlement?.email) { result ->
            result.onSuccess(::sendReceipt).onFailure {
                billingMessage = "Покупка не завершена"
                render()
            }
        }
        BillingChannelAction.Unavailable -> {
            billingMessage = launcher.unavailableMessage ?: "Оплата сейчас недоступна"
            render()
        }
    }
}

/** Handles the checkout's return link: its receipt goes to the server, then access is synced. */
internal fun MainActivity.handleBillingReturn(uri: Uri): Boolean {
    if (uri.scheme != Uri.parse(BILLING_RETURN_URL).scheme || uri.host != Uri.parse(BILLING_RETURN_URL).host) return false
    landOn(MainActivity.Tab.ACCOUNT)
    val draft = BillingReceiptReturnParser.parse { name -> uri.getQueryParameter(name) }
    if (draft == null) {
        billingMessage = "В ссылке возврата нет данных об оплате"
        render()
        return true
    }
    sendReceipt(
        BillingReceiptPayload(
            provider = draft.provider,
            productId = draft.productId,
            subscriptionId = draft.subscriptionId,
            purchaseId = draft.purchaseId,
            purchaseToken = draft.purchaseToken,
            idempotencyKey = draft.idempotencyKey,
        ),
    )
    return true
}

private fun MainActivity.sendReceipt(payload: BillingReceiptPayload) {
    runInBackground(
        work = {
            val response = repository.apiClient().postBillingReceipt(payload)
            runCatching { repository.syncEntitlement() }
            StatusNotificationManager.show(this)
            response
        },
        onResult = { result ->
            billingMessage = result.fold(
                onSuccess = { response ->
                    if (response.entitlementStatus == "active") {
                        "Оплата подтверждена, доступ включён"
                    } else {
                        "Оплата не подтверждена: ${response.status}"
                    }
                },
                onFailure = { "Не удалось проверить оплату. Проверьте интернет" },
            )
            onDataChanged(UiDataMutation.ENTITLEMENT_CHANGED)
        },
    )
}

private fun MainActivity.autoRenewCard(status: AutoRenewStatus): LinearLayout = card().apply {
    tag = AUTO_RENEW_TAG
    val subtitle = AutoRenewDisplay.subtitle(status, entitlement?.expiresAtMillis ?: 0L)
    addView(switchRow(AutoRenewDisplay.TITLE, subtitle, status.enabled) { enabled ->
        if (enabled) {
            AlertDialog.Builder(this@autoRenewCard, R.style.AppDialog)
                .setTitle(AutoRenewDisplay.CONFIRM_TITLE)
                .setMessage(AutoRenewDisplay.confirmationMessage(status))
                .setPositiveButton(AutoRenewDisplay.CONFIRM_ACTION) { _, _ -> setAutoRenew(true) }
                .setNegativeButton("Отмена") { _, _ -> render() }
                .setOnCancelListener { render() }
                .show()
        } else {
            setAutoRenew(false)
        }
    })
    autoRenewMessage?.takeIf { it != subtitle }?.let { addView(label(it, TypeScale.SECONDARY, Palette.BLOCK).apply { tag = AUTO_RENEW_MESSAGE_TAG }) }
}

private fun MainActivity.setAutoRenew(enabled: Boolean) {
    runInBackground(
        work = { repository.apiClient().setAutoRenew(enabled) },
        onResult = { result ->
            result.onSuccess { autoRenew = it }
            autoRenewMessage = when (val error = result.exceptionOrNull()) {
                null -> null
                is NeZvoniHttpException -> AutoRenewDisplay.reasonText(NeZvoniApiJson.autoRenewRefusalReason(error.responseText))
                else -> AutoRenewDisplay.SAVE_FAILED
            }
            render()
        },
    )
}

internal const val SUBSCRIPTION_TAG = "subscription"
internal const val BILLING_MESSAGE_TAG = "billing-message"
internal const val AUTO_RENEW_TAG = "auto-renew"
internal const val AUTO_RENEW_MESSAGE_TAG = "auto-renew-message"
