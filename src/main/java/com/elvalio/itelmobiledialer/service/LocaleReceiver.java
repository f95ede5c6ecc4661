/*
 * Turns any broadcast it receives into an in-process "splash_intent" broadcast carrying a
 * "restart_app" extra, sent through LocalBroadcastManager on the application context.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocaleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentReg = new Intent("splash_intent");
        intentReg.putExtra("restart_app","");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intentReg);
    }
}
