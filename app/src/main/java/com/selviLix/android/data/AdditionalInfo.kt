/*
 * Bundles three nullable strings into a mutable value that Parcelize makes Parcelable.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AdditionalInfo(
    var pan: String?,
    var adhaar: String?,
    var gst: String?
) : Parcelable
