/*
 * Drives CallApiTask through its failure paths and checks what the user is shown. dialogOf runs
 * one task, waits for its dialog and returns the alert text; it also checks that the result
 * listener was never called. The tests produce an error reply from the local servers, an
 * unreachable host, no active network, and a card-list request whose connection is refused; in
 * that last case the listener is expected to receive an empty response.
 */
package com.elvalio.itelmobiledialer.apicall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** CallApiTask's error and no-network branches. */
@RunWith(RobolectricTestRunner.class)
public class CallApiTaskTest {
    /** Runs the task and returns the text of the dialog it shows; the listener must not be told. */
    private static String dialogOf(Activity activity, HashMap<String, String> params) throws Exception {
        // Collects every result handed to the listener; it must stay empty when a dialog is shown
        // instead.
        List<Object> told = new ArrayList<>();
        // Clears dialogs from earlier runs so the wait below sees only the dialog this task opens.
        ShadowDialog.reset();
        new CallApiTask(activity, params, false, told::add).execute();
        Dialog[] shown = new Dialog[1];
        // Polls for up to 10000 ms. The dialog is stored through a one-element array because the
        // lambda cannot assign a local variable.
        assertTrue("dialog", new AppHost().runUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null, 10000));
        assertEquals("[]", told.toString());
        return ((TextView) shown[0].findViewById(R.id.alert_text)).getText().toString();
    }

    @Test
    public void errorReplyShowsItsMessage() throws Exception {
        // Starts the local servers that answer the web service, so the request below gets a real
        // error reply.
        AppHost.startServers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The request carries "0000" instead of AppHost.PIN, and the reply's error message is
        // expected as the dialog text.
        assertEquals("Invalid account or PIN",
                dialogOf(activity, XMLPostDataCreator.createParamCallId(AppHost.USER, "0000", "525512345678", "")));
    }

    @Test
    public void withoutNetworkTheNoInternetDialogShows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String noNetwork = activity.getString(R.string.no_network_alert);
        HashMap<String, String> params = XMLPostDataCreator.createParamForCTRATE("5255", AppHost.USER, AppHost.PIN);
        String url = CallApiTask.baseUrl;
        // An unresolvable host makes the request fail. The finally block restores the shared
        // static URL so later tests are unaffected even if the assertion fails.
        CallApiTask.baseUrl = "https://unknown-host.example/secure/mws2/mws2.asmx?op=mpmain";
        try {
            assertEquals(noNetwork, dialogOf(activity, params));
        } finally {
            CallApiTask.baseUrl = url;
        }
        // Second case: with no active network info at all, the same no-network dialog is expected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(noNetwork, dialogOf(activity, params));
    }

    @Test
    public void cardListWithoutReplyStillAnswersItsScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> told = new ArrayList<>();
        String url = CallApiTask.baseUrl;
        // Port 1 on loopback refuses the connection, so the request gets no reply.
        CallApiTask.baseUrl = "https://127.0.0.1:1/secure/mws2/mws2.asmx?op=mpmain";
        try {
            new CallApiTask(activity, XMLPostDataCreator.createParamForCardList(AppHost.USER, AppHost.PIN, false), false, told::add).execute();
            assertTrue("reply", new AppHost().runUntil(() -> !told.isEmpty(), 10000));
        } finally {
            CallApiTask.baseUrl = url;
        }
        // The card-list screen is still answered, with an empty "response" value instead of a
        // dialog.
        assertEquals("", ((HashMap<?, ?>) told.get(0)).get("response"));
    }
}
