/*
 * Lazily created singleton around FirebaseAnalytics that turns app actions into standard analytics
 * events. Each send method packs its arguments into a Bundle under standard parameter keys and
 * logs one event; the two cart-style methods also write each argument to the info log first. The
 * FirebaseAnalytics instance comes from the Context passed on the first getInstance call.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsUtil {
    private static final String TAG = "FirebaseAnalyticsUtil";
    private static FirebaseAnalyticsUtil mFirebaseAnalyticsUtil;
    private FirebaseAnalytics mFirebaseAnalytics;

    private FirebaseAnalyticsUtil(Context mContext) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * Unsynchronized lazy creation; later Context arguments are ignored.
     */
    public static FirebaseAnalyticsUtil getInstance(Context mContext) {
        if (mFirebaseAnalyticsUtil == null) {
            mFirebaseAnalyticsUtil = new FirebaseAnalyticsUtil(mContext);
        }

        return mFirebaseAnalyticsUtil;
    }

    public void sendPromotionEvent(String PID) {
        Bundle bundle = new Bundle();
        // Logged as a view-item event with the promotion ID as the item ID.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, PID);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public void sendFirebaseScreen(Activity activity, String screenName) {
        // Passing null for the class override leaves the recorded screen class to the library.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null /* class override */);
    }

    public void sendManagePaymentClickedEvent() {
        Bundle bundle = new Bundle();
        // Sent with an empty bundle, so only the event name is recorded.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, bundle);
    }

    public void sendTopupReviewEvent(String topupType, String topupDescription, String productID, String amount) {
        Log.i(TAG, "sendTopupReviewEvent");
        Log.i(TAG, "topupType = " + topupType);
        Log.i(TAG, "topupDescription = " + topupDescription);
        Log.i(TAG, "productID = " + productID);
        Log.i(TAG, "amount = " + amount);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, topupType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, topupDescription);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productID);
        bundle.putString(FirebaseAnalytics.Param.PRICE, amount);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }

    public void sendLocalNumberContinueEvent(String DID, String descriptionCity, String productID, String amount) {
        Log.i(TAG, "sendLocalNumberContinueEvent");
        Log.i(TAG, "DID = " + DID);
        Log.i(TAG, "descriptionCity = " + descriptionCity);
        Log.i(TAG, "productID = " + productID);
        Log.i(TAG, "amount = " + amount);
        Bundle bundle = new Bundle();
        // The same ADD_TO_CART layout as sendTopupReviewEvent, with DID in the category slot and
        // the city description as the item name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, DID);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, descriptionCity);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productID);
        bundle.putString(FirebaseAnalytics.Param.PRICE, amount);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }
}
