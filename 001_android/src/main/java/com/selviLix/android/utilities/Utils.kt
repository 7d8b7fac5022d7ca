/*
 * Helpers for timestamps, connectivity checks and scheduling two periodic log-upload workers
 * through WorkManager. getCurrentTime formats the current Joda-Time instant as ISO-8601 text, or
 * returns null if that throws. isOnline asks ConnectivityManager about the active network, using
 * NetworkCapabilities on API 23+ and the older NetworkInfo type below that. Each start function
 * enqueues a 15-minute periodic job with the API token as input under a fixed unique name, and its
 * matching stop function cancels by that same name.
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
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.selviLix.android.worker.UploadChargerLogsWorker
import com.selviLix.android.worker.UploadEventLogsWorker
import java.util.concurrent.TimeUnit
import org.joda.time.Instant

/**
 * Callers must handle null, because any exception is printed and swallowed.
 */
fun getCurrentTime(): String? {
    return try {
        val instant = Instant.now()
        instant.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun isOnline(context : Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // With no active network, or no capabilities for it, the device counts as offline. A
        // matching transport only shows that a link exists, not that it reaches the internet.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    } else {
        // On pre-M devices, any network type other than Wi-Fi, mobile or Ethernet returns false.
        val activeNetwork = connectivityManager.activeNetworkInfo ?: return false

        return when (activeNetwork.type) {
            ConnectivityManager.TYPE_WIFI -> true
            ConnectivityManager.TYPE_MOBILE -> true
            ConnectivityManager.TYPE_ETHERNET -> true
            else -> false
        }
    }
}

fun startUploadLogsWorker(context: Context, apiToken: String) {
    val logsConstraint = Constraints.Builder().setRequiredNetworkType(
        NetworkType.CONNECTED
    ).build()
    val inputData = Data.Builder()
        .put(WORK_MANAGER_KEY_API_TOKEN, apiToken)
        .build()
    // Fifteen minutes is WorkManager's minimum periodic interval, so the job cannot run more often
    // than this.
    val chargerLogsWorkRequest = PeriodicWorkRequest.Builder(
        UploadChargerLogsWorker::class.java,
        15, TimeUnit.MINUTES
    )
        .setInputData(inputData)
        .setConstraints(logsConstraint)
        .build()
    // REPLACE cancels any job already under this name. Calling again with a new token therefore
    // swaps in a fresh request and restarts its schedule.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        UPLOAD_CHARGER_LOGS_WORKER_MANAGER,
        ExistingPeriodicWorkPolicy.REPLACE, chargerLogsWorkRequest
    )
}

fun startUploadEventLogsWorker(context: Context, apiToken: String) {
    val logsConstraint = Constraints.Builder().setRequiredNetworkType(
        NetworkType.CONNECTED
    ).build()
    val inputData = Data.Builder()
        .put(WORK_MANAGER_KEY_API_TOKEN, apiToken)
        .build()
    val chargerEventLogsWorkRequest = PeriodicWorkRequest.Builder(
        UploadEventLogsWorker::class.java,
        15, TimeUnit.MINUTES
    )
        .setInputData(inputData)
        .setConstraints(logsConstraint)
        .build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER,
        ExistingPeriodicWorkPolicy.REPLACE, chargerEventLogsWorkRequest
    )
}

fun stopUploadLogsWorker(context: Context) {
    // If no work exists under the name, cancelling has no effect.
    WorkManager.getInstance(context).cancelUniqueWork(UPLOAD_CHARGER_LOGS_WORKER_MANAGER)
}

fun stopUploadEventLogsWorker(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork(UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER)
}
