/*
 * Formats the current instant as text, tells whether the active network uses Wi-Fi, cellular or
 * Ethernet, and starts or stops three periodic WorkManager jobs. Each start helper requires a
 * connected network, passes the API token as input data and enqueues under a unique name from
 * Constants. The matching stop helper cancels by that same name.
 */
package com.selviLix.android.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.selviLix.android.worker.EndBookingsWorker
import com.selviLix.android.worker.UploadChargerLogsWorker
import com.selviLix.android.worker.UploadEventLogsWorker
import org.joda.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Joda's Instant.toString gives an ISO-8601 UTC timestamp. Any exception is printed and becomes
 * null, so callers must handle a null result.
 */
fun getCurrentTime(): String? {
    return try {
        val now = Instant.now()
        now.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * This only checks the transport type, not whether the network reaches the internet. Any other
 * transport returns false.
 */
fun isOnline(context: Context): Boolean {
    val connMgr =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // On API 23 and above, activeNetwork and NetworkCapabilities are used. Older versions fall
    // back to the NetworkInfo type check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connMgr.activeNetwork ?: return false
        val capabilities =
            connMgr.getNetworkCapabilities(activeNetwork) ?: return false
        // The infix or evaluates all three checks, and any single true makes the result true.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) or
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) or
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } else {
        val activeNetwork = connMgr.activeNetworkInfo ?: return false
        return when (activeNetwork.type) {
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_ETHERNET,
            -> true
            else -> false
        }
    }
}

// uploading worker manager helpers
fun startUploadLogsWorker(context: Context, apiToken: String) {

    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    val data = Data.Builder()
        .put(WORK_MANAGER_KEY_API_TOKEN, apiToken)
        .build()

    // 15 minutes is the shortest interval WorkManager accepts for periodic work.
    val uploadWorkRequest =
        PeriodicWorkRequestBuilder<UploadChargerLogsWorker>(15, TimeUnit.MINUTES)
            .setInputData(data)
            .setConstraints(constraints)
            .build()

    // add the uploadWorkRequest to the workManager.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        UPLOAD_CHARGER_LOGS_WORKER_MANAGER,
        ExistingPeriodicWorkPolicy.REPLACE,
        uploadWorkRequest
    )
}

/**
 * This cancels by unique name only, so it stops just the charger log job. When nothing is queued
 * under that name it does nothing.
 */
fun stopUploadLogsWorker(context: Context) {
    // stop the workManager
    WorkManager.getInstance(context).cancelUniqueWork(UPLOAD_CHARGER_LOGS_WORKER_MANAGER)
}

fun startEndBookingsWorker(context: Context, apiToken: String) {

    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    val data = Data.Builder()
        .put(WORK_MANAGER_KEY_API_TOKEN, apiToken)
        .build()

    // Same setup as startUploadLogsWorker, but it runs EndBookingsWorker under its own unique
    // name.
    val uploadWorkRequest = PeriodicWorkRequestBuilder<EndBookingsWorker>(15, TimeUnit.MINUTES)
        .setInputData(data)
        .setConstraints(constraints)
        .build()

    // add the uploadWorkRequest to the workManager.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        END_BOOKING_WORKER_MANAGER,
        ExistingPeriodicWorkPolicy.REPLACE,
        uploadWorkRequest
    )
}

fun stopEndBookingsWorker(context: Context) {
    // stop the workManager
    WorkManager.getInstance(context).cancelUniqueWork(END_BOOKING_WORKER_MANAGER)
}

/**
 * Its own unique name lets this job run alongside the charger log job rather than replacing it.
 */
fun startUploadEventLogsWorker(context: Context, apiToken: String) {

    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    val data = Data.Builder()
        .put(WORK_MANAGER_KEY_API_TOKEN, apiToken)
        .build()

    val uploadWorkRequest = PeriodicWorkRequestBuilder<UploadEventLogsWorker>(15, TimeUnit.MINUTES)
        .setInputData(data)
        .setConstraints(constraints)
        .build()

    // REPLACE cancels any job already queued under this name, so calling start again swaps in the
    // new token and restarts the period.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER,
        ExistingPeriodicWorkPolicy.REPLACE,
        uploadWorkRequest
    )
}

/**
 * Only the event log job is cancelled; the other two jobs keep running.
 */
fun stopUploadEventLogsWorker(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork(UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER)
}
