/*
 * Parcelable asset summary whose parcel code @Parcelize generates, and every field may be null.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Asset(
    val UID: String?,
    val type: String?,
    val contact: String?,
    val contactName: String?,
    val syncComplete: Boolean?
) : Parcelable
