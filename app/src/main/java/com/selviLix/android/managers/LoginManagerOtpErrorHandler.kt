/*
 * Reports an OTP failure to the manager's callback using the exception's toString, so its class
 * name comes first.
 */
package com.selviLix.android.managers

internal class LoginManagerOtpErrorHandler(
    private val manager: LoginManager,
    private val exception: Exception
) {

    suspend operator fun invoke() = manager.callback?.onError(exception.toString())
}
