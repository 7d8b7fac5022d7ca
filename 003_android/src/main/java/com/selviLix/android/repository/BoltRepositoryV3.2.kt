package com.selviLix.android.repository

import com.selviLix.android.BoltUser
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.BoltKycServiceV3
import com.selviLix.android.api.v3.RevosAuthServiceV3
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.AuthServiceResponseModal
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.ChargersOnMapModel
import com.selviLix.android.api.v3.data.NearestChargersListModel
import com.selviLix.android.data.Product
import com.selviLix.android.exception.BoltException
import com.selviLix.android.exception.BoltInvalidCredentialsException
import okhttp3.RequestBody
import timber.log.Timber

/**
 * Each call turns a response into its payload or an exception. A failed response or empty body
 * throws one error, and a body status other than the accepted one throws another.
 */
class BoltRepositoryV3 {

    private var boltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    private var authService: RevosAuthServiceV3 = RevosAuthServiceV3.create()
    private var walletService: RevosWalletService = RevosWalletService.create()
    private var boltKycService: BoltKycServiceV3 = BoltKycServiceV3.create()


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
                    // The message comes from the body and may be null, giving an Exception with no
                    // message.
                    throw Exception(data?.message)
                }
            }

            else -> {
                throw Exception("Failed to update user profile")
            }
        }
    }

    suspend fun mergeAccount(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ):AuthServiceResponseModal {
        val response = revosAuthService.mergeAccount(boltUser.apiToken, bearerToken, requestBody)

        when {
            response.isSuccess() && response.result() != null -> {
                val data = response.result()
                // Only 200 is accepted here, unlike updateUser, which also returns 409 bodies.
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



    internal suspend fun getAvailableChargers(
        latTopRight: Double,
        lngTopRight: Double,
        latBottomLeft: Double,
        lngBottomLeft: Double,
        boltUser: BoltUser,
        token: String
    ): List<ChargersOnMapModel.ChargerData> {
        var response = try {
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
            // Transport failures are logged and rethrown unchanged, so callers see the original
            // exception type.
            Timber.d(e)
            throw e
        }
        try {
            when {
                response.isSuccess() && response.result() != null -> {
                    val data = response.result()
                    // A body status other than 200 is reported as invalid credentials, which is
                    // kept apart from the BoltException thrown for a failed response.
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
     * first and skip are passed through unchanged; no range check is made here.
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

    internal suspend fun getChargerById(
        boltUser: BoltUser,
        token: String,
        id: String
    ): ChargersModel.ChargerData {
        val response = revosBoltService.getChargerById(id, boltUser.apiToken, token)

        when {
            response.isSuccess() && response.result() != null -> {
                response.result()?.let { res ->
                    if (res.status == 200 && res.status == 403) {
                        if (res.message.equals("access denied")) {
                            throw BoltException("Restricted charger")
                        }
                    }
                }

                val data = response.result()
                // A 200 body without a charger is a BoltException naming the id, not a credentials
                // error.
                if (data != null && data.status == 200) return data.charger ?: throw BoltException(" No Charger found by id = $id")
                else throw BoltInvalidCredentialsException("Invalid credentials")
            }

            else -> {
                throw BoltException("Failed to fetch charger")
            }
        }
    }

    /**
     * Unlike the internal calls, this takes the raw tokens rather than a BoltUser, and it does not
     * log.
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

}
