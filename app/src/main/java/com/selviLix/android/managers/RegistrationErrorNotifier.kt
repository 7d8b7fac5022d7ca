/*
 * Reports a registration exception through onRegistrationFailed, not onError, using its toString
 * text.
 */
package com.selviLix.android.managers

internal suspend fun registrationErrorNotifier(loginManager: LoginManager, exception: Exception) {
    loginManager.callback?.onRegistrationFailed(exception.toString())
}
