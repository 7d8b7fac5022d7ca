/*
 * Captures the generic type ArrayList<Booking> for Gson through a named TypeToken subclass that
 * also holds a Runnable.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class BookingListTypeToken extends TypeToken<ArrayList<Booking>> {
    final Runnable task;

    BookingListTypeToken(Runnable task){
        this.task = task;
    }
}
