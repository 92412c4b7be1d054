/*
 * Reports presses of the Home, Recents and Assist keys by listening for the system close-dialogs
 * broadcast and mapping its "reason" extra to listener calls. Calls must come in order:
 * setOnHomePressedListener creates the receiver, startClock registers it and stopClock unregisters
 * and drops it; startClock does nothing before a listener is set.
 */
package com.garvobex.iphonelockscreen.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeClock {

    private static final String TAG = "HomeClock";
    private Context context;
    private OnHomePressedListener onHomePressedListener;
    private InnerReceiver innerReceiver = null;
    private IntentFilter intentFilter;

    public HomeClock(Context context) {
        this.context = context;
        intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // "homekey" calls onHomePressed, "recentapps" onRecentPressed and "assist"
                // onHomeLongPressed; a missing or other reason, or no listener, is ignored.
                String reason = intent.getStringExtra("reason");
                if (reason != null && onHomePressedListener != null) {
                    if (reason.equals("homekey")) {
                        onHomePressedListener.onHomePressed();
                    } else if (reason.equals("recentapps")) {
                        onHomePressedListener.onRecentPressed();
                    } else if (reason.equals("assist")) {
                        onHomePressedListener.onHomeLongPressed();
                    }
                }
            }
        }
    }

    public void setOnHomePressedListener(OnHomePressedListener onHomePressedListener) {
        this.onHomePressedListener = onHomePressedListener;
        // Each call makes a new receiver and replaces the field, so stopClock only unregisters the
        // latest one.
        innerReceiver = new InnerReceiver();
    }

    public void startClock() {
        if (innerReceiver != null) {
            context.registerReceiver(innerReceiver, intentFilter);
        }
    }

    public void stopClock() {
        if (innerReceiver != null) {
            context.unregisterReceiver(innerReceiver);
            // Cleared after unregistering, so a second stopClock does nothing, and startClock does
            // nothing until a listener is set again.
            innerReceiver = null;
        }
    }

    public interface OnHomePressedListener {
        public void onHomePressed();

        public void onRecentPressed();

        public void onHomeLongPressed();

    }

}
