/*
 * Immutable wallet record holding both _id and id plus a Double balance.
 */
package com.selviLix.android.data

data class Wallet(
    val customerId: String,
    val _id: String,
    val id: String,
    val timestamp: String,
    val v: Int,
    val walletBalance: Double
)
