/*
 * Runs on the UI thread after a successful download. It parses the body as a JSON object,
 * Base64-decodes its data string into ota.bin in the app's external ota directory and stores that
 * file in the activity's otaFile. It then switches to the looping gear animation and starts the
 * BLE OTA with an OtaProgressListener. A body without data shows the server error screen, and any
 * exception while reading, parsing or decoding, such as invalid Base64 or a body that is not an
 * object, posts ServerErrorRunnable.
 */
package com.selviLix.android.activities;

import android.util.Base64;

import com.selviLix.android.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Response;

class FirmwareResponseHandler implements Runnable {

    final FirmwareDownloadCallback callback;

    final Response response;

    FirmwareResponseHandler(FirmwareDownloadCallback callback, Response response) {

        this.callback = callback;

        this.response = response;
    }


    @Override
    public void run() {

        try {

            String jsonData = ((ResponseBody) response.body()).string();

            JsonParser parser = new JsonParser();

            JsonObject dataObj = parser.parse(jsonData).getAsJsonObject();

            if (dataObj.has("data")) {

                String base64Data = dataObj.get("data").getAsString();

                File otaDir = callback.activity.getExternalFilesDir("ota");

                callback.activity.otaFile = new File(otaDir, "ota.bin");

                byte[] buffer = Base64.decode(base64Data, Base64.DEFAULT);

                // otaFile is set before this write, so onDestroy deletes the file even if writing
                // fails.
                boolean savedSuccess = callback.activity.saveFirmwareFile(buffer, callback.activity.otaFile);

                if (savedSuccess) {

                    callback.activity.animationView.setAnimation(R.raw.ic_gear);

                    callback.activity.animationView.setProgress(0.0f);

                    callback.activity.animationView.playAnimation();

                    callback.activity.animationView.loop(true);

                    callback.activity.bleManager.startOTA(callback.activity.otaFile.getAbsolutePath(), new OtaProgressListener(this));
                }
            } else {

                callback.activity.showErrorScreen(callback.activity.getString(R.string.server_error));
            }
        } catch (Exception e) {

            callback.activity.runOnUiThread(new ServerErrorRunnable(this));
        }
    }
}
