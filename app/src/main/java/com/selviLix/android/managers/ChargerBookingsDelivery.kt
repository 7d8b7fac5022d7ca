/*
 * Passes charger bookings to the manager's callback; nothing happens when no callback is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.ChargerBooking

internal fun deliverChargerBookings(manager: BoltManager, list: ArrayList<ChargerBooking>) {
    manager.callback?.onChargerBookingsAvailable(list)
}
