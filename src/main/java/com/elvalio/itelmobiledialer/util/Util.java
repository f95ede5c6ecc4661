package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.apicall.CallApiTask;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.dialer.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/** Helpers shared by the screens and the service: dialogs, number and duration formats, network and device facts. */
public class Util {

    /** The Galaxy S Advance (GT-I9003), whose media path needs its own handling. */
    public static final boolean IS_I9003 = "GT-I9003".equalsIgnoreCase(Build.MODEL);

    private static final Random RANDOM = new Random();

    public interface OnDoneButtonClickListener {
        void onDoneClick();
    }

    // ---- dialogs: the app's common alert (title, text, one button) ----

    private static void showDialog(final Activity activity, String title, String message, String buttonText,
                                   int buttonBackground, final boolean dismissActivity, final OnDoneButtonClickListener listener) {
        if (activity == null || activity.isFinishing())
            return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_invite_sms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView titleText = (TextView) dialog.findViewById(R.id.alert_title);
        if (TextUtils.isEmpty(title))
            titleText.setVisibility(View.GONE);
        else
            titleText.setText(title);
        ((TextView) dialog.findViewById(R.id.alert_text)).setText(message);
        dialog.findViewById(R.id.buttonNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.buttonYes).setVisibility(View.GONE);
        Button button = (Button) dialog.findViewById(R.id.buttonClose);
        button.setVisibility(View.VISIBLE);
        button.setText(buttonText == null ? activity.getString(R.string.done) : buttonText);
        button.setBackgroundResource(buttonBackground);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null)
                    listener.onDoneClick();
                if (dismissActivity)
                    activity.finish();
            }
        });
        dialog.show();
    }

    public static void showCommonDialogWithDoneButton(Activity activity, String title, String message) {
        showDialog(activity, title, message, null, R.drawable.common_button_back_blue, false, null);
    }

    public static void showCommonDialogWithDoneButtonGreen(Activity activity, String title, String message) {
        showDialog(activity, title, message, null, R.drawable.common_button_back, false, null);
    }

    /** Closes the activity too when Done is pressed. */
    public static void showCommonDialogWithDoneButtonWithActivityDismiss(Activity activity, String title, String message) {
        showDialog(activity, title, message, null, R.drawable.common_button_back_blue, true, null);
    }

    public static void showCommonDialogWithDoneButtonWithResponse(Activity activity, String title, String message,
                                                                  OnDoneButtonClickListener listener) {
        showDialog(activity, title, message, null, R.drawable.common_button_back_blue, false, listener);
    }

    public static void showCommonDialogWithCustomizeTextButton(Activity activity, String title, String message, String buttonText) {
        showDialog(activity, title, message, buttonText, R.drawable.common_button_back_try_again, false, null);
    }

    public static void showNoInternetDialog(Activity activity) {
        if (activity != null)
            showCommonDialogWithDoneButton(activity, activity.getString(R.string.no_network_title),
                    activity.getString(R.string.no_network_alert));
    }

    /** A failed top-up step; an empty title shows the general "failed" title. */
    public static void showTopUpFailedMessageDialog(Activity activity, String title, String message) {
        if (activity != null)
            showCommonDialogWithDoneButton(activity, TextUtils.isEmpty(title) ? activity.getString(R.string.failed) : title, message);
    }

    public static void showTopUpFailedMessageDialogNoTitle(Activity activity, String title, String message) {
        showCommonDialogWithDoneButton(activity, "", message);
    }

    // ---- durations (seconds) ----

    /** A call duration in seconds as "m:ss", or "h:mm:ss" from one hour. */
    public static String getDuration(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * The server's TotalMinutes (minutes, decimal, e.g. "1.5"; or "h:mm:ss" / "mm:ss") as seconds;
     * 0 when it cannot be read.
     */
    public static long getDuration(String totalMinutes) {
        if (TextUtils.isEmpty(totalMinutes))
            return 0;
        try {
            String t = totalMinutes.trim();
            if (t.contains(":")) {
                long seconds = 0;
                for (String part : t.split(":"))
                    seconds = seconds * 60 + Long.parseLong(part.trim());
                return seconds;
            }
            return Math.round(Double.parseDouble(t.replace(',', '.')) * 60);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A call-through duration, which the phone's call log gives in seconds too. */
    public static String getCallThroughDuration(long seconds) {
        return getDuration(seconds);
    }

    // ---- numbers and countries ----

    private static String regionOf(String countryCode) {
        try {
            return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        } catch (NumberFormatException e) {
            return "ZZ";
        }
    }

    /**
     * The number to dial, in the international form the switch and the web service take (country
     * code and number, digits only). "+", "00" and, for sign-up country code 1, "011" mark an
     * international number; otherwise it is a national number of the sign-up country: its trunk
     * prefix goes and the country code comes in front (for code 1, numbers of up to 10 digits).
     * Numbers with '*' or '#' (service codes) are only stripped of spaces.
     */
    public static String getToDialNumber(String number, String signUpCountryCode) {
        if (number == null)
            return "";
        String n = number.replaceAll("[^0-9+*#]", "");
        if (n.contains("*") || n.contains("#"))
            return n;
        String cc = signUpCountryCode == null ? "" : signUpCountryCode.replaceAll("\\D", "");
        if (n.startsWith("+"))
            return n.replace("+", "");
        n = n.replace("+", "");
        if (n.startsWith("00"))
            return n.substring(2);
        if (cc.equals("1") && n.startsWith("011"))
            return n.substring(3);
        if (cc.length() == 0 || n.length() == 0)
            return n;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(n, regionOf(cc));
            if (util.isValidNumber(parsed))
                return parsed.getCountryCode() + util.getNationalSignificantNumber(parsed);
        } catch (Exception ignored) {
        }
        if (cc.equals("1"))
            return n.length() <= 10 ? cc + n : n;
        if (n.startsWith("0"))
            return cc + n.substring(1);
        return n;
    }

    /** A number given by the user (SMS, chat) in the form of getToDialNumber, taking the country of the user's own number. */
    public static String translateNumber(String number, String user) {
        String cc = "";
        try {
            cc = String.valueOf(PhoneNumberUtil.getInstance().parse("+" + user.replaceAll("\\D", ""), "ZZ").getCountryCode());
        } catch (Exception ignored) {
        }
        return getToDialNumber(number, cc);
    }

    private static String format(String number, String countryCode, PhoneNumberUtil.PhoneNumberFormat style) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, regionOf(countryCode)), style);
        } catch (Exception e) {
            return number;
        }
    }

    /** The number written the way its country writes it, e.g. "(201) 555-0123". */
    public static String formatStringAsPhoneNumber(String number, String countryCode) {
        return format(number, countryCode, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    /** As formatStringAsPhoneNumber, without parentheses: "201-555-0123". */
    public static String formatStringAsPhoneNumberWithoutParenthesis(String number, String countryCode) {
        return formatStringAsPhoneNumber(number, countryCode).replace("(", "").replace(") ", "-").replace(")", "");
    }

    /** A North American number as "(201) 555-0123"; anything else as given. */
    public static String formatStringAsPhoneNumberWithParenthesis(String number) {
        if (number == null)
            return "";
        String d = number.replaceAll("\\D", "");
        if (d.length() == 11 && d.startsWith("1"))
            d = d.substring(1);
        if (d.length() != 10)
            return number;
        return "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
    }

    /** The English name of a country named in Spanish (CountryCodesSpanish); other names as given. */
    public static String getCountryNameInEnglish(String countryName) {
        int index = CountryCodes.getIndexOfArrayFromCountryName(CountryCodesSpanish.countryNames, countryName);
        return index == -1 ? countryName : CountryCodes.countryNames[index];
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }

    /** A random number from 0 up (callers take it modulo their range). */
    public static int random() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    // ---- network ----

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean hasWiFiConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean hasMobileConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Wi-Fi is switched on and joined to a network. */
    public static boolean isWifiOnAndConnected(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled() && hasWiFiConnection(context);
    }

    public static boolean isInternetAvailable(Context context) {
        return context != null && hasConnection(context);
    }

    public static boolean isNetworkAvailableInSignUp(Context context) {
        return hasConnection(context);
    }

    // ---- device ----

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The device id, or "" when the phone does not give it. */
    public static String getIMEI(Context context) {
        try {
            String id = telephony(context).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            String id = telephony(context).getSubscriberId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getHandsetModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The provisioning offers a newer dialer version than this one, with an address to get it. */
    public static boolean isUpdateAvailable() {
        StunInfo stunInfo = SIPProvider.getStunInfo();
        if (stunInfo == null || stunInfo.dialerVersion == null || stunInfo.autoUpdateUrl == null)
            return false;
        String offered = stunInfo.dialerVersion.toString().trim();
        return offered.length() > 0 && stunInfo.autoUpdateUrl.toString().trim().length() > 0
                && compareVersions(offered, Configuration.VERSION) > 0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = versionPart(x, i) - versionPart(y, i);
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- views and files ----

    /** Sets a text size from a dimension resource. */
    public static void setDpTextSize(TextView textView, int dimenId) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimension(dimenId));
    }

    public static int convertDpToPixel(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A new, empty JPEG file in the pictures folder, for the camera to write to. */
    public static File createImageFile() throws IOException {
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return File.createTempFile(name, ".jpg", dir);
    }

    /** Copies a file, or a folder with everything in it. */
    public static void copyDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            String[] children = source.list();
            if (children != null)
                for (String child : children)
                    copyDirectory(new File(source, child), new File(target, child));
            return;
        }
        InputStream in = new FileInputStream(source);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * Reports a failed web service call ($APILOG): the command, the server's message and error
     * code, and the screen it came from. A failure of the report itself is not reported again.
     */
    public static void sendApiLog(String command, String message, String errorCode, Activity activity) {
        if (activity == null || CallApiTask.API_LOG_REQ_CODE.equals(command))
            return;
        SharedPreferences prefs = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        new CallApiTask(activity, XMLPostDataCreator.createParamForApiLog(prefs.getString("username", ""),
                activity.getClass().getSimpleName(), errorCode, message, prefs.getString("TEMP_PIN", ""), command),
                false, null, false).execute();
    }
}
