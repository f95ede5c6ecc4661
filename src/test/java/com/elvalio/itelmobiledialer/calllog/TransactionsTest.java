package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.apicall.XMLPostDataCreator;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** J21: the history tab's transactions page lists the purchases (*UTTPURCHASES) and resends a top-up (*UTTRESENDPUR). */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    private AppHost host;

    @After
    public void stop() {
        host.stopServices();
    }

    /** A top-up the user made earlier: the MakeTopUp message the top-up tab sends. */
    private static void earlierTopUp() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.dialerapi.example/WSTigoTopUpAux/Service.asmx?WSDL").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-type", "text/xml; charset=utf-8");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(XMLPostDataCreator.writeMakeTopUpUsingDom(XMLPostDataCreator.createParamForMakeTopUp(
                    "511", "50212345678", AppHost.USER, "", AppHost.PIN)).getBytes());
        }
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("<ResponseCode>1</ResponseCode>"));
    }

    @Test
    public void transactionsPageListsAndResendsATopUp() throws Exception {
        host = new AppHost().configure();
        earlierTopUp();
        RootActivity root = host.launch();
        assertTrue("tabs", host.runUntil(() -> root.getLocalActivityManager().getActivity("dialpad") != null, 10000));
        root.getTabHost().setCurrentTabByTag("history");
        CallLogActivity history = (CallLogActivity) root.getLocalActivityManager().getActivity("history");
        history.findViewById(R.id.top_ups).performClick();
        TopUpHistoryFragment page = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments())
            if (f instanceof TopUpHistoryFragment)
                page = (TopUpHistoryFragment) f;
        RecyclerView list = page.getView().findViewById(R.id.list_call_logs);
        assertTrue("transactions listed", host.runUntil(() -> list.getChildCount() > 0, 10000));
        TextView amount = list.getChildAt(0).findViewById(R.id.amount);
        assertEquals("3.30", amount.getText().toString());

        list.getChildAt(0).findViewById(R.id.main_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonResend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        Dialog[] answer = new Dialog[1];
        assertTrue("resend answer", host.runUntil(() -> (answer[0] = ShadowDialog.getLatestDialog()) != null
                && answer[0].findViewById(R.id.buttonClose).getVisibility() == android.view.View.VISIBLE, 10000));
        assertEquals(history.getString(R.string.done), ((Button) answer[0].findViewById(R.id.buttonClose)).getText().toString());
        assertEquals("Data of $3.30 sent again to 50212345678", ((TextView) answer[0].findViewById(R.id.alert_text)).getText().toString());
    }
}
