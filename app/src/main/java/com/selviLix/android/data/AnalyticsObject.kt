/*
 * Analytics event record; every field is nullable, so any value may be absent.
 */
package com.selviLix.android.data

data class AnalyticsObject(
    val open_user_id: String?,
    val bolt_user_id: String?,
    val app_version: String?,
    val platform: String?,
    val activity: String?,
    val latitude: Double?,
    val longitude: Double?,
    val timezone: String?,
    val timestamp: String?
)
