/*
 * Stand-in for the operator's SIP switch (the softswitch the dialer registers with and which
 * relays its calls, chat, presence, group chat, SMS and file transfers). No such server is
 * served here, so this is a small working replacement on loopback UDP, plain JDK:
 * - REGISTER with digest auth (401 challenge, 403 on a wrong answer) and the balance header;
 * - accounts, balances and rates are those of the account web service's store (AccountStore, same
 *   JVM): the switch reads the balance and rates there and charges calls and SMS to it;
 * - calls between two registered users: INVITE/ACK/BYE/CANCEL/INFO/UPDATE relayed, the SDP
 *   c=/m= lines rewritten to relay ports, RTP (and file-transfer UDP) forwarded with latching;
 * - IVR, voice mail and support extensions answered by the switch itself with an echo;
 * - MESSAGE relay (100 from the switch, the callee's 200/404 relayed, ACK sent to the callee);
 * - PUBLISH/SUBSCRIBE/NOTIFY presence; group chat (SUBSCRIBE with "Event: Group Chat");
 * - rate queries ("X-iTelSwitchPlus: Rate=<digits>") and SMS acceptance on its own port.
 * Start: java -cp target/classes standin.sip.Switch [key=value ...] [file.properties ...]
 * (keys in DEFAULTS below; system properties "switch.<key>" override too).
 */
package standin.sip;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.web.AccountStore;
import standin.web.AccountStore.Account;
import standin.web.AccountStore.Rate;

/**
 * Runs one daemon thread that owns a selector over every UDP channel: the SIP port, the SMS port
 * and a relay port per media leg, and it dispatches each datagram to media forwarding or to
 * signal() by the channel's attachment. Registrations, calls, transactions, the answer cache,
 * subscriptions and groups live in plain maps that this loop thread reads and changes, while
 * balances and rates come from the shared AccountStore, which is locked where balances are set
 * here. Each answer is cached under Call-ID, CSeq and source, so a retransmitted request only gets
 * the same reply again. Requests the switch sends are kept as transactions that timers() resends
 * with growing delays until an answer comes, and times out after about 32 s. start() must run
 * before port(), smsPort() or any traffic, since it opens the selector and channels and fixes the
 * switch's own address.
 */
public class Switch implements Runnable {

    /** Defaults; accounts are user:SIP password:balance (the balance for an account new to the store). */
    static final String DEFAULTS = "bind=127.0.0.1\nport=5060\nrealm=switch.dialer.example\n"
            + "currency=USD\nsms.rate=0.05\nivr=5000\nvoicemail=5001\nsupport=5002\n"
            + "accounts=8801700000000:PASSWORD_PLACEHOLDER:10.00,8801700000001:peer1:10.00,8801700000002:peer2:10.00\n"
            + "log=true\n";

    static final java.nio.charset.Charset RAW = StandardCharsets.ISO_8859_1;

    final Properties conf = new Properties();
    final AccountStore store = AccountStore.get();
    final Set<String> extensions = new LinkedHashSet<>();
    final Map<String, Binding> bindings = new HashMap<>();
    final Map<String, Call> calls = new HashMap<>();
    final Map<String, Txn> txns = new LinkedHashMap<>();
    final Map<String, Cached> cache = new HashMap<>();
    final Set<String> nonces = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>());
    final Map<String, String> presence = new HashMap<>(), pictures = new HashMap<>();
    final Map<String, Sub> subs = new LinkedHashMap<>();
    final Map<String, Group> groups = new HashMap<>();
    /** What the SMS gateway was handed: {from, to, text}. */
    public final List<String[]> sentSms = Collections.synchronizedList(new ArrayList<String[]>());

    final Random rnd = new Random();
    String realm, currency, host, me, opaque;
    boolean log;
    Selector selector;
    DatagramChannel sip, sms;
    Thread thread;
    volatile boolean running;
    long now, lastSweep, seq;

    static final class Binding { InetSocketAddress addr; long until; }
    static final class Cached { byte[] b; long t; }
    static final class Sub { String watcher, target, named, callId, to; int cseq; long until; }
    static final class Group { String id, name, creator; final Set<String> members = new LinkedHashSet<>(); }

    /** One UDP relay port; packets it gets go out through the other leg's port to that leg's peer. */
    static final class Leg {
        DatagramChannel ch; int port; InetSocketAddress peer; Leg other; boolean echo;
    }

    static final class Call {
        String id, caller, callee; InetSocketAddress a, b; Msg invite;
        final List<Leg[]> media = new ArrayList<>();
        boolean local, confirmed, rated; long start, created;
    }

    /** A request the switch sent (forwarded or its own), kept for retransmission and its answer. */
    static final class Txn {
        String key; InetSocketAddress to; byte[] out; Msg fwd, origin; Call call; boolean fromA;
        int sends; long next, created; boolean answered, done;
    }

    public Switch(Properties p) {
        try {
            conf.load(new StringReader(DEFAULTS));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        conf.putAll(p);
        for (String k : System.getProperties().stringPropertyNames())
            if (k.startsWith("switch.")) conf.setProperty(k.substring(7), System.getProperty(k));
        for (String a : conf.getProperty("accounts").split(",")) {
            String[] f = a.trim().split(":");
            if (f.length >= 2) account(f[0], f[1], f.length > 2 ? Double.parseDouble(f[2]) : 10.0);
        }
        for (String k : new String[] {"ivr", "voicemail", "support"})
            if (conf.getProperty(k, "").length() > 0) extensions.add(conf.getProperty(k));
        realm = conf.getProperty("realm");
        currency = conf.getProperty("currency");
        log = Boolean.parseBoolean(conf.getProperty("log"));
        opaque = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
    }

    /** Gives the store's account its SIP password; an account new to the store starts with the balance (tests add theirs). */
    public void account(String user, String pass, double balance) {
        synchronized (store) {
            Account a = store.accounts.get(user);
            if (a == null) a = store.addAccount(user, null, BigDecimal.valueOf(balance).setScale(2));
            a.password = pass;
        }
    }

    public int port() {
        return sip.socket().getLocalPort();
    }

    public int smsPort() {
        return sms.socket().getLocalPort();
    }

    public Switch start() throws IOException {
        String bind = conf.getProperty("bind");
        int port = Integer.parseInt(conf.getProperty("port"));
        int smsPort = Integer.parseInt(conf.getProperty("sms.port", port == 0 ? "0" : String.valueOf(port + 1)));
        host = conf.getProperty("host", bind.equals("0.0.0.0") ? "127.0.0.1" : bind);
        selector = Selector.open();
        sip = channel(new InetSocketAddress(bind, port), "sip");
        sms = channel(new InetSocketAddress(bind, smsPort), "sms");
        me = host + ":" + port();
        running = true;
        thread = new Thread(this, "sip-switch");
        thread.setDaemon(true);
        thread.start();
        log("switch on " + me + ", SMS on " + host + ":" + smsPort());
        return this;
    }

    DatagramChannel channel(InetSocketAddress at, Object attachment) throws IOException {
        DatagramChannel ch = DatagramChannel.open(StandardProtocolFamily.INET);
        ch.bind(at);
        ch.configureBlocking(false);
        ch.register(selector, SelectionKey.OP_READ, attachment);
        return ch;
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        for (String a : args) {
            int e = a.indexOf('=');
            if (e > 0) {
                p.setProperty(a.substring(0, e), a.substring(e + 1));
            } else {
                try (Reader r = new FileReader(a)) {
                    p.load(r);
                }
            }
        }
        new Switch(p).start().thread.join();
    }

    // ---------------------------------------------------------------- loop

    @Override
    public void run() {
        ByteBuffer buf = ByteBuffer.allocate(65536);
        while (running) {
            try {
                selector.select(100);
                now = System.currentTimeMillis();
                for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
                    SelectionKey k = it.next();
                    it.remove();
                    if (!k.isValid()) continue;
                    DatagramChannel ch = (DatagramChannel) k.channel();
                    buf.clear();
                    InetSocketAddress src = (InetSocketAddress) ch.receive(buf);
                    if (src == null) continue;
                    buf.flip();
                    byte[] d = new byte[buf.remaining()];
                    buf.get(d);
                    try {
                        if (k.attachment() instanceof Leg) media((Leg) k.attachment(), d, src);
                        else signal(d, src, ch);
                    } catch (Exception e) {
                        log("error on datagram from " + src + ": " + e);
                        if (log) e.printStackTrace();
                    }
                }
                timers();
            } catch (Exception e) {
                if (running) log("loop: " + e);
            }
        }
    }

    void media(Leg l, byte[] d, InetSocketAddress src) throws IOException {
        l.peer = src;
        if (l.echo) l.ch.send(ByteBuffer.wrap(d), src);
        else if (l.other.peer != null) l.other.ch.send(ByteBuffer.wrap(d), l.other.peer);
    }

    void signal(byte[] d, InetSocketAddress src, DatagramChannel ch) {
        Msg m = Msg.parse(d, src, ch);
        if (m == null) return; // keep-alives and other non-SIP datagrams
        log("<- " + m.first + " from " + hp(src));
        if (m.response()) {
            response(m);
            return;
        }
        String method = m.method();
        Cached c = method.equals("ACK") || method.equals("REGISTER") ? null : cache.get(key(m));
        if (c != null) { // a retransmission: repeat the last answer, if there is one yet
            if (c.b != null) out(c.b, src, ch);
            return;
        }
        if (ch == sms) {
            sms(m);
            return;
        }
        String x = m.get("X-iTelSwitchPlus");
        if (x != null && x.startsWith("Rate=") && !method.equals("ACK")) {
            rate(m, x.substring(5).trim());
            return;
        }
        if (!method.equals("ACK") && val(m, "Event").toLowerCase(Locale.US).contains("group chat")) {
            group(m);
            return;
        }
        switch (method) {
            case "REGISTER": register(m); break;
            case "INVITE": invite(m); break;
            case "ACK": ack(m); break;
            case "CANCEL": cancel(m); break;
            case "MESSAGE": message(m); break;
            case "PUBLISH": publish(m); break;
            case "SUBSCRIBE": subscribe(m); break;
            default: inDialog(m);
        }
    }

    // ---------------------------------------------------------------- registration, rate, SMS

    void register(Msg m) {
        Map<String, String> p = params(m.get("Authorization") != null ? m.get("Authorization") : m.get("Proxy-Authorization"));
        Account a = store.accounts.get(String.valueOf(p.get("username")));
        if (p.isEmpty() || !nonces.contains(p.get("nonce"))) {
            String nonce = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + Long.toHexString(now);
            nonces.add(nonce);
            if (nonces.size() > 1000) nonces.remove(nonces.iterator().next());
            answer(m, resp(m, 401, "Unauthorized").add("WWW-Authenticate", "Digest realm=\"" + realm + "\", nonce=\""
                    + nonce + "\", opaque=\"" + opaque + "\", algorithm=MD5, qop=\"auth\""));
            return;
        }
        if (a == null || a.password == null || !digestOk(p, a, "REGISTER")) {
            answer(m, resp(m, 403, "Forbidden"));
            return;
        }
        int exp = expires(m, 60);
        Binding old = bindings.get(a.user);
        if (exp == 0) {
            bindings.remove(a.user);
        } else {
            Binding b = new Binding();
            b.addr = m.src;
            b.until = now + exp * 1000L + 5000;
            bindings.put(a.user, b);
        }
        String pic = m.get("X-iTelSwitchPlusProfilePicture");
        if (pic != null) pictures.put(a.user, pic);
        Msg r = resp(m, 200, "OK").add("Contact", "<sip:" + a.user + "@" + hp(m.src) + ">;expires=" + exp)
                .add("Expires", String.valueOf(exp)).add(balanceHeader(a));
        if (pictures.containsKey(a.user)) r.add("X-iTelSwitchPlusProfilePicture", pictures.get(a.user));
        answer(m, r);
        if ((old == null) != (exp == 0) || old != null && !old.addr.equals(m.src)) presenceChanged(a.user);
    }

    boolean digestOk(Map<String, String> p, Account a, String method) {
        String ha1 = md5(a.user + ":" + realm + ":" + a.password), ha2 = md5(method + ":" + p.get("uri"));
        String want = p.containsKey("qop")
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return want.equalsIgnoreCase(p.get("response"));
    }

    String balanceHeader(Account a) {
        return "iTelSwitchPlus: Total-Limit=" + String.format(Locale.US, "%.2f", a.balance) + ";Currency=" + currency;
    }

    void rate(Msg m, String digits) {
        Rate r = store.rateFor(digits.length() > 0 ? digits : target(m));
        if (r == null) {
            answer(m, resp(m, 404, "Not Found"));
            return;
        }
        String v = r.perMinute.toPlainString();
        Msg ok = resp(m, 200, "OK").add("X-iTelSwitchPlus", "Rate=" + v).add("Content-Type", "text/plain");
        ok.body = v.getBytes(RAW);
        answer(m, ok);
    }

    void sms(Msg m) {
        if (m.method().equals("ACK")) return;
        if (!m.method().equals("MESSAGE")) {
            answer(m, resp(m, 405, "Method Not Allowed"));
            return;
        }
        String from = userOf(m.get("From")), to = target(m);
        Account a = store.accounts.get(from);
        BigDecimal price = new BigDecimal(conf.getProperty("sms.rate"));
        if (a == null || !bindings.containsKey(from)) {
            answer(m, resp(m, 403, "Forbidden"));
        } else if (a.balance.compareTo(price) < 0) {
            answer(m, resp(m, 402, "Payment Required"));
        } else {
            synchronized (store) {
                a.balance = a.balance.subtract(price);
            }
            String text = new String(m.body, StandardCharsets.UTF_8);
            sentSms.add(new String[] {from, to, text});
            log("SMS gateway: " + from + " -> " + to + ": " + text);
            answer(m, resp(m, 200, "OK").add(balanceHeader(a)));
        }
    }

    // ---------------------------------------------------------------- calls

    void invite(Msg m) {
        String id = m.get("Call-ID");
        if (calls.containsKey(id)) { // re-INVITE inside a call
            inDialog(m);
            return;
        }
        String caller = userOf(m.get("From")), callee = target(m);
        if (!bindings.containsKey(caller)) {
            answer(m, resp(m, 403, "Forbidden"));
            return;
        }
        answer(m, resp(m, 100, "Trying"));
        Call c = new Call();
        c.id = id;
        c.caller = caller;
        c.callee = callee;
        c.a = m.src;
        c.invite = m;
        c.created = now;
        if (extensions.contains(callee)) { // IVR, voice mail, support: the switch answers, echoing the media
            c.local = c.confirmed = true;
            c.start = now;
            calls.put(id, c);
            answer(m, resp(m, 180, "Ringing"));
            Msg ok = resp(m, 200, "OK").add("Contact", "<sip:" + callee + "@" + me + ">")
                    .add("Content-Type", "application/sdp");
            ok.body = sdp(m.body, c, true);
            answer(m, ok);
            return;
        }
        Binding b = bindings.get(callee);
        if (b == null) {
            answer(m, store.accounts.containsKey(callee) ? resp(m, 480, "Temporarily Unavailable") : resp(m, 404, "Not Found"));
            return;
        }
        c.rated = !isFile(m) && store.rateFor(callee) != null;
        if (c.rated && store.accounts.get(caller).balance.signum() <= 0) {
            answer(m, resp(m, 402, "Payment Required"));
            return;
        }
        c.b = b.addr;
        calls.put(id, c);
        send(m.copy(), callee, b.addr, c, true, m);
    }

    static boolean isFile(Msg m) {
        return new String(m.body, RAW).contains("m=message");
    }

    void ack(Msg m) {
        Call c = calls.get(m.get("Call-ID"));
        // ACKs of chat messages, of the switch's own answers and of failed calls end here
        if (c == null || c.local || !c.confirmed) return;
        boolean fromA = fromA(c, m);
        send(m.copy(), fromA ? c.callee : c.caller, fromA ? c.b : c.a, c, fromA, null);
    }

    void cancel(Msg m) {
        answer(m, resp(m, 200, "OK"));
        Call c = calls.get(m.get("Call-ID"));
        if (c == null || c.confirmed) return;
        answer(c.invite, resp(c.invite, 487, "Request Terminated"));
        Txn t = txns.get(c.id + "|INVITE|" + c.b);
        if (t != null) { // CANCEL towards the callee, on the INVITE's branch
            Msg x = new Msg();
            x.first = "CANCEL " + t.fwd.first.split(" ")[1] + " SIP/2.0";
            x.add("Via", t.fwd.get("Via")).add("Max-Forwards", "70").add("From", t.fwd.get("From"))
                    .add("To", t.fwd.get("To")).add("Call-ID", c.id).add("CSeq", cseqNum(t.fwd) + " CANCEL");
            track(x, t.to, null, false, null);
        }
        endCall(c);
    }

    /** BYE, INFO, UPDATE, NOTIFY, re-INVITE: go to the other leg of the call. */
    void inDialog(Msg m) {
        Call c = calls.get(m.get("Call-ID"));
        boolean bye = m.method().equals("BYE");
        if (c == null || c.local) {
            answer(m, bye || c != null ? resp(m, 200, "OK") : resp(m, 481, "Call/Transaction Does Not Exist"));
            if (bye && c != null) endCall(c);
            return;
        }
        boolean fromA = fromA(c, m);
        if (bye) answer(m, resp(m, 200, "OK"));
        else answer(m, null); // answered when the other leg answers
        if (bye) endCall(c); // charged before the other leg hears of the hang-up
        send(m.copy(), fromA ? c.callee : c.caller, fromA ? c.b : c.a, c, fromA, bye ? null : m);
    }

    boolean fromA(Call c, Msg m) {
        return m.src.equals(c.a) || !m.src.equals(c.b) && c.caller.equals(userOf(m.get("From")));
    }

    void endCall(Call c) {
        if (calls.remove(c.id) == null) return;
        if (c.confirmed && c.rated) { // charged once, on the call record that *UTTLASTCALL answers
            AccountStore.Call r = store.recordCall(c.caller, c.callee, (int) ((now - c.start + 999) / 1000));
            log("call " + c.caller + " -> " + c.callee + " " + r.seconds + " s, cost " + r.amount);
        }
        for (Leg[] p : c.media)
            for (Leg l : p) {
                try {
                    l.ch.close();
                } catch (IOException ignored) {
                }
            }
    }

    /**
     * Rewrites the SDP that came from one leg for the other one: the address becomes the switch's,
     * each m= port the relay port of the receiving side. The sender's media address is taken from
     * its SDP port at its signalling IP (file-transfer ports are only latched: those sockets are
     * not the ones in the SDP).
     */
    byte[] sdp(byte[] body, Call c, boolean fromA) {
        String[] ls = new String(body, RAW).split("\r?\n");
        InetSocketAddress sig = fromA ? c.a : c.b;
        StringBuilder out = new StringBuilder();
        int i = -1;
        for (String l : ls) {
            if (l.startsWith("m=")) {
                String[] f = l.split(" ", 3);
                Leg[] p = pair(c, ++i);
                Leg in = p[fromA ? 0 : 1], adv = p[fromA ? 1 : 0];
                int port = Integer.parseInt(f[1].split("/")[0]);
                if (in.peer == null && port > 0 && !f[0].equals("m=message"))
                    in.peer = new InetSocketAddress(sig.getAddress(), port);
                l = f[0] + " " + adv.port + (f.length > 2 ? " " + f[2] : "");
            } else if (l.startsWith("c=IN IP4 ")) {
                l = "c=IN IP4 " + host;
            } else if (l.startsWith("o=") && l.contains(" IP4 ")) {
                l = l.substring(0, l.lastIndexOf(" IP4 ") + 5) + host;
            }
            out.append(l).append("\r\n");
        }
        return out.toString().getBytes(RAW);
    }

    Leg[] pair(Call c, int i) {
        while (c.media.size() <= i) {
            Leg a = leg(), b = c.local ? a : leg();
            a.other = b;
            b.other = a;
            a.echo = c.local;
            c.media.add(new Leg[] {a, b});
        }
        return c.media.get(i);
    }

    Leg leg() {
        Leg l = new Leg();
        try {
            l.ch = channel(new InetSocketAddress(conf.getProperty("bind"), 0), l);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        l.port = l.ch.socket().getLocalPort();
        return l;
    }

    // ---------------------------------------------------------------- chat

    void message(Msg m) {
        String from = userOf(m.get("From"));
        if (!bindings.containsKey(from)) {
            answer(m, resp(m, 403, "Forbidden"));
            return;
        }
        String gid = m.get("X-GroupID");
        if (gid != null && gid.length() > 0) {
            Group g = groups.get(gid);
            if (g == null || !g.members.contains(from)) {
                answer(m, resp(m, 404, "Not Found"));
                return;
            }
            answer(m, resp(m, 100, "Trying"));
            answer(m, resp(m, 200, "OK").add("X-GroupID", gid));
            for (String u : g.members) {
                Binding b = bindings.get(u);
                if (u.equals(from) || b == null) continue;
                Msg f = m.copy();
                f.set("To", "<sip:" + u + "@" + host + ">");
                send(f, u, b.addr, null, true, null);
            }
            return;
        }
        String to = target(m);
        Binding b = bindings.get(to);
        if (b == null) {
            answer(m, resp(m, 404, "Not Found"));
            return;
        }
        answer(m, resp(m, 100, "Trying"));
        send(m.copy(), to, b.addr, null, true, m);
    }

    // ---------------------------------------------------------------- presence

    void publish(Msg m) {
        String u = userOf(m.get("From"));
        if (!bindings.containsKey(u)) {
            answer(m, resp(m, 403, "Forbidden"));
            return;
        }
        int exp = expires(m, 3600);
        String old = presence.get(u);
        if (exp == 0) presence.remove(u);
        else if (m.body.length > 0) presence.put(u, new String(m.body, RAW));
        String pic = m.get("X-iTelSwitchPlusProfilePicture");
        boolean picChanged = pic != null && !pic.equals(pictures.put(u, pic));
        String doc = presence.get(u);
        answer(m, resp(m, 200, "OK").add("SIP-ETag", Integer.toHexString(doc == null ? 0 : doc.hashCode()))
                .add("Expires", String.valueOf(exp)));
        if (picChanged || (doc == null ? old != null : !doc.equals(old))) presenceChanged(u);
    }

    void subscribe(Msg m) {
        String w = userOf(m.get("From")), t = target(m), named = named(m);
        if (!bindings.containsKey(w) || !store.accounts.containsKey(t)) {
            answer(m, resp(m, bindings.containsKey(w) ? 404 : 403, bindings.containsKey(w) ? "Not Found" : "Forbidden"));
            return;
        }
        int exp = expires(m, 3600);
        if (exp == 0) {
            subs.remove(w + ">" + named);
            answer(m, resp(m, 200, "OK").add("Expires", "0"));
            return;
        }
        Sub s = subs.get(w + ">" + named);
        if (s == null || !s.callId.equals(m.get("Call-ID"))) {
            s = new Sub();
            s.watcher = w;
            s.target = t;
            s.named = named;
            s.callId = m.get("Call-ID");
            s.to = m.get("From");
            subs.put(w + ">" + named, s);
        }
        s.until = now + exp * 1000L;
        answer(m, resp(m, 200, "OK").add("Expires", String.valueOf(exp)));
        notify(s);
    }

    void presenceChanged(String user) {
        for (Sub s : subs.values())
            if (s.target.equals(user)) notify(s);
    }

    void notify(Sub s) {
        Binding b = bindings.get(s.watcher);
        if (b == null) return;
        Msg n = new Msg();
        n.first = "NOTIFY x SIP/2.0";
        n.add("From", "<sip:" + s.named + "@" + host + ">;tag=" + localTag(s.callId)).add("To", s.to)
                .add("Call-ID", s.callId).add("CSeq", ++s.cseq + " NOTIFY").add("Contact", "")
                .add("Event", "presence")
                .add("Subscription-State", "active;expires=" + Math.max(0, (s.until - now) / 1000))
                .add("Content-Type", "application/pidf+xml");
        if (pictures.containsKey(s.target)) n.add("X-iTelSwitchPlusProfilePicture", pictures.get(s.target));
        n.body = pidf(s.target).getBytes(RAW);
        send(n, s.watcher, b.addr, null, true, null);
    }

    /** The user's own published document while registered; otherwise open/closed from registration. */
    String pidf(String u) {
        boolean on = bindings.containsKey(u);
        if (on && presence.containsKey(u)) return presence.get(u);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\" entity=\"sip:"
                + u + "@" + host + "\">\r\n<tuple id=\"" + u + "\">\r\n<status>\r\n<basic>" + (on ? "open" : "closed")
                + "</basic>\r\n<im:im>" + (on ? "available" : "closed") + "</im:im>\r\n</status>\r\n"
                + "<contact priority=\"1\">sip:" + u + "@" + host + "</contact>\r\n<note></note>\r\n</tuple>\r\n</presence>\r\n";
    }

    // ---------------------------------------------------------------- group chat

    /**
     * SUBSCRIBE with "Event: Group Chat". No or an unknown X-GroupID: create (members from
     * X-Members, name from Subject). Known group: X-Member-Status 1 adds and 0 removes the
     * X-Members (removing oneself is leaving); without it, new names in X-Members are added, a new
     * Subject renames, and anything else is a query. The 200 always carries the group.
     */
    void group(Msg m) {
        String u = userOf(m.get("From"));
        if (!bindings.containsKey(u)) {
            answer(m, resp(m, 403, "Forbidden"));
            return;
        }
        String gid = val(m, "X-GroupID"), subject = val(m, "Subject"), status = val(m, "X-Member-Status");
        Set<String> list = new LinkedHashSet<>();
        for (String x : val(m, "X-Members").split("[;,]"))
            if (x.trim().length() > 0) list.add(bare(x.trim()));
        Group g = groups.get(gid);
        if (g == null) {
            g = new Group();
            g.id = gid.length() > 0 ? gid : now + "" + (++seq) + u;
            g.name = subject.length() > 0 ? subject : "Group";
            g.creator = u;
            g.members.add(u);
            g.members.addAll(list);
            groups.put(g.id, g);
            answer(m, groupReply(m, g, u));
            for (String x : g.members)
                if (!x.equals(u)) groupRequest("SUBSCRIBE", g, u, x, others(g, x), "1");
            return;
        }
        if (!g.members.contains(u)) {
            answer(m, resp(m, 403, "Forbidden"));
            return;
        }
        Set<String> changed = new LinkedHashSet<>(list);
        if (status.equals("0")) {
            changed.retainAll(g.members);
            g.members.removeAll(changed);
            answer(m, groupReply(m, g, u));
            for (String x : changed)
                if (!x.equals(u)) groupRequest("SUBSCRIBE", g, u, x, others(g, x), "0");
            for (String x : g.members)
                if (!x.equals(u)) groupRequest("NOTIFY", g, u, x, String.join(";", changed), "0");
            if (g.members.isEmpty()) groups.remove(g.id);
            return;
        }
        changed.removeAll(g.members);
        if (!changed.isEmpty()) {
            Set<String> before = new LinkedHashSet<>(g.members);
            g.members.addAll(changed);
            answer(m, groupReply(m, g, u));
            for (String x : changed) groupRequest("SUBSCRIBE", g, u, x, others(g, x), "1");
            for (String x : before)
                if (!x.equals(u)) groupRequest("NOTIFY", g, u, x, String.join(";", changed), "1");
        } else if (subject.length() > 0 && !subject.equals(g.name)) {
            g.name = subject;
            answer(m, groupReply(m, g, u));
            for (String x : g.members)
                if (!x.equals(u)) groupRequest("NOTIFY", g, u, x, null, null);
        } else {
            answer(m, groupReply(m, g, u));
        }
    }

    static String others(Group g, String u) {
        List<String> l = new ArrayList<>(g.members);
        l.remove(u);
        return String.join(";", l);
    }

    Msg groupReply(Msg m, Group g, String u) {
        return resp(m, 200, "OK").add("Event", "Group Chat").add("X-GroupID", g.id).add("Subject", g.name)
                .add("X-Members", others(g, u)).add("X-GroupCreator", g.creator);
    }

    /** SUBSCRIBE: the receiver joined (status 1) or was removed (0); NOTIFY: the group changed. */
    void groupRequest(String method, Group g, String actor, String to, String members, String status) {
        Binding b = bindings.get(to);
        if (b == null) return;
        Msg x = new Msg();
        x.first = method + " x SIP/2.0";
        String id = now + "" + (++seq) + "g" + to;
        x.add("From", "<sip:" + actor + "@" + host + ">;tag=" + localTag(id)).add("To", "<sip:" + to + "@" + host + ">")
                .add("Call-ID", id).add("CSeq", "1 " + method).add("Contact", "").add("Event", "Group Chat")
                .add("X-GroupID", g.id).add("Subject", g.name);
        if (members != null) x.add("X-Members", members);
        x.add("X-GroupCreator", g.creator);
        if (status != null) x.add("X-Member-Status", status);
        send(x, to, b.addr, null, true, null);
    }

    // ---------------------------------------------------------------- transactions

    /**
     * Sends a request to a user: request URI, Via and Contact become the switch's, SDP is
     * rewritten for a call. Kept for retransmission until answered (ACK is sent once).
     */
    void send(Msg f, String user, InetSocketAddress to, Call c, boolean fromA, Msg origin) {
        f.first = f.method() + " sip:" + user + "@" + hp(to) + " SIP/2.0";
        for (String h : new String[] {"Via", "Route", "Record-Route", "Authorization", "Proxy-Authorization"}) f.remove(h);
        f.h.add(0, new String[] {"Via", "SIP/2.0/UDP " + me + ";branch=z9hG4bK" + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE)});
        if (f.get("Max-Forwards") == null) f.h.add(1, new String[] {"Max-Forwards", "70"});
        if (f.get("Contact") != null) f.set("Contact", "<sip:" + userOf(f.get("From")) + "@" + me + ">");
        if (c != null && isSdp(f)) f.body = sdp(f.body, c, fromA);
        if (f.method().equals("ACK")) out(f.bytes(), to, sip);
        else track(f, to, c, fromA, origin);
    }

    void track(Msg f, InetSocketAddress to, Call c, boolean fromA, Msg origin) {
        Txn t = new Txn();
        t.key = f.get("Call-ID") + "|" + f.method() + "|" + to;
        t.to = to;
        t.fwd = f;
        t.out = f.bytes();
        t.call = c;
        t.fromA = fromA;
        t.origin = origin;
        t.created = now;
        txns.put(t.key, t);
        transmit(t);
    }

    void transmit(Txn t) {
        out(t.out, t.to, sip);
        t.next = now + Math.min(500L << t.sends++, 4000L);
    }

    void response(Msg m) {
        String id = m.get("Call-ID"), method = cseqMethod(m);
        Txn t = txns.get(id + "|" + method + "|" + m.src);
        if (t == null) // a peer may write its CSeq differently: fall back to Call-ID and source
            for (Txn x : txns.values())
                if (x.key.startsWith(id + "|") && x.to.equals(m.src)) t = x;
        if (t == null) return;
        method = t.fwd.method();
        int code = m.code();
        t.answered = true;
        if (method.equals("INVITE")) {
            Call c = calls.get(id);
            if (code == 100) return;
            if (code >= 300 || c == null && code >= 200) ack(m, t);
            if (c == null) {
                if (code >= 200 && code < 300) { // answered after a CANCEL: hang up
                    Msg x = new Msg();
                    x.first = "BYE " + t.fwd.first.split(" ")[1] + " SIP/2.0";
                    x.add("From", m.get("From")).add("To", m.get("To")).add("Call-ID", id).add("CSeq", (cseqNum(m) + 1) + " BYE");
                    send(x, t.fwd.first.split("[:@]")[1], t.to, null, true, null);
                }
                return;
            }
            if (code >= 200 && code < 300 && !c.confirmed) {
                c.confirmed = true;
                c.start = now;
            }
            relay(m, t);
            if (code >= 300) endCall(c);
            return;
        }
        if (code < 200) return;
        if (method.equals("MESSAGE")) ack(m, t); // the callee repeats its 200 until this ACK
        if (!t.done && t.origin != null) relay(m, t);
        t.done = true;
    }

    /** A response from the far leg goes back to the one that sent the request, with its own Vias. */
    void relay(Msg m, Txn t) {
        Msg r = m.copy();
        r.remove("Via");
        r.h.addAll(0, t.origin.all("Via"));
        if (r.get("Contact") != null) r.set("Contact", "<sip:" + userOf(r.get("To")) + "@" + me + ">");
        if (t.call != null && isSdp(r)) r.body = sdp(r.body, t.call, !t.fromA);
        answer(t.origin, r);
    }

    void ack(Msg resp, Txn t) {
        Msg a = new Msg();
        a.first = "ACK " + t.fwd.first.split(" ")[1] + " SIP/2.0";
        a.add("Via", t.fwd.get("Via")).add("Max-Forwards", "70").add("From", resp.get("From")).add("To", resp.get("To"))
                .add("Call-ID", resp.get("Call-ID")).add("CSeq", cseqNum(resp) + " ACK");
        out(a.bytes(), t.to, sip);
    }

    void timers() {
        for (Txn t : new ArrayList<>(txns.values())) {
            if (!t.answered && t.sends < 7 && now >= t.next) {
                transmit(t);
            } else if (!t.answered && now - t.created > 32000) {
                txns.remove(t.key);
                if (t.origin != null) answer(t.origin, resp(t.origin, 408, "Request Timeout"));
                if (t.call != null && t.fwd.method().equals("INVITE")) endCall(t.call);
            } else if (now - t.created > 64000) {
                txns.remove(t.key);
            }
        }
        if (now - lastSweep < 1000) return;
        lastSweep = now;
        cache.values().removeIf(c -> now - c.t > 64000);
        for (Call c : new ArrayList<>(calls.values()))
            if (!c.confirmed && now - c.created > 180000) endCall(c);
        subs.values().removeIf(s -> s.until < now);
        for (String u : new ArrayList<>(bindings.keySet()))
            if (bindings.get(u).until < now) {
                bindings.remove(u);
                log("registration of " + u + " expired");
                presenceChanged(u);
            }
    }

    // ---------------------------------------------------------------- helpers

    Msg resp(Msg req, int code, String reason) {
        Msg r = new Msg();
        r.first = "SIP/2.0 " + code + " " + reason;
        for (String[] x : req.h)
            if (x[0].equals("Via") || x[0].equals("From") || x[0].equals("To") || x[0].equals("Call-ID") || x[0].equals("CSeq"))
                r.h.add(x.clone());
        String to = r.get("To");
        if (code > 100 && to != null && param(to, "tag") == null) r.set("To", to + ";tag=" + localTag(req.get("Call-ID")));
        return r;
    }

    /** Sends an answer to the request's sender and keeps it for the request's retransmissions. */
    void answer(Msg req, Msg r) {
        Cached c = new Cached();
        c.b = r == null ? null : r.bytes();
        c.t = now;
        if (r != null) out(c.b, req.src, req.ch);
        if (!req.method().equals("ACK")) cache.put(key(req), c);
    }

    void out(byte[] b, InetSocketAddress to, DatagramChannel ch) {
        try {
            ch.send(ByteBuffer.wrap(b), to);
        } catch (IOException e) {
            log("cannot send to " + to + ": " + e);
        }
        if (log) log("-> " + new String(b, 0, Math.max(0, new String(b, RAW).indexOf('\r')), RAW) + " to " + hp(to));
    }

    static String key(Msg m) {
        return m.get("Call-ID") + "|" + m.get("CSeq") + "|" + m.src;
    }

    /** The user of the request URI, or of To when the URI names no user, as the request names it. */
    static String named(Msg m) {
        String uri = m.first.split(" ")[1];
        return userOf(uri.contains("@") ? uri : m.get("To"));
    }

    /** The account a request is for: the user it names, without "+". */
    static String target(Msg m) {
        return bare(named(m));
    }

    static String bare(String u) {
        return u.startsWith("+") ? u.substring(1) : u;
    }

    static String userOf(String v) {
        if (v == null) return "";
        int s = v.indexOf("sip:");
        s = s < 0 ? 0 : s + 4;
        int e = s;
        while (e < v.length() && "@;>: ".indexOf(v.charAt(e)) < 0) e++;
        return v.substring(s, e);
    }

    static String param(String v, String name) {
        Matcher x = Pattern.compile("[;\\s]" + name + "=([^;>\\s]*)").matcher(v);
        return x.find() ? x.group(1) : null;
    }

    static String val(Msg m, String name) {
        String v = m.get(name);
        return v == null ? "" : v;
    }

    static Map<String, String> params(String auth) {
        Map<String, String> p = new HashMap<>();
        if (auth == null) return p;
        Matcher x = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)").matcher(auth);
        while (x.find()) p.put(x.group(1).toLowerCase(Locale.US), x.group(3) != null ? x.group(3) : x.group(2));
        return p;
    }

    static int expires(Msg m, int def) {
        String e = m.get("Expires");
        if (e == null && m.get("Contact") != null) e = param(m.get("Contact"), "expires");
        try {
            return e == null ? def : Math.min(Integer.parseInt(e.trim()), 3600);
        } catch (NumberFormatException x) {
            return def;
        }
    }

    static String cseqMethod(Msg m) {
        String[] f = val(m, "CSeq").trim().split("\\s+");
        return f.length > 1 ? f[1] : "";
    }

    static long cseqNum(Msg m) {
        try {
            return Long.parseLong(val(m, "CSeq").trim().split("\\s+")[0]);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static boolean isSdp(Msg m) {
        return m.body.length > 0 && (val(m, "Content-Type").contains("sdp") || new String(m.body, RAW).contains("\nm="));
    }

    static String localTag(String id) {
        return Integer.toHexString(String.valueOf(id).hashCode() ^ 0x5eed5);
    }

    static String hp(InetSocketAddress a) {
        return a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void log(String s) {
        if (log) System.out.println("[switch] " + s);
    }

    /** A SIP message: start line, headers in order ("Name: value" on output), body bytes. */
    static final class Msg {
        static final Map<String, String> CANON = new HashMap<>();
        static {
            for (String n : new String[] {"Via", "From", "To", "Call-ID", "CSeq", "Contact", "Content-Type",
                    "Content-Length", "Max-Forwards", "Expires", "Event", "Subject"}) CANON.put(n.toLowerCase(Locale.US), n);
            String[][] compact = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"},
                    {"c", "Content-Type"}, {"l", "Content-Length"}, {"o", "Event"}, {"s", "Subject"}};
            for (String[] c : compact) CANON.put(c[0], c[1]);
        }

        String first;
        final List<String[]> h = new ArrayList<>();
        byte[] body = new byte[0];
        InetSocketAddress src;
        DatagramChannel ch;

        static Msg parse(byte[] d, InetSocketAddress src, DatagramChannel ch) {
            String s = new String(d, RAW);
            int end = s.indexOf("\r\n\r\n"), skip = 4;
            if (end < 0) {
                end = s.indexOf("\n\n");
                skip = 2;
            }
            if (end < 0) {
                end = s.length();
                skip = 0;
            }
            String[] lines = s.substring(0, end).split("\r?\n");
            String first = lines[0].trim();
            if (!first.startsWith("SIP/2.0 ") && !(first.endsWith(" SIP/2.0") && first.split(" ").length == 3)) return null;
            Msg m = new Msg();
            m.first = first;
            m.src = src;
            m.ch = ch;
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i];
                if ((l.startsWith(" ") || l.startsWith("\t")) && !m.h.isEmpty()) {
                    String[] last = m.h.get(m.h.size() - 1);
                    last[1] += " " + l.trim();
                    continue;
                }
                int c = l.indexOf(':');
                if (c <= 0) continue;
                String n = l.substring(0, c).trim();
                m.h.add(new String[] {CANON.getOrDefault(n.toLowerCase(Locale.US), n), l.substring(c + 1).trim()});
            }
            int start = Math.min(end + skip, d.length), len = d.length - start;
            try {
                if (m.get("Content-Length") != null) len = Math.min(len, Integer.parseInt(m.get("Content-Length")));
            } catch (NumberFormatException ignored) {
            }
            m.body = Arrays.copyOfRange(d, start, start + Math.max(0, len));
            m.remove("Content-Length");
            return m;
        }

        boolean response() {
            return first.startsWith("SIP/2.0 ");
        }

        String method() {
            return response() ? cseqMethod(this) : first.substring(0, first.indexOf(' '));
        }

        int code() {
            return Integer.parseInt(first.split(" ")[1]);
        }

        String get(String n) {
            for (String[] x : h)
                if (x[0].equalsIgnoreCase(n)) return x[1];
            return null;
        }

        List<String[]> all(String n) {
            List<String[]> l = new ArrayList<>();
            for (String[] x : h)
                if (x[0].equalsIgnoreCase(n)) l.add(x.clone());
            return l;
        }

        Msg add(String n, String v) {
            h.add(new String[] {n, v});
            return this;
        }

        /** Adds a whole "Name: value" line. */
        Msg add(String line) {
            int c = line.indexOf(':');
            return add(line.substring(0, c), line.substring(c + 1).trim());
        }

        void set(String n, String v) {
            for (String[] x : h)
                if (x[0].equalsIgnoreCase(n)) {
                    x[1] = v;
                    return;
                }
            add(n, v);
        }

        void remove(String n) {
            h.removeIf(x -> x[0].equalsIgnoreCase(n));
        }

        Msg copy() {
            Msg m = new Msg();
            m.first = first;
            for (String[] x : h) m.h.add(x.clone());
            m.body = body.clone();
            m.src = src;
            m.ch = ch;
            return m;
        }

        byte[] bytes() {
            StringBuilder b = new StringBuilder(first).append("\r\n");
            for (String[] x : h) b.append(x[0]).append(": ").append(x[1]).append("\r\n");
            b.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            byte[] head = b.toString().getBytes(RAW), all = Arrays.copyOf(head, head.length + body.length);
            System.arraycopy(body, 0, all, head.length, body.length);
            return all;
        }
    }
}
