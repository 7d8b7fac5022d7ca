/*
 * Handles the charger-by-id response for the details screen: a 200 body whose top-level data
 * member is an object becomes a Charger stored on the activity, and display is posted to the UI
 * thread; every other outcome calls showServerError.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Charger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChargerResponseCallback implements Callback<ResponseBody>
{
	final BoltViewChargerDetailsActivity activity;
	
	ChargerResponseCallback(BoltViewChargerDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
		// Any status other than 200, even another 2xx, counts as an error.
		if (response.code() != 200 || response.body() == null) {
            activity.showServerError();
            return;
        }
		
        try {
            String responseData = response.body().string();
			
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(responseData).getAsJsonObject();
			if (jsonObject.has("data")) {
				JsonObject chargerObject = jsonObject.get("data").getAsJsonObject();
				String chargerJsonString = chargerObject.toString();
				
				// The field is set before the runnable is posted, because the runnable reads it
				// from the activity.
				activity.charger = new Gson().fromJson(chargerJsonString, Charger.class);
				
				activity.runOnUiThread(new ChargerLoadedRunnable(this));
			}
			else {
				activity.showServerError();
			}
        }
        catch (Exception e) {
            activity.showServerError();
        }
    }
	
	@Override
	public void onFailure(Call<ResponseBody> call, Throwable t) {
		activity.showServerError();
	}
}
