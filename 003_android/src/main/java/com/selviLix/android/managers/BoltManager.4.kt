package com.selviLix.android.managers

import android.content.Context
import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.data.ChargerBooking
import com.selviLix.android.data.Earning
import com.selviLix.android.data.EarningInternal
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.repository.MainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Work runs in lifecycleOwner's lifecycleScope, so pending fetches are cancelled when the owner is
 * destroyed.
 */
class BoltManager(
    private val lifecycleOwner: LifecycleOwner,
    private val repository: BoltRepositoryV3        // repo instance
) : LifecycleObserver,
    BoltScanCallback,
    BleManagerCallback {

    /**
     * One job is shared by all four fetches, so starting any fetch cancels whichever one is still
     * running and only the latest request reports back.
     */
    private var job: Job? = null
    private val mainRepository: MainRepository =
        MainRepository(NetworkClient.api, OtherNetworkClient.apiService)

    /**
     * The callback is read when each result is delivered on Main, so a result is dropped if the
     * callback is null by then.
     */
    var callback: Callback? = null

    fun getChargerDetails(chargerId: String, boltUser: BoltUser) {
        // The token is reread from the private prefs on every call, so a logout takes effect on
        // the next request.
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        if (authToken == null) {
            callback?.onError(boltUser.context.getString(R.string.no_user_login))
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // A cancelled fetch also lands in the catch, but withContext on a cancelled job
                // throws at once, so no error reaches the callback.
                try {
                    val networkCharger = repository.getChargerById(
                        authToken = authToken,
                        chargerId = chargerId,
                        boltUser = boltUser
                    )

                    val boltCharger =
                        boltChargerNetworkMapper(networkCharger)

                    // Switch back to Main thread to notify the caller
                    withContext(Dispatchers.Main) {
                        // The single charger is wrapped in a list so that one callback serves both
                        // this call and getMyChargers.
                        callback?.onUserChargersFetched(listOf(boltCharger))
                    }
                }catch (boltException: BoltException){
                    withContext(Dispatchers.Main) {
                        callback?.onError(boltException.errorMessage)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // Falls back to the localized string when the exception has no message.
                        callback?.onError(
                            e.message ?: boltUser.context.getString(R.string.fetch_chargers_failed)
                        )
                    }
                }
            }
        }
    }

    @UiThread
    fun getEarnings(boltUser: BoltUser) {
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        // Unlike getChargerDetails, a missing token returns without calling the callback, so the
        // caller gets no response at all.
        if (authToken == null) {
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // A null chargerId asks for earnings across all of the user's chargers rather
                    // than a single one.
                    val earnings : List<EarningInternal> = repository.getEarnings(boltUser.apiToken, authToken = authToken, chargerId = null)
                    val requiredEarningModel = mutableListOf<Earning>()
                    earnings.forEach {
                        requiredEarningModel.add(
                            toEarning(it)
                        )
                    }
                    // Switch back to Main thread to notify the caller
                    withContext(Dispatchers.Main) {
                        callback?.onEarningsFetched(requiredEarningModel)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback?.onError(
                            "charger/user earnings fetch Failed"
                        )
                    }
                    Timber.d(e)
                }
            }
        }
    }

    @UiThread
    fun getChargerBookings(boltUser: BoltUser, chargerId: String?) {
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        if (authToken == null) {
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // This uses the same earnings endpoint as getEarnings, mapped to bookings; a
                    // null chargerId asks for the user's bookings across all chargers.
                    val earnings : List<EarningInternal> = repository.getEarnings(boltUser.apiToken, authToken = authToken, chargerId = chargerId)
                    val requiredEarningModel = mutableListOf<ChargerBooking>()
                    earnings.forEach {
                        requiredEarningModel.add(
                            requireBooking(it)
                        )
                    }
                    // Switch back to Main thread to notify the caller
                    withContext(Dispatchers.Main) {
                        callback?.onChargerBookingsFetched(requiredEarningModel)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback?.onError(
                            "charger/user earnings fetch Failed"
                        )
                    }
                    Timber.d(e)
                }
            }
        }
    }

    @UiThread
    fun getMyChargers(boltUser: BoltUser) {
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        if (authToken == null) {
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val earnings = repository.getMyChargers(boltUser.apiToken, authToken = authToken)
                    withContext(Dispatchers.Main) {
                        callback?.onUserChargersFetched(
                            earnings
                        )
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback?.onError("charger/my chargers fetch Failed")
                    }
                }
            }
        }
    }
}
