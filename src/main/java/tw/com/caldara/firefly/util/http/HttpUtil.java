package tw.com.caldara.firefly.util.http;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import tw.com.caldara.firefly.util.XmlHelper;

/**
 * Synchronous HTTP calls (run them off the main thread). A connection failure or an HTTP error
 * status (400 and up) throws an unchecked exception whose message keeps the cause, e.g.
 * "Server returned HTTP response code: 401 for URL: ...".
 */
public class HttpUtil {
    private static final int GET_TIMEOUT = 30 * 1000;
    private static final String LEGAL_URL_CHARS =
            "-._~:/?#[]@!$&'()*+,;=%ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * GET; the response body as text.
     */
    public static String getString(String url, Cancelable cancelable) {
        return send("GET", url, null, null, GET_TIMEOUT);
    }

    /**
     * GET; the root element of the XML reply. Bad XML throws too.
     */
    public static Element getElement(String url) {
        String xml = getString(url, null);
        try {
            return XmlHelper.parseXmlWithException(xml);
        } catch (Exception ex) {
            throw new IllegalStateException("Bad XML from " + url + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * POST of an XML text (e.g. a DSA envelope); the response body as text.
     */
    public static String postDataForString(String url, String data, int timeoutMillis, Cancelable cancelable) {
        return postDataForString(url, data, timeoutMillis, cancelable, "text/xml; charset=utf-8");
    }

    /**
     * POST of data with the given content type; null sends it as a form
     * (application/x-www-form-urlencoded).
     */
    public static String postDataForString(String url, String data, int timeoutMillis, Cancelable cancelable, String contentType) {
        return send("POST", url, data, contentType == null ? "application/x-www-form-urlencoded" : contentType, timeoutMillis);
    }

    /**
     * POST of a JSON text; the response body as text.
     */
    public static String postJSONForString(String url, String json, int timeoutMillis, Cancelable cancelable) {
        return send("POST", url, json, "application/json; charset=utf-8", timeoutMillis);
    }

    private static String send(String method, String url, String body, String contentType, int timeoutMillis) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(escape(url)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code >= 400)
                throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    bytes.write(buf, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Percent-encodes (as UTF-8) the characters a URL may not hold, as Android's HTTP stack does
     * (callers put raw "<Request>…" in query strings); '%' and URL syntax characters stay.
     */
    private static String escape(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (LEGAL_URL_CHARS.indexOf(c) >= 0)
                sb.append(c);
            else
                sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }
}
