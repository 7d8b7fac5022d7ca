/*
 * Checks GenericMessageActivity, which is opened with extras for its text, status, show time and
 * button label. The tests cover which statuses show the animation and how the screen closes: by
 * itself after the given time, or only on a click when a button label is given.
 */
package com.selviLix.android.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GenericMessageActivityTest {

    /**
     * Builds and sets up the activity from an Intent with the given extras applied.
     */
    private fun open(extras: Intent.() -> Unit) = Robolectric.buildActivity(
        GenericMessageActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), GenericMessageActivity::class.java).apply(extras)
    ).setup().get()

    @Test
    fun eachStatusShowsItsTextAndAnimationOnlyForKnownStatuses() {
        // Statuses 0 to 3 show the animation, while -1 and 7 hide it. The text is shown in every
        // case.
        for ((status, shown) in listOf(-1 to false, 0 to true, 1 to true, 2 to true, 3 to true, 7 to false)) {
            val screen = open { putExtra("error_text_message", "Charger booked"); putExtra("error_status", status) }
            assertEquals("Charger booked", screen.findViewById<TextView>(R.id.generic_message_text_view)!!.text.toString())
            val animation = screen.findViewById<View>(R.id.generic_message_lottie_image_view)!!.visibility
            assertEquals("status $status", if (shown) View.VISIBLE else View.GONE, animation)
        }
    }

    @Test
    fun closesAfterItsTimeOrOnItsButton() {
        // With a 2000 ms show time, the screen is still open at 1900 ms and finishing at 2000 ms.
        val timed = open { putExtra("error_status", 0); putExtra("error_message_show_time", 2000) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertFalse(timed.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(timed.isFinishing)

        // With a button label and no show time, the screen stays open through 10 s and closes only
        // on the click.
        val withButton = open { putExtra("error_status", 2); putExtra("error_message_button_text_key", "Okay") }
        val button = withButton.findViewById<TextView>(R.id.generic_message_ok_button)!!
        assertEquals("Okay", button.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(withButton.isFinishing)
        button.performClick()
        assertTrue(withButton.isFinishing)
    }
}
