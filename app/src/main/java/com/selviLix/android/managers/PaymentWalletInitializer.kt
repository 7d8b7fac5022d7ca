/*
 * Calls the repository's payment-init endpoint with a JSON body, the user's API token, a bearer
 * token and the booking id. The Ref holder lets the caller read the updated booking after
 * runSuspend returns.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.data.BookingData
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal class PaymentWalletInitializer(
    private val bookingDueForPayment: Ref.ObjectRef<BookingData>,
    private val bookingManager: BookingManager,
    private val boltUser: BoltUser,
    private val bearerToken: String
) {
    // Starts a wallet payment for the booking and stores the returned booking data in the shared ref.
    suspend fun runSuspend(scope: CoroutineScope) {
        val paymentInit = JsonObject()
        // The body holds only this property, serialized as {"paymentType":"WALLET"}.
        paymentInit.addProperty("paymentType", "WALLET")

        val requestJson: String = paymentInit.toString()
        // The literal is a valid media type, so the body is sent as application/json.
        val body = requestJson.toRequestBody("application/json".toMediaTypeOrNull())
        // The id comes from the current element; the element is replaced only once initPayment
        // returns, so if the call throws, the ref keeps the old booking.
        bookingDueForPayment.element =
            bookingManager.boltRepository.initPayment(boltUser.apiToken, bearerToken,
                bookingDueForPayment.element.booking.id, body)
    }
}
