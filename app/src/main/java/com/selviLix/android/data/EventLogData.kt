/*
 * Holds one logged event's two user ids, app version, platform, activity, coordinates, timezone
 * and timestamp, each optional.
 */
package com.selviLix.android.data

/**
 * Every property defaults to null and is a var, so an instance can start empty and be filled field
 * by field.
 */
data class EventLogData(
    var openUserId : String? = null,
    var boltUserId : String? = null,
    var appVersion : String? = null,
    var platform : String? = null,
    var activity : String? = null,
    var latitude : Double? = null,
    var longitude : Double? = null,
    var timezone : String? = null,
    var timeStamp : String? = null
)
