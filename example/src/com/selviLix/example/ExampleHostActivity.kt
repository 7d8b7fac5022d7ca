package com.selviLix.example

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.selviLix.android.BoltSdk
import com.selviLix.android.BoltUser
import com.selviLix.android.activities.BoltBannerActivity
import com.selviLix.android.data.User
import com.selviLix.android.managers.LoginManager
import com.selviLix.android.utilities.PREF_KEY_USER_OBJ
import com.selviLix.android.utilities.PREF_KEY_USER_TOKEN
import com.selviLix.android.utilities.SHARED_PREF_USER
import com.selviLix.android.utilities.USER_PREFERENCES

/**
 * Example host app (not part of the SDK, the launcher of this build): signs its user in through
 * the SDK's LoginManager, saves the signed-in user where the SDK's screens read it, hands the
 * session to BoltSdk.initialize and opens the SDK's banner, which opens the main screen.
 * The app token and the identity provider's id token are the stand-in back end's seeded ones.
 */
class ExampleHostActivity : AppCompatActivity(), LoginManager.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Signing in…" })
        BoltSdk.getLoginManager(this).run {
            setCallBack(this@ExampleHostActivity)
            login(BoltUser.Builder(this@ExampleHostActivity, APP_TOKEN, USER_UID).setIdToken(ID_TOKEN).build())
        }
    }

    override fun onLoginSuccessful(user: User) {
        // Nothing in the SDK saves the user; its screens read it back with getUserFromPrefs.
        getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(PREF_KEY_USER_OBJ, Gson().toJson(user)).apply()
        val session = getSharedPreferences(SHARED_PREF_USER, Context.MODE_PRIVATE).getString(PREF_KEY_USER_TOKEN, null)!!
        BoltSdk.initialize(this, session, APP_TOKEN, user.id)
        startActivity(Intent(this, BoltBannerActivity::class.java).putExtra(BoltBannerActivity.BANNER_TIME_LIMIT, BANNER_MILLIS))
        finish()
    }

    override fun onLoginFailed(message: String) {
        setContentView(TextView(this).apply { text = "Sign-in failed: $message" })
    }

    companion object {
        const val APP_TOKEN = "stub-app-token"
        const val USER_UID = "uid-asha"
        const val ID_TOKEN = "id-token-asha"
        const val BANNER_MILLIS = 2000
    }
}
