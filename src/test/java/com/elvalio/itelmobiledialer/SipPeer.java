package com.elvalio.itelmobiledialer;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The other side of a call, chat or presence in the tests: a scripted SIP user agent over plain
 * UDP that registers with the switch stand-in, sends raw requests, waits for messages that match,
 * answers them, and sends and receives RTP on its own media socket.
 */
public class SipPeer implements Closeable {
    public final String user, pass;
    public final DatagramSocket sip, rtp;
    /** Where requests and replies go: the switch (or the app, when the peer plays the switch). */
    public InetSocketAddress server;
    /** SIP messages and RTP packets received and not yet taken by an await. */
    public final List<Msg> inbox = new ArrayList<>();
    public final List<DatagramPacket> media = new ArrayList<>();
    private int cseq = 1;
    private volatile boolean open = true;

    /** A SIP message as text: start line, headers, body. */
    public static class Msg {
        public final String text, first, body;
        public final InetSocketAddress src;

        public Msg(String text, InetSocketAddress src) {
            this.text = text;
            this.src = src;
            int end = text.indexOf("\r\n\r\n");
            first = text.substring(0, text.indexOf("\r\n"));
            body = end < 0 ? "" : text.substring(end + 4);
        }

        public boolean isResponse() {
            return first.startsWith("SIP/2.0 ");
        }

        public int code() {
            return isResponse() ? Integer.parseInt(first.split(" ")[1]) : 0;
        }

        /** The request's method, or the CSeq method of a response. */
        public String method() {
            return isResponse() ? get("CSeq").replaceAll("^\\d+\\s*", "") : first.substring(0, first.indexOf(' '));
        }

        /** The first header of that name (case ignored), or "". */
        public String get(String name) {
            Matcher m = Pattern.compile("(?im)^" + Pattern.quote(name) + "\\s*:\\s*(.*?)\\s*$").matcher(head());
            return m.find() ? m.group(1) : "";
        }

        /** Every header of that name, as whole lines. */
        public String lines(String name) {
            StringBuilder b = new StringBuilder();
            for (String l : head().split("\r\n"))
                if (l.toLowerCase().startsWith(name.toLowerCase() + ":"))
                    b.append(l).append("\r\n");
            return b.toString();
        }

        private String head() {
            return text.substring(0, text.length() - body.length());
        }

        /** The media address in an SDP body (c= address, first m= port). */
        public InetSocketAddress mediaAddress() {
            Matcher c = Pattern.compile("c=IN IP4 (\\S+)").matcher(body), m = Pattern.compile("m=\\w+ (\\d+)").matcher(body);
            return c.find() && m.find() ? new InetSocketAddress(c.group(1), Integer.parseInt(m.group(1))) : null;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public SipPeer(String user, String pass, int switchPort) throws Exception {
        this.user = user;
        this.pass = pass;
        server = new InetSocketAddress("127.0.0.1", switchPort);
        sip = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        reader(sip, true).start();
        reader(rtp, false).start();
    }

    private Thread reader(DatagramSocket s, boolean signalling) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            while (open) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    synchronized (this) {
                        if (signalling) {
                            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                            if (text.startsWith("SIP/2.0 ") || text.matches("(?s)^[A-Z]+ \\S+ SIP/2\\.0\r\n.*"))
                                inbox.add(new Msg(text, (InetSocketAddress) p.getSocketAddress()));
                        } else {
                            media.add(new DatagramPacket(Arrays.copyOf(p.getData(), p.getLength()), p.getLength(), p.getSocketAddress()));
                        }
                        notifyAll();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }, "sip-peer-" + user);
        t.setDaemon(true);
        return t;
    }

    /** Takes the first SIP message that matches, waiting up to the time given (0: a look only); null if none came. */
    public Msg await(Predicate<Msg> match, long millis) throws InterruptedException {
        return take(inbox, match, millis);
    }

    /** Takes the first RTP packet that matches (given its bytes). */
    public byte[] awaitRtp(Predicate<byte[]> match, long millis) throws InterruptedException {
        DatagramPacket p = take(media, x -> match.test(x.getData()), millis);
        return p == null ? null : p.getData();
    }

    private synchronized <T> T take(List<T> list, Predicate<T> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (int i = 0; i < list.size(); i++)
                if (match.test(list.get(i)))
                    return list.remove(i);
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            wait(left);
        }
    }

    public static Predicate<Msg> request(String method) {
        return m -> !m.isResponse() && m.method().equals(method);
    }

    public static Predicate<Msg> response(String method, String callId) {
        return m -> m.isResponse() && m.method().equals(method) && m.get("Call-ID").equals(callId);
    }

    /** Sends raw SIP text (CRLF line ends; Content-Length is added when missing). */
    public void send(String text) throws Exception {
        int end = text.indexOf("\r\n\r\n");
        if (!text.contains("\r\nContent-Length:"))
            text = text.substring(0, end + 2) + "Content-Length: " + (text.length() - end - 4) + "\r\n" + text.substring(end + 2);
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        sip.send(new DatagramPacket(b, b.length, server));
    }

    /** Builds and sends a request to a user through the switch; returns its text. */
    public String request(String method, String to, String callId, String headers, String body) throws Exception {
        String host = "127.0.0.1:" + sip.getLocalPort();
        String text = method + " sip:" + to + "@" + hp(server) + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:" + user + "@" + hp(server) + ">;tag=" + user.hashCode() + "\r\n"
                + "To: <sip:" + to + "@" + hp(server) + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + (cseq++) + " " + method + "\r\n"
                + "Contact: <sip:" + user + "@" + host + ">\r\n"
                + headers + "\r\n" + body;
        send(text);
        return text;
    }

    /** Answers a request: its Via, From, To (with a tag), Call-ID and CSeq, plus the headers and body given. */
    public void reply(Msg req, int code, String reason, String headers, String body) throws Exception {
        String to = req.get("To");
        if (code > 100 && !to.contains("tag="))
            to += ";tag=" + user.hashCode();
        send("SIP/2.0 " + code + " " + reason + "\r\n" + req.lines("Via") + "From: " + req.get("From") + "\r\nTo: " + to
                + "\r\nCall-ID: " + req.get("Call-ID") + "\r\nCSeq: " + req.get("CSeq") + "\r\n"
                + "Contact: <sip:" + user + "@127.0.0.1:" + sip.getLocalPort() + ">\r\n" + headers + "\r\n" + body);
    }

    /**
     * A request in the dialog that a message opened (ACK, BYE, CANCEL...): weCalled tells whether
     * this peer sent the INVITE (From and To are kept) or got it (they are swapped).
     */
    public void inDialog(String method, Msg dialog, boolean weCalled) throws Exception {
        String from = weCalled ? dialog.get("From") : dialog.get("To"), to = weCalled ? dialog.get("To") : dialog.get("From");
        if (!weCalled && !from.contains("tag="))
            from += ";tag=" + user.hashCode();
        String n = method.equals("ACK") ? dialog.get("CSeq").split(" ")[0] : String.valueOf(cseq++ + 100);
        Matcher target = Pattern.compile("sip:([^@;>]+)").matcher(to);
        target.find();
        send(method + " sip:" + target.group(1) + "@" + hp(server) + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort()
                + ";branch=z9hG4bK" + System.nanoTime() + "\r\nMax-Forwards: 70\r\nFrom: " + from + "\r\nTo: " + to
                + "\r\nCall-ID: " + dialog.get("Call-ID") + "\r\nCSeq: " + n + " " + method + "\r\n\r\n");
    }

    /** REGISTER with the digest answer to the switch's challenge; true on 200. */
    public boolean register() throws Exception {
        String id = "reg" + System.nanoTime();
        request("REGISTER", user, id, "Expires: 60\r\n", "");
        Msg challenge = await(response("REGISTER", id), 3000);
        if (challenge == null || challenge.code() != 401)
            return challenge != null && challenge.code() == 200;
        String auth = challenge.get("WWW-Authenticate");
        String realm = param(auth, "realm"), nonce = param(auth, "nonce"), uri = "sip:" + hp(server);
        String ha1 = md5(user + ":" + realm + ":" + pass), ha2 = md5("REGISTER:" + uri);
        String response = md5(ha1 + ":" + nonce + ":00000001:peer:auth:" + ha2);
        request("REGISTER", user, id, "Expires: 60\r\nAuthorization: Digest username=\"" + user + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response
                + "\", qop=auth, nc=00000001, cnonce=\"peer\"\r\n", "");
        Msg ok = await(response("REGISTER", id), 3000);
        return ok != null && ok.code() == 200;
    }

    /** An audio SDP offering G.729 and telephone events with the given payload type, on the media socket. */
    public String sdp(int dtmfType) {
        return "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP 18 " + dtmfType + "\r\na=rtpmap:18 G729/8000\r\n"
                + "a=rtpmap:" + dtmfType + " telephone-event/8000\r\n";
    }

    /** Sends an RTP packet with the payload type, sequence number and payload given. */
    public void sendRtp(InetSocketAddress to, int type, int seq, byte[] payload) throws Exception {
        byte[] b = new byte[12 + payload.length];
        b[0] = (byte) 0x80;
        b[1] = (byte) type;
        b[2] = (byte) (seq >> 8);
        b[3] = (byte) seq;
        System.arraycopy(payload, 0, b, 12, payload.length);
        rtp.send(new DatagramPacket(b, b.length, to));
    }

    public static String param(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    public static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
            b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    private static String hp(InetSocketAddress a) {
        return a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    @Override
    public void close() {
        open = false;
        sip.close();
        rtp.close();
    }
}
