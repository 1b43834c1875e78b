/*
 * Registers the full_screen channel at high importance and the shortcut channel at low importance
 * when the process starts, before any activity or service runs. Each channel is named from a
 * string resource, and creating a channel again on later starts does not fail.
 */
package cz.seldevia.notifications;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Creates the two notification channels: the full-screen pop-up and the shortcut.
 */
public class App extends Application {
    public static final String fullScreenChannelId = "full_screen";
    public static final String shortcutChannelId = "shortcut";

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(fullScreenChannelId,
                getString(R.string.full_screen_channel), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(shortcutChannelId,
                getString(R.string.shortcut_channel), NotificationManager.IMPORTANCE_LOW));
    }
}
