/*
 * Main button the status card offers: sign in, refresh or subscribe.
 */
package com.elritro.nezvoni.core

enum class AccessStatusPrimaryAction {
    SignIn,
    RefreshStatus,
    StartSubscription,
}
