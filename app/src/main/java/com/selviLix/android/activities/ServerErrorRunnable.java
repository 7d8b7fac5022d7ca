/*
 * Posted after an exception in FirmwareResponseHandler; it shows the server error screen, which
 * also closes the update screen.
 */
package com.selviLix.android.activities;

import com.selviLix.android.R;

class ServerErrorRunnable implements Runnable {

    final FirmwareResponseHandler handler;

    ServerErrorRunnable(FirmwareResponseHandler handler) {

        this.handler = handler;
    }

    @Override
    public void run() {

        handler.callback.activity.showErrorScreen(handler.callback.activity.getString(R.string.server_error));
    }
}
