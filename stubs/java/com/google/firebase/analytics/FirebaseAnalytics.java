// Stand-in for the Firebase Analytics library: keeps logged events and the user id in memory (readable by tests) and writes each to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    /** Names of the standard events the app sends. */
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";

        protected Event() {
        }
    }

    /** Names of the standard parameters the app sends. */
    public static class Param {
        public static final String SCREEN_NAME = "screen_name";

        protected Param() {
        }
    }

    /** One logged event: its name, a copy of its parameters and the user id in effect when it was logged. */
    public static final class LoggedEvent {
        private final String name;
        private final Bundle params;
        private final String userId;
        private final long timeMillis;

        LoggedEvent(String name, Bundle params, String userId, long timeMillis) {
            this.name = name;
            this.params = params;
            this.userId = userId;
            this.timeMillis = timeMillis;
        }

        public String getName() {
            return name;
        }

        /** A copy of the parameters as they were when logged; never null (empty when none were given). */
        public Bundle getParams() {
            return new Bundle(params);
        }

        public String getUserId() {
            return userId;
        }

        public long getTimeMillis() {
            return timeMillis;
        }

        @Override
        public String toString() {
            return name + describe(params) + (userId != null ? " (user " + userId + ")" : "");
        }
    }

    private static final Object LOCK = new Object();
    private static FirebaseAnalytics instance;
    private static final List<LoggedEvent> EVENTS = new ArrayList<>();
    private static String currentUserId;

    private FirebaseAnalytics() {
    }

    /** The one instance for the process; the context is not needed by this stand-in and may be null. */
    public static FirebaseAnalytics getInstance(Context context) {
        // The context is ignored here, whereas Firebase Analytics uses it to set up its
        // process-wide instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new FirebaseAnalytics();
            }
            return instance;
        }
    }

    /** Records the event with a copy of params (null means no parameters). An empty or null name is dropped with a warning. */
    public void logEvent(String name, Bundle params) {
        if (name == null || name.isEmpty()) {
            Log.w(TAG, "logEvent: dropped an event without a name");
            return;
        }
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        LoggedEvent event;
        // Events are only kept in this in-memory list and written to the log, whereas Firebase
        // Analytics queues them for upload.
        synchronized (LOCK) {
            event = new LoggedEvent(name, copy, currentUserId, System.currentTimeMillis());
            EVENTS.add(event);
        }
        Log.i(TAG, "logEvent: " + event);
    }

    /** Sets the user id attached to later events; null clears it. */
    public void setUserId(String id) {
        synchronized (LOCK) {
            currentUserId = id;
        }
        Log.i(TAG, "setUserId: " + id);
    }

    /** All events logged so far in this process, oldest first (a snapshot). */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<>(EVENTS));
        }
    }

    /** The user id last set through setUserId, or null. */
    public static String getCurrentUserId() {
        synchronized (LOCK) {
            return currentUserId;
        }
    }

    /** Forgets the logged events and the user id (for tests). */
    public static void clearLoggedEvents() {
        synchronized (LOCK) {
            EVENTS.clear();
            currentUserId = null;
        }
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle params) {
        if (params == null || params.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (String key : new TreeSet<>(params.keySet())) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.append('}').toString();
    }
}
