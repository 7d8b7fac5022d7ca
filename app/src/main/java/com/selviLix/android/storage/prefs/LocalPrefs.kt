/*
 * Stores booking data and a Places key as strings in private SharedPreferences. Booking
 * collections are turned into JSON with Gson when saved and parsed back when read. The bookings
 * map and the bookings list share one preferences file under separate keys. The Places key lives
 * in its own file. Each read returns null when nothing is stored, and the booking reads also
 * return null when the JSON cannot be parsed.
 */
package com.selviLix.android.storage.prefs

import android.content.Context
import com.selviLix.android.data.Booking
import com.selviLix.android.data.BookingData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class LocalPrefs {

    companion object {

        /**
         * One file holds both the map key and the list key, so clearing one key leaves the other
         * in place.
         */
        private const val PREF_ACTIVE_BOOKINGS = "bookingSharedPrefs"

        private const val KEY_ACTIVE_BOOKINGS_MAP = "activeBookingDataMap"
        private const val KEY_ACTIVE_BOOKING_LIST = "activeBookingList"
        private const val PREF_GMAPS_KEY = "googleKeySharedPrefs"
        private const val KEY_GMAPS_KEY = "googlePlacesKey"

        /**
         * Replaces the whole stored map with the JSON of bookings; apply() writes to disk
         * asynchronously, but reads later in the same process see the new value.
         */
        internal fun saveActiveBookingDataMap(
            context: Context,
            bookings: HashMap<String, BookingData>
        ) {
            val prefs = context.getSharedPreferences(PREF_ACTIVE_BOOKINGS, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_ACTIVE_BOOKINGS_MAP, Gson().toJson(bookings)).apply()
        }

		internal fun getActiveBookingDataMap(context: Context): HashMap<String, BookingData>? {
            val prefs = context.getSharedPreferences(PREF_ACTIVE_BOOKINGS, Context.MODE_PRIVATE)
            // A missing key returns null at once, before any parsing.
            val bookingsJson = prefs.getString(KEY_ACTIVE_BOOKINGS_MAP, null) ?: return null
            return try {
                // The TypeToken keeps the generic arguments, so Gson builds BookingData values
                // instead of plain nested maps.
                Gson().fromJson<HashMap<String, BookingData>>(
                    bookingsJson,
                    object : TypeToken<HashMap<String, BookingData>>() {}.type
                )
            } catch (e: Exception) {
                // Malformed or incompatible JSON is reported exactly like absent data.
                null
            }
        }

        fun saveActiveBookingList(context: Context, bookings: List<Booking>) {
            val prefs = context.getSharedPreferences(PREF_ACTIVE_BOOKINGS, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_ACTIVE_BOOKING_LIST, Gson().toJson(bookings))
                .apply()
        }

        /**
         * Putting null removes the key, so getActiveBookingsOffline then returns null rather than
         * an empty list.
         */
        fun clearActiveBookingList(context: Context) {
            context.getSharedPreferences(PREF_ACTIVE_BOOKINGS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACTIVE_BOOKING_LIST, null).apply()
        }

        fun getActiveBookingsOffline(context: Context): MutableList<Booking>? {
            val prefs = context.getSharedPreferences(PREF_ACTIVE_BOOKINGS, Context.MODE_PRIVATE)
            val bookingsJson = prefs.getString(KEY_ACTIVE_BOOKING_LIST, null) ?: return null
            return try {
                // Gson builds an ArrayList, which satisfies the MutableList return type.
                Gson().fromJson<MutableList<Booking>>(
                    bookingsJson,
                    object : TypeToken<ArrayList<Booking>>() {}.type
                )
            } catch (e: Exception) {
                null
            }
        }

        fun savePlacesKey(context: Context, key: String) {
            val prefs = context.getSharedPreferences(PREF_GMAPS_KEY, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_GMAPS_KEY, key).apply()
        }

        fun getPlacesKey(context: Context): String? {
            val prefs = context.getSharedPreferences(PREF_GMAPS_KEY, Context.MODE_PRIVATE)
            return prefs.getString(KEY_GMAPS_KEY, null)
        }
    }

}
