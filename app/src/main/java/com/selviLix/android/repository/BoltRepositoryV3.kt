/*
 * Wraps the app's remote services and local storage behind one repository: the auth,
 * charger/booking, wallet, KYC, feedback and miscellaneous service clients, plus LocalPrefs and
 * the Room-style AppDatabase. Nearly every network method follows one shape. It makes a single
 * suspend call and requires both isSuccess() and a non-null result(). It then compares the status
 * field inside the parsed body against an expected code, usually 200 or 201, and returns part of
 * that body or throws BoltException, BoltInvalidCredentialsException or a plain Exception. The
 * client fields are the only state the instance holds, and no call order is enforced between
 * methods. The storage methods take a Context and hand each request straight to LocalPrefs or to a
 * DAO obtained from AppDatabase.getInstance.
 */
package com.selviLix.android.repository

import android.content.Context
import com.selviLix.android.BoltUser
import com.selviLix.android.api.response.Failure
import com.selviLix.android.api.response.errorResult
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.BoltFeedbackServiceV3
import com.selviLix.android.api.v3.BoltKycServiceV3
import com.selviLix.android.api.v3.BoltMiscellaneousServiceV3
import com.selviLix.android.api.v3.RevosAuthServiceV3
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.AccountLinkingResponse
import com.selviLix.android.api.v3.data.AddMoneyToWalletModel
import com.selviLix.android.api.v3.data.AuthServiceResponseModal
import com.selviLix.android.api.v3.data.BookingLogsResponse
import com.selviLix.android.api.v3.data.ChargerRupeeCampaignCheckModel
import com.selviLix.android.api.v3.data.ChargerVehicleModel
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.ChargersOnMapModel
import com.selviLix.android.api.v3.data.CreateWalletModel
import com.selviLix.android.api.v3.data.FeedbackQuestionsResponse
import com.selviLix.android.api.v3.data.GetWalletDetailsModel
import com.selviLix.android.api.v3.data.KycData
import com.selviLix.android.api.v3.data.NearestChargersListModel
import com.selviLix.android.api.v3.data.OrderStatusModel
import com.selviLix.android.api.v3.data.RefundRequestModal
import com.selviLix.android.api.v3.data.ShareChargerResponse
import com.selviLix.android.api.v3.data.UseFromWalletModel
import com.selviLix.android.api.v3.data.WalletTransactionsModel
import com.selviLix.android.api.v3.data.WithdrawalRequestModal
import com.selviLix.android.data.Booking
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.data.EarningInternal
import com.selviLix.android.data.Product
import com.selviLix.android.exception.BoltException
import com.selviLix.android.exception.BoltInvalidCredentialsException
import com.selviLix.android.storage.database.AppDatabase
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.prefs.LocalPrefs
import java.net.HttpURLConnection
import java.util.ArrayList
import okhttp3.RequestBody
import timber.log.Timber

// Repository that talks to the Revos and Bolt V3 services.
class BoltRepositoryV3 {

    /**
     * Each client is built with create() when the repository is constructed. These are mutable
     * vars, so assigning another instance redirects every method that reads that field from then
     * on.
     */
    var revosBoltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    var revosAuthService: RevosAuthServiceV3 = RevosAuthServiceV3.create()
    var revosWalletService: RevosWalletService = RevosWalletService.create()
    var boltKycService: BoltKycServiceV3 = BoltKycServiceV3.create()
    var boltFeedbackService: BoltFeedbackServiceV3 = BoltFeedbackServiceV3.create()
    var boltMiscellaneousServiceV3: BoltMiscellaneousServiceV3 = BoltMiscellaneousServiceV3.create()

    /**
     * Treats body status 200, 201 or 206 (HTTP_OK, HTTP_CREATED, HTTP_PARTIAL) as success and
     * returns the whole parsed model. Any other body status throws a plain Exception carrying the
     * body's message, which may be null. A failed transport or a null result throws "Failed to
     * register".
     */
    suspend fun registerWithRevos(
        boltUser: BoltUser,
        requestBody: RequestBody
    ): AuthServiceResponseModal {
        // The api token comes from the BoltUser. The body is passed by name, so its position in
        // the service signature does not matter here.
        val response = revosAuthService.registerUser(
            boltUser.apiToken,
            requestBody = requestBody
        )
        // Transport success alone is not enough, because the server can still report failure
        // through the status field of a successfully parsed body.
        if(response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK
                || response.result()?.status == HttpURLConnection.HTTP_CREATED
                || response.result()?.status == HttpURLConnection.HTTP_PARTIAL
            ) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to register")
        }
    }


    /**
     * Accepts the same three body statuses as registerWithRevos, checked in a different order with
     * the same effect. Only the fallback message "Failed to login" differs.
     */
    suspend fun loginWithRevos(
        boltUser: BoltUser,
        requestBody: RequestBody

    ): AuthServiceResponseModal {
        val response = revosAuthService.loginUser(
            boltUser.apiToken,
            requestBody = requestBody
        )
        if(response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK
                || response.result()?.status == HttpURLConnection.HTTP_PARTIAL
                || response.result()?.status == HttpURLConnection.HTTP_CREATED
            ) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to login")
        }
    }
    /**
     * Accepts only body status 200. It then casts the result to AccountLinkingResponse to read its
     * message, so a result of another type throws ClassCastException. A non-200 status throws
     * BoltException with the server message, and if that message is null the `!!` throws
     * NullPointerException instead.
     */
    suspend fun sendOTP(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ): String {
        val response = revosAuthService.sendOTP(
            boltUser.apiToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK) {
                return (response.result()!! as AccountLinkingResponse).message
            } else {
                throw BoltException(response.result()?.message!!)
            }
        } else {
            throw Exception("Failed to send OTP")
        }
    }


    /**
     * Follows exactly the sendOTP rules. Its transport-failure text is also "Failed to send OTP",
     * so callers cannot tell a failed resend from a failed send by message alone.
     */
    suspend fun resendOTP(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ):String{
        val response = revosAuthService.resendOTP(
            boltUser.apiToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK) {
                return (response.result()!! as AccountLinkingResponse).message
            } else {
                throw BoltException(response.result()?.message!!)
            }
        } else {
            throw Exception("Failed to send OTP")
        }
    }

    /**
     * Unlike sendOTP and resendOTP, a non-200 body status here throws a plain Exception rather
     * than BoltException. A caller that catches only BoltException will not intercept it.
     */
    suspend fun verifyOTP(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ):String{
        val response = revosAuthService.verifyOTP(
            boltUser.apiToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK) {
                return (response.result()!! as AccountLinkingResponse).message
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to verify OTP")
        }
    }

    /**
     * Takes the raw app token instead of a BoltUser. Any status other than 200 or 409 throws a
     * plain Exception with the body message.
     */
    suspend fun updateUser(
        appToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): AuthServiceResponseModal {
        val response = revosAuthService.updateUser(appToken, bearerToken, requestBody)

        when {
            response.isSuccess() && response.result() != null -> {
                val data = response.result()
                // A 409 answer is returned to the caller like a 200 one
                if (data != null && (data.status == 200 || data.status == 409)) {
                    return data
                } else {
                    throw Exception(data?.message)
                }
            }

            else -> {
                throw Exception("Failed to update user profile")
            }
        }
    }

    /**
     * Returns the parsed model only for body status 200; other statuses throw with the server
     * message. The transport-failure text is "Failed to verify OTP", the same as verifyOTP's, so
     * that text does not identify which call failed.
     */
    suspend fun mergeAccount(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ):AuthServiceResponseModal {
        val response = revosAuthService.mergeAccount(boltUser.apiToken, bearerToken, requestBody)

        when {
            response.isSuccess() && response.result() != null -> {
                val data = response.result()
                if (data != null && data.status == 200) {
                    return data
                } else {
                    throw Exception(data?.message)
                }
            }

            else -> {
                throw Exception("Failed to verify OTP")
            }
        }
    }



    /**
     * Queries chargers inside a box given by its top-right and bottom-left corners. Two nulls are
     * passed in the slots between the coordinates and the tokens.
     */
    internal suspend fun getAvailableChargers(
        latTopRight: Double,
        lngTopRight: Double,
        latBottomLeft: Double,
        lngBottomLeft: Double,
        boltUser: BoltUser,
        token: String
    ): List<ChargersOnMapModel.ChargerData> {
        var response = try {
            // A network or parsing exception from the call itself is logged at debug level and
            // rethrown unchanged.
            revosBoltService.getAvailableChargers(
                latTopRight,
                lngTopRight,
                latBottomLeft,
                lngBottomLeft,
                null,
                null,
                boltUser.apiToken,
                token
            )
        } catch (e: Exception) {
            Timber.d(e)
            throw e
        }
        // Everything thrown inside this block is also logged before being rethrown. A non-200 body
        // status becomes BoltInvalidCredentialsException, and a failed transport or null result
        // becomes BoltException, both with the same text.
        try {
            when {
                response.isSuccess() && response.result() != null -> {
                    val data = response.result()
                    if (data != null && data.status == 200)
                        return data.data
                    else throw BoltInvalidCredentialsException("Failed to fetch chargers")
                }

                else -> {
                    throw BoltException("Failed to fetch chargers")
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
            throw e
        }
    }


    /**
     * Same error handling as getAvailableChargers. The first and skip values are forwarded as-is
     * after the current coordinates, with no range checks here.
     */
    internal suspend fun getNearestAvailableChargers(
        currentLat: Double,
        currentLng: Double,
        boltUser: BoltUser,
        token: String,
        first: Int,
        skip: Int
    ): List<NearestChargersListModel.ChargersListData> {
        val response = try {
            revosBoltService.getNearestChargersList(
                currentLat,
                currentLng,
                first,
                skip,
                boltUser.apiToken,
                token
            )
        } catch (e: Exception) {
            Timber.d(e)
            throw e
        }
        try {
            when {
                response.isSuccess() && response.result() != null -> {
                    val data = response.result()
                    if (data != null && data.status == 200)
                        return data.data
                    else throw BoltInvalidCredentialsException("Failed to fetch chargers")
                }

                else -> {
                    throw BoltException("Failed to fetch chargers")
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
            throw e
        }
    }

    /**
     * Maps a 403 body whose message is exactly "access denied" to BoltException("Restricted
     * charger"). A 403 with any other message falls through to BoltInvalidCredentialsException. A
     * 200 body with a null charger throws a BoltException naming the id. For example, with id "C1"
     * that message reads " No Charger found by id = C1", including the leading space.
     */
    internal suspend fun getChargerById(
        boltUser: BoltUser,
        token: String,
        id: String
    ): ChargersModel.ChargerData {
        val response = revosBoltService.getChargerById(id, boltUser.apiToken, token)

        when {
            response.isSuccess() && response.result() != null -> {
                response.result()?.let { res ->
                    if (res.status == 403) {
                        // Kotlin's equals on a nullable String is case-sensitive and returns false
                        // for a null message, so only this exact lowercase text triggers the
                        // restricted-charger error.
                        if (res.message.equals("access denied")) {
                            throw BoltException("Restricted charger")
                        }
                    }
                }

                val data = response.result()
                if (data != null && data.status == 200) return data.charger ?: throw BoltException(" No Charger found by id = $id")
                else throw BoltInvalidCredentialsException("Invalid credentials")
            }

            else -> {
                throw BoltException("Failed to fetch charger")
            }
        }
    }

    /**
     * Returns the models list from a 200 body. Any other body status is reported as invalid
     * credentials, and a failed transport or null result as a fetch failure.
     */
    suspend fun getChargerModel(apiToken: String, bearerToken: String): List<Product> {
        val response = revosBoltService.getChargerModels(apiToken, bearerToken)

        when {
            response.isSuccess() && response.result() != null -> {
                val res = response.result()
                if (res != null && res.status == 200) return res.models
                else throw BoltInvalidCredentialsException("Invalid credentials")
            }

            else -> {
                throw BoltException("Failed to fetch charger model")
            }
        }
    }

    /**
     * Requires status 200 and a non-null charger together. Both the in-body failure and the
     * transport failure throw the same "Failed to update charger" BoltException.
     */
    internal suspend fun updateCharger(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ChargersModel.ChargerData {
        val response =
            revosBoltService.updateCharger(chargerId, apiToken, bearerToken, requestBody)
        if (response.isSuccess() && response.result() != null) {
            return if (response.result()?.status == 200 && response.result()?.charger != null) {
                response.result()?.charger!!
            } else {
                throw BoltException("Failed to update charger")
            }

        }
        throw BoltException("Failed to update charger")
    }

    /**
     * A 200 body whose chargers list is null counts as a failure rather than an empty list.
     * Compare getEarnings, which maps a null list to emptyList().
     */
    internal suspend fun getMyChargers(
        apiToken: String,
        bearerToken: String
    ): List<ChargersModel.ChargerData> {
        val response =
            revosBoltService.getMyChargers(apiToken, bearerToken)
        if (response.isSuccess() && response.result() != null) {
            return if (response.result()?.status == 200 && response.result()?.chargers != null) {
                response.result()?.chargers!!
            } else {
                throw BoltException("Failed to fetch chargers")
            }
        }
        throw BoltException("Failed to fetch chargers")
    }

    /**
     * The BLE name goes first in the service call, ahead of both tokens. Only the pingResponse
     * string of a 200 body is returned.
     */
    suspend fun ping(
        apiToken: String,
        bearerToken: String,
        bleName: String
    ): String {
        val response = revosBoltService.ping(bleName, apiToken, bearerToken)
        if (response.isSuccess() && response.result() != null) {
            return if (response.result()?.status == 200) {
                response.result()!!.pingResponse
            } else {
                throw BoltException("Failed to ping charger")
            }
        }
        throw BoltException("Failed to ping charger")
    }

    /**
     * Returns nothing on success. It throws only when a body is parsed and its status is not 200.
     * A failed transport or null result returns silently, so the caller learns nothing in that
     * case.
     */
    suspend fun pingConnected(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ) {
        val response = revosBoltService.pingConnected(chargerId, apiToken, bearerToken, requestBody)
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status != 200) {
                throw BoltInvalidCredentialsException("Invalid credentials")
            }
        }
    }

    /**
     * Needs status 200 and booking data. Otherwise it throws BoltException with the server
     * message, and a null message makes the `!!` throw NullPointerException instead.
     */
    suspend fun startCharging(
        bookingId: String,
        apiToken: String,
        bearerToken: String
    ): BookingData {
        val response = revosBoltService.startCharging(bookingId, apiToken, bearerToken)
        if (response.isSuccess() && response.result() != null) {
            return if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                response.result()?.bookingInternal!!
            } else {
                throw BoltException(response.result()?.message!!)
            }

        }
        throw BoltException("Failed to start charging")
    }


    /**
     * Expects status 201 with booking data. The call order is charger id, api token, stage, bearer
     * token, body. A parsed body with another status throws a plain Exception carrying the server
     * message.
     */
    suspend fun prepaidBooking(
        boltUser: BoltUser,
        bearerToken: String,
        stage: String,
        chargerId: String,
        requestBody: RequestBody
    ): BookingData {
        val response =
            revosBoltService.prepaidBooking(chargerId, boltUser.apiToken, stage, bearerToken, requestBody)
        if (response.isSuccess() && response.result() != null) {
            return if (response.result()?.status == 201 && response.result()?.bookingInternal != null) {
                response.result()?.bookingInternal!!
            } else {
                throw (Exception(response.result()?.message))
            }

        }
        throw BoltException("Failed to book charger")
    }

    /*
     * Each call returns booking data only when the HTTP response succeeds and the parsed body carries
     * the expected status and booking data; anything else throws.
     */
    // Booking Methods
    suspend fun postpaidBooking(
        boltUser: BoltUser,
        bearerToken: String,
        stage: String,
        chargerId: String,
        requestBody: RequestBody
    ): BookingData {
        // Argument order and the 201 rule match prepaidBooking exactly; only the endpoint differs.
        val response = revosBoltService.postpaidBooking(
            chargerId,
            boltUser.apiToken,
            stage,
            bearerToken,
            requestBody
        )

        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == 201 && response.result()?.bookingInternal != null) {
                return response.result()!!.bookingInternal!!
            } else {
                throw Exception(response.result()?.message)
            }
        }
        throw BoltException("Failed to book charger")
    }

    /**
     * The request body is passed before the tokens, matching this service method's parameter
     * order. Success requires status 200 with booking data.
     */
    suspend fun stopCharging(
        bookingId: String,
        requestBody: RequestBody,
        apiToken: String,
        bearerToken: String
    ): BookingData {
        val response = revosBoltService.stopCharging(
            bookingId,
            requestBody,
            apiToken,
            bearerToken
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                return response.result()!!.bookingInternal!!
            } else {
                throw Exception(response.result()?.message)
            }
        }
        throw BoltException("Failed to stop charging")
    }

    /**
     * Inside a successful response, a non-200 status or missing booking gives a generic
     * BoltException without the server message. A failed response goes to the branch below.
     */
    suspend fun cancelBooking(bookingId: String, apiToken: String, bearerToken: String): BookingData {
        val response = revosBoltService.cancelBooking(bookingId, apiToken, bearerToken)
        return when {
            response.isSuccess() && response.result() != null -> {
                if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                    response.result()?.bookingInternal!!
                } else {
                    throw BoltException("Failed to cancel booking")
                }
            }
            else -> {
                // The error body is parsed once and reused
                val failure = response.errorResult()
                // Only a 409 error body surfaces its server message. Any other failed response,
                // for example a 500, or an error body that cannot be parsed, throws "Booking data
                // conflict". A 409 carrying the message "already ended" throws
                // BoltException("already ended").
                if (failure != null && failure.status == 409) {
                    throw BoltException(failure.message)
                }
                throw BoltException("Booking data conflict")
            }
        }
    }

    suspend fun confirmPayment(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody?
    ): BookingData {
        // A null body selects the service overload that sends no body at all; otherwise the body
        // is forwarded. Both paths share the checks below.
        val response = if (requestBody == null) {
            revosBoltService.confirmPayment(bookingId, apiToken, bearerToken)
        } else {
            revosBoltService.confirmPayment(bookingId, apiToken, bearerToken, requestBody)
        }

        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                return response.result()!!.bookingInternal!!
            } else {
                throw Exception(response.result()?.message)
            }
        }
        throw BoltException("Failed to confirm payment")
    }

    suspend fun getUserBookings(apiToken: String, bearerToken: String): List<BookingData> {
        // Any failure, including one from the call itself, is reported the same way
        try {
            val response = revosBoltService.getUserBookings(apiToken, bearerToken)
            if (response.isSuccess() && response.result() != null) {
                if (response.result()?.status == 200 && response.result()?.bookingInternals != null) {
                    return response.result()!!.bookingInternals!!
                }
            }
            // This BoltException is caught by the catch just below and replaced with a new one
            // with the same text. The exception the caller receives therefore carries no cause,
            // whichever step failed.
            throw BoltException("Failed to fetch bookings")
        } catch (e: Exception) {
            throw BoltException("Failed to fetch bookings")
        }
    }

    /**
     * Returns a BookingInternal rather than BookingData. Any single failed condition in the
     * combined guard, whether transport, null body, status or missing booking, gives the same
     * plain Exception.
     */
    suspend fun updateBooking(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): BookingInternal {
        val response = revosBoltService.updateBooking(
            bookingId,
            apiToken,
            bearerToken,
            requestBody
        )

        if (!response.isSuccess() || response.result() == null ||
            response.result()?.status != 200 || response.result()?.bookingInternal == null
        )
            throw Exception("Failed to update booking")

        return response.result()?.bookingInternal!!
    }

    /**
     * When this returns, the guard has already forced the status to be 200, so the Int result is
     * always 200. Callers can treat a normal return as the success signal. The failure text is the
     * same as updateBooking's.
     */
    suspend fun uploadChargingLog(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): Int {
        val response = revosBoltService.uploadChargingLog(
            bookingId,
            apiToken,
            bearerToken,
            requestBody
        )

        if (!response.isSuccess() || response.result() == null
            || response.result()?.status != 200
        )
            throw Exception("Failed to update booking")

        return response.result()?.status!!
    }

    suspend fun endBooking(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): BookingData {
        // `with` makes the response the receiver, so isSuccess(), result() and errorResult() below
        // all read this one response.
        with(revosBoltService.endBooking(bookingId, apiToken, bearerToken, requestBody)) {
            if (isSuccess() && result() != null) {
                // A successful response that lacks status 200 or booking data throws a plain
                // Exception, not BoltException.
                if (result()?.status == 200 && result()?.bookingInternal != null)
                    return result()?.bookingInternal!!
                throw Exception("Failed to end current booking")
            }

            // The failure branch matches cancelBooking: only a 409 error body passes its message
            // through, and every other failure becomes "Booking data conflict".
            errorResult()?.let {
                if (it.status == 409)
                    throw BoltException(it.message)
            }
            throw BoltException("Booking data conflict")
        }
    }

    /**
     * Registration expects status 201 with a charger. A parsed body with any other status throws a
     * plain Exception with the server's message, and a failed transport gives a fixed message.
     */
    internal suspend fun registerCharger(
        apiToken: String,
        stage: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ChargersModel.ChargerData {
        val response = revosBoltService.registerCharger(
            apiToken, stage, bearerToken,
            requestBody
        )
        if (!response.isSuccess() || response.result() == null)
            throw Exception("Failed to register charger")

        if (response.result()?.status == 201 && response.result()?.charger != null)
            return response.result()?.charger!!

        throw Exception(response.result()?.message)
    }

    suspend fun downloadOtaFileBuffer(
        chargerId: String,
        version: String,
        apiToken: String,
        bearerToken: String
    ): String {
        // Only the version and the tokens are sent in the download request.
        val response = revosBoltService.downloadOtaFileBuffer(
            version,
            apiToken,
            bearerToken
        )
        if (!response.isSuccess() || response.result() == null)
            throw BoltException("Failed to update OTA")

        // Any status other than 200 is treated as rejected credentials
        when (response.result()?.status) {
            // A 200 body whose otaFile is null matches this branch without returning. Control then
            // leaves the when and reaches the final "Failed to update OTA" throw.
            200 -> if (response.result()?.otaFile != null) {
                return response.result()?.otaFile!!
            }
            else -> throw BoltInvalidCredentialsException("Invalid credentials")
        }

        throw BoltException("Failed to update OTA")
    }

    /**
     * Mirrors pingConnected. A failed transport or null result returns normally, and only a parsed
     * non-200 body throws.
     */
    suspend fun updateDeviceOtaStatus(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ) {
        val response = revosBoltService.updateDeviceOtaStatus(
            chargerId,
            apiToken,
            bearerToken,
            requestBody
        )
        if (!response.isSuccess() || response.result() == null)
            return

        if (response.result()?.status != 200) {
            throw BoltException("Failed to update OTA status")
        }
    }

    suspend fun syncBookingData(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ChargersModel.ChargerData? {
        // `run` scopes the checks to the response. The declared return type is nullable, but the
        // value is returned only after the non-null charger check, so this path never returns
        // null.
        revosBoltService.syncBookingData(chargerId, apiToken, bearerToken, requestBody).run {
            if (isSuccess() && result() != null && result()?.status == 200 && result()?.charger != null) {
                return result()?.charger
            } else {
                throw BoltException("Failed to sync booking data")
            }
        }
    }

    // Only an explicit "charger not found" reply counts as unregistered; any other outcome is treated as registered.
    internal suspend fun checkIfChargerRegistered(
        boltUser: BoltUser,
        bearerToken: String,
        chargerId: String
    ): Boolean {
        val apiToken = boltUser.apiToken
        // An exception thrown by this call is not caught here and propagates to the caller, rather
        // than falling back to true.
        val res =
            revosBoltService.getChargerById(chargerId, apiToken, bearerToken)
        if (res.isSuccess() && res.result() != null) {
            val charger = res.result()
            // The message is compared only when the body status is 200, as an exact,
            // case-sensitive match. A 200 body with message "ok" returns true, and a 404 body
            // returns true as well.
            if (charger?.status == 200) {
                val message = res.result()?.message
                return message != "charger not found"
            }
        }
        return true
    }

    /**
     * The charger id may be null and is forwarded as-is. A 200 body with a null earnings list
     * becomes an empty list, while any non-200 status throws.
     */
    suspend fun getEarnings(
        apiToken: String,
        bearerToken: String,
        chargerId: String?
    ): List<EarningInternal> {
        val response = revosBoltService.getEarnings(apiToken, bearerToken, chargerId)
        if (response.isSuccess() && response.result() != null && response.result()?.status == 200) {
            return response.result()?.earningInternals ?: emptyList()
        }
        throw Exception("Failed to fetch earnings")
    }

    /**
     * Needs status 200 and booking data. A parsed body without them throws with the server
     * message, and a failed transport throws "Failed to initialise payment".
     */
    internal suspend fun initPayment(
        appToken: String,
        bearerToken: String,
        bookingId: String,
        requestBody: RequestBody
    ): BookingData {
        val response = revosBoltService.initPayment(bookingId, appToken, bearerToken, requestBody)
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                return response.result()?.bookingInternal!!
            }
            throw Exception(response.result()?.message)
        } else {
            throw Exception("Failed to initialise payment")
        }
    }

    /**
     * The wallet counts as created only for status 201 with non-null details, and only the details
     * part is returned.
     */
    suspend fun createWallet(
        customerId: String,
        appToken: String,
        bearerToken: String
    ): CreateWalletModel.Details {
        val response = revosWalletService.createWallet(customerId, appToken, bearerToken)
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == 201 && response.result()?.details != null) {
                return response.result()?.details!!
            }
            throw Exception(response.result()?.message)
        } else {
            throw Exception("Failed to create wallet")
        }
    }

    /**
     * The customer fields and amount go to the service separately from the request body. A 201
     * body is returned whole, and any other status throws with the server message.
     */
    suspend fun addMoneyToWallet(
        customerId: String,
        customerEmail: String,
        customerPhone: String,
        customerName: String,
        amount: Int,
        appToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): AddMoneyToWalletModel {
        val response = revosWalletService.addMoneyToWallet(
            customerId,
            customerEmail,
            customerPhone,
            customerName,
            amount,
            appToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == 201) {
                return response.result()!!
            }
            throw Exception(response.result()?.message)
        } else {
            throw Exception("Failed to add money to wallet")
        }
    }

    suspend fun getOrderStatus(
        customerId: String,
        orderId: String,
        appToken: String,
        bearerToken: String
    ): OrderStatusModel {
        // The service receives the order id before the customer id, which is the reverse of this
        // method's own parameter order. A 201 body counts as success.
        val response =
            revosWalletService.getOrderStatus(orderId, customerId, appToken, bearerToken)
        if (response.isSuccess() == true && response.result() != null) {
            if (response.result()?.status == 201) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to get order status")
        }
    }

    suspend fun getWalletDetails(
        customerId: String,
        appToken: String,
        bearerToken: String
    ): GetWalletDetailsModel.Data? {
        val response =
            revosWalletService.getWalletDetails(customerId, appToken, bearerToken)
        // The caller can get null in two ways: a 400 body, which is treated as an expected outcome
        // rather than an error, and a 200 body whose data field is null.
        if (response.isSuccess() == true && response.result() != null) {
            if (response.result()?.status == 400) {
                return null
            } else if (response.result()?.status == 200) {
                return response.result()?.data
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to get wallet details")
        }
    }

    suspend fun getWalletTransactions(
        customerId: String,
        appToken: String,
        bearerToken: String
    ): List<WalletTransactionsModel.Data.Transaction> {
        val response =
            revosWalletService.getWalletTransactions(customerId, appToken, bearerToken)
        if (response.isSuccess() == true && response.result() != null) {
            if (response.result()?.status == 200) {
                // A null transactions list and an empty one both yield a fresh empty ArrayList, so
                // callers never receive null from a 200 response.
                if (response.result()?.data?.transactions.isNullOrEmpty()) {
                    return ArrayList()
                }
                return response.result()?.data?.transactions!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to get wallet transactions")
        }
    }

    suspend fun createRefundRequest(
        customerId: String,
        bookingId: String,
        amount: Int,
        remark: String,
        appToken: String,
        bearerToken: String
    ): RefundRequestModal {
        // The amount is an Int sent with the booking id and remark. Only body status 200 returns
        // the model.
        val response =
            revosWalletService.createRefundRequest(customerId, bookingId, amount, remark, appToken, bearerToken)
        if (response.isSuccess() == true && response.result() != null) {
            if (response.result()?.status == 200) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to request for refund")
        }
    }

    suspend fun createWithdrawalRequest(
        customerId: String,
        amount: Int,
        appToken: String,
        bearerToken: String
    ): WithdrawalRequestModal {
        // Returns the whole model on body status 200 and throws with the server message otherwise.
        val response =
            revosWalletService.createWithdrawalRequest(customerId, amount, appToken, bearerToken)
        if (response.isSuccess() == true && response.result() != null) {
            if (response.result()?.status == 200) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to request for withdrawal")
        }
    }

    suspend fun useFromWallet(
        amount: Int,
        customerId: String,
        appToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): UseFromWalletModel {
        // Debits the given amount; success is status 200, and the returned model is the parsed
        // body.
        val response =
            revosWalletService.useFromWallet(amount, customerId, appToken, bearerToken, requestBody)
        if (response.isSuccess() == true && response.result() != null) {
            if (response.result()?.status == 200) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to debit from wallet")
        }
    }

    /**
     * Every failure, whether a network exception, non-200 status, null data or a failed cast, is
     * replaced by one BoltException. The server message thrown at the inner else never reaches the
     * caller.
     */
    suspend fun isChargerFromRupeeCampaign(chargerID: String?): ChargerRupeeCampaignCheckModel.ChargerRupeeCampaignCheckData {
        return try {
            val response = boltMiscellaneousServiceV3.isChargerFromRupeeCampaign(chargerID)
            if (response.isSuccess() && response.result() != null) {
                val model = response.result()
                if (model != null && model.status == 200 && model.data != null) {
                    model.data as ChargerRupeeCampaignCheckModel.ChargerRupeeCampaignCheckData
                } else {
                    throw Exception(response.result()?.message)
                }
            } else {
                throw BoltException("Failed to fetch charger details")
            }
        } catch (e: Exception) {
            throw BoltException("Failed to fetch charger details")
        }
    }

    suspend fun getChargerVehicles(key: String?): ArrayList<ChargerVehicleModel.ChargerVehicleModel> {
        return try {
            val response = boltMiscellaneousServiceV3.getVehicleList(key)
            if (response.isSuccess() && response.result() != null) {
                val model = response.result()
                if (model != null && model.status == 200 && model.data != null) {
                    // The generic cast checks only that data is an ArrayList. Element types are
                    // erased at runtime, so a wrong element type would surface only when an item
                    // is used.
                    model.data as ArrayList<ChargerVehicleModel.ChargerVehicleModel>
                } else {
                    throw Exception(response.result()?.message)
                }
            } else {
                throw BoltException("Failed to fetch charger details")
            }
        } catch (e: Exception) {
            throw BoltException("Failed to fetch charger details")
        }
    }

    /**
     * Success needs both non-null kycData and status 200, and the body message is what gets
     * returned. A null message makes `!!` throw, which the catch turns into the same "Failed to
     * submit KYC".
     */
    suspend fun submitChargerKyc(
        apiToken: String,
        bearerToken: String,
        request: RequestBody
    ): String {
        return try {
            val response = boltKycService.submitChargerKyc(
                apiToken,
                bearerToken,
                request
            )

            if (response.isSuccess() && response.result()?.kycData != null) {
                if (response.result()?.status == 200) {
                    response.result()?.message!!
                } else {
                    throw BoltException("Failed to submit KYC")
                }
            } else {
                throw BoltException("Failed to submit KYC")
            }
        } catch (e: Exception) {
            throw BoltException("Failed to submit KYC")
        }
    }

    suspend fun updateChargerKyc(
        apiToken: String,
        bearerToken: String,
        request: RequestBody
    ): String {
        // Same rules as submitChargerKyc against the update endpoint, with every failure mapped to
        // "Failed to update KYC".
        return try {
            val response = boltKycService.updateChargerKyc(
                apiToken,
                bearerToken,
                request
            )

            if (response.isSuccess() && response.result()?.kycData != null) {
                if (response.result()?.status == 200) {
                    response.result()?.message!!
                } else {
                    throw BoltException("Failed to update KYC")
                }
            } else {
                throw BoltException("Failed to update KYC")
            }
        } catch (e: Exception) {
            throw BoltException("Failed to update KYC")
        }
    }

    suspend fun getChargerKyc(
        apiToken: String,
        bearerToken: String,
        productId: String
    ): KycData {
        return try {
            val response = boltKycService.getChargerKyc(
                apiToken,
                bearerToken,
                productId
            )

            if (response.isSuccess() && response.result()?.kycData != null) {
                if (response.result()?.status == 200) {
                    response.result()?.kycData!!
                } else {
                    // The status for the 404 case is read through body() rather than result().
                    // Every exception in this try, including the 404 one built here, is replaced
                    // in the catch by "Product KYC does not exist".
                    if (response.body()?.status == 404) {
                        throw BoltException(response.body()?.message!!)
                    } else {
                        throw BoltException("Failed to fetch KYC")
                    }
                }
            } else {
                throw BoltException("Failed to fetch KYC")
            }
        } catch (e: Exception) {
            throw BoltException("Product KYC does not exist")
        }
    }

    suspend fun getKey(
        apiToken: String,
        bearerToken: String
    ): String {
        return try {
            val response = revosBoltService.getKey(
                apiToken,
                bearerToken
            )

            if (response.isSuccess() && response.result() != null) {
                // Status is read through body() while the key comes from result(). A failure at
                // any point becomes "Failed to fetch Key".
                if (response.body()?.status == 200) {
                    response.result()!!.key
                } else {
                    throw BoltException("Failed to fetch Key")
                }
            } else {
                throw BoltException("Failed to fetch Key")
            }
        } catch (e: Exception) {
            throw BoltException("Failed to fetch Key")
        }
    }

    /**
     * Persists the map of booking id to booking data through LocalPrefs; getActiveBookingDataMap
     * below reads it back and may return null.
     */
    fun saveActiveBookingDataMap(context: Context, bookings: HashMap<String, BookingData>) {
        LocalPrefs.saveActiveBookingDataMap(context, bookings)
    }

    fun getActiveBookingDataMap(context: Context): HashMap<String, BookingData>? {
        return LocalPrefs.getActiveBookingDataMap(context)
    }
    
    suspend fun addUserFeedback(
        apiToken: String,
        stage: String,
        bearerToken: String,
        requestBody: RequestBody
    ): String {
        try {
            val response = boltFeedbackService.addUserFeedback(apiToken, stage, bearerToken, requestBody)
            if (response.isSuccess() && response.result() != null) {
                // Success is status 201, and the body message is returned.
                if (response.body()?.status == 201) {
                    return response.result()!!.message
                } else {
                    throw BoltException("Failed to add feedback")
                }
            } else {
                // For a failed response, only a 400 error body passes its message through. Other
                // statuses, or an error body that cannot be parsed, give the generic text.
                val failure: Failure? = response.errorResult()
                if (failure != null && failure.status == 400) {
                    throw BoltException(failure.message)
                } else {
                    throw BoltException("Failed to add feedback")
                }
            }
        } catch (e: BoltException) {
            throw e
        }
    }

    suspend fun getFeedbackQuestions(
        apiToken: String,
        bearerToken: String,
        productType: String
    ): ArrayList<FeedbackQuestionsResponse.FeedbackData> {
        try {
            // A 200 body yields its data list. Any other outcome, including a network exception,
            // becomes the same BoltException.
            val response = boltFeedbackService.getFeedbackQuestions(apiToken, bearerToken, productType)
            if (response.isSuccess() && response.result() != null) {
                if (response.body()?.status == 200) {
                    return response.result()!!.data
                } else {
                    throw BoltException("Failed fetch feedback questions")
                }
            } else {
                throw BoltException("Failed fetch feedback questions")
            }
        } catch (e: Exception) {
            throw BoltException("Failed fetch feedback questions")
        }
    }

    suspend fun getBookingLogs(
        apiToken: String,
        bearerToken: String,
        bookingId: String
    ): ArrayList<BookingLogsResponse.Data> {
        try {
            // The booking id is sent after the tokens. The stack trace is printed before each
            // failure is rewrapped.
            val response = revosBoltService.getBookingLogs(apiToken, bearerToken, bookingId)
            if (response.isSuccess() && response.result() != null) {
                if (response.body()?.status == 200) {
                    return response.result()!!.data
                } else {
                    throw BoltException("Failed to fetch booking logs")
                }
            } else {
                throw BoltException("Failed to fetch booking logs")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw BoltException("Failed to fetch booking logs")
        }
    }

    suspend fun shareCharger(
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ShareChargerResponse {
        try {
            val response = revosBoltService.shareCharger(apiToken, bearerToken, requestBody)
            if (response.isSuccess() && response.result() != null) {
                // A shared charger is reported with status 201
                if (response.body()?.status == 201) {
                    return response.result()!!
                } else {
                    throw BoltException("Failed to share charger")
                }
            } else {
                throw BoltException("Failed to share charger")
            }
        } catch (e: Exception) {
            // Whatever failed, the stack trace is printed and the caller receives a single "Failed
            // to share charger" BoltException with no cause attached.
            e.printStackTrace()
            throw BoltException("Failed to share charger")
        }
    }

    /**
     * The active booking list is written, cleared and read through LocalPrefs. The offline read
     * may return null.
     */
    fun saveActiveBookingList(context: Context, bookings: List<Booking>) {
        LocalPrefs.saveActiveBookingList(context, bookings)
    }

    fun clearActiveBookingList(context: Context) {
        LocalPrefs.clearActiveBookingList(context)
    }

    fun getActiveBookingsOffline(context: Context): List<Booking>? {
        return LocalPrefs.getActiveBookingsOffline(context)
    }

    /**
     * The places key is stored and read through LocalPrefs; getPlacesKey returns null when nothing
     * is available.
     */
    fun savePlacesKey(context: Context, key: String) {
        LocalPrefs.savePlacesKey(context, key)
    }

    fun getPlacesKey(context: Context): String? {
        return LocalPrefs.getPlacesKey(context)
    }

    /**
     * Each storage call fetches the database through AppDatabase.getInstance(context) and uses the
     * charger-logs DAO. The insert is a suspend call.
     */
    suspend fun insertChargerLogs(context: Context, chargerLog: ChargerLog) {
        AppDatabase.getInstance(context).chargerLogsDao().insert(chargerLog)
    }

    /**
     * This read is not a suspend function, so it runs synchronously on whichever thread calls it.
     */
    fun getChargerLogs(context: Context): List<ChargerLog> {
        return AppDatabase.getInstance(context).chargerLogsDao().getLogs()
    }

    /**
     * Removes one stored log row, matched by its Int id.
     */
    suspend fun deleteChargerLogsById(context: Context, id: Int) {
        AppDatabase.getInstance(context).chargerLogsDao().deleteLogById(id)
    }

    suspend fun insertChargerBookingEvents(context: Context, chargerBookingEvents: ChargerBookingEvents) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().insert(chargerBookingEvents)
    }

    /**
     * Unlike insertChargerBookingEvents, this goes through the DAO's insertOrUpdateEvent, so the
     * DAO decides how an existing matching event is handled.
     */
    suspend fun insertOrUpdateEventBookingEvents(context: Context, chargerBookingEvents: ChargerBookingEvents) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().insertOrUpdateEvent(chargerBookingEvents)
    }

    fun getChargerBookingEvents(context: Context): List<ChargerBookingEvents> {
        return AppDatabase.getInstance(context).chargerBookingEventsDao().getChargerBookingEvents()
    }

    /**
     * Filters stored events by both event type and booking id. Like the other reads here, it is
     * synchronous.
     */
    fun getBookingEventByType(context: Context, eventType: String, bookingId: String): List<ChargerBookingEvents> {
        return AppDatabase.getInstance(context).chargerBookingEventsDao().getBookingEventByType(eventType, bookingId)
    }

    /**
     * Returns the booking ids chosen by the DAO's end-event query, as plain strings.
     */
    fun getEndEventBookingIds(context: Context): List<String> {
        return AppDatabase.getInstance(context).chargerBookingEventsDao().getEndEventBookingIds()
    }

    suspend fun deleteChargerBookingEventsById(context: Context, id: Int) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().deleteChargerBookingEventById(id)
    }

    /**
     * The rows removed are chosen entirely by the DAO's deleteOlderData query; this method adds no
     * condition of its own.
     */
    suspend fun deleteOlderData(context: Context) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().deleteOlderData()
    }
}
