/*
 * Pairs an integer status with a charger record, which is null when "data" is absent or null.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class SyncInfoObjectResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val syncInfoObject: SyncInfoObject?
)
