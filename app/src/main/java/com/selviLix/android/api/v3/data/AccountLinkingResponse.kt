/*
 * Holds the Gson-mapped reply to an account-linking call: a numeric status and its message text.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

data class AccountLinkingResponse(

        @SerializedName("status")
        val status: Int,

        @SerializedName("message")
        val message: String

)
