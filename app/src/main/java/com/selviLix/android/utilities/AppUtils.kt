/*
 * Maps some package names onto one shared package name and checks installation through the
 * PackageManager.
 */
package com.selviLix.android.utilities

import android.content.Context
import android.content.pm.PackageManager

class AppUtils {

    companion object {

        /**
         * Any of the four listed names returns the shared package string, and every other name
         * comes back unchanged.
         */
        fun shouldUseRevOSPackage(packageName: String): String {
            return when (packageName) {
                "com.kabira.revos.android", "com.battre.revos.android", "com.revos.bolt.android", "com.kyte.revos.android" -> {
                    "com.revos.android"
                }
                else -> packageName
            }
        }

        /** Whether an app with this package name is installed. */
        fun isPackageInstalled(packageName: String, context: Context): Boolean {
            return try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching true means it is installed.
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
