package com.selviLix.android

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.selviLix.android.data.User
import com.selviLix.android.utilities.PREF_KEY_USER_OBJ
import com.selviLix.android.utilities.USER_PREFERENCES
import com.selviLix.stubs.backend.BackEnd
import com.google.gson.Gson
import stubs.charger.StandInCharger.Companion.runFor

/** The app token the stand-in back end accepts. */
const val APP_TOKEN = "stub-app-token"

/**
 * Signs [userId] in as a host app does: a session on the stand-in back end handed to
 * BoltSdk.initialize, and the signed-in user kept where the SDK's screens read it
 * (getUserFromPrefs). Returns the user as the host builds it, with contact details, on [context]
 * (the screens the SDK opens are started from it). WorkManager runs as the test's.
 */
fun signIn(backEnd: BackEnd, userId: String, context: Context = ApplicationProvider.getApplicationContext<Application>()): BoltUser {
    val user = backEnd.store.users.first { it.id == userId }
    WorkManagerTestInitHelper.initializeTestWorkManager(context.applicationContext)
    BoltSdk.initialize(context, backEnd.store.startSession(user), APP_TOKEN, user.id)
    context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(PREF_KEY_USER_OBJ, Gson().toJson(User(user.id, user.firstName, user.lastName, user.email, user.phone)))
        .commit()
    return BoltUser.Builder(context, APP_TOKEN, user.id).setEmail(user.email).setPhoneNumber(user.phone)
        .setFirstName(user.firstName).setLastName(user.lastName).build()
}

/** Lets main-looper time pass (timers, the stand-in charger) until [arrived] gives a value, at most 10 s. */
fun <T> awaitRunning(arrived: () -> T?): T {
    val deadline = System.nanoTime() + 10_000_000_000L
    while (true) {
        runFor(100)
        arrived()?.let { return it }
        check(System.nanoTime() < deadline) { "nothing arrived within 10 s" }
    }
}
