package com.selviLix.android.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.KycData
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

// The KYC requests read the user's token, cancel any running job, build the multipart
// request where needed and run the network call on the lifecycle scope.
class BoltManager(private val lifecycleOwner: LifecycleOwner) : LifecycleObserver, BoltScanCallback,
    BleManagerCallback {

    private val repository = BoltRepositoryV3(lifecycleOwner.lifecycle)

    /**
     * One job is shared by all three KYC calls, so starting any of them cancels whichever one is
     * still active, whatever its kind.
     */
    private var job: Job? = null

    private var boltUser: BoltUser? = null

    @UiThread
    fun submitChargerKyc(
        boltUser: BoltUser,
        productId: String,
        type: String,
        productImages: ArrayList<File>,
        supportImages: ArrayList<File>,
        miscsImages: ArrayList<File>
    ) {
        val prefs = boltUser.context.getSharedPreferences(
            "userPrefs", Context.MODE_PRIVATE
        )
        val userToken = prefs.getString("user_token_key", null)

        // With no stored user token the call returns silently, before the cancel below, so any
        // earlier job keeps running and no handler is called.
        if (userToken == null) {
            return
        }
        // Cancelling also stops the earlier job's handlers from running. Its withContext(Main)
        // throws on a cancelled coroutine, so a cancelled request reaches neither the result nor
        // the error handler.
        job?.let {
            if (it.isActive)
                it.cancel()
        }
        this.boltUser = boltUser

        // Create a MultipartBody builder for your request
        val requestBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        // Add other parameters

        requestBodyBuilder.addFormDataPart("productId", productId)
        requestBodyBuilder.addFormDataPart("type", type)
        // Empty lists add no file parts. The form then carries only productId and type.
        var count = productImages.size
        if (count > 0) {
            for (i in 0 until count) {
                // Every file is labelled image/jpeg whatever its extension. The file body is read
                // when the request is written, so the files must still exist when the job runs.
                requestBodyBuilder.addFormDataPart(
                    "product",
                    productImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), productImages[i])
                )
            }
        }
        count = supportImages.size
        if (count > 0) {
            for (i in 0 until count) {
                // Support file names get their index prepended, e.g. index 0 of "front.jpg"
                // becomes "support0front.jpg". Product files keep their own names.
                requestBodyBuilder.addFormDataPart(
                    "support",
                    "support$i" + supportImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), supportImages[i])
                )

            }
        }
        count = miscsImages.size
        if (count > 0) {
            for (i in 0 until count) {
                // The field is "misc" but the file-name prefix is "miscs", e.g. "miscs1a.jpg".
                requestBodyBuilder.addFormDataPart(
                    "misc",
                    "miscs$i" + miscsImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), miscsImages[i])
                )
            }
        }


        // Build the multipart request

        val requestBody = requestBodyBuilder.build()

        // The repository call runs on IO and the handler is switched back to Main. The job belongs
        // to lifecycleScope, so it is cancelled when the owner's lifecycle is destroyed.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // userToken is captured before launch, while apiToken is read from boltUser inside
                // the job.
                val response = repository.submitChargerKyc(boltUser.apiToken, userToken, requestBody)
                withContext(Dispatchers.Main) {
                    submitResultHandler(response)
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    submitErrorHandler()
                }
            }
        }
    }

    private fun submitErrorHandler() {

    }

    private fun submitResultHandler(response: String) {

    }

    /**
     * Builds the same form as submitChargerKyc, with the same part names, but sends it through
     * repository.updateChargerKyc.
     */
    @UiThread
    fun updateChargerKyc(
        boltUser: BoltUser,
        productId: String,
        type: String,
        productImages: ArrayList<File>, supportImages: ArrayList<File>,
        miscsImages: ArrayList<File>
    ) {
        val prefs: SharedPreferences = boltUser.context.getSharedPreferences(
            "userPrefs",
            Context.MODE_PRIVATE
        )
        val userToken: String? = prefs.getString("user_token_key", null)
        if (userToken == null) {
            // No user token available
            return
        }

        job?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        this.boltUser = boltUser

        // Create a MultipartBody builder for your request
        val requestBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM);

        // Add other parameters
        requestBodyBuilder.addFormDataPart("productId", productId)
        requestBodyBuilder.addFormDataPart("type", type)
        var count = productImages.size
        if (count > 0) {
            for (i in 0 until count) {
                requestBodyBuilder.addFormDataPart(
                    "product",
                    productImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), productImages[i])
                )
            }
        }
        count = supportImages.size
        if (count > 0) {
            for (i in 0 until count) {
                requestBodyBuilder.addFormDataPart(
                    "support",
                    "support$i" + supportImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), supportImages[i])
                );

            }
        }
        count = miscsImages.size
        if (count > 0) {
            for (i in 0 until count) {
                requestBodyBuilder.addFormDataPart(
                    "misc",
                    "miscs$i" + miscsImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), miscsImages[i])
                );
            }
        }


        // Build the multipart request
        val requestBody = requestBodyBuilder.build()

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = repository.updateChargerKyc(boltUser.apiToken, userToken, requestBody)
                withContext(Dispatchers.Main) {
                    kycUpdatedLambda(response)
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    kycUpdateFailedLambda()
                }
            }
        }
    }

    private fun kycUpdateFailedLambda() {

    }

    private fun kycUpdatedLambda(response: String) {

    }

    /**
     * Unlike submit and update, this does not store boltUser on the manager.
     */
    @UiThread
    fun getChargerKyc(boltUser: BoltUser, productId: String) {
        val prefs: SharedPreferences = boltUser.context.getSharedPreferences(
            "userPrefs",
            Context.MODE_PRIVATE
        )
        val userToken: String? = prefs.getString("user_token_key", null)
        if (userToken == null) {
            // No user token available
            return
        }

        job?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Only BoltException goes to fetchErrorHandler. Any other exception type is not
                // caught in this block.
                val response = repository.getChargerKyc(boltUser.apiToken, userToken, productId)
                withContext(Dispatchers.Main) {
                    fetchResultHandler(response)
                }
            } catch (ex: BoltException) {
                withContext(Dispatchers.Main) {
                    fetchErrorHandler(ex)
                }
            }
        }
    }

    private fun fetchErrorHandler(ex: BoltException) {

    }

    private fun fetchResultHandler(response: KycData?) {
    }

}
