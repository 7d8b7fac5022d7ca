/*
 * Wraps a status and coupons; Gson leaves coupons null when the data key is absent.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class CouponResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val coupons: List<Coupon>?
)
