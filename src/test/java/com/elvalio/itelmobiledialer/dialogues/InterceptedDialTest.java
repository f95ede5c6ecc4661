/*
 * Drives the app through Robolectric to check how it handles the phone's outgoing-call broadcast.
 * Each dial is sent as an ordered NEW_OUTGOING_CALL broadcast. When the app takes the call, the
 * broadcast ends with null result data, so the phone's call is cancelled, and an
 * OutgoingCallDialogue asks whether to use VoIP. Yes fills the dial pad with the digits and opens
 * its route dialog. No sends an ACTION_CALL intent, recorded in host.external, and the next
 * broadcast for that number keeps its data. The test then logs the call and waits for
 * DialerService.interceptOutgoingCalls to be true before checking that the app offers itself
 * again.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.TestCallLog;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsTest;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** A call from the phone's dialer is held back and the user picks VoIP or the phone. */
@RunWith(RobolectricTestRunner.class)
public class InterceptedDialTest {
    private AppHost host;

    /**
     * Runs after every test, even a failed one; host is still null if configure threw before the
     * assignment, hence the check.
     */
    @After
    public void stopServices() {
        if (host != null)
            host.stopServices();
    }


    @Test
    public void phoneDialOffersVoipOrPhone() throws Exception {
        host = new AppHost().configure();
        TestCallLog.register();
        RootActivity root = host.launch();
        // Waits up to 15 seconds for the dial-pad tab activity to exist, since its number is read
        // after the VoIP choice.
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 15000));

        // A null result means a receiver in the app replaced the number with null, which is how an
        // ordered NEW_OUTGOING_CALL broadcast cancels the phone's own call.
        assertNull("the phone's call is cancelled", dial(host, root, "+1 555 0100"));
        assertTrue("offered", host.runUntil(() -> host.find(OutgoingCallDialogue.class) != null, 3000));
        OutgoingCallDialogue offer = host.find(OutgoingCallDialogue.class);
        SettingsTest.click(offer, "Yes");
        assertTrue("VoIP: the dial pad offers its routes", host.runUntil(
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.wifi_data) != null, 5000));
        // The dial pad keeps only digits: "+1 555 0100" becomes 15550100, with the plus and spaces
        // dropped.
        assertEquals("15550100", ((ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad")).getNumberOnly());
        // Closes the route dialog before dialling again, so it does not stay over the next offer.
        ShadowDialog.getLatestDialog().dismiss();

        assertNull(dial(host, root, "+1 555 0100"));
        // Comparing with offer ensures the dialogue found belongs to this second dial and is not
        // the one already answered.
        assertTrue(host.runUntil(() -> host.find(OutgoingCallDialogue.class) != null && host.find(OutgoingCallDialogue.class) != offer, 3000));
        OutgoingCallDialogue second = host.find(OutgoingCallDialogue.class);
        SettingsTest.click(second, "No");
        // host.external collects the intents the app sends outside itself; choosing No must add
        // one.
        assertTrue("the phone's call", host.runUntil(() -> !host.external.isEmpty(), 3000));
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is URL-encoded in the tel: URI: the plus becomes %2B and each space a plus
        // sign.
        assertEquals("tel:%2B1+555+0100", call.getDataString());
        // Right after the app placed the phone call itself, the broadcast for the same number
        // keeps its data, so that call is not intercepted a second time.
        assertEquals("the phone's own call goes through", "+1 555 0100", dial(host, root, "+1 555 0100"));

        // once the phone has logged its call, the next dial is offered the app again
        TestCallLog.logOutgoing(root, "+15550100", 12);
        // Polls DialerService's static flag for up to five seconds until it reads true.
        assertTrue(host.runUntil(() -> DialerService.interceptOutgoingCalls, 5000));
        assertNull("offered again", dial(host, root, "+1 555 0100"));
        // Must differ from second so the dialogue shown belongs to this third dial.
        assertTrue(host.runUntil(() -> host.find(OutgoingCallDialogue.class) != null && host.find(OutgoingCallDialogue.class) != second, 3000));
    }

    /** The phone's NEW_OUTGOING_CALL as an ordered broadcast; gives the number left for the phone. */
    private static String dial(AppHost host, Activity context, String number) throws Exception {
        // The sentinel "pending" tells an unfinished broadcast apart from a finished one whose
        // result is null.
        AtomicReference<String> result = new AtomicReference<>("pending");
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The final receiver runs after every other receiver, so getResultData there is the number
        // as the app left it; the initial data is the dialled number itself.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                result.set(getResultData());
            }
        }, null, Activity.RESULT_OK, number, null);
        // If no result arrives within three seconds, the method returns "pending", which fails
        // every assertion its callers make on the result.
        host.runUntil(() -> !"pending".equals(result.get()), 3000);
        return result.get();
    }
}
