/*
 * Forwards an OTP request failure's message, rather than its toString, to the callback's onError.
 */
package com.selviLix.android.managers

import com.selviLix.android.exception.BoltException

internal suspend fun otpErrorNotifier(loginManager: LoginManager, exception: BoltException) {
    loginManager.callback?.onError(exception.message)
}
