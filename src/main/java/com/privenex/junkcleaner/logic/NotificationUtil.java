/*
 * Builds the one ongoing notification that the foreground service shows, and wraps
 * NotificationManager calls that post, replace and remove notifications by id.
 * buildActionsNotification hands off to createNotificationBuilder, which picks an icon by platform
 * level, attaches a PendingIntent that reopens MainActivity, and sets a minimum-priority
 * notification that stays after a tap. A failure in either step is logged and gives null. Every
 * method gets its context from App, so App must be initialised before any call.
 */
package com.privenex.junkcleaner.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.MainActivity;
import com.privenex.junkcleaner.R;
import com.privenex.junkcleaner.utils.NotifyUtil;
import com.privenex.taflib.helpers.LogHelper;

public class NotificationUtil {

    /**
     * The service passes this id to startForeground, so the no-argument cancelNotification removes
     * that same foreground notification.
     */
    public static final int NOTIFICATION_ID = 10;
    public static String TAG = NotificationUtil.class.getSimpleName();
    /**
     * Offset for PendingIntent request codes. The content intent uses base + 2, which is 1002.
     * PendingIntents with the same intent but different request codes are kept apart rather than
     * merged.
     */
    static int REQUEST_CODE_BASE = 1000;

    static public void cancelAll(){
        NotificationManager mNotificationManager =
                (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }


    /**
     * Returns null if anything throws. This includes a null builder from
     * createNotificationBuilder, because builder.build() then throws a NullPointerException, which
     * is caught here. Callers such as Server.startForeground then receive that null.
     */
    static public Notification buildActionsNotification() {
        Notification notification = null;
        try {
            NotificationCompat.Builder builder = createNotificationBuilder();
            notification = builder.build();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return notification;


    }
    private static NotificationCompat.Builder createNotificationBuilder() {
        Context context = App.getContext();
        NotificationCompat.Builder builder = null;
        try {
            int iconId = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                iconId = R.mipmap.ic_launcher;
            }else {
                iconId = R.drawable.ic_notif_app_icon;
            }


            Intent notificationIntent = new Intent(App.getContext(), MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP hands the tap to an existing MainActivity through
            // onNewIntent, after removing any activities above it, instead of stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_UPDATE_CURRENT keeps any existing PendingIntent with request code 1002 and
            // replaces its extras with those of this intent, so rebuilding the notification does
            // not pile up stale intents.
            PendingIntent intent = PendingIntent.getActivity(App.getContext(),
                    REQUEST_CODE_BASE + 2, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // PRIORITY_MIN keeps the entry low in the shade, and setAutoCancel(false) leaves it in
            // place after the user taps it, which suits a notification tied to a running service.
            builder = new NotificationCompat.Builder(App.getContext())
                    .setSmallIcon(iconId)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentIntent(intent)
                    .setContentTitle(App.getContext().getResources().getString(R.string.app_name))

                    .setColor(ContextCompat.getColor(context, R.color.lightTheme_accent))
                    .setAutoCancel(false);

        } catch (Exception e) {
            // On failure the method returns null. buildActionsNotification depends on its own
            // catch to absorb the resulting NullPointerException.
            LogHelper.logx(e);
        }
        return  builder;
    }

    static public void cancelNotification(int id) {
        Context context = App.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes whatever notification is posted under id. Nothing happens if none is showing.
        notificationManager.cancel(id);
    }

    public static void cancelNotification() {
        NotificationManager myNM = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        myNM.cancel(NOTIFICATION_ID);
    }

    static public void updateNotification(int id, Notification notification) {
        Context context = App.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id that is already showing replaces that notification in place. A new
        // id adds a second notification.
        notificationManager.notify(id, notification);
    }

    private static boolean useDarkThemeNotification(Context context) {
        // The default is true only below Lollipop. It is overwritten by whether NotifyUtil reports
        // a status bar lightness above 125, so the platform default counts only when that lookup
        // throws.
        boolean use = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        try {
            use = NotifyUtil.getStatusBarBackgroundLightValue(context) > 125;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return use;
    }
}
