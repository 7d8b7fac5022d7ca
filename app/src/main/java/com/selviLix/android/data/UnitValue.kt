/*
 * Unit label with a float value, parsed by Gson and made Parcelable through Parcelize.
 */
package com.selviLix.android.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class UnitValue(
    @SerializedName("unit") val unit: String,
    @SerializedName("value") val value: Float
):Parcelable
