/*
 * Binds the post-paid final pricing layout. The static table gives each view id a slot,
 * mapBindings fills an 18-slot array from the root, and the private constructor hands those views
 * to the base binding and marks it dirty. The one variable, callback, is only stored.
 * executeBindings just clears the dirty flags, so a rebind touches no view. Reads and writes of
 * the flags happen under the binding's own lock.
 */
package com.selviLix.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.BR;
import com.selviLix.android.R;

/**
 * Concrete binding for fragment_post_paid_final_pricing (written by hand beside the given ones,
 * in their style). The layout has no binding expressions, so this class only maps the views and
 * stores the callback.
 */
public class FragmentPostPaidFinalPricingBindingImpl extends FragmentPostPaidFinalPricingBinding  {

    /**
     * Null, so mapBindings is told of no included layouts and every slot is filled from the root
     * or sViewsWithIds.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root ConstraintLayout, kept below as mboundView0, so the ids start at 1.
        sViewsWithIds = new android.util.SparseIntArray();
        // Each entry maps a view id to its index in the bindings array. The private constructor
        // reads those indices back, so a slot changed here must change there too; for example, the
        // pay button's slot 17 is read as bindings[17].
        sViewsWithIds.put(R.id.postpaidPricingAppBar, 1);
        sViewsWithIds.put(R.id.postpaidPricingMaterialToolbar, 2);
        sViewsWithIds.put(R.id.postpaidPricingAmountTextView, 3);
        sViewsWithIds.put(R.id.postpaidPricingBookingSummaryCard, 4);
        sViewsWithIds.put(R.id.postpaidPricingBookingFare, 5);
        sViewsWithIds.put(R.id.postpaidPricingBookingFareFee, 6);
        sViewsWithIds.put(R.id.postpaidPricingBookingDiscount, 7);
        sViewsWithIds.put(R.id.postpaidPricingBookingDiscountFee, 8);
        sViewsWithIds.put(R.id.postpaidPricingSubscriptionDiscount, 9);
        sViewsWithIds.put(R.id.postpaidPricingSubscriptionDiscountFee, 10);
        sViewsWithIds.put(R.id.postpaidPricingBookingPaybleAmount, 11);
        sViewsWithIds.put(R.id.postpaidPricingBookingSummaryFee, 12);
        sViewsWithIds.put(R.id.postpaidPricingCouponCard, 13);
        sViewsWithIds.put(R.id.postpaidPricingCouponImg, 14);
        sViewsWithIds.put(R.id.postpaidPricingApplyCoupon, 15);
        sViewsWithIds.put(R.id.postpaidPricingViewAllCoupon, 16);
        sViewsWithIds.put(R.id.postpaidPricingPayButton, 17);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentPostPaidFinalPricingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 is the root slot plus the seventeen ids above. It must change whenever an id is added.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private FragmentPostPaidFinalPricingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views are passed in the base constructor's (field name) order, not slot order.
        super(bindingComponent, root, 0
            , (com.google.android.material.textview.MaterialTextView) bindings[3]
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[11]
            , (com.google.android.material.card.MaterialCardView) bindings[4]
            , (android.widget.TextView) bindings[12]
            , (com.google.android.material.card.MaterialCardView) bindings[13]
            , (android.widget.ImageView) bindings[14]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[17]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[16]
            );
        // The root's layout tag is cleared so setRootTag can store this binding on it.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // This sets the dirty flag and requests a rebind, so executeBindings runs once after
        // construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value keeps hasPendingBindings true until executeBindings resets the
                // flags to 0. No bit of it is tested on its own here.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // This is true from construction (all ones) or after invalidateAll (0x2), until the
            // next executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.callback (1) is accepted. Any other id, such as BR._all (0), returns false, so
        // the caller learns that the variable is not this layout's. The cast throws
        // ClassCastException for an object that is not a PostPaidFinalPricingFragment.
        if (BR.callback == variableId) {
            setCallback((com.selviLix.android.ui.fragments.PostPaidFinalPricingFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCallback(@Nullable com.selviLix.android.ui.fragments.PostPaidFinalPricingFragment Callback) {
        // The fragment is stored without setting a dirty flag or requesting a rebind, since no
        // view here reads it.
        this.mCallback = Callback;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is bound, so a field change never leads to a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole binding step. The views keep whatever the layout or
            // the fragment gave them.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
