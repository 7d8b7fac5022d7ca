package com.selviLix.android.managers

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.android.api.v3.data.BoltChargersOnMap
import com.selviLix.android.api.v3.data.KycData
import com.selviLix.android.api.v3.data.NearestChargersListOnMap
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.data.ChargerBooking
import com.selviLix.android.data.Earning
import com.selviLix.android.data.PaymentAccount
import com.selviLix.android.data.Subscription
import com.selviLix.android.repository.BoltRepositoryV3
import kotlinx.coroutines.Job

class BoltManager(private val repository: BoltRepositoryV3) : LifecycleObserver, BoltScanCallback,
    BleManagerCallback {
    private var job: Job? = null

    /**
     * Runs only after this manager is registered as an observer of a lifecycle, when that owner is
     * destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // A null job makes this false, so nothing is cancelled before any work has started.
        if (job?.isActive == true) {
            job?.cancel()
        }
        // This runs whether or not a job existed or was still active, so the scan and connection
        // teardown never depends on job state.
        stopScanAndDisconnect()
    }

    fun savePlacesKey(context:Context,key:String){
        repository.savePlacesKey(context, key)
    }

    fun getPlacesKey(context:Context):String?{
        return repository.getPlacesKey(context)
    }

    /**
     * Every method has an empty default body, so implementers override only the events they
     * handle.
     */
    interface OtaCallback {
        fun onChargerFound() {}
        fun onOtaUpdateStarted() {}
        fun onOtaUpdateInProgress(progress: Float) {}
        fun onOtaUpdateSuccessful() {}
        fun onOtaUpdateFailed(errorMessages: String) {}

        fun onDownloadStarted() {}
        fun onDownloadInProgress() {}
        fun onDownCompleted() {}

        fun onError(status: String) {}
    }

    /**
     * Empty defaults here too; unhandled results and errors are silently dropped.
     */
    interface Callback {
        fun onChargersAvailable(chargers: List<BoltChargersOnMap>) {}
        fun onNearestChargersListAvailable(nearestChargersList:List<NearestChargersListOnMap>){}
        fun onMyChargersAvailable(chargers: List<BoltCharger>) {}
        fun onError(status: String) {}

        fun onPaymentAccountsAvailable(paymentAccounts: List<PaymentAccount>) {}
        fun onPaymentAccountDeleted(message: String) {}
        fun onPaymentAccountAdded(paymentAccount: PaymentAccount) {}

        fun onChargerById(boltCharger: BoltCharger) {}
        fun onChargerUpdated(boltCharger: BoltCharger) {}

        fun onEarningsAvailable(earning: List<Earning>) {}

        fun onChargerBookingsAvailable(bookings: List<ChargerBooking>) {}

        fun onSubscriptionAvailable(subscription: List<Subscription>) {}
        fun onSyncStarted() {}
        fun onSyncInProgress() {}
        fun onSyncCompleted() {}
        fun onSyncFailed(message: String) {}
        fun onKycSubmitted(message: String) {}
        fun onKycUpdated(message: String) {}

        fun onKycAvailable(kycData: KycData) {}
        fun onKeyAvailable(key: String) {}
        fun onChargerFound(chargerId: String, bleName: String, status: String) {}
        fun onChargerPing(message: String) {}

        /**
         * The sharing list may be null as well as empty.
         */
        fun onChargerShared(
            message: String,
            sharings: List<BoltCharger.Charger.Sharing>?
        ) {
        }

    }
}
