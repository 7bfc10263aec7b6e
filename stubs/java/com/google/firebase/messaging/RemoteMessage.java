// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): NOT the real
// library, which no registry serves here. Reads a message from the extras it was delivered with:
// "from", the data payload (the other String extras) and "gcm.notification.body".
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from")
                    && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey("gcm.notification.body") ? new Notification(extras) : null;
    }

    public static class Notification {
        private final String body;

        Notification(Bundle extras) {
            body = extras.getString("gcm.notification.body");
        }

        public String getBody() {
            return body;
        }
    }
}
