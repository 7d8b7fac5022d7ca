/*
 * Stores one map entry as a timestamped charger log through the activity's repository, with the
 * key and value turned into text. Any exception is printed and swallowed.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.utilities.getCurrentTime

internal suspend fun saveChargerLog(activity: ChargerControlActivity, message: Map.Entry<*, *>) {
    try {
        val chargerLog = ChargerLog()
        // A null key or value becomes the text "null".
        chargerLog.logKey = "${message.key}"
        chargerLog.logValue = "${message.value}"
        chargerLog.timeStamp = getCurrentTime()

        activity.repository.insertChargerLogs(
            activity.applicationContext, chargerLog
        )
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
}
