/*
 * Launches the app and waits for SIP registration, then opens the rates entry of the More tab's
 * grid. It checks that typing a number alone, with no button pressed, makes the rate screen show
 * the switch's answer.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RateActivity, from the More tab's menu, asks the switch for the rate of a typed number. */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void switchTellsTheRateOfATypedNumber() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        // The rate query goes through the switch, so the wait needs both the registration flag and
        // the dial-pad tab.
        assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag && root.getLocalActivityManager().getActivity("dialpad") != null, 20000));

        root.getTabHost().setCurrentTabByTag("more");
        Activity more = root.getLocalActivityManager().getActivity("more");
        GridView menu = more.findViewById(R.id.more_menu_list);
        // The rates item is found by its label rather than a fixed position, so a change in menu
        // order does not break the test; the click goes to the item's icon view.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (((TextView) item.findViewById(R.id.menu_icon_text)).getText().toString().equals(more.getString(R.string.menu_rates)))
                item.findViewById(R.id.menu_icon).performClick();
        }
        assertTrue("rate screen", host.runUntil(() -> host.find(RateActivity.class) != null, 5000));
        RateActivity rate = host.find(RateActivity.class);
        ((EditText) rate.findViewById(R.id.input)).setText("442071234567");
        TextView output = rate.findViewById(R.id.output);
        // The failure message includes the current output, so a timeout shows what was displayed
        // instead.
        assertTrue("rate: " + output.getText(), host.runUntil(() -> output.getText().toString().equals("0.030"), 10000));
    }
}
