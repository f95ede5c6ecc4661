/*
 * Resets the account from the settings, then drives SignupActivity through choosing a country,
 * entering the number, name and e-mail, asking for a call and verifying the code. After each step
 * it checks AccountStore and the "MobileDialer" preferences. The SMS code is read from
 * AccountStore.signupCodes and typed by hand. The test registers a LocalBroadcastManager receiver
 * for the signup intent and collects each requesttype extra, so a refused code can be awaited
 * before its dialog is read. TextToastShadow, installed with @Config, gives every text toast a
 * view.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsActivity;
import com.elvalio.itelmobiledialer.tigosettings.MultiphoneSettingsTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.web.AccountStore;

/**
 * The settings' reset clears the account and opens sign-up; the user picks the country from
 * #APPCOUNTRY, gives number, name and e-mail (*UTNSTK) or asks to be called (#CALLSUP), then
 * types the code the SMS would carry (the SMS retriever fails): a wrong one is refused, the right
 * one (*UTNVTK) stores the account's password and opens the registration page over the tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignupTest.TextToastShadow.class)
public class SignupTest {

    /** As on the phones the app targets (API 28), a text toast comes with its view. */
    @Implements(Toast.class)
    public static class TextToastShadow extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            // Resolves the resource string and hands it to the CharSequence overload, so toasts
            // from either overload get a view.
            return makeText(context, context.getString(resId), duration);
        }

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            // The view is built by the platform's ToastPresenter from the same text.
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    @Test
    public void signUpWithTheCodeTypedByTheUser() throws Exception {
        AppHost host = new AppHost().configure();
        try {
            RootActivity root = host.launch();
            SharedPreferences pref = root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            // MultiphoneSettingsTest.open brings up the settings screen, whose reset entry asks
            // for confirmation in a dialog.
            MultiphoneSettingsActivity settings = MultiphoneSettingsTest.open(host, root);
            settings.findViewById(R.id.reset_layout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            // Advances the main looper by one second so that work the reset posted with a delay
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(host.runUntil(() -> host.find(SignupActivity.class) != null, 5000));
            // The reset leaves an empty username, not a missing one.
            assertEquals("", pref.getString("username", null));
            SignupActivity signup = host.find(SignupActivity.class);

            ListView countries = signup.findViewById(R.id.country_list);
            // The country adapter is set only after the country list arrives, so it is polled for
            // up to 10 seconds.
            assertTrue("countries", host.runUntil(() -> countries.getAdapter() != null, 10000));
            int us = 0;
            // A linear search that relies on the list containing "United States".
            while (!((Country) countries.getAdapter().getItem(us)).getName().equals("United States"))
                us++;
            // Position and id are both the found index; no row view is passed.
            countries.performItemClick(null, us, us);
            assertEquals("+1", ((TextView) signup.findViewById(R.id.text_country_code)).getText().toString());
            ((TextView) signup.findViewById(R.id.numberfield)).setText("3055550123");
            ((TextView) signup.findViewById(R.id.namefield)).setText("Luis Gomez");
            ((TextView) signup.findViewById(R.id.emailfield)).setText("luis@mail.example");
            signup.findViewById(R.id.signup).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            assertTrue("code sent", host.runUntil(() -> {
                synchronized (AccountStore.get()) {
                    // The key is the country code followed by the number: "1" + "3055550123" gives
                    // "13055550123".
                    return AccountStore.get().signupCodes.containsKey("13055550123");
                }
            }, 10000));
            AccountStore.Account account = AccountStore.get().accounts.get("13055550123");
            assertEquals("Luis Gomez", account.name);
            assertEquals("United States", account.country);
            // The code is read from the store because the test types it in place of the SMS.
            String code = AccountStore.get().signupCodes.get("13055550123");
            // or support calls and tells the code
            signup.findViewById(R.id.nosms).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            assertTrue("call-me", host.runUntil(() -> AccountStore.get().callbackRequests.contains("13055550123"), 10000));

            List<String> answers = new CopyOnWriteArrayList<>();
            // Registered before the code is submitted so that the "failed" answer is not missed.
            LocalBroadcastManager.getInstance(root).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    answers.add(intent.getStringExtra("requesttype"));
                }
            }, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
            TextView codeField = signup.findViewById(R.id.passwordfield);
            // Picks a code that cannot be the right one: "1000", or "1001" when the real code is
            // "1000".
            codeField.setText(code.equals("1000") ? "1001" : "1000");
            signup.findViewById(R.id.signup2).performClick();
            assertTrue("refused", host.runUntil(() -> answers.contains("failed"), 10000));
            // Lets the main looper run 3 seconds of posted work so the refusal dialog is up before
            // it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Dialog refused = ShadowDialog.getLatestDialog();
            assertEquals(signup.getString(R.string.invalid_password), ((TextView) refused.findViewById(R.id.alert_text)).getText().toString());
            // Dismissed so it is no longer the latest dialog.
            refused.dismiss();

            codeField.setText(code);
            signup.findViewById(R.id.signup2).performClick();
            assertTrue("verified", host.runUntil(() -> host.find(SipRegistrationSplashPage.class) != null, 10000));
            assertTrue(signup.isFinishing());
            // Verification stores the code as the account's PIN.
            assertEquals(code, account.pin);
            assertEquals("13055550123", pref.getString("username", null));
            // The saved password is "A0123#r" followed by the first three characters of the code;
            // for a code "4821" it would be "A0123#r482".
            assertEquals("A0123#r" + code.substring(0, 3), pref.getString("password", null));
            assertTrue(host.find(SipRegistrationSplashPage.class).getIntent().getBooleanExtra("from_signup_page", false));
            // The registration page opens over the tab host, which still holds its dialpad tab.
            assertNotNull("the tabs", root.getLocalActivityManager().getActivity("dialpad"));
        } finally {
            host.stopServices();
        }
    }
}
