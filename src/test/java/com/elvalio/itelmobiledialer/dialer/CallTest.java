/*
 * Drives whole voice calls end to end under Robolectric. start() creates an account on
 * AppHost.switchServer, registers a scripted SipPeer with it, launches the app and waits until the
 * app is registered too. Each test then steers the UI while the peer answers or sends SIP requests
 * and RTP. next, voice and rtp pump the app through host.runUntil until the peer sees a matching
 * SIP message or RTP packet, so each assertion waits for an actual reply. Static SIPProvider
 * fields and DialerService's private sipProvider are read to check registration, call state and
 * received voice bytes.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.ims.ChatTest;
import com.elvalio.mobiledialer.dialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

/** Calls from the app's start through the switch stand-in to a scripted peer. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Filled by start(); stop() checks host and peer for null in case start() failed before
     * creating them.
     */
    private AppHost host;
    private RootActivity root;
    private SipPeer peer;

    /**
     * Must run first in every test. It returns only once the peer is registered, the app is
     * registered and the dial pad activity exists, so tests can look up and cast "dialpad"
     * straight away.
     */
    private void start(String peerUser, String peerPass) throws Exception {
        host = new AppHost().configure();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a microphone that hears a tone
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Writes a square wave that flips sign every two samples at amplitude 8000, so the
                // microphone never hears silence; for example i = 0 and 1 give 8000, and i = 2 and
                // 3 give -8000.
                for (int i = 0; i < size; i++)
                    audio[offset + i] = (short) ((i / 2) % 2 == 0 ? 8000 : -8000);
                // Sleeping size / 8 ms paces reads at 8 samples per millisecond, that is 8000 per
                // second; 160 samples take 20 ms.
                SystemClock.sleep(size / 8);
                return size;
            }
        });
        // the device's default ringtone, which Ringer plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The peer's account must exist on the switch before the register() below can succeed.
        AppHost.switchServer.account(peerUser, peerPass, 10);
        peer = new SipPeer(peerUser, peerPass, AppHost.switchServer.port());
        assertTrue("peer registered", peer.register());
        root = host.launch();
        // Registration alone is not enough: the dial pad tab activity also has to exist, because
        // tests fetch it right after start().
        assertTrue("app registered", host.runUntil(() -> SIPProvider.registrationFlag
                && root.getLocalActivityManager().getActivity("dialpad") != null, 20000));
    }

    @After
    public void stop() {
        if (peer != null)
            peer.close();
        if (host != null)
            host.stopServices();
    }

    @Test
    public void callOutRingsConnectsHangsUpAndLogsTheCost() throws Exception {
        // Outgoing call: the typed number with its leading plus goes out as an INVITE once the
        // wifi/data route is chosen. The peer's 180 and then its 200 with SDP move the status from
        // progressing to connected.
        start("15555550123", "peer9");
        ITelMobileDialerGUI dialPad = (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("dialpad");
        dialPad.numberView.setText("+15555550123");
        dialPad.findViewById(R.id.call).performClick();
        // The call key opens a route dialog; the wifi_data choice places the call over SIP.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_data).performClick();

        SipPeer.Msg invite = next(SipPeer.request("INVITE"));
        CallFrameGUIActivity screen = host.find(CallFrameGUIActivity.class);
        assertNotNull("call screen", screen);
        peer.reply(invite, 180, "Ringing", "", "");
        assertTrue("ringing", shows(screen.statusView, R.string.call_progressing));
        // The 200 carries the peer's SDP, giving the app a media address to send voice to.
        peer.reply(invite, 200, "OK", "Content-Type: application/sdp\r\n", peer.sdp(101));
        assertTrue("connected", shows(screen.statusView, R.string.connected));
        next(m -> m.method().equals("ACK"));
        // Index 12 is the first payload byte after the fixed 12-byte RTP header, so a non-silent
        // payload means the microphone audio is being sent.
        assertNotNull("voice reaches the peer", voice(p -> !silent(p, 12)));
        // The pattern accepts 00:01 to 00:09, so the call has run at least one second but less
        // than ten.
        assertTrue("duration", host.runUntil(() -> screen.durationView.getText().toString().matches("00:0[1-9]"), 5000));

        screen.findViewById(R.id.endcall_button).performClick();
        // The app's BYE is answered with 200, which completes the hang-up.
        peer.reply(next(SipPeer.request("BYE")), 200, "OK", "", "");
        assertTrue("call screen closed", host.runUntil(screen::isFinishing, 5000));

        // A one-element array lets the lambda hand back the cost it read.
        String[] cost = new String[1];
        assertTrue("call log entry with cost", host.runUntil(() -> {
            // Advancing the main looper clock 500 ms per round lets the delayed cost request run
            // without waiting 3 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the dial pad asks for the cost after 3 s
            return (cost[0] = loggedCost("15555550123")) != null;
        }, 10000));
        assertEquals("0.01", cost[0]);
    }

    @Test
    public void callInRingsAndIsAcceptedRejectedOrMissed() throws Exception {
        // Three incoming calls on one registration: answered, rejected, and cancelled by the
        // caller. Each call has its own Call-ID, so the app's responses can be told apart.
        start("8801700000001", "peer1");
        SIPProvider sip = sipProvider();
        // accepted: voice both ways until the caller hangs up
        callIn("in1");
        SettingsTest.click(host.find(IncomingCallDialogue.class), "Answer");
        SipPeer.Msg ok = next(m -> m.isResponse() && m.code() == 200 && m.get("Call-ID").equals("in1"));
        // The peer's ACK confirms the app's 200, so the call counts as established.
        peer.inDialog("ACK", ok, true);
        CallFrameGUIActivity screen = host.find(CallFrameGUIActivity.class);
        assertNotNull("call screen", screen);
        assertNotNull("voice reaches the peer", voice(p -> !silent(p, 12)));
        byte[] speech = new byte[40]; // four G.729 frames
        Arrays.fill(speech, (byte) 0x75);
        // Sends 19 packets of payload type 18 with sequence numbers 1 to 19. The check below needs
        // only 10 × 40 = 400 bytes counted, so up to 9 packets may go unplayed.
        for (int i = 1; i < 20; i++)
            peer.sendRtp(ok.mediaAddress(), 18, i, speech);
        assertTrue("voice reaches the app", host.runUntil(() -> sip.receivedDataCount >= 10 * speech.length, 5000));
        peer.inDialog("BYE", ok, true);
        assertTrue("call screen closed", host.runUntil(screen::isFinishing, 5000));

        // rejected
        callIn("in2");
        SettingsTest.click(host.find(IncomingCallDialogue.class), "Reject");
        // 486 (Busy Here) is the final response expected when the user rejects.
        assertEquals(486, next(m -> m.isResponse() && m.get("Call-ID").equals("in2") && m.code() >= 300).code());

        // missed: the caller gives up
        SipPeer.Msg third = callIn("in3");
        peer.inDialog("CANCEL", third, true);
        // 487 (Request Terminated) closes the INVITE that the peer cancelled.
        assertEquals(487, next(m -> m.isResponse() && m.get("Call-ID").equals("in3") && m.code() >= 300).code());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("missed call notification", host.runUntil(() -> shadowOf(nm).getNotification(10003) != null, 5000));
    }

    /** RTP may start at sequence number 0: that packet is played like the ones after it. */
    @Test
    public void voiceStartingAtSequenceZeroIsPlayed() throws Exception {
        start("8801700000001", "peer1");
        SIPProvider sip = sipProvider();
        callIn("zero");
        SettingsTest.click(host.find(IncomingCallDialogue.class), "Answer");
        SipPeer.Msg ok = next(m -> m.isResponse() && m.code() == 200 && m.get("Call-ID").equals("zero"));
        peer.inDialog("ACK", ok, true);
        assertNotNull("voice reaches the peer", voice(p -> !silent(p, 12)));
        byte[] speech = new byte[40]; // four G.729 frames
        Arrays.fill(speech, (byte) 0x75);
        // Sequence numbers 0 to 3. All four must be counted (4 × 40 = 160 bytes), so the packet
        // with sequence 0 cannot be skipped.
        for (int i = 0; i < 4; i++)
            peer.sendRtp(ok.mediaAddress(), 18, i, speech);
        assertTrue("all four packets play", host.runUntil(() -> sip.receivedDataCount >= 4 * speech.length, 5000));
        peer.inDialog("BYE", ok, true);
    }

    @Test
    public void missedCallNotificationAfterAChatOpensTheMissedCall() throws Exception {
        start("8801700000001", "peer1");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A plain-text MESSAGE comes first, so a chat notification is already posted when the call
        // is missed.
        peer.request("MESSAGE", AppHost.USER, "im1", "Timestamp: " + System.currentTimeMillis() + "\r\nContent-Type: text/plain;charset=UTF-8\r\n", "hi app");
        assertTrue("chat notification", host.runUntil(() -> shadowOf(nm).getNotification(10002) != null, 5000));
        SipPeer.Msg invite = callIn("in4");
        peer.inDialog("CANCEL", invite, true);
        assertTrue("missed call notification", host.runUntil(() -> shadowOf(nm).getNotification(10003) != null, 5000));
        // Even after a chat notification, the missed-call notification's content intent must carry
        // the "missed" extra.
        assertTrue("opens the missed call", shadowOf(shadowOf(nm).getNotification(10003).contentIntent).getSavedIntent().hasExtra("missed"));
    }

    @Test
    public void inCallMuteSpeakerHoldAndDtmf() throws Exception {
        start("8801700000001", "peer1");
        SipPeer.Msg invite = callIn("ctl");
        SettingsTest.click(host.find(IncomingCallDialogue.class), "Answer");
        peer.inDialog("ACK", next(m -> m.isResponse() && m.code() == 200 && m.get("Call-ID").equals("ctl")), true);
        CallFrameGUIActivity screen = host.find(CallFrameGUIActivity.class);
        assertNotNull("voice", voice(p -> !silent(p, 12)));

        screen.findViewById(R.id.mute_button).performClick(); // muted: zero-filled packets
        // silent(p, 0) checks the whole packet, header included, which matches the zero-filled
        // packets that voice() also accepts.
        assertNotNull("muted", voice(p -> silent(p, 0)));
        screen.findViewById(R.id.mute_button).performClick();
        assertNotNull("unmuted", voice(p -> !silent(p, 12)));

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.speaker_button).performClick();
        // The shadow AudioManager keeps the speakerphone state, so this shows the button took
        // effect.
        assertTrue("speaker on", host.runUntil(audio::isSpeakerphoneOn, 2000));

        // a GSM call starts: the peer hears the hold music instead of the microphone
        String music = new String(RuntimeEnvironment.getApplication().getAssets().open("hold_music.g729").readAllBytes(), "ISO-8859-1");
        // A packet counts as hold music when its first 10 payload bytes, indexes 12 to 21, appear
        // anywhere in the asset.
        Predicate<byte[]> held = p -> music.contains(new String(p, 12, 10, java.nio.charset.StandardCharsets.ISO_8859_1));
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Setting OFFHOOK on the shadow TelephonyManager is how this test starts a GSM call; IDLE
        // below ends it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNotNull("hold music", voice(held));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Music packets are non-silent as well, so they are excluded explicitly from the resumed
        // voice.
        assertNotNull("voice again", voice(p -> !silent(p, 12) && !held.test(p)));

        // DTMF: RFC 2833 events with the payload type of the peer's SDP (96)
        screen.findViewById(R.id.keypad_button).performClick();
        ArrayList<View> keys = new ArrayList<>();
        // findViewsWithText collects every view whose text contains "5"; the first one is taken as
        // the key.
        screen.findViewById(R.id.dtmf_pad).findViewsWithText(keys, "5", View.FIND_VIEWS_WITH_TEXT);
        keys.get(0).performClick();
        // p[1] & 0x7f drops the marker bit to leave the payload type. p[12] is the event code, the
        // first byte of the RFC 2833 payload, which is 5 for digit 5.
        assertNotNull("DTMF 5", rtp(p -> (p[1] & 0x7f) == 96 && p[12] == 5));
        peer.inDialog("BYE", invite, true);
    }

    /** The More tab's IVR entry calls the IVR extension; the switch answers it and echoes the voice. */
    @Test
    public void ivrCallIsAnsweredByTheSwitch() throws Exception {
        start("8801700000001", "peer1");
        root.getTabHost().setCurrentTabByTag("more");
        MorePageActivity more = (MorePageActivity) root.getLocalActivityManager().getActivity("more");
        GridView menu = more.findViewById(R.id.more_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (((TextView) item.findViewById(R.id.menu_icon_text)).getText().toString().equals(more.getString(R.string.menu_ivr)))
                item.findViewById(R.id.menu_icon).performClick();
        }
        // a slow device: the switch answers before the call screen opens
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping 20 ms when the looper is idle, until the
        // call state reaches 200 OK or 5 s pass. This lets the switch answer before the call
        // screen is looked for.
        for (long end = System.currentTimeMillis() + 5000; SIPProvider.callState != CallState._200_OK && System.currentTimeMillis() < end; )
            if (main.isIdle())
                Thread.sleep(20);
            else
                main.runOneTask();
        assertTrue("call screen", host.runUntil(() -> host.find(CallFrameGUIActivity.class) != null, 5000));
        CallFrameGUIActivity screen = host.find(CallFrameGUIActivity.class);
        // The IVR entry dials the extension "5000".
        assertEquals("5000", screen.getIntent().getStringExtra("number"));
        assertTrue("IVR answers: " + screen.statusView.getText(), shows(screen.statusView, R.string.connected));
        SIPProvider sip = sipProvider();
        // Any received bytes at all mean the echoed voice came back.
        assertTrue("the IVR echoes the voice", host.runUntil(() -> sip.receivedDataCount > 0, 5000));
        screen.findViewById(R.id.endcall_button).performClick();
        assertTrue("call screen closed", host.runUntil(screen::isFinishing, 5000));
    }

    /** The peer calls the app; returns its INVITE once the app rings with the incoming dialogue. */
    private SipPeer.Msg callIn(String callId) throws Exception {
        // The INVITE offers SDP with payload 96. The raw request is wrapped as a Msg so it can
        // serve later in-dialog requests such as CANCEL and BYE.
        SipPeer.Msg invite = new SipPeer.Msg(peer.request("INVITE", AppHost.USER, callId, "Content-Type: application/sdp\r\n", peer.sdp(96)), null);
        // Waits for the app's 180 for this Call-ID before looking for the dialogue.
        next(m -> m.isResponse() && m.code() == 180 && m.get("Call-ID").equals(callId));
        assertTrue("incoming dialogue", host.runUntil(() -> host.find(IncomingCallDialogue.class) != null, 5000));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // MODE_RINGTONE shows that the ringer is playing.
        assertTrue("rings", host.runUntil(() -> audio.getMode() == AudioManager.MODE_RINGTONE, 5000));
        return invite;
    }

    /** The next SIP message the peer gets that matches, while the app runs. */
    private SipPeer.Msg next(Predicate<SipPeer.Msg> match) throws Exception {
        // Waits up to 10 s; a null result fails the test here instead of in the caller.
        SipPeer.Msg got = ChatTest.await(host, peer, match, 10000);
        assertNotNull("no SIP message came", got);
        return got;
    }

    /** The next voice packet (G.729, type 18, or a muted one) the peer gets from now on that matches. */
    private byte[] voice(Predicate<byte[]> match) throws Exception {
        // Accepts payload type 18 with the marker bit masked off. It also accepts an all-zero
        // packet, whose type byte is 0, so muted packets still count as voice.
        return rtp(p -> ((p[1] & 0x7f) == 18 || silent(p, 0)) && match.test(p));
    }

    /** The next RTP packet the peer gets from now on that matches, while the app runs. */
    private byte[] rtp(Predicate<byte[]> match) throws Exception {
        // Clearing the peer's received packets under its lock means only packets that arrive after
        // this call can match.
        synchronized (peer) {
            peer.media.clear();
        }
        byte[][] got = new byte[1][];
        // awaitRtp is polled on each runUntil round so the app keeps running between checks. If 5
        // s pass without a match, got[0] stays null and the caller's assertNotNull fails.
        host.runUntil(() -> {
            try {
                return (got[0] = peer.awaitRtp(match, 0)) != null;
            } catch (InterruptedException e) {
                // An interrupt counts as no match for this round.
                return false;
            }
        }, 5000);
        return got[0];
    }

    /**
     * True when every byte from index from to the end is zero. from = 12 skips the RTP header and
     * from = 0 checks the whole packet; an array no longer than from counts as silent.
     */
    private static boolean silent(byte[] rtp, int from) {
        for (int i = from; i < rtp.length; i++)
            if (rtp[i] != 0)
                return false;
        return true;
    }

    private boolean shows(TextView view, int text) throws Exception {
        // Polls for up to 10 s until the view shows the given string resource.
        return host.runUntil(() -> view.getText().toString().equals(view.getContext().getString(text)), 10000);
    }

    private SIPProvider sipProvider() throws Exception {
        // Reads DialerService's private sipProvider field by reflection from the running service,
        // to reach its receivedDataCount.
        Field f = DialerService.class.getDeclaredField("sipProvider");
        f.setAccessible(true);
        return (SIPProvider) f.get(host.service(DialerService.class));
    }

    private static String loggedCost(String number) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("mobiledialer.db");
        // Returns null while the database file does not exist yet, so runUntil keeps polling.
        if (!file.exists())
            return null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The leading % lets the stored number carry any prefix; for example a stored +15555550123
        // matches 15555550123. Only the first row's call_cost is returned.
        try (Cursor c = db.rawQuery("SELECT call_cost FROM log WHERE number LIKE ?", new String[] {"%" + number})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }
}
