/*
 * Stand-in for the operator's TCP money-transfer server (the one mobilemoney/MobileMoneyConnector,
 * ConnectionEngine and APIMessages talk to). No such server is served here, so this is a small
 * billing stand-in on loopback TCP, plain JDK, speaking their framing. A request comes XORed
 * behind a random key (key length in its first two bytes, little-endian, the key repeated over
 * the packet); inside is type u16, body length u16, attributes (type u16, length u16, value).
 * Answers go plain, their length field counting the header too (as the client's parsers read it).
 * - login (1154): without a password it hands out a nonce (status "6"); with one it must be
 *   md5(nonce + user + password) of the nonce handed out (else "0" for a stale nonce, or login
 *   failed, 514); both answers carry the country list (0x031F id, 0x031C name);
 * - country list (266 -> 522), service types (1156 -> 1157), amount (1158 -> 1159: the cost from
 *   the service's fee), the last two proven by the same hash;
 * - the transfer itself (1160 -> 1161, recorded with its account, amount and SMS notification
 *   number) is billing: it always answers status "0" (failed, unpaid) with its id; the status
 *   check (270 -> 526) answers the stored status of each id.
 * Start: java -cp target/classes standin.money.MoneyTransferServer [port]; tests call start(port).
 */
package standin.money;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MoneyTransferServer extends standin.TcpStandIn {

    static final int LOGIN = 1154, COUNTRIES = 266, SERVICES = 1156, AMOUNT = 1158, TRANSFER = 1160, STATUS = 270,
            LOGIN_FAILED = 514;
    static final int USERNAME = 0x0301, PASSWORD = 0x0302, NONCE = 0x0481, LOGIN_STATUS = 0x044F, COUNTRY_ID = 0x031F,
            COUNTRY_NAME = 0x031C, SERVICE_TYPE = 0x044C, ACCOUNT_TYPE = 0x0263, ACCOUNT_NUMBER = 0x0305, AMOUNT_ATTR = 0x0306,
            CURRENCY = 0x0308, STATUS_MESSAGE = 0x031B, ORG_COST = 0x030A, STATUS_ID = 0x0317, REQUEST_ID = 0x048D,
            SMS_NUMBER = 0x0327;
    public static final String UNPAID = "Transfer not made: no payment processor is connected";

    /** Countries: id, name, currency; services: name, fee %, account types. */
    static final Object[][] COUNTRIES_TABLE = {{880, "Bangladesh", "BDT"}, {502, "Guatemala", "GTQ"}};
    static final Object[][] SERVICES_TABLE = {{"Mobile wallet", 2.0, new String[] {"Personal", "Agent"}},
            {"Bank deposit", 1.5, new String[] {"Savings", "Current"}}};

    /** Transfers asked for: id -> status, message, account number, amount, SMS notification number. */
    public final Map<String, String[]> transfers = new ConcurrentHashMap<>();
    final AtomicInteger nextId = new AtomicInteger(5000);

    public MoneyTransferServer(String accountList) {
        super(accountList);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        MoneyTransferServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7002);
        System.out.println("MoneyTransferServer on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    /** Serves on 127.0.0.1:port (0 = a free port); accounts from "standin.accounts" (user:password,...). */
    public static MoneyTransferServer start(int port) throws IOException {
        MoneyTransferServer s = new MoneyTransferServer(accountList());
        s.listen(port, "money");
        return s;
    }

    /** One connection; its nonce starts empty, as the client's does. */
    protected void serve(Socket c) {
        String nonce = "";
        try (Socket s = c) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] packet = read(in);
                int type = (packet[0] & 0xff) << 8 | packet[1] & 0xff;
                Map<Integer, List<byte[]>> a = attributes(packet, 4);
                String user = text(a, USERNAME), pass = accounts.get(user);
                boolean proven = pass != null && text(a, NONCE).equals(nonce) && md5(nonce + user + pass).equals(text(a, PASSWORD));
                if (pass == null) {
                    out.write(message(LOGIN_FAILED));
                } else if (type == LOGIN && !a.containsKey(PASSWORD)) {
                    nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                    out.write(message(1155, countries(NONCE, nonce, LOGIN_STATUS, "6")));
                } else if (type == LOGIN && !text(a, NONCE).equals(nonce)) {
                    out.write(message(1155, LOGIN_STATUS, "0"));
                } else if (type == COUNTRIES) {
                    out.write(message(522, countries()));
                } else if (!proven) {
                    out.write(message(LOGIN_FAILED));
                } else if (type == LOGIN) {
                    out.write(message(1155, countries(NONCE, nonce, LOGIN_STATUS, "1")));
                } else if (type == SERVICES) {
                    Object[] country = country(text(a, COUNTRY_ID));
                    List<Object> m = new ArrayList<>(List.of(CURRENCY, country == null ? "" : country[2]));
                    for (Object[] service : country == null ? new Object[0][] : SERVICES_TABLE) {
                        m.addAll(List.of(SERVICE_TYPE, service[0]));
                        for (String accountType : (String[]) service[2])
                            m.addAll(List.of(ACCOUNT_TYPE, accountType));
                    }
                    out.write(message(1157, m.toArray()));
                } else if (type == AMOUNT) {
                    out.write(message(1159, amount(a, nonce)));
                } else if (type == TRANSFER) {
                    String id = String.valueOf(nextId.incrementAndGet());
                    transfers.put(id, new String[] {"0", UNPAID, text(a, ACCOUNT_NUMBER), text(a, AMOUNT_ATTR), text(a, SMS_NUMBER)});
                    out.write(message(1161, REQUEST_ID, id, STATUS_ID, "0", STATUS_MESSAGE, UNPAID));
                } else if (type == STATUS) {
                    List<Object> m = new ArrayList<>();
                    for (byte[] v : a.getOrDefault(REQUEST_ID, List.of())) {
                        String id = new String(v, StandardCharsets.ISO_8859_1);
                        String[] t = transfers.get(id);
                        m.addAll(List.of(REQUEST_ID, id, STATUS_ID, t == null ? "0" : t[0], STATUS_MESSAGE, t == null ? "No such transfer" : t[1]));
                    }
                    out.write(message(526, m.toArray()));
                } else {
                    out.write(message(LOGIN_FAILED));
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** The cost of the amount: the service's fee added; a bad amount or service gives status "1". */
    Object[] amount(Map<Integer, List<byte[]>> a, String nonce) {
        Object[] service = null;
        for (Object[] s : SERVICES_TABLE)
            if (s[0].equals(text(a, SERVICE_TYPE)) && Arrays.asList((String[]) s[2]).contains(text(a, ACCOUNT_TYPE))) service = s;
        Object[] country = country(text(a, COUNTRY_ID));
        double value;
        try {
            value = Double.parseDouble(text(a, AMOUNT_ATTR).trim());
        } catch (RuntimeException e) {
            value = -1;
        }
        if (service == null || country == null || value <= 0)
            return new Object[] {STATUS_ID, "1", STATUS_MESSAGE, service == null || country == null ? "Unknown service" : "Invalid amount", NONCE, nonce};
        String cost = String.format(Locale.US, "%.2f", value * (1 + (Double) service[1] / 100));
        return new Object[] {STATUS_ID, "0", STATUS_MESSAGE, text(a, AMOUNT_ATTR) + " " + country[2] + " by " + service[0] + " costs " + cost + " " + country[2],
                ORG_COST, cost, NONCE, nonce};
    }

    static Object[] countries(Object... first) {
        List<Object> m = new ArrayList<>(Arrays.asList(first));
        for (Object[] c : COUNTRIES_TABLE)
            m.addAll(List.of(COUNTRY_ID, c[0], COUNTRY_NAME, c[1]));
        return m.toArray();
    }

    static Object[] country(String id) {
        for (Object[] c : COUNTRIES_TABLE)
            if (String.valueOf(c[0]).equals(id)) return c;
        return null;
    }

    /** Reads one request and undoes its XOR: the key's first two bytes give the key length. */
    static byte[] read(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(raw);
        byte[] key = new byte[2];
        in.readFully(key);
        int keyLength = key[0] & 0xff | (key[1] & 0xff) << 8;
        if (keyLength < 4) throw new IOException("not a keyed packet");
        key = Arrays.copyOf(key, keyLength);
        in.readFully(key, 2, keyLength - 2);
        byte[] head = new byte[4];
        in.readFully(head);
        int bodyLength = ((head[2] ^ key[2]) & 0xff) << 8 | (head[3] ^ key[3]) & 0xff;
        byte[] packet = Arrays.copyOf(head, 4 + bodyLength);
        in.readFully(packet, 4, bodyLength);
        for (int i = 0; i < packet.length; i++)
            packet[i] ^= key[i % keyLength];
        return packet;
    }
}
