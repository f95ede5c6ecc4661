package com.elvalio.itelmobiledialer.tigosettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.apicall.RateSingleton;
import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J17: the rates screen from the More tab lists the popular destinations (#PFRATES) and all
 * countries (#LCC); RateActivity asks the switch for the rate of a typed number.
 */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void ratesScreenListsRatesAndSwitchTellsTheRate() throws Exception {
        host = new AppHost().configure();
        RateSingleton.getInstance().setCountries(null);
        RateSingleton.getInstance().setFixedCountries(null);
        RootActivity root = host.launch();
        assertTrue("registered", host.runUntil(() -> SIPProvider.registrationFlag && root.getLocalActivityManager().getActivity("dialpad") != null, 20000));

        root.getTabHost().setCurrentTabByTag("more");
        root.getLocalActivityManager().getActivity("more").findViewById(R.id.ratesButton).performClick();
        assertTrue("rates screen", host.runUntil(() -> host.find(TigoCallRateActivityNew.class) != null, 5000));
        TigoCallRateActivityNew rates = host.find(TigoCallRateActivityNew.class);
        RecyclerView popular = rates.findViewById(R.id.most_used), all = rates.findViewById(R.id.all_countries);
        assertTrue("lists", host.runUntil(() -> popular.getChildCount() > 0 && all.getChildCount() > 0, 10000));
        assertEquals("United States", text(popular, 0, R.id.destination_name));
        assertEquals("0.010 $", text(popular, 0, R.id.destination_rate));
        assertEquals("United States", text(all, 0, R.id.country_name));

        // RateActivity is on the More page's menu grid (RATES_ACTION), which the page does not lay out
        root.startActivity(new Intent(root, RateActivity.class));
        assertTrue("rate screen", host.runUntil(() -> host.find(RateActivity.class) != null, 5000));
        RateActivity rate = host.find(RateActivity.class);
        ((EditText) rate.findViewById(R.id.input)).setText("442071234567");
        TextView output = rate.findViewById(R.id.output);
        assertTrue("rate: " + output.getText(), host.runUntil(() -> output.getText().toString().equals("0.030"), 10000));
    }
}
