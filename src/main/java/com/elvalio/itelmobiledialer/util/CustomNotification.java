/*
 * Process-wide notification helper that builds the app's ongoing foreground notification and two
 * alert notifications, one for instant messages and one for missed calls. Each show method first
 * writes the shared iconID, title, content and bitmap fields through setNotificationInfo, then a
 * private builder reads them, so fields must be set before building. Instances come only from
 * getNotificationInstance, which keeps the first Context it is given. On API 26 and later the
 * constructor registers one channel and both builders attach its ID.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

public class CustomNotification {
    private static final int NOTIF_ID_IM = 10002;
    private static final int NOTIF_ID_MISSED_CALL = 10003;
    private static final int NOTIF_ID_APPLICATION = 10001;
    /**
     * Created on the first getNotificationInstance call; later calls ignore their Context
     * argument.
     */
    private static CustomNotification notif;
    /**
     * The same channel ID registered in createNotificationChannel and set on every built
     * notification.
     */
    private final String CHANNEL_ID = "com.elvalio.itelmobiledialer.sample_carrier.CHANNEL_ID";
    private String title;
    private Spannable content;
    private int iconID;
    private Context context;
    private Bitmap bitmap = null;
    private Bitmap defaultBMP;
    private NotificationManager nm;

    private CustomNotification(Context context) {
        this.context = context;
        // Fallback large icon when a contact has no photo.
        defaultBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_phonebook_no_image);
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(context);
    }

    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name is the app name string resource.
            CharSequence name = context.getString(com.karumi.dexter.R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Lazy singleton with no synchronization, so first use should stay on one thread.
     */
    public static CustomNotification getNotificationInstance(Context context) {
        if (notif == null)
            notif = new CustomNotification(context);

        return notif;
    }

    @SuppressWarnings("deprecation")
    private Notification buildOngoingEventNotification() {
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping relaunches RootActivity as the launcher would.
        PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentIntent(pendIntent)
                .setSmallIcon(iconID)
                .setContentTitle(title)
                .setContentText(content)
                .setLights(Color.RED, 500, 500);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        Notification notification = builder.build();
        // Ongoing flag keeps the foreground notification from being swiped away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    @SuppressWarnings("deprecation")
    private Notification buildAlertNotification(int type) {
        Intent intent = new Intent(context, RootActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing RootActivity forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // type 0 marks a message alert with extra "hi"="im"; any other type marks a missed call
        // with "missed"="missed".
        if (type == 0)
            intent.putExtra("hi", "im");
        else
            intent.putExtra("missed", "missed");

        // The request code is the type, so message and missed-call alerts hold separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes their extras on each repost.
        PendingIntent pendIntent = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The show methods fall back to defaultBMP, so a large icon is always present for their
        // alerts.
        if (bitmap != null) {
            builder.setContentIntent(pendIntent)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(iconID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(title + " : " + content)
                    .setLights(Color.RED, 500, 500);
        } else {
            builder.setContentIntent(pendIntent)
                    .setSmallIcon(iconID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(title + " : " + content)
                    .setLights(Color.RED, 500, 500);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Auto-cancel removes the alert once tapped; sound and vibration use device defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        return notification;
    }

    public void showApplicationNotiication(Service service) {
        setNotificationInfo(R.drawable.icon, context.getString(com.karumi.dexter.R.string.app_name), service.getString(R.string.application_running));
        // Fixed ID 10001, so repeated calls replace the same foreground notification.
        service.startForeground(NOTIF_ID_APPLICATION, buildOngoingEventNotification());
    }

    /**
     * Needs the singleton's Context to be a Service; any other Context throws ClassCastException.
     */
    public void cancelApplicationNotification() {
        ((Service) context).stopForeground(true);
    }

    public void showIMNotiication(String number, String text) {
        // The title falls back to the raw number when no contact name is found.
        String name = ContactEngine.getContactNamefromNumber(context, number);
        Bitmap bmp = ContactEngine.loadContactPhoto(context, number);
        setNotificationInfo(R.drawable.icon, name != null ? name : number, SmiledText.getSmiledText(context, text).toString(), bmp == null ? defaultBMP : bmp);
        // Reposting under the fixed ID 10002 replaces the previous message alert instead of adding
        // another.
        nm.notify(NOTIF_ID_IM, buildAlertNotification(0));
    }

    public void cancelIMNotification() {
        nm.cancel(NOTIF_ID_IM);

    }

    public void showMissdedCallNotiication(String number) {
        String name = ContactEngine.getContactNamefromNumber(context, number);
        Bitmap bmp = ContactEngine.loadContactPhoto(context, number);
        // Title is the fixed missed-call string; the caller's name or number becomes the body.
        setNotificationInfo(R.drawable.icon, context.getString(R.string.missed_call), name != null ? name : number, bmp == null ? defaultBMP : bmp);
        nm.notify(NOTIF_ID_MISSED_CALL, buildAlertNotification(1));
    }

    public void cancelMissedCallotification() {
        nm.cancel(NOTIF_ID_MISSED_CALL);
    }

    public void setNotificationIcon(Bitmap bmp) {
        this.bitmap = bmp;
    }

    public void setNotificationIcon(int id) {
        this.iconID = id;
    }

    public void setNotificationTitile(String title) {
        this.title = title;
    }

    public void setNotificationContent(String text) {
        this.content = SmiledText.getSmiledText(context, text);
    }

    private void setNotificationInfo(int i, String tl, String cnt) {
        this.iconID = i;
        this.title = tl;
        // Clears any earlier photo so a prior alert's bitmap does not carry over.
        this.bitmap = null;
        this.content = SmiledText.getSmiledText(context, cnt);
    }

    private void setNotificationInfo(int i, String tl, String cnt, Bitmap bmp) {
        this.iconID = i;
        this.title = tl;
        this.bitmap = bmp;
        this.content = SmiledText.getSmiledText(context, cnt);
    }
}
