package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Charger;

class ChargerReadyRunnable implements Runnable {
    final ChargerByIdCallback callback;
    final Charger charger;

    ChargerReadyRunnable(ChargerByIdCallback callback, Charger charger) {
        this.callback = callback;
        this.charger = charger;
    }

    @Override
    public void run() {
        callback.activity.charger = charger;
        //fetch chargers owned by user
        //enable booking by owner and identify self charger to disable payments for self.
        callback.activity.runOnUiThread(new RefreshMyChargersRunnable(this));
    }
}
