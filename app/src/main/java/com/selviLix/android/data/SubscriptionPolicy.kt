/*
 * Gson-parsed subscription policy: each property reads its SerializedName key, and only id is
 * declared non-null.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class SubscriptionPolicy(
    @SerializedName("name") val name: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("id") val id: String,
    @SerializedName("offers") val offers: ArrayList<SubscriptionOffers>?,
    @SerializedName("type") val type: String?
)
