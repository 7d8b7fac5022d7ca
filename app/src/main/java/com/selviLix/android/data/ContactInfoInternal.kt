/*
 * Describes a contact record that Gson reads or writes as JSON, with id and timestamp fields that
 * ContactInfo lacks.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class ContactInfoInternal(
    @SerializedName("city")
 var city: String,
    @SerializedName("name")
 var name: String,
    @SerializedName("updatedAt")
 var updatedAt: String,
    @SerializedName("email")
 var email: String,
    @SerializedName("state")
 var state: String,
    @SerializedName("address2")
 var address2: String,
    @SerializedName("id")
 var id: String,
    @SerializedName("address1")
 var address1: String,
    @SerializedName("createdAt")
 var createdAt: String,
    @SerializedName("panNo")
 var panNo: String?,
    @SerializedName("gstin")
 var gstin: String?,
    @SerializedName("aadharNo")
 var aadharNo: String?,
    @SerializedName("pincode")
 var pincode: String,
    @SerializedName("phone")
 var phone: String
)
