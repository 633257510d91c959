package systems.prirovik.petlife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reminder alarm fired by AlarmManager. Keeps the process alive briefly so the
 * worker thread can post the notification even when nothing else is running.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync lets onReceive return at once while the thread does the disk and notification
        // work.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                PetStore.fireDue(context.getApplicationContext());
            } finally {
                // finish runs even if fireDue throws, so the broadcast is always completed.
                pending.finish();
            }
        }).start();
    }
}
