/*
 * Declares the typed handle for the choose-payment-type fragment layout. It exposes eleven final
 * view fields, including three ConstraintLayouts, a Lottie view, a RadioGroup with two radio
 * buttons, and a proceed button, plus a bindable callback of the fragment type. The constructor
 * only stores the views it receives; how they are found in the tree is left to the concrete
 * subclass. Every inflate and bind overload ends in a ViewDataBinding helper called with this
 * layout id, using DataBindingUtil's default component unless one is passed explicitly.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.selviLix.android.ui.fragments.wallet.ChoosePaymentTypeFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textview.MaterialTextView;

public abstract class FragmentChoosePaymentTypeBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout choosePaymentTypeAppBar;

  @NonNull
  public final ConstraintLayout choosePaymentTypeLayout;

  @NonNull
  public final LottieAnimationView choosePaymentTypeLottieView;

  @NonNull
  public final MaterialToolbar choosePaymentTypeMaterialToolbar;

  @NonNull
  public final MaterialButton choosePaymentTypeProceedButton;

  @NonNull
  public final ConstraintLayout choosePaymentTypeProgressLayout;

  /**
   * The two radio buttons are kept next to choosePaymentTypeRadioGroup, so a caller can query
   * either the group or each button directly.
   */
  @NonNull
  public final MaterialRadioButton choosePaymentTypeRadioCashFree;

  @NonNull
  public final RadioGroup choosePaymentTypeRadioGroup;

  @NonNull
  public final MaterialRadioButton choosePaymentTypeRadioWallet;

  @NonNull
  public final ConstraintLayout choosePaymentTypeRootLayout;

  @NonNull
  public final MaterialTextView choosePaymentTypeTextView;

  /**
   * Holds the fragment given to setCallback; getCallback returns it and it stays null until set.
   */
  @Bindable
  protected ChoosePaymentTypeFragment mCallback;

  /**
   * Views are assigned exactly as passed, with no null checks in this constructor. Because the
   * fields are final, the bound views cannot be swapped after construction.
   */
  protected FragmentChoosePaymentTypeBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppBarLayout choosePaymentTypeAppBar,
      ConstraintLayout choosePaymentTypeLayout, LottieAnimationView choosePaymentTypeLottieView,
      MaterialToolbar choosePaymentTypeMaterialToolbar,
      MaterialButton choosePaymentTypeProceedButton,
      ConstraintLayout choosePaymentTypeProgressLayout,
      MaterialRadioButton choosePaymentTypeRadioCashFree, RadioGroup choosePaymentTypeRadioGroup,
      MaterialRadioButton choosePaymentTypeRadioWallet, ConstraintLayout choosePaymentTypeRootLayout,
      MaterialTextView choosePaymentTypeTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.choosePaymentTypeAppBar = choosePaymentTypeAppBar;
    this.choosePaymentTypeLayout = choosePaymentTypeLayout;
    this.choosePaymentTypeLottieView = choosePaymentTypeLottieView;
    this.choosePaymentTypeMaterialToolbar = choosePaymentTypeMaterialToolbar;
    this.choosePaymentTypeProceedButton = choosePaymentTypeProceedButton;
    this.choosePaymentTypeProgressLayout = choosePaymentTypeProgressLayout;
    this.choosePaymentTypeRadioCashFree = choosePaymentTypeRadioCashFree;
    this.choosePaymentTypeRadioGroup = choosePaymentTypeRadioGroup;
    this.choosePaymentTypeRadioWallet = choosePaymentTypeRadioWallet;
    this.choosePaymentTypeRootLayout = choosePaymentTypeRootLayout;
    this.choosePaymentTypeTextView = choosePaymentTypeTextView;
  }

  /**
   * Abstract, so the concrete binding decides how storing the callback affects its dirty state.
   */
  public abstract void setCallback(@Nullable ChoosePaymentTypeFragment callback);

  @Nullable
  public ChoosePaymentTypeFragment getCallback() {
    return mCallback;
  }

  @NonNull
  public static FragmentChoosePaymentTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component and delegates to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentChoosePaymentTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding. With attachToRoot true the view
    // is added to root; with false a non-null root only supplies layout parameters.
    return ViewDataBinding.<FragmentChoosePaymentTypeBinding>inflateInternal(inflater, R.layout.fragment_choose_payment_type, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentChoosePaymentTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the parentless overload with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentChoosePaymentTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false give a detached view with no parent layout parameters.
    return ViewDataBinding.<FragmentChoosePaymentTypeBinding>inflateInternal(inflater, R.layout.fragment_choose_payment_type, null, false, component);
  }

  public static FragmentChoosePaymentTypeBinding bind(@NonNull View view) {
    // Uses the default component and delegates to the two-argument bind.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentChoosePaymentTypeBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells the library which binding to build for view; the cast expects view to
    // come from fragment_choose_payment_type.
    return (FragmentChoosePaymentTypeBinding)bind(component, view, R.layout.fragment_choose_payment_type);
  }
}
