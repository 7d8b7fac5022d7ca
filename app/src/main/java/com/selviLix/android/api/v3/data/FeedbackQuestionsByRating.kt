package com.selviLix.android.api.v3.data

/**
 * The feedback questions of one rating, as BookingManager hands them to its callbacks (mapped from
 * FeedbackQuestionsResponse.FeedbackData).
 */
data class FeedbackQuestionsByRating(
    val uniqueRating: String?,
    val questions: ArrayList<FeedbackQuestion>
) {
    data class FeedbackQuestion(
        val questionId: String,
        val question: String,
        val options: ArrayList<Options>
    ) {
        data class Options(
            val value: String
        )
    }
}
