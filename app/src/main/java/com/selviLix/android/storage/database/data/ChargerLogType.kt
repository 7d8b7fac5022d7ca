/*
 * Enumerates the two kinds of charger log, BOOKING and CHARGER.
 */
package com.selviLix.android.storage.database.data

enum class ChargerLogType {
    BOOKING, CHARGER
}
