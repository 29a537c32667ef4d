// Stand-in for the WindMill ad SDK: shared main-thread posting and the placeholder ad view.
package com.windmill.sdk.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class StandInSupport {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInSupport() {
    }

    public static void post(Runnable action) {
        MAIN.post(action);
    }

    public static void postDelayed(Runnable action, long delayMs) {
        MAIN.postDelayed(action, delayMs);
    }

    /** A plain grey view with the word "Ad", standing where a real creative would be drawn. */
    public static TextView placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }
}
