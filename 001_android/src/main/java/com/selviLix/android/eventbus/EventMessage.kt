/*
 * Pairs a reassignable status string with a reassignable message string.
 */
package com.selviLix.android.eventbus

data class EventMessage(
    var status: String,
    var message: String
)
