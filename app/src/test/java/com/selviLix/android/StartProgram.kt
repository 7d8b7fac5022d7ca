package com.selviLix.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.pins
import com.selviLix.android.jsonStructures.Charger
import com.selviLix.stubs.backend.BackEnd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import stubs.charger.StandInCharger

/**
 * Starts the program under Robolectric and prints what its screen shows (README's start command).
 * Not a test: surefire runs it only when asked by name (-Dtest=StartProgram). The activity is the
 * manifest's launcher, or the one named by -Dstart.activity; -Dstart.charger powers on a stand-in charger first;
 * -Dstart.location=lat,lng is where the phone is (default the seed's city; empty: location not allowed).
 * Then each screen the shown one opens is started and printed in turn.
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        // The stand-in back end (stubs/backend), with bolt.server.url pointing every service at it.
        println("== stand-in back end at ${BackEnd.shared().url}")
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className
            ?: "com.selviLix.android.ui.activities.RuntimePermissionActivity"
        System.getProperty("start.charger")?.takeIf { it.isNotBlank() }?.let {
            StandInCharger.phoneBluetoothOn()
            println("== stand-in charger ${StandInCharger.powerOnFromSpec(it).bleName} powered on")
        }
        System.getProperty("start.location", "18.52,73.85").takeIf { it.isNotBlank() }?.let { place ->
            // The phone: location allowed, GPS on, last fix at the given place (the seed's city).
            val (lat, lng) = place.split(",").map { it.trim().toDouble() }
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = System.currentTimeMillis()
            })
        }
        // Each screen the last one opens is started in turn (e.g. host → banner → main screen).
        var intent: Intent? = Intent(context, Class.forName(name))
        var screens = 0
        while (intent != null && screens++ < MAX_SCREENS) {
            val activity = show(intent)
            intent = nextOpened(activity)
            intent?.component?.let { println("  then opens ${it.className}") }
        }
    }

    /** Starts the screen, lets its first answers from the back end arrive, and prints it. */
    private fun show(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle(SETTLE_MS)
        println("== started ${activity.javaClass.name}: \"${activity.title}\"")
        printTexts(activity.window.decorView, "  ")
        printPins(activity.window.decorView)
        shadowOf(activity).lastRequestedPermission?.let {
            println("  asks for permissions ${it.requestedPermissions.joinToString()}")
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { printTexts(it.window!!.decorView, "  dialog: ") }
        return activity
    }

    /**
     * The next screen the activity opens within [WAIT_MS] of its time; null when it opens none. Intents that name
     * no screen (a permission request, printed by [show]) are passed over.
     */
    private fun nextOpened(activity: Activity): Intent? {
        for (step in 0 until WAIT_MS / STEP_MS) {
            shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { return it }
            settle(STEP_MS)
        }
        return null
    }

    /** Lets [millis] of main-looper time pass, with real time beside it for the back end's answers. */
    private fun settle(millis: Long) {
        for (step in 0 until millis / STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS / 4)
        }
    }

    /** The pins of each map on the screen (the map draws no text). */
    private fun printPins(view: View) {
        if (view is MapView && view.visibility == View.VISIBLE) {
            view.getMapAsync { map ->
                println("  map: " + map.pins.joinToString { pin ->
                    (pin.tag as? Charger)?.let { "${it.uid} ${it.status}" } ?: pin.position.toString()
                }.ifEmpty { "no pins" })
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printPins(view.getChildAt(i))
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }

    companion object {
        const val MAX_SCREENS = 5
        const val SETTLE_MS = 3000L
        const val WAIT_MS = 10000L
        const val STEP_MS = 100L
    }
}
