/*
 * Gson-parsed policy that adds a Company and holds SubscriptionOffersInternal offers; id alone is
 * declared non-null, yet Gson can leave it null.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class SubscriptionPolicyInternal(
    @SerializedName("name") val name: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("company") val company: Company?,
    @SerializedName("id") val id: String,
    @SerializedName("offers") val offers: ArrayList<SubscriptionOffersInternal>?,
    @SerializedName("type") val type: String?
)
