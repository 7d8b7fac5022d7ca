/*
 * Finds the three views of the payment status dialog layout by id and wraps them, with the root
 * ConstraintLayout, in an immutable holder. inflate builds the view tree and hands it to bind.
 * bind checks each required view in turn and fails at the first one that is absent, naming its
 * resource in the exception.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.google.android.material.textview.MaterialTextView;

public final class FragmentPaymentStatusDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView paymentStatusDialogLottieView;

  @NonNull
  public final ContentLoadingProgressBar paymentStatusDialogProgressBar;

  @NonNull
  public final MaterialTextView paymentStatusDialogProgressTimer;

  private FragmentPaymentStatusDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView paymentStatusDialogLottieView,
      @NonNull ContentLoadingProgressBar paymentStatusDialogProgressBar,
      @NonNull MaterialTextView paymentStatusDialogProgressTimer) {
    this.rootView = rootView;
    this.paymentStatusDialogLottieView = paymentStatusDialogLottieView;
    this.paymentStatusDialogProgressBar = paymentStatusDialogProgressBar;
    this.paymentStatusDialogProgressTimer = paymentStatusDialogProgressTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaymentStatusDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaymentStatusDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attach is false lets the inflater use the parent's layout
    // parameters; the next lines do any attaching.
    View root = inflater.inflate(R.layout.fragment_payment_status_dialog, parent, false);
    if (attachToParent) {
      // A non-null parent is required when attachToParent is true; with null this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaymentStatusDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its id before searching, so on a break the id names the first missing
    // view. For example, if the progress bar is absent, the message names
    // paymentStatusDialogProgressBar and the timer is never searched.
    missingId: {
      id = R.id.paymentStatusDialogLottieView;
      LottieAnimationView paymentStatusDialogLottieView = rootView.findViewById(id);
      if (paymentStatusDialogLottieView == null) {
        break missingId;
      }

      id = R.id.paymentStatusDialogProgressBar;
      ContentLoadingProgressBar paymentStatusDialogProgressBar = rootView.findViewById(id);
      if (paymentStatusDialogProgressBar == null) {
        break missingId;
      }

      id = R.id.paymentStatusDialogProgressTimer;
      MaterialTextView paymentStatusDialogProgressTimer = rootView.findViewById(id);
      if (paymentStatusDialogProgressTimer == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a ConstraintLayout.
      return new FragmentPaymentStatusDialogBinding((ConstraintLayout) rootView,
          paymentStatusDialogLottieView, paymentStatusDialogProgressBar,
          paymentStatusDialogProgressTimer);
    }
    // Reached only through a break; getResourceName turns the numeric id into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
