/*
 * Holds mutable on/off flags for charger cost, availability, marker colour and health level, each
 * false by default.
 */
package com.selviLix.android.data

/**
 * As a data class, copy() can flip one flag and keep the rest unchanged.
 */
data class BoltChargerFilters(
    var freeCharger: Boolean = false,
    var paidCharger: Boolean = false,
    var availableCharger: Boolean = false,
    var changeMarkerColor: Boolean = false,
    var chargerHealthAll: Boolean = false,
    var chargerHealthHealthy: Boolean = false,
    var chargerHealthModerate: Boolean = false,
    var chargerHealthCritical: Boolean = false,
    var chargerHealthInactive: Boolean = false
)
