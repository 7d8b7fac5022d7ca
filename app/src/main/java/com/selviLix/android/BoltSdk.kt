/*
 * Caches process-wide manager instances and stores the SDK credentials. Each getter creates its
 * manager on the first call and returns the cached one after that. initialize writes the user
 * token, app token and user id into the private "userPrefs" preferences. getAppToken, getUserId
 * and getBoltUser read those values back, so initialize must run before a user can be rebuilt.
 */
package com.selviLix.android

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.LifecycleOwner

import com.selviLix.android.managers.BoltManager
import com.selviLix.android.managers.BookingManager
import com.selviLix.android.managers.LoginManager
import com.selviLix.android.managers.MiscellaneousApisManager
import com.selviLix.android.managers.RegisterChargerManager
import com.selviLix.android.managers.WalletManager

object BoltSdk {

    /**
     * Each manager field stays null until its getter first runs. The fields reset by clearManagers
     * become null again.
     */
    private var bookingManager: BookingManager? = null
    private var loginManager: LoginManager? = null
    private var boltManager : BoltManager? = null

    private var registerChargerManager: RegisterChargerManager? = null
    private var walletManager: WalletManager? = null

    private var miscellaneousApisManager: MiscellaneousApisManager? =null





    /**
     * Later calls return the existing instance and ignore their lifecycleOwner argument, so the
     * manager stays tied to the owner passed on first use.
     */
    fun getBookingManager(lifecycleOwner: LifecycleOwner): BookingManager {
        if (bookingManager == null) {
            bookingManager = BookingManager(lifecycleOwner)
        }
        return bookingManager as BookingManager
    }

    fun getLoginManager(lifecycleOwner: LifecycleOwner): LoginManager {
        if (loginManager == null) {
            loginManager = LoginManager(lifecycleOwner)
        }
        return loginManager as LoginManager
    }

    fun getBoltManager(lifecycleOwner: LifecycleOwner) : BoltManager {
        if (boltManager == null) {
            boltManager = BoltManager(lifecycleOwner)
        }
        return boltManager as BoltManager
    }

    /**
     * Resets only the bolt, booking and login managers, so their next getter builds them with a
     * new LifecycleOwner. The register-charger, wallet and miscellaneous managers stay cached.
     */
    fun clearManagers() {
        if (boltManager != null){
            boltManager = null
        }
        if (bookingManager != null) {
            bookingManager = null
        }
        if (loginManager != null) {
            loginManager = null
        }
    }

    fun getRegisterChargerManager(lifecycleOwner: LifecycleOwner): RegisterChargerManager {
        if (registerChargerManager == null) {
            registerChargerManager = RegisterChargerManager(lifecycleOwner)
        }
        return registerChargerManager as RegisterChargerManager
    }

    fun getWalletManager(): WalletManager {
        if (walletManager == null) {
            // WalletManager is referenced as an object, so this caches that single instance rather
            // than constructing one, and no LifecycleOwner is involved.
            walletManager = WalletManager
        }
        return walletManager as WalletManager
    }

    fun getMiscellaneousApisManager(): MiscellaneousApisManager {
        if (miscellaneousApisManager == null) {
            miscellaneousApisManager = MiscellaneousApisManager
        }
        return miscellaneousApisManager as MiscellaneousApisManager
    }

    /**
     * Initializes the Bolt SDK with the provided user token.
     *
     * @param userApiToken The user's API token.
     */
    fun initialize(context: Context, userApiToken: String, appToken: String, userId: String? = null) {
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // Each value is written with its own edit and apply. Passing null for userId removes any
        // stored id, after which getBoltUser returns null.
        sharedPreferences.edit().putString("user_token_key",userApiToken).apply()
        sharedPreferences.edit().putString("appToken",appToken).apply()
        sharedPreferences.edit().putString("userId",userId).apply()
    }

    fun getUserId(context: Context): String? {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        return sharedPreferences.getString("userId",null)
    }
    fun getAppToken(context: Context): String? {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        return sharedPreferences.getString("appToken",null)
    }

    fun getBoltUser(context: Context) : BoltUser? {
        val appToken = getAppToken(context)
        val userId = getUserId(context)
        // Returns early only when both values are missing or empty. When just one is missing, the
        // let chain below yields null instead: a token "abc" with no stored id gives null.
        if (appToken.isNullOrEmpty() && userId.isNullOrEmpty()) {
            return null
        }

        // Both a stored app token and a stored user id are needed to build a user
        return getAppToken(context)?.let { token ->
            getUserId(context)?.let { id -> BoltUser.Builder(context, token, id) }
        }?.build()
    }
}
