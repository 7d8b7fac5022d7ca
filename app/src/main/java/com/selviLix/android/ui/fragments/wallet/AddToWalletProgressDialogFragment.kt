/*
 * Runs one wallet top-up inside a bottom sheet and shows its progress. onCreateView reads the
 * amount and token, builds the user from saved preferences, registers the callback, starts a
 * two-minute countdown and then requests the top-up. A pending reply stores the order id and opens
 * the payment link; each later onResume then queries that order's status. Success, error or
 * timeout swaps the timer for an animation and navigates up after 1.5 s. onDismiss stops the
 * timer, drops queued navigation and unregisters the callback.
 */
package com.selviLix.android.ui.fragments.wallet

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.selviLix.android.BoltSdk
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.data.AddMoneyResponse
import com.selviLix.android.data.Wallet
import com.selviLix.android.databinding.FragmentAddToWalletProgressDialogBinding
import com.selviLix.android.managers.WalletManager
import com.selviLix.android.utilities.getUserFromPrefs
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import timber.log.Timber
import java.util.concurrent.TimeUnit

internal class AddToWalletProgressDialogFragment : BottomSheetDialogFragment() {

    private lateinit var binding: FragmentAddToWalletProgressDialogBinding
    /**
     * The callback is registered on this manager in onCreateView and removed only in onDismiss.
     */
    private var walletManager: WalletManager = BoltSdk.getWalletManager()
    private lateinit var boltUserBuilder: BoltUser.Builder
    private val timeoutMillis = 120_000L
    /**
     * getInt falls back to 0 when the key is missing.
     */
    private var addToWalletOrderId: Int = 0
    /**
     * Set only by onPaymentPending and never cleared, so every resume after a pending reply
     * repeats the status query.
     */
    private var paymentOrderId: String? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment; the
     * delayed navigateUp posts run there.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAddToWalletProgressDialogBinding.inflate(layoutInflater)

        addToWalletOrderId = requireArguments().getInt("AddToWalletOrderId")
        val appToken = requireArguments().getString("appToken")

        // Both !! assertions throw if no user, or no user id, is stored.
        val boltUser = getUserFromPrefs(requireActivity())!!
        boltUserBuilder = BoltUser.Builder(requireActivity(), appToken!!, boltUser.id!!).apply {
            setEmail(boltUser.email)
            setPhoneNumber(boltUser.phone)
            setFirstName(boltUser.firstName)
            setLastName(boltUser.lastName)
        }


        walletManager.addCallback(walletManagerCallback)

        timer.start()
        // After the callback and the timer, so an error reported at once also ends the sheet.
        walletManager.addAmountToWallet(boltUserBuilder.build(), addToWalletOrderId)

        return binding.root
    }

    /**
     * Although it appears after onCreateView, this property is initialised during construction, so
     * it exists before onCreateView calls start().
     */
    private val timer = object : CountDownTimer(timeoutMillis, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Example: 95,000 ms left gives toMinutes 1 and toSeconds 95 % 60 = 35, shown as "01 :
            // 35".
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
            val timeLeftFormatted = String.format("%02d : %02d", minutes, seconds)
            binding.addToWalletProgressTimer.text = timeLeftFormatted
        }

        // onError also calls this directly, making it the shared failure path; cancel() stops the
        // countdown when it is reached early.
        override fun onFinish() {
            cancel()
            binding.addToWalletProgressTimer.visibility = View.GONE
            binding.addToWalletProgressTitle.visibility = View.GONE
            binding.addMoneyProgressLottieView.visibility = View.VISIBLE
            binding.addMoneyProgressLottieView.setAnimation(R.raw.ic_generic_message_error)
            binding.addMoneyProgressLottieView.progress = 0.0F
            binding.addMoneyProgressLottieView.playAnimation()

            // The delay lets the error animation play before leaving; onDismiss removes this post
            // if the sheet closes first.
            handler.postDelayed({ navigateUp() }, 1_500)
        }

    }


    private val walletManagerCallback = object : WalletManager.Callback {
        override fun onPaymentPending(addMoneyResponse: AddMoneyResponse?, message: String?) {
            // A null reply changes nothing, so the countdown keeps running and the timeout ends
            // the sheet.
            if (addMoneyResponse == null) return
            paymentOrderId = addMoneyResponse.orderId
            Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(addMoneyResponse.paymentLink))
                .let(::startActivity)
        }

        override fun onAmountAddedToWallet(
            addMoneyResponse: AddMoneyResponse,
            updatedWallet: Wallet
        ) {
            // Cancelling stops the countdown, so a later onFinish cannot replace the success
            // animation with the error one.
            timer.cancel()
            binding.addToWalletProgressTimer.visibility = View.GONE
            binding.addToWalletProgressTitle.visibility = View.GONE
            binding.addMoneyProgressLottieView.visibility = View.VISIBLE
            binding.addMoneyProgressLottieView.setAnimation(R.raw.ic_generic_message_success)
            binding.addMoneyProgressLottieView.progress = 0.0F
            binding.addMoneyProgressLottieView.playAnimation()

            handler.postDelayed({ navigateUp() }, 1_500)
        }

        override fun onError(message: String?) {
            Timber.e(message)
            timer.onFinish()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        timer.cancel()
        // A null token removes every pending callback and message, so no navigateUp runs after
        // dismissal.
        handler.removeCallbacksAndMessages(null)
        walletManager.removeCallback(walletManagerCallback)
    }

    override fun onResume() {
        super.onResume()
        // Once a payment link has been opened, query the order status on return
        if (!paymentOrderId.isNullOrEmpty()) {
            val boltUser = boltUserBuilder.build()
            walletManager.getOrderStatus(boltUser, paymentOrderId!!)
        }
    }

    private fun navigateUp() {
        findNavController().navigateUp()
    }
}
