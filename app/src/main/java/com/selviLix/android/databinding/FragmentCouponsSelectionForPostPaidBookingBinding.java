/*
 * Declares the data-binding type for the post-paid coupon selection layout: four view references,
 * a bindable fragment callback, and static inflate and bind entry points. Each overload without a
 * component argument forwards to one that passes DataBindingUtil.getDefaultComponent(). Those
 * overloads call ViewDataBinding's inflateInternal or bind with the
 * fragment_coupons_selection_for_post_paid_booking layout id. A concrete subclass supplies the
 * views through the constructor and implements setCallback.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.ui.fragments.CouponsSelectionForPostPaidBookingFragment;

public abstract class FragmentCouponsSelectionForPostPaidBookingBinding extends ViewDataBinding {
  /**
   * The view fields are final and set once by the constructor, so each keeps the same view for the
   * binding's lifetime.
   */
  @NonNull
  public final TextView noCoupons;

  @NonNull
  public final TextView selectCouponDescPostPaidBooking;

  @NonNull
  public final RecyclerView selectCouponListPostPaidBooking;

  @NonNull
  public final TextView selectCouponTitlePostPaidBooking;

  /**
   * Written by the subclass's setCallback and read through getCallback; it stays null until a
   * callback is set.
   */
  @Bindable
  protected CouponsSelectionForPostPaidBookingFragment mCallback;

  /**
   * Views are stored in the order given, so a subclass must pass them in this parameter order; two
   * TextViews swapped would still compile.
   */
  protected FragmentCouponsSelectionForPostPaidBookingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView noCoupons, TextView selectCouponDescPostPaidBooking,
      RecyclerView selectCouponListPostPaidBooking, TextView selectCouponTitlePostPaidBooking) {
    super(_bindingComponent, _root, _localFieldCount);
    this.noCoupons = noCoupons;
    this.selectCouponDescPostPaidBooking = selectCouponDescPostPaidBooking;
    this.selectCouponListPostPaidBooking = selectCouponListPostPaidBooking;
    this.selectCouponTitlePostPaidBooking = selectCouponTitlePostPaidBooking;
  }

  public abstract void setCallback(@Nullable CouponsSelectionForPostPaidBookingFragment callback);

  @Nullable
  public CouponsSelectionForPostPaidBookingFragment getCallback() {
    return mCallback;
  }

  @NonNull
  public static FragmentCouponsSelectionForPostPaidBookingBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false, defaultComponent), so the result has no parent and is
    // not attached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentCouponsSelectionForPostPaidBookingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentCouponsSelectionForPostPaidBookingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // inflateInternal inflates this layout by id and returns its binding; when attachToRoot is
    // true the view is added to root.
    return ViewDataBinding.<FragmentCouponsSelectionForPostPaidBookingBinding>inflateInternal(inflater, R.layout.fragment_coupons_selection_for_post_paid_booking, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentCouponsSelectionForPostPaidBookingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<FragmentCouponsSelectionForPostPaidBookingBinding>inflateInternal(inflater, R.layout.fragment_coupons_selection_for_post_paid_booking, null, false, component);
  }

  public static FragmentCouponsSelectionForPostPaidBookingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCouponsSelectionForPostPaidBookingBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Casts the superclass bind result for this layout id to this type.
    return (FragmentCouponsSelectionForPostPaidBookingBinding)bind(component, view, R.layout.fragment_coupons_selection_for_post_paid_booking);
  }
}
