/*
 * Mutable Parcelable user record; only id, address and permissions may be omitted when
 * constructing it.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class User(
    var id: String? = null,
    var firstName: String?,
    var lastName: String?,
    var email: String?,
    var phone: String?,
    var address: String? = null,
    var permissions: List<String>? = null
): Parcelable
