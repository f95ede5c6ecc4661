/*
 * Types 525512 on the dial pad and waits for the rate line to read the call_rate_to string
 * followed by " Mexico $0.030/min". It checks that the flag drawable comes from the Mexico
 * resource, then deletes every digit and waits for the rate text to become empty.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing a number on the dial pad shows its rate and flag (*UTTCTRATE); an emptied field clears them. */
@RunWith(RobolectricTestRunner.class)
public class LiveRateTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void typedNumberShowsRateAndFlag() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        assertTrue("dial pad", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        // Each key press updates the number that the rate lookup is based on.
        for (int key : new int[] {R.id.button_5, R.id.button_2, R.id.button_5, R.id.button_5, R.id.button_1, R.id.button_2})
            dialPad.findViewById(key).performClick();
        TextView rate = dialPad.findViewById(R.id.rate);
        String expected = dialPad.getString(R.string.call_rate_to) + " Mexico $0.030/min";
        assertTrue("rate: " + rate.getText(), host.runUntil(() -> rate.getText().toString().equals(expected), 10000));
        ImageView flag = dialPad.findViewById(R.id.country_flag);
        // getCreatedFromResId gives the resource id the flag drawable was loaded from.
        assertEquals(CountryCodes.getActualCountryFlag("Mexico"), shadowOf(flag.getDrawable()).getCreatedFromResId());

        // a rate answer still coming for the emptied field is dropped
        for (int i = 0; i < 20 && dialPad.getNumber().length() > 0; i++)
            dialPad.findViewById(R.id.delete).performClick();
        // The cleared text shows that a rate answer arriving after the field was emptied did not
        // fill it again.
        assertTrue("rate cleared: " + rate.getText(), host.runUntil(() -> rate.getText().length() == 0, 5000));
    }
}
