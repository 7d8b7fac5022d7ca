package com.selviLix.android.activities

import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.selviLix.android.BoltSdk
import com.selviLix.android.BoltUser
import com.selviLix.android.data.User
import com.selviLix.android.managers.LoginManager
import com.selviLix.android.managers.TestOwner
import com.selviLix.android.managers.awaitMain
import com.selviLix.android.utilities.PREF_KEY_USER_OBJ
import com.selviLix.android.utilities.USER_PREFERENCES
import com.selviLix.stubs.backend.BackEnd
import java.time.Instant

/**
 * Signs a seeded user in through LoginManager against the stand-in back end and hands the session
 * to the SDK, as the example host does.
 */
fun signIn002(idToken: String = "id-token-asha", buyUrl: String? = null): User {
    val context = ApplicationProvider.getApplicationContext<Application>()
    var signedIn: User? = null
    LoginManager(TestOwner()).run {
        setCallBack(object : LoginManager.Callback {
            override fun onLoginSuccessful(user: User) { signedIn = user }
        })
        login(BoltUser.Builder(context, "stub-app-token", "uid").setIdToken(idToken).setBuyChargerUrl(buyUrl).build())
    }
    val user = awaitMain { signedIn }
    context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(PREF_KEY_USER_OBJ, Gson().toJson(user)).apply()
    val session = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("user_token_key", null)!!
    BoltSdk.initialize(context, session, "stub-app-token", user.id)
    return user
}

/**
 * Test data: a booking in the stand-in's store from [start], [minutes] long, with its status as the
 * Java screens name it; the charger is held while one of its bookings is ACTIVE. Returns its id.
 */
fun BackEnd.addBooking(chargerId: String, userId: String, status: String, start: Instant, minutes: Int = 90,
                       amount: Double = 0.0): String {
    val id = store.newBooking(chargerId, userId, minutes)
    store.bookings[id]!!.apply {
        addProperty("bookingStatus", status)
        addProperty("bookingStart", start.toString())
        addProperty("bookingEnd", start.plusSeconds(minutes * 60L).toString())
        addProperty("amount", amount)
    }
    val held = store.bookings.values.any { it.get("chargerId").asString == chargerId && it.get("bookingStatus").asString == "ACTIVE" }
    store.charger(chargerId)!!.getAsJsonObject("charger").addProperty("chargerStatus", if (held) "BOOKED" else "AVAILABLE")
    return id
}

/** The texts of a list's rows, laid out on a large screen so that every row is bound. */
fun RecyclerView.rowTexts(): List<List<String>> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
    return (0 until childCount).map { texts(getChildAt(it)) }
}
