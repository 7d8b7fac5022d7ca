/*
 * TEMPORARY placeholder, not a library stand-in: the real BoltChargerControlActivity (002_android) needs 002's
 * BLE manager and stays out of the build until the Bluetooth work lands. This empty screen only lets
 * the screens that open it compile. Delete it together with the README's out-of-build line for the
 * real one.
 */
package com.selviLix.android.activities;

public class BoltChargerControlActivity extends BoltBaseActivity {
}
