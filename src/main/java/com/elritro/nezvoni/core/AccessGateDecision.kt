/*
 * Outcome of the access gate: run, ask for email sign-in, or show paywall.
 */
package com.elritro.nezvoni.core

enum class AccessGateDecision {
    Allow,
    RequireEmailLogin,
    Paywall
}
