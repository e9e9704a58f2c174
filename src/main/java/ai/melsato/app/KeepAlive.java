package ai.melsato.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps the process alive while the link is in use.
 *
 * It shows an ongoing, low-importance notification and is not sticky: once the task is removed
 * ({@link #onTaskRemoved}) it stops itself.
 */
public class KeepAlive extends Service {

    static final int NOTE = 7401;
    static final String CHANNEL = "link";

    /** The name the notification currently shows, empty while the service is not running. */
    static volatile String shown = "";

    /** Starts the service. {@code pc} is the name shown in the notification, or empty. */
    static void on(Context c, String pc) {
        try {
            c.startForegroundService(new Intent(c, KeepAlive.class)
                    .putExtra("pc", pc == null ? "" : pc));
        } catch (Throwable t) {
            Log.w("MelsaToApp", "keep alive not started: " + t);
        }
    }

    static void off(Context c) {
        try {
            c.stopService(new Intent(c, KeepAlive.class));
        } catch (Throwable t) {
            Log.w("MelsaToApp", "keep alive not stopped: " + t);
        }
        shown = "";
    }

    @Override
    public int onStartCommand(Intent in, int flags, int id) {
        String pc = (in != null) ? in.getStringExtra("pc") : "";
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.deleteNotificationChannel("connected");      // the older channel
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "MelsaToLink", NotificationManager.IMPORTANCE_MIN);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch == null) launch = new Intent(this, MainActivity.class);
            PendingIntent open = PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder nb = new Notification.Builder(this, CHANNEL);
            if (Build.VERSION.SDK_INT >= 31)
                nb.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            Notification n = nb.setContentTitle(line(pc))
                    .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                    .setColor(Brand.ACCENT)
                    .setOngoing(true)
                    .setContentIntent(open)
                    .build();
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else startForeground(NOTE, n);
            shown = (pc != null) ? pc : "";
            Life.note(this, "keepalive on");
        } catch (Throwable t) {
            // A refused start is recorded in the life log, not silently ignored.
            Life.note(this, "keepalive refused " + t);
            Log.w("MelsaToApp", "keep alive refused: " + t);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    // Notification title: a dot, followed by the name in capitals when there is one.
    static String line(String pc) {
        return pc == null || pc.isEmpty() ? "●" : "●  " + pc.toUpperCase();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Life.note(this, "removed");
        shown = "";
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() { Life.note(this, "keepalive off"); shown = ""; super.onDestroy(); }

    @Override
    public IBinder onBind(Intent in) { return null; }
}
