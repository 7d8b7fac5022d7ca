/*
 * Starts a Cashfree payment from a token and parameters passed as intent extras, then reports the
 * outcome through EventBus and closes. onCreate hands control to CFPaymentService. The result
 * comes back in onActivityResult under CFPaymentService.REQ_CODE, where the txStatus extra decides
 * whether a success or a failure event is posted. Without both extras no payment starts and the
 * activity stays open.
 */
package com.selviLix.android.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selviLix.android.R
import com.selviLix.android.eventbus.EventMessage
import com.cashfree.pg.CFPaymentService
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class CashFreePaymentActivity : AppCompatActivity() {

    /**
     * txStatus must equal "SUCCESS" exactly; any other value, including a different letter case,
     * is treated as failure.
     */
    private val statusKey = "txStatus"
    private val successValue = "SUCCESS"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent != null && intent.extras != null) {
            val bundles = intent?.extras ?: return
            if (bundles.containsKey("cf_token") && bundles.containsKey("cf_params")
            ) {
                val input =
                    bundles.get("cf_params") as HashMap<String, String>
                val token = bundles.getString("cf_token")
                val cfPaymentService = CFPaymentService.getCFPaymentServiceInstance()
                // The stage string resource is passed as the last argument alongside the
                // parameters and token.
                cfPaymentService.doPayment(this, input, token, getString(R.string.cf_stage))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CFPaymentService.REQ_CODE) {
            val bundle = data?.extras
            if (bundle != null && bundle.containsKey(statusKey)) {
                val orderStatus = bundle.getString(statusKey)
                val result = hashMapOf<String, String>()
                if (orderStatus == successValue) {
                    // Logs each extra and copies every key whose string value is non-null into
                    // result.
                    for (key in bundle.keySet()) {
                        Timber.d(" key " + key + " and value " + bundle.getString(key))
                        if (key != null && bundle.getString(key) != null) {
                            result[key] = bundle.getString(key)!!
                        }
                    }
                    val txStatusResponse: String? = bundle.getString("referenceId")
                    Timber.d("Sending Event: Transaction Successful")
                    // The success event carries the referenceId extra as its second value.
                    EventBus.getDefault().post(EventMessage("Transaction successful",txStatusResponse!!))
                }else{
                    EventBus.getDefault().post(EventMessage("Transaction failed","Failed to pay"))
                }
            }else{
                // Missing result data or a missing txStatus is reported with the same failure
                // event as a declined payment.
                EventBus.getDefault().post(EventMessage("Transaction failed","Failed to pay"))
            }
            // The activity finishes only for the payment request code; results for other request
            // codes leave it open.
            finish()
        }
    }
}
