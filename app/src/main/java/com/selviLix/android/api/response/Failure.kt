/*
 * Error payload that can be passed as a Parcelable. Its defaults are an empty message and status
 * 0.
 */
package com.selviLix.android.api.response

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Failure(
    var message: String = "",
    var status: Int = 0
) : Parcelable
