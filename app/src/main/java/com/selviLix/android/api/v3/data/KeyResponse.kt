package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The answer to /restricted/key: the places key handed to the app.
 */
data class KeyResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("key") val key: String
)
