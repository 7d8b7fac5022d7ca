/*
 * Reports a login exception to the callback's onError as its toString text.
 */
package com.selviLix.android.managers

internal suspend fun loginErrorNotifier(loginManager: LoginManager, exception: Exception) {
    loginManager.callback?.onError(exception.toString())
}
