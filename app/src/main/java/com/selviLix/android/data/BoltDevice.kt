/*
 * Bundles a charger id with its bleMac and AESKey, non-null strings, as a Parcelable.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BoltDevice(var AESKey: String, var bleMac: String, var chargerId: String) : Parcelable
