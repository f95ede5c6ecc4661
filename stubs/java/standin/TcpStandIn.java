/*
 * Not a stand-in itself: the base that the TCP billing stand-ins (standin.topup.TopUpServer for
 * the top-up server, standin.money.MoneyTransferServer for the money-transfer server) share. It
 * keeps their accounts (user:password, which the profile-picture stand-in takes too), serves a
 * loopback server socket with a thread per connection, and holds the helpers of their common
 * framing: message, attributes, text and md5.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class TcpStandIn implements Runnable {
    protected final Map<String, String> accounts;
    protected final Random random = new Random();
    private ServerSocket server;
    private String name;

    protected TcpStandIn(String accountList) {
        accounts = accounts(accountList);
    }

    /** The accounts of a list "user:password,...". */
    public static Map<String, String> accounts(String accountList) {
        Map<String, String> m = new HashMap<>();
        for (String a : accountList.split(","))
            m.put(a.split(":")[0], a.split(":")[1]);
        return m;
    }

    /** The accounts from "standin.accounts" (user:password,...), by default the switch stand-in's. */
    public static String accountList() {
        return System.getProperty("standin.accounts", "8801700000000:PASSWORD_PLACEHOLDER,8801700000001:peer1,8801700000002:peer2");
    }

    /** Serves on 127.0.0.1:port (0 = a free port). */
    protected void listen(int port, String name) throws IOException {
        this.name = name;
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, name + "-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), name + "-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection. */
    protected abstract void serve(Socket c);

    /** A message of the given type from (attribute type, String or byte[] value) pairs; its length counts the header. */
    protected static byte[] message(int type, Object... attrs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type >> 8);
        b.write(type);
        b.write(0);
        b.write(0);
        for (int i = 0; i < attrs.length; i += 2) {
            byte[] v = attrs[i + 1] instanceof byte[] ? (byte[]) attrs[i + 1] : String.valueOf(attrs[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
            int t = (Integer) attrs[i];
            b.write(t >> 8);
            b.write(t);
            b.write(v.length >> 8);
            b.write(v.length);
            b.write(v, 0, v.length);
        }
        byte[] m = b.toByteArray();
        m[2] = (byte) (m.length >> 8);
        m[3] = (byte) m.length;
        return m;
    }

    /** The attributes (type u16, length u16, value) from offset on: type -> values. */
    protected static Map<Integer, List<byte[]>> attributes(byte[] b, int offset) {
        Map<Integer, List<byte[]>> a = new HashMap<>();
        for (int i = offset; i + 4 <= b.length; ) {
            int type = (b[i] & 0xff) << 8 | b[i + 1] & 0xff, len = (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff;
            a.computeIfAbsent(type, k -> new ArrayList<>()).add(Arrays.copyOfRange(b, i + 4, Math.min(b.length, i + 4 + len)));
            i += 4 + len;
        }
        return a;
    }

    protected static String text(Map<Integer, List<byte[]>> a, int type) {
        return a.containsKey(type) ? new String(a.get(type).get(0), StandardCharsets.ISO_8859_1) : "";
    }

    /** 32 hex digits. */
    public static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
