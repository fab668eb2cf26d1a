/*
 * Static wrapper that sends named events, screen views and the user id to Firebase Analytics
 * through one shared instance. initialize must run before any other method, because each of them
 * calls through the static firebaseAnalytics field that initialize sets.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.AnalyticsEvent;

public class AnalyticsHelper {

    public static FirebaseAnalytics firebaseAnalytics;

    public static void initialize(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(AnalyticsEvent event) {
        // A null event is dropped without logging anything.
        if (event == null) {
            return;
        }

        firebaseAnalytics.logEvent(event.getEventName(), null);
    }

    public static void logEventWithParams(AnalyticsEvent event, Bundle params) {
        firebaseAnalytics.logEvent(event.getEventName(), params);
    }

    /**
     * Later events are attributed to this user; null clears it.
     */
    public static void setUserId(String userId) {
        firebaseAnalytics.setUserId(userId);
    }

    public static void logScreenView(String screenName) {
        // Screen views go out as the standard screen-view event, with the screen name as its one
        // parameter.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
