/*
 * Concrete add-to-wallet binding. The constructor maps the inflated tree into an indexed array,
 * hands five views to the base class, keeps the root ConstraintLayout itself, and marks the
 * binding dirty so a rebind is requested. Binding state is one dirty-flag word guarded by
 * synchronized(this): invalidateAll sets it, hasPendingBindings reads it, and executeBindings
 * clears it without touching any view.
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

public class FragmentAddToWalletBindingImpl extends FragmentAddToWalletBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Maps each view id to its slot in the array mapBindings fills. Slot 0 is the root, so the ids
    // use 1 through 5 and the array size passed below is 6.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.addToWalletAppBar, 1);
    sViewsWithIds.put(R.id.addToWalletToolbar, 2);
    sViewsWithIds.put(R.id.addToWalletInputLayout, 3);
    sViewsWithIds.put(R.id.addToWalletEditText, 4);
    sViewsWithIds.put(R.id.addToWalletButton, 5);
  }
  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  public FragmentAddToWalletBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private FragmentAddToWalletBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are passed in the base constructor's parameter order, not slot order. For example,
    // slot 5 holds the MaterialButton because addToWalletButton was put with 5.
    super(bindingComponent, root, 0
        , (com.google.android.material.appbar.AppBarLayout) bindings[1]
        , (com.google.android.material.button.MaterialButton) bindings[5]
        , (com.google.android.material.textfield.TextInputEditText) bindings[4]
        , (com.google.android.material.textfield.TextInputLayout) bindings[3]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the root's layout tag, then setRootTag records this binding on the root view so a
    // later bind on that view can find it.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // The field's all-ones initial value is replaced by the single 0x2 bit; hasPendingBindings
        // then reports true until executeBindings runs.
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
      setCallback((com.selviLix.android.ui.fragments.wallet.AddToWalletFragment) variable);
    }
    else {
      // Only BR.callback is recognised; any other id leaves state unchanged and returns false.
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setCallback(@Nullable com.selviLix.android.ui.fragments.wallet.AddToWalletFragment Callback) {
    // Only stores the reference. No dirty bit is set, and executeBindings reads no variables, so
    // the views do not change.
    this.mCallback = Callback;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With a local field count of 0 there are no observed fields, so no change can trigger a
    // rebind.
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
