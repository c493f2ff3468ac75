/*
 * The next step to take for the runtime permissions.
 */
package com.elritro.nezvoni.core

enum class RuntimePermissionAction { REQUEST, OPEN_SETTINGS, NONE }
