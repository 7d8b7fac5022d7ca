/*
 * Writes only the exception's message, without its stack trace, to the Timber error log.
 */
package com.selviLix.android.managers

import timber.log.Timber

internal class ExceptionLogger(
    private val exception: Exception
) {
    suspend fun runSuspend() {
        Timber.e(exception.message)
    }
}
