package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Base of the TCP stand-ins (top-up, money transfer): accounts, a loopback server socket, a thread per connection. */
public abstract class TcpStandIn implements Runnable {
    protected final Map<String, String> accounts = new HashMap<>();
    protected final Random random = new Random();
    private ServerSocket server;
    private String name;

    protected TcpStandIn(String accountList) {
        for (String a : accountList.split(","))
            accounts.put(a.split(":")[0], a.split(":")[1]);
    }

    /** The accounts from "standin.accounts" (user:password,...), by default the switch stand-in's. */
    protected static String accountList() {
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
}
