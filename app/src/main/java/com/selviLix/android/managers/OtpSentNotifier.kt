/*
 * Passes the OTP request's response string to the callback's onOTPSent.
 */
package com.selviLix.android.managers

internal suspend fun otpSentNotifier(loginManager: LoginManager, response: String) {
    loginManager.callback?.onOTPSent(response)
}
