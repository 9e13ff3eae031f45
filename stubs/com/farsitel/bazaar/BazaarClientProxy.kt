/*
 * Stand-in for the store's sign-in and cloud storage SDK, which no registry here serves: only the
 * members this game calls. It checks whether the store app's package is installed.
 */
package com.farsitel.bazaar

import android.content.Context
import android.content.pm.PackageManager

object BazaarClientProxy {
    const val STORE_PACKAGE = "com.farsitel.bazaar"

    fun isBazaarInstalledOnDevice(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(STORE_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
