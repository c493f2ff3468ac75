package com.elritro.nezvoni

import com.elritro.nezvoni.data.AppRepository

/**
 * Binds AppRepository.newId to the given receiver as a () -> String.
 */
internal class SaveRuleTargetReference(val receiver: AppRepository) : (() -> String) {
    override fun invoke(): String {
        return receiver.newId()
    }
}
