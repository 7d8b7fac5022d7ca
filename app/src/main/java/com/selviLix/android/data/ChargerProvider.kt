/*
 * Gson model holding one charger provider's company id and name.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class ChargerProvider(
  @SerializedName("companyId") val companyId: String,
  @SerializedName("companyName") val companyName: String
)
