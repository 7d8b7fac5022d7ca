/*
 * Parcelable holder for a beneficiary's name, phone, email and postal address, passable between
 * Android components.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ContactInfo(
    var beneficiaryName:String,
    var beneficiaryPhone:String,
    var beneficiaryEmail:String,
    var address1:String,
    var address2:String,
    var city:String,
    var state:String,
    var pinCode:String
):Parcelable
