package com.selviLix.android.managers

import android.content.Context
import androidx.annotation.UiThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.AuthServiceResponseModal
import com.selviLix.android.data.User
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.utilities.AppUtils
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Runs registration, login, OTP, account merge and profile update requests and reports
 * the results through [Callback]. Running work is cancelled when the lifecycle owner is destroyed.
 */
class LoginManager(private val lifecycleOwner: LifecycleOwner) : LifecycleObserver {
    /**
     * Maps the API user data to the domain User model.
     */
    internal fun AuthServiceResponseModal.Data.User.toUser(): User {
        // The API field id becomes the user's id. All other fields keep their names.
        return User(
            id = id,
            firstName = firstName,
            lastName = lastName,
            email = email,
            phone = phone,
            address = address,
            permissions = permissions
        )
    }

    /**
     * Checks whether any required user detail is missing:
     * - First name
     * - Last name
     * - Email
     * - Phone number
     *
     * @return true if any required field is null or empty, false if all are present
     */
    internal fun AuthServiceResponseModal.Data.User.isMissingUserDetails(): Boolean =
        firstName.isNullOrEmpty() || lastName.isNullOrEmpty() || email.isNullOrEmpty() || phone.isNullOrEmpty()

    // The handler and router files call the two checks above with the user as an argument.
    @JvmName("toUserOf") internal fun toUser(user: AuthServiceResponseModal.Data.User) = user.toUser()
    @JvmName("isMissingUserDetailsOf") internal fun isMissingUserDetails(user: AuthServiceResponseModal.Data.User) = user.isMissingUserDetails()

    /**
     * Kotlin runs init blocks and property initializers in textual order, so this runs before job
     * and repository are assigned. addObserver must be called on the main thread. It replays only
     * the events up to the owner's current state and never ON_DESTROY, so onDestroy cannot see an
     * unset job here.
     */
    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * One slot is shared by all requests. Starting a new request cancels the previous one, so only
     * the latest result reaches the callback.
     */
    private var job: Job? = null
    private val repository = BoltRepositoryV3()

    /**
     * Interface for receiving authentication and user management events.
     * Implement this interface to handle various auth-related callbacks.
     *
     * Typical usage:
     * ```
     * loginManager.setCallBack(object : Callback {
     *     override fun onLoginSuccessful(user: User) { ... }
     *     override fun onError(message: String?) { ... }
     *     // Implement other callbacks as needed
     * })
     * ```
     */
    interface Callback {

        /**
         * Called when user authentication is successful and no profile update is needed.
         * @param user The authenticated user's information
         */
        fun onLoginSuccessful(user: User) {
            // Default implementation does nothing
        }

        /**
         * Called when a new user registration is successful.
         * @param user The newly registered user's information
         */
        fun onRegistrationSuccessful(user: User) {
            // Default implementation does nothing
        }

        /**
         * Called when user authentication is successful but additional user details need to be collected.
         * This occurs when required profile information is missing.
         * @param user The authenticated user whose profile needs completion
         */
        fun onProfileUpdateRequired(user: User) {
            // Default implementation does nothing
        }

        // Called when login throws. The message is the exception message, or empty if it had none.
        fun onLoginFailed(message: String) {
            // Default implementation does nothing
        }

        // Called when registration throws. The message is the exception message, or empty if it
        // had none.
        fun onRegistrationFailed(message: String) {
            // Default implementation does nothing
        }

        /**
         * Called when user profile update is successful.
         * @param user The updated user information
         */
        fun onUserUpdated(user: User) {
            // Default implementation does nothing
        }

        // OTP & Account Management Callbacks
        /**
         * Called when OTP is successfully sent to the user.
         * @param message Message returned by the service
         */
        fun onOTPSent(message: String) {
            // Default implementation does nothing
        }

        /**
         * Called when OTP verification is successful.
         * @param message Message returned by the service
         * @param verify Whether a phone number or an email was verified
         */
        fun onOTPVerified(message: String, verify: VERIFY) {
            // Default implementation does nothing
        }

        /**
         * Called when account merge is successful.
         * @param user The merged user's information
         */
        fun onAccountMerged(user: User) {
            // Default implementation does nothing
        }
        fun onMergeAccount(message: String) {
            // Default implementation does nothing
        }

        /**
         * Called when any error occurs during auth operations.
         * @param message Error message or null if no specific message
         */
        fun onError(message: String?) {
            // Default implementation does nothing
        }
    }

    // Callback reference for event notifications
    internal var callback: Callback? = null

    /**
     * Sets the callback to receive authentication events.
     * @param callback The callback implementation to handle auth events
     */
    fun setCallBack(callback: Callback) {
        // Only one callback is held, and setting a new one replaces the previous one. Results of
        // requests already running go to whichever callback is set when they finish.
        this.callback = callback
    }


    /**
     * Registers a new user with the provided details.
     * @param boltUser User object containing registration details
     */
    @UiThread
    fun register(boltUser: BoltUser) {
        val json = JsonObject().apply {
            addProperty("uid", boltUser.userId)
            addProperty("package", AppUtils.shouldUseRevOSPackage(boltUser.context.packageName))
            boltUser.phoneNumber?.let {
                // Null or blank values are left out of the request entirely, so the body never
                // carries an empty phone, email or name.
                if (it.isNotBlank()) addProperty("phone", it)
            }
            boltUser.email?.let {
                if (it.isNotBlank()) addProperty("email", it)
            }
            boltUser.firstName?.let {
                if (it.isNotBlank()) addProperty("firstName", it)
            }
            boltUser.lastName?.let {
                if (it.isNotBlank()) addProperty("lastName", it)
            }
        }

        val body = json.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())

        // This cancels an unfinished earlier request so its late result cannot overwrite the
        // stored token or reach the callback after this one.
        job?.takeIf { it.isActive }?.cancel()

        val userPrefs =
            boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // Each call creates a fresh scope that is not tied to the lifecycle. The only way to stop
        // the work is cancelling the job kept here.
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val responseModal = repository.registerWithRevos(boltUser, body)
                Timber.d("Token received")

                withContext(Dispatchers.Main) {
                    // The token is stored before any callback fires, so a callback that starts an
                    // OTP or merge request can already read it.
                    userPrefs.edit().putString("user_token_key", responseModal.data.token).apply()
                    val userData = responseModal.data.user
                    val user = userData.toUser()
                    // isMissingUserDetails is true when any of first name, last name, email or
                    // phone is null or empty, and that case takes the profile update path.
                    if (userData.isMissingUserDetails()) {
                        callback?.onProfileUpdateRequired(user)
                    } else {
                        callback?.onRegistrationSuccessful(user)
                    }
                }
            } catch (exception: Exception) {
                Timber.e(exception)
                withContext(Dispatchers.Main) {
                    // A null exception message becomes an empty string, because
                    // onRegistrationFailed takes a non-null String.
                    callback?.onRegistrationFailed(exception.message.orEmpty())
                }
            }
        }
    }

    /**
     * Attempts to log in a user with their credentials.
     * @param boltUser User object containing login details
     */
    @UiThread
    fun login(
        boltUser: BoltUser
    ) {


        val json = JsonObject().apply {
            // The Firebase token is the only field in the login body.
            addProperty("accessToken", boltUser.firebaseToken)
        }
        val body = json.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())


        job?.takeIf { it.isActive }?.cancel()

        val userPrefs =
            boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)

        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val responseModal = repository.loginWithRevos(boltUser, body)
                Timber.d("Token received")
                // The token is written from the IO thread here, before switching to Main. It is
                // still stored before the callback runs.
                userPrefs.edit().putString("user_token_key", responseModal.data.token).apply()
                withContext(Dispatchers.Main) {
                    val userData = responseModal.data.user
                    val user = userData.toUser()
                    if (userData.isMissingUserDetails()) {
                        callback?.onProfileUpdateRequired(user)
                    } else {
                        callback?.onLoginSuccessful(user)
                    }
                }
            } catch (exception: Exception) {
                Timber.e(exception)
                withContext(Dispatchers.Main) {
                    // A null exception message becomes an empty string, because onLoginFailed
                    // takes a non-null String.
                    callback?.onLoginFailed(exception.message.orEmpty())
                }
            }
        }
    }


    /**
     * This selects whether the value is sent under the phone key or the email key.
     */
    enum class VERIFY {
        PHONE, EMAIL,
    }

    /**
     * Initiates the OTP verification process by sending an OTP to the provided phone number or email.
     *
     * @param boltUser The user object containing context information
     * @param verify Enum indicating whether to use phone or email for verification
     * @param value Phone/Email identifier used for OTP delivery
     */
    @UiThread
    fun sendOtp(boltUser: BoltUser, verify: VERIFY, value: String?) {
        val body = JsonObject().apply {
            if (verify == VERIFY.PHONE) {
                addProperty("phone", value)
            } else {
                addProperty("email", value)
            }
        }
            .toString()
            .toRequestBody("application/json".toMediaTypeOrNull())

        job?.takeIf { it.isActive }?.cancel()

        val userPrefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // Without a stored token this returns silently, and no callback is invoked.
        val token = userPrefs.getString("user_token_key", null) ?: return

        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val responseModal = repository.sendOTP(boltUser, token, body)

                withContext(Dispatchers.Main) {
                    // The repository result is passed straight through as the message.
                    otpSentNotifier(this@LoginManager, responseModal)
                }
            } catch (exception: BoltException) {
                withContext(Dispatchers.Main) {
                    otpErrorNotifier(this@LoginManager, exception)
                }
            }
        }
    }

    /**
     * Resends the OTP to the provided phone number or email.
     *
     * @param boltUser The user object containing context information
     * @param verify Enum indicating whether to use phone or email for verification
     * @param value Phone/Email identifier used for OTP delivery
     */
    @UiThread
    fun resendOtp(boltUser: BoltUser, verify: VERIFY, value: String?) {
        val body = JsonObject().apply {
            if (verify == VERIFY.PHONE) {
                addProperty("phone", value)
            } else {
                addProperty("email", value)
            }
        }
            .toString()
            .toRequestBody("application/json".toMediaTypeOrNull())

        job?.takeIf { it.isActive }?.cancel()

        val userPrefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val token = userPrefs.getString("user_token_key", null) ?: return

        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val responseModal = repository.resendOTP(boltUser, token, body)

                withContext(Dispatchers.Main) {
                    resendOtpSentNotifier(this@LoginManager, responseModal)
                }
            } catch (exception: BoltException) {
                withContext(Dispatchers.Main) {
                    resendOtpErrorNotifier(this@LoginManager, exception)
                }
            }
        }
    }

    /**
     * Verifies the provided OTP for the given phone number or email.
     *
     * @param boltUser The user object containing context information
     * @param verify Enum indicating whether to use phone or email for verification
     * @param otpCode The OTP code received by the user
     * @param value Phone/Email identifier used for OTP delivery
     */
    @UiThread
    fun verifyOtp(boltUser: BoltUser, verify: VERIFY, otpCode: String, value: String?) {
        val body = JsonObject()
            .apply {
                addProperty("otp", otpCode)
                if (verify == VERIFY.PHONE) {
                    addProperty("phone", value)
                } else {
                    addProperty("email", value)
                }
            }
            .toString()
            .toRequestBody("application/json".toMediaTypeOrNull())

        job?.takeIf { it.isActive }?.cancel()

        val userPrefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val token = userPrefs.getString("user_token_key", null) ?: return

        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val responseModal = repository.verifyOTP(boltUser, token, body)

                withContext(Dispatchers.Main) {
                    // The verify value is echoed back so the receiver knows whether the phone or
                    // the email was confirmed.
                    LoginManagerOtpVerifiedHandler(this@LoginManager, responseModal, verify)()
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    callback?.onError(exception.message)
                }
            }
        }
    }

    /**
     * Merges the current user session with an existing registered user account
     * and stores the returned token.
     *
     * @param boltUser The user object containing context information
     * @param verify Enum indicating whether the value is a phone number or an email
     * @param value Phone/Email identifier of the account to merge with
     * @param firstName The user's first name
     * @param lastName The user's last name
     */
    @UiThread
    fun mergeAccount(
        boltUser: BoltUser,
        verify: VERIFY,
        value: String?,
        firstName: String?,
        lastName: String?
    ) {
        val body = JsonObject()
            .apply {
                addProperty("firstName", firstName)
                addProperty("lastName", lastName)
                if (verify == VERIFY.PHONE) {
                    addProperty("phone", value)
                } else {
                    addProperty("email", value)
                }
            }
            .toString()
            .toRequestBody("application/json".toMediaTypeOrNull())

        job?.takeIf { it.isActive }?.cancel()

        val userPrefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val token = userPrefs.getString("user_token_key", null) ?: return

        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val responseModal = repository.mergeAccount(boltUser, token, body)
                // The token returned for the merged account replaces the stored one before the
                // callback fires. Later requests then use the merged account.
                userPrefs.edit().putString("user_token_key", responseModal.data.token).apply()

                withContext(Dispatchers.Main) {
                    accountMergedNotifier(this@LoginManager, responseModal)
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    callback?.onError(exception.message)
                }
            }
        }
    }

    /**
     * Updates the current user's profile information.
     *
     * @param appToken The app token sent with the request
     * @param user User object containing updated details
     * @param context Android context for reading the stored login token
     */
    fun updateUser(appToken: String, user: User, context: Context) {
        // Every field is sent as given, including nulls. Unlike register, no blank filtering is
        // done.
        val body = JsonObject()
            .apply {
                addProperty("lastName", user.lastName)
                addProperty("firstName", user.firstName)
                addProperty("address", user.address)
                addProperty("phone", user.phone)
                addProperty("email", user.email)
            }
            .toString()
            .toRequestBody("application/json".toMediaTypeOrNull())

        val userPrefs = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val token = userPrefs.getString("user_token_key", null) ?: return

        // As with the other requests, an active job is cancelled before the reference is replaced.
        job?.takeIf { it.isActive }?.cancel()

        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val responseModal = repository.updateUser(appToken, token, body)

                withContext(Dispatchers.Main) {
                    // 200 reports the updated user, 409 asks the host to merge accounts.
                    LoginManagerAuthResponseHandler(responseModal, this@LoginManager)()
                }
            } catch (exception: Exception) {
                Timber.e(exception)
                withContext(Dispatchers.Main) {
                    LoginManagerAuthErrorHandler(this@LoginManager, exception)()
                }
            }
        }
    }

    /**
     * This cancels only the job currently held. The callback is not cleared.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Timber.d("onDestroy called")
        job?.takeIf { it.isActive }?.cancel()
    }

}
