/*
 * Builds foreground-service notifications for recording and playback, and removes them. Each show
 * method makes a content intent that reopens HomeActivity on a named fragment. It also adds a stop
 * action that broadcasts NOTIFICATION_BROADCAST carrying an int extra under NOTI_ACTION_NAME,
 * which the receiver uses to tell the actions apart. startForeground ties the notification to the
 * given service, and hide undoes this for either kind. Recording notifications depend on a
 * preference, while playback ones always show.
 */
package me.openlight.shhy.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.component.NotificationBroadcast;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.fragment.RecorderFragment;
import me.openlight.shhy.ui.fragment.RecordsFragment;

@SuppressWarnings("deprecation")
public class CjNotification {

    private static final String TAG = CjNotification.class.getSimpleName();

    /**
     * Extra key carrying one of the NOTI_ACTION_* values below; the values also serve as
     * PendingIntent request codes.
     */
    public static final String NOTI_ACTION_NAME = "noti_action_name";
    public static final int NOTI_ACTION_RECORDING_STOP = 1;
    public static final int NOTI_ACTION_RECORDING_PAUSE = 2;
    public static final int NOTI_ACTION_PLAYING_STOP = 3;

    public static void showNotificationForRecording(Service service) {

        // When disabled, the early return also skips startForeground, so the service is never
        // moved to the foreground.
        if (!PreferenceUtil.getShowNotificationEnabled()) {
            return;
        }

        // Ids 1 for recording and 2 for playing keep the two notifications separate; posting again
        // with the same id replaces the earlier one.
        int notiId = 1;

        Intent homeIntent = new Intent(App.get(), HomeActivity.class);
        homeIntent.putExtra("bdl.fragment.name", RecorderFragment.class.getName());
        // SINGLE_TOP reuses an activity already on top, delivering the intent to it instead of
        // stacking another.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both show methods use request code 0 for the same activity class, and extras do not
        // count when matching, so they share one PendingIntent. FLAG_UPDATE_CURRENT then puts in
        // the latest call's fragment name.
        PendingIntent pIntent = PendingIntent.getActivity(App.get(), 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // stop
        Intent stopAction = new Intent(NotificationBroadcast.NOTIFICATION_BROADCAST);
        stopAction.putExtra(NOTI_ACTION_NAME, NOTI_ACTION_RECORDING_STOP);

        // The request code is the action constant, so stop-recording, pause and stop-playing get
        // separate PendingIntents even though their intents differ only in extras. CANCEL_CURRENT
        // replaces any earlier one under the same code.
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(App.get(),
                NOTI_ACTION_RECORDING_STOP,
                stopAction,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // pause intent is created but not attached to the notification
        Intent pauseAction = new Intent(NotificationBroadcast.NOTIFICATION_BROADCAST);
        pauseAction.putExtra(NOTI_ACTION_NAME, NOTI_ACTION_RECORDING_PAUSE);
        PendingIntent.getBroadcast(App.get(),
                NOTI_ACTION_RECORDING_PAUSE,
                pauseAction,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get())
                .setTicker(App.get().getString(R.string.is_recording))
                .setContentTitle(App.get().getString(R.string.app_name))
                .setContentText(App.get().getString(R.string.is_recording))
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_ticker)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setOngoing(true) // 상단 swipe 불가
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(R.drawable.ic_action_audio_stop, App.get().getString(R.string.stop), pendingIntentStop);

        // Posts the notification and raises the service to foreground state in a single call.
        service.startForeground(notiId, builder.build());
    }

    /**
     * Unlike the recording notification, this one ignores the notification preference.
     */
    public static void showNotificationForPlaying(Service service) {
        int notiId = 2;

        Intent homeIntent = new Intent(App.get(), HomeActivity.class);
        homeIntent.putExtra("bdl.fragment.name", RecordsFragment.class.getName());
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(App.get(), 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // stop
        Intent stopAction = new Intent(NotificationBroadcast.NOTIFICATION_BROADCAST);
        stopAction.putExtra(NOTI_ACTION_NAME, NOTI_ACTION_PLAYING_STOP);

        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(App.get(),
                NOTI_ACTION_PLAYING_STOP,
                stopAction,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get())
                .setTicker(App.get().getString(R.string.is_playing))
                .setContentTitle(App.get().getString(R.string.app_name))
                .setContentText(App.get().getString(R.string.is_playing))
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_ticker)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setOngoing(true) // 상단 swipe 불가
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(R.drawable.ic_action_audio_stop, App.get().getString(R.string.stop), pendingIntentStop);

        service.startForeground(notiId, builder.build());
    }

    public static void hide(Service service) {

        LogUtil.d(TAG, "hide()");

        // Passing true removes the notification along with the foreground state; this serves both
        // the recording and the playing notification.
        service.stopForeground(true);
    }
}
