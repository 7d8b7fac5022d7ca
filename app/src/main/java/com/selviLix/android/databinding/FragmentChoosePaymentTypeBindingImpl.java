/*
 * Binds the choose-payment-type layout's views to one object. A static table gives each view id a
 * slot, mapBindings fills an 11-slot array from the inflated tree, and the private constructor
 * passes those slots to the superclass. The fragment callback is the only variable, and
 * setVariable and setCallback store it in mCallback. mDirtyFlags ties invalidateAll,
 * hasPendingBindings and executeBindings together: invalidateAll marks pending work and requests a
 * rebind, and executeBindings only clears the flags.
 */
package com.selviLix.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.BR;
import com.selviLix.android.R;

public class FragmentChoosePaymentTypeBindingImpl extends FragmentChoosePaymentTypeBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // This table fills slots 1 to 10 and leaves slot 0 for the root layout, which is why
        // mapBindings is asked for 11 slots and bindings[0] becomes choosePaymentTypeRootLayout.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.choosePaymentTypeAppBar, 1);
        sViewsWithIds.put(R.id.choosePaymentTypeMaterialToolbar, 2);
        sViewsWithIds.put(R.id.choosePaymentTypeLayout, 3);
        sViewsWithIds.put(R.id.choosePaymentTypeTextView, 4);
        sViewsWithIds.put(R.id.choosePaymentTypeRadioGroup, 5);
        sViewsWithIds.put(R.id.choosePaymentTypeRadioWallet, 6);
        sViewsWithIds.put(R.id.choosePaymentTypeRadioCashFree, 7);
        sViewsWithIds.put(R.id.choosePaymentTypeProceedButton, 8);
        sViewsWithIds.put(R.id.choosePaymentTypeProgressLayout, 9);
        sViewsWithIds.put(R.id.choosePaymentTypeLottieView, 10);
    }

    public FragmentChoosePaymentTypeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentChoosePaymentTypeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order, not slot order; for example, the
        // toolbar is slot 2 but is passed fourth, after slots 1, 3 and 10.
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (com.airbnb.lottie.LottieAnimationView) bindings[10]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (com.google.android.material.radiobutton.MaterialRadioButton) bindings[7]
            , (android.widget.RadioGroup) bindings[5]
            , (com.google.android.material.radiobutton.MaterialRadioButton) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.google.android.material.textview.MaterialTextView) bindings[4]
            );
        // Clears the root's tag once mapping has read it, and setRootTag then records this binding
        // on the root view.
        this.choosePaymentTypeRootLayout.setTag(null);
        setRootTag(root);
        // Starts with pending work, so the first scheduled pass runs executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
            setCallback((com.selviLix.android.ui.fragments.wallet.ChoosePaymentTypeFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCallback(@Nullable com.selviLix.android.ui.fragments.wallet.ChoosePaymentTypeFragment Callback) {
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
