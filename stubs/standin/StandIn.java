// Stand-in servers: one loopback HTTPS (443) and HTTP (80) server for every stand-in service, told apart by Host header and path.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start() binds 127.0.0.1:443 (TLS with the key store named by javax.net.ssl.trustStore /
 * trustStorePassword, default target/standin.p12 / "standin") and 127.0.0.1:80; reset() reloads
 * seed.xml; expireTokens() ends every access token and passport. Requests go to the Site
 * registered for their Host, else by path: /dsa/** (DSA gateway on any host), /dsns/** on the
 * DSNS host, /banner/{dsns}.png (school banners), /standin/* (control, used across class loaders).
 * Requests are handled one at a time (under the server's lock), so handlers must not call this
 * server themselves.
 */
public final class StandIn {
    /** A stand-in service answering every request for its host(s). */
    public interface Site {
        void handle(Http h) throws IOException;
    }

    /** The server this class loader started (null when none, or when another loader's is shared). */
    private static StandIn running;
    /** True when another class loader of this JVM (another Robolectric sandbox) runs the server. */
    private static boolean shared;

    final Auth auth;
    final Dsa dsa;
    private final Map<String, Site> sites = new HashMap<>();
    private volatile Data data;
    private HttpServer http;
    private HttpsServer https;

    private StandIn() {
        data = new Data();
        auth = new Auth(this);
        dsa = new Dsa(this);
        // Every host-named stand-in, in one place.
        for (String host : Auth.HOSTS) site(host, auth);
        site(Functions.HOST, new Functions(this));
        site(DevModules.HOST, new DevModules(this));
        site(Messages.HOST, new Messages(this));
        Subscriptions subscriptions = new Subscriptions(this);
        site(Subscriptions.HOST, subscriptions);
        site(Subscriptions.STORAGE_HOST, subscriptions);
    }

    /** The live data (replaced by reset()). */
    public Data data() {
        return data;
    }

    /** Registers the Site answering a host. */
    private void site(String host, Site s) {
        sites.put(host.toLowerCase(), s);
    }

    // ---- static API ---------------------------------------------------------------------------

    /** Starts the servers once per JVM; fails loudly when the ports are held by another process. */
    public static synchronized void start() {
        if (running != null || shared) return;
        StandIn s = new StandIn();
        try {
            s.bind();
            running = s;
        } catch (BindException busy) {
            String pid = control("ping");
            if (String.valueOf(ProcessHandle.current().pid()).equals(pid)) {
                shared = true;
                return;
            }
            throw new IllegalStateException("Stand-in ports 443/80 are in use"
                    + (pid != null ? " by the stand-in of process " + pid : " by another program") + "; retry when they are free", busy);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stand-in servers: " + e, e);
        }
    }

    /** Reloads the seed data, dropping every write since (tokens stay valid). Starts the servers if needed. */
    public static synchronized void reset() {
        start();
        if (running != null) running.doReset();
        else if (control("reset") == null) throw new IllegalStateException("The stand-in server does not answer");
    }

    /** Makes every access token and passport issued so far expired (refresh tokens keep working). */
    public static synchronized void expireTokens() {
        start();
        if (running != null) running.doExpire();
        else if (control("expire") == null) throw new IllegalStateException("The stand-in server does not answer");
    }

    /** A school's data section as XML text, e.g. section(dsns, "Visits") (what services wrote there); "" when none. */
    public static synchronized String section(String dsns, String name) {
        start();
        String xml = control("section/" + dsns + "/" + name);
        if (xml == null) throw new IllegalStateException("The stand-in server does not answer");
        return xml;
    }

    // ---- server -------------------------------------------------------------------------------

    private synchronized void doReset() {
        data = new Data();
    }

    private synchronized void doExpire() {
        auth.expireAll();
    }

    private void bind() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "target/standin.p12");
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::exchange);
            s.setExecutor(pool);
            s.start();
        }
    }

    private void exchange(HttpExchange ex) {
        try {
            Http h = new Http(ex);
            synchronized (this) {
                route(h);
            }
        } catch (Throwable t) {
            try {
                byte[] b = ("stand-in error: " + t).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // reply already started
            }
            t.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private void route(Http h) throws IOException {
        String[] seg = h.path.substring(1).split("/");
        if (h.path.startsWith("/standin/")) {
            switch (seg.length > 1 ? seg[1] : "") {
                case "reset": doReset(); break;
                case "expire": doExpire(); break;
                case "section": // /standin/section/{dsns}/{name}: a school's section as XML ("" when none)
                    Element sec = seg.length > 3 ? Data.child(data.school(seg[2]), seg[3]) : null;
                    h.send(200, "text/xml", sec == null ? "" : Dsa.serialize(sec));
                    return;
                default: break;
            }
            h.send(200, "text/plain", String.valueOf(ProcessHandle.current().pid()));
            return;
        }
        Site site = sites.get(h.host);
        if (site != null) {
            site.handle(h);
        } else if (h.host.equals(Greening.HOST) && h.path.equals("/dsa/user")) {
            dsa.handle(h, "accounts", "user", null);
        } else if (seg[0].equals("dsa") && seg.length >= 2) {
            dsa.handle(h, seg[1], seg.length > 2 ? seg[2] : null, seg.length > 3 ? seg[3] : null);
        } else if (seg[0].equals(Dsa.DSNS) && h.host.equals(Directory.DSNS_URL_HOST)) {
            dsa.handle(h, Dsa.DSNS, seg.length > 1 ? seg[1] : null, seg.length > 2 ? seg[2] : null);
        } else if (seg[0].equals("banner") && seg.length == 2 && seg[1].endsWith(".png")) {
            h.sendBytes(200, "image/png", banner(seg[1].substring(0, seg[1].length() - 4)));
        } else {
            h.send(404, "text/plain", "no stand-in for " + h.host + h.path);
        }
    }

    /** A plain banner picture, its colour taken from the school's name. */
    private static byte[] banner(String dsns) throws IOException {
        return png(720, 240, 0x404040 | (dsns.hashCode() & 0x7f7f7f), 181);
    }

    /** A PNG of one colour, white below the first colouredRows rows. */
    static byte[] png(int width, int height, int rgb, int colouredRows) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                img.setRGB(x, y, y < colouredRows ? rgb : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Calls a control path of the server of this machine (any class loader); its process id, or null. */
    private static String control(String what) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/standin/" + what).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
