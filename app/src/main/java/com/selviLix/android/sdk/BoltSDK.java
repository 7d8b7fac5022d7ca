package com.selviLix.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.selviLix.android.utilities.AppUtils;
import com.selviLix.android.utilities.ConstantsKt;

/**
 * What the 002 screens need to know about the host: they read it from the "userPrefs" file that
 * BoltSdk.initialize writes (the app token is the API key sent as the "token" header), so nothing
 * is kept twice. The application context comes from the first screen that opens (BoltBaseActivity).
 */
public class BoltSDK {
    /** The buy-charger link the host gave through BoltUser.Builder.setBuyChargerUrl. */
    public static final String PREF_KEY_BUY_CHARGER_URL = "buy_charger_url_key";

    private static BoltSDK instance;

    private final Context context;

    private BoltSDK(Context context) {
        this.context = context;
    }

    /** Keeps the application context of the screen that opens (a new one when the application is new). */
    public static synchronized void attach(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BoltSDK(context.getApplicationContext());
        }
    }

    public static BoltSDK getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(ConstantsKt.SHARED_PREF_USER, Context.MODE_PRIVATE);
    }

    public String getApiKey() {
        return prefs().getString(ConstantsKt.KEY_APP_TOKEN, null);
    }

    /**
     * The package name the back end knows the host by, as LoginManager sends it at sign-up.
     */
    public String getPackage() {
        return AppUtils.Companion.shouldUseRevOSPackage(context.getPackageName());
    }

    public String getBuyUrl() {
        return prefs().getString(PREF_KEY_BUY_CHARGER_URL, null);
    }
}
