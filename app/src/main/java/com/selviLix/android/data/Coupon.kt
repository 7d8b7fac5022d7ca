/*
 * Holds one coupon read by Gson from JSON; dates and times stay as raw strings, and no field is
 * parsed or checked here.
 */
package com.selviLix.android.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel writing and creator from these constructor properties, so a
 * coupon can travel in a Bundle.
 */
@Parcelize
data class Coupon(
    @SerializedName("discountPercent")
    val discountPercent: Float,
    @SerializedName("name")
    val name: String,
    @SerializedName("updatedAt")
    val updatedAt: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("availedOn")
    val availedOn: String,
    @SerializedName("validTill")
    val validTill: String,
    @SerializedName("validFrom")
    val validFrom: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("discountAmount")
    val discountAmount: Float
) : Parcelable
