/*
 * Binds MainActivity.today to one activity as a () -> String supplier.
 */
package com.elritro.nezvoni

internal class TrustedDialogTodayReference(val receiver: MainActivity) : (() -> String) {
    override fun invoke(): String = receiver.today()
}
