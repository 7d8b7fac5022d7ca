/*
 * Checks that fine and coarse location permissions are held, asks the user for them when they are
 * missing, and posts the outcome on the default EventBus before closing itself. onCreate either
 * posts the granted message at once (both already held, or the device is below API 23) or starts a
 * request with code 101. onRequestPermissionsResult then posts the same message or shows a dialog.
 * The dialog's Grant button repeats the request, which comes back to the same callback, and its
 * deny button posts a denied message and finishes. The activity sets no layout, and listeners tell
 * outcomes apart by the EventMessage texts.
 */
package com.selviLix.android.ui.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.selviLix.android.eventbus.EventMessage
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus

class RuntimePermissionActivity : AppCompatActivity() {

    /**
     * The order matters: the permission check and the result check both read index 0 and index 1
     * as these two permissions.
     */
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private var grantedValue: Int = PackageManager.PERMISSION_GRANTED


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Check if we have the runtime permissions we need
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is missing, both are requested, and the return keeps the
            // activity open until the result callback runs.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    permissions[0]
                ) != grantedValue ||
                ActivityCompat.checkSelfPermission(
                    this,
                    permissions[1]
                ) != grantedValue
            ) {
                // Need to request the permissions
                requestPermissions(permissions, 101)
                return
            }
        }
        // Reached when both permissions are held or when the device is below API 23, where no
        // runtime check is made.
        EventBus.getDefault().post(EventMessage("Permission granted", "Both permissions are granted"))
        finish()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for code 101 are handled; any other code leads to no post and no finish.
        if (requestCode == 101) {
            // The size check covers an empty result array, which an interrupted request can
            // deliver; that case shows the dialog, as a denial does.
            if (grantResults.size >= 2 && grantResults[0] == grantedValue && grantResults[1] == grantedValue) {
                // Permission is granted
                EventBus.getDefault().post(EventMessage("Permission granted", "Both permissions are granted"))
                finish()
            } else {
                showPermissionRequestDialog()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun showPermissionRequestDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Permissions Required")
            .setMessage("Bolt needs ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION " + "to discover nearby BLE devices ")
            .setPositiveButton("Grant") { dialog, _ -> onGrantClicked(dialog, this) }
            .setNegativeButton("Denied") { dialog, _ -> onDenyClicked(dialog, this) }
            .show()
    }


    @RequiresApi(Build.VERSION_CODES.M)
    private fun onGrantClicked(dialog: DialogInterface, context: Context) {
        // The same request code routes the answer back to onRequestPermissionsResult, so another
        // denial reopens the dialog.
        requestPermissions(permissions,101)
    }

    private fun onDenyClicked(dialog: DialogInterface, context: Context) {
        // Listeners tell this case apart from success by the "Permission Denied" title.
        EventBus.getDefault().post(EventMessage("Permission Denied", "Both permissions are not granted"))
        finish()
    }

}
