/*
 * Concrete progress-dialog binding. The constructor maps the inflated tree into a four-slot array,
 * passes the animation and two text views to the base class, keeps the root ConstraintLayout, and
 * requests a rebind. The dirty-flag word, guarded by synchronized(this), is set by invalidateAll,
 * read by hasPendingBindings and cleared by executeBindings. executeBindings writes no views.
 */
package com.selviLix.android.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selviLix.android.BR;
import com.selviLix.android.R;

public class FragmentAddToWalletProgressDialogBindingImpl extends FragmentAddToWalletProgressDialogBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Slot 0 is the root, so the three ids take slots 1 to 3 and mapBindings is given a size of 4.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.addToWalletProgressTitle, 1);
    sViewsWithIds.put(R.id.addToWalletProgressTimer, 2);
    sViewsWithIds.put(R.id.addMoneyProgressLottieView, 3);
  }
  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  public FragmentAddToWalletProgressDialogBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private FragmentAddToWalletProgressDialogBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // The arguments follow the base constructor's order, so they run from slot 3 down: the Lottie
    // view first, then the timer in slot 2 and the title in slot 1.
    super(bindingComponent, root, 0
        , (com.airbnb.lottie.LottieAnimationView) bindings[3]
        , (com.google.android.material.textview.MaterialTextView) bindings[2]
        , (com.google.android.material.textview.MaterialTextView) bindings[1]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the root's layout tag, then setRootTag records this binding on the root view for
    // later lookups.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Replaces the field's all-ones initial value with the 0x2 bit, so hasPendingBindings is
        // true until executeBindings runs.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.callback == variableId) {
      setCallback((com.selviLix.android.ui.fragments.wallet.AddToWalletProgressDialogFragment) variable);
    }
    else {
      // Any id other than BR.callback is rejected with false and changes nothing.
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setCallback(@Nullable com.selviLix.android.ui.fragments.wallet.AddToWalletProgressDialogFragment Callback) {
    // Only stores the reference; no dirty bit is set, so no rebind follows.
    this.mCallback = Callback;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No fields are observed here, because the local field count is 0.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
