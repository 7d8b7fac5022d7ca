/*
 * Checks that BoltSdk.initialize keeps the user id and app token it is given, and that getBoltUser
 * builds the user from them or returns null when no user id was passed.
 */
package com.selviLix.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BoltSdk keeps what the host hands to initialize and builds the user from it. */
@RunWith(RobolectricTestRunner::class)
class BoltSdkTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun initializeThenGetBoltUserGivesTheUserBack() {
        // The fourth argument is the user id, and getBoltUser reads it back together with the app
        // token.
        BoltSdk.initialize(context, "session-1", APP_TOKEN, "user-asha")
        val user = BoltSdk.getBoltUser(context)!!
        assertEquals("user-asha $APP_TOKEN", "${user.userId} ${user.apiToken}")
    }

    @Test
    fun getBoltUserIsNullWithoutTheUserId() {
        BoltSdk.initialize(context, "session-1", APP_TOKEN)
        assertNull(BoltSdk.getBoltUser(context))
    }
}
