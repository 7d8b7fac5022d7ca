/*
 * Reports an account merge exception through onError, using the exception's toString text.
 */
package com.selviLix.android.managers

internal suspend fun mergeErrorNotifier(loginManager: LoginManager, exception: Exception) {
    loginManager.callback?.onError(exception.toString())
}
