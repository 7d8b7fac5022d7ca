/*
 * Handles the server's reply to ending the booking. On 200 with a live charger link, it picks the
 * end command by firmware version, marks the disconnect as requested and disconnects. Either
 * disconnect outcome then refreshes the bookings and finishes. With no link it refreshes and
 * finishes at once. Any other status or a network failure shows the server error screen.
 */
package com.selviLix.android.activities;

import com.selviLix.android.utilities.Version;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class EndBookingCallback implements Callback<ResponseBody> {
    final BoltChargerControlActivity activity;

    EndBookingCallback(BoltChargerControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        int statusCode = response.code();
        // Any status but 200 counts as failure, even other 2xx codes.
        if (statusCode != 200) {
            activity.showServerError();
        } else {
            if (activity.bleManager != null && activity.bleManager.isConnected()) {
                String firmwareVersionString = activity.bleManager.getChargerFirmwareVersion();
                Version chargerFwVersion = new Version(firmwareVersionString);
                Version requiredFwVersion = new Version("2.1.2");
                // Firmware above 2.1.2 gets the end-booking command; older firmware only has the
                // charger turned off for this booking.
                if (chargerFwVersion.compareTo(requiredFwVersion) > 0) {
                    activity.bleManager.sendEndBookingCommandToCharger(activity.booking.getId());
                } else {
                    activity.bleManager.turnChargerOff(activity.booking.getId());
                }
                // Set before disconnecting so ConnectDeviceRunnable does not reconnect to the
                // charger.
                BoltChargerControlActivity.disconnectRequested = true;
                activity.bleManager.disconnectFromDevice(new EndBookingSuccessHandler(this), new EndBookingFailHandler(this));
            } else {
                activity.fetchBookingsAndFinish();
            }
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showServerError();
    }
}
