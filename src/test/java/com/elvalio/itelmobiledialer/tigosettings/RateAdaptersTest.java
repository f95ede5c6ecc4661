/*
 * Opens the call-rate screen from the More tab and inspects its two RecyclerViews, a most-used
 * list and an all-countries list. Typing in the search field filters the all-countries adapter and
 * hides the most-used list; clearing the field restores both. Tapping a country row expands a
 * nested list of that country's destinations, and tapping again collapses it. row lays a list out
 * at a fixed size before reading a holder, since holders exist only for laid-out positions.
 */
package com.elvalio.itelmobiledialer.tigosettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rate lists' rows from RateSingleton: the search narrows the all-countries list by name
 * prefix and hides the most-used list; a tapped country opens its own destination rates
 * (#PFRATES with its code) and a second tap closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAdaptersTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void searchAndCountryRates() throws Exception {
        host = new AppHost().configure();
        RootActivity root = host.launch();
        assertTrue(host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        root.getTabHost().setCurrentTabByTag("more");
        root.getLocalActivityManager().getActivity("more").findViewById(R.id.ratesButton).performClick();
        assertTrue(host.runUntil(() -> host.find(TigoCallRateActivityNew.class) != null, 5000));
        TigoCallRateActivityNew rates = host.find(TigoCallRateActivityNew.class);
        RecyclerView mostUsed = rates.findViewById(R.id.most_used);
        RecyclerView all = rates.findViewById(R.id.all_countries);
        assertTrue("lists loaded", host.runUntil(
                () -> mostUsed.getAdapter().getItemCount() > 0 && all.getAdapter().getItemCount() > 0, 10000));
        // The unfiltered count, kept to show that clearing the search brings back every country.
        int countries = all.getAdapter().getItemCount();

        TextView search = rates.findViewById(R.id.search);
        search.setText("co");
        // Lowercase "co" matches both capitalised names, so the filter ignores case; the assertion
        // also fixes their order.
        assertEquals("Colombia, Costa Rica", 2, all.getAdapter().getItemCount());
        assertEquals("Costa Rica", text(row(all, 1), R.id.country_name));
        assertEquals(View.GONE, mostUsed.getVisibility());
        search.setText("");
        assertEquals(countries, all.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, mostUsed.getVisibility());

        search.setText("mex");
        row(all, 0).findViewById(R.id.country_row).performClick();
        // Polls until the nested list is visible, has an adapter and holds rows, since the
        // country's rates arrive after the tap.
        assertTrue("Mexico's rates", host.runUntil(() -> {
            RecyclerView list = row(all, 0).findViewById(R.id.country_rates);
            return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        }, 10000));
        RecyclerView mexico = row(all, 0).findViewById(R.id.country_rates);
        assertEquals(2, mexico.getAdapter().getItemCount());
        assertEquals("Mexico Mobile", text(row(mexico, 1), R.id.destination_name));
        // Rates are shown with three decimals followed by " $".
        assertEquals("0.050 $", text(row(mexico, 1), R.id.destination_rate));
        row(all, 0).findViewById(R.id.country_row).performClick();
        // Lets the collapse be processed before the row is laid out and read again.
        host.run(0);
        assertEquals("a second tap closes it", View.GONE, row(all, 0).findViewById(R.id.country_rates).getVisibility());
    }

    /** The row view at the position, laid out as the screen would. */
    private static View row(RecyclerView list, int position) {
        // Measures 480 wide exactly and at most 4000 high. Measuring and laying out make the
        // RecyclerView bind holders for the rows that fit. findViewHolderForAdapterPosition
        // returns null for any other position, which the assertion turns into a readable failure.
        // Doing this on each call picks up filtering or expansion done since the last call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
