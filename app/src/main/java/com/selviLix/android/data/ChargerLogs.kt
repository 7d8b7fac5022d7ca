/*
 * Groups four optional string-to-string maps (charging details, summary, events and power packets)
 * into one Parcelable.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.HashMap

/**
 * Every map defaults to null, so a no-argument instance carries no log data.
 */
@Parcelize
data class ChargerLogs (var chargingDetails: HashMap<String, String>? = null, var chargingSummary: HashMap<String, String>? = null, var chargingEvents: HashMap<String, String>? = null, var chargerPowerPackets: HashMap<String, String>? = null) :
    Parcelable
