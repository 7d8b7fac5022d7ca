/*
 * Gson envelope for a charger ping, whose reply arrives under "data" as a String.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class ChargerPingResponse(
  @SerializedName("status") val status: Int,
  @SerializedName("message") val message: String,
  @SerializedName("data") val pingResponse: String
)
