/*
 * Gson model of a payment account as the JSON carries it, with stage, vendorId and service fields
 * that PaymentAccount lacks, plus nested bank and contact details.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * SerializedName fixes each JSON key, so renaming a property, such as bankDetailsInternal read
 * from "bankDetails", leaves parsing unchanged.
 */
data class PaymentAccountInternal(
    @SerializedName("stage")
    var stage: String,

    @SerializedName("name")
    var name: String,

    @SerializedName("updatedAt")
    var updatedAt: String,

    @SerializedName("vendorId")
    var vendorId: String,

    @SerializedName("service")
    var service: String,

    @SerializedName("id")
    var id: String,

    @SerializedName("status")
    var status: String,

    @SerializedName("createdAt")
    var createdAt: String,

    @SerializedName("address")
    var address: String?,

    @SerializedName("type")
    var type: String,

    @SerializedName("bankDetails")
    var bankDetailsInternal: BankDetailsInternal? = null,

    @SerializedName("contactInfo")
    val contactInfoInternal: ContactInfoInternal? = null
)
