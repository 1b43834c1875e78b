/*
 * Drives the expanded notification view, the reply and confirmation dialogs and the home drawer as
 * Android would. A notification is made active, the listener is told it was posted, and the intent
 * it starts is replayed into a built activity. Every pending intent made here targets one
 * broadcast action, so counting received shows which taps fired. Each test starts bound as a free
 * user with overlay drawing allowed. makePremium swaps in a premium listener so a test can compare
 * the two cases. Host.settle follows each step whose effects are then checked.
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
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ExpandedViewTest {
    /**
     * makePremium reassigns this field, so read it after that call rather than keeping an old
     * reference.
     */
    private MyNotificationListener listener;
    private final long now = System.currentTimeMillis();
    /**
     * JUnit builds a fresh instance for each test, so this list starts empty every test and exists
     * before setUp runs.
     */
    private final List<Intent> received = Host.receive("test.ACTION");
    private int nextId = 1;

    @Before
    public void setUp() {
        // No test here covers the case where overlay drawing is refused.
        ShadowSettings.setCanDrawOverlays(true);
        listener = Host.bind();
    }

    /**
     * Distinct request codes keep the pending intents distinct, since getBroadcast returns the
     * same one for an equal intent and code. FLAG_MUTABLE lets remote-input results be filled in
     * when one is sent.
     */
    private static PendingIntent broadcast(int code) {
        return PendingIntent.getBroadcast(Host.app(), code, new Intent("test.ACTION").setPackage(Host.app().getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }

    private void makePremium() {
        listener = Host.premium(true);
    }

    /** The listener's pop-up for a new notification, opened as Android opens the started intent. */
    private ActivityController<ExpandedNotifActivity> popUp(Notification n) {
        // Clearing first makes the following getNextStartedActivity return this notification's
        // pop-up rather than one left over from an earlier step.
        shadowOf(Host.app()).clearNextStartedActivities();
        // nextId++ gives each pop-up its own notification id, all from the same package.
        StatusBarNotification sbn = Host.activate(Host.sbn("com.example.chat", nextId++, n, now));
        listener.onNotificationPosted(sbn);
        Host.settle();
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ExpandedNotifActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ExpandedNotifActivity> controller = Robolectric.buildActivity(ExpandedNotifActivity.class, started).setup();
        Host.settle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedEntryOpensTheExpandedViewAndClearRemovesIt() {
        Notification n = Host.builder("Ann", "Lunch?").setStyle(new Notification.BigTextStyle().bigText("Lunch at noon?"))
                .addAction(new Notification.Action.Builder(null, "Later", broadcast(1)).build()).build();
        Host.activate(Host.sbn("com.example.chat", 1, n, now));
        // Home is built after the notification is active, so its drawer holds exactly one entry.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.settle();
        ViewGroup drawer = home.findViewById(R.id.contentLayout);
        drawer.getChildAt(0).performClick();
        // The entry's click starts the expanded view for a result, which is captured from home's
        // shadow.
        ShadowActivity.IntentForResult tap = shadowOf(home).getNextStartedActivityForResult();

        ExpandedNotifActivity expanded = Robolectric.buildActivity(ExpandedNotifActivity.class, tap.intent).setup().get();
        Host.settle();
        assertEquals("Ann", text(expanded, R.id.title));
        assertEquals("Lunch at noon?", text(expanded, R.id.description));
        assertFalse(text(expanded, R.id.time).isEmpty());
        // Only the first child of actions is compared. It reads "Later | ": the action title
        // followed by an empty second part.
        assertEquals(Collections.singletonList("Later | "), Host.entries(expanded.findViewById(R.id.actions)).subList(0, 1));

        expanded.findViewById(R.id.clearButton).performClick();
        Host.settle();
        assertTrue(expanded.isFinishing());
        assertEquals(0, listener.getActiveNotifications().length);
        // The result is not delivered to home automatically here, so the expanded view's result
        // code is passed in by hand before the drawer is checked.
        shadowOf(home).receiveResult(tap.intent, shadowOf(expanded).getResultCode(), null);
        Host.settle();
        assertEquals(0, drawer.getChildCount());
    }

    @Test
    public void openSendsTheContentIntentAndDismisses() {
        // A 40 by 20 bitmap is enough to make the picture view visible with rounded corners.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ExpandedNotifActivity expanded = popUp(Host.builder("Ann", "Lunch?").setContentIntent(broadcast(2))
                .setStyle(new Notification.BigPictureStyle().bigPicture(picture)).build()).get();
        ImageView shown = expanded.findViewById(R.id.picture);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The corner radius must equal a dimension resource, within 0.01.
        assertEquals(expanded.getResources().getDimension(0x7f070064), ((RoundedBitmapDrawable) shown.getDrawable()).getCornerRadius(), 0.01);
        ((ViewGroup) expanded.findViewById(R.id.controls)).getChildAt(1).performClick();
        // The tap on controls child 1 must send the content intent once and leave no active
        // notification.
        Host.settle();
        assertEquals(1, received.size());
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void actionEntrySendsItsIntentAndCloses() {
        Notification n = Host.builder("Ann", "Lunch?").addAction(new Notification.Action.Builder(null, "Later", broadcast(3)).build()).build();
        ExpandedNotifActivity expanded = popUp(n).get();
        ((ViewGroup) expanded.findViewById(R.id.actions)).getChildAt(0).performClick();
        // Tapping action entry 0 sends that action's pending intent and finishes the pop-up.
        Host.settle();
        assertEquals(1, received.size());
        assertTrue(expanded.isFinishing());
    }

    @Test
    public void replyReachesThePendingIntentAsRemoteInputResult() {
        // Two choices should appear as two buttons. A second activity on the same intent then
        // covers a typed reply.
        RemoteInput input = new RemoteInput.Builder("reply_key").setLabel("Reply").setChoices(new CharSequence[]{"Yes", "No"}).build();
        Notification n = Host.builder("Ann", "Lunch?")
                .addAction(new Notification.Action.Builder(null, "Reply", broadcast(4)).addRemoteInput(input).build()).build();
        ExpandedNotifActivity expanded = popUp(n).get();
        ((ViewGroup) expanded.findViewById(R.id.actions)).getChildAt(0).performClick();
        // An action with remote input opens RemoteInputActivity for a result instead of sending
        // its intent at once.
        Intent replyIntent = shadowOf(expanded).getNextStartedActivityForResult().intent;
        assertEquals(RemoteInputActivity.class.getName(), replyIntent.getComponent().getClassName());

        RemoteInputActivity choice = Robolectric.buildActivity(RemoteInputActivity.class, replyIntent).setup().get();
        ViewGroup choices = choice.findViewById(R.id.choicesLayout);
        assertEquals(2, choices.getChildCount());
        // Picking a choice sends straight away, so received.get(0) holds Yes and the typed reply
        // becomes the second broadcast.
        choices.getChildAt(0).performClick();
        RemoteInputActivity typed = Robolectric.buildActivity(RemoteInputActivity.class, replyIntent).setup().get();
        ((EditText) typed.findViewById(R.id.replyInput)).setText("On my way");
        typed.onSendClick(null);
        Host.settle();

        assertEquals("Yes", RemoteInput.getResultsFromIntent(received.get(0)).getCharSequence("reply_key").toString());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(received.get(1)).getCharSequence("reply_key").toString());
        assertTrue(choice.isFinishing() && typed.isFinishing());
    }

    /**
     * Presses block and checks that confirmation is asked through DialogActivity under request
     * code 666. It then answers OK and reports whether the pop-up both finished and added the
     * package to the blacklist string set. The activity is torn down each time so that no old
     * controller remains.
     */
    private boolean blocks(ActivityController<ExpandedNotifActivity> controller) {
        ExpandedNotifActivity expanded = controller.get();
        View block = expanded.findViewById(R.id.blockButton);
        block.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(expanded).getNextStartedActivityForResult();
        assertEquals(666, ask.requestCode);
        assertEquals(DialogActivity.class.getName(), ask.intent.getComponent().getClassName());
        shadowOf(expanded).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Set<String> blacklist = Host.prefs().getStringSet("blacklist", Collections.emptySet());
        boolean finished = expanded.isFinishing();
        controller.pause().stop().destroy();
        return finished && blacklist.contains("com.example.chat");
    }

    @Test
    public void blockingBlacklistsTheAppOnlyForPremiumUsers() {
        // The same notification is posted twice under id 1, one second apart. The first pop-up
        // intent is drained unread, and the repeat's intent must carry block_button.
        Notification n = Host.builder("Ann", "Lunch?").setPriority(Notification.PRIORITY_HIGH).build();
        listener.onNotificationPosted(Host.activate(Host.sbn("com.example.chat", 1, n, now)));
        Host.settle();
        shadowOf(Host.app()).getNextStartedActivity();
        listener.onNotificationPosted(Host.activate(Host.sbn("com.example.chat", 1, n, now + 1000)));
        Host.settle();
        Intent repeated = shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(repeated.getBooleanExtra("block_button", false));
        // As a free user, confirming the block must not both finish and blacklist.
        assertFalse(blocks(Robolectric.buildActivity(ExpandedNotifActivity.class, repeated).setup()));

        makePremium();
        // The premium case also turns on enable_blacklist.
        Host.prefs().edit().putBoolean("enable_blacklist", true).apply();
        assertTrue(blocks(popUp(Host.builder("Bob", "Hi").build())));
        shadowOf(Host.app()).clearNextStartedActivities();
        // A new notification from the blacklisted package, under id 50, must start no pop-up.
        listener.onNotificationPosted(Host.activate(Host.sbn("com.example.chat", 50, "Carl", "Yo", now)));
        Host.settle();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void popUpTimersRunInSecondsForPremiumUsersOnly() throws InterruptedException {
        // auto_hide 2 and tap_delay 1 are in seconds. With premium, clear stays disabled for at
        // least 0.9 s and the pop-up finishes after at least 1.9 s, each bound 100 ms short of the
        // setting. A free user gets neither the delay nor the wake lock and screen-on flag.
        Host.prefs().edit().putString("auto_hide", "2").putString("tap_delay", "1").putBoolean("wake_on_notification", true).apply();
        ExpandedNotifActivity free = popUp(Host.builder("Ann", "Lunch?").build()).get();
        assertFalse(free.tapDelayPending);
        assertEquals(0, free.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        makePremium();
        // Timing starts before the pop-up opens, so the elapsed times include its setup.
        long start = System.nanoTime();
        ExpandedNotifActivity expanded = popUp(Host.builder("Bob", "Hi").build()).get();
        View clear = expanded.findViewById(R.id.clearButton);
        assertTrue(expanded.tapDelayPending);
        assertFalse(clear.isEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((expanded.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        while (!clear.isEnabled() && System.nanoTime() - start < 5_000_000_000L) Host.settle();
        // Polling stops after 5 s of real time, so a clear button that never enables fails here.
        // The finish check below allows 6 s.
        assertTrue(clear.isEnabled());
        assertTrue(System.nanoTime() - start >= 900_000_000L);
        assertFalse(expanded.isFinishing());
        while (!expanded.isFinishing() && System.nanoTime() - start < 6_000_000_000L) Host.settle();
        assertTrue(expanded.isFinishing());
        assertTrue(System.nanoTime() - start >= 1_900_000_000L);
    }

    @Test
    public void textSizeSetsTheThemeOfHomeAndExpandedViews() {
        Host.prefs().edit().putString("text_size", "large").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Large text is expected to be 22sp, converted to the pixel size that TextView reports.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, home.getResources().getDisplayMetrics());
        assertEquals(large, ((TextView) home.findViewById(R.id.secondarySpeakableView)).getTextSize(), 0.01);
        assertEquals(large, ((TextView) popUp(Host.builder("Ann", "Lunch?").build()).get().findViewById(R.id.description)).getTextSize(), 0.01);
    }

    @Test
    public void longPressSpeaksAndFullScreenHidesTheBarsForPremiumOnly() {
        Host.prefs().edit().putBoolean("tts_long_press", true).putBoolean("full_screen", true).apply();
        ExpandedNotifActivity free = popUp(Host.builder("Ann", "Lunch?").build()).get();
        // The init listener is called by hand with SUCCESS so the pop-up can speak before the long
        // press.
        shadowOf(free.getTts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        free.findViewById(R.id.description).performLongClick();
        // Long-press speech works for a free user. Only the full-screen flag differs between free
        // and premium.
        assertEquals("Lunch?", shadowOf(free.getTts()).getLastSpokenText());
        // Window focus is given by hand before the system UI flags are read.
        free.onWindowFocusChanged(true);
        assertEquals(0, free.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        makePremium();
        ExpandedNotifActivity premium = popUp(Host.builder("Bob", "Hi").build()).get();
        premium.onWindowFocusChanged(true);
        assertTrue((premium.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    /**
     * Opens the expanded view straight from an extras bundle, without the listener. The package is
     * always set to the chat app.
     */
    private static ExpandedNotifActivity show(Bundle extras) {
        extras.putString("package", "com.example.chat");
        return Robolectric.buildActivity(ExpandedNotifActivity.class, new Intent().putExtra("extras", extras)).setup().get();
    }

    /**
     * Arguments pair as key, value, key, value. An odd count throws ArrayIndexOutOfBoundsException
     * when the last key is read.
     */
    private static Bundle texts(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        return extras;
    }

    @Test
    public void titleAndDescriptionFallBackInTheirOrder() {
        // Description precedence as checked: text lines joined by newlines, then big text, text,
        // summary text and sub text. Each later bundle drops the previous winner.
        Bundle lines = texts(Notification.EXTRA_BIG_TEXT, "big", Notification.EXTRA_TEXT, "text");
        lines.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{"one", "two"});
        assertEquals("one\ntwo", text(show(lines), R.id.description));
        assertEquals("big", text(show(texts(Notification.EXTRA_BIG_TEXT, "big", Notification.EXTRA_TEXT, "text")), R.id.description));
        assertEquals("text", text(show(texts(Notification.EXTRA_TEXT, "text", Notification.EXTRA_SUMMARY_TEXT, "sum")), R.id.description));
        assertEquals("sum", text(show(texts(Notification.EXTRA_SUMMARY_TEXT, "sum", Notification.EXTRA_SUB_TEXT, "sub")), R.id.description));
        assertEquals("sub", text(show(texts(Notification.EXTRA_SUB_TEXT, "sub")), R.id.description));

        Bundle allText = texts(Notification.EXTRA_TITLE, "Ann");
        // Empty strings in all_text are skipped. The first remaining string, Bob, acts as a title
        // and the rest form the description "hi\nbye". An explicit title such as Ann still wins
        // over Bob.
        allText.putStringArrayList("all_text", new ArrayList<>(List.of("", "Bob", "hi", "", "bye")));
        ExpandedNotifActivity fromAllText = show(allText);
        assertEquals("Ann", text(fromAllText, R.id.title));
        assertEquals("hi\nbye", text(fromAllText, R.id.description));
        Bundle update = new Bundle(allText);
        update.putStringArrayList("all_text", new ArrayList<>(List.of("Bob", "new")));
        // Sending this broadcast with a new all_text replaces the open view's description in
        // place.
        fromAllText.sendBroadcast(new Intent("a7vkhAMTgfzkKbgepkopl4xmkP").putExtras(update).setPackage(fromAllText.getPackageName()));
        Host.settle();
        assertEquals("new", text(fromAllText, R.id.description));
        allText.remove(Notification.EXTRA_TITLE);
        assertEquals("Bob", text(show(allText), R.id.title));

        // With no texts at all, the no_title and no_text strings are shown.
        ExpandedNotifActivity empty = show(new Bundle());
        assertEquals(empty.getString(R.string.no_title), text(empty, R.id.title));
        assertEquals(empty.getString(R.string.no_text), text(empty, R.id.description));

        // An activity that finishes in onCreate goes straight to onDestroy.
        ActivityController<ExpandedNotifActivity> withoutExtras = Robolectric.buildActivity(ExpandedNotifActivity.class, new Intent()).create();
        assertTrue(withoutExtras.get().isFinishing());
        withoutExtras.destroy();
    }

    @Test
    public void emptyEntryTapFiresTheDefaultIntentElseOpensTheApp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // First a summary entry with texts and an empty all_text is broadcast to the open home
        // screen, then the same entry blanked and given a default action intent.
        Bundle extras = texts("package", home.getPackageName(), "android.title", "Ann", "android.text", "hi");
        extras.putBoolean("isSummary", true);
        extras.putStringArrayList("all_text", new ArrayList<>());
        Intent post = new Intent("a7vkhAMTgfzkKbgepkopl4xmkP").setPackage(home.getPackageName());
        home.sendBroadcast(new Intent(post).putExtras(extras));
        Host.settle();
        extras.putString("android.title", "");
        extras.putString("android.text", "");
        extras.putParcelable("defaultActionIntent", broadcast(5));
        home.sendBroadcast(new Intent(post).putExtras(extras));
        Host.settle();
        // Tapping child 0 after the blank update fires defaultActionIntent, counted once.
        View entry = ((ViewGroup) home.findViewById(R.id.contentLayout)).getChildAt(0);
        entry.performClick();
        Host.settle();
        assertEquals(1, received.size());

        // Without the default intent the tap opens the entry's app instead. That package is this
        // app, so HomeActivity is started.
        extras.remove("defaultActionIntent");
        home.sendBroadcast(new Intent(post).putExtras(extras));
        Host.settle();
        entry.performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * No window_title extra is passed, so the dialog's title is set to null.
     */
    private static ActivityController<DialogActivity> dialog(boolean simple, boolean cancelButton) {
        Intent intent = new Intent(Host.app(), DialogActivity.class).putExtra("title", "Sure?").putExtra("simple", simple)
                .putExtra("cancel_button", cancelButton);
        return Robolectric.buildActivity(DialogActivity.class, intent).setup();
    }

    /**
     * Types into the password field even in simple mode, where it is hidden, then presses OK and
     * returns the result code.
     */
    private static int answer(boolean simple, String typed) {
        DialogActivity activity = dialog(simple, false).get();
        ((EditText) activity.findViewById(R.id.password_input)).setText(typed);
        activity.onOkClick(null);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void dialogConfirmsSimplyOrOnlyOnTheStoredPassword() {
        // Simple mode confirms with any input. An empty entry fails while no password is stored,
        // and once 1234 is stored only an exact match succeeds.
        assertEquals(Activity.RESULT_OK, answer(true, ""));
        assertEquals(Activity.RESULT_CANCELED, answer(false, ""));
        Host.prefs().edit().putString("password", "1234").apply();
        assertEquals(Activity.RESULT_OK, answer(false, "1234"));
        assertEquals(Activity.RESULT_CANCELED, answer(false, "123"));

        assertEquals(View.GONE, dialog(true, false).get().findViewById(R.id.cancel_button).getVisibility());
        DialogActivity withCancel = dialog(true, true).get();
        // Cancel finishes without setting a result, which reads back as RESULT_CANCELED.
        withCancel.findViewById(R.id.cancel_button).performClick();
        assertTrue(withCancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withCancel).getResultCode());
    }

    /**
     * Draws the pop-up header's background into a 4 by 4 bitmap and reads pixel (2, 2), so the
     * check sees the colour actually painted.
     */
    private int headerColour(int notificationColour) {
        View header = popUp(Host.builder("Ann", "Lunch?").setColor(notificationColour).build()).get().findViewById(R.id.header);
        Bitmap drawn = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        header.getBackground().setBounds(0, 0, 4, 4);
        header.getBackground().draw(new Canvas(drawn));
        return drawn.getPixel(2, 2);
    }

    /**
     * Native graphics mode makes drawing produce real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerTakesTheNotificationColourUnlessItIsLightOrTransparent() {
        // The first colour is used unchanged. White and transparent both give the same fallback
        // colour instead.
        assertEquals(0xFF0D47A1, headerColour(0xFF0D47A1));
        assertEquals(0xFF373737, headerColour(Color.WHITE));
        assertEquals(0xFF373737, headerColour(Color.TRANSPARENT));
    }
}
