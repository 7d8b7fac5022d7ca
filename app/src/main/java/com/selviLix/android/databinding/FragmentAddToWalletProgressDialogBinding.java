/*
 * Declares the typed handle for the add-to-wallet progress dialog layout: a Lottie animation view,
 * two Material text views and a bindable callback of the dialog fragment type. The inflate and
 * bind overloads differ only in whether they take a parent and an explicit binding component.
 * Those without a component fill in DataBindingUtil's default and delegate, so every path ends in
 * a ViewDataBinding helper called with this layout id.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.selviLix.android.ui.fragments.wallet.AddToWalletProgressDialogFragment;
import com.google.android.material.textview.MaterialTextView;

public abstract class FragmentAddToWalletProgressDialogBinding extends ViewDataBinding {
  @NonNull
  public final LottieAnimationView addMoneyProgressLottieView;

  @NonNull
  public final MaterialTextView addToWalletProgressTimer;

  @NonNull
  public final MaterialTextView addToWalletProgressTitle;

  /**
   * Stays null until the implementation's setCallback or setVariable stores a fragment;
   * getCallback returns it unchanged.
   */
  @Bindable
  protected AddToWalletProgressDialogFragment mCallback;

  protected FragmentAddToWalletProgressDialogBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LottieAnimationView addMoneyProgressLottieView,
      MaterialTextView addToWalletProgressTimer, MaterialTextView addToWalletProgressTitle) {
    // _localFieldCount goes straight to ViewDataBinding; the implementation passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.addMoneyProgressLottieView = addMoneyProgressLottieView;
    this.addToWalletProgressTimer = addToWalletProgressTimer;
    this.addToWalletProgressTitle = addToWalletProgressTitle;
  }

  /**
   * Abstract, so the implementation decides how storing the callback affects its binding state.
   */
  public abstract void setCallback(@Nullable AddToWalletProgressDialogFragment callback);

  @Nullable
  public AddToWalletProgressDialogFragment getCallback() {
    return mCallback;
  }

  @NonNull
  public static FragmentAddToWalletProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Adds the default component and delegates to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddToWalletProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root. With false, a non-null root only
    // supplies layout parameters.
    return ViewDataBinding.<FragmentAddToWalletProgressDialogBinding>inflateInternal(inflater, R.layout.fragment_add_to_wallet_progress_dialog, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAddToWalletProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the parentless overload with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddToWalletProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false inflate the dialog layout detached, for content that has no
    // container yet.
    return ViewDataBinding.<FragmentAddToWalletProgressDialogBinding>inflateInternal(inflater, R.layout.fragment_add_to_wallet_progress_dialog, null, false, component);
  }

  public static FragmentAddToWalletProgressDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAddToWalletProgressDialogBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id selects the binding the library builds; the cast expects view to come from
    // fragment_add_to_wallet_progress_dialog.
    return (FragmentAddToWalletProgressDialogBinding)bind(component, view, R.layout.fragment_add_to_wallet_progress_dialog);
  }
}
