/*
 * Holds one charger product record that Gson reads or writes as JSON; every field is nullable and
 * defaults to null, so a missing key leaves null.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The JSON key _id maps to the property Id; createdAt, updatedAt and status stay raw strings, so
 * no date or status parsing happens here.
 */
data class ChargerProduct(
        @SerializedName("productId")
        var productId: String? = null,
        @SerializedName("type")
        var type:String? = null,
        @SerializedName("registrantId")
        var registrantId:String? = null,
        @SerializedName("companyId")
        var companyId:String? = null,
        @SerializedName("approved")
        var approved:Boolean? = null,
        @SerializedName("deleted")
        var deleted:Boolean? = null,
        @SerializedName("_id")
        var Id:String? = null,
        @SerializedName("createdAt")
        var createdAt:String? = null,
        @SerializedName("updatedAt")
        var updatedAt:String? = null,
        @SerializedName("status")
        var status:String? = null
)
