package com.selviLix.android.generated.callback;

/**
 * Click listener that a binding class attaches for an android:onClick expression (written by
 * hand, since no data-binding compiler runs in this build). It hands the click to the binding's
 * _internalCallbackOnClick together with the source id it was made with.
 */
public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;
    final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId , callbackArg_0);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0);
    }
}
