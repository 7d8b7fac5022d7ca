/*
 * Binds the charger-control layout. On construction it maps every bound view into a 33-slot array
 * and passes the typed views to the parent constructor. It then clears the tags of the root and
 * the end-booking button and creates one click listener with source id 1. Changes are tracked in
 * mDirtyFlags under the object lock: invalidateAll and setCallback set bits and request a rebind,
 * and executeBindings later takes and clears them. The only binding work is attaching that
 * listener to endBooking, whose clicks go through _internalCallbackOnClick to the callback's
 * showEndBookingConfirmation when a callback is set.
 */
package com.selviLix.android.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.BR;
import com.selviLix.android.R;

public class ActivityChargerControlBindingImpl extends ActivityChargerControlBinding implements com.selviLix.android.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers index the array that mapBindings returns. Slot 0 (the root) and slot 1
        // (endBooking) are absent here because those views are reached by their tags, which the
        // constructor clears afterwards.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.imageView, 2);
        sViewsWithIds.put(R.id.charger_control_back_button, 3);
        sViewsWithIds.put(R.id.home, 4);
        sViewsWithIds.put(R.id.line_horizontal, 5);
        sViewsWithIds.put(R.id.line_vertical, 6);
        sViewsWithIds.put(R.id.title, 7);
        sViewsWithIds.put(R.id.bolt_control_circle_progress_view, 8);
        sViewsWithIds.put(R.id.bolt_control_charging_lottie_view, 9);
        sViewsWithIds.put(R.id.bolt_control_discharging_lottie_view, 10);
        sViewsWithIds.put(R.id.remaining_time_linear_layout, 11);
        sViewsWithIds.put(R.id.remaining_time_text, 12);
        sViewsWithIds.put(R.id.remaining_time_text_desc, 13);
        sViewsWithIds.put(R.id.firmware_version_linear_layout, 14);
        sViewsWithIds.put(R.id.charger_control_firmware_version_text, 15);
        sViewsWithIds.put(R.id.charger_control_firmware_version_text_value, 16);
        sViewsWithIds.put(R.id.charging_img, 17);
        sViewsWithIds.put(R.id.charging_img_title, 18);
        sViewsWithIds.put(R.id.details_card, 19);
        sViewsWithIds.put(R.id.consumed_unit, 20);
        sViewsWithIds.put(R.id.consumed_unit_desc, 21);
        sViewsWithIds.put(R.id.booking_time_text, 22);
        sViewsWithIds.put(R.id.booking_time_text_desc, 23);
        sViewsWithIds.put(R.id.total_cost_text, 24);
        sViewsWithIds.put(R.id.total_cost_text_desc, 25);
        sViewsWithIds.put(R.id.chargerOwnerDetails, 26);
        sViewsWithIds.put(R.id.ownerName, 27);
        sViewsWithIds.put(R.id.ownerContact, 28);
        sViewsWithIds.put(R.id.callOwner, 29);
        sViewsWithIds.put(R.id.logs_info, 30);
        sViewsWithIds.put(R.id.startStop_charging, 31);
        sViewsWithIds.put(R.id.icon_revos_logo, 32);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public ActivityChargerControlBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills 33 entries, one more than the highest
        // slot, 32.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 33, sIncludes, sViewsWithIds));
    }
    private ActivityChargerControlBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the local field count, as no observable fields are tracked. The casts follow
        // the parent constructor's parameter order, not slot order. For example, slot 9, the
        // charging animation, is first, and slot 1, endBooking, is sixteenth.
        super(bindingComponent, root, 0
            , (com.airbnb.lottie.LottieAnimationView) bindings[9]
            , (at.grabner.circleprogress.CircleProgressView) bindings[8]
            , (com.airbnb.lottie.LottieAnimationView) bindings[10]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[23]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[26]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (androidx.cardview.widget.CardView) bindings[19]
            , (com.google.android.material.button.MaterialButton) bindings[1]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[32]
            , (android.widget.ImageView) bindings[2]
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[27]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (com.google.android.material.button.MaterialButton) bindings[31]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[25]
            );
        // The tags used to find these two views are cleared once mapping is done, and setRootTag
        // then stores this binding on the root view.
        this.endBooking.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new com.selviLix.android.generated.callback.OnClickListener(this, 1);
        // Must come after mCallback2 is assigned, since the rebind it requests attaches that
        // listener to endBooking.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than OR-ing, leaving only bit 0x2 set, which is the bit that
                // makes executeBindings attach the listener.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock used by the setters and executeBindings, so the answer
        // reflects a complete update.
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
        // Any other variable id leaves the binding unchanged and returns false, meaning this
        // layout has no such variable.
        if (BR.callback == variableId) {
            setCallback((com.selviLix.android.ui.activities.ChargerControlActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The field is written before the flag and notification, so observers and the next rebind see
     * the new value. The click handler reads mCallback at click time, so a new callback takes
     * effect without re-attaching the listener.
     */
    public void setCallback(@Nullable com.selviLix.android.ui.activities.ChargerControlActivity Callback) {
        this.mCallback = Callback;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.callback);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change is ever acted on.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and reset under the lock. A change made while bindings run then
            // stays set for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only bit 0x2 causes work. After invalidateAll the listener is attached, while
        // setCallback alone (bit 0x1) changes nothing here.
        if ((dirtyFlags & 0x2L) != 0) {

            this.endBooking.setOnClickListener(mCallback2);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // callback != null
        boolean callbackJavaLangObjectNull = false;
        // callback
        com.selviLix.android.ui.activities.ChargerControlActivity callback = mCallback;



        // sourceId is not checked because the only listener uses id 1. Because the null check and
        // the call use the same local copy, a concurrent setCallback(null) cannot cause a
        // NullPointerException here. With no callback the click is ignored.
        callbackJavaLangObjectNull = (callback) != (null);
        if (callbackJavaLangObjectNull) {




            callback.showEndBookingConfirmation();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): callback
        flag 1 (0x2L): null
    flag mapping end*/
}
