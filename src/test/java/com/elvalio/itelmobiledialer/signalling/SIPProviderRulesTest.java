/*
 * Launches the app against a SipPeer bound as the switch and checks SIPProvider's rules. It covers
 * digest answers with and without qop, three balance header forms in REGISTER replies, rate
 * replies broadcast to the dial pad, and SDP parsing of incoming INVITEs. Each step waits for the
 * app's next SIP message through next, which polls the peer inside runUntil so the app's looper
 * keeps running. The peer's port must be written into preferences before launch, and its server
 * address is taken from the first REGISTER. sipProvider reaches the running DialerService's
 * private field by reflection to read the parsed media values.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.function.Predicate;

/**
 * The rules SIPProvider rests on, with a scripted peer in the switch's place: the digest answer
 * (with and without qop), the balance header forms of the REGISTER 200, the rate reply, and the
 * media address and DTMF payload type taken from an SDP.
 */
@RunWith(RobolectricTestRunner.class)
public class SIPProviderRulesTest {
    private AppHost host;
    private SipPeer sw;

    @After
    public void stop() {
        if (sw != null)
            sw.close();
        if (host != null)
            host.stopServices();
    }

    @Test
    public void digestBalanceRateAndSdp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        host = new AppHost().configure();
        // Robolectric's ShadowMediaPlayer needs media info for a data source before a player on it
        // can be prepared; this gives the default ringtone a 30 s length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(30000, 0));
        sw = new SipPeer("switch", "", 9);
        // Must be written before launch, so that the app sends its REGISTER to this peer's socket.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("switch_port", String.valueOf(sw.sip.getLocalPort())).commit();
        host.launch();

        // digest with qop: RFC 2617 over the user's password
        SipPeer.Msg reg = next(SipPeer.request("REGISTER"));
        // Replies and later requests from the peer go to the address the REGISTER came from.
        sw.server = reg.src;
        sw.reply(reg, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"sw\", nonce=\"n1\", opaque=\"op\", qop=\"auth\", algorithm=MD5\r\n", "");
        reg = next(m -> m.method().equals("REGISTER") && m.get("Authorization").contains("\"n1\""));
        String auth = reg.get("Authorization"), user = SipPeer.param(auth, "username"), uri = SipPeer.param(auth, "uri");
        // HA1 = MD5(username:realm:password), with realm "sw" and the password stored in the app's
        // preferences.
        String ha1 = SipPeer.md5(user + ":sw:" + app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", ""));
        assertEquals(AppHost.USER, user);
        assertEquals("op", SipPeer.param(auth, "opaque"));
        // With qop=auth: response = MD5(HA1:nonce:nc:cnonce:auth:HA2), where HA2 =
        // MD5(REGISTER:uri).
        assertEquals(SipPeer.md5(ha1 + ":n1:" + SipPeer.param(auth, "nc") + ":" + SipPeer.param(auth, "cnonce") + ":auth:" + SipPeer.md5("REGISTER:" + uri)),
                SipPeer.param(auth, "response"));
        // digest without qop
        sw.reply(reg, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"sw\", nonce=\"n2\"\r\n", "");
        reg = next(m -> m.method().equals("REGISTER") && m.get("Authorization").contains("\"n2\""));
        auth = reg.get("Authorization");
        // Without qop: response = MD5(HA1:n2:HA2), with no nc or cnonce.
        assertEquals(SipPeer.md5(ha1 + ":n2:" + SipPeer.md5("REGISTER:" + SipPeer.param(auth, "uri"))), SipPeer.param(auth, "response"));

        // the balance header forms
        sw.reply(reg, 200, "OK", "Expires: 60\r\niTelSwitchPlus: Total-Limit=12.34;Currency=USD\r\n", "");
        assertTrue("itel form", host.runUntil(() -> SIPProvider.registrationFlag && "12.34".equals(SIPProvider.currentBalance)
                && "USD".equals(SIPProvider.currentCurrency) && SIPProvider.gotBalanceFromItelSwitchPlus, 10000));
        sw.reply(reg, 200, "OK", "Expires: 60\r\nPortaBilling: available-funds:7.50\r\n", "");
        assertTrue("porta form", host.runUntil(() -> "7.50".equals(SIPProvider.currentBalance), 5000));
        sw.reply(reg, 200, "OK", "Expires: 60\r\nBalance: 3.20 EUR\r\n", "");
        assertTrue("plain form", host.runUntil(() -> "3.20".equals(SIPProvider.currentBalance) && "EUR".equals(SIPProvider.currentCurrency), 5000));

        // the rate reply: the header, the body, or undefined on an error
        SIPProvider sip = sipProvider();
        // Written by the receiver and read by the polling lambda; reset to null before each reply.
        String[] rate = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("rate_duration"))
                    rate[0] = intent.getStringExtra("rate_duration");
            }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Each row holds the status code, the headers, the body and the expected rate: from a Rate
        // header, from a bare body, and the undefined string for a 404.
        String[][] replies = {{"200", "X-iTelSwitchPlus: Rate=0.0250\r\n", "", "0.0250"}, {"200", "", "0.0400", "0.0400"},
                {"404", "", "", app.getString(R.string.undefined)}};
        for (String[] r : replies) {
            rate[0] = null;
            // The number is sent with a space; the OPTIONS header must carry it as digits only,
            // 8801711.
            sip.sendRateTalkTimeGetMessage("880 1711");
            SipPeer.Msg query = next(m -> m.method().equals("OPTIONS"));
            assertEquals("8801711", query.get("X-iTelSwitchPlus").replace("Rate=", ""));
            sw.reply(query, Integer.parseInt(r[0]), "X", r[1], r[2]);
            assertTrue("rate " + r[3], host.runUntil(() -> r[3].equals(rate[0]), 5000));
        }

        // the SDP of an incoming call: media address from c= and m=audio, DTMF type 96 only when offered
        for (String dtmf : new String[] {"96", "101"}) {
            String id = "sdp" + dtmf;
            sw.request("INVITE", AppHost.USER, id, "Content-Type: application/sdp\r\n", "v=0\r\no=x 1 1 IN IP4 127.0.0.9\r\ns=-\r\n"
                    + "c=IN IP4 127.0.0.9\r\nt=0 0\r\nm=audio 40" + dtmf + " RTP/AVP 18 " + dtmf + "\r\na=rtpmap:" + dtmf + " telephone-event/8000\r\n");
            // The 180 Ringing shows that the INVITE was parsed, and it carries the dialog headers
            // reused below.
            SipPeer.Msg ringing = next(m -> m.code() == 180 && m.get("Call-ID").equals(id));
            assertEquals(new InetSocketAddress("127.0.0.9", Integer.parseInt("40" + dtmf)), sip.mediaAddress);
            assertEquals(Integer.parseInt(dtmf), sip.dtmfPayloadType);
            // Rewrites the 180's status line into a request line so that inDialog can build a
            // CANCEL from its headers.
            sw.inDialog("CANCEL", new SipPeer.Msg(ringing.text.replace("SIP/2.0 180 Ringing", "INVITE x SIP/2.0"), null), true);
            // The app must end the INVITE with 487 Request Terminated before the next offer.
            next(m -> m.code() == 487 && m.get("Call-ID").equals(id));
        }
    }

    /**
     * Polls with a 0 ms wait on each runUntil pass; an interrupt counts as no message, and the
     * assertion fails after 10 s.
     */
    private SipPeer.Msg next(Predicate<SipPeer.Msg> match) throws Exception {
        SipPeer.Msg[] got = new SipPeer.Msg[1];
        assertTrue("no SIP message came", host.runUntil(() -> {
            try {
                return (got[0] = sw.await(match, 0)) != null;
            } catch (InterruptedException e) {
                return false;
            }
        }, 10000));
        return got[0];
    }

    private SIPProvider sipProvider() throws Exception {
        // The provider sits in DialerService's private sipProvider field, so reflection reads it
        // from the running service.
        Field f = DialerService.class.getDeclaredField("sipProvider");
        f.setAccessible(true);
        return (SIPProvider) f.get(host.service(DialerService.class));
    }
}
