package com.selviLix.android.activities;

import java.util.ArrayList;

// Hands the parsed coupons to the activity on the UI thread.
class CouponListUpdater implements Runnable {

    private final CouponResponseCallback callback;
    /**
     * Untyped list; the callback fills it only with Coupon objects, which showCoupons expects.
     */
    private final ArrayList coupons;

    CouponListUpdater(CouponResponseCallback callback, ArrayList coupons) {
        this.callback = callback;
        this.coupons = coupons;
    }

    @Override
    public void run() {
        callback.activity.showCoupons(coupons);
    }
}
