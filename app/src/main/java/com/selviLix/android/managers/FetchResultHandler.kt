/*
 * Passes KYC data to the manager's callback; nothing happens when no callback is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.KycData

internal fun deliverKyc(manager: BoltManager, result: KycData) {
    manager.callback?.onKycAvailable(result)
}
