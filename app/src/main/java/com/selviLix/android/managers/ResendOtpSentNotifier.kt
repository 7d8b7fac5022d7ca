/*
 * Passes the resend response string to onOTPSent, the same callback as the first send.
 */
package com.selviLix.android.managers

internal suspend fun resendOtpSentNotifier(loginManager: LoginManager, response: String) {
    loginManager.callback?.onOTPSent(response)
}
