package com.elritro.nezvoni

import com.elritro.nezvoni.data.AppRepository
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds AppRepository.newId to the given receiver as a () -> String. A receiver that is not an
 * AppRepository fails on invoke.
 */
private class SaveRuleTargetReference(receiver: Any?) : (() -> String),
    FunctionReferenceImpl(0, receiver, AppRepository::class.java, "newId", "newId()Ljava/lang/String;", 0) {
    override fun invoke(): String {
        return (this.receiver as AppRepository).newId()
    }
}
