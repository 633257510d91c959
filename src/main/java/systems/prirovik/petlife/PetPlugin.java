/*
 * Exposes reminders and notification controls to the page as the "PrirovikPet" plugin. update
 * checks and trims the page's reminder list and hands it to PetStore, which stores it and arms the
 * next alarm. MainActivity fills the static pendingAction slot when a notification opens the app,
 * and takeAction empties it. Both run under the class lock, so each action reaches the page at
 * most once. allowNotifications requests the runtime permission where the platform has one, then
 * reports whether notifications are enabled.
 */
package systems.prirovik.petlife;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "PrirovikPet",
        permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class PetPlugin extends Plugin {

    private static String pendingAction;

    static synchronized void setPendingAction(String action) {
        pendingAction = action;
    }

    private static synchronized String takePendingAction() {
        String action = pendingAction;
        pendingAction = null;
        return action;
    }

    /* Mirror the upcoming reminders to disk and arm the next alarm */
    @PluginMethod
    public void update(PluginCall call) {
        try {
            JSONArray in = call.getArray("reminders", new JSArray());
            JSONArray out = new JSONArray();
            // The cap counts input positions, not kept entries. Of 130 inputs whose first 10 lack
            // a positive "at", only inputs 10 to 119 survive, 110 in all.
            for (int i = 0; i < in.length() && i < PetStore.MAX; i++) {
                JSONObject one = in.optJSONObject(i);
                // Past times are not rejected here. PetStore arms them about a second ahead, then
                // posts them or drops them as stale.
                if (one == null || one.optLong("at", 0) <= 0) continue;
                JSONObject keep = new JSONObject();
                // An entry without an id gets one from its input position, such as "r3".
                keep.put("id", cut(one.optString("id", "r" + i), 80));
                keep.put("at", one.optLong("at"));
                keep.put("title", cut(one.optString("title", ""), 120));
                keep.put("text", cut(one.optString("text", ""), 300));
                keep.put("action", cut(one.optString("action", "today"), 20));
                out.put(keep);
            }
            PetStore.save(getContext(), out);
            call.resolve();
        } catch (Exception e) {
            call.reject("Couldn't set the reminders", e);
        }
    }

    /* Collect the action of a tapped notification (consume once) */
    @PluginMethod
    public void takeAction(PluginCall call) {
        JSObject res = new JSObject();
        String action = takePendingAction();
        // When nothing is pending an empty object is resolved, so the page sees no action key.
        if (action != null) {
            res.put("action", action);
        }
        call.resolve(res);
    }

    @PluginMethod
    public void allowNotifications(PluginCall call) {
        // Below API 33 notifications need no runtime permission, so only the current setting is
        // reported.
        if (Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "onNotificationsAnswer");
        } else {
            resolveNotifications(call);
        }
    }

    @PermissionCallback
    private void onNotificationsAnswer(PluginCall call) {
        resolveNotifications(call);
    }

    private void resolveNotifications(PluginCall call) {
        PetStore.ensureChannel(getContext());
        JSObject res = new JSObject();
        // The answer reflects whether notifications are enabled now, not just the reply to the
        // permission request.
        res.put("granted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(res);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the settings screen fails to open, the error is ignored and the call still resolves.
        try {
            getContext().startActivity(intent);
        } catch (Exception ignored) {}
        call.resolve();
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
