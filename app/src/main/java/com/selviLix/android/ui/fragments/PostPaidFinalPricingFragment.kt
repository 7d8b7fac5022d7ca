/*
 * Shows the final price of a post-paid charging booking, then sends the user to payment or closes
 * the flow. onCreateView decodes the booking from JSON arguments, prices it with no coupon through
 * the booking manager and fills four fee fields. A coupon from the shared activity view model
 * reprices it with the same call. payableAmount holds the latest price and decides what the pay
 * button does: zero posts a wallet-success event after a delay and finishes, while any other
 * amount goes to payment-type selection.
 */
package com.selviLix.android.ui.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.selviLix.android.BoltSdk
import com.selviLix.android.R
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.Coupon
import com.selviLix.android.databinding.FragmentPostPaidFinalPricingBinding
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.managers.BookingManager
import com.selviLix.android.ui.viewmodels.PostPaidBookingViewModel
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.joda.time.format.ISODateTimeFormat

class PostPaidFinalPricingFragment : Fragment() {

    /**
     * Scoped to the activity, so a coupon chosen in the coupon-selection fragment reaches this
     * fragment through couponLiveData.
     */
    private val viewModel: PostPaidBookingViewModel by activityViewModels()
    private lateinit var binding: FragmentPostPaidFinalPricingBinding
    private var bookingManager: BookingManager = BoltSdk.getBookingManager(this)


    private var energyConsumed = 0.0
    private lateinit var bookingData: BookingData
    /**
     * First element of the most recent pricing result; zero switches the pay button to the finish
     * path.
     */
    private var payableAmount = 0
    /**
     * Uses the main looper, so the delayed event post and activity finish run on the UI thread.
     */
    private val paySuccessHandler = Handler(Looper.getMainLooper())
    private val paySuccessRunnable = Runnable { sendPaySuccessEvent() }

    private fun observeCoupon() {
        // Bound to this fragment's view lifecycle, so the observer is removed when the view is
        // destroyed.
        viewModel.couponLiveData.observe(viewLifecycleOwner) { applyCoupon(it) }
    }
    
    private fun bindClickListeners() {
        binding.postpaidPricingViewAllCoupon.setOnClickListener { openCouponSelection(it) }
        binding.postpaidPricingPayButton.setOnClickListener { onPayClicked(it) }
    }


    private fun finishActivity(view: View) {
        requireActivity().finish()
    }

    /**
     * A null coupon changes nothing on screen. Pricing is recomputed from energyConsumed and the
     * booking duration, not from the amount already shown, so a second coupon replaces the first
     * instead of stacking.
     */
    private fun applyCoupon(coupon: Coupon?) {
       if (coupon != null){
            binding.postpaidPricingViewAllCoupon.text = coupon.name
            // Result order as used here: payable amount, fare, coupon discount, subscription
            // discount.
            val result = bookingManager.getPayableBookingAmount(energyConsumed, getBookingDuration(), coupon, bookingData.chargerDetails)
            payableAmount = result[0]

            binding.postpaidPricingBookingSummaryFee.text = result[0].toString()
            binding.postpaidPricingBookingFareFee.text = result[1].toString()
            binding.postpaidPricingBookingDiscountFee.text = result[2].toString()
            binding.postpaidPricingSubscriptionDiscountFee.text = result[3].toString()

            if (payableAmount == 0){
                binding.postpaidPricingPayButton.text = getString(R.string.finish_booking)
            }

       }

    }

    private fun openCouponSelection(view: View) {
        findNavController().navigate(
            R.id.action_postPaidFinalPricingFragment_to_couponsSelectionForPostPaidBookingFragment,
        requireArguments())
    }

    private fun sendPaySuccessEvent() {
        // Listeners on the default EventBus get the amount and booking id before the activity
        // closes.
        val eventMessage = EventMessage("PayFromWalletPostPaidSuccessful", "SELF")
        eventMessage.amount = payableAmount
        eventMessage.bookingId = bookingData.booking.id
        EventBus.getDefault().post(eventMessage)
        requireActivity().finish()
    }
    
    private fun onPayClicked(view: View) {
        if (payableAmount == 0){
            // Removing any pending run first means repeated taps inside the 1500 ms window leave
            // one scheduled event, so only one success event is posted.
            paySuccessHandler.removeCallbacks(paySuccessRunnable)
            paySuccessHandler.postDelayed(paySuccessRunnable, 1500)
        }else{
            // also() writes amountToPay into this fragment's own argument bundle, which then goes
            // to the payment screen with the booking data still inside it.
            val bundle = requireArguments().also { it.putInt("amountToPay", payableAmount) }
            findNavController().navigate(R.id.action_postPaidFinalPricingFragment_to_choosePaymentTypeFragment,
                bundle
            )
        }
    }
    
    // The hours between start and end are computed but the stored booking duration is returned
    private fun getBookingDuration(): Double{
        val start = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingData.booking.bookingStart)
        val end = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingData.booking.bookingEnd)
        val dateTimeStart = start.millis
        val dateTimeEnd =  end.millis
        val hours = ((dateTimeEnd - dateTimeStart) / 1000 / 60 / 60)
        return bookingData.booking.bookingDuration.toDouble()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPostPaidFinalPricingBinding.inflate(layoutInflater)

        // Bundle.getDouble gives 0.0 when the key is absent, which prices the booking as if no
        // energy had been used.
        energyConsumed = requireArguments().getDouble("KeyEnergyConsumed")
        // Must run before any pricing call, because getBookingDuration and applyCoupon both read
        // bookingData.
        bookingData = Gson().fromJson(requireArguments().getString("bookingObjectArgKey"), BookingData::class.java)
        bindClickListeners()
        observeCoupon()
        // A null coupon gives the base price that a later coupon overrides.
        val result = bookingManager.getPayableBookingAmount(energyConsumed, getBookingDuration(), null, bookingData.chargerDetails)
        payableAmount = result[0]

        binding.postpaidPricingBookingSummaryFee.text = result[0].toString()
        binding.postpaidPricingBookingFareFee.text = result[1].toString()
        binding.postpaidPricingBookingDiscountFee.text = result[2].toString()
        binding.postpaidPricingSubscriptionDiscountFee.text = result[3].toString()

        if (payableAmount == 0){
            binding.postpaidPricingPayButton.text = getString(R.string.finish_booking)
        }

        binding.postpaidPricingMaterialToolbar.setNavigationOnClickListener { finishActivity(it) }
        return binding.root
    }

    override fun onDestroyView() {
        // Cancels a pending success run so it cannot post the event or call requireActivity after
        // the view is gone.
        paySuccessHandler.removeCallbacks(paySuccessRunnable)
        super.onDestroyView()
    }

}
