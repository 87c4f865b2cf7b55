// Stand-in for Firebase Cloud Messaging's RemoteMessage: a pushed message, its sender and data payload; its input is the constructor (a delivered push).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    /** A message as pushed: from is its sender ("/topics/" + topic for a topic message), data its payload. */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
