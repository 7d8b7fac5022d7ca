package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The auth service's answer to register, login, update and merge: its own status (200, 201
 * registered, 206 profile incomplete, 409 conflict), a message, and the session token with the user.
 */
data class AuthServiceResponseModal(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: Data
) {
    data class Data(
        @SerializedName("token") val token: String,
        @SerializedName("user") val user: User
    ) {
        data class User(
            @SerializedName("_id") val id: String?,
            @SerializedName("firstName") val firstName: String?,
            @SerializedName("lastName") val lastName: String?,
            @SerializedName("email") val email: String?,
            @SerializedName("phone") val phone: String?,
            @SerializedName("address") val address: String?,
            @SerializedName("permissions") val permissions: List<String>?
        )
    }
}
