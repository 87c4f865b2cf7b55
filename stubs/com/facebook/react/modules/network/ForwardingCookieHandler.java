// Stand-in for React Native's ForwardingCookieHandler: a CookieHandler over one in-memory cookie jar shared by the whole app; its input is put (the cookies a site sets).
package com.facebook.react.modules.network;

import com.facebook.react.bridge.ReactContext;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForwardingCookieHandler extends CookieHandler {
    /** host -> (cookie name -> value), like the device's one cookie store. */
    private static final Map<String, Map<String, String>> sCookies = new HashMap<>();

    public ForwardingCookieHandler(ReactContext context) {
    }

    /** The host's cookies as one "Cookie" header "a=1; b=2", or an empty map when it has none. */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
        synchronized (sCookies) {
            Map<String, String> jar = sCookies.get(uri.getHost());
            if (jar == null || jar.isEmpty()) {
                return Collections.emptyMap();
            }
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> entry : jar.entrySet()) {
                if (cookie.length() > 0) {
                    cookie.append("; ");
                }
                cookie.append(entry.getKey()).append('=').append(entry.getValue());
            }
            return Collections.singletonMap("Cookie", Collections.singletonList(cookie.toString()));
        }
    }

    /** Keeps the name=value of each Set-Cookie header (its attributes are not kept) for the URI's host. */
    @Override
    public void put(URI uri, Map<String, List<String>> headers) throws IOException {
        synchronized (sCookies) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (String setCookie : header.getValue()) {
                    String pair = setCookie.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    Map<String, String> jar = sCookies.get(uri.getHost());
                    if (jar == null) {
                        jar = new LinkedHashMap<>();
                        sCookies.put(uri.getHost(), jar);
                    }
                    jar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }
}
