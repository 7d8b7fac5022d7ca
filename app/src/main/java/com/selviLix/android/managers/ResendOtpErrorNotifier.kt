/*
 * Forwards a resend-OTP failure's message to onError, matching the first-send OTP error path.
 */
package com.selviLix.android.managers

import com.selviLix.android.exception.BoltException

internal suspend fun resendOtpErrorNotifier(loginManager: LoginManager, exception: BoltException) {
    loginManager.callback?.onError(exception.message)
}
