/*
 * Used when the disconnect after ending a booking succeeds; it refreshes the active bookings and
 * finishes the activity.
 */
package com.selviLix.android.activities;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.SuccessCallback;

class EndBookingSuccessHandler implements SuccessCallback {
    final EndBookingCallback callback;

    EndBookingSuccessHandler(EndBookingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestCompleted(@NonNull BluetoothDevice device) {
        callback.activity.fetchBookingsAndFinish();
    }
}
