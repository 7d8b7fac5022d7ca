/*
 * Checks MiscellaneousApisManager, an object shared by every caller, so the recorder is added
 * before each case and removed after it, and no case receives another case's results. Each
 * callback writes one string to events, and next() runs the main looper until the oldest string
 * can be taken.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.ChargerRupeeCampaignCheckModel
import com.selviLix.android.api.v3.data.ChargerVehicleModel
import com.selviLix.stubs.backend.BackEnd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vehicle list and the rupee-campaign check against the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class MiscellaneousApisManagerTest {
    private val events = ArrayList<String>()
    /**
     * A vehicle list becomes a single line of company and model pairs separated by commas.
     */
    private val recorder = object : MiscellaneousApisManager.Callback {
        override fun vehicleList(vehicles: ArrayList<ChargerVehicleModel.ChargerVehicleModel>) {
            events += vehicles.joinToString { "${it.company} ${it.model}" }
        }
        override fun isChargerFromRupeeCampaign(isRupeeCampaign: ChargerRupeeCampaignCheckModel.ChargerRupeeCampaignCheckData) {
            events += "${isRupeeCampaign.chargerId} ${isRupeeCampaign.isRupeeCharger}"
        }
        override fun onError(message: String?) { events += "error $message" }
    }
    // BoltSdk.getMiscellaneousApisManager() hands out this object.
    private val manager = MiscellaneousApisManager

    @Before
    fun setUp() {
        BackEnd.shared()
        manager.addCallback(recorder)
    }

    @After
    fun tearDown() = manager.removeCallback(recorder)

    private fun next(): String = awaitMain { events.removeFirstOrNull() }

    @Test
    fun vehiclesAreSearched() {
        manager.getVehicles("2w")
        assertEquals("Bajaj Chetak, Ather 450X", next())
    }

    @Test
    fun rupeeCampaignIsCheckedPerCharger() {
        manager.isChargerFromRupeeCampaign("CHG001")
        assertEquals("CHG001 true", next())
        manager.isChargerFromRupeeCampaign("CHG002")
        assertEquals("CHG002 false", next())
        // An unknown charger id ends in onError rather than in a false result.
        manager.isChargerFromRupeeCampaign("NO-SUCH-CHARGER")
        assertEquals("error unable to fetch rupee campaign details", next())
    }
}
