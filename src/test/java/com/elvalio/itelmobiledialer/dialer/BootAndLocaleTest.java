/*
 * Checks that the boot broadcast starts the app only when the autostart preference chooses it, and
 * that a locale change finishes the running root activity and starts a new one. The preference is
 * written before each boot broadcast, and each wait checks for a RootActivity.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start after boot (only when chosen), the restart on a language change. */
@RunWith(RobolectricTestRunner.class)
public class BootAndLocaleTest {
    /**
     * Created at the start of the test and stopped after it.
     */
    private AppHost host;

    @After
    public void stopServices() {
        // Guarded because configure may fail before host is assigned.
        if (host != null)
            host.stopServices();
    }


    @Test
    public void bootStartsTheAppOnlyWhenChosenAndALanguageChangeRestartsIt() throws Exception {
        host = new AppHost().configure();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the receiver sees the choice when the broadcast arrives.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("autostart", R.id.auto_start_no).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives a boot receiver 300 ms to act before checking that nothing started.
        host.run(300);
        assertNull("not started after boot", host.find(RootActivity.class));

        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("autostart", R.id.auto_start_yes).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue("started after boot", host.runUntil(() -> host.find(RootActivity.class) != null, 5000));
        RootActivity root = host.find(RootActivity.class);
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));

        // The old root must be finishing while a new RootActivity exists, which shows a restart
        // rather than a refresh.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue("restarted", host.runUntil(() -> root.isFinishing() && host.find(RootActivity.class) != null, 5000));
        RootActivity restarted = host.find(RootActivity.class);
        assertTrue("tabs again", host.runUntil(() -> restarted.getLocalActivityManager().getActivity("dialpad") != null, 15000));
    }
}
