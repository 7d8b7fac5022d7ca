/*
 * Company model read by Gson; @Parcelize generates its Parcelable code so instances can be passed
 * in Bundles.
 */
package com.selviLix.android.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Company(
  @SerializedName("name") val name: String,
  @SerializedName("id") val id: String,
  @SerializedName("code") val code: String
): Parcelable
