/*
 * Stand-in for YouTube's oEmbed title service: a small HTTPS server on the loopback address,
 * port 443, answering /oembed?format=json&url=...watch?v=ID with {"title": ...} from the catalogue
 * file stubs/oembed-catalogue.tsv (an unknown id gets 404). www.youtube.com reaches it through
 * the JVM settings that the start and the tests pass (jdk.net.hosts.file=stubs/hosts, and the trust
 * store target/oembed.p12 holding this server's certificate, made by the build with keytool).
 */
package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class OEmbed {
    static final String STORE = "target/oembed.p12", PASS = "changeit";
    static HttpsServer server;

    /** Starts the server once; false when it cannot (port 443 taken or not allowed). */
    public static synchronized boolean start() {
        if (server != null) return true;
        try {
            Map<String, String> titles = new HashMap<>();
            for (String line : Files.readAllLines(Paths.get("stubs/oembed-catalogue.tsv"))) {
                String[] f = line.split("\t", 2);
                if (f.length == 2 && !line.startsWith("#")) titles.put(f[0], f[1]);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(STORE)) { ks.load(in, PASS.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            Pattern id = Pattern.compile("[?&]v=([A-Za-z0-9_-]{11})");
            s.createContext("/oembed", ex -> {
                String q = ex.getRequestURI().getRawQuery();
                Matcher m = id.matcher(q == null ? "" : URLDecoder.decode(q, StandardCharsets.UTF_8));
                String title = m.find() ? titles.get(m.group(1)) : null;
                byte[] body = (title == null ? "Not Found"
                    : "{\"title\":" + JSONObject.quote(title) + ",\"type\":\"video\"}")
                    .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", title == null ? "text/plain" : "application/json");
                ex.sendResponseHeaders(title == null ? 404 : 200, body.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            });
            s.start();
            server = s;
            return true;
        } catch (Exception e) {
            System.err.println("oEmbed stand-in not started: " + e);
            return false;
        }
    }
}
