/*
 * Concrete binding for the post-paid coupon selection layout. A static id table puts four views in
 * slots 1 to 4, and mapBindings fills a 5-slot array whose slot 0 is the root ConstraintLayout.
 * The constructor passes the four views to the superclass and keeps the root in mboundView0.
 * Pending work is tracked in mDirtyFlags, setCallback stores the fragment without rebinding, and
 * executeBindings only clears the flags.
 */
package com.selviLix.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.BR;
import com.selviLix.android.R;

public class FragmentCouponsSelectionForPostPaidBookingBindingImpl extends FragmentCouponsSelectionForPostPaidBookingBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.selectCouponTitlePostPaidBooking, 1);
        sViewsWithIds.put(R.id.selectCouponDescPostPaidBooking, 2);
        sViewsWithIds.put(R.id.noCoupons, 3);
        sViewsWithIds.put(R.id.selectCouponListPostPaidBooking, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentCouponsSelectionForPostPaidBookingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentCouponsSelectionForPostPaidBookingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Following the table, bindings[3] is noCoupons, [2] the description, [4] the list and [1]
        // the title, which matches the superclass parameter order.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.TextView) bindings[1]
            );
        // The root is kept privately because the superclass has no field for it; clearing its tag
        // after mapping and then calling setRootTag links the root view to this binding.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Nonzero, so hasPendingBindings returns true until executeBindings sets it back
                // to 0.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.callback == variableId) {
            setCallback((com.selviLix.android.ui.fragments.CouponsSelectionForPostPaidBookingFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCallback(@Nullable com.selviLix.android.ui.fragments.CouponsSelectionForPostPaidBookingFragment Callback) {
        // Stores the reference only; no flag is set and no rebind is requested.
        this.mCallback = Callback;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
