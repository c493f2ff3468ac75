package com.elritro.nezvoni

/**
 * Binds MainActivity.today to the given activity as a () -> String.
 */
internal class TrustedDialogTodayReference(val receiver: Any?) : (() -> String) {
    override fun invoke(): String = (this.receiver as MainActivity).today()
}
