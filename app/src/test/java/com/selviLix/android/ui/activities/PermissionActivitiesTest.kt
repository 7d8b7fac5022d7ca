/*
 * Runs RuntimePermissionActivity and StorageRuntimePermissionActivity under Robolectric, feeds
 * them permission results by hand, and checks what they post on the default EventBus and that they
 * finish. Location is requested first with request code 101, and the Bluetooth pair follows with
 * 102. Only the last answer posts a status. A refusal brings up an AlertDialog, and its negative
 * button posts the denied status. The test registers itself on EventBus around each test and
 * records every message's status in received, in order.
 */
package com.selviLix.android.ui.activities

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.appcompat.app.AlertDialog
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.utilities.EVENT_MESSAGE_PERMISSION_DENIED
import com.selviLix.android.utilities.EVENT_MESSAGE_PERMISSION_GRANTED
import com.selviLix.android.utilities.EVENT_MESSAGE_STORAGE_PERMISSION_GRANTED
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionActivitiesTest {
    /**
     * Statuses of every EventMessage posted during a test, in order; the list is not cleared
     * between activities within one test.
     */
    private val received = mutableListOf<String?>()

    @Subscribe
    fun onEvent(message: EventMessage) {
        received.add(message.status)
    }

    @Before
    fun register() = EventBus.getDefault().register(this)

    @After
    fun unregister() = EventBus.getDefault().unregister(this)

    /**
     * The location pair in the order requested; contentEquals compares order as well as contents.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Given back as the answer to request 102.
     */
    private val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun locationThenBluetoothGrantedPostsGranted() {
        val activity = Robolectric.buildActivity(RuntimePermissionActivity::class.java).setup().get()
        // Robolectric's shadow records the last requestPermissions call the activity made while it
        // was set up.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(101, asked.requestCode)
        assertTrue(asked.requestedPermissions.contentEquals(location))

        // Robolectric never answers permission requests, so the result is delivered by calling the
        // callback directly.
        activity.onRequestPermissionsResult(101, location, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        // On API 31+ the Bluetooth pair is asked next; nothing is posted yet.
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        assertTrue(received.isEmpty())

        activity.onRequestPermissionsResult(102, bluetooth, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf(EVENT_MESSAGE_PERMISSION_GRANTED), received)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationRefusedThenDeniedInDialogPostsDenied() {
        val activity = Robolectric.buildActivity(RuntimePermissionActivity::class.java).setup().get()
        // Denying one of the two location permissions is enough to bring up the dialog.
        activity.onRequestPermissionsResult(101, location, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs whatever the click left queued on the main looper before the posted events are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(EVENT_MESSAGE_PERMISSION_DENIED), received)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storagePermissionGrantedAndDenied() {
        val granted = Robolectric.buildActivity(StorageRuntimePermissionActivity::class.java).setup().get()
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The storage activity also uses request code 101.
        granted.onRequestPermissionsResult(101, storage, intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf(EVENT_MESSAGE_STORAGE_PERMISSION_GRANTED), received)

        val denied = Robolectric.buildActivity(StorageRuntimePermissionActivity::class.java).setup().get()
        denied.onRequestPermissionsResult(101, storage, intArrayOf(PERMISSION_DENIED))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // received now holds the posts from both activities; the refused storage permission posts
        // the general denied status, not a storage-specific one.
        assertEquals(listOf(EVENT_MESSAGE_STORAGE_PERMISSION_GRANTED, EVENT_MESSAGE_PERMISSION_DENIED), received)
        assertTrue(denied.isFinishing)
    }
}
