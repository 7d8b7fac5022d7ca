/*
 * A bottom sheet that asks the booking manager for the current user's available coupons, lists
 * them, and passes the chosen one to the host activity's shared view model. onCreateView registers
 * the callback and then sends the request, and dismiss unregisters it. Results reach the screen
 * only through that callback. The sheet needs an "appToken" argument and a stored user with an id.
 */
package com.selviLix.android.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.selviLix.android.BoltSdk
import com.selviLix.android.BoltUser
import com.selviLix.android.data.Coupon
import com.selviLix.android.databinding.FragmentCouponsSelectionForPostPaidBookingBinding
import com.selviLix.android.managers.BookingManager
import com.selviLix.android.ui.adapters.CouponListAdapter
import com.selviLix.android.ui.viewmodels.PostPaidBookingViewModel
import com.selviLix.android.utilities.getUserFromPrefs
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CouponsSelectionForPostPaidBookingFragment: BottomSheetDialogFragment() {

    private lateinit var binding: FragmentCouponsSelectionForPostPaidBookingBinding
    /**
     * Obtained once when the fragment is constructed, before any view exists.
     */
    private val bookingManager = BoltSdk.getBookingManager(this)

    /**
     * Starts empty so the list has an adapter before coupons arrive; it is replaced once results
     * come in.
     */
    private var couponAdapter = CouponListAdapter(listOf())

    /**
     * Scoped to the activity, so whatever observes couponLiveData there sees the selection after
     * this sheet closes.
     */
    private val viewModel: PostPaidBookingViewModel by activityViewModels()
    private lateinit var boltUserBuilder: BoltUser.Builder
    private lateinit var appToken: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCouponsSelectionForPostPaidBookingBinding.inflate(layoutInflater)
        binding.selectCouponListPostPaidBooking.layoutManager =
            LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        binding.selectCouponListPostPaidBooking.adapter = couponAdapter

        val user = getUserFromPrefs(requireActivity())
        // Throws if the "appToken" argument is absent.
        appToken = requireArguments().getString("appToken")!!
        // Throws if no user is stored in prefs or its id is null.
        boltUserBuilder = BoltUser.Builder(requireActivity(), appToken, user?.id!!)
        // Registered before the request so the reply can reach bookingManagerCallback.
        bookingManager.addCallback(bookingManagerCallback)
        bookingManager.getAvailableCoupons(boltUserBuilder.build())
        return binding.root
    }

    override fun dismiss() {
        bookingManager.removeCallback(bookingManagerCallback)
        super.dismiss()
    }

    private val bookingManagerCallback = object : BookingManager.Callback {
        override fun onCouponsAvailable(coupons: List<Coupon>) {
            if(coupons.isEmpty()){
                binding.noCoupons.visibility = View.VISIBLE
                binding.selectCouponListPostPaidBooking.visibility = View.GONE
            } else {
                binding.noCoupons.visibility = View.GONE
                binding.selectCouponListPostPaidBooking.visibility = View.VISIBLE
                // A fresh adapter is built for each result, so the click handler must be set on it
                // again below.
                couponAdapter = CouponListAdapter(coupons)
                binding.selectCouponListPostPaidBooking.adapter = couponAdapter
                // Hand the chosen coupon to the shared view model and close the sheet
                couponAdapter.onItemClick = {
                    viewModel.couponLiveData.postValue(it)
                    dismiss()
                }
            }
        }

        // Shows the empty message but leaves the list's visibility as it was.
        override fun onError(message: String) {
            binding.noCoupons.visibility = View.VISIBLE
        }
    }
}
