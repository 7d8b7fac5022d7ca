package com.selviLix.android.repository

import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.ChargerRupeeCampaignCheckModel
import com.selviLix.android.api.v3.data.ChargerVehicleModel
import com.selviLix.android.api.v3.data.KycData
import com.selviLix.android.exception.BoltException

import java.util.ArrayList

import okhttp3.RequestBody

/**
 * Every method here turns any failure into a BoltException with a fixed message, so callers cannot
 * tell a network error from an HTTP or status failure.
 */
class BoltRepositoryV3 {

    private var boltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    private var walletService: RevosWalletService = RevosWalletService.create()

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
            // The server message thrown in the inner branch is discarded here. Callers always get
            // this one text.
            throw BoltException("Failed to fetch charger details")
        }
    }

    suspend fun getChargerVehicles(key: String?): ArrayList<ChargerVehicleModel.ChargerVehicleModel> {
        return try {
            val response = boltMiscellaneousServiceV3.getVehicleList(key)
            if (response.isSuccess() && response.result() != null) {
                val model = response.result()
                if (model != null && model.status == 200 && model.data != null) {
                    // This generic cast is unchecked, so element types are not verified at this
                    // point.
                    model.data as ArrayList<ChargerVehicleModel.ChargerVehicleModel>
                } else {
                    throw Exception(response.result()?.message)
                }
            } else {
                throw BoltException("Failed to fetch charger details")
            }
        } catch (e: Exception) {
            // Failures are reported with the same text as the charger lookup.
            throw BoltException("Failed to fetch charger details")
        }
    }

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

            // Success needs an HTTP success and non-null kycData even though only the message is
            // returned. Status 200 is checked separately.
            if (response.isSuccess() && response.result()?.kycData != null) {
                if (response.result()?.status == 200) {
                    // A null message with status 200 throws here and ends as the generic failure.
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
                    // Reached only when kycData is present but status is not 200. A 404 carries
                    // the server message, which the catch below then replaces.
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
            // Every failure in the try ends here, including the 404 message thrown above, so
            // callers only ever see this text.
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
                // The status is read from the response body, not the HTTP code.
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
}
