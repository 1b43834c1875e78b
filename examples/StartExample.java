/*
 * Runs as a single Robolectric test whose only output is the console listing and a PNG, with no
 * assertions. Lines of the text file become StatusBarNotification objects registered on the
 * listener's shadow. HomeActivity is built only after every notification is active, and its drawer
 * is expected to fill with one child for each. The main looper is polled until that happens or
 * about two seconds pass, and only then is the drawer printed and the window drawn.
 */
package cz.seldevia.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: does the host's part under Robolectric and no more. It binds MyNotificationListener
 * as Android does once notification access is granted, makes active the notifications listed in
 * the file given by -Dnotifications (one a line: package | title | text), opens HomeActivity,
 * prints each entry the home screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Without -Dnotifications the file is examples/notifications.txt, resolved against the
        // working directory.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("notifications", "examples/notifications.txt")));
        MyNotificationListener listener = Robolectric.buildService(MyNotificationListener.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind().get();
        int id = 0;
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            // Limit 3 keeps any further pipes inside the text. A line such as "a|b" splits into
            // two parts, so parts[2] throws ArrayIndexOutOfBoundsException.
            String[] parts = line.split("\\|", 3);
            Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), App.shortcutChannelId)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(parts[1].trim()).setContentText(parts[2].trim()).build();
            // Ids start at 1 and each post time is id seconds before now, so the third entry is
            // dated 3000 ms earlier. The package string fills both the package and op-package
            // arguments.
            shadowOf(listener).addActiveNotification(new StatusBarNotification(parts[0].trim(), parts[0].trim(), ++id,
                    null, Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis() - id * 1000L));
        }

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ViewGroup drawer = home.get().findViewById(R.id.contentLayout);
        // At most 100 rounds of a 20 ms sleep plus a looper idle, about two seconds in all. The
        // loop can end with fewer than id children.
        for (int i = 0; i < 100 && drawer.getChildCount() < id; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View entry = drawer.getChildAt(i);
            System.out.println(((TextView) entry.findViewById(R.id.title_text)).getText() + " | "
                    + ((TextView) entry.findViewById(R.id.text_text)).getText());
        }

        View decor = home.get().getWindow().getDecorView();
        // A fixed 480 by 800 pixel layout keeps the snapshot independent of the emulated display
        // size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/home.png");
    }
}
