/*
 * Gson maps token and user, and both are nullable, so either may be absent.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token")
    val token: String?,
    @SerializedName("user")
    val user: User?
)
