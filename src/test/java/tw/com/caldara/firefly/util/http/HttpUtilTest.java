/*
 * Runs HttpUtil against an in-process JDK HttpServer on a free loopback port, started before each
 * test and stopped after it. The handler routes by path: /GetSchoolList answers with a one-school
 * list, /echo returns the request's Content-Type and body joined by "|", and any other path
 * answers 401 with a JSON error. Tests cover a GET whose reply feeds AppInfo, plus the exceptions
 * for an error status, a non-XML reply and a refused connection.
 */
package tw.com.caldara.firefly.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import tw.com.caldara.firefly.model.AppInfo;

public class HttpUtilTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port; the real port is read into base once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String reply;
            int status = 200;
            if (path.equals("/GetSchoolList")) {
                // Answers only when the raw <Request> the caller put in the query arrived intact.
                boolean ok = "content=<Request><Match>b.example</Match></Request>".equals(ex.getRequestURI().getQuery());
                // A query other than the expected text gets status 400, though the same body is
                // still sent.
                status = ok ? 200 : 400;
                reply = "<Envelope><Response><School><DSNS>b.example</DSNS><SchoolName>乙校</SchoolName></School></Response></Envelope>";
            } else if (path.equals("/echo")) {
                // getFirst returns null when no Content-Type was sent, which makes the reply
                // "null|" for a body-less GET.
                reply = ex.getRequestHeaders().getFirst("Content-Type") + "|"
                        + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            } else {
                status = 401;
                reply = "{\"error\":\"invalid_token\"}";
            }
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            // The exact length is declared before writing, and close() ends the exchange.
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    @Test
    public void getWithRawRequestInQueryFillsSchool() {
        // As LoadMyAppsTask: an unencoded <Request> in the query, reply parsed by AppInfo.
        AppInfo app = new AppInfo("b.example");
        app.parseData(HttpUtil.getString(base + "/GetSchoolList?content=<Request><Match>b.example</Match></Request>", new Cancelable()));
        assertEquals("乙校", app.getFullName());
        // getElement yields the Envelope root, whose first child node is Response only because the
        // reply has no whitespace between tags.
        assertEquals("Response", HttpUtil.getElement(base + "/GetSchoolList?content=<Request><Match>b.example</Match></Request>")
                .getFirstChild().getNodeName());
    }

    @Test
    public void errorStatusRefusedConnectionAndBadXmlThrow() throws IOException {
        try {
            HttpUtil.postDataForString(base + "/secret", "<x/>", 30000, new Cancelable());
            fail();
        } catch (RuntimeException ex) {
            // The 401 status shows up in the exception message.
            assertTrue(ex.getMessage(), ex.getMessage().contains("response code: 401"));
        }
        try {
            // A reply that does not parse as XML is raised as IllegalStateException.
            HttpUtil.getElement(base + "/echo");   // "null|" is not XML
            fail();
        } catch (IllegalStateException expected) {
        }
        int closedPort;
        // The socket is bound only to learn a free port and is closed at once, so nothing listens
        // there when getString connects.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        try {
            HttpUtil.getString("http://127.0.0.1:" + closedPort + "/x", new Cancelable());
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
