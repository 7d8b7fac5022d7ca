/*
 * Declares the data-binding type for the post-paid final pricing screen. It holds seventeen view
 * references, covering the app bar and toolbar, the fare, discount and payable text views, the
 * coupon and summary cards, and the pay button, plus a bindable fragment callback. A concrete
 * subclass passes the views in through the constructor and implements setCallback. Callers get
 * instances through static inflate and bind methods, all of which use the
 * fragment_post_paid_final_pricing layout id and pass DataBindingUtil.getDefaultComponent()
 * wherever no component is given.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selviLix.android.R;
import com.selviLix.android.ui.fragments.PostPaidFinalPricingFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

public abstract class FragmentPostPaidFinalPricingBinding extends ViewDataBinding {
  /**
   * Every view field is final and assigned once in the constructor, so each one refers to the same
   * view for the binding's lifetime and callers read it directly without a lookup.
   */
  @NonNull
  public final MaterialTextView postpaidPricingAmountTextView;

  @NonNull
  public final AppBarLayout postpaidPricingAppBar;

  @NonNull
  public final TextView postpaidPricingApplyCoupon;

  @NonNull
  public final TextView postpaidPricingBookingDiscount;

  @NonNull
  public final TextView postpaidPricingBookingDiscountFee;

  @NonNull
  public final TextView postpaidPricingBookingFare;

  @NonNull
  public final TextView postpaidPricingBookingFareFee;

  @NonNull
  public final TextView postpaidPricingBookingPaybleAmount;

  @NonNull
  public final MaterialCardView postpaidPricingBookingSummaryCard;

  @NonNull
  public final TextView postpaidPricingBookingSummaryFee;

  @NonNull
  public final MaterialCardView postpaidPricingCouponCard;

  @NonNull
  public final ImageView postpaidPricingCouponImg;

  @NonNull
  public final MaterialToolbar postpaidPricingMaterialToolbar;

  @NonNull
  public final MaterialButton postpaidPricingPayButton;

  @NonNull
  public final TextView postpaidPricingSubscriptionDiscount;

  @NonNull
  public final TextView postpaidPricingSubscriptionDiscountFee;

  @NonNull
  public final TextView postpaidPricingViewAllCoupon;

  /**
   * Stays null until the subclass's setCallback runs; getCallback returns it exactly as stored.
   */
  @Bindable
  protected PostPaidFinalPricingFragment mCallback;

  /**
   * Arguments are assigned to fields by position, and only their types are checked. Many
   * parameters share a type, such as the eleven TextViews and two MaterialCardViews, so a subclass
   * that swaps two of them still compiles but binds each view to the wrong field.
   */
  protected FragmentPostPaidFinalPricingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialTextView postpaidPricingAmountTextView,
      AppBarLayout postpaidPricingAppBar, TextView postpaidPricingApplyCoupon,
      TextView postpaidPricingBookingDiscount, TextView postpaidPricingBookingDiscountFee,
      TextView postpaidPricingBookingFare, TextView postpaidPricingBookingFareFee,
      TextView postpaidPricingBookingPaybleAmount,
      MaterialCardView postpaidPricingBookingSummaryCard,
      TextView postpaidPricingBookingSummaryFee, MaterialCardView postpaidPricingCouponCard,
      ImageView postpaidPricingCouponImg, MaterialToolbar postpaidPricingMaterialToolbar,
      MaterialButton postpaidPricingPayButton, TextView postpaidPricingSubscriptionDiscount,
      TextView postpaidPricingSubscriptionDiscountFee, TextView postpaidPricingViewAllCoupon) {
    // The superclass is initialised first with the component, root and local field count, before
    // any view field is assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.postpaidPricingAmountTextView = postpaidPricingAmountTextView;
    this.postpaidPricingAppBar = postpaidPricingAppBar;
    this.postpaidPricingApplyCoupon = postpaidPricingApplyCoupon;
    this.postpaidPricingBookingDiscount = postpaidPricingBookingDiscount;
    this.postpaidPricingBookingDiscountFee = postpaidPricingBookingDiscountFee;
    this.postpaidPricingBookingFare = postpaidPricingBookingFare;
    this.postpaidPricingBookingFareFee = postpaidPricingBookingFareFee;
    this.postpaidPricingBookingPaybleAmount = postpaidPricingBookingPaybleAmount;
    this.postpaidPricingBookingSummaryCard = postpaidPricingBookingSummaryCard;
    this.postpaidPricingBookingSummaryFee = postpaidPricingBookingSummaryFee;
    this.postpaidPricingCouponCard = postpaidPricingCouponCard;
    this.postpaidPricingCouponImg = postpaidPricingCouponImg;
    this.postpaidPricingMaterialToolbar = postpaidPricingMaterialToolbar;
    this.postpaidPricingPayButton = postpaidPricingPayButton;
    this.postpaidPricingSubscriptionDiscount = postpaidPricingSubscriptionDiscount;
    this.postpaidPricingSubscriptionDiscountFee = postpaidPricingSubscriptionDiscountFee;
    this.postpaidPricingViewAllCoupon = postpaidPricingViewAllCoupon;
  }

  public abstract void setCallback(@Nullable PostPaidFinalPricingFragment callback);

  @Nullable
  public PostPaidFinalPricingFragment getCallback() {
    return mCallback;
  }

  @NonNull
  public static FragmentPostPaidFinalPricingBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards to the component-taking overload, which inflates with no parent and without
    // attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentPostPaidFinalPricingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, the inflated layout joins root; when it is false, root only
    // supplies layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPostPaidFinalPricingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates fragment_post_paid_final_pricing and returns the binding created
    // for that layout, typed by the explicit type argument.
    return ViewDataBinding.<FragmentPostPaidFinalPricingBinding>inflateInternal(inflater, R.layout.fragment_post_paid_final_pricing, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentPostPaidFinalPricingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Behaves like the four-argument overload with a null root and no attaching.
    return ViewDataBinding.<FragmentPostPaidFinalPricingBinding>inflateInternal(inflater, R.layout.fragment_post_paid_final_pricing, null, false, component);
  }

  public static FragmentPostPaidFinalPricingBinding bind(@NonNull View view) {
    // Binds a view already inflated from this layout, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPostPaidFinalPricingBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Casts the superclass bind result for this layout id to this type.
    return (FragmentPostPaidFinalPricingBinding)bind(component, view, R.layout.fragment_post_paid_final_pricing);
  }
}
