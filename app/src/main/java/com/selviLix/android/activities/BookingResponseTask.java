/*
 * Handles the booking response on the UI thread. It hides the dialog, parses the JSON "data" array
 * into Booking objects and keeps the ACTIVE ones in the activity's list. It then asks the activity
 * to show the sorted list, a no-bookings message or a server error.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;

class BookingResponseTask implements Runnable{
    final BookingsCallback callback;
    final Response response;

    BookingResponseTask(BookingsCallback callback, Response response){
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.activity.hideProgressDialog();

        // Only HTTP 200 with a body is parsed; any other code, or a missing body, shows the server
        // error.
        if(response.code() == 200 && response.body() != null){
            try{
                String myResponse = ((ResponseBody) response.body()).string();

                JsonParser parser = new JsonParser();
                JsonObject fullObject = parser.parse(myResponse).getAsJsonObject();

                // With no "data" key nothing further happens, and since the dialog is already
                // hidden the screen is left empty.
                if(fullObject.has("data")){
                    JsonArray dataArrObj = fullObject.get("data").getAsJsonArray();
                    String dataJsonString = dataArrObj.toString();
                    Gson gson = new Gson();
                    // The token subclass captures ArrayList<Booking>, so Gson builds Booking
                    // objects rather than generic maps.
                    Type listType = new BookingListTypeToken(this).getType();

                    ArrayList<Booking> bookings = gson.fromJson(dataJsonString, listType);

                    for(Booking booking : bookings){

                        // A booking with no status makes equals throw, which the catch below turns
                        // into a server error.
                        if(booking.getStatus().equals("ACTIVE")){
                            callback.activity.activeBookings.add(booking);
                        }
                    }

                    if(callback.activity.activeBookings.isEmpty()) {
                        callback.activity.showNoBookingsError();
                    }else{
                        callback.activity.sortBookings(callback.activity.activeBookings);
                    }

                }
            }catch (Exception e){
                // A body that cannot be parsed shows the server error.
                callback.activity.showServerError();
            }

        }else{
            callback.activity.showServerError();
        }

    }
}
