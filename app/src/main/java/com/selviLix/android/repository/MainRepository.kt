/*
 * Wraps calls on REVOSService for charger bookings, payment accounts, subscriptions and coupons,
 * turning each response into a return value or an exception. Each method makes one suspend call,
 * checks the response's status field, and then either unwraps the payload or throws. Most methods
 * treat any status other than 200 as BoltInvalidCredentialsException. addPaymentAccount instead
 * needs 201 and a non-null account, and getActiveSubscription throws BoltException. No state is
 * kept between calls beyond the service reference, so the methods can be called in any order.
 */
package com.selviLix.android.repository

import com.selviLix.android.BoltUser
import com.selviLix.android.api.REVOSService
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.data.Coupon
import com.selviLix.android.data.PaymentAccountInternal
import com.selviLix.android.data.SubscriptionInternal
import com.selviLix.android.exception.BoltException
import com.selviLix.android.exception.BoltInvalidCredentialsException
import okhttp3.RequestBody

/**
 * revosService is a var, so it can be swapped after construction, and every method reads the
 * current value when it runs.
 */
class MainRepository(var revosService: REVOSService) {

    /**
     * Book a charger
     *
     * @return BookingInternal
     * @throws BoltInvalidCredentialsException
     */
    suspend fun bookCharger(
        boltUser: BoltUser,
        bearerToken: String,
        chargerId: String,
        requestBody: RequestBody
    ): BookingInternal {
        // The api token is taken from boltUser here, while the other methods receive it as a
        // separate string.
        val response = revosService.bookCharger(
            chargerId,
            boltUser.apiToken,
            bearerToken = bearerToken,
            requestBody = requestBody
        )


        // Only exactly 200 counts as success, so a 201 or any other 2xx code also ends in the
        // credentials exception.
        if (response.status == 200) {
            val bookingDetails = response.bookingInternal

            // The booking is unwrapped one level below response.bookingInternal, whereas
            // endBooking returns response.bookingInternal itself.
            return bookingDetails.booking


        } else {
            throw BoltInvalidCredentialsException("Invalid credentials")
        }
    }

    /**
     * End a booking
     *
     * @return BookingInternal
     * @throws BoltInvalidCredentialsException
     */
    suspend fun endBooking(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): BookingInternal {
        val response = revosService.endBooking(
            bookingId,
            apiToken,
            bearerToken = bearerToken,
            requestBody = requestBody
        )


        if (response.status == 200) {
            return response.bookingInternal


        } else {
            throw BoltInvalidCredentialsException("Invalid credentials")
        }
    }

    /**
     * Delete a payment account
     *
     * @throws BoltInvalidCredentialsException
     */
    suspend fun deletePaymentAccount(
        paymentMethodId: String,
        apiToken: String,
        bearerToken: String,
    ) {
        val response = revosService.deletePaymentMethod(
            paymentMethodId,
            apiToken,
            bearerToken = bearerToken,
        )


        // On success this returns Unit without reading anything else from the response.
        if (response.status == 200) {
            return

        }

        throw BoltInvalidCredentialsException("Invalid credentials")
    }


    /**
     * Add a payment account for user to use
     *
     * @return PaymentAccountInternal
     * @throws Exception
     */
    suspend fun addPaymentAccount(
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): PaymentAccountInternal {
        val paymentResponse = revosService.addPaymentMethod(
            apiToken,
            bearerToken,
            requestBody
        )
        val paymentAccountInternal = paymentResponse.paymentAccountInternal
        // Success here means 201 rather than 200, and a 201 with a null account still throws, so
        // callers never receive null.
        if (paymentResponse.status == 201 && paymentAccountInternal != null) {
            return paymentAccountInternal

        } else {
            // This throws a plain Exception, so a catch block for BoltInvalidCredentialsException
            // will not catch this failure.
            throw Exception("Failed to add account")
        }
    }

    /**
     * Get the payment accounts of the user
     *
     * @return list of PaymentAccountInternal, empty if none
     * @throws BoltInvalidCredentialsException
     */
    suspend fun getPaymentAccounts(
        apiToken: String,
        bearerToken: String,
        stage: String
    ): List<PaymentAccountInternal> {
        // The stage argument is sent as the service's stage query parameter.
        val paymentResponse =
            revosService.getPaymentMethod(apiToken, bearerToken, stage = stage)
        if (paymentResponse.status == 200) {
            // A null list in a 200 response becomes an empty list, so callers cannot tell null
            // from empty.
            return paymentResponse.paymentAccountInternals ?: emptyList()
        } else {
            throw BoltInvalidCredentialsException("Invalid credentials")
        }
    }


    suspend fun getActiveSubscription(
        apiToken: String,
        bearerToken: String
    ): SubscriptionInternal? {
        val response = revosService.getActiveSubscription(apiToken, bearerToken)
        return if (response.status == 200) {
            // Unlike the list methods, a 200 response with no subscription is returned to the
            // caller as null.
            response.subscriptionInternals
        } else {
            throw BoltException("Failed to fetch user subscription")
        }
    }


    suspend fun getCoupons(
        apiToken: String,
        bearerToken: String
    ): List<Coupon> {
        val response = revosService.getCoupons(apiToken, bearerToken)
        return if (response.status == 200) {
            // As in getPaymentAccounts, a null coupon list becomes empty.
            response.coupons ?: emptyList()
        } else {
            throw BoltInvalidCredentialsException("Invalid credentials")
        }
    }
}
