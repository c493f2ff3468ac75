/*
 * Answers whether a package is installed by asking PackageManager for its info, using the call
 * form that the running Android version supports.
 */
package com.elritro.nezvoni.data

import android.content.pm.PackageManager
import android.os.Build
import com.elritro.nezvoni.core.InstalledPackages

class AndroidInstalledPackages(
    private val packageManager: PackageManager,
) : InstalledPackages {
    /**
     * Finding any package info means the package is installed. NameNotFoundException means it is
     * not, and other exceptions propagate.
     */
    override fun isInstalled(packageName: String): Boolean {
        return try {
            // Android 13 and later take the PackageInfoFlags overload. Older versions only have
            // the deprecated int-flags call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
