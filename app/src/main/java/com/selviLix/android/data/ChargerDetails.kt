/*
 * Gson model that joins one charger's own data with the availability, specification, payment,
 * station and incharge sections typed by BoltCharger.
 */
package com.selviLix.android.data

import com.selviLix.android.api.v3.data.BoltCharger
import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable var, so a key missing from the JSON leaves that section null.
 */
data class ChargerDetails(
  @SerializedName("charger") var charger: ChargerData?,
  @SerializedName("availability") var availability: BoltCharger.Availability?,
  @SerializedName("specification") var specification: BoltCharger.Specification?,
  @SerializedName("paymentDetails") var paymentDetails: BoltCharger.PaymentDetails?,
  @SerializedName("station") var station: BoltCharger.Station?,
  @SerializedName("incharge") var incharge: BoltCharger.Incharge?,
)
