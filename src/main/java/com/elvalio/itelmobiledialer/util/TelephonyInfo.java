package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** The phone numbers of the SIM cards in the device (one per active SIM, when the SIM knows it). */
public class TelephonyInfo {
    private static TelephonyInfo instance;
    private final Context context;

    private TelephonyInfo(Context context) {
        // The application context is kept so the process-wide instance holds no activity; the
        // context passed on later calls is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null)
            instance = new TelephonyInfo(context);
        return instance;
    }

    public ArrayList<String> getNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        try {
            List<SubscriptionInfo> subscriptions = Build.VERSION.SDK_INT < 22 ? null
                    : SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (subscriptions != null)
                for (SubscriptionInfo info : subscriptions)
                    if (!TextUtils.isEmpty(info.getNumber()) && !numbers.contains(info.getNumber()))
                        numbers.add(info.getNumber());
            // Also reached when the SIMs do not store their numbers; the result may then be empty,
            // but never null.
            if (numbers.isEmpty()) {
                String line1 = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                if (!TextUtils.isEmpty(line1))
                    numbers.add(line1);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return numbers;
    }
}
