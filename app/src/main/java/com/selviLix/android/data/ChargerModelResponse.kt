/*
 * Gson envelope for a charger model list, where the JSON "data" array fills models.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class ChargerModelResponse(
  @SerializedName("status") val status: Int,
  @SerializedName("data") val models: List<Product>,
  @SerializedName("message") val message: String,
)
