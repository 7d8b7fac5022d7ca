/*
 * Passes an authentication exception's message, possibly null, to the manager's callback as an
 * error.
 */
package com.selviLix.android.managers

internal class LoginManagerAuthErrorHandler(
    private val manager: LoginManager,
    private val exception: Exception
) {

    suspend operator fun invoke() = manager.callback?.onError(exception.message)
}
