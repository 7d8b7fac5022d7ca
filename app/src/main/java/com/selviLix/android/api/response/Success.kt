/*
 * Parcelable reply with a message and status; open for subclassing.
 */
package com.selviLix.android.api.response

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
open class Success(
    var message: String = "",
    var status: Int = 0
) : Parcelable
