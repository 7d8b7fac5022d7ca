package com.selviLix.android.api.v3.data

/**
 * A person a charger owner shares a charger with, as BoltManager.shareCharger sends it.
 */
data class SharingUser(
    val name: String,
    val phone: String
)
