/*
 * Lets the user pay a booking amount either from their wallet or through the CashFree payment
 * activity. onCreateView reads the arguments (user id, prepaid flag, booking JSON, amount, app
 * token) and leaves the proceed button spinning and disabled. Each onResume fetches the wallet off
 * the main thread, then on the main thread picks the radio option, sets the button label and calls
 * bindListeners, which turns the button on. A proceed click either opens add-to-wallet, debits the
 * wallet through WalletManager, or hands off to CashFree. A successful debit posts an EventBus
 * message and closes the activity. walletBalance, wallet and amountToPay are shared between these
 * steps.
 */
package com.selviLix.android.ui.fragments.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.selviLix.android.BoltSdk
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.GetWalletDetailsModel
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.Wallet
import com.selviLix.android.databinding.FragmentChoosePaymentTypeBinding
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.managers.WalletManager
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.ui.activities.CashFreePaymentActivity
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import kotlin.math.roundToInt

class ChoosePaymentTypeFragment : Fragment() {

    lateinit var binding: FragmentChoosePaymentTypeBinding
    private lateinit var userId: String
    /**
     * Defaults to true and decides where amountToPay comes from, whether the CashFree option is
     * shown, and which event name is posted.
     */
    private var isPrepaidBooking: Boolean = true
    private lateinit var booking : BookingData
    private val repository = BoltRepositoryV3()
    /**
     * Whole amount shown in the toolbar and compared against walletBalance; prepaid amounts are
     * rounded from a decimal string.
     */
    private var amountToPay: Int = 0

    private var appToken: String? = null

    /**
     * Stays 0.0 until a wallet is fetched, so with no wallet any positive amount counts as more
     * than the balance.
     */
    private var walletBalance: Double = 0.0
    /**
     * Null until a fetch returns a wallet; onProceedClicked ignores the wallet option while this
     * is null.
     */
    private var wallet: Wallet? = null

    /**
     * Registered in payFromWallet right after the debit request is made.
     */
    private val walletManagerCallback = object : WalletManager.Callback {
        override fun onAmountDebitedFromWallet(referenceId: String, message: String) {
            binding.choosePaymentTypeProceedButton.hideProgress("Done")
            binding.choosePaymentTypeLayout.visibility = View.GONE
            binding.choosePaymentTypeProgressLayout.visibility = View.VISIBLE
            // The success animation is loaded and rewound to frame 0 so it plays from the start in
            // place of the payment form.
            binding.choosePaymentTypeLottieView.setAnimation(R.raw.ic_generic_message_success)
            binding.choosePaymentTypeLottieView.progress = 0F
            binding.choosePaymentTypeLottieView.playAnimation()
            // When the fragment is detached, no event is posted and the activity is not finished.
            if (!isAdded)
                return
            // The 1500 ms delay lets the success animation play before the activity closes.
            Handler(Looper.getMainLooper()).postDelayed({
                // Subscribers get the debit reference id, the amount and the booking id under a
                // prepaid or postpaid event name.
                val eventMessage = EventMessage(getEventMessageForBookingType(), referenceId).also {
                    it.amount = amountToPay
                    it.bookingId = booking.booking.id
                }
                EventBus.getDefault().post(eventMessage)
                activity?.finish()
            }, 1500)
        }

        // A refused debit gives the button back, so the user can pay again.
        override fun onError(message: String?) {
            if (!isAdded) return
            binding.choosePaymentTypeProceedButton.hideProgress(getString(R.string.proceed_to_pay))
            binding.choosePaymentTypeProceedButton.isEnabled = true
        }
    }

    /**
     * Without a stored user token this returns at once, and the button stays spinning and disabled
     * from onCreateView. Running from onResume means the balance is fetched again after returning
     * from add-to-wallet.
     */
    private fun fetchWalletDetails() {
        val sharedPreferences = requireContext().getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userAuthTokenFromSharedPref =
            sharedPreferences.getString("user_token_key", null) ?: return
        // This scope is not tied to the fragment lifecycle, so each main-thread block checks
        // isAdded before touching views.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A missing appToken throws here and lands in the catch block below, like a
                // network failure.
                val walletFromNetwork = repository.getWalletDetails(userId, appToken!!, userAuthTokenFromSharedPref)
                wallet = mapWalletDetails(walletFromNetwork)
                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    val amount = getString(R.string.rupee)
                    // Each branch sets the radios and button label and yields the text for the
                    // wallet radio.
                    val walletName =
                        when {
                            // With no wallet, CashFree is selected; postpaid bookings get the "Set
                            // up wallet" label instead.
                            walletFromNetwork == null -> {
                                binding.choosePaymentTypeRadioWallet.isChecked = false
                                binding.choosePaymentTypeRadioWallet.isEnabled = false
                                binding.choosePaymentTypeRadioCashFree.isChecked = true
                                if (isPrepaidBooking) {
                                    binding.choosePaymentTypeProceedButton.hideProgress(
                                        getString(R.string.proceed_to_pay)
                                    )
                                } else {
                                    binding.choosePaymentTypeProceedButton.hideProgress(
                                        "Set up wallet"
                                    )
                                }
                                "No wallet found"
                            }
                            // Example: balance 100.0 and amount 150 select the wallet but label
                            // the button "Add to wallet", which onProceedClicked turns into
                            // navigation.
                            walletFromNetwork.walletBalance < amountToPay -> {
                                walletBalance = walletFromNetwork.walletBalance
                                binding.choosePaymentTypeRadioWallet.isChecked = true
                                binding.choosePaymentTypeRadioWallet.isEnabled = true
                                binding.choosePaymentTypeRadioCashFree.isChecked = false
                                binding.choosePaymentTypeProceedButton.hideProgress("Add to wallet")
                                "Insufficient balance in wallet : $amount ${walletFromNetwork.walletBalance}"
                            }
                            else -> {
                                walletBalance = walletFromNetwork.walletBalance
                                binding.choosePaymentTypeRadioWallet.isChecked = true
                                binding.choosePaymentTypeRadioWallet.isEnabled = true
                                binding.choosePaymentTypeRadioCashFree.isChecked = false
                                binding.choosePaymentTypeProceedButton.hideProgress(
                                    getString(R.string.proceed_to_pay)
                                )
                                getString(R.string.pay_from_wallet) + " Current Balance: $amount ${walletFromNetwork.walletBalance}"
                            }
                        }
                    binding.choosePaymentTypeRadioWallet.text = walletName
                    // Listeners are bound only after the balance is known, so a click never
                    // compares against a stale balance.
                    bindListeners()
                }
            } catch (e: Exception) {
                // Prepaid bookings fall back to CashFree here; postpaid bookings keep the current selection.
                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    Timber.e(e)
                    // Postpaid only gets its label restored and listeners bound; the wallet radio
                    // is left unchanged.
                    if (isPrepaidBooking) {
                        Toast.makeText(
                            requireContext(),
                            "Wallet option is not available. Go to Accounts -> Wallet to setup.",
                            Toast.LENGTH_SHORT
                        ).show()
                        binding.choosePaymentTypeRadioWallet.isChecked = false
                        binding.choosePaymentTypeRadioWallet.isEnabled = false
                        binding.choosePaymentTypeRadioCashFree.isChecked = true
                        binding.choosePaymentTypeProceedButton.hideProgress(getString(R.string.proceed_to_pay))
                        binding.choosePaymentTypeProceedButton.isEnabled = true
                        bindListeners()
                    } else {
                        binding.choosePaymentTypeProceedButton.hideProgress(getString(R.string.proceed_to_pay))
                        bindListeners()
                    }
                }
            }
        }
    }

    /**
     * A null network model maps to null; otherwise its fields are copied into a Wallet in
     * constructor order.
     */
    private fun mapWalletDetails(walletFromNetwork: GetWalletDetailsModel.Data?): Wallet? {
        walletFromNetwork ?: return null
        return Wallet(
            walletFromNetwork.customerId,
            walletFromNetwork._id,
            walletFromNetwork.id,
            walletFromNetwork.timestamp,
            walletFromNetwork.v,
            walletFromNetwork.walletBalance
        )
    }

    /**
     * Called after every fetch; setting the listeners again replaces the earlier ones.
     */
    private fun bindListeners() {
        binding.choosePaymentTypeProceedButton.isEnabled = true
        binding.choosePaymentTypeProceedButton.setOnClickListener(::onProceedClicked)
        binding.choosePaymentTypeRadioGroup.setOnCheckedChangeListener(::onPaymentTypeChanged)
    }

    private fun payFromWallet(amountToPay: Int) {
        // The button is disabled until the callback reports back, which stops a second debit from
        // being requested.
        binding.choosePaymentTypeProceedButton.showProgress()
        binding.choosePaymentTypeProceedButton.isEnabled = false
        val walletManager = BoltSdk.getWalletManager()
        walletManager.useFromWallet(
            requireContext(), amountToPay, userId, appToken!!, booking.chargerDetails.charger.chargerId
        )
        // The callback is added after useFromWallet is called.
        walletManager.addCallback(walletManagerCallback)
    }

    private fun openCashFreePayment() {

        // All fragment arguments, including cf_params, are forwarded. The host activity is
        // finished so the payment screen replaces it.
        val intent: Intent = Intent(requireContext(), CashFreePaymentActivity::class.java)
        intent.putExtras(requireArguments())
        startActivity(intent)
        requireActivity().finish()
    }

    private fun onToolbarNavigationClick(view: View) {
        requireActivity().finish()
    }

    /**
     * With the wallet selected, example: balance 120.0 against amount 150 navigates to
     * add-to-wallet with the app token; balance 200.0 debits 150.
     */
    private fun onProceedClicked(view: View) {
        if (binding.choosePaymentTypeRadioWallet.isChecked) {
            if (wallet == null) return
            amountToPay.also {
                if (walletBalance < it) {
                    findNavController().navigate(
                        R.id.action_choosePaymentTypeFragment_to_addToWalletFragment,
                        bundleOf("appToken" to appToken)
                    )
                } else {
                    payFromWallet(it)
                }
            }
        } else if (binding.choosePaymentTypeRadioCashFree.isChecked) {
            openCashFreePayment()
        }
    }

    /**
     * Keeps the button label in step with the selection, using the balance from the last fetch.
     */
    private fun onPaymentTypeChanged(radioGroup: RadioGroup, radioId: Int) {
        if (radioId == R.id.choosePaymentTypeRadioWallet) {
            if (walletBalance < amountToPay)
                binding.choosePaymentTypeProceedButton.text = "Add to wallet"
            else
                binding.choosePaymentTypeProceedButton.text = getString(R.string.proceed_to_pay)
        } else if (radioId == R.id.choosePaymentTypeRadioCashFree) {
            binding.choosePaymentTypeProceedButton.text = getString(R.string.proceed_to_pay)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChoosePaymentTypeBinding.inflate(layoutInflater)
        // userId is only assigned when the argument is present.
        if (requireArguments().containsKey("userId")) {
            userId = requireArguments().getString("userId", null)
        }
        isPrepaidBooking = requireArguments().getBoolean("prepaidBooking", true)
        // The booking arrives as a JSON string and is parsed with Gson.
        booking = Gson().fromJson(requireArguments().getString("bookingObjectArgKey"), BookingData::class.java)
        // Postpaid bookings hide CashFree and take the amount from an int argument, defaulting to
        // 0.
        if (isPrepaidBooking.not()) {
            binding.choosePaymentTypeRadioCashFree.visibility = View.GONE
            amountToPay = requireArguments().getInt("amountToPay", 0)
        }
        else {
            // Prepaid amounts come from the orderAmount string in cf_params. Example: "249.6"
            // parses to 249.6 and rounds to 250.
            amountToPay = ((requireArguments().get("cf_params") as HashMap<String, String>)["orderAmount"])!!.toDouble().roundToInt()
        }
        binding.choosePaymentTypeMaterialToolbar.title = "Pay amount ${getString(R.string.rupee)} $amountToPay"
        appToken = requireArguments().getString("appToken")
        binding.choosePaymentTypeMaterialToolbar.setNavigationOnClickListener(::onToolbarNavigationClick)
        // The button must be bound before showProgress can draw its spinner. It stays disabled
        // until fetchWalletDetails calls bindListeners or the catch block enables it.
        bindProgressButton(binding.choosePaymentTypeProceedButton)
        binding.choosePaymentTypeProceedButton.showProgress()
        binding.choosePaymentTypeProceedButton.isEnabled = false
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreateView refreshes the wallet each time the screen
        // returns to the foreground.
        fetchWalletDetails()
    }

    /**
     * Subscribers tell prepaid from postpaid debits by this event name.
     */
    fun getEventMessageForBookingType() =
        if (isPrepaidBooking) "PayFromWalletPrePaidSuccessful" else "PayFromWalletPostPaidSuccessful"
}
