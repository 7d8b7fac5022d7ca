/*
 * Keeps a Coupon in LiveData, created only on first access, for observers of this ViewModel.
 */
package com.selviLix.android.ui.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selviLix.android.data.Coupon

class PostPaidBookingViewModel() : ViewModel() {

    val couponLiveData by lazy {
        MutableLiveData<Coupon>()
    }
}
