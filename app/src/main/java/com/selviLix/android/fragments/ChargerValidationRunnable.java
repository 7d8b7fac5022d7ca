/*
 * Checks a freshly fetched charger on the UI thread before the fragment starts looking for it over
 * Bluetooth. It reads the charger from the fragment through the callback. It stops with an error
 * when the status is not AVAILABLE, when a 13-character UID has a version comparing below 2.2.2,
 * or when a private charger is missing from the owned set. Otherwise it calls checkBluetoothState.
 */
package com.selviLix.android.fragments;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltMainActivity;
import com.selviLix.android.utilities.Version;

import java.util.HashSet;

class ChargerValidationRunnable implements Runnable {
    final ChargerFetchCallback fetchCallback;

    ChargerValidationRunnable(ChargerFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void run() {
        // The status must match exactly; any other value ends the flow with a not-available
        // message.
        if (!fetchCallback.fragment.charger.getStatus().equals("AVAILABLE")) {
            fetchCallback.fragment.showErrorMessage(fetchCallback.fragment.getString(R.string.charger_not_available));
        } else {
            if (fetchCallback.fragment.getActivity() == null) return;
            // Only 13-character UIDs are checked against version 2.2.2, and a compareTo result
            // below zero rejects the charger as an incorrect UID.
            if (fetchCallback.fragment.charger.getUID().length() == 13) {
                if (new Version(fetchCallback.fragment.charger.getVersion()).compareTo(new Version("2.2.2")) < 0) {
                    fetchCallback.fragment.showErrorMessage(fetchCallback.fragment.getString(R.string.incorrect_charger_uid));
                    return;
                }
            }

            HashSet<String> ownedChargerIdHashSet = ((BoltMainActivity) fetchCallback.fragment.getActivity()).getOwnedChargerIdHashSet();
            // A null owned set skips this check; otherwise a charger outside the set is rejected
            // only if its usage type is PRIVATE.
            if (ownedChargerIdHashSet != null && !ownedChargerIdHashSet.contains(fetchCallback.fragment.charger.getUID()))  {
                if (fetchCallback.fragment.charger.getUsageType() != null && fetchCallback.fragment.charger.getUsageType().equals("PRIVATE")) {
                    fetchCallback.fragment.showErrorMessage(fetchCallback.fragment.getString(R.string.charger_marked_for_private_use));
                    return;
                }
            }
            // The progress dialog shown by fetchCharger stays visible until checkBluetoothState
            // hides it.
            fetchCallback.fragment.checkBluetoothState();
        }
    }
}
