/*
 * Holds one flag; enabled is fixed to false and never changes at runtime.
 */
package com.elritro.nezvoni

object UiMetricsConfig {
    val enabled: Boolean = false
}
