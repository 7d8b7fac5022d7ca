/*
 * Forwards the given response string unchanged to each registered callback's onFeedbackAdded.
 */
package com.selviLix.android.managers

internal class FeedbackAddedNotifier(
    private val manager: BookingManager,
    private val response: String
) {
    suspend fun runSuspend() {
        manager.callbacks.forEach {
            it.onFeedbackAdded(response)
        }
    }
}
