/*
 * Logs just the exception's message at error level through Timber.
 */
package com.selviLix.android.ui.activities

import timber.log.Timber

internal object ChargerExceptionLogger {
    fun runSuspend(exception: Exception) {
        Timber.e(exception.message)
    }
}
