/*
 * Visual severity of the status card: active, warning or blocked.
 */
package com.elritro.nezvoni.core

enum class AccessStatusTone {
    Active,
    Warning,
    Blocked,
}
