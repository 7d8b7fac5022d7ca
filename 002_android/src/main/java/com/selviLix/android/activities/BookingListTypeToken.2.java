package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Subclassing fixes the type argument so getType returns ArrayList of Booking for Gson.
 */
class BookingListTypeToken extends TypeToken<ArrayList<Booking>> {

    final BookingResponseTask responseTask;

    BookingListTypeToken(BookingResponseTask task) {
        responseTask = task;
    }
}
