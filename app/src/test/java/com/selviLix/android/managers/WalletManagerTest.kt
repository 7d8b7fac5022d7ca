/*
 * Runs each WalletManager job against the BackEnd wallet store and checks both the callback text
 * and the stored balance. BoltSdk.getWalletManager() hands back a shared manager, so a seeded user
 * is signed in and the recorder is added before each case, then removed after it. Each callback
 * becomes one string in events, read in order by next(). balance() reads the stored wallet
 * directly, which shows what a call changed even where no callback says so.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltSdk
import com.selviLix.android.BoltUser
import com.selviLix.android.data.AddMoneyResponse
import com.selviLix.android.data.Transaction
import com.selviLix.android.data.Wallet
import com.selviLix.android.signIn
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.settleOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WalletManager's jobs against the stand-in wallet service (Asha's seeded wallet holds 500). */
@RunWith(RobolectricTestRunner::class)
class WalletManagerTest {
    /**
     * Built with the test instance, before setUp signs in, so the sign-in and every assertion use
     * this one store.
     */
    private val backEnd = BackEnd.shared()
    private val wallet = BoltSdk.getWalletManager()
    private val events = ArrayList<String>()
    private lateinit var user: BoltUser

    private val recorder = object : WalletManager.Callback {
        override fun onWalletCreated(wallet: Wallet) { events += "created ${wallet.walletBalance}" }
        override fun onAmountAddedToWallet(addMoneyResponse: AddMoneyResponse, updatedWallet: Wallet) {
            events += "added ${addMoneyResponse.orderAmount} ${updatedWallet.walletBalance}"
        }
        override fun onPaymentPending(addMoneyResponse: AddMoneyResponse?, message: String?) {
            events += "pending ${addMoneyResponse?.orderId} ${addMoneyResponse?.orderStatus}"
        }
        override fun onWalletDetails(wallet: Wallet?) { events += "details ${wallet?.walletBalance}" }
        override fun onWalletTransactions(transactions: List<Transaction>) {
            events += "transactions " + transactions.joinToString { "${it.type} ${it.amount}" }
        }
        override fun onAmountDebitedFromWallet(referenceId: String, message: String) { events += "debited $message" }
        override fun onRefundRequestCreated(referenceId: String, message: String) { events += "refund $message" }
        override fun onWithdrawalRequestCreated(referenceId: String, message: String) { events += "withdrawal $message" }
        override fun onError(message: String?) { events += "error $message" }
    }

    @Before
    fun setUp() {
        // Returns the BoltUser that the wallet calls take, with a session started for the seeded
        // id.
        user = signIn(backEnd, "user-asha")
        wallet.addCallback(recorder)
    }

    @After
    fun tearDown() = wallet.removeCallback(recorder)

    private fun next(): String = awaitMain { events.removeFirstOrNull() }

    /**
     * getValue throws if the wallet is missing, so a lost wallet fails the case instead of reading
     * as zero.
     */
    private fun balance() = backEnd.store.wallets.getValue("user-asha").get("walletBalance").asDouble

    @Test
    fun createWalletStartsEmptyAndOnlyOnce() {
        // This user has no seeded wallet. The first create gives a zero balance, and a second
        // create is refused.
        val meera = signIn(backEnd, "user-meera")
        wallet.createWallet(meera)
        assertEquals("created 0.0", next())
        wallet.createWallet(meera)
        assertEquals("error Wallet already exists", next())
    }

    @Test
    fun balanceAndTransactions() {
        wallet.getWallet(user)
        assertEquals("details 500.0", next())
        // A debit of 120 from the balance of 500, after which the transaction list shows that one
        // debit.
        wallet.useFromWallet(user.context, 120, "user-asha", user.apiToken, "CHG001")
        assertEquals("debited Amount debited", next())
        wallet.getWalletTransactions(user)
        assertEquals("transactions DEBIT 120", next())
    }

    @Test
    fun useFromWalletDebitsTheBalanceAndRefusesTooLittle() {
        // Taking 200 from 500 leaves 300. Asking for 301 is then one too many, so it is refused
        // and the balance stays at 300.
        wallet.useFromWallet(user.context, 200, "user-asha", user.apiToken, "CHG001")
        assertEquals("debited Amount debited", next())
        assertEquals(300.0, balance(), 0.0)
        wallet.useFromWallet(user.context, 301, "user-asha", user.apiToken, "CHG001")
        assertEquals("error Insufficient balance in wallet", next())
        assertEquals(300.0, balance(), 0.0)
    }

    @Test
    fun addedMoneyStaysPendingUntilThePaymentIsSettled() {
        wallet.addAmountToWallet(user, 100)
        val pending = next()
        // The order id is the second word of the pending event, as the recorder writes it.
        val orderId = pending.split(" ")[1]
        assertEquals("pending $orderId ACTIVE", pending)
        // Unpaid, the order's status gives no callback and the balance stays.
        wallet.getOrderStatus(user, orderId)
        wallet.getWallet(user)
        assertEquals("details 500.0", next())

        // settleOrder marks the order paid in the store. Only then does the status call credit the
        // 100, taking the balance from 500 to 600.
        backEnd.store.settleOrder(orderId)
        wallet.getOrderStatus(user, orderId)
        assertEquals("added 100 600.0", next())
    }

    @Test
    fun refundAndWithdrawalRequests() {
        // A refund of 20 on the seeded booking is accepted and 50 is over its amount. Refund
        // requests leave the balance alone, so the withdrawal of 100 by itself takes it from 500
        // to 400.
        wallet.createRefundRequest(user, "seed-booking-1", 20, "charger stopped early")
        assertEquals("refund Refund requested", next())
        wallet.createRefundRequest(user, "seed-booking-1", 50, "more than paid")
        assertEquals("error Refund exceeds the booking amount", next())
        wallet.createWithdrawalRequest(user, 100)
        assertEquals("withdrawal Withdrawal requested", next())
        assertEquals(400.0, balance(), 0.0)
    }
}
