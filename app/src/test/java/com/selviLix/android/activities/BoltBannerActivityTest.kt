/*
 * Drives the banner screen on Robolectric's paused main looper. With a BANNER_TIME_LIMIT extra it
 * must open the main screen and finish once that many milliseconds pass; without extras it
 * finishes at once.
 */
package com.selviLix.android.activities

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BoltBannerActivityTest {

    @Test
    fun opensTheMainScreenAfterItsDelay() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), BoltBannerActivity::class.java)
            .putExtra(BoltBannerActivity.BANNER_TIME_LIMIT, 3000)
        val banner = Robolectric.buildActivity(BoltBannerActivity::class.java, intent).setup().get()

        // At 2900 of the 3000 ms, one step short of the limit, nothing may have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(banner).nextStartedActivity)

        // The extra 100 ms reaches exactly 3000, where the delayed start must run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(BoltMainActivity::class.java.name, shadowOf(banner).nextStartedActivity.component!!.className)
        assertTrue(banner.isFinishing)
    }

    @Test
    fun withoutExtrasItFinishesAndOpensNothing() {
        // With no intent extras there is no delay to read, so setup alone must leave the screen
        // finishing.
        val banner = Robolectric.buildActivity(BoltBannerActivity::class.java).setup().get()
        assertTrue(banner.isFinishing)
        assertNull(shadowOf(banner).nextStartedActivity)
    }
}
