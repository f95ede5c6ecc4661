/*
 * Stand-in for the operator's TCP mobile top-up server (the one topup/Connector, TopUpEngine and
 * CMessage talk to). No such server is served here, so this is a small billing stand-in on
 * loopback TCP, plain JDK, speaking their framing: a message is type u16, total length u16
 * (header included), then attributes (type u16, length u16, value; numbers as two bytes).
 * - country list request (0x010A): login challenge (0x010F); the answer (0x020F) must be
 *   md5(challenge + user + password), else login failed (0x0202); then the country list (0x020A)
 *   with a fresh nonce that later requests prove with md5(nonce + user + password);
 * - operator list (0x010B), amount (0x010C): operators and top-up types of the country, and the
 *   cost of the amount in the system currency, computed from the operator's fee and the rate;
 * - the top-up itself (0x010D) is billing: it always answers failed (unpaid) with its id;
 * - status check (0x010E, a known user, no login needed) answers the stored status of each id;
 *   logout (0x0102) closes.
 * Start: java -cp target/classes standin.topup.TopUpServer [port]; tests call start(port), 0 = free.
 */
package standin.topup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TopUpServer extends standin.TcpStandIn {

    static final int LOGOUT = 0x0102, LOGIN_FAILED = 0x0202, COUNTRIES = 0x010A, OPERATORS = 0x010B,
            AMOUNT = 0x010C, TOPUP = 0x010D, STATUS = 0x010E, CHALLENGE = 0x010F, CHALLENGE_ANSWER = 0x020F;
    static final int USERNAME = 0x0301, PASSWORD = 0x0302, OPERATOR_ID_NAME = 0x0304, MOBILE = 0x0305,
            TOP_UP_AMOUNT = 0x0306, COUNTRY_ID_NAME = 0x0307, CURRENCY = 0x0308, ORG_COST = 0x030A,
            TOPUP_ID = 0x0310, TOPUP_TYPE_ID_NAME = 0x0313, STATUS_ID = 0x0317, STATUS_MESSAGE = 0x031B,
            STATUS_TYPE = 0x031E, COUNTRY_ID = 0x031F, BALANCE_STATUS = 0x0320, OPERATOR_ID = 0x0322,
            SYSTEM_CURRENCY = 0x0324;
    public static final String UNPAID = "Top-up not made: no payment processor is connected";

    /** Countries: id, name, local currency, local units per USD; operators: id, country, name, fee %. */
    static final Object[][] COUNTRIES_TABLE = {{1, "Bangladesh", "BDT", 110.0}, {2, "Guatemala", "GTQ", 7.8}};
    static final Object[][] OPERATORS_TABLE = {{11, 1, "Grameenphone", 3.0}, {12, 1, "Robi", 4.0}, {21, 2, "Tigo", 5.0}};
    static final String[] TYPES = {"Prepaid", "Postpaid"};

    /** Top-ups asked for: id -> status, status type, message, mobile number, amount. */
    public final Map<Integer, String[]> topUps = new ConcurrentHashMap<>();
    final AtomicInteger nextId = new AtomicInteger(1000);

    public TopUpServer(String accountList) {
        super(accountList);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        TopUpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("TopUpServer on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    /** Serves on 127.0.0.1:port (0 = a free port); accounts from "standin.accounts" (user:password,...). */
    public static TopUpServer start(int port) throws IOException {
        TopUpServer s = new TopUpServer(accountList());
        s.listen(port, "topup");
        return s;
    }

    /** One connection: its user, the login challenge and the nonce handed out with the country list. */
    protected void serve(Socket c) {
        String user = null, challenge = null, nonce = null;
        try (Socket s = c) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort(), length = in.readUnsignedShort();
                byte[] body = new byte[Math.max(0, length - 4)];
                in.readFully(body);
                Map<Integer, List<byte[]>> a = attributes(body, 0);
                if (type == COUNTRIES) {
                    user = text(a, USERNAME);
                    challenge = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    out.write(message(CHALLENGE, PASSWORD, challenge));
                } else if (type == CHALLENGE_ANSWER) {
                    if (user == null || !accounts.containsKey(user) || !md5(challenge + user + accounts.get(user)).equals(text(a, PASSWORD))) {
                        out.write(message(LOGIN_FAILED));
                        continue;
                    }
                    nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    List<Object> m = new ArrayList<>(List.of(PASSWORD, nonce));
                    for (Object[] country : COUNTRIES_TABLE)
                        m.addAll(List.of(COUNTRY_ID_NAME, idName((Integer) country[0], (String) country[1])));
                    out.write(message(0x020A, m.toArray()));
                } else if (type == LOGOUT) {
                    return;
                } else if (type == STATUS && accounts.containsKey(text(a, USERNAME))) {
                    List<Object> m = new ArrayList<>();
                    for (byte[] v : a.getOrDefault(TOPUP_ID, List.of())) {
                        String id = new String(v, StandardCharsets.ISO_8859_1);
                        String[] t = id.matches("\\d{1,9}") ? topUps.get(Integer.parseInt(id)) : null;
                        m.addAll(List.of(TOPUP_ID, id, STATUS_ID, t == null ? "0" : t[0], STATUS_TYPE, t == null ? "failed" : t[1],
                                STATUS_MESSAGE, t == null ? "No such top-up" : t[2]));
                    }
                    out.write(message(0x020E, m.toArray()));
                } else if (nonce == null || !user.equals(text(a, USERNAME))
                        || !proof(nonce + user + accounts.get(user)).equals(text(a, PASSWORD))) {
                    out.write(message(LOGIN_FAILED));
                } else if (type == OPERATORS) {
                    Object[] country = country(number(a, COUNTRY_ID));
                    List<Object> m = new ArrayList<>(List.of(CURRENCY, country == null ? "" : country[2]));
                    for (Object[] op : OPERATORS_TABLE)
                        if (country != null && op[1].equals(country[0])) {
                            m.addAll(List.of(OPERATOR_ID_NAME, idName((Integer) op[0], (String) op[2])));
                            for (int i = 0; i < TYPES.length; i++)
                                m.addAll(List.of(TOPUP_TYPE_ID_NAME, idName((Integer) op[0] * 10 + i, TYPES[i])));
                        }
                    out.write(message(0x020B, m.toArray()));
                } else if (type == AMOUNT) {
                    out.write(amount(text(a, TOP_UP_AMOUNT), operator(number(a, OPERATOR_ID))));
                } else if (type == TOPUP) {
                    int id = nextId.incrementAndGet();
                    topUps.put(id, new String[] {"0", "failed", UNPAID, text(a, MOBILE), text(a, TOP_UP_AMOUNT)});
                    out.write(message(0x020D, TOPUP_ID, String.valueOf(id), STATUS_ID, "0", STATUS_TYPE, "failed", STATUS_MESSAGE, UNPAID));
                } else {
                    out.write(message(LOGIN_FAILED));
                }
            }
        } catch (IOException e) {
            // the client logged out or closed the connection
        }
    }

    /** The amount's cost: the operator's fee added, turned into USD at the country's rate. */
    byte[] amount(String amount, Object[] op) {
        double value;
        try {
            value = Double.parseDouble(amount.trim());
        } catch (RuntimeException e) {
            value = -1;
        }
        if (op == null || value <= 0)
            return message(0x020C, BALANCE_STATUS, "-1", STATUS_MESSAGE, op == null ? "Unknown operator" : "Invalid amount");
        Object[] country = country((Integer) op[1]);
        String cost = String.format(Locale.US, "%.2f", value * (1 + (Double) op[3] / 100) / (Double) country[3]);
        return message(0x020C, BALANCE_STATUS, "0", STATUS_MESSAGE, amount + " " + country[2] + " to " + op[2] + " costs " + cost + " USD",
                ORG_COST, cost, TOP_UP_AMOUNT, amount, SYSTEM_CURRENCY, "USD");
    }

    static Object[] country(int id) {
        for (Object[] c : COUNTRIES_TABLE)
            if (c[0].equals(id)) return c;
        return null;
    }

    static Object[] operator(int id) {
        for (Object[] o : OPERATORS_TABLE)
            if (o[0].equals(id)) return o;
        return null;
    }

    static int number(Map<Integer, List<byte[]>> a, int type) {
        byte[] v = a.containsKey(type) ? a.get(type).get(0) : new byte[0];
        return v.length < 2 ? -1 : (v[0] & 0xff) << 8 | v[1] & 0xff;
    }

    static byte[] idName(int id, String name) {
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1), v = new byte[n.length + 2];
        v[0] = (byte) (id >> 8);
        v[1] = (byte) id;
        System.arraycopy(n, 0, v, 2, n.length);
        return v;
    }

    /** The request proof: hex without leading zeros, padded to an even length (as the client makes it). */
    static String proof(String s) {
        String h = md5(s).replaceFirst("^0+", "");
        return h.length() % 2 != 0 ? "0" + h : h;
    }
}
