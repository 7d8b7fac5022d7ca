/*
 * Holds the Gson-mapped reply to a feedback submission: a numeric status and a message.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

data class AddFeedbackResponse(

        @SerializedName("status")
        val status: Int,

        @SerializedName("message")
        val message: String

)
