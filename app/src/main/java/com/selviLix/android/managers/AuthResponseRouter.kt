/*
 * Maps a login response's status code to one callback on the login manager and returns that call's
 * result. The result is null when no callback is set, and toUser is then never evaluated.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.AuthServiceResponseModal

internal suspend fun authResponseRouter(
    authServiceResponseModal: AuthServiceResponseModal,
    loginManager: LoginManager
): Any? {
    return when (authServiceResponseModal.status) {
        200 -> loginManager.callback?.onLoginSuccessful(loginManager.toUser(authServiceResponseModal.data.user))
        201 -> loginManager.callback?.onLoginFailed(
            authServiceResponseModal.message
        )

        // Only 206 checks for missing user details before choosing profile update; 200 always
        // reports login success.
        206 -> if (loginManager.isMissingUserDetails(authServiceResponseModal.data.user)) {
            loginManager.callback?.onProfileUpdateRequired(loginManager.toUser(authServiceResponseModal.data.user))
        } else {
            loginManager.callback?.onLoginSuccessful(loginManager.toUser(authServiceResponseModal.data.user))
        }

        else -> loginManager.callback?.onError(authServiceResponseModal.message)
    }
}
