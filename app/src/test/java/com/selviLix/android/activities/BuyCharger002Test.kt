/*
 * Robolectric tests for buying a charger: the shop links, placing an order and paying for it, the
 * past-orders list, and the Wi-Fi help screen. Each test takes BackEnd.shared() and signs in, and
 * most then build screens directly from intents. orderScreen sets up the device first: it grants
 * the location permission when asked, installs a UPI app package, enables GPS with a recent fix,
 * and waits until the model name has loaded. Payment results come from EasyUpiPayment.answerPaid,
 * which a test sets before it places an order and the @After method resets. message() reads the
 * text carried by the next started activity.
 */
package com.selviLix.android.activities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.R
import com.selviLix.android.fragments.BoltProfileFragment
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.json
import com.shreyaspatil.easyupipayment.EasyUpiPayment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Buying a charger: the shop links from the profile, the charger order and its payment, past orders, Wi-Fi help. */
@RunWith(RobolectricTestRunner::class)
class BuyCharger002Test {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun unpaid() { EasyUpiPayment.answerPaid = false }

    /**
     * This reads the text the next started activity carries under the message key. The order
     * screen starts that activity after async work, so callers first wait on
     * peekNextStartedActivity.
     */
    private fun Activity.message() = shadowOf(this).nextStartedActivity.getStringExtra("error_text_message")

    @Test
    fun theProfilesBuyButtonOpensTheShopScreenWhoseButtonsOpenTheShopLinks() {
        BackEnd.shared()
        signIn002(buyUrl = "https://shop.example/charger")
        // The profile fragment is hosted in a bare FragmentActivity. commitNow attaches it
        // synchronously, so requireView works on the very next line.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val profile = BoltProfileFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, profile).commitNow()
        profile.requireView().requireViewById<View>(R.id.bolt_profile_buy_charger_relative_layout).performClick()
        // This is the intent the profile's buy row started; it is used as-is to build the shop
        // screen.
        val opened = shadowOf(host).nextStartedActivity
        host.supportFragmentManager.beginTransaction().remove(profile).commitNow()

        val shop = Robolectric.buildActivity(BoltBuyChargerEcommerceActivity::class.java, opened).setup().get()
        // Each shop button's click starts a VIEW intent. Its action and URL are collected in the
        // same order as the button ids.
        val links = listOf(R.id.buy_charger_ecom_amazon_button, R.id.buy_charger_ecom_flipkart_button).map {
            shop.requireViewById<View>(it).performClick()
            shadowOf(shop).nextStartedActivity.let { sent -> sent.action to sent.dataString }
        }
        assertEquals(listOf(Intent.ACTION_VIEW to "https://www.amazon.in/dp/B09N3P6FWK",
            Intent.ACTION_VIEW to "https://www.flipkart.com/ev-charging-smart-plug/p/itm0000000000000"), links)
    }

    /** The order screen with the models loaded, the map at the device's last place and PhonePe installed. */
    private fun orderScreen(located: Boolean = true): BoltBuyChargerActivity {
        signIn002()
        // Without this grant, the order must still go through;
        // aPaidOrderIsPlacedWithoutTheDevicesLocation covers that case.
        if (located) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.phonepe.app" })
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current time and placed at the coordinates that the order's
        // orderLocation is later expected to carry.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.9716; longitude = 77.5946; time = System.currentTimeMillis()
        })
        val screen = Robolectric.buildActivity(BoltBuyChargerActivity::class.java, Intent(app, BoltBuyChargerActivity::class.java)).setup().get()
        val model = screen.requireViewById<TextView>(R.id.bolt_buy_charger_model_details_name_text_view)
        // This waits until the model name is filled in, which means the models have arrived from
        // the back end.
        awaitMain { model.text.toString().takeIf { it.isNotEmpty() } }
        return screen
    }

    private fun BoltBuyChargerActivity.fillIn() {
        // The order needs both phone and address; an earlier test shows that leaving them out is
        // refused.
        requireViewById<EditText>(R.id.bolt_buy_charger_phone_edit_text).setText("9876543210")
        requireViewById<EditText>(R.id.bolt_buy_charger_address_edit_text).setText("12 MG Road, Bengaluru")
    }

    @Test
    fun aPaidOrderIsPlacedWithTheBackEndAndShowsInPastOrders() {
        val backEnd = BackEnd.shared()
        val screen = orderScreen()
        assertEquals("Bolt 3.3", screen.requireViewById<TextView>(R.id.bolt_buy_charger_model_details_name_text_view).text.toString())
        // Eleven presses up and one press down leave a quantity of 9, as the stored order shows.
        // The cost is 27000, which is 3000 a unit.
        repeat(11) { screen.requireViewById<View>(R.id.bolt_buy_charger_plus_button).performClick() }
        screen.requireViewById<View>(R.id.bolt_buy_charger_minus_button).performClick()
        assertEquals("27000", screen.requireViewById<TextView>(R.id.bolt_buy_charger_cost_text_view).text.toString())
        screen.fillIn()
        // The payment is set to answer paid before the order is placed.
        EasyUpiPayment.answerPaid = true
        screen.requireViewById<View>(R.id.bolt_buy_charger_place_order_button).performClick()

        // singleOrNull stays null until exactly one order is stored, so the wait also fails the
        // test if a second order appears.
        val order = awaitMain { backEnd.store.orders.singleOrNull() }
        assertEquals(9, order.getAsJsonArray("components")[0].asJsonObject.get("quantity").asInt)
        // The order's location combines the typed address with the simulated GPS coordinates.
        assertEquals(json("address" to "12 MG Road, Bengaluru", "latitude" to 12.9716, "longitude" to 77.5946), order.get("orderLocation"))
        // The remarks start with the phone number, then the total, each followed by the <RD>
        // separator.
        assertTrue(order.get("remarks").asString.startsWith("9876543210<RD>27000<RD>"))
        // The test first waits for the screen to start its next activity, then requires that
        // activity's message to be the success text.
        assertEquals(app.getString(R.string.success), awaitMain { shadowOf(screen).peekNextStartedActivity() }.let { screen.message() })
        assertTrue(screen.isFinishing)

        // The past-orders screen is built on its own. It loads from the back end, so the new order
        // shows without going through the order screen again.
        val past = Robolectric.buildActivity(BoltPastOrdersActivity::class.java, Intent(app, BoltPastOrdersActivity::class.java)).setup().get()
        val list = past.requireViewById<RecyclerView>(R.id.bolt_past_order_list_recycler_view)
        val row = awaitMain { list.takeIf { it.adapter != null }?.rowTexts()?.singleOrNull() }
        // The row must contain the order's number, its quantity of 9, the PLACED status and the
        // typed address.
        assertTrue(row.containsAll(listOf(order.get("number").asString, "9", "PLACED", "12 MG Road, Bengaluru")))
    }

    @Test
    fun aPaidOrderIsPlacedWithoutTheDevicesLocation() {
        val backEnd = BackEnd.shared()
        val screen = orderScreen(located = false)
        screen.fillIn()
        EasyUpiPayment.answerPaid = true
        screen.requireViewById<View>(R.id.bolt_buy_charger_place_order_button).performClick()
        // With no location permission, the order still stores the typed address; the coordinates
        // are not checked.
        assertEquals("12 MG Road, Bengaluru", awaitMain { backEnd.store.orders.singleOrNull() }.get("orderLocation").asJsonObject.get("address").asString)
    }

    @Test
    fun withoutPhoneAndAddressOrUnpaidNoOrderIsPlacedAndTheUserIsTold() {
        val backEnd = BackEnd.shared()
        val screen = orderScreen()
        val place = screen.requireViewById<View>(R.id.bolt_buy_charger_place_order_button)
        // With phone and address empty, the first press only shows the empty-fields message.
        place.performClick()
        assertEquals(app.getString(R.string.address_phone_cannot_be_empty), awaitMain { shadowOf(screen).peekNextStartedActivity() }.let { screen.message() })
        screen.fillIn()
        // With the fields filled but answerPaid left false, the payment fails. The assertion after
        // this shows that nothing is stored.
        place.performClick()
        assertEquals(app.getString(R.string.payment_failed), awaitMain { shadowOf(screen).peekNextStartedActivity() }.let { screen.message() })
        assertTrue(backEnd.store.orders.isEmpty())
    }

    @Test
    fun pastOrdersListsTheUsersOrdersNewestFirstAndSupportDials() {
        val backEnd = BackEnd.shared()
        // This local helper appends one order straight into the store, with a quantity of 2 and
        // the SHIPPED status.
        fun order(number: String, user: String, createdAt: String, address: String) = backEnd.store.orders.add(json(
            "number" to number, "userId" to user, "createdAt" to createdAt, "status" to "SHIPPED",
            "components" to listOf(json("quantity" to 2, "prototype" to json("id" to "model-3kw"))),
            "orderLocation" to json("address" to address, "latitude" to 12.9, "longitude" to 77.5)))
        order("ORD-1001", "user-asha", "2024-01-05T10:00:00Z", "Old address")
        order("ORD-1002", "user-asha", "2024-03-05T10:00:00Z", "New address")
        // This order belongs to another user; the list must leave it out.
        order("ORD-1003", "user-ravi", "2024-04-05T10:00:00Z", "Not mine")
        signIn002()

        val screen = Robolectric.buildActivity(BoltPastOrdersActivity::class.java, Intent(app, BoltPastOrdersActivity::class.java)).setup().get()
        val list = screen.requireViewById<RecyclerView>(R.id.bolt_past_order_list_recycler_view)
        val rows = awaitMain { list.takeIf { it.adapter != null }?.rowTexts() }
        // The rows come newest first by createdAt, so the March order precedes the January one.
        // Each row's order number is found as its first text starting with ORD-.
        assertEquals(listOf("ORD-1002", "ORD-1001"), rows.map { it.first { text -> text.startsWith("ORD-") } })
        assertTrue(rows[0].containsAll(listOf("2", "SHIPPED", "New address")))

        screen.requireViewById<View>(R.id.bolt_past_order_support_button).performClick()
        val dial = shadowOf(screen).nextStartedActivity
        // The support button starts a dial intent for a fixed number; it does not call directly.
        assertEquals(Intent.ACTION_DIAL to "tel:+915550100000", dial.action to dial.dataString)
    }

    @Test
    fun wifiHelpShowsTheNetworkAndOpensTheWifiSettings() {
        // The network name reaches the screen through the screen's own SSID_KEY extra.
        val intent = Intent(app, BoltWifiHelp::class.java).putExtra(BoltWifiHelp.SSID_KEY, "BOLT_A1B2C3")
        val screen = Robolectric.buildActivity(BoltWifiHelp::class.java, intent).setup().get()
        assertEquals("BOLT_A1B2C3", screen.requireViewById<TextView>(R.id.bolt_wifi_help_ssid_text_view).text.toString())
        screen.requireViewById<View>(R.id.bolt_wifi_help).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        // Opening the settings also finishes the help screen.
        assertTrue(screen.isFinishing)
    }
}
