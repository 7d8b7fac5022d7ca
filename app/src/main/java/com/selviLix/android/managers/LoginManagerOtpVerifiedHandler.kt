/*
 * Tells the manager's callback that an OTP was verified, passing the code and its VERIFY value
 * unchanged, and does nothing without a callback.
 */
package com.selviLix.android.managers

internal class LoginManagerOtpVerifiedHandler(
    private val manager: LoginManager,
    private val code: String,
    private val verify: LoginManager.VERIFY
) {

    suspend operator fun invoke() = manager.callback?.onOTPVerified(code, verify)
}
