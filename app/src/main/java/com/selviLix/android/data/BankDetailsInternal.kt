/*
 * Gson maps a JSON bank-details record onto this class, binding each property to the key named in
 * its SerializedName annotation. The timestamps stay as raw strings, with no date parsing here.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class BankDetailsInternal(

    @SerializedName("updatedAt")
    var updatedAt: String,

    @SerializedName("bankName")
    var bankName: String,

    @SerializedName("bankAccount")
    var bankAccount: String,

    @SerializedName("id")
    var id: String,

    @SerializedName("accountHolder")
    var accountHolder: String,

    @SerializedName("createdAt")
    var createdAt: String,

    @SerializedName("ifsc")
    var ifsc: String
)
