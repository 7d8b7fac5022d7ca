/*
 * Opens the wallet navigation graph using the launching intent's extras and picks the first screen
 * from the "prepaidBooking" flag. Without extras it shows a toast and finishes before the nav host
 * is touched. With extras, the bundle goes both to the host fragment and to the graph's start
 * destination.
 */
package com.selviLix.android.ui.activities

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.selviLix.android.R

class ChoosePaymentTypeActivity : AppCompatActivity() {

    private lateinit var navHostFragment: NavHostFragment
    private lateinit var navController: NavController


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_choose_payment_type)

        val bundle = intent.extras


        // Only the null case acts; when extras are present, the code falls through to the
        // navigation setup below.
        if (bundle != null) {

        } else {
            Toast.makeText(this, "No data found to initiate payment", Toast.LENGTH_SHORT).show()
            finish()
            return

        }

        navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_choose_payment_fragment) as NavHostFragment

        // The same bundle is handed to the host fragment as its arguments.
        navHostFragment.arguments = bundle



        val navInflater = navHostFragment.navController.navInflater

        val graph = navInflater.inflate(R.navigation.my_wallet_graph)



        // The default is true, so a missing key takes the prepaid route; only an explicit false
        // starts at postPaidFinalPricingFragment.
        if (bundle.getBoolean("prepaidBooking", true)) {
            graph.setStartDestination(R.id.choosePaymentTypeFragment)
        } else {
            graph.setStartDestination(R.id.postPaidFinalPricingFragment)
        }

        navController = navHostFragment.navController

        // The start destination must be chosen before this call; the bundle becomes the start
        // destination's arguments.
        navController.setGraph(graph, bundle)


    }
}
