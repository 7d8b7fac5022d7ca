/*
 * Holds typed references to the splash-screen layout's root ConstraintLayout and its GIF view.
 * Both inflate overloads inflate the layout and pass its root to bind. bind looks up the GIF by id
 * and throws, naming the resource, when the view is absent.
 */
package com.selviLix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.selviLix.android.R;

import pl.droidsonroids.gif.GifImageView;

public final class ActivityBoltSplashScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final GifImageView splashScreenBoltGif;

  private ActivityBoltSplashScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull GifImageView splashScreenBoltGif) {
    this.rootView = rootView;
    this.splashScreenBoltGif = splashScreenBoltGif;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBoltSplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBoltSplashScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added with addView only when asked. That
    // way the view handed to bind is the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.activity_bolt_splash_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBoltSplashScreenBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a missing view break out to the shared error path, with id still
    // holding the id that was not found.
    missingId: {
      id = R.id.splash_screen_bolt_gif;
      GifImageView splashScreenBoltGif = rootView.findViewById(id);
      if (splashScreenBoltGif == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ActivityBoltSplashScreenBinding((ConstraintLayout) rootView, splashScreenBoltGif);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
