package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J31: an SMS to a phone number goes to the switch's SMS port. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private AppHost host;

    @After
    public void stopServices() {
        if (host != null)
            host.stopServices();
    }


    @Test
    public void newSmsGoesToTheSwitch() throws Exception {
        host = new AppHost().configure();
        RootActivity root = ChatTest.start(host);
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startsms", "12025550123"));
        assertTrue("SMS screen", host.runUntil(() -> host.find(NewSMSActivity.class) != null, 5000));
        NewSMSActivity sms = host.find(NewSMSActivity.class);
        ((EditText) sms.findViewById(R.id.message_body)).setText("see you at 5");
        sms.onClick(sms.findViewById(R.id.send_sms));
        assertTrue("handed to the gateway", host.runUntil(() -> AppHost.switchServer.sentSms.stream()
                .anyMatch(s -> s[1].endsWith("12025550123") && s[2].equals("see you at 5")), 5000));
        assertTrue("sent", host.runUntil(() -> sms.getString(R.string.sms_sent).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
