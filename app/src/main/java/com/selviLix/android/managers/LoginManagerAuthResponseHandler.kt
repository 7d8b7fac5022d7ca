/*
 * Maps an auth service response status to exactly one callback on the login manager: user update,
 * account merge or error.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.AuthServiceResponseModal

internal class LoginManagerAuthResponseHandler(
    private val response: AuthServiceResponseModal,
    private val manager: LoginManager
) {

    suspend operator fun invoke() = when(response.status) {
        // HTTP OK
        200 -> {
            // Only this branch reads response.data, converting its user through manager.toUser
            // before notifying.
            manager.callback?.onUserUpdated(manager.toUser(response.data.user))
        }
        // HTTP Conflict: the account has to be merged
        409 -> {
            manager.callback?.onMergeAccount(response.message)
        }
        else -> {
            // Any other status, such as 401 or 500, reports the server's message as an error.
            manager.callback?.onError(response.message)
        }
    }
}
