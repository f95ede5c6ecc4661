/*
 * Launches RootActivity as a new task when a broadcast arrives and the stored autostart preference
 * equals the yes view id. The preference stores a view id in the private "MobileDialer"
 * preferences and defaults to the no id when unset.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.dialer.R;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent startIntent) {
        int autoStart = R.id.auto_start_yes;
        try {
            SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            // If the stored value is not an int, the ClassCastException leaves autoStart at the
            // yes id, so the app still starts.
            autoStart = prefs.getInt("autostart", R.id.auto_start_no);
        } catch (ClassCastException e) {
            // do nothing
        }
        if (R.id.auto_start_yes == autoStart) {
            Intent activityIntent = new Intent(context, RootActivity.class);
            activityIntent.setAction("android.intent.action.MAIN");
            activityIntent.addCategory("android.intent.category.LAUNCHER");
            // Required because the receiver's context is not an activity.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }
}
