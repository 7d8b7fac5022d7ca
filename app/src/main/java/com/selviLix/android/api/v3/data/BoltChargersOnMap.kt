/*
 * Parcelable holders pairing one charger's state with its station's map coordinates, so they can
 * travel between Android components in a Bundle or Intent. Outer and charger fields default to
 * null, so an instance can be built empty and filled in later.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BoltChargersOnMap(
    var charger: Charger? = null,
    var station: Station? = null
) : Parcelable {

    @Parcelize
    data class Charger(
        var chargerId: String? = null,
        var chargerStatus: String? = null,
        var usageType: String? = null,
        var health: String? = null
    ) : Parcelable {

    }

    @Parcelize
    data class Station(
        var location: Location? = null
    ) : Parcelable {

        /**
         * Unlike the outer types, Location has no defaults, so both coordinates must be supplied.
         */
        @Parcelize
        data class Location(
            var latitude: Double,
            var longitude: Double
        ) : Parcelable {
        }
    }

    enum class USAGE {
        PRIVATE,
        PUBLIC_PAID,
        PUBLIC_FREE,
        RESTRICTED_FREE,
        RESTRICTED_PAID
    }

    enum class STATUS {
        AVAILABLE,
        UNAVAILABLE,
        BOOKED,
        CHARGING,
        STOPPED
    }

    enum class CHARGER_HEALTH_STATUS {
        HEALTHY,
        MODERATE,
        CRITICAL,
        INACTIVE
    }

}
