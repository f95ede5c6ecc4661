/*
 * Runs the dialer's SIP signalling. restart() loads the stored StunInfo, opens the SIP, audio and
 * video sockets, and starts the retransmission, media, file, IM, registration and receiver
 * threads; close() unregisters first, then stops them and closes the sockets. The receiver thread
 * reads each datagram and hands it to process(), which routes responses by their CSeq method and
 * Call-ID prefix ("rate-", "sms-") and requests by method. Every SIP request and response text is
 * built by request() or response(), both ending in finish(). One call Dialog is kept in call, the
 * last one in endedCall, and file dialogs by Call-ID. The digest challenge fields are shared, so a
 * 401 or 407 to any request changes the credentials sent on all later ones.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.SIPMethodAndHeadersText.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiverQueue;
import com.elvalio.itelmobiledialer.filetransfer.FileSDPDescriptor;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderQueue;
import com.elvalio.itelmobiledialer.media.MediaDataRecv;
import com.elvalio.itelmobiledialer.media.MediaDataSend;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SubscribeThread;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.itelmobiledialer.util.MD5;
import com.elvalio.itelmobiledialer.video.decoding.CodecParameters;
import com.elvalio.mobiledialer.dialer.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * SIP user agent over UDP. One socket talks to the switch (StunInfo.SWITCH_IP/PORT, or the
 * switch_ip/switch_port settings where those are unset); a receiver thread hands each datagram to
 * the call, IM, presence, group, SMS and file-transfer handling below.
 *
 * Wire forms (the switch must agree):
 * - every request: "METHOD sip:user@switch:port SIP/2.0", Via with branch z9hG4bK21584nnn,
 *   "From: <sip:me@switch>;tag=", "To: <sip:user@switch>", "Call-ID: ", "CSeq: n METHOD",
 *   Contact, User-Agent, Content-Length; once challenged (401/407, MD5 digest over the username
 *   and password settings) every request but ACK and CANCEL carries Authorization.
 * - calls: the SDP offers "m=audio port RTP/AVP 18 96" (G729, telephone-event 96); the caller
 *   hangs up with CANCEL before the 200 and BYE after it, the callee declines with 486.
 * - REGISTER's 200 may carry the balance as "iTelSwitchPlus: Total-Limit=x;Currency=y" (also
 *   "PortaBilling: available-funds:x" or "Balance: x y") and "X-iTelSwitchPlusProfilePicture: hash:h".
 * - rate: "OPTIONS sip:digits@switch" with "X-iTelSwitchPlus: Rate=digits"; the 200 gives the
 *   rate in "X-iTelSwitchPlus: Rate=" or as its body.
 * - ping: a bare CRLFCRLF datagram.
 * - groups: create and query are SUBSCRIBE, rename/add/remove are UPDATE, all with
 *   "Event: Group Chat" and "X-GroupID: ". Create: Subject, X-Members, X-Member-Status: 1.
 *   Rename: Subject. Add/remove: X-Members with X-Member-Status: 1/0 (leaving removes oneself).
 *   Incoming group SUBSCRIBE = we joined (X-Member-Status: 0 = we were removed); an incoming
 *   UPDATE or NOTIFY = the group changed (X-Member-Status 1 added, 0 removed, else renamed).
 * - SMS: a MESSAGE (text/plain) to the number, sent to smsAddress; its 200 means sent.
 * - file: INVITE whose SDP has "m=message port TCP/MSRP *" and the a=file-* lines FileSDPDescriptor
 *   reads; the 200's c=/m=message give the peer; either side ends with BYE.
 * - int server addresses in StunInfo (smsServerIP, mobileTopUpServerIP) are big-endian IPv4;
 *   0 means the switch's host.
 */
public class SIPProvider {

	public enum DialerType {PLUS, EXPRESS_PLATINUM, PLUS_PLATINUM}

	private static final String TAG = "SIPProvider";
	/**
	 * Values of Dialog.state: invite() sets CALLING, an incoming INVITE sets RINGING, and
	 * connected() sets CONNECTED. bye() picks CANCEL, 486 or BYE from these, and only RINGING lets
	 * acceptCall() or a received CANCEL act.
	 */
	private static final int IDLE = 0, CALLING = 1, RINGING = 2, CONNECTED = 3;

	/**
	 * start() replaces it with the StunInfo read from STUN_INFO.txt; before that, getStunInfo()
	 * creates a default one.
	 */
	private static StunInfo stunInfo;
	/**
	 * Written by the receiver thread when REGISTER responses arrive, and by close(). It is read
	 * from other threads, so it is volatile.
	 */
	public static volatile boolean registrationFlag = false;
	/**
	 * Set by a 2xx to PUBLISH; cleared by close() and StartRegistration().
	 */
	public static volatile boolean publishFlag = false;
	/**
	 * IDLE before a call and after endCall(). An outgoing call moves through _100_TRYING, then
	 * _180_RINGING or _183_SESSION_PROGRESS, then _200_OK.
	 */
	public static volatile CallState callState = CallState.IDLE;
	/**
	 * Filled from the REGISTER 200 by parseBalance(), and shown after each successful registration
	 * as "Balance: <balance> <currency>".
	 */
	public static String currentBalance = "0", currentCurrency = "";
	/**
	 * Set when the Total-Limit form gave the balance; the first successful registration then skips
	 * the web-service balance request.
	 */
	public static boolean gotBalanceFromItelSwitchPlus = false;
	/**
	 * When getAccessNumberResponse or getBalanceResponse is already true, the first successful
	 * registration skips the matching web-service request.
	 */
	public static boolean getAccessNumberResponse, getBalanceResponse, getFixedCountriesRateResponse;
	/**
	 * incomingChannelAlreadyCreated() adds each address at most once.
	 */
	public static List<SocketAddress> socialBypassMediaAddress = Collections.synchronizedList(new ArrayList<SocketAddress>());
	/**
	 * setMedia() connects it to the peer's video address from the SDP, and endCall() disconnects
	 * it. Its local port is the video port every SDP here advertises.
	 */
	public static DatagramSocket videoSocket;
	/**
	 * Set by start() to the first operator website in StunInfo, when that list is not empty.
	 */
	public static String BILLING_URL = "";
	public static boolean sendSMSFromPhone = false;
	public static DialerType dT = DialerType.PLUS;

	public MediaDataSend iMediaDataSend;
	public MediaDataRecv iMediaDataRecv;
	public FileSenderQueue fileSender;
	/**
	 * Its local port is the audio port of every call SDP this class writes.
	 */
	public DatagramSocket mediaSocket;
	/**
	 * The peer's audio address from the last SDP that had an audio line. invite() clears it to
	 * null, and keep-alives and media start are skipped while it is null.
	 */
	public volatile SocketAddress mediaAddress;
	/**
	 * Built by start() from StunInfo, where a server IP of 0 means the switch's host. sendSms()
	 * sends to smsAddress; all other signalling goes to switchAddress.
	 */
	public InetSocketAddress smsAddress, topupAddress;
	/**
	 * 1 means a video call. It is taken from an incoming INVITE's offer, and read whenever an
	 * outgoing offer or an answer is built.
	 */
	public int callType = 0;
	/**
	 * playRBTFlag becomes true after an 18x response without an audio line and false after one
	 * with it; connected() and endCall() clear it.
	 */
	public volatile boolean sendHoldFlag = false, sendRBTFlag = false, playRBTFlag = false;
	/**
	 * setMedia() sets 96 when the peer's SDP carries DTMF_PAYLOAD_TYPE_STR and 101 otherwise;
	 * invite() resets it to 101.
	 */
	public int dtmfPayloadType = 101;
	public int sentDataCount, receivedDataCount;
	/**
	 * Raised by each REGISTER sent and zeroed by any REGISTER response. Sending a fourth REGISTER
	 * after three unanswered ones, while registered, marks the account unregistered.
	 */
	public int registrationUnrepliedCount = 0;
	/**
	 * start() regrows it to sendDummyBigFrame + 200 bytes, never below 1400.
	 */
	public ByteArray sendMessageBuffer = new ByteArray(1400);

	private DialerService service;
	private SharedPreferences pref;
	private DatagramSocket sipSocket;
	private InetSocketAddress switchAddress;
	/**
	 * Loopback until updateLocalAddress() finds the address that routes to the switch. It is used
	 * in Via, Contact, SDP and outgoing call Call-IDs.
	 */
	private String switchHost, localIp = "127.0.0.1", userAgent = "MP-A";
	private int switchPort, localPort;
	/**
	 * Set only after the sockets open. registration(), publish(), subscription(), invite() and the
	 * receive loop do nothing while it is false.
	 */
	private volatile boolean running = false;
	private Random random = new Random();

	/**
	 * Created by start() and stopped by close(); null before the first successful start.
	 */
	private SIPRegistration sipRegistration;
	private InCallRetransmissionThread icr;
	private MessageThread messageThread;
	private IMMessageProcessor imp;
	private SubscribeThread subscribeThread;
	private FileReceiverQueue fileReceiver;

	/**
	 * regCallId and regTag stay fixed for every REGISTER and PUBLISH of a run. realm, nonce,
	 * opaque and qop hold the last 401/407 challenge, whatever request drew it. etag comes from
	 * the last PUBLISH 200.
	 */
	private String regCallId, regTag, realm, nonce, opaque, qop, etag;
	/**
	 * proxyAuth chooses Proxy-Authorization after a 407. firstRegistration makes the one-time
	 * setup run on the first successful REGISTER after each start.
	 */
	private boolean proxyAuth = false, firstRegistration = true;
	/**
	 * regCseq numbers REGISTER, PUBLISH and presence SUBSCRIBE alike. authTries counts challenged
	 * retries and is shared by REGISTER and INVITE, each allowing two before giving up.
	 */
	private int regCseq = 1, regExpires = 60, nonceCount = 0, authTries = 0, videoCodecType = CodecParameters.CODEC_ID_H264;

	/** A call or a file transfer: one INVITE dialog. */
	private static class Dialog {
		/**
		 * request is the INVITE sent, or the one received, whose headers later answers copy.
		 * lastResponse is resent when the same INVITE arrives again. path and localPort are set
		 * only for file transfers.
		 */
		String callId, peer, localTag, peerTag, branch, request, lastResponse, path;
		/**
		 * cseq starts at 1. A challenged INVITE resend and a BYE raise it, while CANCEL and ACK
		 * reuse the INVITE's value.
		 */
		int cseq = 1, state = IDLE, localPort;
		boolean incoming;
		long startTime;
	}

	/**
	 * endedCall keeps the last ended call so that its late responses, ACKs and repeated INVITEs
	 * are still recognised.
	 */
	private Dialog call, endedCall;
	/**
	 * The log entry of the current call, created by invite() or by an incoming INVITE and saved by
	 * endCall().
	 */
	private CallLogEntry cle;
	/**
	 * Serialises restart() and stop(). The lock is reentrant, so stop() can take it again inside
	 * restart().
	 */
	private final Object lifeLock = new Object();
	/**
	 * File-transfer dialogs of both directions, by Call-ID, kept until a BYE or an error response.
	 */
	private Map<String, Dialog> fileCalls = Collections.synchronizedMap(new HashMap<String, Dialog>());
	/** Requests received for IM and groups by Call-ID, kept to build the 200 the IM loop sends. */
	private Map<String, String> imRequests = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Maps an SMS Call-ID to {number, text}, kept until the first final response writes the log.
	 */
	private Map<String, String[]> smsCalls = Collections.synchronizedMap(new HashMap<String, String[]>());

	public SIPProvider(DialerService service) {
		this.service = service;
		// Mode 0 is private. The username, password and mypichash settings are read here on each
		// use, so changes take effect on the next request.
		pref = service.getSharedPreferences("MobileDialer", 0);
	}

	public static StunInfo getStunInfo() {
		if (stunInfo == null) stunInfo = new StunInfo();
		return stunInfo;
	}

	public DialerService getService() {
		return service;
	}

	public Context getGUIContext() {
		return service;
	}

	/**
	 * An empty name makes registration() and publish() return without sending.
	 */
	public String getUserName() {
		return pref.getString("username", "");
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public int getVideoCodecType() {
		return videoCodecType;
	}

	/* ------------------------------------------------------------ lifecycle */

	/**
	 * Reads StunInfo from STUN_INFO.txt (writing a default one when there is none), opens the
	 * sockets, starts the threads and tells the service the splash screen may go.
	 */
	public void restart() {
		// stop() then start(), both under lifeLock, so a concurrent stop() cannot run between
		// them.
		synchronized (lifeLock) {
			stop();
			start();
		}
	}

	private void start() {
		StunInfo si = null;
		FileInputStream fin = null;
		try {
			// The file holds one serialized StunInfo; a missing or unreadable file leaves si null.
			fin = service.openFileInput("STUN_INFO.txt");
			ObjectInputStream in = new ObjectInputStream(fin);
			si = (StunInfo) in.readObject();
			in.close();
		} catch (Exception e) {
			Log.w(TAG, "no stored STUN_INFO.txt: " + e);
		} finally {
			if (fin != null) try {
				fin.close();
			} catch (IOException ignored) {
			}
		}
		// Writing the default lets the next start read it back.
		if (si == null) {
			si = new StunInfo();
			try {
				ObjectOutputStream out = new ObjectOutputStream(service.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
				out.writeObject(si);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An invalid stored switch address or port is replaced by the service's value before it is
		// used.
		if (si.isSwitchIpInvalid()) si.SWITCH_IP.append(service.getSwitchIP());
		if (si.isSwitchPortInvalid()) si.SWITCH_PORT = service.getSwitchPort();
		stunInfo = si;
		switchHost = si.SWITCH_IP.toString();
		switchPort = si.SWITCH_PORT;
		if (si.operatorWebsite.size() > 0) BILLING_URL = si.operatorWebsite.get(0);
		// For example, sendDummyBigFrame 2000 gives a 2200-byte buffer, and 0 gives 1400.
		sendMessageBuffer = new ByteArray(Math.max(1400, si.sendDummyBigFrame + 200));
		service.updateOperatorName(si.operatorName.toString());
		service.updateOperatorWebsite();
		try {
			// Any failure here leaves running false, so no thread starts and the status shows
			// unregistered.
			switchAddress = new InetSocketAddress(switchHost, switchPort);
			smsAddress = new InetSocketAddress(si.smsServerIP != 0 ? ipString(si.smsServerIP) : switchHost, si.smsServerPort);
			topupAddress = new InetSocketAddress(si.mobileTopUpServerIP != 0 ? ipString(si.mobileTopUpServerIP) : switchHost, si.mobileTopUpServerPort);
			sipSocket = new DatagramSocket();
			mediaSocket = new DatagramSocket();
			videoSocket = new DatagramSocket();
			// The SIP socket's ephemeral port goes into Via and Contact. updateLocalAddress()
			// needs switchAddress, which is set above.
			localPort = sipSocket.getLocalPort();
			updateLocalAddress();
		} catch (Exception e) {
			Log.e(TAG, "cannot open the sockets to " + switchHost + ":" + switchPort, e);
			service.updateDisplayStatus(service.getSipString(DialerService.unregistered));
			service.stopSplashScreen();
			return;
		}
		// Set before the threads start, because the receive loop and registration() both check it.
		running = true;
		// One Call-ID and one From tag serve every REGISTER of this run.
		regCallId = System.currentTimeMillis() + "reg" + random.nextInt(100000);
		regTag = newTag();
		// With no nonce, the first REGISTER goes without Authorization and draws the challenge
		// that later requests answer.
		nonce = null;
		authTries = 0;
		firstRegistration = true;
		icr = new InCallRetransmissionThread(this);
		iMediaDataSend = new MediaDataSend(this);
		iMediaDataRecv = new MediaDataRecv(this);
		fileSender = new FileSenderQueue(this);
		fileReceiver = new FileReceiverQueue(this);
		imp = new IMMessageProcessor(service, this);
		imp.startMessageProcessor();
		messageThread = new MessageThread(this);
		messageThread.start();
		// Reads the SIP socket until close() stops it.
		new Thread("SIPReceiver") {
			@Override
			public void run() {
				receive();
			}
		}.start();
		// Registration starts after the receiver thread, so the first REGISTER's answer already
		// has a reader.
		sipRegistration = new SIPRegistration(this);
		sipRegistration.start();
		service.updateDisplayStatus(service.getSipString(DialerService.registering));
		service.stopSplashScreen();
	}

	public void stop() {
		synchronized (lifeLock) {
			// Does nothing when start() failed or close() already ran.
			if (running) close();
		}
	}

	private void close() {
		// Unregisters with Expires 0 while running is still true, because registration() sends
		// nothing once it is false.
		if (registrationFlag) registration(0);
		running = false;
		registrationFlag = false;
		publishFlag = false;
		// A live call is ended and logged through endCall() before the media objects are released.
		if (call != null) endCall(null);
		sipRegistration.stopRegistration();
		messageThread.stopMessageThread();
		imp.stopMessageProcessor();
		if (subscribeThread != null && subscribeThread.isAlive()) subscribeThread.stopSubscription();
		subscribeThread = null;
		if (icr.isAlive()) icr.stopThread();
		fileSender.stopThread();
		iMediaDataSend.release();
		iMediaDataRecv.release();
		service.saveLastContactToFile();
		// Closing the socket makes the receiver's blocking receive throw. running is already
		// false, so nothing is logged and the loop ends.
		sipSocket.close();
		mediaSocket.close();
		videoSocket.close();
	}

	public void updateLocalIp() {
		updateLocalAddress();
		// Re-registers so the switch learns the new Contact address.
		if (running) registration(regExpires);
	}

	private void updateLocalAddress() {
		try {
			// connect() on a UDP socket sends nothing; it only picks the local address of the
			// route to the switch. On failure, localIp keeps its old value.
			DatagramSocket s = new DatagramSocket();
			s.connect(switchAddress);
			localIp = s.getLocalAddress().getHostAddress();
			s.close();
		} catch (Exception e) {
			Log.w(TAG, "local address: " + e);
		}
	}

	/* ------------------------------------------------------------ registration */

	public void registration(int expires) {
		if (!running || getUserName().length() == 0) return;
		regExpires = expires;
		registrationUnrepliedCount++;
		if (registrationUnrepliedCount > 3 && registrationFlag) setRegistered(false);
		// REGISTER goes to sip:switch:port with no user part (toUser is null), with To and From
		// naming the user, a new branch and the next regCseq.
		String m = request(REGISTER_STR, null, regCallId, getUserName(), regTag, null, regCseq++, newBranch(),
				EXPIRES_BIG_COLON_STR + expires + "\r\n", null, null);
		sendSignal(toByteArray(m));
	}

	public void sendPingMessage() {
		sendSignal(new ByteArray("\r\n\r\n"));
	}

	public boolean isRegistrationAlive() {
		return sipRegistration != null && sipRegistration.isAlive();
	}

	public boolean isRegistrationPaused() {
		return sipRegistration != null && sipRegistration.isPaused();
	}

	public void pauseRegistration() {
		if (sipRegistration != null) sipRegistration.pauseRegistration();
	}

	public void resumeRegistration() {
		if (sipRegistration != null) sipRegistration.resumeRegistration();
	}

	/** Registers again from scratch, after the credentials have changed. */
	public void StartRegistration() {
		// Clearing nonce and authTries makes the next REGISTER draw a fresh challenge, answered
		// with the current password.
		setRegistered(false);
		publishFlag = false;
		nonce = null;
		authTries = 0;
		resumeRegistration();
	}

	private void setRegistered(boolean registered) {
		registrationFlag = registered;
		service.updateRegistrationImage(registered);
		service.updateDisplayStatus(service.getSipString(registered ? DialerService.registered : DialerService.unregistered));
	}

	private void onRegisterResponse(int code, String m) {
		// Any response, provisional ones too, counts as a reply.
		registrationUnrepliedCount = 0;
		// A 423 is retried at once with the server's Min-Expires value, which also goes to the
		// registration thread for later refreshes; the header must hold a number.
		if (code == 423) {
			int min = Integer.parseInt(header(m, MIN_EXPIRES_COLON_STR).trim());
			sipRegistration.setRegistrationExpirationTime(min);
			registration(min);
		} else if (code >= 300) {
			registrationFlag = false;
			service.updateRegistrationImage(false);
			service.updateDisplayStatus(service.getSipString(code == 403 || code == 401 || code == 407 ? DialerService.invalid_login : DialerService.unregistered));
		} else if (code >= 200) {
			authTries = 0;
			// The 200 to the Expires 0 REGISTER that close() sends changes nothing.
			if (regExpires == 0) return;
			parseBalance(m);
			String pic = value(m, X_ITELSWITCHPLUS_PROFILE_PICTURE_STR);
			// The text after "hash:" is the picture to download; for example, "hash:ab12" gives
			// ab12.
			if (pic != null && pic.contains(HASH_COLON_STR))
				service.downloadProfilePicture(pic.substring(pic.indexOf(HASH_COLON_STR) + HASH_COLON_STR.length()).trim());
			setRegistered(true);
			service.updateBalance("Balance: " + currentBalance + " " + currentCurrency);
			// One-time setup per start: analytics, the account, the default access number, and, on
			// a separate thread, the web-service requests not already answered.
			if (firstRegistration) {
				firstRegistration = false;
				service.sendGoogleAnalyticsValue();
				service.addAccount();
				if (getStunInfo().defaultAccessNumber.length > 0) service.setAccessNumber(getStunInfo().defaultAccessNumber.toString());
				new Thread() {
					@Override
					public void run() {
						if (!getAccessNumberResponse) service.sendWebServiceRequestForAccessNumbers_NEW();
						if (!gotBalanceFromItelSwitchPlus && !getBalanceResponse) service.sendWebServiceRequestForBalance_NEW();
					}
				}.start();
			}
			// Presence subscriptions start once, at the first successful registration with IM
			// enabled.
			if (getStunInfo().IM && subscribeThread == null) {
				subscribeThread = new SubscribeThread(this);
				subscribeThread.start();
			}
		}
	}

	/** The balance token forms the switch may put in the REGISTER 200. */
	private void parseBalance(String m) {
		// The forms are tried in order and the first match wins.
		String v;
		// For example, "Total-Limit=12.50;Currency=USD" gives balance 12.50 and currency USD;
		// without Currency= the currency becomes empty.
		if (m.contains(ITELSWITCHPLUS_COLON_STR) && (v = value(m, TOTAL_LIMIT_EQUAL_STR)) != null) {
			currentBalance = firstToken(v);
			String c = value(m, CURRENCY_EQUAL_STR);
			currentCurrency = c == null ? "" : firstToken(c);
			gotBalanceFromItelSwitchPlus = true;
		} else if (m.contains(PORTABILLING_COLON_STR) && (v = value(m, AVAILABLE_FUNDS_COLON_STR)) != null) {
			currentBalance = firstToken(v);
			String c = value(m, CURRENCY_EQUAL_STR);
			if (c != null) currentCurrency = firstToken(c);
		} else if ((v = value(m, "\n" + BALANCE_COLON_STR)) != null) {
			String[] p = v.trim().split(" ");
			currentBalance = p[0];
			currentCurrency = p.length > 1 ? p[1] : "";
		}
	}

	public void sendRateTalkTimeGetMessage(String digits) {
		// Keeps digits, +, * and #, so "+1 (555) 010" becomes "+1555010".
		digits = digits.replaceAll("[^0-9+*#]", "");
		// The "rate-" Call-ID prefix is how process() routes the answer to processRateTalkTime().
		// Each query uses CSeq 1 and a new tag, as its own dialog.
		String m = request(OPTIONS_STR, digits, "rate-" + System.currentTimeMillis() + getUserName(), digits, newTag(), null, 1,
				newBranch(), X_ITELSWITCHPLUS_RATE_STR + digits + "\r\n", null, null);
		sendSignal(toByteArray(m));
	}

	/* ------------------------------------------------------------ presence */

	public void publish(String status, String note) {
		if (!running || getUserName().length() == 0) return;
		// An empty status publishes "available". basic is closed only for the closed status and
		// open otherwise.
		if (status.length() == 0) status = "available";
		String me = "sip:" + getUserName() + "@" + switchHost;
		String icon = pref.getString("mypichash", "");
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\" entity=\"" + me + "\">\r\n"
				+ "<tuple id=\"" + getUserName() + "\">\r\n<status>" + LESS_BASIC_GREATER_STR + (CLOSED_STR.equals(status) ? CLOSED_STR : OPEN_STR)
				+ LESS_SLASH_BASIC_GREATER_STR + LESS_IM_COLON_IM_GREATER_STR + status + LESS_SLASH_IM_COLON_IM_GREATER_STR + "</status>\r\n"
				+ CONTACT_PRIORITY_STR + me + LESS_SLASH_CONTACT_GREATER_STR + "\r\n"
				+ LESS_NOTE_GREATER_STR + note + LESS_SLASH_NOTE_GREATER_STR + "\r\n"
				+ (icon.length() > 0 ? LESS_ICON_GREATER_STR + icon + "</icon>\r\n" : "")
				+ "</tuple>\r\n</presence>\r\n";
		// With the etag from the last PUBLISH 200, the request refreshes that publication; without
		// one, it starts a new one.
		String extra = EVENT_COLON_STR + PRESENCE_STR + "\r\n" + EXPIRES_BIG_COLON_STR + "3600\r\n"
				+ (etag != null ? "SIP-If-Match: " + etag + "\r\n" : "");
		// Uses the registration Call-ID plus "pub", the registration tag and the next regCseq.
		sendSignal(toByteArray(request(PUBLISH_STR, getUserName(), regCallId + "pub", getUserName(), regTag, null, regCseq++,
				newBranch(), extra, APPLICATION_PIDFXML_STR, body)));
	}

	/** unsub 1 ends the subscription (Expires:0), 0 subscribes to the number's presence. */
	public void subscription(String number, int unsub) {
		if (!running) return;
		// unsub 1 sends Expires 0; any other value sends 3600.
		String extra = EVENT_COLON_STR + PRESENCE_STR + "\r\nAccept: " + APPLICATION_PIDFXML_STR + "\r\n"
				+ (unsub == 1 ? EXPIRES_COLON_ZERO_STR : EXPIRES_BIG_COLON_STR + "3600") + "\r\n";
		// The "presence-" Call-ID prefix keeps process() from passing the responses to the IM
		// loop.
		sendSignal(toByteArray(request(SUBSCRIBE_STR, number, "presence-" + number + "-" + getUserName(), number, newTag(), null,
				regCseq++, newBranch(), extra, null, null)));
	}

	public void addTigoContacts(String number) {
		service.addSubsriber(number);
		subscription(number, 0);
	}

	private void onNotify(String m) {
		String from = uriUser(header(m, FROM_COLON_STR));
		// An uninstalled event removes the subscriber and nothing else.
		if (m.contains(EVENT_COLON_UNINSTALLED_STR)) {
			DataHelper.getInstance(service).deleteSubscriber(from);
			return;
		}
		String body = body(m);
		// Bodies without a basic element are ignored.
		if (!body.contains(LESS_BASIC_GREATER_STR)) return;
		String im = between(body, LESS_IM_COLON_IM_GREATER_STR, LESS_SLASH_IM_COLON_IM_GREATER_STR);
		// Gives 4 for basic closed; otherwise the im status decides: busy 2, away 3, anything else
		// 1. For example, open with "away" gives 3.
		int state = body.contains(LESS_BASIC_GREATER_STR + CLOSED_STR) ? 4 : "busy".equals(im) ? 2 : "away".equals(im) ? 3 : 1;
		service.updatePresenceState(from, state, between(body, LESS_NOTE_GREATER_STR, LESS_SLASH_NOTE_GREATER_STR));
		// Coming online (state 1) resends the files that failed to that number.
		if (state == 1) service.resendFailedFilesOfNumber(from);
		String icon = between(body, LESS_ICON_GREATER_STR, "</icon>");
		if (icon.length() > 0) service.downloadProfilePicture(from, icon);
	}

	/* ------------------------------------------------------------ IM and groups */

	public void message(String to, String body, boolean isGroup) {
		// Queued for the IM processor, which later calls prepareAndSendMessage(); nothing happens
		// before start() has created it.
		if (imp != null) imp.pushFromUI(to, body, System.currentTimeMillis(), isGroup);
	}

	/** Sends what the IM loop asks for: a MESSAGE, the 200 for a received request, the ACK, or a group request. */
	public void prepareAndSendMessage(Message msg) {
		String cid = msg.getCallID();
		switch (msg.msgType) {
			case IM_RECEIVE:
			case IM_GROUP_SUBSCRIBE_RECV:
			case IM_GROUP_UPDATE_RECV:
				// a MESSAGE is answered until the switch ACKs it; a group request once
				String req = msg.msgType == MessageType.IM_RECEIVE ? imRequests.get(cid) : imRequests.remove(cid);
				if (req != null) sendSignal(toByteArray(response(req, 200, "OK", msg.getToTag(), null, null, null)));
				else if (msg.msgType == MessageType.IM_RECEIVE) msg.isSuccessful = true;
				break;
			case IM_ACK_SEND:
				// The ACK reuses the message's Call-ID, tag and CSeq, with "a" appended to its
				// branch.
				sendSignal(toByteArray(request(ACK_STR, msg.getUser(), cid, msg.getUser(), msg.getFromTag(), null, msg.getSequenceNumber(),
						msg.getBranch() + "a", null, null, null)));
				break;
			case IM_SEND:
				// The Timestamp header is always sent; the group ID and multi-part headers only
				// for group and multi-part messages.
				String extra = TIMESTAMP_COLON_SPACE_STR + msg.getTimeStamp() + "\r\n";
				if (msg.getGroupId().length() > 0) extra += "X-GroupID: " + msg.getGroupId() + "\r\n";
				if (msg.multiPart) extra += "X-iTelMultiPartIM: " + msg.multiPartNumber + "\r\n";
				sendSignal(toByteArray(request(MESSAGE_STR, msg.getUser(), cid, msg.getUser(), msg.getFromTag(), null, msg.getSequenceNumber(),
						msg.getBranch(), extra, "text/plain;charset=UTF-8", msg.getMsgContent())));
				break;
			case IM_GROUP_SUBSCRIBE_SEND:
			case IM_GROUP_UPDATE_SEND:
				// A query (IM_GROUP_QUERY) adds neither Subject nor members, only Event and
				// X-GroupID. Only a removal sends X_MEMBER_STATUS_ZERO_STR; create and add send
				// the status-one line.
				StringBuilder b = new StringBuilder(EVENT_COLON_GROUP_CHAT_STR).append("\r\nX-GroupID: ").append(msg.getGroupId()).append("\r\n");
				MessageStatus st = msg.getMsgStatus();
				if (st == MessageStatus.IM_GROUP_CREATE || st == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE)
					b.append("Subject: ").append(msg.getGroupName()).append("\r\n");
				if (st == MessageStatus.IM_GROUP_CREATE || st == MessageStatus.IM_GROUP_UPDATE_ADD || st == MessageStatus.IM_GROUP_UPDATE_REMOVE)
					b.append("X-Members: ").append(msg.getGroupMembers()).append("\r\n")
							.append(st == MessageStatus.IM_GROUP_UPDATE_REMOVE ? X_MEMBER_STATUS_ZERO_STR : X_MEMBER_STATUS_ONE_STR).append("\r\n");
				sendSignal(toByteArray(request(msg.msgType == MessageType.IM_GROUP_SUBSCRIBE_SEND ? SUBSCRIBE_STR : UPDATE_STR, msg.getUser(),
						cid, msg.getUser(), msg.getFromTag(), null, msg.getSequenceNumber(), msg.getBranch(), b.toString(), null, null)));
				break;
			default:
				break;
		}
	}

	public String getToTag() {
		// A fresh random tag on each call, not a stored one.
		return newTag();
	}

	public void add3RandomDigit(ByteArray b) {
		// Always three digits, 100 to 999.
		b.append(100 + random.nextInt(900));
	}

	public void incomingMessage(String callId, Message message) {
		service.incomingMessage(callId, message);
	}

	public void handleOutgoingMessage(Message message, String body) {
		service.handleOutgoingMessage(message, body);
	}

	public void setMessageDeliveryStatue(String callId, short status, boolean group) {
		if (group) DataHelper.getInstance(service).setGroupMessageDeliveryStatus(callId, status);
		else DataHelper.getInstance(service).setMessageDeliveryStatus(callId, status);
	}

	public void createGroup(String members, String name) {
		// "g", then milliseconds, then the username: user 1234 at clock value 5000 gives
		// "g50001234".
		String gid = "g" + System.currentTimeMillis() + getUserName();
		pushGroup(gid, name, members, MessageStatus.IM_GROUP_CREATE, MessageType.IM_GROUP_SUBSCRIBE_SEND);
	}

	public void changeGroupName(String gid, String name) {
		pushGroup(gid, name, "", MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void addGroupMembers(String gid, String members) {
		pushGroup(gid, "", members, MessageStatus.IM_GROUP_UPDATE_ADD, MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void removeGroupMembers(String gid, String members) {
		pushGroup(gid, "", members, MessageStatus.IM_GROUP_UPDATE_REMOVE, MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void queryGroupInfo(String gid) {
		pushGroup(gid, "", "", MessageStatus.IM_GROUP_QUERY, MessageType.IM_GROUP_SUBSCRIBE_SEND);
	}

	private void pushGroup(String gid, String name, String members, MessageStatus status, MessageType type) {
		if (imp != null) imp.pushGroupRelatedMessage(gid, name, gid, members, status, type);
	}

	public void onGroupCreated(String creator, String callId, String gid, String name, String members, int active) {
		service.onGroupCreated(creator, callId, gid, name, members, active);
	}

	/** The switch answers a query only to a member, so the group is marked as one we are in. */
	public void onGroupInfoUpdated(String callId, String gid, String subject, String members, boolean isCreator) {
		service.onGroupInfoUpdated(callId, gid, subject, members, isCreator ? 1 : 0, 1);
	}

	public void onGroupNameUpdated(Message m) {
		DataHelper.getInstance(service).updateGroupName(m.getGroupId(), m.getGroupName());
		service.notifyNewGroupName(m.getGroupId());
	}

	public void onGroupMembersAdded(Message m) {
		DataHelper dh = DataHelper.getInstance(service);
		// A group not stored yet is queried for its info instead of updated.
		if (!dh.checkForGroup(m.getGroupId())) {
			queryGroupInfo(m.getGroupId());
			return;
		}
		List<String> list = groupMembers(m.getGroupId());
		// Members are separated by ';'. Empty entries and members already stored are skipped, so
		// stored "a;b" plus "b;c;" stores "a;b;c".
		for (String n : m.getGroupMembers().split(";"))
			if (n.length() > 0 && !list.contains(n)) list.add(n);
		dh.updateGroupMembers(m.getGroupId(), join(list));
		service.notifyNewGroupMembers(m.getGroupId());
	}

	public void onGroupMembersRemoved(Message m) {
		List<String> removed = Arrays.asList(m.getGroupMembers().split(";"));
		// A removal that names this user is handled as leaving the group.
		if (removed.contains(getUserName())) {
			onGroupLeft(m);
			return;
		}
		List<String> list = groupMembers(m.getGroupId());
		// removeAll drops every copy, so "a;b;c" minus "b" stores "a;c".
		list.removeAll(removed);
		DataHelper.getInstance(service).updateGroupMembers(m.getGroupId(), join(list));
		service.notifyNewGroupMembers(m.getGroupId());
	}

	/** A group SUBSCRIBE with X-Member-Status: 0: we are no longer in the group. */
	public void onGroupLeft(Message m) {
		DataHelper.getInstance(service).changeGroupMemberShipStatus(m.getGroupId(), 0);
		service.notifyNewGroupLeft(m.getGroupId());
	}

	private List<String> groupMembers(String gid) {
		String[] members = DataHelper.getInstance(service).getGroupNumbers(gid);
		// Returns a mutable copy that callers can add to and remove from; no stored members gives
		// an empty list.
		return members == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(members));
	}

	private static String join(List<String> list) {
		StringBuilder b = new StringBuilder();
		// Puts ';' between entries and none at the ends; an empty list gives "".
		for (String s : list) b.append(b.length() > 0 ? ";" : "").append(s);
		return b.toString();
	}

	/* ------------------------------------------------------------ SMS */

	public void sendSms(String number, String text) {
		// The "sms-" prefix routes the responses to onSmsResponse(); the pair stays in smsCalls
		// until then.
		String cid = "sms-" + System.currentTimeMillis() + random.nextInt(100000) + getUserName();
		smsCalls.put(cid, new String[]{number, text});
		String m = request(MESSAGE_STR, number, cid, number, newTag(), null, 1, newBranch(), null, "text/plain;charset=UTF-8", text);
		try {
			ByteArray b = toByteArray(m);
			// Sent straight to smsAddress, not the switch, and without retransmission. A send
			// error is recorded at once as a 503 failure.
			sipSocket.send(new DatagramPacket(b.arr, b.length, smsAddress));
		} catch (Exception e) {
			onSmsResponse(cid, 503);
		}
	}

	private void onSmsResponse(String cid, int code) {
		// Provisional responses are ignored. Removing the entry means only the first final
		// response writes a log.
		if (code < 200) return;
		String[] sms = smsCalls.remove(cid);
		if (sms == null) return;
		SmsLogEntry se = new SmsLogEntry();
		se.number = sms[0];
		se.content = sms[1];
		se.time = System.currentTimeMillis();
		// A 2xx is SUCCESSFUL; 300 and above is FAILED.
		se.status = code < 300 ? SmsLogEntry.SMSLogStatus.SUCCESSFUL : SmsLogEntry.SMSLogStatus.FAILED;
		DataHelper.getInstance(service).createSmsLog(se);
		service.updateSmsStatus(service.getString(code < 300 ? R.string.sms_sent : R.string.sms_not_delivered));
	}

	/* ------------------------------------------------------------ calls */

	public synchronized void invite(ByteArray number) {
		// Ignored while another call exists or before start(). It is synchronized with the other
		// call methods on this object.
		if (call != null || !running) return;
		Dialog c = new Dialog();
		// The Call-ID is milliseconds, "call", a random number, "@" and localIp.
		c.callId = System.currentTimeMillis() + "call" + random.nextInt(100000) + "@" + localIp;
		c.peer = number.toString();
		c.localTag = newTag();
		c.state = CALLING;
		call = c;
		cle = new CallLogEntry();
		cle.number = c.peer;
		cle.time = System.currentTimeMillis();
		cle.type = CallLogEntry.CallLogType.OUTGOING;
		mediaAddress = null;
		dtmfPayloadType = 101;
		// The INVITE gets its own two challenge retries, however many REGISTER used.
		authTries = 0;
		callState = CallState.IDLE;
		service.updateCallStatus(service.getSipString(DialerService.tigo_connecting));
		// An offer with mediaSocket's port, with video lines only when callType is 1.
		sendInvite(c, InCallRetransmissionThread.State.INVITE, sdp(mediaSocket.getLocalPort(), callType == 1, false));
	}

	private void sendInvite(Dialog d, InCallRetransmissionThread.State state, String sdp) {
		// A new branch on each send makes an authenticated resend a new transaction. The request
		// is kept so the resend can reuse its SDP and a CANCEL can name its branch.
		d.branch = newBranch();
		d.request = request(INVITE_STR, d.peer, d.callId, d.peer, d.localTag, null, d.cseq, d.branch, null, "application/sdp", sdp);
		icr.sendMessage(toByteArray(d.request), state);
	}

	/** 1 when an incoming INVITE waits to be accepted, else 0 (the service then places a new call). */
	public synchronized int acceptIncomingCall() {
		return call != null && call.incoming && call.state == RINGING ? 1 : 0;
	}

	public synchronized void acceptCall() {
		Dialog c = call;
		if (c == null || !c.incoming || c.state != RINGING) return;
		service.stopRinging(false);
		// Kept as lastResponse so a repeated INVITE gets the same 200. The ACK handling in
		// process() reports ACCEPT as done to the retransmission thread.
		c.lastResponse = response(c.request, 200, "OK", c.localTag, null, "application/sdp", sdp(mediaSocket.getLocalPort(), callType == 1, true));
		icr.sendMessage(toByteArray(c.lastResponse), InCallRetransmissionThread.State.ACCEPT);
		connected(c);
	}

	/** Hangs up: CANCEL while calling out, 486 while ringing in, BYE once connected. */
	public synchronized void bye() {
		Dialog c = call;
		if (c == null) return;
		ByteArray m;
		// CANCEL reuses the INVITE's CSeq and branch so it names that transaction. BYE takes the
		// next CSeq, a new branch and the peer's tag.
		if (c.incoming && c.state == RINGING) {
			m = toByteArray(response(c.request, 486, "Busy Here", c.localTag, null, null, null));
		} else if (!c.incoming && c.state != CONNECTED) {
			m = toByteArray(request(CANCEL_STR, c.peer, c.callId, c.peer, c.localTag, null, c.cseq, c.branch, null, null, null));
		} else {
			m = toByteArray(request(BYE_STR, c.peer, c.callId, c.peer, c.localTag, c.peerTag, ++c.cseq, newBranch(), null, null, null));
		}
		icr.sendMessage(m, InCallRetransmissionThread.State.DISCONNECT);
		// A null status means no reason is shown, and an incoming call declined here is logged as
		// incoming, not missed.
		endCall(null);
	}

	public void sendSignal(ByteArray msg) {
		try {
			// Errors are only logged; callers get no sign of a failed send.
			sipSocket.send(new DatagramPacket(msg.arr, msg.length, switchAddress));
		} catch (Exception e) {
			Log.e(TAG, "sendSignal: " + e);
		}
	}

	public void incomingChannelAlreadyCreated(SocketAddress address) {
		if (!socialBypassMediaAddress.contains(address)) socialBypassMediaAddress.add(address);
	}

	public void sendKeepAlivePacketToMedia() {
		try {
			// Sends a two-byte zero datagram to the peer's audio address; nothing is sent before
			// that address is known.
			if (mediaAddress != null) mediaSocket.send(new DatagramPacket(new byte[2], 2, mediaAddress));
		} catch (Exception e) {
			Log.e(TAG, "keep alive: " + e);
		}
	}

	private synchronized void onIncomingInvite(String m, String cid) {
		// A repeat of the INVITE of the call that just ended is dropped.
		if (endedCall != null && cid.equals(endedCall.callId)) return;
		if (call != null) {
			if (cid.equals(call.callId)) {
				// A repeat of the current INVITE gets the stored 180 or 200 again.
				if (call.lastResponse != null) sendSignal(toByteArray(call.lastResponse));
			} else {
				// Any other INVITE while a call exists is refused with 486 under a new tag.
				sendSignal(toByteArray(response(m, 486, "Busy Here", newTag(), null, null, null)));
			}
			return;
		}
		String body = body(m);
		Dialog c = new Dialog();
		c.callId = cid;
		c.peer = uriUser(header(m, FROM_COLON_STR));
		c.peerTag = tagOf(header(m, FROM_COLON_STR));
		c.localTag = newTag();
		c.request = m;
		c.incoming = true;
		c.state = RINGING;
		call = c;
		cle = new CallLogEntry();
		cle.number = c.peer;
		cle.time = System.currentTimeMillis();
		cle.type = CallLogEntry.CallLogType.INCOMING;
		// A video line in the offer makes this a video call, which changes the answer SDP in
		// acceptCall().
		callType = body.contains(M_EQUAL_VIDEO_SPACE_STR) ? 1 : 0;
		setMedia(body);
		// The 100 goes without a tag. The 180 carries the local tag and is kept as lastResponse.
		sendSignal(toByteArray(response(m, 100, "Trying", null, null, null, null)));
		c.lastResponse = response(m, 180, "Ringing", c.localTag, null, null, null);
		sendSignal(toByteArray(c.lastResponse));
		service.updateCallStatus(service.getSipString(DialerService.incoming_call));
		if (callType == 1) {
			service.startVideoCallActivity("incoming", c.peer, "" + videoCodecType);
		} else {
			Intent i = new Intent(service, IncomingCallDialogue.class);
			i.putExtra("phonenumber", c.peer);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(i);
		}
		service.startRinging();
	}

	private synchronized void onInviteResponse(Dialog c, int code, String m) {
		if (code >= 200) {
			// Every final response is ACKed: after a 2xx with a new branch, after an error with
			// the INVITE's own branch.
			c.peerTag = tagOf(header(m, TO_COLON_STR));
			sendSignal(toByteArray(request(ACK_STR, c.peer, c.callId, c.peer, c.localTag, c.peerTag, c.cseq,
					code < 300 ? newBranch() : c.branch, null, null, null)));
		}
		// c is endedCall here, since callFor() returns only call or endedCall.
		if (c != call) {
			// answered after we hung up (CANCEL crossed the 200): end it
			if (code >= 200 && code < 300)
				sendSignal(toByteArray(request(BYE_STR, c.peer, c.callId, c.peer, c.localTag, c.peerTag, ++c.cseq, newBranch(), null, null, null)));
			return;
		}
		// Any 1xx or 2xx ends the INVITE retransmission.
		if (code < 300) icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE);
		if (code == 401 || code == 407) {
			// Two resends per call: tries 0 and 1 resend, and a third challenge ends the call with
			// its status. process() has already stored the new nonce, so the resend carries
			// credentials; CSeq rises and the SDP is reused.
			if (authTries++ < 2) {
				c.cseq++;
				sendInvite(c, InCallRetransmissionThread.State.INVITE, body(c.request));
				return;
			}
		}
		// For error responses the retransmission is stopped here as well.
		if (code >= 300) {
			icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE);
			// The status line without its SIP version, up to the CR (for example "486 Busy Here"),
			// becomes the reason shown.
			endCall(m.substring(SIP2_0_SPACE_STR.length(), m.indexOf('\r')));
		} else if (code >= 200) {
			// A repeated 200 is still ACKed above, but it does not restart the media.
			if (c.state != CONNECTED) {
				setMedia(body(m));
				connected(c);
			}
		} else if (code > 100) {
			// Any 18x other than 180 is shown as session progress.
			callState = code == 180 ? CallState._180_RINGING : CallState._183_SESSION_PROGRESS;
			service.updateCallStatus(service.getSipString(DialerService.call_progressing));
			// An audio line means early media from the peer; without one, playRBTFlag is set.
			// Either way, receiving resumes.
			if (body(m).contains(M_EQUAL_AUDIO_SPACE_STR)) {
				setMedia(body(m));
				playRBTFlag = false;
			} else {
				playRBTFlag = true;
			}
			iMediaDataRecv.resumeMedia();
		} else {
			callState = CallState._100_TRYING;
		}
	}

	private void connected(Dialog c) {
		c.state = CONNECTED;
		c.startTime = System.currentTimeMillis();
		cle.callStarted = true;
		callState = CallState._200_OK;
		playRBTFlag = false;
		service.updateCallStatus(service.getSipString(DialerService.connected));
		// Media starts only when the peer's audio address is known; otherwise it stays paused.
		if (mediaAddress != null) {
			iMediaDataSend.updateMediaAddress();
			iMediaDataSend.resumeMedia();
			iMediaDataSend.startCallDurationDisplay();
			iMediaDataRecv.resumeMedia();
		}
		if (callType == 1) service.callConnected(videoCodecType);
	}

	/** Ends the current call here; status is the reason shown when the far end ended it. */
	private synchronized void endCall(String status) {
		Dialog c = call;
		if (c == null) return;
		call = null;
		endedCall = c;
		callState = CallState.IDLE;
		playRBTFlag = false;
		videoSocket.disconnect();
		iMediaDataSend.stopCallDurationDisplay();
		iMediaDataSend.pause();
		iMediaDataRecv.pause();
		service.stopRinging(false);
		if (status != null) service.updateCallStatus(status);
		service.closeOutgoingCallDialogue();
		service.finishCallActivity();
		// The duration is in whole seconds: 65,400 ms after connecting gives 65.
		if (c.state == CONNECTED) {
			cle.duration = (System.currentTimeMillis() - c.startTime) / 1000;
		} else if (c.incoming && status != null) {
			cle.type = CallLogEntry.CallLogType.MISSED;
			CustomNotification.getNotificationInstance(service).showMissdedCallNotiication(c.peer);
		}
		service.createCallLogDetails(cle);
	}

	private synchronized Dialog callFor(String cid) {
		// Checks the current call first, then the last ended one; any other Call-ID gives null.
		if (call != null && cid.equals(call.callId)) return call;
		return endedCall != null && cid.equals(endedCall.callId) ? endedCall : null;
	}

	/** Takes the remote media address, DTMF payload type and video codec from an SDP. */
	private void setMedia(String sdp) {
		// Each part is kept when the SDP lacks it: no audio line leaves mediaAddress as it was,
		// and no known codec leaves videoCodecType unchanged.
		InetSocketAddress a = sdpAddress(sdp, M_EQUAL_AUDIO_SPACE_STR);
		if (a != null) mediaAddress = a;
		InetSocketAddress v = sdpAddress(sdp, M_EQUAL_VIDEO_SPACE_STR);
		// the video packetizer and receiver use videoSocket connected to the peer's video address
		if (v != null) try {
			videoSocket.connect(v);
		} catch (IOException e) {
			Log.w(TAG, "video address: " + e);
		}
		dtmfPayloadType = sdp.contains(DTMF_PAYLOAD_TYPE_STR) ? 96 : 101;
		// Lower-cased for the codec search, which tests H264, then H263-1998, then H263.
		sdp = sdp.toLowerCase();
		if (sdp.contains(H264_BITRATE_STR)) videoCodecType = CodecParameters.CODEC_ID_H264;
		else if (sdp.contains(H263_1998_BITRATE_STR)) videoCodecType = CodecParameters.CODEC_ID_H263_1998;
		else if (sdp.contains(H263_BITRATE_STR)) videoCodecType = CodecParameters.CODEC_ID_H263;
	}

	/** An offer lists every video codec; an answer the one that was offered. */
	private String sdp(int port, boolean video, boolean answer) {
		// Audio always offers G729 (payload 18, annex B) and telephone-event 96 for DTMF events
		// 0-15.
		String s = sdpHead() + M_EQUAL_AUDIO_SPACE_STR + port + " RTP/AVP 18 96\r\na=rtpmap:18 G729/8000\r\na=fmtp:18 annexb=yes\r\n"
				+ DTMF_PAYLOAD_TYPE_STR + "\r\na=fmtp:96 0-15\r\na=sendrecv\r\n";
		// Each codec string starts with its two-digit payload type (97, 98 or 34), which
		// substring(0, 2) takes for the answer's m= line.
		String codec = videoCodecType == CodecParameters.CODEC_ID_H264 ? "97 " + H264_BITRATE_STR : videoCodecType == CodecParameters.CODEC_ID_H263_1998 ? "98 " + H263_1998_BITRATE_STR : "34 " + H263_BITRATE_STR;
		if (video && answer) s += M_EQUAL_VIDEO_SPACE_STR + videoSocket.getLocalPort() + " RTP/AVP " + codec.substring(0, 2) + "\r\na=rtpmap:" + codec + "\r\n";
		else if (video) s += M_EQUAL_VIDEO_SPACE_STR + videoSocket.getLocalPort() + " RTP/AVP 97 98 34\r\na=rtpmap:97 " + H264_BITRATE_STR
				+ "\r\na=rtpmap:98 " + H263_1998_BITRATE_STR + "\r\na=rtpmap:34 " + H263_BITRATE_STR + "\r\n";
		return s;
	}

	private String sdpHead() {
		// The session id and version both hold the current time in seconds.
		long id = System.currentTimeMillis() / 1000;
		return "v=0\r\no=" + getUserName() + " " + id + " " + id + " IN IP4 " + localIp + "\r\ns=" + userAgent + "\r\n"
				+ C_EQUAL_IN_SPACE_IP4_SPACE_STR + localIp + "\r\nt=0 0\r\n";
	}

	/* ------------------------------------------------------------ file transfer */

	public void sendInviteMessage(ByteArray to, FileSDPDescriptor file, String callId) {
		Dialog d = new Dialog();
		d.callId = callId;
		d.peer = to.toString();
		d.localTag = newTag();
		d.path = file.getFilePath();
		// The MSRP port is picked at random from 30000 to 30999.
		d.localPort = 30000 + random.nextInt(1000);
		d.state = CALLING;
		// Stored before sending, so process() finds the dialog by Call-ID when the response
		// arrives.
		fileCalls.put(callId, d);
		// The sendonly offer carries the file's name, type, size and MD5 hash, and a 1024 chunk
		// size.
		String sdp = sdpHead() + M_EQUAL_MESSAGE_SPACE_STR + d.localPort + " TCP/MSRP *\r\na=sendonly\r\n"
				+ "a=file-selector:name:\"" + file.getFileName() + "\" type:" + file.getFileType() + " size:" + file.getFileSize()
				+ " hash:md5:" + file.getHashKey() + "\r\na=file-disposition:attachment\r\na=chunk-size:1024\r\na=zipped:false\r\n";
		sendInvite(d, InCallRetransmissionThread.State.INVITE_FT, sdp);
	}

	public void sendByeMessageFT(String callId) {
		// Removing first means a second call for the same Call-ID sends nothing.
		Dialog d = fileCalls.remove(callId);
		if (d != null)
			sendSignal(toByteArray(request(BYE_STR, d.peer, d.callId, d.peer, d.localTag, d.peerTag, ++d.cseq, newBranch(), null, null, null)));
	}

	private void onFileInviteResponse(Dialog d, int code, String m) {
		// The ACK follows the same rule as for calls: a new branch after a 2xx, the INVITE's
		// branch after an error.
		if (code >= 200) {
			d.peerTag = tagOf(header(m, TO_COLON_STR));
			sendSignal(toByteArray(request(ACK_STR, d.peer, d.callId, d.peer, d.localTag, d.peerTag, d.cseq,
					code < 300 ? newBranch() : d.branch, null, null, null)));
		}
		// Retransmission stops on any response, provisional ones included.
		icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE_FT);
		if (code >= 300) {
			fileCalls.remove(d.callId);
			// An error drops the dialog and passes the code, peer, status text and Call-ID to the
			// sender.
			fileSender.onFileSendingFailedForErrorMessage(code, d.peer, m.substring(SIP2_0_SPACE_STR.length(), m.indexOf('\r')), d.callId);
		} else if (code >= 200 && d.state != CONNECTED) {
			d.state = CONNECTED;
			// On the first 2xx, sending starts to the address in the answer's c= and m=message
			// lines.
			fileSender.startFileSending(d.localPort, sdpAddress(body(m), M_EQUAL_MESSAGE_SPACE_STR), d.path, d.peer, d.callId);
		}
	}

	private void onIncomingFileInvite(String m, String cid) {
		// A repeated INVITE reuses the stored dialog, so it gets the same 200 and the same port.
		Dialog d = fileCalls.get(cid);
		if (d == null) {
			d = new Dialog();
			d.callId = cid;
			d.peer = uriUser(header(m, FROM_COLON_STR));
			d.peerTag = tagOf(header(m, FROM_COLON_STR));
			d.localTag = newTag();
			d.incoming = true;
			d.localPort = 30000 + random.nextInt(1000);
			d.lastResponse = response(m, 200, "OK", d.localTag, null, "application/sdp",
					sdpHead() + M_EQUAL_MESSAGE_SPACE_STR + d.localPort + " TCP/MSRP *\r\na=recvonly\r\n");
			fileCalls.put(cid, d);
		}
		sendSignal(toByteArray(d.lastResponse));
		// The receiver starts once per Call-ID, however often the INVITE arrives.
		if (!fileReceiver.hasCallIDInMap(cid)) {
			FileSDPDescriptor desc = new FileSDPDescriptor(new ByteArray(body(m)));
			fileReceiver.startFileReceiving(desc, d.localPort, sdpAddress(body(m), M_EQUAL_MESSAGE_SPACE_STR), d.peer, cid);
		}
	}

	/* ------------------------------------------------------------ receiving */

	private void receive() {
		// 8192 bytes per datagram; the socket cuts longer ones.
		byte[] buffer = new byte[8192];
		DatagramPacket p = new DatagramPacket(buffer, buffer.length);
		// The socket is read through a local variable, so this thread keeps reading only its own
		// socket and stops when that socket closes, even after a later start() opens a new one.
		DatagramSocket socket = sipSocket;
		while (running && !socket.isClosed()) {
			try {
				p.setData(buffer);
				socket.receive(p);
				// Datagrams under 12 bytes, such as the 4-byte CRLFCRLF ping, are dropped.
				if (p.getLength() < 12) continue;
				ByteArray raw = new ByteArray(p.getLength());
				System.arraycopy(p.getData(), 0, raw.arr, 0, p.getLength());
				raw.length = p.getLength();
				// An exception in one datagram is logged and the loop goes on.
				process(raw.toString(), raw);
			} catch (Exception e) {
				if (running) Log.e(TAG, "receive: ", e);
			}
		}
	}

	private void process(String m, ByteArray raw) {
		String cid = header(m, CALLID_COLON_STR);
		// Every message needs a Call-ID and a CSeq of the form "number method"; without them
		// parseInt throws and receive() drops the datagram.
		String[] cseq = header(m, CSEQ_COLON_STR).trim().split(" ");
		int cseqNo = Integer.parseInt(cseq[0]);
		if (m.startsWith(SIP2_0_SPACE_STR)) {
			// The status code comes from characters 8 to 10, so "SIP/2.0 200 OK" gives 200.
			int code = Integer.parseInt(m.substring(8, 11));
			String method = cseq[1];
			Log.i(TAG, "got " + code + " for " + method + " " + cid);
			// Any challenge is stored, whatever the method, so later requests answer it;
			// nonceCount restarts at 0.
			if (code == 401 || code == 407) {
				String ch = header(m, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
				proxyAuth = code == 407;
				realm = param(ch, REALM_STR);
				nonce = param(ch, NONCE_STR);
				opaque = param(ch, OPAQUE_STR);
				qop = param(ch, QOP_STR);
				nonceCount = 0;
				// REGISTER is resent up to twice; the third challenge goes on to
				// onRegisterResponse().
				if (method.equals(REGISTER_STR) && authTries++ < 2) {
					registration(regExpires);
					return;
				}
			}
			Dialog d;
			// The order matters: the rate- and sms- prefixes are tested before the INVITE checks,
			// and file dialogs before calls.
			if (method.equals(REGISTER_STR)) onRegisterResponse(code, m);
			else if (method.equals(PUBLISH_STR)) {
				if (code >= 200 && code < 300) {
					publishFlag = true;
					// A new etag replaces the old one; an error drops it, so the next PUBLISH
					// starts a new publication.
					etag = header(m, SIP_ETAG_COLON_STR).trim();
				} else if (code >= 300) etag = null;
			} else if (cid.startsWith("rate-")) {
				if (code >= 200) {
					String rate = value(m, X_ITELSWITCHPLUS_RATE_STR);
					if (rate == null) rate = body(m).trim();
					// The rate comes from the rate header, else from the body; an error or an
					// empty rate shows the undefined text.
					service.processRateTalkTime(code < 300 && rate.length() > 0 ? rate : service.getString(R.string.undefined));
				}
			} else if (cid.startsWith("sms-")) onSmsResponse(cid, code);
			else if (method.equals(INVITE_STR) && (d = fileCalls.get(cid)) != null && !d.incoming) onFileInviteResponse(d, code, m);
			else if (method.equals(INVITE_STR) && (d = callFor(cid)) != null && !d.incoming) onInviteResponse(d, code, m);
			else if ((method.equals(BYE_STR) || method.equals(CANCEL_STR)) && code >= 200)
				icr.onSuccessfulResponse(InCallRetransmissionThread.State.DISCONNECT);
			else if (method.equals(MESSAGE_STR) || (method.equals(SUBSCRIBE_STR) && !cid.startsWith("presence-")) || method.equals(UPDATE_STR)) {
				// The IM loop gets 100, 2xx and errors; challenges and other 1xx are dropped.
				// Every code of 300 and above maps to IM_404_NOT_FOUND.
				if (code == 401 || code == 407 || (code > 100 && code < 200)) return;
				imp.PushFromRecvThread(raw, tagOf(header(m, TO_COLON_STR)), cseqNo, 0, code == 100 ? MessageType.IM_100_TRYING
						: code < 300 ? MessageType.IM_200_OK_RECV : MessageType.IM_404_NOT_FOUND, null);
			}
			return;
		}
		// For requests, the method is the first word of the request line.
		String method = m.substring(0, m.indexOf(' '));
		Log.i(TAG, "got " + method + " " + cid);
		// "Event: Group Chat" anywhere in the message marks a group request.
		boolean group = m.contains(EVENT_COLON_GROUP_CHAT_STR);
		Dialog d = fileCalls.get(cid);
		if (method.equals(MESSAGE_STR)) {
			// Kept so the IM loop can build the 200 later; nothing is answered here.
			imRequests.put(cid, m);
			imp.PushFromRecvThread(raw, tagOf(header(m, TO_COLON_STR)), cseqNo, 0, MessageType.IM_RECEIVE, null);
		} else if (group && method.equals(SUBSCRIBE_STR)) {
			imRequests.put(cid, m);
			imp.PushFromRecvThread(raw, tagOf(header(m, TO_COLON_STR)), cseqNo, 0, MessageType.IM_GROUP_SUBSCRIBE_RECV,
					m.contains(X_MEMBER_STATUS_ZERO_STR) ? MessageStatus.IM_GROUP_LEAVE : MessageStatus.IM_GROUP_CREATE);
		} else if (group && (method.equals(UPDATE_STR) || method.equals(NOTIFY_STR))) {
			imRequests.put(cid, m);
			imp.PushFromRecvThread(raw, tagOf(header(m, TO_COLON_STR)), cseqNo, 0, MessageType.IM_GROUP_UPDATE_RECV,
					m.contains(X_MEMBER_STATUS_ZERO_STR) ? MessageStatus.IM_GROUP_UPDATE_REMOVE
							: m.contains(X_MEMBER_STATUS_ONE_STR) ? MessageStatus.IM_GROUP_UPDATE_ADD : MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE);
		} else if (method.equals(ACK_STR)) {
			// An ACK for the current call ends the ACCEPT retransmission, and one for the ended
			// call ends the DISCONNECT one. An ACK for a file dialog is ignored; any other ACK
			// goes to the IM loop.
			Dialog c = callFor(cid);
			if (c != null) {
				icr.onSuccessfulResponse(c == call ? InCallRetransmissionThread.State.ACCEPT : InCallRetransmissionThread.State.DISCONNECT);
			} else if (d == null) {
				imRequests.remove(cid);
				imp.PushFromRecvThread(raw, tagOf(header(m, TO_COLON_STR)), cseqNo, 0, MessageType.IM_ACK_RECV, null);
			}
		} else if (method.equals(INVITE_STR)) {
			// An INVITE with an m=message line is a file transfer; any other is a call.
			if (body(m).contains(M_EQUAL_MESSAGE_SPACE_STR)) onIncomingFileInvite(m, cid);
			else onIncomingInvite(m, cid);
		} else {
			// Every other request (NOTIFY, BYE, CANCEL, OPTIONS and so on) gets a 200 at once,
			// before it is handled.
			sendSignal(toByteArray(response(m, 200, "OK", newTag(), null, null, null)));
			Dialog c = call;
			if (method.equals(NOTIFY_STR)) {
				onNotify(m);
			} else if (method.equals(BYE_STR) && d != null) {
				fileCalls.remove(cid);
				if (d.incoming) fileReceiver.stopFileReceivingForBye(d.peer, cid);
				else fileSender.stopFileSendingForBye(d.peer, cid);
			} else if (c != null && cid.equals(c.callId) && (method.equals(BYE_STR) || method.equals(CANCEL_STR) && c.state == RINGING)) {
				if (method.equals(CANCEL_STR))
					sendSignal(toByteArray(response(c.request, 487, "Request Terminated", c.localTag, null, null, null)));
				endCall(service.getString(R.string.call_end));
			}
		}
	}

	/* ------------------------------------------------------------ message text */

	private String request(String method, String toUser, String callId, String to, String fromTag, String toTag, int cseq,
						   String branch, String extra, String type, String body) {
		// The request URI is sip:user@switch:port, or sip:switch:port when toUser is null as for
		// REGISTER; toUser "1234" gives "sip:1234@<switch>:<port>".
		String uri = "sip:" + (toUser == null ? "" : toUser + "@") + switchHost + ":" + switchPort;
		String me = getUserName();
		// From always names this user at the switch with fromTag. To names the given user (this
		// user when null) and gets ;tag= only when toTag is given.
		StringBuilder b = new StringBuilder(method).append(' ').append(uri).append(' ').append(SIP2_0_STR).append("\r\n")
				.append(VIA_COLON_STR).append(" SIP/2.0/UDP ").append(localIp).append(':').append(localPort).append(';').append(BRANCH_STR).append(branch).append(";rport\r\n")
				.append(MAX_FORWARDS_COLON_STR).append(" 70\r\n")
				.append(FROM_COLON_STR).append(SPACE_LESS_SIP_COLON_STR).append(me).append(AT_STR).append(switchHost).append(">;").append(TAG_EQUAL_STR).append(fromTag).append("\r\n")
				.append(TO_COLON_LESS_SIP_COLON_STR).append(to == null ? me : to).append(AT_STR).append(switchHost).append(GREATER_STR)
				.append(toTag == null ? "" : ";" + TAG_EQUAL_STR + toTag).append("\r\n")
				.append(CALLID_COLON_SPACE_STR).append(callId).append("\r\n")
				.append(CSEQ_COLON_STR).append(' ').append(cseq).append(' ').append(method).append("\r\n");
		if (nonce != null && !method.equals(ACK_STR) && !method.equals(CANCEL_STR)) b.append(authorization(method, uri));
		return finish(b, extra, type, body);
	}

	/** A response to a received request: its Via, From, To (given toTag), Call-ID and CSeq lines. */
	private String response(String req, int code, String reason, String toTag, String extra, String type, String body) {
		StringBuilder b = new StringBuilder(SIP2_0_SPACE_STR).append(code).append(' ').append(reason).append("\r\n");
		// Copies the request's Via, From, To, Call-ID, CSeq and Record-Route lines in their order,
		// matching names in any case; other headers are dropped.
		for (String line : headers(req)) {
			if (startsWith(line, TO_COLON_STR)) {
				// toTag is added only when the request's To has no tag yet, so a reply inside a
				// dialog keeps the existing tag.
				b.append(line).append(toTag != null && !line.contains(TAG_EQUAL_STR) ? ";" + TAG_EQUAL_STR + toTag : "").append("\r\n");
			} else if (startsWith(line, VIA_COLON_STR) || startsWith(line, FROM_COLON_STR) || startsWith(line, CALLID_COLON_STR)
					|| startsWith(line, CSEQ_COLON_STR) || startsWith(line, "Record-Route:")) {
				b.append(line).append("\r\n");
			}
		}
		return finish(b, extra, type, body);
	}

	private String finish(StringBuilder b, String extra, String type, String body) {
		// Contact gives this user at localIp:localPort. The extra headers and Content-Type follow,
		// then Content-Length and the blank line.
		b.append(CONTACT_COLON_STR).append(SPACE_LESS_SIP_COLON_STR).append(getUserName()).append(AT_STR).append(localIp).append(COLON_STR)
				.append(localPort).append(GREATER_STR).append("\r\nUser-Agent: ").append(userAgent).append("\r\n");
		if (extra != null) b.append(extra);
		if (type != null) b.append(CONTENT_TYPE_COLON_STR).append(type).append("\r\n");
		if (body == null) body = "";
		// Content-Length is the body's length as ByteArray counts it; a null body gives 0 and no
		// body text.
		return b.append("Content-Length: ").append(new ByteArray(body).length).append("\r\n\r\n").append(body).toString();
	}

	private String authorization(String method, String uri) {
		String pass = pref.getString("password", "");
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), with the same uri as the
		// request line.
		String ha1 = md5(getUserName() + ":" + realm + ":" + pass), ha2 = md5(method + ":" + uri), response;
		StringBuilder b = new StringBuilder(proxyAuth ? "Proxy-Authorization" : "Authorization").append(": Digest username=\"")
				.append(getUserName()).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"")
				.append(uri).append("\", algorithm=MD5");
		if (qop != null) {
			// With qop, nc counts the requests under this nonce in eight hex digits (00000001,
			// then 00000002), and cnonce is a random int in hex. The response hashes
			// HA1:nonce:nc:cnonce:auth:HA2.
			String nc = String.format("%08x", ++nonceCount), cnonce = Integer.toHexString(random.nextInt());
			response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			b.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		} else {
			// Without qop, the response hashes HA1:nonce:HA2.
			response = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		// opaque is echoed only when the challenge had one.
		if (opaque != null) b.append(", opaque=\"").append(opaque).append('"');
		return b.append(", response=\"").append(response).append("\"\r\n").toString();
	}

	private static String md5(String s) {
		ByteArray out = new ByteArray(32);
		MD5.hash(out, new ByteArray(s));
		return out.toString();
	}

	private String newTag() {
		// Masking the sign bit keeps the int non-negative, so the tag is up to eight hex digits
		// with no minus sign.
		return Integer.toHexString(random.nextInt() & 0x7fffffff);
	}

	private String newBranch() {
		// Starts with the z9hG4bK cookie, then 21584, three digits and a number from 0 to 99999;
		// "517" and 4203 give "z9hG4bK215845174203".
		ByteArray b = new ByteArray("z9hG4bK21584");
		add3RandomDigit(b);
		return b.append(random.nextInt(100000)).toString();
	}

	private static ByteArray toByteArray(String s) {
		return new ByteArray(s);
	}

	private static String ipString(int ip) {
		return ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
	}

	private static String[] headers(String m) {
		// Only the part before the first blank line, or the whole message when there is none.
		int end = m.indexOf("\r\n\r\n");
		return (end < 0 ? m : m.substring(0, end)).split("\r\n");
	}

	private static boolean startsWith(String line, String name) {
		// A prefix test that ignores case, so header names match in any case.
		return line.regionMatches(true, 0, name, 0, name.length());
	}

	/** The value of the first header line named name (name ends in ':'), any case; "" when absent. */
	private static String header(String m, String name) {
		for (String line : headers(m))
			if (startsWith(line, name)) return line.substring(name.length()).trim();
		return "";
	}

	/** The text after key up to the end of its line, or null when key is absent. */
	private static String value(String m, String key) {
		// Finds the first match anywhere, body included: key "Rate=" in "X: Rate=0.05\r\n" gives
		// "0.05".
		int i = m.indexOf(key);
		if (i < 0) return null;
		i += key.length();
		int j = i;
		while (j < m.length() && m.charAt(j) != '\r' && m.charAt(j) != '\n') j++;
		return m.substring(i, j);
	}

	private static String firstToken(String v) {
		// Splits on ';', ',' and space, so "12.50;Currency=USD" gives "12.50".
		return v.trim().split("[;, ]")[0];
	}

	private static String body(String m) {
		int i = m.indexOf("\r\n\r\n");
		// Everything after the first blank line, or "" when there is none.
		return i < 0 ? "" : m.substring(i + 4);
	}

	private static String between(String s, String start, String end) {
		int i = s.indexOf(start), j;
		// The end marker is searched only after the start marker; either one missing gives "".
		if (i < 0 || (j = s.indexOf(end, i + start.length())) < 0) return "";
		return s.substring(i + start.length(), j).trim();
	}

	/** The user part of a "<sip:user@host>" header value. */
	private static String uriUser(String v) {
		int i = v.indexOf("sip:");
		if (i < 0) return "";
		// Stops at '@', '>', ';' or ':', so "<sip:1234@host>;tag=ab" gives "1234".
		int j = i += 4;
		while (j < v.length() && "@>;:".indexOf(v.charAt(j)) < 0) j++;
		return v.substring(i, j);
	}

	private static String tagOf(String v) {
		// "<sip:1234@host>;tag=ab12;x" gives "ab12"; with no tag the result is null, not "".
		int i = v.indexOf(TAG_EQUAL_STR);
		if (i < 0) return null;
		return v.substring(i + TAG_EQUAL_STR.length()).split("[;>]")[0].trim();
	}

	/** A digest parameter, quoted or not. */
	private static String param(String v, String key) {
		int i = v.indexOf(key);
		if (i < 0) return null;
		i += key.length();
		// The character right after key decides: a quote takes the text up to the next quote, as
		// in nonce="abc" giving abc, and otherwise the value runs to the next comma. Only the
		// first occurrence of key is used.
		if (i < v.length() && v.charAt(i) == '"') return v.substring(i + 1, v.indexOf('"', i + 1));
		return v.substring(i).split(",")[0].trim();
	}

	private static InetSocketAddress sdpAddress(String sdp, String media) {
		// The IP comes from the c=IN IP4 line and the port is the first word after the media
		// prefix, so "m=audio 4000 RTP/AVP 18" gives 4000. The result is null when either line is
		// missing or the port does not parse.
		String ip = value(sdp, C_EQUAL_IN_SPACE_IP4_SPACE_STR), port = value(sdp, media);
		if (ip == null || port == null) return null;
		try {
			return new InetSocketAddress(ip.trim(), Integer.parseInt(port.trim().split(" ")[0]));
		} catch (Exception e) {
			return null;
		}
	}
}
