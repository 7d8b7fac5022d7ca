/*
 * Declares the typed view references and the one bindable callback of the charger-control screen,
 * leaving setCallback to a concrete subclass. Every inflate and bind path ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.activity_charger_control. These resolve
 * the concrete class through the binder mapper, by layout id and root tag. Overloads without a
 * component use DataBindingUtil's default component. The view fields are final and set once by the
 * constructor, so they keep pointing at the views found when the layout was bound.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import at.grabner.circleprogress.CircleProgressView;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.selviLix.android.ui.activities.ChargerControlActivity;
import com.google.android.material.button.MaterialButton;

public abstract class ActivityChargerControlBinding extends ViewDataBinding {
  @NonNull
  public final LottieAnimationView boltControlChargingLottieView;

  @NonNull
  public final CircleProgressView boltControlCircleProgressView;

  @NonNull
  public final LottieAnimationView boltControlDischargingLottieView;

  @NonNull
  public final TextView bookingTimeText;

  @NonNull
  public final TextView bookingTimeTextDesc;

  @NonNull
  public final ImageView callOwner;

  @NonNull
  public final ImageView chargerControlBackButton;

  @NonNull
  public final TextView chargerControlFirmwareVersionText;

  @NonNull
  public final TextView chargerControlFirmwareVersionTextValue;

  @NonNull
  public final TextView chargerOwnerDetails;

  @NonNull
  public final ImageView chargingImg;

  @NonNull
  public final TextView chargingImgTitle;

  @NonNull
  public final TextView consumedUnit;

  @NonNull
  public final TextView consumedUnitDesc;

  @NonNull
  public final CardView detailsCard;

  /**
   * The only view that the binding gives a click listener. Its clicks reach the callback's
   * showEndBookingConfirmation when a callback is set.
   */
  @NonNull
  public final MaterialButton endBooking;

  @NonNull
  public final LinearLayout firmwareVersionLinearLayout;

  @NonNull
  public final ImageView home;

  @NonNull
  public final ImageView iconRevosLogo;

  @NonNull
  public final ImageView imageView;

  /**
   * Guidelines are layout anchors with no content. They are kept as fields like every other view
   * with an id.
   */
  @NonNull
  public final Guideline lineHorizontal;

  @NonNull
  public final Guideline lineVertical;

  @NonNull
  public final TextView logsInfo;

  @NonNull
  public final TextView ownerContact;

  @NonNull
  public final TextView ownerName;

  @NonNull
  public final LinearLayout remainingTimeLinearLayout;

  @NonNull
  public final TextView remainingTimeText;

  @NonNull
  public final TextView remainingTimeTextDesc;

  /**
   * Unlike endBooking, this button gets no listener from the binding, so click handling for it has
   * to be attached in code.
   */
  @NonNull
  public final MaterialButton startStopCharging;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView totalCostText;

  @NonNull
  public final TextView totalCostTextDesc;

  /**
   * Read by getCallback and by the subclass's click handler. The shown code writes it only in
   * setCallback, where the dirty flag and property notification are updated with it.
   */
  @Bindable
  protected ChargerControlActivity mCallback;

  /**
   * The subclass passes 0 for _localFieldCount because it tracks no observable fields. The view
   * arguments follow the field declaration order and are stored one to one.
   */
  protected ActivityChargerControlBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LottieAnimationView boltControlChargingLottieView,
      CircleProgressView boltControlCircleProgressView,
      LottieAnimationView boltControlDischargingLottieView, TextView bookingTimeText,
      TextView bookingTimeTextDesc, ImageView callOwner, ImageView chargerControlBackButton,
      TextView chargerControlFirmwareVersionText, TextView chargerControlFirmwareVersionTextValue,
      TextView chargerOwnerDetails, ImageView chargingImg, TextView chargingImgTitle,
      TextView consumedUnit, TextView consumedUnitDesc, CardView detailsCard,
      MaterialButton endBooking, LinearLayout firmwareVersionLinearLayout, ImageView home,
      ImageView iconRevosLogo, ImageView imageView, Guideline lineHorizontal,
      Guideline lineVertical, TextView logsInfo, TextView ownerContact, TextView ownerName,
      LinearLayout remainingTimeLinearLayout, TextView remainingTimeText,
      TextView remainingTimeTextDesc, MaterialButton startStopCharging, TextView title,
      TextView totalCostText, TextView totalCostTextDesc) {
    super(_bindingComponent, _root, _localFieldCount);
    this.boltControlChargingLottieView = boltControlChargingLottieView;
    this.boltControlCircleProgressView = boltControlCircleProgressView;
    this.boltControlDischargingLottieView = boltControlDischargingLottieView;
    this.bookingTimeText = bookingTimeText;
    this.bookingTimeTextDesc = bookingTimeTextDesc;
    this.callOwner = callOwner;
    this.chargerControlBackButton = chargerControlBackButton;
    this.chargerControlFirmwareVersionText = chargerControlFirmwareVersionText;
    this.chargerControlFirmwareVersionTextValue = chargerControlFirmwareVersionTextValue;
    this.chargerOwnerDetails = chargerOwnerDetails;
    this.chargingImg = chargingImg;
    this.chargingImgTitle = chargingImgTitle;
    this.consumedUnit = consumedUnit;
    this.consumedUnitDesc = consumedUnitDesc;
    this.detailsCard = detailsCard;
    this.endBooking = endBooking;
    this.firmwareVersionLinearLayout = firmwareVersionLinearLayout;
    this.home = home;
    this.iconRevosLogo = iconRevosLogo;
    this.imageView = imageView;
    this.lineHorizontal = lineHorizontal;
    this.lineVertical = lineVertical;
    this.logsInfo = logsInfo;
    this.ownerContact = ownerContact;
    this.ownerName = ownerName;
    this.remainingTimeLinearLayout = remainingTimeLinearLayout;
    this.remainingTimeText = remainingTimeText;
    this.remainingTimeTextDesc = remainingTimeTextDesc;
    this.startStopCharging = startStopCharging;
    this.title = title;
    this.totalCostText = totalCostText;
    this.totalCostTextDesc = totalCostTextDesc;
  }

  /**
   * Abstract so the concrete binding can mark its dirty flags, notify observers and request a
   * rebind when the callback changes.
   */
  public abstract void setCallback(@Nullable ChargerControlActivity callback);

  @Nullable
  public ChargerControlActivity getCallback() {
    return mCallback;
  }

  @NonNull
  public static ActivityChargerControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityChargerControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityChargerControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and binds it through the mapper. If the inflated root's
    // tag does not equal the tag expected for this layout, the mapper throws
    // IllegalArgumentException.
    return ViewDataBinding.<ActivityChargerControlBinding>inflateInternal(inflater, R.layout.activity_charger_control, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityChargerControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the root is returned unattached and is inflated without a
    // parent to take layout parameters from.
    return ViewDataBinding.<ActivityChargerControlBinding>inflateInternal(inflater, R.layout.activity_charger_control, null, false, component);
  }

  /**
   * Binds an already inflated view, which must carry this layout's "_0" tag or the mapper throws.
   */
  public static ActivityChargerControlBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityChargerControlBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the mapper returning the concrete binding for this layout id. A view
    // tagged for another layout is rejected by the mapper's tag check before the cast is reached.
    return (ActivityChargerControlBinding)bind(component, view, R.layout.activity_charger_control);
  }
}
