package com.selviLix.android.utilities.general;

import android.content.Context;

import com.selviLix.android.data.User;
import com.selviLix.android.utilities.ConstantsKt;

/**
 * The signed-in user as the SDK stores it (utilities/Constants.kt getUserFromPrefs); null when none
 * is stored.
 */
public class PrefUtils {
    private final Context context;

    private PrefUtils(Context context) {
        this.context = context;
    }

    public static PrefUtils getInstance(Context context) {
        return new PrefUtils(context);
    }

    public User getUserObjectFromPrefs() {
        return ConstantsKt.getUserFromPrefs(context);
    }
}
