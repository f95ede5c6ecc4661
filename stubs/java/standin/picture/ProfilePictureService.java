/*
 * Stand-in for the operator's profile-picture HTTP service (the one ims/ProfilePicUploadDownloadHelper
 * posts to at StunInfo.profilePictureBaseUrl). No such server is served here, so this is a small
 * working replacement on loopback HTTP, plain JDK, keeping one picture per user. Every request is
 * a multipart form post; answers are "status=<code>[,nonce=<n>]" or, for a download, the JPEG.
 * - requesttype=getNonce (username, [hash]): a new nonce for the user; with a hash, 111 when the
 *   user's stored picture has that hash, else 112; without one, 110;
 * - uploadImage (username, password = md5(nonce + username + password), nonce, hash, [imageFile]):
 *   stores the file when its hash (the helper's 16-bit Fletcher sum) is the one given; without a
 *   file the stored picture must already have it; 0 on success;
 * - downloadImage (username, password, nonce, [targetUsername]): the target's (else the user's
 *   own) picture, or 115 when none is set.
 * Errors: 106 nonce, 108 password, 109 user, 113 missing field, 114 wrong hash. A nonce serves once.
 * Start: java -cp target/classes standin.picture.ProfilePictureService [port]; tests call start(port).
 */
package standin.picture;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import standin.TcpStandIn;

public class ProfilePictureService {

    final Map<String, String> accounts;
    final Map<String, String> nonces = new ConcurrentHashMap<>();
    /** The stored pictures: user -> JPEG bytes. */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    final Random random = new Random();
    HttpServer server;

    public ProfilePictureService(String accountList) {
        accounts = TcpStandIn.accounts(accountList);
    }

    public static void main(String[] args) throws IOException {
        ProfilePictureService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7003);
        System.out.println("ProfilePictureService on " + s.url());
    }

    /** Serves on 127.0.0.1:port (0 = a free port); the accounts are TcpStandIn's. */
    public static ProfilePictureService start(int port) throws IOException {
        ProfilePictureService s = new ProfilePictureService(TcpStandIn.accountList());
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    /** The address the app is given as its profilePictureBaseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/profilepicture";
    }

    /** The hash the app gives a picture: a 16-bit Fletcher sum over big-endian byte pairs. */
    public static long hash(byte[] b) {
        if (b.length % 2 == 1) b = Arrays.copyOf(b, b.length + 1);
        long sum1 = 0xFFFF, sum2 = 0xFFFF;
        for (int pos = 0, count = b.length / 2; count > 0; ) {
            int block = Math.min(count, 359);
            count -= block;
            for (; block > 0; block--, pos += 2) {
                sum1 += (b[pos] & 0xFF) << 8 | b[pos + 1] & 0xFF;
                sum2 += sum1;
            }
            sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
            sum2 = (sum2 & 0xFFFF) + (sum2 >> 16);
        }
        sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
        sum2 = (sum2 & 0xFFFF) + (sum2 >> 16);
        return sum2 << 16 | sum1;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, byte[]> f = form(ex);
            String status = answer(f);
            byte[] reply = status.isEmpty() ? pictures.get(target(f)) : status.getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().set("Content-Type", status.isEmpty() ? "image/jpeg" : "text/plain");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } finally {
            ex.close();
        }
    }

    /** The status line to send, or "" when the target's picture itself is the answer. */
    String answer(Map<String, byte[]> f) {
        String type = text(f, "requesttype"), user = text(f, "username"), hash = text(f, "hash");
        if (type.isEmpty() || user.isEmpty()) return "status=113";
        if (!accounts.containsKey(user)) return "status=109,nonce=0";
        if (type.equals("getNonce")) {
            String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            nonces.put(user, nonce);
            int status = hash.isEmpty() ? 110 : pictures.containsKey(user) && String.valueOf(hash(pictures.get(user))).equals(hash) ? 111 : 112;
            return "status=" + status + ",nonce=" + nonce;
        }
        String nonce = nonces.remove(user);
        if (nonce == null || !nonce.equals(text(f, "nonce"))) return "status=106";
        if (!TcpStandIn.md5(nonce + user + accounts.get(user)).equals(text(f, "password"))) return "status=108";
        if (type.equals("uploadImage")) {
            byte[] image = f.containsKey("imageFile") ? f.get("imageFile") : pictures.get(user);
            if (hash.isEmpty()) return "status=113";
            if (image == null || !String.valueOf(hash(image)).equals(hash)) return "status=114";
            pictures.put(user, image);
            return "status=0";
        }
        if (type.equals("downloadImage"))
            return pictures.containsKey(target(f)) ? "" : "status=115";
        return "status=114";
    }

    static String target(Map<String, byte[]> f) {
        return text(f, "targetUsername").isEmpty() ? text(f, "username") : text(f, "targetUsername");
    }

    /** The parts of a multipart/form-data body: name -> content. */
    static Map<String, byte[]> form(HttpExchange ex) throws IOException {
        Map<String, byte[]> f = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!type.contains("boundary=")) return f;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end) continue;
            String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            f.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return f;
    }

    static String text(Map<String, byte[]> f, String name) {
        return f.containsKey(name) ? new String(f.get(name), StandardCharsets.UTF_8).trim() : "";
    }
}
