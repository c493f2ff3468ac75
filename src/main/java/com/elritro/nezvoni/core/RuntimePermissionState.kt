/*
 * The grant and request history of one runtime permission.
 */
package com.elritro.nezvoni.core

data class RuntimePermissionState(
    val granted: Boolean,
    val requestedBefore: Boolean,
    val canShowRationale: Boolean,
)
