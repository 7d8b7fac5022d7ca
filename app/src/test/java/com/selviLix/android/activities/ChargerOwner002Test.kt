/*
 * Robolectric tests that walk the owner's screens against the shared back end, with the user
 * signed in during setUp. launch builds a screen either from its default intent or from the intent
 * an earlier screen started, so each click's navigation is followed by feeding that started intent
 * into the next screen. Screens opened for a result hand their result back through receiveResult.
 * message() passes over other started intents until it reaches the message screen. rows waits for
 * an exact item count before reading a list. account clones the stored pm-asha payout method under
 * a new id and name, so tests can add more accounts.
 */
package com.selviLix.android.activities

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.pins
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selviLix.android.R
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.HOURS

/**
 * The charger owner's screens as the profile opens them (signed in as Asha, who owns CHG002 and
 * CHG003): my chargers, details and edit, service provider, earnings and analytics, payout accounts.
 */
@RunWith(RobolectricTestRunner::class)
class ChargerOwner002Test {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backEnd: BackEnd

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        signIn002()
    }

    /**
     * setup runs the activity through create, start and resume, so its views are ready. The
     * controller is returned so tests can pause and resume the screen later.
     */
    private fun <T : Activity> launch(screen: Class<T>, intent: Intent = Intent(context, screen)): ActivityController<T> =
        Robolectric.buildActivity(screen, intent).setup()

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * Each pair is a view id and the text typed into that EditText.
     */
    private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, value) -> requireViewById<EditText>(id).setText(value) }

    /** The message screen this screen opened: its text (screens opened for a result before it are passed over). */
    private fun Activity.message(): String = awaitMain {
        // Screens started for a result, such as a picker, are skipped. The wait only ends when the
        // message screen itself has been started, and its text must be present.
        generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component?.className == GenericMessageActivity::class.java.name }
    }.getStringExtra("error_text_message")!!

    private fun MapView.map(): GoogleMap {
        var map: GoogleMap? = null
        // The map arrives through a callback, so map stays null until it runs and awaitMain waits
        // until then.
        getMapAsync { map = it }
        return awaitMain { map }
    }

    /**
     * Lists can fill in more than one pass, so this waits until the adapter holds exactly count
     * items before reading the row texts.
     */
    private fun RecyclerView.rows(count: Int) = awaitMain { takeIf { it.adapter?.itemCount == count }?.rowTexts() }

    private fun account(id: String, name: String, vararg changes: Pair<String, String>) =
        backEnd.store.paymentMethods.first { it.get("id").asString == "pm-asha" }.deepCopy().apply {
            addProperty("id", id); addProperty("name", name); changes.forEach { (key, value) -> addProperty(key, value) }
        }.also { backEnd.store.paymentMethods.add(it) }

    @Test
    fun myChargersListsTheOwnersChargersAndEachRowOpensItsScreens() {
        val screen = launch(BoltMyChargerActivity::class.java).get()
        val list = screen.requireViewById<RecyclerView>(R.id.bolt_my_charger_list_recycler_view)
        // Asha owns two chargers, so two rows are expected.
        val rows = list.rows(2)
        assertTrue(rows[0].containsAll(listOf("CHG002", "Park Street", "12 Park Street", "32 A, 7.4 kW")))
        assertTrue(rows[1].containsAll(listOf("CHG003", "Society Gate")))
        // CHG002's firmware is behind (UPDATE_REQUIRED), CHG003's is not.
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { list.getChildAt(it).requireViewById<View>(R.id.bolt_my_charger_update_button).visibility })

        val row = list.getChildAt(0)
        // The five row buttons are clicked in turn, and the intent each one starts is collected in
        // the same order.
        val opened = listOf(R.id.bolt_my_charger_show_qr_code_layout, R.id.bolt_my_charger_show_details_layout,
            R.id.bolt_my_charger_show_analytics_layout, R.id.bolt_my_charger_service_provider_layout, R.id.bolt_my_charger_update_button)
            .map { row.requireViewById<View>(it).performClick(); shadowOf(screen).nextStartedActivity }
        assertEquals(listOf(BoltQrCodeDisplayActivity::class.java, BoltViewChargerDetailsActivity::class.java,
            BoltMyChargerAnalytics::class.java, BoltServiceProviderActivity::class.java, BoltScanToUpdateActivity::class.java).map { it.name },
            opened.map { it.component!!.className })
        // The four keys line up with the first four intents. The update button's intent is only
        // checked for its screen, not for an extra.
        assertEquals(listOf("CHG002", "CHG002", "CHG002", "CHG002"),
            listOf("qrCodeArg", "charger_uid_key", "charger_uid_key", "uidArgKey").mapIndexed { i, key -> opened[i].getStringExtra(key) })
        screen.requireViewById<View>(R.id.bolt_my_charger_list_add_charger_image_view).performClick()
        assertEquals(BoltScanQrCodeToRegisterChargerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // The QR screen is built from the intent the row itself sent, so the uid comes through the
        // qrCodeArg extra.
        val qr = launch(BoltQrCodeDisplayActivity::class.java, opened[0]).get()
        assertEquals("Charger UID: CHG002", qr.text(R.id.bolt_qr_code_display_charger_uid_text_view))
        val bitmap = (qr.requireViewById<ImageView>(R.id.bolt_qr_code_display_image_view).drawable as BitmapDrawable).bitmap
        // The bitmap's ARGB pixels are read into an array and passed to zxing's QR reader. The
        // decoded text must be the charger's uid.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertEquals("CHG002", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text)
    }

    @Test
    fun editSavesNewDetailsLocationAndPayoutAccountWhichTheDetailsThenShow() {
        // A second account is added so that the select list shows two rows to choose from.
        account("pm-asha-2", "Asha savings")
        val detailsController = launch(BoltViewChargerDetailsActivity::class.java,
            Intent(context, BoltViewChargerDetailsActivity::class.java).putExtra("charger_uid_key", "CHG002"))
        val details = detailsController.get()
        awaitMain { details.takeIf { it.text(R.id.bolt_view_charger_station_name_text_view) == "Park Street" } }
        // Before the edit, the private charger shows "Owner phone" as its contact header.
        assertEquals(listOf("PRIVATE", "12.0", "0.0", "50.0", "Asha current", "Owner phone"), listOf(
            R.id.bolt_view_charger_usage_type_text_view, R.id.bolt_view_charger_cost_per_unit_electricity_text_view,
            R.id.bolt_view_charger_base_charge_text_view, R.id.bolt_view_charger_charge_per_hour_text_view,
            R.id.bolt_view_charger_payment_account_text_view, R.id.bolt_view_charger_contact_header_text_view).map { details.text(it) })
        val detailsMap = details.requireViewById<MapView>(R.id.bolt_view_charger_map_view).map()
        assertEquals(LatLng(18.531, 73.8446), detailsMap.pins.single().position)

        details.requireViewById<View>(R.id.bolt_view_charger_edit_charger_image_view).performClick()
        val edit = launch(BoltEditChargerDetailsActivity::class.java, shadowOf(details).nextStartedActivity).get()
        edit.type(R.id.bolt_edit_charger_station_name_edit_text to "Park Street Garage")
        // Leaving with an unsaved change asks first; cancel stays.
        edit.onBackPressed()
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.cancel_text_view).performClick()
        // Choosing cancel on the leave dialog keeps the edit screen open, along with the change
        // already typed.
        assertFalse(edit.isFinishing)

        // The location picker returns the map's centre where the camera came to rest.
        edit.requireViewById<View>(R.id.bolt_edit_charger_edit_location_image_view).performClick()
        // The picker is opened for a result; its request intent is kept so the result can be
        // delivered against it.
        val pickRequest = shadowOf(edit).nextStartedActivityForResult.intent
        val picker = launch(BoltSetChargerLocationActivity::class.java, pickRequest).get()
        picker.requireViewById<MapView>(R.id.bolt_set_charger_location_activity_map_view).map()
            .moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(18.54, 73.85), 16f, 0f, 0f)))
        // Idling the main looper lets the map's camera callbacks run before confirm reads the
        // centre.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        picker.requireViewById<View>(R.id.bolt_set_charger_location_activity_confirm_button).performClick()
        shadowOf(edit).receiveResult(pickRequest, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // The payout-account list in select mode hands the tapped account back.
        edit.requireViewById<View>(R.id.bolt_edit_charger_select_payment_account_button).performClick()
        val selectRequest = shadowOf(edit).nextStartedActivityForResult.intent
        // The edit screen opens the account list with modeKey set to selectMode, so tapping a row
        // returns that row instead of opening its details.
        assertEquals("selectMode", selectRequest.getStringExtra("modeKey"))
        val accounts = launch(BoltPaymentAccountListActivity::class.java, selectRequest).get()
        val accountList = accounts.requireViewById<RecyclerView>(R.id.bolt_payment_account_list_recycler_view)
        // Rows are found by their text, because the order of the two accounts is not fixed by the
        // test.
        val savings = accountList.rows(2).indexOfFirst { "Asha savings" in it }
        accountList.getChildAt(savings).requireViewById<View>(R.id.bolt_payment_account_summary_linear_layout).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).resultCode)
        shadowOf(edit).receiveResult(selectRequest, shadowOf(accounts).resultCode, shadowOf(accounts).resultIntent)
        assertEquals("Asha savings", edit.text(R.id.bolt_edit_charger_account_name_text_view))

        // Switching to public paid with a base charge of 15 and 40 an hour: after the save, the
        // details show these values.
        edit.requireViewById<View>(R.id.bolt_edit_charger_public_paid_radio_button).performClick()
        edit.type(R.id.bolt_edit_charger_base_charge_edit_text to "15", R.id.bolt_edit_charger_charge_per_hour_edit_text to "40")
        edit.requireViewById<View>(R.id.bolt_edit_charger_submit_button).performClick()
        assertEquals("Success", edit.message())
        assertTrue(edit.isFinishing)

        // Pausing and resuming the details screen makes it show the saved values, which the waits
        // below depend on.
        detailsController.pause().resume()
        awaitMain { details.takeIf { it.text(R.id.bolt_view_charger_station_name_text_view) == "Park Street Garage" } }
        // With the usage type now public, the contact header changes from "Owner phone" to
        // "Customer support number".
        assertEquals(listOf("PUBLIC_PAID", "15.0", "40.0", "Asha savings", "Customer support number"), listOf(
            R.id.bolt_view_charger_usage_type_text_view, R.id.bolt_view_charger_base_charge_text_view,
            R.id.bolt_view_charger_charge_per_hour_text_view, R.id.bolt_view_charger_payment_account_text_view,
            R.id.bolt_view_charger_contact_header_text_view).map { details.text(it) })
        // The pin moves to the picked centre, 18.54, 73.85.
        assertEquals(LatLng(18.54, 73.85), detailsMap.pins.single().position)
    }

    @Test
    fun serviceProviderRefusesAnInvalidCodeAndAValidOneNamesTheCompany() {
        // This screen takes the charger uid under uidArgKey, not under charger_uid_key.
        val intent = Intent(context, BoltServiceProviderActivity::class.java).putExtra("uidArgKey", "CHG002")
        val refused = launch(BoltServiceProviderActivity::class.java, intent).get()
        refused.type(R.id.bolt_service_provider_edit_text to "NOPE99")
        refused.requireViewById<View>(R.id.bolt_service_provider_submit_button).performClick()
        // A refused code shows its message and also closes the screen, so the valid code is tried
        // on a fresh instance.
        assertEquals("Invalid service provider code", refused.message())
        assertTrue(refused.isFinishing)

        val screen = launch(BoltServiceProviderActivity::class.java, intent).get()
        screen.type(R.id.bolt_service_provider_edit_text to "VOLT42")
        screen.requireViewById<View>(R.id.bolt_service_provider_submit_button).performClick()
        assertEquals("Success", screen.message())
        // The company's name appears only after the back end has answered, so the test waits for
        // it.
        awaitMain { screen.takeIf { it.text(R.id.bolt_service_provider_text_view).contains("Volt Care Services") } }
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.bolt_service_provider_message_card_view).visibility)
    }

    @Test
    fun earningsSumTheOwnersFinishedBookingsInTheChosenWindowAndAnalyticsKeepsOneCharger() {
        fun ended(charger: String, daysAgo: Long, amount: Double, energy: Double) =
            backEnd.addBooking(charger, "user-meera", "ENDED", Instant.now().minus(daysAgo, DAYS).minus(2, HOURS), 60, amount)
                .also { backEnd.store.bookings[it]!!.addProperty("energyConsumed", energy) }
        ended("CHG002", 1, 120.0, 4.0)
        ended("CHG003", 3, 30.0, 2.0)
        ended("CHG002", 10, 50.0, 1.0)
        ended("CHG001", 1, 80.0, 3.0) // Meera's charger
        // The still-active booking must not count toward earnings.
        backEnd.addBooking("CHG002", "user-meera", "ACTIVE", Instant.now())

        val screen = launch(BoltEarningsActivity::class.java).get()
        fun cards() = listOf(R.id.bolt_earning_income_text_view, R.id.bolt_earning_electricity_expense_text_view,
            R.id.bolt_earning_monetary_expense_text_view, R.id.bolt_earning_booking_text_view).map { screen.text(it) }
        // With the default window, two bookings count: the 1-day and 3-day ones. The 10-day one
        // falls outside, CHG001 is not Asha's, and the active one is not ended.
        awaitMain { screen.takeIf { cards()[3] == "2 " } }
        // CHG002 pays its owner 12 a kWh for electricity, CHG003 nothing.
        assertEquals(listOf("₹150", "6.000 kWh", "₹48.0", "2 "), cards())
        val chart = screen.requireViewById<RecyclerView>(R.id.bolt_earnings_bar_chart_recycler_view).rowTexts().single()
        assertTrue(chart.containsAll(listOf("₹ 120", "₹ 150", "₹ 50"))) // 50: the average over the three days from the first to the last
        val list = screen.requireViewById<RecyclerView>(R.id.bolt_earnings_list_recycler_view)
        val rows = list.rows(2)
        // The two-row list must include the CHG002 booking with its income, energy, expense,
        // payout account and PENDING status.
        assertTrue(rows.any { it.containsAll(listOf("CHG002", "120", "4.000 kWh", "₹48.00", "Asha current", "PENDING")) })
        // The newest booking is not synced yet: its row offers the sync screen.
        val newest = (0..1).map { list.getChildAt(it) }.single { it.requireViewById<View>(R.id.bolt_earning_sync_button).visibility == View.VISIBLE }
        assertEquals("120", newest.requireViewById<TextView>(R.id.bolt_earning_amount_text_view).text.toString())
        newest.requireViewById<View>(R.id.bolt_earning_sync_button).performClick()
        assertEquals(BoltScanToSyncActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        screen.requireViewById<View>(R.id.bolt_earnings_layout_filter).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        awaitMain { screen.takeIf { cards()[3] == "3 " } }
        assertEquals("₹200", cards()[0])

        val analytics = launch(BoltMyChargerAnalytics::class.java,
            Intent(context, BoltMyChargerAnalytics::class.java).putExtra("charger_uid_key", "CHG003")).get()
        awaitMain { analytics.takeIf { it.text(R.id.bolt_earning_booking_text_view) == "1 " } }
        assertEquals("₹30", analytics.text(R.id.bolt_earning_income_text_view))
    }

    @Test
    fun anEarningWithPaiseIsListedAndCountedInWholeRupees() {
        backEnd.addBooking("CHG003", "user-meera", "ENDED", Instant.now().minus(1, DAYS).minus(2, HOURS), 60, 12.5)
        val screen = launch(BoltEarningsActivity::class.java).get()
        awaitMain { screen.takeIf { it.text(R.id.bolt_earning_booking_text_view) == "1 " } }
        // The 12.5 earning counts as ₹13 in the total, while its list row keeps 12.5.
        assertEquals("₹13", screen.text(R.id.bolt_earning_income_text_view))
        assertTrue(screen.requireViewById<RecyclerView>(R.id.bolt_earnings_list_recycler_view).rows(1).single().contains("12.5"))
        val analytics = launch(BoltMyChargerAnalytics::class.java,
            Intent(context, BoltMyChargerAnalytics::class.java).putExtra("charger_uid_key", "CHG003")).get()
        awaitMain { analytics.takeIf { it.text(R.id.bolt_earning_income_text_view) == "₹13" } }
    }

    @Test
    fun payoutAccountsListAddWithARefusalShowDetailsAndDelete() {
        // The deleted account and the PROD-stage account are both left out of the list, which
        // shows only Asha's original account.
        account("pm-old", "Closed account", "status" to "DELETED")
        account("pm-live", "Live-stage account", "stage" to "PROD")
        val listController = launch(BoltPaymentAccountListActivity::class.java)
        val screen = listController.get()
        val list = screen.requireViewById<RecyclerView>(R.id.bolt_payment_account_list_recycler_view)
        // The row shows the account's name, bank, beneficiary, account number and IFSC.
        assertTrue(list.rows(1).single().containsAll(listOf("Asha current", "City Bank", "Asha Rao", "00000033334444", "CITI0000002")))

        screen.requireViewById<View>(R.id.bolt_payment_account_list_add_account_image_view).performClick()
        val add = launch(BoltAddPaymentAccountActivity::class.java, shadowOf(screen).nextStartedActivity).get()
        add.type(R.id.bolt_add_payment_account_account_nick_name_text_view to "Shop account",
            R.id.bolt_add_payment_account_primary_account_number_text_view to "123456789012",
            R.id.bolt_add_payment_account_confirm_account_number_text_view to "123456789012",
            R.id.bolt_add_payment_account_ifsc_code_text_view to "HDFC00012",
            R.id.bolt_add_payment_account_bank_name_text_view to "HDFC Bank",
            R.id.bolt_add_payment_account_beneficiary_name_text_view to "Asha Rao",
            R.id.bolt_add_payment_account_beneficiary_email_text_view to "asha@example.com",
            R.id.bolt_add_payment_account_beneficiary_phone_text_view to "+919800000001",
            R.id.bolt_add_payment_account_address_line_1_text_view to "12 Park Street",
            R.id.bolt_add_payment_account_address_line_2_text_view to "Shop 3",
            R.id.bolt_add_payment_account_city_text_view to "Pune",
            R.id.bolt_add_payment_account_state_text_view to "Maharashtra",
            R.id.bolt_add_payment_account_pin_code_text_view to "411002",
            R.id.bolt_add_payment_account_pan_text_view to "ABCDE1234F")
        add.requireViewById<View>(R.id.bolt_add_payment_account_submit_button).performClick()
        // The first IFSC, HDFC00012, has 9 characters and is refused; the 11-character HDFC0001234
        // below is accepted.
        assertEquals("Invalid IFSC", add.message())
        // After a refusal, the add screen stays open so the field can be corrected.
        assertFalse(add.isFinishing)
        add.type(R.id.bolt_add_payment_account_ifsc_code_text_view to "HDFC0001234")
        add.requireViewById<View>(R.id.bolt_add_payment_account_submit_button).performClick()
        assertEquals("Success", add.message())
        assertTrue(add.isFinishing)

        // Resuming the list reloads it, which is why the new account shows as a second row.
        listController.pause().resume()
        val added = list.rows(2).indexOfFirst { "Shop account" in it }
        list.getChildAt(added).requireViewById<View>(R.id.bolt_payment_account_show_details_layout).performClick()
        val details = launch(BoltPaymentAccountDetailsActivity::class.java, shadowOf(screen).nextStartedActivity).get()
        // The details screen joins the two address lines with a space.
        assertEquals(listOf("Shop account", "123456789012", "HDFC0001234", "HDFC Bank", "12 Park Street Shop 3", "ABCDE1234F"), listOf(
            R.id.bolt_payment_account_details_nick_name_text_view, R.id.bolt_payment_account_details_number_text_view,
            R.id.bolt_payment_account_details_ifsc_text_view, R.id.bolt_payment_account_details_bank_name_text_view,
            R.id.bolt_payment_account_details_address_text_view, R.id.bolt_payment_account_details_pan_card_text_view).map { details.text(it) })
        details.requireViewById<View>(R.id.bolt_payment_account_details_delete_image_view).performClick()
        // Deleting an account asks for confirmation first; "yes" is taken on the dialog.
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.delete_account_yes_text_view).performClick()
        assertEquals("Success", details.message())
        assertTrue(details.isFinishing)

        listController.pause().resume()
        // After the delete and another resume, only the original account is listed again.
        assertTrue(list.rows(1).single().contains("Asha current"))
    }
}
