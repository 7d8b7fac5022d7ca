/*
 * Used when the disconnect after ending a booking fails; it still refreshes bookings and finishes,
 * so the activity closes either way.
 */
package com.selviLix.android.activities;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.FailCallback;

class EndBookingFailHandler implements FailCallback {
    final EndBookingCallback callback;

    EndBookingFailHandler(EndBookingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
        callback.activity.fetchBookingsAndFinish();
    }
}
