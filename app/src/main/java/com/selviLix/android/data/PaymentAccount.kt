/*
 * Payment account model that Android can pass between components as a Parcelable.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel code, so each property type must itself be parcelable.
 */
@Parcelize
data class PaymentAccount(
    var name: String,
    var updatedAt: String,
    var id: String,
    var status: String,
    var createdAt: String,
    var address: String?,
    var type: String,
    var contactInfo: ContactInfo?,
    var bankInfo : BankInfo?,
    var additionalInfo : AdditionalInfo?
) : Parcelable
