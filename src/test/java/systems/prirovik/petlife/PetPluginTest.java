/*
 * Exercises the PrirovikPet plugin by page calls and checks the results in PetStore's stored
 * reminder list and in the alarm, notification and activity shadows. update validates, trims and
 * stores reminders and arms an alarm for the earliest one; firing that alarm posts the due ones,
 * drops stale ones and re-arms for the rest. A notification's action reaches the page through
 * takeAction exactly once, on cold start or through a new intent. allowNotifications creates the
 * reminder channel whether or not the permission is granted.
 */
package systems.prirovik.petlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class PetPluginTest extends AppTest {

    /**
     * One hour in milliseconds, the unit of each reminder's at field.
     */
    private static final long HOUR = 3_600_000L;

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void updateStoresTheRemindersAndArmsTheEarliest() throws Exception {
        start(null);
        long soon = System.currentTimeMillis() + HOUR;
        String many = ("{'at':" + soon + "},").repeat(PetStore.MAX);
        // Input positions: 0 is valid with a 130-character title, 1 is a bare number, 2 has at 0,
        // 3 has no at, and 4 onward are valid; dropping positions 1 to 3 from the first MAX leaves
        // MAX - 3.
        JSONObject done = call("PrirovikPet", "update", "{'reminders':[{'id':'walk','at':" + (soon + HOUR)
                + ",'title':'" + "t".repeat(130) + "','text':'Park','action':'walks'}, 5, {'at':0}, {'title':'x'}, "
                + "{'at':" + soon + "}, " + many + "{'at':" + soon + "}]}");
        assertTrue(done.getBoolean("success"));

        JSONArray kept = PetStore.reminders(activity);
        // Only the first MAX input positions are looked at, dropped ones included
        assertEquals(PetStore.MAX - 3, kept.length());
        JSONObject walk = kept.getJSONObject(0);
        assertEquals("walk", walk.getString("id"));
        // Titles are cut to 120 characters.
        assertEquals("t".repeat(120), walk.getString("title"));
        assertEquals("walks", walk.getString("action"));
        JSONObject plain = kept.getJSONObject(1);
        // A reminder without id, title or action gets r plus its input position, an empty title
        // and the today action.
        assertEquals("r4", plain.getString("id"));
        assertEquals("", plain.getString("title"));
        assertEquals("today", plain.getString("action"));
        // The earliest at is soon, one hour before the walk, so that is when the alarm is armed.
        assertEquals(soon, alarms().peekNextScheduledAlarm().triggerAtTime);

        // An empty list clears storage and leaves no alarm armed.
        call("PrirovikPet", "update", "{'reminders':[]}");
        assertEquals(0, PetStore.reminders(activity).length());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsWhatIsDueDropsTheStaleAndArmsTheRest() throws Exception {
        start(null);
        long now = System.currentTimeMillis();
        // Feed is one minute overdue, old is seven hours overdue and vet is one hour ahead.
        call("PrirovikPet", "update", "{'reminders':[{'id':'feed','at':" + (now - 60_000)
                + ",'title':'Feed Rex','text':'Half a bowl','action':'feeding'}, {'id':'old','at':" + (now - 7 * HOUR)
                + "}, {'id':'vet','at':" + (now + HOUR) + "}]}");

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The alarm's work is awaited until only one reminder remains stored.
        await(() -> PetStore.reminders(activity).length() == 1 ? true : null);

        // Only feed is posted; old is removed without a notification.
        assertEquals(1, shadowOf(notifications()).size());
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(PetStore.CHANNEL, posted.getChannelId());
        assertEquals("Feed Rex", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half a bowl", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_pet, posted.getSmallIcon().getResId());
        assertEquals(activity.getColor(R.color.colorPrimary), posted.color);
        // The lock-screen public version carries a fixed string instead of the reminder text.
        assertEquals(activity.getString(R.string.reminder_public),
                posted.publicVersion.extras.getString(Notification.EXTRA_TEXT));
        // Tapping opens the app with the reminder's action as an extra.
        assertEquals("feeding", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra(PetStore.EXTRA_ACTION));
        assertEquals("vet", PetStore.reminders(activity).getJSONObject(0).getString("id"));
        assertEquals(now + HOUR, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aTappedActionReachesThePageOnceColdAndWarm() throws Exception {
        // Cold start: the activity is launched with the intent PetStore.openApp wraps, and
        // takeAction gives the action once, then nothing.
        start(shadowOf(PetStore.openApp(RuntimeEnvironment.getApplication(), "feeding", 1)).getSavedIntent());
        assertEquals("feeding", call("PrirovikPet", "takeAction", "{}").getJSONObject("data").getString("action"));
        assertFalse(call("PrirovikPet", "takeAction", "{}").getJSONObject("data").has("action"));

        // Warm start: a new intent makes the plugin evaluate window.__petAction() in the page,
        // after which the action is again handed out only once.
        controller.newIntent(shadowOf(PetStore.openApp(activity, "walks", 2)).getSavedIntent());
        await(() -> shadowOf(web).getLastEvaluatedJavascript().contains("window.__petAction()") ? true : null);
        assertEquals("walks", call("PrirovikPet", "takeAction", "{}").getJSONObject("data").getString("action"));
        assertFalse(call("PrirovikPet", "takeAction", "{}").getJSONObject("data").has("action"));
    }

    @Test
    public void allowNotificationsAsksAndAnswersWithTheChannelMade() throws Exception {
        start(null);
        ShadowActivity shadow = shadowOf(activity);
        for (boolean yes : new boolean[] { true, false }) {
            String id = send("PrirovikPet", "allowNotifications", "{}");
            // The permission request shows up as an activity started for result, whose names extra
            // lists the notification permission.
            ShadowActivity.IntentForResult asked = await(shadow::getNextStartedActivityForResult);
            String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, names[0]);
            // On a device a denied permission switches the app's notifications off
            shadowOf(notifications()).setNotificationsEnabled(yes);
            // The reply mimics the system permission screen's result: the names asked and one
            // grant or deny code.
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[] { yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
            // granted follows the outcome, and the channel with its name and description exists in
            // both cases.
            assertEquals(yes, answer(id).getJSONObject("data").getBoolean("granted"));
            NotificationChannel channel = notifications().getNotificationChannel(PetStore.CHANNEL);
            assertEquals(activity.getString(R.string.reminders_channel), channel.getName());
            assertEquals(activity.getString(R.string.reminders_channel_about), channel.getDescription());
            // Deleting the channel makes the next round prove that it is created again.
            notifications().deleteNotificationChannel(PetStore.CHANNEL);
        }

        // With the permission already held, the call answers at once, starts no request and still
        // creates the channel.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(notifications()).setNotificationsEnabled(true);
        assertTrue(call("PrirovikPet", "allowNotifications", "{}").getJSONObject("data").getBoolean("granted"));
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.reminders_channel),
                notifications().getNotificationChannel(PetStore.CHANNEL).getName());
    }

    @Test
    public void openNotificationSettingsShowsTheAppsScreen() throws Exception {
        start(null);
        // The app's own notification settings screen is started for this package.
        assertTrue(call("PrirovikPet", "openNotificationSettings", "{}").getBoolean("success"));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shown.getAction());
        assertEquals(activity.getPackageName(), shown.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
