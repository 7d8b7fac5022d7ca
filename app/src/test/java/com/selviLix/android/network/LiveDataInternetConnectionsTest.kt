/*
 * Checks that LiveDataInternetConnections follows the network callbacks while it is observed:
 * onAvailable gives true and onLost gives false. It also checks that the callbacks are gone once
 * the last observer leaves. The callbacks are fired by hand through the ShadowConnectivityManager,
 * and the main looper is idled after each one so that values delivered on the main thread reach
 * the observer.
 */
package com.selviLix.android.network

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.Observer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The internet-status LiveData follows the network callbacks while it is observed. */
@RunWith(RobolectricTestRunner::class)
class LiveDataInternetConnectionsTest {
    @Test
    fun reportsTheConnectivityRobolectricSets() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val online = LiveDataInternetConnections(context)
        val seen = ArrayList<Boolean>()
        val observer = Observer<Boolean> { seen += it }
        // Observing forever makes the LiveData active, which is when the shadow's callback list is
        // used below.
        online.observeForever(observer)

        val network = ShadowNetwork.newInstance(7)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(Looper.getMainLooper()).idle()
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), seen)

        online.removeObserver(observer)
        // With no observer left, the LiveData has removed its callbacks from the
        // ConnectivityManager.
        assertEquals(0, connectivity.networkCallbacks.size)
    }
}
