package com.selviLix.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.selviLix.stubs.backend.BackEnd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.charger.StandInCharger

/**
 * Starts the program under Robolectric and prints what its screen shows (README's start command).
 * Not a test: surefire runs it only when asked by name (-Dtest=StartProgram). The activity is the
 * manifest's launcher, or the one named by -Dstart.activity; -Dstart.charger powers on a stand-in charger first.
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
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, Intent(context, type)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== started ${activity.javaClass.name}: \"${activity.title}\"")
        printTexts(activity.window.decorView, "  ")
        shadowOf(activity).lastRequestedPermission?.let {
            println("  asks for permissions ${it.requestedPermissions.joinToString()}")
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { printTexts(it.window!!.decorView, "  dialog: ") }
        shadowOf(activity).nextStartedActivity?.component?.let { println("  then opens ${it.className}") }
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
