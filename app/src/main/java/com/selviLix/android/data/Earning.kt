/*
 * Holds one earning entry, with every value, amounts included, kept as a String.
 */
package com.selviLix.android.data

data class Earning (
    val startTime: String,
    val endTime: String,
    val amount: String,
    val leasorCost: String,
    val leaseeConsumption: String,
    val clearanceStatus: String,
    val id: String
)
