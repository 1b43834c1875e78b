package cz.seldevia.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host's part in the tests: binds the listener, posts notifications, lets the app run. */
final class Host {
    static ServiceController<MyNotificationListener> controller;

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** A fresh listener of a free user, created and bound as Android binds it once access is granted. */
    static MyNotificationListener bind() {
        MyNotificationListener.isPremium = false;
        ExpandedNotifActivity.activityVisible = false;
        BillingClient.clearPurchases();
        if (controller != null && controller.get().getApplication() == app()) controller.destroy();
        return connect();
    }

    /** Gives the billing stand-in a full_version purchase and binds a new listener, which checks it. */
    static MyNotificationListener premium(boolean acknowledged) {
        BillingClient.addPurchase(new Purchase(Collections.singletonList("full_version"), "token",
                Purchase.PurchaseState.PURCHASED, acknowledged));
        controller.destroy();
        return connect();
    }

    private static MyNotificationListener connect() {
        controller = Robolectric.buildService(MyNotificationListener.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind();
        settle();
        return controller.get();
    }

    static MyNotificationListener unbound() {
        bind();
        controller.unbind();
        return controller.get();
    }

    static Notification.Builder builder(String title, String text) {
        return new Notification.Builder(app(), App.shortcutChannelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text);
    }

    static StatusBarNotification sbn(String pkg, int id, Notification n, long postTime) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, postTime);
    }

    static StatusBarNotification sbn(String pkg, int id, String title, String text, long postTime) {
        return sbn(pkg, id, builder(title, text).build(), postTime);
    }

    /** Makes the notification active, as the system does before it tells the listener. */
    static StatusBarNotification activate(StatusBarNotification sbn) {
        shadowOf(controller.get()).addActiveNotification(sbn);
        return sbn;
    }

    /** Runs the main looper until it has stayed quiet while the app's background executors work. */
    static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 15; i++) {
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Collects every broadcast of the given actions that reaches the app. */
    static List<Intent> receive(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return received;
    }

    /** "title | text" of each entry a container shows, in screen order. */
    static List<String> entries(ViewGroup container) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            result.add(((TextView) container.getChildAt(i).findViewById(R.id.title_text)).getText() + " | "
                    + ((TextView) container.getChildAt(i).findViewById(R.id.text_text)).getText());
        }
        return result;
    }
}
