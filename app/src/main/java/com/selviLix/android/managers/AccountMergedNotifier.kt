/*
 * Converts the merged account's user from the auth response and reports it through the callback's
 * onAccountMerged.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.AuthServiceResponseModal

internal suspend fun accountMergedNotifier(
    loginManager: LoginManager,
    authServiceResponseModal: AuthServiceResponseModal
) {
    loginManager.callback?.onAccountMerged(
        loginManager.toUser(authServiceResponseModal.data.user)
    )
}
