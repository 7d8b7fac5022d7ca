/*
 * Turns the past orders reply into screen state on the UI thread. It first hides the progress
 * dialog, then, for HTTP 200 with a body, takes the "data" array and parses it into orders through
 * OrderListType and Gson. It then shows either the list or the no-orders message.
 */
package com.selviLix.android.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;

class ResponseHandler implements Runnable {
   final Response response;
   final PastOrdersCallback callback;
   ResponseHandler(final PastOrdersCallback callback, final Response response){
        this.callback=callback;
        this.response=response;
    }

    @Override
    public void run() {
        callback.activity.hideProgressDialog();
        // Any other status or a null body shows the server error.
        if (this.response.code() == 200 && this.response.body() != null) {
            try {
                String jsonString = ((ResponseBody) this.response.body()).string();
                JsonParser parser = new JsonParser();
                JsonObject data = parser.parse(jsonString).getAsJsonObject();
                // A reply without "data" returns with the dialog hidden but no list or message.
                if (!data.has("data"))
                    return;
                JsonArray ordersArray = data.get("data").getAsJsonArray();
                String orders = ordersArray.toString();
                Gson gson = new Gson();
                Type type = new OrderListType(this).getType();
                ArrayList orderList = gson.fromJson(orders, type);
                // {"data":[]} gives the no-orders message; a non-array "data" or malformed JSON
                // throws into the catch.
                if (!orderList.isEmpty())
                    ((AppCompatActivity) callback.activity).runOnUiThread(new OrderListDisplayer(this, orderList));
                else
                    callback.activity.showNoOrdersMessage();

            } catch (Exception e) {
                callback.activity.showServerError();
            }
        } else {
            callback.activity.showServerError();
        }
    }

}
