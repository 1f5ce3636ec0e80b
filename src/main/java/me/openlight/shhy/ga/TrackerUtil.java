/*
 * Sends analytics screen views and events through one tracker, created on first use and shared by
 * all calls. Each send method does nothing when any argument it needs is null. Otherwise it fills
 * the hit's category, action and label from the display strings of the TrackerKeys values.
 */
package me.openlight.shhy.ga;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackerUtil {

    /**
     * Property id the shared tracker is created with; it is read only when the tracker is first
     * built.
     */
    private static final String ID = "UA-00000000-0";
    /**
     * Static, so one tracker serves every caller for the life of the process once created.
     */
    private static Tracker tracker;

    public static void sendScreen(Context context, TrackerKeys.Screen screen) {
        if (screen != null) {
            Tracker tracker = getTracker(context);
            // The screen name is set on the tracker itself, so later hits from this tracker carry
            // it until another screen is sent.
            tracker.setScreenName(screen.toString());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Two-part form: the screen is the category, the event's text is the action, and no label is
     * set.
     */
    public static void sendEventName(Context context,
                                     TrackerKeys.Screen screen,
                                     TrackerKeys.Event event) {
        if (screen != null && event != null) {
            Tracker tracker = getTracker(context);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(screen.toString())
                    .setAction(event.toString())
                    .build());
        }
    }

    /**
     * Three-part form: the caller's screen and action are used instead of those the event carries,
     * and the event's text becomes the label.
     */
    public static void sendEventName(Context context,
                                     TrackerKeys.Screen screen,
                                     TrackerKeys.Action action,
                                     TrackerKeys.Event event) {
        if (screen != null && action != null && event != null) {
            Tracker tracker = getTracker(context);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(screen.toString())
                    .setAction(action.toString())
                    .setLabel(event.toString())
                    .build());
        }
    }

    /**
     * Uses the screen and action stored inside the event, so only the event is needed.
     */
    public static void sendEvent(Context context, TrackerKeys.Event event) {
        if (event != null) {
            Tracker tracker = getTracker(context);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(event.getCategoryName())
                    .setAction(event.getActionName())
                    .setLabel(event.toString())
                    .build());
        }
    }

    /**
     * Only the context of the first call is used; once the tracker exists, later contexts are
     * ignored.
     */
    private static Tracker getTracker(Context context) {
        // Obtain a reference to the tracker object
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context)
                    .newTracker(ID);
        }
        return tracker;
    }
}
