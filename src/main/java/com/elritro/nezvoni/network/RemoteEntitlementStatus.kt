/*
 * Fixes the five states that RemoteEntitlement.status can hold, with UNKNOWN as its own value.
 */
package com.elritro.nezvoni.network

enum class RemoteEntitlementStatus { ACTIVE, TRIAL, MANUAL, EXPIRED, UNKNOWN }
