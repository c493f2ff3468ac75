/*
 * Answers whether a package with the given name is installed.
 */
package com.elritro.nezvoni.core

interface InstalledPackages {
    fun isInstalled(packageName: String): Boolean
}
