package com.selviLix.android.utilities

class AppUtils {

    companion object {

        /**
         * Maps the four listed package names to one shared name; any other name is returned
         * unchanged.
         */
        fun shouldUseRevOSPackage(packageName: String): String {
            return when (packageName) {
                "com.kabira.revos.android", "com.battre.revos.android", "com.revos.bolt.android", "com.kyte.revos.android" -> {
                    "com.revos.android"
                }
                else -> packageName
            }
        }
    }
}
