/*
 * Keeps the reminder list as a JSON array string in private shared preferences, with a single
 * alarm pointed at its earliest time. save takes a new list from the page. fireDue runs when that
 * alarm goes off: it posts what is due, writes back the rest and re-arms. Both are synchronized on
 * the class, so a save and a firing cannot interleave their read and write. A tapped notification
 * opens MainActivity with the reminder's action as an extra.
 */
package systems.prirovik.petlife;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Disk mirror of the JS reminders plus the alarm plumbing.
 *
 * Reminders are stored in shared preferences and the earliest upcoming one is
 * armed as an AlarmManager alarm, so they can be posted without the WebView.
 */
final class PetStore {

    static final String PREFS = "pet_phone";
    static final String KEY_REMINDERS = "reminders";

    static final String ACTION_ALARM = "systems.prirovik.petlife.REMINDER";
    static final String EXTRA_ACTION = "systems.prirovik.petlife.ACTION";
    static final String CHANNEL = "reminders";

    // 6 h
    private static final long STALE_MS = 6L * 60L * 60L * 1000L;
    /**
     * Upper bound on the input positions PetPlugin.update reads from one list.
     */
    static final int MAX = 120;

    private PetStore() {}

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONArray reminders(Context c) {
        try {
            // Missing data reads as an empty array, and unparseable data is treated as empty
            // rather than failing.
            return new JSONArray(prefs(c).getString(KEY_REMINDERS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /* Store the mirror and point the next alarm at the earliest due time */
    static synchronized void save(Context c, JSONArray list) {
        // apply writes to disk asynchronously, while later reads through the preferences already
        // see the new value.
        prefs(c).edit().putString(KEY_REMINDERS, list.toString()).apply();
        scheduleNext(c, list);
    }

    /* Each alarm fires this: post what is due, drop it, and silently drop what is stale */
    static synchronized void fireDue(Context c) {
        long now = System.currentTimeMillis();
        JSONArray list = reminders(c);
        JSONArray keep = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            if (r == null) continue;
            long at = r.optLong("at", 0);
            // A 30 s tolerance treats reminders just ahead as due. At now 10:00:00, one set for
            // 10:00:20 is posted now and one for 10:01:00 is kept.
            if (at <= now + 30000) {
                // Anything more than 6 h late is dropped without posting
                if (now - at < STALE_MS) post(c, r);
            } else {
                keep.put(r);
            }
        }
        // Posted and stale entries are both left out of what is written back, so each reminder is
        // handled once.
        prefs(c).edit().putString(KEY_REMINDERS, keep.toString()).apply();
        scheduleNext(c, keep);
    }

    private static PendingIntent alarmIntent(Context c) {
        // A fixed action and request code 0 give the same PendingIntent on every call. That lets
        // each set replace the previous alarm and cancel clear it.
        Intent intent = new Intent(c, ReminderReceiver.class).setAction(ACTION_ALARM);
        return PendingIntent.getBroadcast(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void scheduleNext(Context c, JSONArray list) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(c);
        long earliest = Long.MAX_VALUE;
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            // An entry without "at" counts as Long.MAX_VALUE and so never decides the time.
            if (r != null) earliest = Math.min(earliest, r.optLong("at", Long.MAX_VALUE));
        }
        if (earliest == Long.MAX_VALUE) {
            am.cancel(pi);
            return;
        }
        // Inexact alarm that may also fire while the device is idle
        long when = Math.max(earliest, System.currentTimeMillis() + 1000);
        // setAndAllowWhileIdle is inexact, so firing may run somewhat late.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
    }

    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel that already exists is left as it is.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                c.getString(R.string.reminders_channel), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(c.getString(R.string.reminders_channel_about));
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }

    static PendingIntent openApp(Context c, String action, int requestCode) {
        // SINGLE_TOP routes a tap to a running MainActivity through onNewIntent instead of a new
        // instance.
        Intent intent = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null) {
            intent.putExtra(EXTRA_ACTION, action);
        }
        // The request code must differ per reminder. With FLAG_UPDATE_CURRENT, PendingIntents
        // whose intents differ only in extras would otherwise share one slot and carry the last
        // action written.
        return PendingIntent.getActivity(c, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void post(Context c, JSONObject r) {
        // With notifications switched off the reminder is skipped, yet fireDue still removes it.
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return;
        ensureChannel(c);
        // The id's hash serves as both notification id and request code, so a repeated id replaces
        // the earlier notification.
        int code = r.optString("id", "").hashCode();

        // The app name is used only when the key is absent.
        String title = r.optString("title", c.getString(R.string.app_name));
        String text = r.optString("text", "");

        // What the lock screen shows when the reminder holds private details
        NotificationCompat.Builder pub = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_pet)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(c.getString(R.string.reminder_public));

        NotificationCompat.Builder n = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_pet)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(c.getResources().getColor(R.color.colorPrimary))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(pub.build())
                .setAutoCancel(true)
                .setContentIntent(openApp(c, r.optString("action", "today"), code));

        try {
            NotificationManagerCompat.from(c).notify(code, n.build());
        } catch (SecurityException ignored) {
            // Permission revoked after the check: drop this one
        }
    }
}
