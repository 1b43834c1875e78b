/*
 * Robolectric tests that drive the home screen activity against a bound notification listener.
 * Each test posts StatusBarNotifications through Host, opens the activity, lets the main looper
 * settle, and reads the drawer's entries as "title | text" strings. setUp grants overlay drawing
 * and binds a fresh listener before every test, so a test that needs an unbound listener or no
 * overlay permission overrides that first. Notifications are made active through Host.activate
 * before the activity opens or the listener is called, in the same order the system uses. The last
 * two tests render entries directly by broadcasting extras bundles.
 */
package cz.seldevia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.IconCompat;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Bound fresh in setUp; tests call its onNotificationPosted and onNotificationRemoved directly
     * to simulate the system.
     */
    private MyNotificationListener listener;
    /**
     * Fixed once per test so that offsets such as now - 1000 set a known order. Entries are
     * expected newest first.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Without overlay permission the home screen shows its overlay prompt dialog, as the
        // overlay test shows, so the permission is granted by default.
        ShadowSettings.setCanDrawOverlays(true);
        // Host.bind resets the premium flag, the pop-up visibility flag and the billing purchases.
        // It destroys the previous controller if it belongs to the current application, then
        // creates and binds a new listener.
        listener = Host.bind();
    }

    /**
     * setup() runs create, start and resume. settle then drains the main looper while background
     * work posts the loaded entries, so assertions see the finished list.
     */
    private ActivityController<HomeActivity> open() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Host.settle();
        return home;
    }

    /**
     * Holds one child view per entry. Host.entries reads title_text and text_text from each child
     * in order.
     */
    private static ViewGroup drawer(Activity home) {
        return home.findViewById(R.id.contentLayout);
    }

    @Test
    public void startCreatesChannelsShowsLoadingAndAsksForPermissions() {
        // Leaves the listener unbound, so the screen stays on its loading text instead of listing
        // entries.
        Host.unbound();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NotificationManager nm = home.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(App.fullScreenChannelId));
        assertNotNull(nm.getNotificationChannel(App.shortcutChannelId));
        assertEquals(home.getString(R.string.loading), ((TextView) home.findViewById(R.id.emptyText)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.statusView).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Request code 100 asks for both permissions in this order.
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS", "android.permission.READ_PHONE_STATE"),
                Arrays.asList(request.requestedPermissions));
        // Per the wizard test, the first activity started for a result while unbound is the wizard
        // with code 42. It is skipped here to reach the full-screen-intent settings request with
        // code 101.
        shadowOf(home).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult fullScreen = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", fullScreen.intent.getAction());
        assertEquals(101, fullScreen.requestCode);
    }

    @Test
    public void wizardOpensWhileUnboundAndReturnsOkOnceBound() {
        Host.unbound();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity.IntentForResult wizard = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(42, wizard.requestCode);
        assertEquals(WizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        // Cancelling the wizard while still unbound makes the home screen start it again with the
        // same code 42.
        shadowOf(home).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
        assertEquals(42, shadowOf(home).getNextStartedActivityForResult().requestCode);

        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class, wizard.intent).setup();
        WizardActivity activity = controller.get();
        // Opens the system notification-listener settings. The wizard stays open until a resume
        // finds the listener bound.
        activity.openNotificationAccess(null);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
        // The order matters: bind first, then pause and resume, so the wizard's resume sees the
        // connection, finishes and returns RESULT_OK.
        Host.controller.bind();
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void listShowsEachNotificationAtItsIndexLeavingOutOwnSystemBlacklistedAndSummaries() {
        // The expected list leaves out the blacklisted package, the app's own package, the
        // lockscreen package, systemui and the group summary (id 8). The grouped child (id 9) is
        // kept.
        Host.prefs().edit().putStringSet("blacklist", new HashSet<>(Collections.singletonList("com.example.spam"))).apply();
        Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now - 1000));
        Host.activate(Host.sbn("com.example.chat", 2, "Bob", "Files", now - 2000));
        Host.activate(Host.sbn("com.example.mail", 3, "Invoice", "Ready", now - 3000));
        Host.activate(Host.sbn("com.example.spam", 4, "Spam", "Buy", now));
        Host.activate(Host.sbn("cz.seldevia.notifications", 5, "Own", "x", now));
        Host.activate(Host.sbn("cz.seldevia.lockscreen", 6, "Lock", "x", now));
        Host.activate(Host.sbn("com.android.systemui", 7, "System", "x", now));
        Host.activate(Host.sbn("com.example.mail", 8, Host.builder("Group", "2 new").setGroup("g").setGroupSummary(true).build(), now));
        Host.activate(Host.sbn("com.example.mail", 9, Host.builder("Grouped", "Hi").setGroup("g").build(), now - 4000));

        HomeActivity home = open().get();

        // Order follows post time, newest first: Ann (-1000), Bob (-2000), Invoice (-3000),
        // Grouped (-4000).
        assertEquals(Arrays.asList("Ann | Lunch?", "Bob | Files", "Invoice | Ready", "Grouped | Hi"), Host.entries(drawer(home)));
        assertEquals(View.GONE, home.findViewById(R.id.notificationLayout).getVisibility());
        // Clear all is shown only when the list has entries; the empty-state test below checks the
        // opposite case.
        assertEquals(View.VISIBLE, home.findViewById(R.id.clearAllButton).getVisibility());
    }

    @Test
    public void listWithoutNotificationsShowsTheEmptyState() {
        HomeActivity home = open().get();
        assertEquals(home.getString(R.string.no_notifications), ((TextView) home.findViewById(R.id.emptyText)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.clearAllButton).getVisibility());
    }

    @Test
    public void livePostsAddEntriesAndRemovalsMoveHigherIndexesDown() {
        Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now - 1000));
        Host.activate(Host.sbn("com.example.chat", 2, "Bob", "Files", now - 2000));
        HomeActivity home = open().get();

        // A live post at now is newer than every listed entry, so it goes in at index 0 and the
        // others shift up.
        listener.onNotificationPosted(Host.activate(Host.sbn("com.example.mail", 3, "Invoice", "Ready", now)));
        Host.settle();
        assertEquals(Arrays.asList("Invoice | Ready", "Ann | Lunch?", "Bob | Files"), Host.entries(drawer(home)));

        // Removal is sent with a new StatusBarNotification that has the same package, id and post
        // time, not the posted object, and Ann's entry still goes.
        listener.onNotificationRemoved(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now - 1000));
        Host.settle();
        assertEquals(Arrays.asList("Invoice | Ready", "Bob | Files"), Host.entries(drawer(home)));
        // Each entry's tag is its index. Bob moves from 2 to 1 once Ann's entry above him is
        // removed.
        assertEquals(1, drawer(home).getChildAt(1).getTag());
    }

    @Test
    public void resumeDropsEntriesWhoseNotificationIsGone() {
        StatusBarNotification ann = Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now - 1000));
        Host.activate(Host.sbn("com.example.chat", 2, "Bob", "Files", now - 2000));
        ActivityController<HomeActivity> home = open();
        // Ann leaves; her entry's closing animation is drawn to its end, and the entry is
        // collected. She comes back before Invoice arrives, so the sync below finds a cleared
        // reference as well as her stale entry.
        listener.onNotificationRemoved(ann);
        Host.settle();
        // Drawing the drawer advances the removal animation. The second draw, after one second of
        // looper time, runs it to its end.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        drawer(home.get()).draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer(home.get()).draw(canvas);
        Host.settle();
        // Allocates a weakly held probe and calls System.gc until the probe is cleared, which
        // shows a collection has run, so the weakly held entry is gone too.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; ) System.gc();
        listener.onNotificationPosted(ann);
        listener.onNotificationPosted(Host.activate(Host.sbn("com.example.mail", 3, "Invoice", "Ready", now)));
        Host.settle();
        // Removes Ann from the listener's cache without telling the home screen. Her re-posted
        // entry is then stale, and the resume sync must drop it.
        MyNotificationListener.getNotificationCache(listener).removeNotification(ann);

        // Pause and resume trigger the sync that compares shown entries with the listener's
        // notifications.
        home.pause().resume();
        Host.settle();

        assertEquals(Arrays.asList("Invoice | Ready", "Bob | Files"), Host.entries(drawer(home.get())));
        // One fragment per remaining entry: Invoice and Bob.
        assertEquals(2, home.get().getVisibleFragments().size());
    }

    @Test
    public void clearAllCancelsEveryNotification() {
        Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now));
        HomeActivity home = open().get();
        // The click clears with no result step. settle lets the cancellations reach the listener's
        // active set.
        home.findViewById(R.id.clearAllButton).performClick();
        Host.settle();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void clearAllConfirmationClearsOnlyAfterOk() {
        Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now));
        HomeActivity home = open().get();
        // The action string is used as it stands. It makes the home screen start a confirmation
        // for result 555 with the simple flag set.
        home.sendBroadcast(new Intent("5xj2gHZikjeEbn9KtPwuotMkJw").setPackage(home.getPackageName()));
        Host.settle();
        ShadowActivity.IntentForResult dialog = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(555, dialog.requestCode);
        assertTrue(dialog.intent.getBooleanExtra("simple", false));

        // A cancelled confirmation leaves the notification active; only RESULT_OK clears it.
        shadowOf(home).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertEquals(1, listener.getActiveNotifications().length);

        shadowOf(home).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        Host.settle();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void overlayPromptShowsOnceAndOpensTheOverlaySettings() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<HomeActivity> home = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the prompt turns enable_bn off. The default true would be read if the key were
        // absent.
        assertFalse(Host.prefs().getBoolean("enable_bn", true));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(home.get()).getNextStartedActivity().getAction());

        // After dismissal, a stop and start must not show the prompt again; the latest dialog is
        // still the dismissed one.
        dialog.dismiss();
        home.stop().start();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void longPressReadsTheHomeScreenAloud() {
        Host.prefs().edit().putBoolean("tts_long_press", true).apply();
        Host.activate(Host.sbn("com.example.chat", 1, "Ann", "Lunch?", now));
        HomeActivity home = open().get();
        // The test delivers the engine's init callback itself, with SUCCESS, before any long
        // press.
        shadowOf(home.getTts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        home.findViewById(R.id.clearAllButton).performLongClick();
        assertEquals(home.getString(R.string.clear_all), shadowOf(home.getTts()).getLastSpokenText());
        home.findViewById(R.id.primarySpeakableView).performLongClick();
        assertEquals(home.getString(R.string.primary_view_description), shadowOf(home.getTts()).getLastSpokenText());
        // An entry's long press speaks three texts: a "Notification" label, the title and the
        // text. subList(2, 5) skips the two texts spoken by the earlier long presses.
        drawer(home).getChildAt(0).performLongClick();
        assertEquals(Arrays.asList("Notification", "Ann", "Lunch?"),
                shadowOf(home.getTts()).getSpokenTextList().subList(2, 5));
    }

    @Test
    public void fullScreenHidesTheSystemBarsOnHome() {
        Host.prefs().edit().putBoolean("full_screen", true).apply();
        HomeActivity home = open().get();
        // Gaining window focus is what applies the full_screen preference, so the test calls it
        // before checking the flag.
        home.onWindowFocusChanged(true);
        assertTrue((home.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    /**
     * Builds extras in the shape the entry receiver reads. Package com.example with id 1 gives the
     * fragment tag "com.example: 1, null" that shown removes.
     */
    private static Bundle entry(String title, String text, String... allText) {
        Bundle extras = new Bundle();
        extras.putString("package", "com.example");
        extras.putInt("id", 1);
        extras.putString("android.title", title);
        extras.putString("android.text", text);
        extras.putStringArrayList("all_text", new ArrayList<>(Arrays.asList(allText)));
        return extras;
    }

    /**
     * Broadcasts the extras to the app and returns the first entry's "title | text", or null if no
     * entry appeared. It then removes that entry's fragment with commitNow, so each call starts
     * from an empty drawer.
     */
    private static String shown(HomeActivity home, Bundle extras) {
        home.sendBroadcast(new Intent("a7vkhAMTgfzkKbgepkopl4xmkP").putExtras(extras).setPackage(home.getPackageName()));
        Host.settle();
        if (drawer(home).getChildCount() == 0) return null;
        String result = Host.entries(drawer(home)).get(0);
        home.getSupportFragmentManager().beginTransaction().remove(home.getSupportFragmentManager().findFragmentByTag("com.example: 1, null")).commitNow();
        return result;
    }

    @Test
    public void entryTitleAndTextFallBackInTheirOrder() {
        HomeActivity home = open().get();
        assertEquals("Ann | hi", shown(home, entry("Ann", "hi", "x", "y")));
        // The title falls back to the first non-empty all_text item, "Ann". The text takes subText
        // before anything else in all_text.
        Bundle subText = entry(null, null, "", "Ann", "hi", "", "bye");
        subText.putString("android.subText", "sub");
        assertEquals("Ann | sub", shown(home, subText));
        Bundle summary = entry(null, null, "Ann", "hi");
        summary.putString("android.summaryText", "sum");
        assertEquals("Ann | sum", shown(home, summary));
        // With no subText, summary or ticker, the text joins the non-empty all_text items after
        // the title with newlines: "hi" and "bye" give "hi\nbye".
        assertEquals("Ann | hi\nbye", shown(home, entry(null, null, "", "Ann", "hi", "", "bye")));
        Bundle ticker = entry(null, null, "Ann");
        ticker.putString("tickerText", "tick");
        assertEquals("Ann | tick", shown(home, ticker));
        // An empty title, a null text and an empty all_text produce no entry at all.
        assertNull(shown(home, entry("", null)));
        Bundle noAllText = entry("Ann", "hi");
        noAllText.remove("all_text");
        // Without all_text the given title and text are still used.
        assertEquals("Ann | hi", shown(home, noAllText));
    }

    @Test
    public void entryIconComesFromIconCompatElseTheTitleLetter() {
        HomeActivity home = open().get();
        Bundle withIcon = entry("Bob", "hi");
        withIcon.putInt("id", 2);
        // index 1 places this entry second, after the icon-less one.
        withIcon.putInt("index", 1);
        withIcon.putBundle("iconCompat", IconCompat.createWithResource(home, R.drawable.ic_play).toBundle());
        // Both broadcasts are sent before a single settle. The drawer then holds both entries in
        // index order.
        for (Bundle extras : Arrays.asList(entry("ann", "hi"), withIcon)) {
            home.sendBroadcast(new Intent("a7vkhAMTgfzkKbgepkopl4xmkP").putExtras(extras).setPackage(home.getPackageName()));
        }
        Host.settle();
        TextView letter = drawer(home).getChildAt(0).findViewById(R.id.fall_back_icon);
        assertEquals(View.VISIBLE, letter.getVisibility());
        // The fall-back letter is the title's first letter in upper case: "ann" gives "A".
        assertEquals("A", letter.getText().toString());
        View iconEntry = drawer(home).getChildAt(1);
        assertNotNull(((ImageView) iconEntry.findViewById(R.id.icon_view)).getDrawable());
        assertEquals(View.GONE, iconEntry.findViewById(R.id.fall_back_icon).getVisibility());
    }
}
