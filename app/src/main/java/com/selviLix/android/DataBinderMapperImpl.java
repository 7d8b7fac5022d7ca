/*
 * Resolves layout resource ids and view tags to binding objects for six layouts, and names the
 * base-adapters mapper from the androidx data binding library as its one dependency through
 * collectDependencies. A layout id is first turned into a small index through
 * INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag must then equal that layout's "_0" tag string
 * before the matching binding class is built. getLayoutId works the other way, from tag string to
 * layout id, through InnerLayoutIdLookup, and convertBrIdToString maps binding variable ids to
 * names through InnerBrLookup. Each lookup is a static table filled once when its class is first
 * loaded.
 */
package com.selviLix.android;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selviLix.android.databinding.ActivityChargerControlBindingImpl;
import com.selviLix.android.databinding.FragmentAddToWalletBindingImpl;
import com.selviLix.android.databinding.FragmentAddToWalletProgressDialogBindingImpl;
import com.selviLix.android.databinding.FragmentChoosePaymentTypeBindingImpl;
import com.selviLix.android.databinding.FragmentCouponsSelectionForPostPaidBookingBindingImpl;
import com.selviLix.android.databinding.FragmentPostPaidFinalPricingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  // Maps a layout resource id to its local binding index
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP;

  static {
    // The capacity of 6 matches the six entries put below. Index 0 is left unused because
    // SparseIntArray.get returns 0 for a missing key, and getDataBinder reads 0 as a layout it
    // does not know.
    SparseIntArray lookup = new SparseIntArray(6);
    INTERNAL_LAYOUT_ID_LOOKUP = lookup;
    lookup.put(R.layout.activity_charger_control, 1);
    lookup.put(R.layout.fragment_add_to_wallet, 2);
    lookup.put(R.layout.fragment_add_to_wallet_progress_dialog, 3);
    lookup.put(R.layout.fragment_choose_payment_type, 4);
    lookup.put(R.layout.fragment_coupons_selection_for_post_paid_booking, 5);
    lookup.put(R.layout.fragment_post_paid_final_pricing, 6);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.fragment_add_to_wallet gives 2, while any layout id not in the table
    // gives 0 and falls through to the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      Object tag = view.getTag();
      // For a known layout the tag is the only way to confirm the view matches, so a missing tag
      // fails loudly instead of returning null.
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case 1:
          // Each case accepts only the single tag string listed for its layout, the same string
          // InnerLayoutIdLookup maps back to the layout id. Any other tag, for example one ending
          // in "_1", throws IllegalArgumentException instead of returning null.
          if ("layout/activity_charger_control_0".equals(tag)) {
            return new ActivityChargerControlBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_charger_control is invalid. Received: " + tag);
        case 2:
          if ("layout/fragment_add_to_wallet_0".equals(tag)) {
            return new FragmentAddToWalletBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_add_to_wallet is invalid. Received: " + tag);
        case 3:
          if ("layout/fragment_add_to_wallet_progress_dialog_0".equals(tag)) {
            return new FragmentAddToWalletProgressDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_add_to_wallet_progress_dialog is invalid. Received: " + tag);
        case 4:
          if ("layout/fragment_choose_payment_type_0".equals(tag)) {
            return new FragmentChoosePaymentTypeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_choose_payment_type is invalid. Received: " + tag);
        case 5:
          if ("layout/fragment_coupons_selection_for_post_paid_booking_0".equals(tag)) {
            return new FragmentCouponsSelectionForPostPaidBookingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_coupons_selection_for_post_paid_booking is invalid. Received: " + tag);
        case 6:
          if ("layout/fragment_post_paid_final_pricing_0".equals(tag)) {
            return new FragmentPostPaidFinalPricingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_post_paid_final_pricing is invalid. Received: " + tag);
        // The table holds only indices 1 to 6, so this branch is not reached by any index stored
        // above.
        default:
          break;
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of the six layouts is bound from several root views. The only effect is a check that a
    // known layout's first view has a tag, and null is returned either way.
    if (views != null && views.length != 0) {
      if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0 && views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
      return null;
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same value as an unknown tag, so callers cannot tell the two
    // apart.
    if (tag == null) {
      return 0;
    }
    Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    return layoutId == null ? 0 : layoutId.intValue();
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Any id other than 0 or 1 returns null, because SparseArray.get yields null for a missing
    // key.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 1 matches the single dependency added.
    List<DataBinderMapper> result = new ArrayList<>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested static holder, so this table is only built on the first getLayoutId call with a
   * non-null tag.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys;

    static {
      HashMap<String, Integer> keys = new HashMap<>(6);
      sKeys = keys;
      keys.put("layout/activity_charger_control_0", R.layout.activity_charger_control);
      keys.put("layout/fragment_add_to_wallet_0", R.layout.fragment_add_to_wallet);
      keys.put("layout/fragment_add_to_wallet_progress_dialog_0", R.layout.fragment_add_to_wallet_progress_dialog);
      keys.put("layout/fragment_choose_payment_type_0", R.layout.fragment_choose_payment_type);
      keys.put("layout/fragment_coupons_selection_for_post_paid_booking_0",
          R.layout.fragment_coupons_selection_for_post_paid_booking);
      keys.put("layout/fragment_post_paid_final_pricing_0", R.layout.fragment_post_paid_final_pricing);
    }
  }

  /**
   * Has just two entries, so convertBrIdToString can name only ids 0 and 1.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys;

    static {
      SparseArray<String> keys = new SparseArray<>(2);
      sKeys = keys;
      keys.put(0, "_all");
      keys.put(1, "callback");
    }
  }
}
