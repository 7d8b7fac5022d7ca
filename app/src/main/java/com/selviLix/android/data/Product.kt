/*
 * Describes a product model that Gson reads from JSON, with electrical ratings held as UnitValue
 * objects and the rest held as strings or a deleted flag.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * createdAt and updatedAt stay as raw strings, so any date parsing falls to the caller.
 */
data class Product(
    @SerializedName("powerRating")
    val powerRating: UnitValue,
    @SerializedName("current")
    val current: UnitValue,
    @SerializedName("voltage")
    val voltage: UnitValue,
    @SerializedName("deleted")
    val deleted: Boolean,
    @SerializedName("modelName")
    val modelName: String,
    @SerializedName("modelId")
    val modelId: String,
    @SerializedName("manufacturerName")
    val manufacturerName: String,
    @SerializedName("mode")
    val mode: String,
    @SerializedName("communicationProtocol")
    val communicationProtocol: String,
    @SerializedName("connectorType")
    val connectorType: String,
    @SerializedName("createdAt")
    val createdAt :String,
    @SerializedName("updatedAt")
    val updatedAt : String,
)
