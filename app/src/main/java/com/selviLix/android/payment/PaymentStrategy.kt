/*
 * Strategy contract: each implementation performs a payment for an integer amount.
 */
package com.selviLix.android.payment

interface PaymentStrategy {
    fun pay(amount: Int)
}
