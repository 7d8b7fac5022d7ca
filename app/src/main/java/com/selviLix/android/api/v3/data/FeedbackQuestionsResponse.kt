/*
 * Gson fills these nested classes from the feedback service's JSON by their @SerializedName keys:
 * data holds one FeedbackData per rating group, and each group lists its questions with their
 * answer options.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The feedback service's questions for a product type, grouped by the rating they belong to.
 */
data class FeedbackQuestionsResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val data: ArrayList<FeedbackData>
) {
    /**
     * uniqueRating is nullable, so a group may arrive without a rating value.
     */
    data class FeedbackData(
        @SerializedName("uniqueRating") val uniqueRating: String?,
        @SerializedName("questions") val questions: ArrayList<Questions>
    ) {
        data class Questions(
            @SerializedName("questionId") val questionId: String,
            @SerializedName("question") val question: String,
            @SerializedName("options") val options: ArrayList<Options>
        ) {
            data class Options(
                @SerializedName("value") val value: String
            )
        }
    }
}
