/*
 * Makes sure write access to external storage is held, asks for it when it is missing, and posts
 * the result on the default EventBus before finishing. onCreate posts a "Storage Permission
 * granted" message at once when the permission is held or the device is below API 23; otherwise it
 * requests the permission with code 101. onRequestPermissionsResult posts the same message on a
 * grant, or else shows a dialog. The dialog's Grant button repeats the request, and its deny
 * button posts "Permission Denied" and finishes.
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

class StorageRuntimePermissionActivity : AppCompatActivity() {

    /**
     * This is a single-element array, so index 0 is the only permission checked.
     */
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    private var grantedValue: Int = PackageManager.PERMISSION_GRANTED


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Check if we have the runtime permissions we need
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing permission starts the request, and the return leaves the activity open
            // until the result callback arrives.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    permissions[0]
                ) != grantedValue
            ) {
                // Need to request the permissions
                requestPermissions(permissions, 101)
                return
            }
        }
        EventBus.getDefault().post(EventMessage("Storage Permission granted", "Both permissions are granted"))
        finish()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any request code other than 101 are ignored, leaving the activity open.
        if (requestCode == 101) {
            // isNotEmpty covers the empty result of an interrupted request; that case and any
            // denial open the dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == grantedValue ) {
                // Permission is granted
                EventBus.getDefault().post(EventMessage("Storage Permission granted", "Both permissions are granted"))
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
            .setMessage("Bolt needs WRITE_EXTERNAL_STORAGE to download OTA file")
            .setPositiveButton("Grant") { dialog, _ -> onGrantClicked(dialog, this) }
            .setNegativeButton("Denied") { dialog, _ -> onDenyClicked(dialog, this) }
            .show()
    }


    @RequiresApi(Build.VERSION_CODES.M)
    private fun onGrantClicked(dialog: DialogInterface, context: Context) {
        // Reusing code 101 routes the answer back to onRequestPermissionsResult, so declining
        // again shows the dialog again.
        requestPermissions(permissions,101)
    }

    private fun onDenyClicked(dialog: DialogInterface, context: Context) {
        // This title is the same one RuntimePermissionActivity posts when location is denied.
        EventBus.getDefault().post(EventMessage("Permission Denied", "Permission are not granted"))
        finish()
    }

}
