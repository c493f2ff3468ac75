/*
 * Joins app name, version name and build code into one label, putting fixed fallback text in place
 * of a blank name or version.
 */
package com.elritro.nezvoni

object AppVersionFormatter {
    fun format(appName: String, versionName: String?, versionCode: Long?): String {
        val name = appName.trim().ifBlank { "Приложение" }
        val version = versionName?.trim().orEmpty().ifBlank { "без версии" }
        // A null, zero or negative code adds no build suffix.
        val build = versionCode?.takeIf { it > 0L }?.let { " · сборка $it" }.orEmpty()
        return "$name $version$build"
    }
}
