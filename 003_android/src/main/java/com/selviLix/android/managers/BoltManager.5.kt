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
import com.selviLix.android.data.AdditionalInfo
import com.selviLix.android.data.BankInfo
import com.selviLix.android.data.ContactInfo
import com.selviLix.android.data.PaymentAccount
import com.selviLix.android.repository.MainRepository
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class BoltManager : LifecycleObserver, BoltScanCallback, BleManagerCallback {

    /**
     * Both lateinit fields must be assigned before any request method runs, or the first access
     * throws on the calling thread.
     */
    private lateinit var mainRepository: MainRepository
    private lateinit var lifecycleOwner: LifecycleOwner
    /**
     * Holds the latest request started by any method; replaced on every call.
     */
    private var job: Job? = null


    @UiThread
    fun getMySubscriptions(boltUser: BoltUser) {

        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // Without a stored user token the call returns at once and calls no notifier, success or
        // error.
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        // One job slot serves all four requests, so starting any of them cancels whichever is
        // still running, even a different operation. The cancelled call's notifier is then never
        // reached.
        if (job != null && job!!.isActive) {
            job?.cancel()
        }

        // Launched in the owner's lifecycle scope, so the request is cancelled once that owner is
        // destroyed.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = mainRepository.getActiveSubscription(boltUser.apiToken, userToken)
                // Notifiers are always invoked on the main thread, after the IO work finishes.
                withContext(Dispatchers.Main) {
                    SubscriptionsNotifier(response, this@BoltManager)
                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    SubscriptionsErrorNotifier(this@BoltManager, boltUser)
                }
            }
        }
    }


    @UiThread
    fun addPayment(
        boltUser: BoltUser,
        bankInfo: BankInfo,
        contactInfo: ContactInfo,
        additionalInfo: AdditionalInfo
    ) {

        val paymentObject = JsonObject()
        // The stage string sent here is the same resource the account list filters on. Accounts
        // stored under another stage are not listed back.
        paymentObject.addProperty("stage", boltUser.context.getString(R.string.cf_stage))
        paymentObject.addProperty("name", contactInfo.beneficiaryName)
        paymentObject.addProperty("phone", contactInfo.beneficiaryPhone)
        paymentObject.addProperty("email", contactInfo.beneficiaryEmail)
        paymentObject.addProperty("bankAccount", bankInfo.accountNumber)
        // The account holder is sent as the beneficiary name rather than a separate field.
        paymentObject.addProperty("accountHolder", contactInfo.beneficiaryName)
        paymentObject.addProperty("ifsc", bankInfo.ifsc)
        paymentObject.addProperty("address1", contactInfo.address1)
        paymentObject.addProperty("address2", contactInfo.address2)
        paymentObject.addProperty("city", contactInfo.city)
        paymentObject.addProperty("state", contactInfo.state)
        paymentObject.addProperty("pincode", contactInfo.pinCode)
        paymentObject.addProperty("bankName", bankInfo.bankName)
        paymentObject.addProperty("panNo", additionalInfo.pan)
        paymentObject.addProperty("aadharNo", additionalInfo.adhaar)
        paymentObject.addProperty("gstin", additionalInfo.gst)


        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        if (job != null && job!!.isActive) {
            job?.cancel()
        }


        // The body is serialized on the calling thread before launch, so later changes to the
        // input objects do not affect the request.
        val requestBody = paymentObject.toString().toRequestBody("application/json".toMediaType())

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = mainRepository.addPaymentAccount(boltUser.apiToken, userToken, requestBody)
                // Conversion runs inside the try, so a mapping failure is reported through the
                // add-error notifier with that exception.
                val paymentAccount = toPaymentAccount(response)
                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountAdded(this@BoltManager, paymentAccount)
                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountAddError(this@BoltManager, exception)
                }
            }
        }
    }


    @UiThread
    fun getPaymentAccounts(boltUser: BoltUser) {

        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        if (job != null && job!!.isActive) {
            job?.cancel()
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = mainRepository.getPaymentAccounts(
                    boltUser.apiToken, userToken, boltUser.context.getString(
                        R.string.cf_stage))
                // Keep only accounts that are not deleted and belong to the current stage
                val paymentAccounts = ArrayList<PaymentAccount>()
                for (paymentAccount in response) {
                    val status = paymentAccount.status
                    // Only the exact "DELETED" status is excluded, so a null or other status is
                    // kept. A null or blank stage is always dropped.
                    if (status != "DELETED") {
                        val stage = paymentAccount.stage
                        if (!stage.isNullOrBlank()) {
                            if (stage == boltUser.context.getString(R.string.cf_stage)) {
                                paymentAccounts.add(toPaymentAccount(paymentAccount))
                            }
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    PaymentAccountsNotifier(this@BoltManager, paymentAccounts)
                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    PaymentAccountsFailure(this@BoltManager, boltUser)
                }
            }
        }
    }


    @UiThread
    fun deletePaymentAccount(boltUser: BoltUser, accountId: String) {

        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        if (job != null && job!!.isActive) {
            job?.cancel()
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The delete response is not read, so success means only that no exception was
                // thrown.
                mainRepository.deletePaymentAccount(accountId, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountDeleted(this@BoltManager, boltUser)

                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountDeleteError(this@BoltManager, boltUser)
                }
            }

        }
    }

}
