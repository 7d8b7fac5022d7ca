/*
 * Carries a feedback submission whose fields Gson writes under the @SerializedName keys;
 * @Parcelize makes it Parcelable so it can pass between Android components, and defaults allow
 * building it empty and filling it in.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AddFeedbackRequest(

        @SerializedName("userRating")
        var userRating: String? = null,

        @SerializedName("responded")
        var responded: Boolean? = null,

        @SerializedName("response")
        var response: ArrayList<Response> = arrayListOf(),

        @SerializedName("bookingId")
        var bookingId: String? = null,

        @SerializedName("productId")
        var productId: String? = null,

        @SerializedName("productType")
        var productType: String? = null

) : Parcelable {

    /**
     * One answer: a question id with a list of string values, so one question can hold several
     * entries; it is Parcelable too, as the outer list needs.
     */
    @Parcelize
    data class Response(

            @SerializedName("questionId")
            var questionId: String? = null,

            @SerializedName("value")
            var value: ArrayList<String> = arrayListOf()

    ) : Parcelable
}
