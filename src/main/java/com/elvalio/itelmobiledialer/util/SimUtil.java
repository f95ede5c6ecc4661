/*
 * getSmsManager picks the SmsManager of the subscription in the given slot, and both send methods
 * hand the message to it. They return false instead of throwing when sending fails. Before API 22,
 * or when the slot has no active subscription or the permission is missing, the default SmsManager
 * sends instead, so the message may leave through a SIM other than the one asked for.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

/** Sends an SMS through the SIM in slot simId (0 or 1) of a dual-SIM device. */
public class SimUtil {

    private static SmsManager getSmsManager(Context ctx, int simId) {
        // The per-subscription SmsManager and SubscriptionManager exist only from API 22.
        if (Build.VERSION.SDK_INT < 22)
            return SmsManager.getDefault();
        try {
            SubscriptionInfo info = SubscriptionManager.from(ctx).getActiveSubscriptionInfoForSimSlotIndex(simId);
            if (info != null)
                return SmsManager.getSmsManagerForSubscriptionId(info.getSubscriptionId());
        } catch (SecurityException e) {
            // Reading subscriptions needs the phone state permission; without it the default SIM
            // is used.
            e.printStackTrace();
        }
        return SmsManager.getDefault();
    }

    public static boolean sendSMS(Context ctx, int simId, String toNum, String centerNum, String smsText,
                                  PendingIntent sentIntent, PendingIntent deliveryIntent) {
        try {
            getSmsManager(ctx, simId).sendTextMessage(toNum, centerNum, smsText, sentIntent, deliveryIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The parts and both intent lists go through unchanged; the framework pairs the lists by
     * index, one sent and one delivery intent per part.
     */
    public static boolean sendMultipartTextSMS(Context ctx, int simId, String toNum, String centerNum,
                                               ArrayList<String> smsTextlist, ArrayList<PendingIntent> sentIntentList,
                                               ArrayList<PendingIntent> deliveryIntentList) {
        try {
            getSmsManager(ctx, simId).sendMultipartTextMessage(toNum, centerNum, smsTextlist, sentIntentList, deliveryIntentList);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
