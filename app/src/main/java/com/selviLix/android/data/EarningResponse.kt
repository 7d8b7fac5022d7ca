/*
 * Wraps a status and earning entries; the list is null if data is missing.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class EarningResponse (
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val earningInternals: List<EarningInternal>?
)
