package com.elritro.nezvoni

import com.elritro.nezvoni.data.AppRepository

/**
 * Binds AppRepository.newId to the given receiver as a () -> String. A receiver that is not an
 * AppRepository fails on invoke.
 */
internal class SaveRuleTargetReference(val receiver: Any?) : (() -> String) {
    override fun invoke(): String {
        return (this.receiver as AppRepository).newId()
    }
}
