/*
 * A screen with no layout that takes the user through runtime permission requests: location first,
 * then Bluetooth scan and connect on API 31+. It reports the outcome on the default EventBus and
 * then finishes. onCreate starts the chain, and onRequestPermissionsResult moves from request code
 * 101 to 102. After a refusal, showPermissionRequestDialog either asks again or posts a denied
 * message. The app name read from preferences only fills the dialog text.
 */
package com.selviLix.android.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.utilities.EVENT_MESSAGE_PERMISSION_DENIED
import com.selviLix.android.utilities.EVENT_MESSAGE_PERMISSION_GRANTED
import com.selviLix.android.utilities.PREF_KEY_APP_NAME
import com.selviLix.android.utilities.SHARED_PREF_USER
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus

class RuntimePermissionActivity : AppCompatActivity() {
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * The annotation only affects lint. The array is read only on paths that have already checked
     * for SDK 31+.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT
    )
    /**
     * Holds PERMISSION_GRANTED and is only compared against; the shown code never reassigns it.
     */
    private var permissionGranted = PackageManager.PERMISSION_GRANTED
    private lateinit var appName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences = getSharedPreferences(SHARED_PREF_USER, MODE_PRIVATE)
        // A missing preference yields an empty name, so the dialog text starts straight at
        // "Needs".
        appName = sharedPreferences.getString(PREF_KEY_APP_NAME, "") ?: ""
        // Below API 23 nothing is requested, no event is posted and the activity stays open.
        if (Build.VERSION.SDK_INT >= 23) {
            // If either location permission is missing, both are requested together under code
            // 101.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    locationPermissions[0]
                ) != permissionGranted ||
                ActivityCompat.checkSelfPermission(
                    this,
                    locationPermissions[1]
                ) != permissionGranted
            ) {
                requestPermissions(locationPermissions, 101)
            } else if (Build.VERSION.SDK_INT >= 31) {
                // When location is already held, API 31+ still requests the Bluetooth pair, and
                // the result for code 102 decides the outcome.
                requestPermissions(bluetoothPermissions, 102)
            } else {
                EventBus.getDefault()
                    .post(EventMessage(EVENT_MESSAGE_PERMISSION_GRANTED, "Both permissions are granted"))
                finish()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Both results must be granted. A result array with fewer than two entries, as when
            // the request is interrupted, falls through to the explanatory dialog.
            101 -> if (grantResults.size >= 2 && grantResults[0] == permissionGranted && grantResults[1] == permissionGranted) {
                if (Build.VERSION.SDK_INT >= 31) requestPermissions(
                    bluetoothPermissions,
                    102
                ) else {
                    EventBus.getDefault()
                        .post(EventMessage(EVENT_MESSAGE_PERMISSION_GRANTED, "Both permissions are granted"))
                    finish()
                }
            } else showPermissionRequestDialog(
                "$appName Needs ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION to discover nearby BLE devices ",
                permissions,
                101
            )

            // Only a grant of both BLUETOOTH_SCAN and BLUETOOTH_CONNECT posts the granted event;
            // anything else shows the dialog again.
            102 -> if (grantResults.size >= 2 && grantResults[0] == permissionGranted && grantResults[1] == permissionGranted) {
                EventBus.getDefault()
                    .post(EventMessage(EVENT_MESSAGE_PERMISSION_GRANTED, "Both permissions are granted"))
                finish()
            } else if (Build.VERSION.SDK_INT >= 31) showPermissionRequestDialog(
                "$appName Needs BLUETOOTH_SCAN to discover nearby BLE devices ",
                bluetoothPermissions,
                102
            )
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun showPermissionRequestDialog(
        message: String,
        permissions: Array<String>,
        requestCode: Int
    ) {
        // "Grant" repeats the same request with the same code, so its result returns to
        // onRequestPermissionsResult. "Denied" posts the denied event and finishes. Dismissing the
        // dialog without pressing either button leaves the activity open and posts nothing.
        MaterialAlertDialogBuilder(this)
            .setTitle("Permissions Required")
            .setMessage(message)
            .setPositiveButton("Grant") { _,_ -> requestPermissions(permissions, requestCode) }
            .setNegativeButton(
                "Denied"
            ) { _, _ ->
                EventBus.getDefault().post(
                    EventMessage(
                        EVENT_MESSAGE_PERMISSION_DENIED,
                        "Both permissions are not granted"
                    )
                )
                finish()
            }
            .show()
    }
}
