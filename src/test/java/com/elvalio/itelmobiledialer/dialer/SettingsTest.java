/*
 * One Robolectric test walks the settings in a fixed order: the More tab's route toggles, the
 * route details screen, Options and its password change. Each stage relies on the registration
 * state left by the one before it. Saved choices are read straight from the "MobileDialer" shared
 * preferences, and registration results come from the dialpad's status text. Before Options opens,
 * the serialized StunInfo in STUN_INFO.txt is rewritten to offer more access numbers and
 * languages. The static click helper, which clicks views by their exact text, is also used by
 * SupportTest.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The More tab's settings choose one route (Wi-Fi, data, access number or ask each time) and
 * its details screen shows one of them; Options saves credentials, access number and language and
 * registers again with them (a wrong password is refused by the switch); its password change
 * checks the old password and registers again with the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void routesCredentialsAndPassword() throws Exception {
        AppHost host = new AppHost().configure();
        try {
            RootActivity root = host.launch();
            // Read directly after each click to see what the settings screens wrote.
            SharedPreferences pref = root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));
            TextView status = root.getLocalActivityManager().getActivity("dialpad").findViewById(R.id.status);
            // This status view is kept and checked again later to see the outcome of each new
            // registration.
            assertTrue("registered", host.runUntil(() -> status.getText().toString().equals(root.getString(R.string.registered)), 20000));

            root.getTabHost().setCurrentTabByTag("more");
            Activity more = root.getLocalActivityManager().getActivity("more");
            more.findViewById(R.id.settingsButton).performClick();
            assertTrue(host.runUntil(() -> host.find(TigoNewOptions.class) != null, 5000));
            TigoNewOptions routes = host.find(TigoNewOptions.class);
            ToggleButton wifi = routes.findViewById(R.id.tb_wifi), access = routes.findViewById(R.id.tb_access), ask = routes.findViewById(R.id.tb_source);
            assertTrue("ask each time by default", ask.isChecked());
            // Choosing the access number clears "ask each time", sets always_call_through and
            // stores the always_ask_no view id under alwaysask.
            access.performClick();
            assertFalse(ask.isChecked());
            assertTrue(pref.getBoolean("always_call_through", false));
            assertEquals(R.id.always_ask_no, pref.getInt("alwaysask", 0));
            // Choosing Wi-Fi turns the access route off and stores the wifi_on_voip view id under
            // wifion.
            wifi.performClick();
            assertFalse("one route at a time", access.isChecked());
            assertFalse(pref.getBoolean("always_call_through", true));
            assertEquals(R.id.wifi_on_voip, pref.getInt("wifion", 0));
            // Turning Wi-Fi off again leaves no route, and the screen falls back to the access
            // number instead of leaving none.
            wifi.performClick();
            assertTrue("no route left: the access number", access.isChecked());

            routes.findViewById(R.id.access_arrow).performClick();
            assertTrue(host.runUntil(() -> host.find(TigoOptionDetails.class) != null, 5000));
            TigoOptionDetails details = host.find(TigoOptionDetails.class);
            // The details screen opened from the access arrow shows only the access route; the
            // Wi-Fi section is gone.
            assertEquals(View.GONE, details.findViewById(R.id.wifi_layout).getVisibility());
            ToggleButton accessDetail = details.findViewById(R.id.tb_access);
            assertTrue(accessDetail.isChecked());
            // Turning the route off on the details screen clears always_call_through, just as on
            // the main toggles.
            accessDetail.performClick();
            assertFalse(pref.getBoolean("always_call_through", true));

            // the operator's configuration offers two access numbers and two languages
            ObjectInputStream in = new ObjectInputStream(root.openFileInput("STUN_INFO.txt"));
            // The whole StunInfo object is read, extended and written back before Options is
            // started, because Options fills its spinners from this file.
            StunInfo info = (StunInfo) in.readObject();
            in.close();
            // country and accessNumbers grow in pairs, as do language and languageId; the
            // assertions below expect spinner position 1 to give the Spain number and language id
            // "2".
            info.country.add("United States");
            info.accessNumbers.add("13055550199");
            info.country.add("Spain");
            info.accessNumbers.add("34911234567");
            info.language.add("English");
            info.languageId.add("1");
            info.language.add("Español");
            info.languageId.add("2");
            info.AUTO_PROVISION = true; // offers the password change
            ObjectOutputStream out = new ObjectOutputStream(root.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
            out.writeObject(info);
            out.close();
            root.startActivity(new Intent(root, Options.class));
            assertTrue(host.runUntil(() -> host.find(Options.class) != null, 5000));
            Options options = host.find(Options.class);
            assertEquals(AppHost.USER, ((EditText) options.findViewById(R.id.username)).getText().toString());
            ((EditText) options.findViewById(R.id.password)).setText("wrong");
            ((Spinner) options.findViewById(R.id.access_number)).setSelection(1);
            ((Spinner) options.findViewById(R.id.language)).setSelection(1);
            // OK saves exactly what was typed, including a wrong password, and then registers
            // again with it.
            click(options, "OK");
            assertEquals("wrong", pref.getString("password", null));
            assertEquals("34911234567", pref.getString("access", null));
            assertEquals("2", pref.getString("language", null));
            // The switch rejects the wrong password, and the dialpad status changes to
            // invalid_login.
            assertTrue("registers again: refused", host.runUntil(
                    () -> status.getText().toString().equals(root.getString(R.string.invalid_login)), 10000));

            root.startActivity(new Intent(root, Options.class));
            assertTrue(host.runUntil(() -> host.find(Options.class) != null, 5000));
            host.find(Options.class).findViewById(R.id.change_pass_text).performClick();
            assertTrue(host.runUntil(() -> host.find(PasswordChangeDialogue.class) != null, 5000));
            PasswordChangeDialogue change = host.find(PasswordChangeDialogue.class);
            EditText oldPass = change.findViewById(R.id.old_password), newPass = change.findViewById(R.id.new_password);
            // An old password that doesn't match brings up the invalid-password toast and clears
            // the new-password field.
            oldPass.setText("bad");
            newPass.setText("PASSWORD_PLACEHOLDER");
            click(change, "Change password");
            assertEquals(change.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
            assertEquals("", newPass.getText().toString());
            // The stored password is now "wrong", so that is the old password the dialogue
            // accepts.
            oldPass.setText("wrong");
            newPass.setText("PASSWORD_PLACEHOLDER");
            click(change, "Change password");
            // The dialogue finishes itself, and the app registers successfully with the new
            // password.
            assertTrue(change.isFinishing());
            assertTrue("registers again", host.runUntil(
                    () -> status.getText().toString().equals(root.getString(R.string.registered)), 10000));
        } finally {
            // Services are stopped even when an assertion fails.
            host.stopServices();
        }
    }

    /** Clicks the screen's view that shows exactly the text, as the user does. */
    public static void click(Activity screen, String text) {
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so the
        // loop keeps only exact matches; it clicks every one of them, not just the first.
        ArrayList<View> views = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views)
            if (((TextView) view).getText().toString().equals(text))
                view.performClick();
    }
}
