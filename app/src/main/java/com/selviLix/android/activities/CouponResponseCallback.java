/*
 * Handles the coupon list response by hiding the progress dialog, reading the body as a JSON
 * object and turning each element of its "data" array into a Coupon with Gson. The list reaches
 * the activity through CouponListUpdater on the UI thread. A missing "data" key or any exception
 * while parsing leads to showServerError, while a network failure only hides the dialog.
 */
package com.selviLix.android.activities;

import com.selviLix.android.data.Coupon;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CouponResponseCallback implements Callback<ResponseBody> {

    final BoltApplyCouponActivity activity;

    CouponResponseCallback(BoltApplyCouponActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The dialog is hidden before parsing, so it closes whether parsing succeeds or fails.
        activity.hideProgressDialog();
        try {
            JsonParser jsonParser = new JsonParser();
            String jsonResponse = response.body().string();
            JsonObject responseObject = jsonParser.parse(jsonResponse).getAsJsonObject();
            // For example, {"data":[{...},{...}]} gives a two-coupon list, while {"message":"..."}
            // with no "data" key falls through to the error screen.
            if (responseObject.has("data")) {
                JsonArray dataArray = responseObject.getAsJsonArray("data");
                ArrayList<Coupon> responseCouponArrayList = new ArrayList<>();
                for (JsonElement elem : dataArray) {
                    // Each element must be a JSON object; one that is not throws, and the whole
                    // list is dropped in favour of the error screen.
                    Coupon couponElement =  new Gson().fromJson(elem.getAsJsonObject().toString(), Coupon.class);
                    responseCouponArrayList.add(couponElement);
                }

                activity.runOnUiThread(new CouponListUpdater(this, responseCouponArrayList));
                // Returning here skips the error call below.
                return;
            }
            //push on a server error.
            activity.showServerError();

        }catch (Exception e){
            activity.showServerError();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.hideProgressDialog();
    }
}
