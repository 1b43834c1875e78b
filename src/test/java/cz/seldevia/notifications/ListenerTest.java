/*
 * Robolectric tests of the notification listener service: pop-up decisions, the shortcut
 * notification, billing state, settings screens and the broadcast hooks. Each test binds a fresh
 * listener through Host and posts StatusBarNotifications by calling onNotificationPosted directly.
 * It then settles the main looper and inspects the activity the app started, notifications held by
 * the NotificationManager shadow, shared preferences, or the broadcasts collected in received.
 * JUnit builds a new instance for each test, so the receiver behind received is registered before
 * setUp and catches every broadcast of its four actions for that test alone. nextId gives each
 * post its own notification id.
 */
package cz.seldevia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ListenerTest {
    /**
     * Replaced by tests that need different preferences or permissions, which rebind after
     * changing them.
     */
    private MyNotificationListener listener;
    private final long now = System.currentTimeMillis();
    /**
     * The action names are used as they stand. The first is also read as an int extra key and
     * stored as a preference key in the tests below.
     */
    private final List<Intent> received = Host.receive("Rl03x9zJyTVG3qX8RZusLri76y", "hIRGbAGxHcDgiyghMyHJObxZDP",
            "cz.seldevia.notifications.NOTIFICATION_POSTED_LOCKSCREEN", "YfzyL8cRjBR/wn0caGz/YJA1Tb");
    /**
     * Starts at 1 per test, so the n-th post in a test gets id n. The tag assertion at the end
     * relies on this.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        listener = Host.bind();
    }

    private NotificationManager notificationManager() {
        return Host.app().getSystemService(NotificationManager.class);
    }

    /** Posts a notification as the system does and returns the pop-up the listener started, if any. */
    private Intent post(Notification.Builder builder, long postTime) {
        // Clearing first means a null return shows that this post started nothing.
        shadowOf(Host.app()).clearNextStartedActivities();
        listener.onNotificationPosted(Host.activate(Host.sbn("com.example.chat", nextId++, builder.build(), postTime)));
        Host.settle();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private Intent post(Notification.Builder builder) {
        return post(builder, now);
    }

    /**
     * Limits the broadcast to the app's package, then settles so the receivers and any work they
     * start have run.
     */
    private void send(String action) {
        Host.app().sendBroadcast(new Intent(action).setPackage(Host.app().getPackageName()));
        Host.settle();
    }

    @Test
    public void newNotificationOpensThePopUpOrTheFullScreenNotification() {
        // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK, which the
        // intent carries along with the new_task extra.
        Intent popUp = post(Host.builder("Ann", "Lunch?"));
        assertEquals(ExpandedNotifActivity.class.getName(), popUp.getComponent().getClassName());
        assertTrue(popUp.getBooleanExtra("new_task", false));
        assertTrue((popUp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Ann", popUp.getBundleExtra("extras").getString(Notification.EXTRA_TITLE));

        // Without overlay permission no activity is started. A notification with id 667 on the
        // full-screen channel carries a content intent instead.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(post(Host.builder("Bob", "Hi")));
        Notification fullScreen = shadowOf(notificationManager()).getNotification(667);
        assertEquals(App.fullScreenChannelId, fullScreen.getChannelId());
        assertNotNull(fullScreen.contentIntent);
    }

    @Test
    public void noPopUpWhenOngoingLowPriorityInACallInPowerSaveOrForAnAppJustUsed() {
        // Each of these posts must start nothing. Call state and power save are reset after use so
        // the later posts are judged on their own.
        assertNull(post(Host.builder("a", "x").setOngoing(true)));
        assertNull(post(Host.builder("b", "x").setPriority(Notification.PRIORITY_LOW)));
        shadowOf(listener.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(post(Host.builder("c", "x")));
        shadowOf(listener.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(listener.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertNull(post(Host.builder("d", "x")));
        shadowOf(listener.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);

        Host.prefs().edit().putBoolean("suppress_foreground", true).apply();
        // With suppress_foreground on but no usage-stats access, the post still pops up.
        assertNotNull(post(Host.builder("e", "x")));
        // Grants usage-stats access and records com.example.chat as last used 90 seconds before
        // now. That counts as just used, so the next post from it is suppressed.
        shadowOf(listener.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(listener.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.chat")
                        .setFirstTimeStamp(now - 100_000).setLastTimeStamp(now - 90_000).setLastTimeUsed(now - 90_000).build());
        assertNull(post(Host.builder("f", "x")));
    }

    @Test
    public void visiblePopUpIsSentTheNotificationInstead() {
        // Building the pop-up activity from the first intent makes it visible for the second post.
        Robolectric.buildActivity(ExpandedNotifActivity.class, post(Host.builder("Ann", "Lunch?"))).setup();
        Intent next = post(Host.builder("Bob", "Hi"));
        // With a pop-up already visible, the listener sends this broadcast, and the started intent
        // has no FLAG_ACTIVITY_NEW_TASK.
        assertEquals("hIRGbAGxHcDgiyghMyHJObxZDP", received.get(received.size() - 1).getAction());
        assertEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("Bob", next.getBundleExtra("extras").getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void repeatedTextWithin15SecondsIgnoringDigitsSetsTheBlockButton() {
        Notification.Builder first = Host.builder("Chat", "3 new messages").setPriority(Notification.PRIORITY_HIGH);
        // Posted under id 99 without activating it; only the repeat timing and text are under
        // test.
        listener.onNotificationPosted(Host.sbn("com.example.chat", 99, first.build(), now));
        Host.settle();
        // "4 new messages" matches "3 new messages" once digits are ignored, 10 s after the first
        // post. This is within 15 s, so block_button is set.
        assertTrue(repost("4 new messages", now + 10_000));
        // 20 s after the previous post, so outside the 15 s window even though the text still
        // matches.
        assertFalse(repost("5 new messages", now + 30_000));
        // Only 1 s after the previous post, but the text differs, so there is no block button.
        assertFalse(repost("new replies", now + 31_000));
    }

    /**
     * Reposts under the same id and returns the block_button extra of the pop-up that post
     * started.
     */
    private boolean repost(String text, long postTime) {
        shadowOf(Host.app()).clearNextStartedActivities();
        Notification n = Host.builder("Chat", text).setPriority(Notification.PRIORITY_HIGH).build();
        listener.onNotificationPosted(Host.sbn("com.example.chat", 99, n, postTime));
        Host.settle();
        return shadowOf(Host.app()).getNextStartedActivity().getBooleanExtra("block_button", false);
    }

    @Test
    public void freeUserWithNewMessageVibrationIsVibrated() {
        Host.prefs().edit().putBoolean("notifications_new_message_vibrate", true).apply();
        post(Host.builder("Ann", "Lunch?"));
        Vibrator vibrator = Host.app().getSystemService(Vibrator.class);
        // A free user with this preference is vibrated with the listener's own pattern.
        assertTrue(Arrays.equals(MyNotificationListener.VIBRATE_PATTERN, shadowOf(vibrator).getPattern()));
    }

    @Test
    public void settingsOpenWithEveryKeyAndTheNewTextSizeShowsOnReturn() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // A tap on the primary view opens settings for result 69.
        home.get().findViewById(R.id.primarySpeakableView).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(69, settings.requestCode);
        PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup().get();
        for (String key : Arrays.asList("text_size", "app_language", "full_screen", "tts_long_press", "enable_bn",
                "display_shortcut", "show_shortcut_switch", "vibrate_tap", "notifications_new_message_vibrate",
                "wake_on_notification", "auto_hide", "tap_delay", "enable_blacklist", "suppress_foreground",
                "enable_password", "password")) {
            // The key is passed as the failure message, so a missing preference is named in the
            // failure.
            assertNotNull(key, screen.findPreference(key));
        }

        // The new size is stored before the OK result, so the home screen reads it when that
        // result arrives.
        Host.prefs().edit().putString("text_size", "large").apply();
        shadowOf(home.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        TextView title = home.get().findViewById(R.id.secondarySpeakableView);
        // "large" maps to 22 sp, converted to pixels with the display metrics and compared within
        // 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, home.get().getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01);
    }

    @Test
    public void passwordGuardsTheSettings() {
        Host.prefs().edit().putBoolean("enable_password", true).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains the activities started while the screen was created, so the next one seen comes
        // from openSettings.
        while (shadowOf(home).getNextStartedActivityForResult() != null) {
        }
        home.openSettings(home.findViewById(R.id.primarySpeakableView));
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        // With enable_password on, the password dialog comes first, with code 669.
        assertEquals(669, ask.requestCode);
        assertEquals(DialogActivity.class.getName(), ask.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // A cancelled password check starts nothing; only RESULT_OK opens SettingsActivity.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void shortcutFollowsDisplayShortcutAndUnbinding() {
        // Binding alone posts shortcut 666 on the shortcut channel, opening HomeActivity.
        Notification shortcut = shadowOf(notificationManager()).getNotification(666);
        assertEquals(App.shortcutChannelId, shortcut.getChannelId());
        assertEquals(HomeActivity.class.getName(), shadowOf(shortcut.contentIntent).getSavedIntent().getComponent().getClassName());

        Host.prefs().edit().putBoolean("display_shortcut", false).apply();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Creating the home screen with display_shortcut off cancels the shortcut.
        assertNull(shadowOf(notificationManager()).getNotification(666));
        Host.prefs().edit().putBoolean("display_shortcut", true).apply();
        // Pausing the home screen re-reads display_shortcut and posts the shortcut again.
        home.pause();
        assertNotNull(shadowOf(notificationManager()).getNotification(666));
        // Unbinding the listener cancels the shortcut; a locale change then brings it back.
        Host.controller.unbind();
        assertNull(shadowOf(notificationManager()).getNotification(666));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Host.settle();
        assertNotNull(shadowOf(notificationManager()).getNotification(666));
    }

    @Test
    public void premiumShortcutSwitchTurnsPopUpsOverWithTheOverlayToast() {
        Host.prefs().edit().putBoolean("show_shortcut_switch", true).apply();
        listener = Host.premium(true);
        Notification shortcut = shadowOf(notificationManager()).getNotification(666);
        // The premium shortcut's first action offers to turn pop-ups off while they are on.
        assertEquals(Host.app().getString(R.string.disable_bn), shortcut.actions[0].title.toString());

        // The action string is used as it stands. It toggles enable_bn and relabels the shortcut
        // action.
        send("o0Wq9Zbesks8ZazVixc1RxWc8C");
        assertFalse(Host.prefs().getBoolean("enable_bn", true));
        assertEquals(Host.app().getString(R.string.enable_bn), shadowOf(notificationManager()).getNotification(666).actions[0].title.toString());
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays denied, toggling again leaves enable_bn off and shows the overlay toast
        // instead.
        send("o0Wq9Zbesks8ZazVixc1RxWc8C");
        assertFalse(Host.prefs().getBoolean("enable_bn", true));
        assertEquals(Host.app().getString(R.string.overlay_permission_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callEndAndLeavingPowerSaveReloadAllNotifications() {
        // Grants phone state, then rebinds so the new listener starts with the permission.
        shadowOf(Host.app()).grantPermissions("android.permission.READ_PHONE_STATE");
        listener = Host.bind();
        Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now));
        // Going off-hook and back to idle counts as a call end.
        shadowOf(listener.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(listener.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.settle();
        // The reload broadcast's int extra is 1 here, with one notification active.
        assertEquals(1, received.get(received.size() - 1).getIntExtra("Rl03x9zJyTVG3qX8RZusLri76y", -1));
        // Cleared so that get(0) below is the first broadcast after the power-save change.
        received.clear();
        Host.app().sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Host.settle();
        assertEquals(1, received.get(0).getIntExtra("Rl03x9zJyTVG3qX8RZusLri76y", -1));
    }

    @Test
    public void appLanguageSetsTheLocaleOfTheListenerAndTheScreens() {
        Host.prefs().edit().putString("app_language", "pt-BR").apply();
        // Rebinds after storing "pt-BR" so the listener picks up the language at start.
        listener = Host.bind();
        assertEquals(new Locale("pt", "BR"), listener.getResources().getConfiguration().getLocales().get(0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(new Locale("pt", "BR"), home.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void purchaseCheckFollowsTheBillingAnswers() {
        // Stored true so the test can see the free-user check reset it to false.
        Host.prefs().edit().putBoolean("Rl03x9zJyTVG3qX8RZusLri76y", true).apply();
        listener = Host.bind();
        assertFalse(MyNotificationListener.isPremium);
        assertFalse(Host.prefs().getBoolean("Rl03x9zJyTVG3qX8RZusLri76y", true));

        // Even an unacknowledged full_version purchase makes the user premium and stores true.
        Host.premium(false);
        assertTrue(MyNotificationListener.isPremium);
        assertTrue(Host.prefs().getBoolean("Rl03x9zJyTVG3qX8RZusLri76y", false));

        BillingClient.clearPurchases();
        // A disconnect does not drop premium at once; after 5 s of looper time the recheck finds
        // no purchase and drops it.
        Host.controller.get().onBillingServiceDisconnected();
        assertTrue(MyNotificationListener.isPremium);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(MyNotificationListener.isPremium);
    }

    @Test
    public void lockScreenHooksSendEachNotificationAndOpenOneWithUnlock() {
        Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now));
        Host.activate(Host.sbn("com.example.mail", 2, "Invoice", "Ready", now));
        // Asks the listener to send each active notification. Two notifications give two
        // broadcasts whose action ends in LOCKSCREEN.
        send("cz.seldevia.notifications.GET_ALL_LOCKSCREEN");
        assertEquals(2, received.stream().filter(i -> i.getAction().endsWith("LOCKSCREEN")).count());

        shadowOf(Host.app()).clearNextStartedActivities();
        // The tag format is "package: id, tag", as in the fragment tags. A known tag opens that
        // notification's pop-up with unlock set.
        Host.app().sendBroadcast(new Intent("cz.seldevia.notifications.OPEN_EXTENDED").putExtra("tag", "com.example.mail: 2, null")
                .setPackage(Host.app().getPackageName()));
        Host.settle();
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("unlock", false));
        assertEquals("Invoice", open.getBundleExtra("extras").getString(Notification.EXTRA_TITLE));

        // A tag that matches no active notification starts nothing.
        Host.app().sendBroadcast(new Intent("cz.seldevia.notifications.OPEN_EXTENDED").putExtra("tag", "com.example.gone: 9, null")
                .setPackage(Host.app().getPackageName()));
        Host.settle();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void extrasCarryTextsActionsAndTheFirstNonDataRemoteInput() {
        // Allows no free-form input and has no choices, so it takes no text. buildExtras skips it
        // and uses the next remote input.
        RemoteInput dataOnly = new RemoteInput.Builder("data").setAllowFreeFormInput(false).setChoices(new CharSequence[0])
                .setAllowDataType("image/png", true).build();
        RemoteInput reply = new RemoteInput.Builder("reply").setLabel("Reply").setChoices(new CharSequence[]{"Yes"}).build();
        PendingIntent pi = PendingIntent.getBroadcast(Host.app(), 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
        Notification n = Host.builder("Ann", "hi").setSubText("sub").setStyle(new Notification.BigTextStyle().bigText("big"))
                .addAction(new Notification.Action.Builder(null, "Reply", pi).addRemoteInput(dataOnly).addRemoteInput(reply).build())
                .addAction(new Notification.Action.Builder(null, "Later", pi).build()).build();
        StatusBarNotification sbn = Host.sbn("com.example.chat", 1, n, now);
        ArrayList<String> texts = listener.extractTexts(sbn);
        // Expected texts are title, big text and sub text. The plain text "hi" is not among them.
        assertEquals(Arrays.asList("Ann", "big", "sub"), texts);

        Intent intent = new Intent();
        MyNotificationListener.buildExtras(listener, sbn, n, intent, texts, false);
        Bundle[] actions = (Bundle[]) intent.getParcelableArrayExtra("actions");
        assertEquals("Reply", actions[0].getCharSequence("title").toString());
        assertEquals("reply", actions[0].getBundle("remoteInput").getString("resultKey"));
        assertTrue(actions[0].getBundle("remoteInput").getBoolean("allowFreeFormInput"));
        // The second action, "Later", has no remote input, so its bundle carries none.
        assertNull(actions[1].getBundle("remoteInput"));
        assertEquals(texts, intent.getStringArrayListExtra("all_text"));
        // buildExtras returns null for a notification from the app's own package.
        assertNull(MyNotificationListener.buildExtras(listener, Host.sbn(Host.app().getPackageName(), 2, n, now), n, intent, texts, false));
    }

    @Test
    public void blacklistedAndAlwaysBlockedPackagesAreLeftOutOfTheTags() {
        Host.prefs().edit().putStringSet("blacklist", new HashSet<>(List.of("com.example.spam"))).apply();
        // With nextId starting at 1, spam gets id 1, the always-blocked package id 2 and chat id
        // 3.
        for (String pkg : Arrays.asList("com.example.spam", "com.miui.networkassistant", "com.example.chat")) {
            Host.activate(Host.sbn(pkg, nextId++, "t", "x", now));
        }
        // The two action strings are used as they stand. The last broadcast received carries the
        // tags list.
        send("7M21Ca33p6Kg8YiuM8K6b8fscE");
        send("S8g3pfXvyRV+U+KKb6ChsPPA6D");
        // Only com.example.chat is left, with id 3 and a null tag.
        assertEquals(List.of("com.example.chat: 3, null"), received.get(received.size() - 1).getStringArrayListExtra("tags"));
    }
}
