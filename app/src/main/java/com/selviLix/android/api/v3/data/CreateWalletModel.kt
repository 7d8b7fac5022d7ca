/*
 * Gson fills this wallet-creation response: a message, a numeric status and a trace id around the
 * new wallet's Details. Details keeps id and _id as separate strings, maps the JSON key __v to v,
 * and holds walletBalance as a Double.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

data class CreateWalletModel(

    @SerializedName("details")
    val details: Details,

    @SerializedName("message")
    val message: String,

    @SerializedName("status")
    val status: Int,

    @SerializedName("traceid")
    val traceid: String

){
    data class Details(

        @SerializedName("customerId")
        val customerId: String,

        @SerializedName("id")
        val id: String,

        @SerializedName("_id")
        val _id: String,

        @SerializedName("timestamp")
        val timestamp: String,

        @SerializedName("__v")
        val v: Int,

        @SerializedName("walletBalance")
        val walletBalance: Double

    )
}
