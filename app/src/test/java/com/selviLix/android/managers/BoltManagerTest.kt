/*
 * Drives each BoltManager request against the BackEnd from BackEnd.shared() and checks what
 * reaches the callback, one event at a time. Every recorder method turns its result into a short
 * line of text and appends it to a shared list. next() takes the oldest line, so each assertion
 * matches the request made just before it. A test signs a seeded user in by writing a session
 * token into the preferences and building a BoltUser, then passes that user to the manager. Some
 * tests also read the back end's store directly to confirm that an edit or a refusal really landed
 * there.
 */
package com.selviLix.android.managers

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.android.api.v3.data.BoltChargersOnMap
import com.selviLix.android.api.v3.data.KycData
import com.selviLix.android.api.v3.data.NearestChargersListOnMap
import com.selviLix.android.api.v3.data.SharingUser
import com.selviLix.android.data.AdditionalInfo
import com.selviLix.android.data.BankInfo
import com.selviLix.android.data.ChargerBooking
import com.selviLix.android.data.ContactInfo
import com.selviLix.android.data.Earning
import com.selviLix.android.data.PaymentAccount
import com.selviLix.android.data.Subscription
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Collections

/**
 * BoltManager's REST jobs (chargers on the map, by id, mine, edit, earnings, bookings,
 * subscriptions, payout accounts, sharing, the key, KYC, ping) against the stand-in back end,
 * built as BoltSdk.getBoltManager(owner) builds it, and the error paths they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class BoltManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backEnd: BackEnd
    private lateinit var manager: BoltManager
    /**
     * Wrapped as a synchronized list and also locked in next(), so an append from a callback and a
     * removal by the test never interleave.
     */
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Each override formats only the fields the assertions compare, joined in list order; a null
     * charger or station prints as "null" in the text rather than failing.
     */
    private val recorder = object : BoltManager.Callback {
        override fun onChargersAvailable(chargers: List<BoltChargersOnMap>) { events += "chargers ${chargers.map { it.charger?.chargerId }}" }
        override fun onNearestChargersListAvailable(nearestChargersList: List<NearestChargersListOnMap>) {
            events += "nearest ${nearestChargersList.map { it.charger?.chargerId }}"
        }
        override fun onMyChargersAvailable(chargers: List<BoltCharger>) {
            events += "myChargers ${chargers.map { "${it.charger?.chargerId}/${it.charger?.chargerName}/${it.station?.city}" }}"
        }
        override fun onChargerUpdated(boltCharger: BoltCharger) {
            events += "updated ${boltCharger.charger?.chargerName} ${boltCharger.paymentDetails?.costPerkWh}"
        }
        override fun onEarningsAvailable(earning: List<Earning>) { events += "earnings ${earning.map { "${it.id}:${it.leasorCost}" }}" }
        override fun onChargerBookingsAvailable(bookings: List<ChargerBooking>) {
            events += "bookings ${bookings.map { "${it.bookingId}:${it.customerName}" }}"
        }
        override fun onSubscriptionAvailable(subscription: List<Subscription>) {
            // Offers print by value, so a null offers list shows as "null" and an empty one as
            // "[]".
            events += "subscriptions ${subscription.map { "${it.id}:${it.subscriptionPolicy.name}:${it.subscriptionPolicy.offers?.map { o -> o.value }}" }}"
        }
        override fun onPaymentAccountAdded(paymentAccount: PaymentAccount) { events += "accountAdded ${paymentAccount.bankInfo?.accountNumber}" }
        override fun onPaymentAccountsAvailable(paymentAccounts: List<PaymentAccount>) {
            events += "accounts ${paymentAccounts.map { "${it.name}/${it.contactInfo?.beneficiaryPhone}/${it.additionalInfo?.pan}" }}"
        }
        override fun onPaymentAccountDeleted(message: String) { events += "accountDeleted $message" }
        override fun onChargerShared(message: String, sharings: List<BoltCharger.Charger.Sharing>?) {
            events += "shared $message ${sharings?.map { it.phone }}"
        }
        override fun onKeyAvailable(key: String) { events += "key $key" }
        override fun onKycSubmitted(message: String) { events += "kycSubmitted $message" }
        override fun onKycUpdated(message: String) { events += "kycUpdated $message" }
        override fun onKycAvailable(kycData: KycData) { events += "kyc ${kycData.status} ${kycData.product} ${kycData.support} ${kycData.misc}" }
        override fun onChargerPing(pingTaskGiven: Boolean) { events += "ping $pingTaskGiven" }
        // Every request's failure arrives here with its status text unchanged, which is why some
        // expected errors keep the manager's own prefixes or spacing.
        override fun onError(status: String) { events += "error $status" }
    }

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        // A new manager for each test, with the recorder attached before any request is made.
        manager = BoltManager(TestOwner())
        manager.setCallBack(recorder)
    }

    /** Signs the seeded user in as the host app does (BoltSdk.initialize stores the session). */
    private fun signIn(userId: String): BoltUser {
        // The session is started in the store for the seeded user with this id; first throws if no
        // such user is seeded.
        val session = backEnd.store.startSession(backEnd.store.users.first { it.id == userId })
        // commit writes before returning, unlike apply, so the token is stored when the next line
        // builds the user; signing in another user later overwrites it, which is how one test acts
        // as two users.
        context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit().putString("user_token_key", session).commit()
        return BoltUser.Builder(context, "stub-app-token", userId).build()
    }

    /**
     * awaitMain returns a non-null value, so this waits until an event is present and then removes
     * the oldest; an empty list makes the lambda return null rather than throw.
     */
    private fun next(): String = awaitMain { synchronized(events) { events.removeFirstOrNull() } }

    @Test
    fun chargersInABoxAndNearestToAPoint() {
        // Ravi sees the public charger and the restricted one shared with him, not Asha's private one.
        val user = signIn("user-ravi")
        // The box is given by two latitude and longitude pairs, and only CHG001 comes back for
        // this user.
        manager.getChargers(user, 18.6, 73.8, 18.4, 73.9)
        assertEquals("chargers [CHG001]", next())
        manager.getNearestChargers(user, 19.0, 72.9)
        // Results come nearest first: from this point CHG003 precedes CHG001.
        assertEquals("nearest [CHG003, CHG001]", next())
        manager.getNearestChargers(signIn("user-meera"), 19.0, 72.9)
        // The same point for user-meera drops CHG003, the restricted charger that is not shared
        // with that user.
        assertEquals("nearest [CHG001]", next())
    }

    @Test
    fun chargerDetailsAndMyChargers() {
        val user = signIn("user-meera")
        // Details of a single charger arrive through onMyChargersAvailable as a one-element list,
        // hence the myChargers prefix.
        manager.getChargerDetails("CHG002", user)
        assertEquals("myChargers [CHG002/Park Street/Pune]", next())
        manager.getMyChargers(user)
        // getMyChargers lists only what the signed-in user owns, here CHG001 alone.
        assertEquals("myChargers [CHG001/Lake Road 1/Pune]", next())
    }

    @Test
    fun unknownChargerIdIsAnError() {
        manager.getChargerDetails("CHG404", signIn("user-meera"))
        // The recorder writes "error " before the status, so the double space shows that the
        // status text itself begins with a space.
        assertEquals("error  No Charger found by id = CHG404", next())
    }

    @Test
    fun restrictedChargerIsOnlyForItsOwnerAndSharedUsers() {
        manager.getChargerDetails("CHG003", signIn("user-meera"))
        // The refusal comes as an error, not as an empty list; the next call shows the same id
        // works for user-ravi, with whom it is shared.
        assertEquals("error Restricted charger", next())
        manager.getChargerDetails("CHG003", signIn("user-ravi"))
        assertEquals("myChargers [CHG003/Society Gate/Mumbai]", next())
    }

    @Test
    fun ownerEditsCharger() {
        val owner = signIn("user-meera")
        var mine: BoltCharger? = null
        // An object overriding only one method compiles because every Callback method has a
        // default body; it captures the owner's single charger.
        manager.setCallBack(object : BoltManager.Callback {
            override fun onMyChargersAvailable(chargers: List<BoltCharger>) { mine = chargers.single() }
        })
        manager.getMyChargers(owner)
        // The captured object is edited in place and sent back whole, so the edit keeps every
        // other field the back end returned.
        val charger = awaitMain { mine }
        // The recorder is put back before the edit so that the update result lands in events.
        manager.setCallBack(recorder)
        charger.charger?.chargerName = "Lake Road Fast"
        charger.paymentDetails?.costPerkWh = 14f
        manager.editChargerDetails(owner, charger)
        assertEquals("updated Lake Road Fast 14.0", next())
        // Reads the stored JSON as well, proving the new name reached the back end and not only
        // the callback.
        assertEquals("Lake Road Fast", backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").get("chargerName").asString)
    }

    @Test
    fun editOfAnotherOwnersChargerIsRefused() {
        val owner = signIn("user-meera")
        var mine: BoltCharger? = null
        manager.setCallBack(object : BoltManager.Callback {
            override fun onMyChargersAvailable(chargers: List<BoltCharger>) { mine = chargers.single() }
        })
        manager.getMyChargers(owner)
        // Fetched as the real owner, so the object is valid; only the session that makes the edit
        // differs.
        val charger = awaitMain { mine }
        manager.setCallBack(recorder)
        charger.charger?.chargerName = "Taken over"
        // Signing in user-asha replaces the stored token, so this edit carries that user's
        // session.
        manager.editChargerDetails(signIn("user-asha"), charger)
        // The refusal reaches the callback as a failed update, and the charger is unchanged.
        assertEquals("error Failed to update the charger", next())
        // The store still holds the seeded name.
        assertEquals("Lake Road 1", backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").get("chargerName").asString)
    }

    @Test
    fun earningsAndChargerBookings() {
        val owner = signIn("user-meera")
        // Amounts print with two decimals.
        manager.getEarnings(owner)
        // Owner's share: 9 per kWh of 2.5 and 1.5 kWh.
        assertEquals("earnings [txn-1:22.50, txn-2:13.50]", next())
        manager.getChargerBookings(owner, "CHG001")
        // Bookings on CHG001 come back in seed order.
        assertEquals("bookings [seed-booking-1:Asha Rao, seed-booking-2:Ravi]", next())
    }

    @Test
    fun subscriptions() {
        manager.getMySubscriptions(signIn("user-asha"))
        // The single offer value prints as 10.0; a user without a subscription gets an empty list,
        // not an error.
        assertEquals("subscriptions [sub-1:Bolt Plus:[10.0]]", next())
        manager.getMySubscriptions(signIn("user-ravi"))
        assertEquals("subscriptions []", next())
    }

    @Test
    fun payoutAccountsAddListDelete() {
        val owner = signIn("user-ravi")
        val contact = ContactInfo("Meera Iyer", "+919800000003", "meera@example.com", "4 Lake Road", "", "Pune", "Maharashtra", "411001")
        // BankInfo takes the account number, the bank name, a nullable field and the IFSC; the add
        // callback reports only the account number.
        manager.addPayment(owner, BankInfo("123456789012", "State Bank", null, "SBIN0001234"), contact,
            AdditionalInfo("ABCDE1234F", null, null))
        assertEquals("accountAdded 123456789012", next())
        manager.getPaymentAccounts(owner)
        // The listed account takes its name and phone from the ContactInfo and its PAN from the
        // AdditionalInfo.
        assertEquals("accounts [Meera Iyer/+919800000003/ABCDE1234F]", next())

        // The id is read from the store because the add callback gives only the account number;
        // single also checks that exactly one account belongs to user-ravi.
        val id = backEnd.store.paymentMethods.single { it.get("userId").asString == "user-ravi" }.get("id").asString
        manager.deletePaymentAccount(owner, id)
        // Only the prefix is checked, so the deletion message text is not fixed by this test.
        assertTrue(next().startsWith("accountDeleted "))
        manager.getPaymentAccounts(owner)
        // Listing after the deletion gives an empty list.
        assertEquals("accounts []", next())
    }

    @Test
    fun payoutAccountWithABadIfscIsRefused() {
        val contact = ContactInfo("Meera Iyer", "+919800000003", "meera@example.com", "4 Lake Road", "", "Pune", "Maharashtra", "411001")
        // The IFSC here is shorter than the one accepted in the previous test, and the back end
        // refuses it.
        manager.addPayment(signIn("user-ravi"), BankInfo("123456789012", "State Bank", null, "SBIN1"), contact,
            AdditionalInfo(null, null, null))
        // The status is an exception's string form, class name included.
        assertEquals("error java.lang.Exception: Failed to add account", next())
        // Nothing is stored for user-ravi after the refusal.
        assertTrue(backEnd.store.paymentMethods.none { it.get("userId").asString == "user-ravi" })
    }

    @Test
    fun ownerSharesCharger() {
        manager.shareCharger(signIn("user-meera"), "CHG001", arrayListOf(SharingUser("Ravi", "+919800000002")))
        // The message counts the users given, and the returned sharings echo each phone.
        assertEquals("shared Charger shared with 1 users [+919800000002]", next())
    }

    @Test
    fun restrictedKey() {
        manager.getKey(signIn("user-ravi"))
        // The key text is passed through exactly as the back end returns it.
        assertEquals("key stand-in-places-key", next())
    }

    @Test
    fun kycSubmitUpdateAndGet() {
        val owner = signIn("user-meera")
        // Each file is written into the cache directory so that its bytes can be compared after
        // upload.
        fun file(name: String, text: String) = File(context.cacheDir, name).apply { writeText(text) }
        // The three lists are product, support and misc files, in the order onKycAvailable prints
        // them.
        manager.submitChargerKyc(owner, "CHG001", "CHARGER", arrayListOf(file("front.jpg", "front")),
            arrayListOf(file("bill.jpg", "bill")), arrayListOf())
        assertEquals("kycSubmitted KYC submitted", next())
        manager.updateChargerKyc(owner, "CHG001", "CHARGER", arrayListOf(file("side.jpg", "side")),
            arrayListOf(), arrayListOf(file("note.jpg", "note")))
        assertEquals("kycUpdated KYC updated", next())
        manager.getChargerKyc(owner, "CHG001")
        // The update replaces each list: front.jpg gave way to side.jpg, support is now empty
        // because the update sent none, and the status reads UPDATED.
        assertEquals("kyc UPDATED [side.jpg] [] [miscs0note.jpg]", next())
        // The product file's bytes are kept under the charger id, the product group and the file
        // name, and they match what was written.
        assertArrayEquals("side".toByteArray(), backEnd.store.kycFiles["CHG001"]!!["product"]!!["side.jpg"])
    }

    @Test
    fun kycOfAChargerWithoutOneIsAnError() {
        manager.getChargerKyc(signIn("user-meera"), "CHG001")
        // Without KYC for the charger, the request fails with this status instead of returning
        // empty data.
        assertEquals("error Product KYC does not exist", next())
    }

    @Test
    fun pingCharger() {
        val user = signIn("user-meera")
        manager.pingCharger("BOLT_AABBCC000001", user)
        // A known charger id gives true; an unknown one gives false instead of an error.
        assertEquals("ping true", next())
        manager.pingCharger("BOLT_UNKNOWN00000", user)
        assertEquals("ping false", next())
    }
}
