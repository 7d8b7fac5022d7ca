/*
 * Declares the typed handle for the add-to-wallet fragment layout: five public view fields plus a
 * bindable callback of the fragment type, with setCallback left to the concrete implementation.
 * Every inflate and bind overload ends in a ViewDataBinding helper called with this layout id.
 * Each uses either DataBindingUtil's default component or an explicit one, and the result is cast
 * to this type.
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

import com.selviLix.android.R;
import com.selviLix.android.ui.fragments.wallet.AddToWalletFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class FragmentAddToWalletBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout addToWalletAppBar;

  @NonNull
  public final MaterialButton addToWalletButton;

  @NonNull
  public final TextInputEditText addToWalletEditText;

  @NonNull
  public final TextInputLayout addToWalletInputLayout;

  @NonNull
  public final MaterialToolbar addToWalletToolbar;

  /**
   * getCallback reads this field; only the implementation's setCallback, reached directly or
   * through setVariable, writes it, so it stays null until one of them runs.
   */
  @Bindable
  protected AddToWalletFragment mCallback;

  /**
   * _localFieldCount passes straight to ViewDataBinding; the implementation passes 0 because it
   * observes no fields.
   */
  protected FragmentAddToWalletBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout addToWalletAppBar, MaterialButton addToWalletButton,
      TextInputEditText addToWalletEditText, TextInputLayout addToWalletInputLayout,
      MaterialToolbar addToWalletToolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addToWalletAppBar = addToWalletAppBar;
    this.addToWalletButton = addToWalletButton;
    this.addToWalletEditText = addToWalletEditText;
    this.addToWalletInputLayout = addToWalletInputLayout;
    this.addToWalletToolbar = addToWalletToolbar;
  }

  public abstract void setCallback(@Nullable AddToWalletFragment callback);

  @Nullable
  public AddToWalletFragment getCallback() {
    return mCallback;
  }

  @NonNull
  public static FragmentAddToWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component so callers need not supply one, then delegates to the
    // four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddToWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding; when attachToRoot is true the
    // view is added to root.
    return ViewDataBinding.<FragmentAddToWalletBinding>inflateInternal(inflater, R.layout.fragment_add_to_wallet, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAddToWalletBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the parentless overload with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddToWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null parent and false inflates the view detached, with no layout parameters taken
    // from any parent.
    return ViewDataBinding.<FragmentAddToWalletBinding>inflateInternal(inflater, R.layout.fragment_add_to_wallet, null, false, component);
  }

  public static FragmentAddToWalletBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAddToWalletBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the library which binding to build for view; the cast expects view to
    // come from fragment_add_to_wallet.
    return (FragmentAddToWalletBinding)bind(component, view, R.layout.fragment_add_to_wallet);
  }
}
