/*
 * Saves the token from a registration response, then maps the response status to one registration,
 * profile update or error callback on the login manager. It returns that callback's result, or
 * null when no callback is set; toUser is then never evaluated.
 */
package com.selviLix.android.managers

import android.content.SharedPreferences
import com.selviLix.android.api.v3.data.AuthServiceResponseModal
import kotlin.jvm.internal.Ref

/**
 * The preferences are read from the holder's element at call time, so the token goes to whatever
 * instance it holds then.
 */
internal suspend fun registrationResponseRouter(
    sharedPreferences: Ref.ObjectRef<SharedPreferences>,
    authServiceResponseModal: AuthServiceResponseModal,
    loginManager: LoginManager
): Any? {
    // The token is written before the status is checked, so it is saved even when the status goes
    // to onError. apply() queues the write without waiting for it to finish.
    sharedPreferences.element.edit()
        .putString(
            "user_token_key",
            authServiceResponseModal.data.token
        )
        .apply()
    // For 200 and 206, isMissingUserDetails picks between onProfileUpdateRequired and
    // onRegistrationSuccessful. Status 201 always reports success, and anything else goes to
    // onError.
    return when (authServiceResponseModal.status) {
        200 -> {
            if (loginManager.isMissingUserDetails(authServiceResponseModal.data.user)) {
                loginManager.callback?.onProfileUpdateRequired(
                    loginManager.toUser(
                        authServiceResponseModal.data.user
                    )
                )
            } else {
                loginManager.callback?.onRegistrationSuccessful(
                    loginManager.toUser(
                        authServiceResponseModal.data.user
                    )
                )
            }
        }

        201 -> loginManager.callback?.onRegistrationSuccessful(
            loginManager.toUser(authServiceResponseModal.data.user)
        )

        206 -> if (loginManager.isMissingUserDetails(authServiceResponseModal.data.user)) {
            loginManager.callback?.onProfileUpdateRequired(
                loginManager.toUser(
                    authServiceResponseModal.data.user
                )
            )
        } else {
            loginManager.callback?.onRegistrationSuccessful(
                loginManager.toUser(
                    authServiceResponseModal.data.user
                )
            )
        }

        else -> loginManager.callback?.onError(authServiceResponseModal.message)
    }
}
