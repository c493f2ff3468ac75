/*
 * The three routes by which a role request can be sent.
 */
package com.elritro.nezvoni.core

enum class RoleRequestRoute { SYSTEM_ROLE_REQUEST, LEGACY_APP_DIALOG, DEFAULT_APPS_SETTINGS }
