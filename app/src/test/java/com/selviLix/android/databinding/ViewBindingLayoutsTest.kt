package com.selviLix.android.databinding

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewBindingLayoutsTest {

    /** Each given view-binding class finds, with its types, every view it needs in its layout. */
    @Test
    fun viewBindingClassesBindTheirLayouts() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme))
        ActivityBoltSplashScreenBinding.inflate(inflater)
        CouponListBinding.inflate(inflater)
        FragmentPaymentStatusDialogBinding.inflate(inflater)
    }
}
