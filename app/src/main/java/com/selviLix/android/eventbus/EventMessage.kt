/*
 * Holds a status and message, plus an amount and booking id.
 */
package com.selviLix.android.eventbus

data class EventMessage(var status: String, var message:String) {

    /**
     * Body properties like this are left out of equals, hashCode, copy and toString.
     */
    var amount: Int = 0

    var bookingId: String? = null
}
