/*
 * Wraps the view tree of the choose-payment-type activity layout in an object that exposes the
 * root and one fragment container as typed fields. Both inflate overloads end in bind. bind looks
 * up the required child by id and either builds the binding or throws an exception naming the
 * missing view, so a binding never holds a null field.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.selviLix.android.R;

public final class ActivityChoosePaymentTypeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same object as rootView: bind casts the root once for this field and again for the
   * constructor, so both fields point at the root ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout choosePaymentTypeLayout;

  @NonNull
  public final FragmentContainerView navHostChoosePaymentFragment;

  private ActivityChoosePaymentTypeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout choosePaymentTypeLayout,
      @NonNull FragmentContainerView navHostChoosePaymentFragment) {
    this.rootView = rootView;
    this.choosePaymentTypeLayout = choosePaymentTypeLayout;
    this.navHostChoosePaymentFragment = navHostChoosePaymentFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChoosePaymentTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChoosePaymentTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root instead of parent, which bind
    // needs; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_choose_payment_type, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChoosePaymentTypeBinding bind(@NonNull View rootView) {
    // A root that is not a ConstraintLayout fails here with ClassCastException before any id
    // lookup.
    ConstraintLayout choosePaymentTypeLayout = (ConstraintLayout) rootView;

    int id;
    missingId: {
      id = R.id.nav_host_choose_payment_fragment;
      FragmentContainerView navHostChoosePaymentFragment = rootView.findViewById(id);
      if (navHostChoosePaymentFragment == null) {
        break missingId;
      }

      return new ActivityChoosePaymentTypeBinding((ConstraintLayout) rootView,
          choosePaymentTypeLayout, navHostChoosePaymentFragment);
    }
    // id still holds the id whose lookup returned null, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
