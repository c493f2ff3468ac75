/*
 * Reads block rules from the cloud or sends a rule list to it; both calls declare IOException and
 * return a CloudRulesResponse.
 */
package com.elritro.nezvoni.network

import com.elritro.nezvoni.core.BlockRule
import java.io.IOException

interface CloudRulesApi {
    @Throws(IOException::class)
    fun getRules(): CloudRulesResponse

    @Throws(IOException::class)
    fun syncRules(rules: List<BlockRule>): CloudRulesResponse
}
