/*
 * Opens My profile through MultiphoneSettingsTest.open, with the store's account seeded before
 * launch, and checks that the screen shows those fields and the account's country. It then saves
 * twice. The first save uses an e-mail without @, which must raise the valid_email alert while the
 * account's e-mail stays as it was. The second uses valid values, which must reach the account
 * with commas in the address turned into spaces. Closing the success dialog with buttonNo finishes
 * the screen.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.web.AccountStore;

/**
 * From the settings screen: My profile shows the account's profile (*UTTPROFILE) with its
 * country picked from #APPCOUNTRY; a bad e-mail is refused before anything is sent, a good one
 * updates the profile (*UTTUPDMASTER).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileIsShownAndUpdated() throws Exception {
        // as on the phone: a spinner reports its selection once laid out, with the selected row
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AppHost host = new AppHost().configure();
        // The account is seeded before launch so that the profile the screen asks for returns
        // these values.
        AccountStore.Account account = AccountStore.get().accounts.get(AppHost.USER);
        account.name = "Ana Diaz";
        account.email = "ana@mail.example";
        account.city = "Miami";
        account.country = "Mexico";
        try {
            RootActivity root = host.launch();
            MultiphoneSettingsTest.open(host, root).findViewById(R.id.my_profile_layout).performClick();
            assertTrue(host.runUntil(() -> host.find(TigoMyProfile.class) != null, 5000));
            TigoMyProfile profile = host.find(TigoMyProfile.class);
            EditText name = profile.findViewById(R.id.name), email = profile.findViewById(R.id.email);
            // Waiting on the name covers the profile answer's arrival; the other fields are
            // checked directly after it.
            assertTrue("profile shown", host.runUntil(() -> name.getText().toString().equals("Ana Diaz"), 10000));
            assertEquals("ana@mail.example", email.getText().toString());
            assertEquals("Miami", ((TextView) profile.findViewById(R.id.city)).getText().toString());
            ViewGroup bar = (ViewGroup) profile.findViewById(R.id.back_button).getParent();
            View save = bar.getChildAt(bar.indexOfChild(profile.findViewById(R.id.back_button)) + 1); // the layout's "Save" (onSave)
            Spinner country = profile.findViewById(R.id.select_country);
            // Relies on the real spinner selection enabled above, so the selected item is the
            // country the screen picked.
            assertEquals("Mexico", country.getSelectedItem());

            email.setText("ana.mail.example");
            save.performClick();
            host.run(0);
            Dialog refused = ShadowDialog.getLatestDialog();
            assertEquals(profile.getString(R.string.valid_email), ((TextView) refused.findViewById(R.id.alert_text)).getText().toString());
            refused.findViewById(R.id.buttonClose).performClick();
            // The account still holding the old e-mail shows the check ran before any update
            // request was sent.
            assertEquals("nothing sent", "ana@mail.example", account.email);

            name.setText("Ana Maria Diaz");
            email.setText("ana.maria@mail.example");
            ((EditText) profile.findViewById(R.id.address)).setText("1 Main St, Apt 2");
            save.performClick();
            // the answer's dialog, not the progress dialog shown while the request runs
            assertTrue("updated", host.runUntil(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.alert_title) != null, 10000));
            Dialog done = ShadowDialog.getLatestDialog();
            assertEquals(profile.getString(R.string.profile_update_success), ((TextView) done.findViewById(R.id.alert_title)).getText().toString());
            assertEquals("Ana Maria Diaz", account.name);
            assertEquals("ana.maria@mail.example", account.email);
            // Each comma becomes a space and the space after it is kept, so "St, Apt" turns into
            // "St  Apt" with two spaces.
            assertEquals("commas become spaces", "1 Main St  Apt 2", account.address);
            // The country spinner was never touched, so its initial selection is what the update
            // sent.
            assertEquals("Mexico", account.country);
            done.findViewById(R.id.buttonNo).performClick();
            assertTrue(profile.isFinishing());
        } finally {
            // Cleared in finally so later tests in the same JVM get the default spinner behaviour.
            System.clearProperty("robolectric.useRealSpinnerSelection");
            host.stopServices();
        }
    }
}
