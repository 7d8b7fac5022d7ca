/*
 * Gson reads the integer "status" field of a JSON reply into this immutable holder.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class ServiceProviderResponse (
    @SerializedName("status")
    val status : Int
)
