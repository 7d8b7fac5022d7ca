/*
 * Runs through runOnUiThread and hands the parsed chargers to the activity, which it reaches
 * through the callback's field.
 */
package com.selviLix.android.activities;

import java.util.ArrayList;

class ChargerListDelivery implements Runnable{

    final ArrayList chargers;
    final ChargerListCallback callback;

    ChargerListDelivery(ChargerListCallback callback, ArrayList chargers){
        this.callback = callback;
        this.chargers = chargers;
    }

    @Override
    public void run() {
        callback.activity.showChargers(chargers);
    }
}
