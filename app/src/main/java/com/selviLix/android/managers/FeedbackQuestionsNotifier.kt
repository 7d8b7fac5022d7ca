/*
 * Delivers a string-keyed map of feedback questions to each callback registered on the booking
 * manager.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.FeedbackQuestionsByRating
import kotlinx.coroutines.CoroutineScope

internal class FeedbackQuestionsNotifier(
    private val bookingManager: BookingManager,
    private val feedbackQuestionsByRating: HashMap<String, FeedbackQuestionsByRating>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Every callback receives the same mutable map, so changes made by one are seen by later
        // ones.
        bookingManager.callbacks.forEach { callbacks ->
            callbacks.onFeedbackQuestionsAvailable(feedbackQuestionsByRating)
        }
    }
}
