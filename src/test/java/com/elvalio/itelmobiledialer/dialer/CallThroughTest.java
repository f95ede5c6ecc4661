package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J15: with the route set to call-through, the call key asks for the access number
 * (*UTTSETDIALER) and the app places a GSM call to it; the access numbers came at the start (*UTTACO).
 */
@RunWith(RobolectricTestRunner.class)
public class CallThroughTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    @Test
    public void callKeyDialsTheAccessNumber() throws Exception {
        host = new AppHost().configure();
        // as MultiphoneSettingsActivity's "connect using" choice writes it: 2 is the local call
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putInt("connect_using", 2).putBoolean("select_source", false).remove("access").commit();
        SIPProvider.getAccessNumberResponse = false;
        ITelMobileDialerGUI.lastDialedCallID = "";
        RootActivity root = host.launch();
        assertTrue("access numbers", host.runUntil(() -> SIPProvider.getAccessNumberResponse, 20000));
        assertEquals("[13055550199, 12125550199]", SIPProvider.getStunInfo().accessNumbers.toString());

        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        for (int key : new int[] {R.id.button_5, R.id.button_2, R.id.button_5, R.id.button_5, R.id.button_1, R.id.button_2})
            dialPad.findViewById(key).performClick();
        dialPad.findViewById(R.id.call).performClick();
        assertTrue("GSM call", host.runUntil(() -> !host.external.isEmpty(), 10000));
        Intent call = host.external.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13055550199", call.getDataString());
        assertTrue("call id of *UTTSETDIALER: " + ITelMobileDialerGUI.lastDialedCallID, ITelMobileDialerGUI.lastDialedCallID.matches("\\d+"));
    }
}
