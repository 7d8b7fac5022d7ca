/*
 * Gives Gson the full generic type ArrayList<Booking> through getType, which a plain class literal
 * cannot carry.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class BookingListToken extends TypeToken<ArrayList<Booking>> {
    final ActiveBookingsParser parser;

    BookingListToken(ActiveBookingsParser parser) {
        this.parser = parser;
    }
}
