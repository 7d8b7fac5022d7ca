/*
 * Binds the coupon list item layout. inflate builds the card view, and bind resolves the button,
 * two text views and the image by id into final fields under a CardView root. The lookups run in a
 * fixed order inside a labelled block, and the first null result aborts with an exception naming
 * that id. Callers therefore get every view or none.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.selviLix.android.R;
import com.google.android.material.button.MaterialButton;

public final class CouponListBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton apply;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView img;

  @NonNull
  public final TextView title;

  private CouponListBinding(@NonNull CardView rootView, @NonNull MaterialButton apply,
      @NonNull TextView description, @NonNull ImageView img, @NonNull TextView title) {
    this.rootView = rootView;
    this.apply = apply;
    this.description = description;
    this.img = img;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CouponListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CouponListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the card itself rather than parent, so bind receives the layout
    // root.
    View root = inflater.inflate(R.layout.coupon_list, parent, false);
    // parent must be non-null here, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CouponListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.apply;
      MaterialButton apply = rootView.findViewById(id);
      if (apply == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.img;
      ImageView img = rootView.findViewById(id);
      if (img == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast to CardView happens only after all four lookups succeed; a root of another type
      // throws ClassCastException here.
      return new CouponListBinding((CardView) rootView, apply, description, img, title);
    }
    // id is reassigned before each lookup. If description is missing, for example, id holds
    // R.id.description and the message reports that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
