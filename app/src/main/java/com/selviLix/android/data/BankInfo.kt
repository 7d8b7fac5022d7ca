/*
 * Holds bank account details as a mutable Parcelable value, where only the nickname may be null.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BankInfo(
    var accountNumber: String,
    var bankName: String,
    var accountNickName: String?,
    var ifsc: String
) : Parcelable
