/*
 * Holds the same three fields as BoltDevice, each nullable and defaulting to null.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RegisterCharger(var AESKey: String? = null, var bleMac: String? = null, var chargerId: String? = null) : Parcelable
