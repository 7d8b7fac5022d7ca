/*
 * Checks the profile tab of BoltMainActivity for the signed-in user's details and for the screen
 * each row opens. profile() builds the activity, moves its view pager to page 2 and returns the
 * profile fragment's view. The user is signed in first with signIn002, whose buy link decides
 * whether the buy row is shown. Each row click is followed by reading the next started activity,
 * so the rows are checked one at a time in map order.
 */
package com.selviLix.android.fragments

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.selviLix.android.R
import com.selviLix.android.activities.BoltBookingHistoryActivity
import com.selviLix.android.activities.BoltBuyChargerEcommerceActivity
import com.selviLix.android.activities.BoltCustomerSupportDetailsActivity
import com.selviLix.android.activities.BoltEarningsActivity
import com.selviLix.android.activities.BoltMainActivity
import com.selviLix.android.activities.BoltMyChargerActivity
import com.selviLix.android.activities.BoltPaymentAccountListActivity
import com.selviLix.android.activities.BoltSubscriptionsActivity
import com.selviLix.android.activities.signIn002
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile tab: the signed-in user and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class BoltProfileFragmentTest {

    private fun profile(): Pair<BoltMainActivity, View> {
        val main = Robolectric.buildActivity(BoltMainActivity::class.java).setup().get()
        // Page 2 of the view pager holds the profile; single fails if that fragment is missing or
        // attached twice.
        main.requireViewById<ViewPager>(R.id.bolt_main_view_pager).currentItem = 2
        val fragment = main.supportFragmentManager.fragments.single { it is BoltProfileFragment }
        return main to fragment.requireView()
    }

    private fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()

    @Test
    fun showsTheSignedInUserAndOpensEachOfItsScreens() {
        BackEnd.shared()
        signIn002(buyUrl = "https://shop.example/charger")
        val (main, view) = profile()

        // The expected name, e-mail and phone belong to the user signed in by signIn002's default
        // id token.
        assertEquals("Asha Rao", text(view, R.id.bolt_profile_name_text_view))
        assertEquals("asha@example.com", text(view, R.id.bolt_profile_email_text_view))
        assertEquals("+919800000001", text(view, R.id.bolt_profile_phone_text_view))
        mapOf(
            R.id.bolt_profile_booking_history_relative_layout to BoltBookingHistoryActivity::class.java,
            R.id.bolt_profile_my_chargers_relative_layout to BoltMyChargerActivity::class.java,
            R.id.bolt_profile_earnings_relative_layout to BoltEarningsActivity::class.java,
            R.id.bolt_profile_buy_charger_relative_layout to BoltBuyChargerEcommerceActivity::class.java,
            R.id.bolt_profile_payment_account_relative_layout to BoltPaymentAccountListActivity::class.java,
            R.id.bolt_profile_my_subscriptions_relative_layout to BoltSubscriptionsActivity::class.java,
            R.id.bolt_profile_customer_support_relative_layout to BoltCustomerSupportDetailsActivity::class.java
        ).forEach { (button, screen) ->
            view.requireViewById<View>(button).performClick()
            // Robolectric's nextStartedActivity removes the intent it returns, so each check sees
            // only the screen started by its own click.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun withoutABuyLinkTheBuyButtonIsHidden() {
        BackEnd.shared()
        signIn002()
        val (_, view) = profile()
        // signIn002 without buyUrl passes null, and the row is expected to be GONE, not merely
        // INVISIBLE.
        assertEquals(View.GONE, view.requireViewById<View>(R.id.bolt_profile_buy_charger_relative_layout).visibility)
    }
}
