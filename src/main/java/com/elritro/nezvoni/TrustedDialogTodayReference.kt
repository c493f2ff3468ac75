package com.elritro.nezvoni

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds MainActivity.today to the given activity as a () -> String.
 */
private class TrustedDialogTodayReference(receiver: Any?) : (() -> String),
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "today", "today()Ljava/lang/String;", 0) {
    override fun invoke(): String = (this.receiver as MainActivity).today()
}
