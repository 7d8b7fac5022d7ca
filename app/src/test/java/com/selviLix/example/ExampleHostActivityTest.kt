/*
 * Runs ExampleHostActivity under Robolectric and checks what its sign-in leaves behind: a started
 * BoltBannerActivity carrying BANNER_MILLIS, a finishing host, a saved user named Asha, and
 * preferences whose session resolves to user-asha in the shared BackEnd store.
 */
package com.selviLix.example

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.activities.BoltBannerActivity
import com.selviLix.android.managers.awaitMain
import com.selviLix.android.utilities.getUserFromPrefs
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: the host signs in against the stand-in, hands the SDK the session and opens the banner. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostActivityTest {

    @Test
    fun signsInHandsOverTheSessionAndOpensTheBanner() {
        val backEnd = BackEnd.shared()
        val context = ApplicationProvider.getApplicationContext<Application>()
        // setup() takes the activity through onCreate, so the sign-in starts here.
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()

        val banner = awaitMain { shadowOf(host).nextStartedActivity }
        assertEquals(BoltBannerActivity::class.java.name, banner.component!!.className)
        assertEquals(ExampleHostActivity.BANNER_MILLIS, banner.getIntExtra(BoltBannerActivity.BANNER_TIME_LIMIT, -1))
        assertTrue(host.isFinishing)
        assertEquals("Asha", getUserFromPrefs(context)!!.firstName)
        val prefs = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // The preference file and key are named literally here, so renaming them in the SDK breaks
        // this check.
        assertEquals("user-asha", backEnd.store.userOf(prefs.getString("user_token_key", null))!!.id)
        // "stub-app-token" equals ExampleHostActivity.APP_TOKEN.
        assertEquals("stub-app-token" to "user-asha", prefs.getString("appToken", null) to prefs.getString("userId", null))
    }
}
