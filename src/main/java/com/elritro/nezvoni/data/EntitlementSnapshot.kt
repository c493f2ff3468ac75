/*
 * Holds the result of an entitlement check and turns it into an access gate decision. Its status
 * is mapped to the matching AccessGateStatus. A null or blank token counts as no session. These
 * values and the caller's current time go to AccessGatePolicy.
 */
package com.elritro.nezvoni.data

import com.elritro.nezvoni.core.AccessGateDecision
import com.elritro.nezvoni.core.AccessGatePolicy
import com.elritro.nezvoni.core.AccessGateStatus

data class EntitlementSnapshot(
    val installationUuid: String,
    val email: String?,
    val sessionToken: String?,
    val status: EntitlementStatus,
    val checkedAtMillis: Long,
    val expiresAtMillis: Long,
    val manualAccess: Boolean,
    val sessionExpired: Boolean = false,
) {
    fun accessGateDecision(nowMillis: Long): AccessGateDecision = AccessGatePolicy.evaluate(
        hasSessionToken = !sessionToken.isNullOrBlank(),
        status = status.toAccessGateStatus(),
        checkedAtMillis = checkedAtMillis,
        expiresAtMillis = expiresAtMillis,
        manualAccess = manualAccess,
        nowMillis = nowMillis,
        sessionExpired = sessionExpired,
    )

    /**
     * Any decision other than Allow blocks protected features.
     */
    fun blocksProtectedFeatures(nowMillis: Long): Boolean = accessGateDecision(nowMillis) != AccessGateDecision.Allow

    /**
     * Gives the same answer as blocksProtectedFeatures.
     */
    fun explicitlyDisablesProtection(nowMillis: Long): Boolean = blocksProtectedFeatures(nowMillis)

    /**
     * The when covers every EntitlementStatus, so a new status will not compile until it is mapped
     * here.
     */
    private fun EntitlementStatus.toAccessGateStatus(): AccessGateStatus = when (this) {
        EntitlementStatus.UNKNOWN -> AccessGateStatus.UNKNOWN
        EntitlementStatus.ACTIVE -> AccessGateStatus.ACTIVE
        EntitlementStatus.TRIAL -> AccessGateStatus.TRIAL
        EntitlementStatus.MANUAL -> AccessGateStatus.MANUAL
        EntitlementStatus.EXPIRED -> AccessGateStatus.EXPIRED
        EntitlementStatus.DENIED -> AccessGateStatus.DENIED
    }
}
