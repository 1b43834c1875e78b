/*
 * Shows one notification in a full-screen activity, built from a Bundle of extras taken from the
 * launching intent. onCreate reads those extras and the preferences, inflates the layout and calls
 * bindNotification. bindNotification fills the header colour and icon, title, description, time,
 * the picture (decoded on a background thread) and one fragment per action. A
 * NotificationReceiver, registered from onStart to onStop, handles in-app broadcasts that finish
 * the screen, rebind it to updated extras, open another copy or re-enable the controls; the
 * auto-hide and tap-delay timers post some of those broadcasts. The buttons call
 * cancelNotification, defaultAction and blockNotification, and a confirmed block returns through
 * onActivityResult with request code 666.
 */
package cz.seldevia.notifications;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.IconCompat;

import logging.Logger;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import util.IndexedTextPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclass of TtsActivity; it overrides onTtsReady and calls initTts, and uses the inherited tts
 * field for long-press speech.
 */
public class ExpandedNotifActivity extends TtsActivity {

    /**
     * Data of the notification on screen; replaced by an update broadcast, read by the receiver
     * for tag matching, and cleared in onDestroy.
     */
    Bundle extras;
    SharedPreferences prefs;
    /**
     * Set at the end of every bind; null means the notification has no default action, which
     * defaultAction and the resume broadcast handling both check.
     */
    PendingIntent defaultIntent;
    /**
     * Only created when the activity is launched with the new_task extra, so it and the two
     * futures stay null otherwise.
     */
    ScheduledExecutorService scheduler;
    ScheduledFuture autoHideTask;
    ScheduledFuture tapDelayTask;
    LinearLayout layout;
    IntentFilter actionFilter;
    NotificationReceiver notificationReceiver;
    PowerManager.WakeLock wakeLock;
    /**
     * True from the moment the controls are disabled until the tap-delay broadcast re-enables
     * them.
     */
    public boolean tapDelayPending = false;
    /**
     * A single thread, so picture decodes queued by successive binds run one after another; shut
     * down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Static, so it is shared by every instance; onStart sets it and onStop clears it, and the
     * last instance to change state wins.
     */
    public static boolean activityVisible;


    public ExpandedNotifActivity() {
        // Created empty here; onCreate adds the actions before onStart registers the receiver with
        // this filter.
        actionFilter = new IntentFilter();
    }

    /**
     * Lets the inner receiver repaint the screen after it replaces extras.
     */
    static void rebind(ExpandedNotifActivity act){
        act.bindNotification();
    }

    /**
     * Walks the tree depth first, enabling or disabling every descendant view, not only direct
     * children. A null group returns at once.
     */
    public static void setChildrenEnabled(ViewGroup viewGroup, SharedPreferences prefs, boolean enabled){
        if (viewGroup == null){
            return;
        }
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            // Haptic feedback follows the vibrate_tap preference, read again for each view,
            // defaulting to on.
            view.setHapticFeedbackEnabled(prefs.getBoolean("vibrate_tap", true));
            if (view instanceof ViewGroup)
                setChildrenEnabled((ViewGroup)view, prefs, enabled);
        }
    }

    /**
     * Returns date and time when the post is on an earlier day of the year or in another year,
     * otherwise time only. For example, a postTime of 0 (the default when the extra is missing)
     * falls in 1970, so the year differs and both date and time are shown.
     */
    private String formatPostTime(Context context, long postTime){
        Calendar now = Calendar.getInstance();
        Calendar posted = Calendar.getInstance();
        posted.setTimeInMillis(postTime);
        if (now.get(Calendar.DAY_OF_YEAR) > posted.get(Calendar.DAY_OF_YEAR) || now.get(Calendar.YEAR) != posted.get(Calendar.YEAR)){
            return DateFormat.getDateFormat(context).format(postTime) + " " + DateFormat.getTimeFormat(context).format(postTime);
        }
        else{
            return DateFormat.getTimeFormat(context).format(postTime);
        }
    }

    /**
     * Uses relative luminance from 0 to 1: white gives 1.0 and counts as light, while the default
     * gray #373737 gives about 0.04 and does not.
     */
    private static boolean isLightColor(int color) {
        return ColorUtils.calculateLuminance(color) > .6;
    }

    /**
     * Runs on the UI thread, posted by loadPicture. A NullPointerException leaves the picture view
     * as it was.
     */
    private void showPicture(Bitmap picture){
        try {
            ImageView img = findViewById(ViewIds.picture);
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), picture);
            drawable.setCornerRadius(getResources().getDimension(DimenIds.pictureCornerRadius));
            img.setImageDrawable(drawable);
            img.setVisibility(View.VISIBLE);
        }
        catch (NullPointerException e){
        }
    }

    /**
     * Runs on backgroundExecutor. Catching Throwable also covers OutOfMemoryError from a large
     * image, so a failed decode simply shows no picture.
     */
    private void loadPicture(){
        try{
            // Requests a collection before allocating a possibly large bitmap.
            System.gc();
            byte[] pictureBytes = extras.getByteArray(Notification.EXTRA_PICTURE);
            if (pictureBytes != null){
                final Bitmap picture = decodeBitmap(pictureBytes);
                if (picture != null){
                    // Prepares the bitmap's drawing data here, off the UI thread.
                    picture.prepareToDraw();
                    runOnUiThread(() -> showPicture(picture));
                }
            }
        }
        catch (Throwable e){
        }
    }

    /**
     * From Android 14 (UPSIDE_DOWN_CAKE) on, the send carries options that allow the target to
     * start an activity from the background; older versions use a plain send. A null intent throws
     * NullPointerException, which defaultAction relies on.
     */
    private void sendIntent(PendingIntent intent) throws PendingIntent.CanceledException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            intent.send(this, 0, null, null, null, null, activityOptions.toBundle());
        } else {
            intent.send();
        }
    }

    /**
     * Detaches every background drawable's callback, then removes children bottom-up, so drawables
     * no longer hold references to the view tree. Called from onDestroy on the scroll view.
     */
    private void releaseViews(View v) {
        if (v == null) return;
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                releaseViews(vg.getChildAt(i));
            }
            vg.removeAllViews();
        }
    }

    /**
     * Used both for the first bind and for rebinds after an update, so each view's visibility,
     * text and alpha is set explicitly on every path rather than left from the last bind. Null
     * extras finish the activity.
     */
    private void bindNotification() {
        if (extras == null){
            finish();
            return;
        }

        final Button block_button = findViewById(ViewIds.blockButton);
        // The button is shown only for premium users with enable_blacklist on; onCreate may show
        // it afterwards because of the block_button extra.
        if (MyNotificationListener.isPremium && prefs.getBoolean("enable_blacklist", false))
            block_button.setVisibility(View.VISIBLE);
        else
            block_button.setVisibility(View.GONE);

        Button clear_button = findViewById(ViewIds.clearButton);
        if (!extras.getBoolean("clearable", true))
            clear_button.setVisibility(View.GONE);
        else
            clear_button.setVisibility(View.VISIBLE);

        final FrameLayout header = findViewById(ViewIds.header);
        // A missing colour, a fully transparent one, or one with luminance above 0.6 is replaced
        // by the same dark gray before tinting the header.
        int col = extras.getInt("color", Color.parseColor("#373737"));
        if (Color.alpha(col) == 0 || isLightColor(col))
            col = Color.parseColor("#373737");
        header.getBackground().setTint(col);

        ImageView largeIcon = findViewById(ViewIds.largeIcon);
        ImageView headerIcon = findViewById(ViewIds.headerIcon);
        TextView fallback = findViewById(ViewIds.fallbackLetter);

        // All three icon views are hidden first so the chosen one is the only one visible after a
        // rebind.
        largeIcon.setVisibility(View.GONE);
        headerIcon.setVisibility(View.GONE);
        fallback.setVisibility(View.GONE);

            // Icon order: the big large icon, then the large icon bytes, then the header icon
            // chain below. Either large icon makes the header background fully transparent.
            Bitmap bigLargeIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON_BIG);
            Bitmap largeIconBitmap = decodeBitmap(extras.getByteArray(Notification.EXTRA_LARGE_ICON));
            if (bigLargeIcon != null) {
                largeIcon.setImageBitmap(bigLargeIcon);
                largeIcon.setVisibility(View.VISIBLE);
                header.getBackground().setAlpha(0);
            } else if (largeIconBitmap != null) {
                largeIcon.setImageBitmap(largeIconBitmap);
                largeIcon.setVisibility(View.VISIBLE);
                header.getBackground().setAlpha(0);
            } else {
                // A rebind from a large icon brings the header background back.
                header.getBackground().setAlpha(0xFF);
                // Steps 1 to 4 below stop at the first one that sets this flag.
                boolean iconLoaded = false;
                
                // 1. Zkusit IconCompat.createFromBundle
                Bundle iconCompatBundle = extras.getBundle("iconCompat");
                if (iconCompatBundle != null) {
                    try {
                        IconCompat iconCompat = IconCompat.createFromBundle(iconCompatBundle);
                        if (iconCompat != null) {
                            Drawable iconDrawable = iconCompat.loadDrawable(this);
                            if (iconDrawable != null) {
                                // Only colour and vector drawables are tinted white; bitmaps keep
                                // their own colours. mutate() keeps the tint from changing other
                                // users of the same drawable state.
                                if (iconDrawable instanceof ColorDrawable
                                        || iconDrawable instanceof VectorDrawable) {
                                    iconDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                                }
                                headerIcon.setImageDrawable(iconDrawable);
                                headerIcon.setVisibility(View.VISIBLE);
                                iconLoaded = true;
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e, "Failed to load IconCompat for header");
                    }
                }

                // 2. Zkusit klasický resId
                if (!iconLoaded) {
                    try {
                        // Loads the small icon by resource id from the posting package. A missing
                        // package, a null package name or an unknown id is caught and leads on to
                        // step 3.
                        Context remoteContext = createPackageContext(extras.getString("package"), 0);
                        Drawable d = remoteContext.getResources().getDrawable(extras.getInt("icon"), null);
                        // Both branches apply the same white tint; other drawable types are left
                        // as they are.
                        if (d instanceof ColorDrawable) {
                            d.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        } else if (d instanceof VectorDrawable) {
                            d.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        }
                        headerIcon.setImageDrawable(d);
                        headerIcon.setVisibility(View.VISIBLE);
                        iconLoaded = true;
                    } catch (PackageManager.NameNotFoundException | Resources.NotFoundException | NullPointerException e) {
                        Logger.error(e, "Small icon not found");
                    }
                }

                // 3. Ikona aplikace z PackageManageru
                if (!iconLoaded) {
                    // An empty or null package name skips this step.
                    String pkgName = extras.getString("package");
                    if (pkgName != null && !pkgName.isEmpty()) {
                        try {
                            Drawable appIcon = getPackageManager().getApplicationIcon(pkgName);
                            if (appIcon != null) {
                                headerIcon.setImageDrawable(appIcon);
                                headerIcon.setVisibility(View.VISIBLE);
                                iconLoaded = true;
                            }
                        } catch (PackageManager.NameNotFoundException ignore) {}
                    }
                }

                // 4. Pokud nic nefunguje, použít iniciálu titulku
                if (!iconLoaded) {
                    fallback.setVisibility(View.VISIBLE);
                    String titleText = extras.getString(Notification.EXTRA_TITLE);
                    if (titleText != null && !titleText.isEmpty()) {
                        // Taking the first code point keeps a character made of a surrogate pair
                        // whole. For example, a title of "émile" shows "É". An empty or null title
                        // leaves the letter view with its previous text.
                        int firstCodePoint = Character.codePointAt(titleText, 0);
                        String firstLetter = new String(Character.toChars(firstCodePoint));
                        fallback.setText(firstLetter.toUpperCase());
                    }
                }
            }

        // all_text may be absent; an empty list keeps the size checks below valid.
        ArrayList<String> text = extras.getStringArrayList("all_text");
        if (text == null)
            text = new ArrayList<>();
        String title = extras.getString(Notification.EXTRA_TITLE);
        // The result supplies both the title fallback and, through its index, the start of the
        // description fallback.
        IndexedTextPair firstNonBlankLine = HomeActivity.findFirstNonEmpty(text, 0);
        // Title order: EXTRA_TITLE, then the first non-blank all_text line, then the noTitle
        // string.
        if (title != null) {
            ((TextView) findViewById(ViewIds.title)).setText(title);
        }
        else if (firstNonBlankLine != null) {
            ((TextView) findViewById(ViewIds.title)).setText(firstNonBlankLine.text);
        }
        else {
            ((TextView) findViewById(ViewIds.title)).setText(StringIds.noTitle);
        }

        TextView description = findViewById(ViewIds.description);
        String bigText = extras.getString(Notification.EXTRA_BIG_TEXT);
        // Description order: the inbox lines, then big text, plain text, summary text, sub text,
        // the remaining all_text lines, and finally the noText string.
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null){
            StringBuilder builder = new StringBuilder();
            // Lines are joined with a newline between them and none after the last. For example,
            // ["a", "b"] becomes "a\nb".
            for (int i = 0; i < lines.length; i++) {
                builder.append(lines[i]);
                if (i < lines.length -1)
                    builder.append("\n");
            }
            description.setText(builder);
        }
        else if (bigText != null){
            description.setText(bigText);
        }
        else{
            String plainText = extras.getString(Notification.EXTRA_TEXT);
            String subtext = extras.getString(Notification.EXTRA_SUB_TEXT);
            String summaryText = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
            if (plainText != null) {
                description.setText(plainText);
            } else if (summaryText != null) {
                description.setText(summaryText);
            } else if (subtext != null) {
                description.setText(subtext);
            }
            else if (text.size() > 1){
                // Lines start after the one used as the title. For example, all_text ["", "Hi",
                // "msg"] has its first non-blank line at index 1, so reading starts at index 2.
                // Blank and null lines are skipped. A rebind starts from an empty description.
                description.setText("");
                int startIndex = 1;
                if (firstNonBlankLine != null)
                    startIndex = firstNonBlankLine.index + 1;
                for (int i = startIndex; i < text.size(); i++) {
                    String line = text.get(i);
                    if (line != null && !"".equals(line)) {
                        description.append(line);
                        if (i < text.size() - 1)
                            description.append("\n");
                    }
                }
            }
            else{
                description.setText(StringIds.noText);
            }
        }

        TextView time = findViewById(ViewIds.time);
        // A missing postTime becomes 0; see formatPostTime for how that value is shown.
        long postTime = extras.getLong("postTime", 0);
        time.setText(formatPostTime(ExpandedNotifActivity.this, postTime));

        // The decode runs off the UI thread; each bind queues one more.
        backgroundExecutor.execute(this::loadPicture);

        // Each action gets a fragment tagged by its position, "0", "1" and so on. On a rebind the
        // fragment with that tag is found and updated in place, and only missing positions are
        // added, all in one transaction. For example, a second bind with two actions finds "0" and
        // "1" and adds nothing.
        Parcelable[] actions = extras.getParcelableArray("actions");
        if (actions != null) {
            findViewById(ViewIds.actions).setVisibility(View.VISIBLE);
            Integer count = 0;
            androidx.fragment.app.FragmentTransaction transaction;
            transaction = getSupportFragmentManager().beginTransaction();
            for (Parcelable action : actions) {
                // Each array entry is expected to be a Bundle; any other Parcelable throws
                // ClassCastException here.
                Bundle bundle = (Bundle) action;
                ActionFragment fragment = (ActionFragment) getSupportFragmentManager().findFragmentByTag(count.toString());
                if (fragment == null) {
                    fragment = new ActionFragment();
                }
                fragment.setRemoteInputExtras(bundle.getBundle("remoteInput"));
                fragment.setTitle(bundle.getString("title"));
                PendingIntent actionIntent = bundle.getParcelable("actionIntent");
                Logger.debug("Action[%d] title=%s, actionIntent=%s, bundle keys=%s", count, bundle.getString("title"), actionIntent, bundle.keySet());
                fragment.setActionIntent(actionIntent);

                // Action icon order: IconCompat bundle, then a resource id from the posting
                // package, then the fragment's fallback view when the id is 0 or can't be loaded.
                boolean iconLoaded = false;
                Bundle iconCompatBundle = bundle.getBundle("iconCompat");
                if (iconCompatBundle != null) {
                    try {
                        IconCompat iconCompat = IconCompat.createFromBundle(iconCompatBundle);
                        if (iconCompat != null) {
                            Drawable iconDrawable = iconCompat.loadDrawable(this);
                            if (iconDrawable != null) {
                                fragment.setIcon(iconDrawable);
                                iconLoaded = true;
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e, "Failed to load IconCompat for action");
                    }
                }

                if (!iconLoaded) {
                    int actionIconResId = bundle.getInt("icon", 0);
                    if (actionIconResId != 0) {
                        try {
                            Context remoteContext = createPackageContext(extras.getString("package"), 0);
                            fragment.setIcon(remoteContext.getResources().getDrawable(actionIconResId, null));
                        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                            fragment.useFallbackIconView();
                        }
                    } else {
                        fragment.useFallbackIconView();
                    }
                }
                // The fragment also gets the package, the raw icon id and the IconCompat bundle,
                // whether or not an icon was loaded above.
                Bundle args = new Bundle();
                args.putString("package", extras.getString("package"));
                args.putInt("icon", bundle.getInt("icon"));
                args.putBundle("iconCompat", iconCompatBundle);
                fragment.setNotificationExtras(args);
                if (getSupportFragmentManager().findFragmentByTag(count.toString()) == null)
                    transaction.add(ViewIds.actions, fragment, count.toString());
                count++;
            }
            // commit throws IllegalStateException after the activity state has been saved, which
            // can happen when a broadcast triggers a rebind; such errors are reported, not
            // rethrown.
            try {
                transaction.commit();
            }
            catch (IllegalStateException e) {
                Logger.report(e);
            }
            catch (NullPointerException e){
                Logger.report(e);
            }
        }

        // Read last, so defaultAction and the resume check see the value from the latest bind.
        defaultIntent = extras.getParcelable("defaultActionIntent");
    }

    @Override
    protected void onTtsReady() {
        // Long-press speech is only wired when tts_long_press is on. Each listener returns true to
        // consume the long press, and QUEUE_FLUSH cuts off anything still being spoken.
        if (prefs.getBoolean("tts_long_press", false)){
            View root = findViewById(ViewIds.root);
            TextView title = findViewById(ViewIds.title);
            TextView description = findViewById(ViewIds.description);
            Button clear_button = findViewById(ViewIds.clearButton);
            Button block_button = findViewById(ViewIds.blockButton);
            TextView time = findViewById(ViewIds.time);
            View.OnLongClickListener speakTitle;
            speakTitle = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(title.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            };
            // A long press on the root view speaks the title; the other views speak their own
            // text.
            root.setOnLongClickListener(speakTitle);
            View.OnLongClickListener speakDescription = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(description.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            };
            description.setOnLongClickListener(speakDescription);
            View.OnLongClickListener speakClearButton = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(clear_button.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            };
            clear_button.setOnLongClickListener(speakClearButton);
            View.OnLongClickListener speakBlockButton = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(block_button.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            };
            block_button.setOnLongClickListener(speakBlockButton);
            View.OnLongClickListener speakTime = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(time.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            };
            time.setOnLongClickListener(speakTime);
        }
    }

    /**
     * Runs only for premium users, after the block dialog returns RESULT_OK. Adding a package that
     * is already in the set leaves it unchanged.
     */
    public void addToBlacklist(){
        if (MyNotificationListener.isPremium) {
            Set<String> blacklist = prefs.getStringSet("blacklist", new HashSet<>());
            if (blacklist != null) {
                // The set returned by SharedPreferences must not be modified in place
                blacklist = new HashSet<>(blacklist);
                blacklist.add(extras.getString("package"));
            }
            else {
                blacklist = new HashSet<>();
                blacklist.add(extras.getString("package"));
            }
            prefs.edit().putStringSet("blacklist", blacklist).apply();
        }
    }

    public PendingIntent getDefaultIntent(){
        return defaultIntent;
    }

    public void blockNotification(View view){
        // Opens a simple confirmation dialog with a cancel button.
        Intent i = new Intent(this, DialogActivity.class);
        i.putExtra("simple", true);
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(extras.getString("package"), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String appName;
        // Falls back to the raw package name when the app is not installed.
        if (appInfo != null){
            appName = (String)packageManager.getApplicationLabel(appInfo);
        }
        else {
            appName = extras.getString("package");
        }
        i.putExtra("title", String.format(getString(StringIds.blockAppTitle), appName));
        i.putExtra("cancel_button", true);
        // Request code 666 is matched in onActivityResult, where a confirmation adds the package
        // to the blacklist.
        startActivityForResult(i, 666);
    }

    /**
     * Broadcasts the whole extras bundle to this app only (setPackage), sets result 666 and closes
     * the screen.
     */
    public void cancelNotification(View view){
        // Non-premium users always get the vibration; premium users follow vibrate_tap.
        if (!MyNotificationListener.isPremium || prefs.getBoolean("vibrate_tap", true))
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        Intent i = new Intent("OCAQ8AMIIBCgKCAQEArCTZM763");
        i.putExtras(extras);
        i.setPackage(getPackageName());
        sendBroadcast(i);
        setResult(666);
        finish();
    }

    /**
     * Fires the default action, then broadcasts only the identifying fields (package, id, tag,
     * key) with the same action string that cancelNotification uses. If sending is cancelled, the
     * cancellation is reported and no broadcast is sent.
     */
    public void defaultAction(View view){
        if (!MyNotificationListener.isPremium || prefs.getBoolean("vibrate_tap", true))
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        try {
            sendIntent(defaultIntent);
            Intent i = new Intent("OCAQ8AMIIBCgKCAQEArCTZM763");
            i.putExtra("package", extras.getString("package"));
            i.putExtra("id", extras.getInt("id", 0));
            i.putExtra("tag", extras.getString("tag"));
            i.putExtra("key", extras.getString("key"));
            i.setPackage(getPackageName());
            sendBroadcast(i);
        }
        catch (PendingIntent.CanceledException e){
            Logger.report(e);
        }
        catch (NullPointerException e) {
            // No default intent: open the app when the notification has no text
            TextView description = findViewById(ViewIds.description);
            // Only when the description is empty is the posting app's launch intent started.
            if (description.getText() == null || "".equals(description.getText())) {
                Intent i = getPackageManager().getLaunchIntentForPackage(extras.getString("package"));
                startActivity(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed block dialog (request 666, RESULT_OK) blacklists the package and closes
        // the screen.
        if (requestCode == 666 && resultCode == RESULT_OK){
            addToBlacklist();
            finish();
        }
    }

    /**
     * Null bytes give null; bytes BitmapFactory cannot decode also give null.
     */
    public static Bitmap decodeBitmap(byte[] bytes){
        if (bytes != null)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        else
            return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect for the views about to be
        // created.
        HomeActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The receiver and the filter must be ready before onStart registers them.
        notificationReceiver = new NotificationReceiver(this);
        actionFilter.addAction("SCorJ8co38y3BPQE4jmKIxBXQj");
        actionFilter.addAction("a7vkhAMTgfzkKbgepkopl4xmkP");
        actionFilter.addAction("4ht4AJn/f34b4b2hCLe59ajlcn");
        actionFilter.addAction("0LrQuZQSzbH3VQF06I+ET2pTIt");
        actionFilter.addAction("hIRGbAGxHcDgiyghMyHJObxZDP");
        actionFilter.addAction("YfzyL8cRjBR/wn0caGz/YJA1Tb");

        // Extras come from a nested "extras" bundle when present, otherwise from the intent's own
        // extras.
        extras = intent.getBundleExtra("extras");
        if (extras == null){
            extras = intent.getExtras();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The unlock extra lets the screen show over the lock screen and dismiss the keyguard.
        if (intent.getBooleanExtra("unlock", false)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // The layout must be set before bindNotification, which looks up its views.
        setContentView(LayoutIds.expandedNotif);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(667);
        bindNotification();
        // Re-applies full-screen mode whenever system UI visibility changes.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                applyFullScreen(MyNotificationListener.isPremium && prefs.getBoolean("full_screen", false));
            }
        });

        if (intent.getBooleanExtra("new_task", false)){
            scheduler =
                    Executors.newScheduledThreadPool(2);
            // Both timers stay off (-1) unless the user is premium; the preferences store the
            // seconds as strings, and a non-numeric value throws NumberFormatException.
            int autoHideTime = -1;
            int tapDelayTime = -1;
            if (MyNotificationListener.isPremium) {
                autoHideTime = Integer.valueOf(prefs.getString("auto_hide", "-1"));
                tapDelayTime = Integer.valueOf(prefs.getString("tap_delay", "-1"));
            }
            if (autoHideTime > 0 || tapDelayTime > 0){
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wcooKwW763MONcgX1GoxXQIDAQ");
                // The wake lock timeout is the longer of the two delays in milliseconds. For
                // example, auto_hide 10 and tap_delay 3 give 10000 ms; auto_hide 5 with tap_delay
                // -1 gives 5000 ms.
                wakeLock.acquire(autoHideTime > tapDelayTime ? autoHideTime * 1000 : tapDelayTime * 1000);
            }
            if (autoHideTime > 0) {
                // After autoHideTime seconds, the broadcast this task sends makes the receiver
                // finish the activity.
                autoHideTask = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent("4ht4AJn/f34b4b2hCLe59ajlcn");
                        i.setPackage(getPackageName());
                        sendBroadcast(i);
                    }
                }, autoHideTime, TimeUnit.SECONDS);
            }
            // layout is assigned only on this path; the receiver re-enables it when the tap delay
            // ends.
            layout = findViewById(ViewIds.controls);
            if (tapDelayTime > 0){
                tapDelayPending = true;
                setChildrenEnabled(layout, prefs, false);
                // The controls stay disabled until this broadcast reaches the receiver after
                // tapDelayTime seconds.
                tapDelayTask = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent("0LrQuZQSzbH3VQF06I+ET2pTIt");
                        i.setPackage(getPackageName());
                        sendBroadcast(i);
                    }
                }, tapDelayTime, TimeUnit.SECONDS);
            }
            if (intent.getBooleanExtra("wake", false)){
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        // Runs after bindNotification, so the block_button extra can show a button that the bind
        // hid.
        if ((MyNotificationListener.isPremium && prefs.getBoolean("enable_blacklist", false)) || intent.getBooleanExtra("block_button", false)){
            findViewById(ViewIds.blockButton).setVisibility(View.VISIBLE);
        }
        initTts();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true interrupts a timer task that is running. The wake lock is released
        // only if still held, because its timeout may already have released it.
        super.onDestroy();
        if (autoHideTask != null)
            autoHideTask.cancel(true);
        if (tapDelayTask != null)
            tapDelayTask.cancel(true);
        if (scheduler != null)
            scheduler.shutdown();
        if (wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
        }
        backgroundExecutor.shutdown();
        // An activity opened without extras has finished in bindNotification and has none to clear.
        if (extras != null)
            extras.clear();
        // Views are released after the executors stop, so no queued picture load is still pending.
        releaseViews(findViewById(ViewIds.scrollView));
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Requests a collection whenever the screen leaves the foreground.
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Announces that this screen is in the foreground. onStart has already registered this
        // instance's receiver, so it and every other registered instance handle the broadcast.
        Intent i = new Intent("S8g3pfXvyRV+U+KKb6ChsPPA6D");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("onStart");
        activityVisible = true;
        // Registered as not exported, so only broadcasts from this app reach it; onStop undoes
        // this.
        ContextCompat.registerReceiver(this, notificationReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("onStop");
        activityVisible = false;
        try {
            unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException e){
            Logger.warn(e, "Receiver already unregistered");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is applied only for premium users with the full_screen preference on.
        if (hasFocus) {
            applyFullScreen(MyNotificationListener.isPremium && prefs.getBoolean("full_screen", false));
        }
    }

    /**
     * Holds the activity through a WeakReference and dispatches on the broadcast action and on
     * whether the broadcast concerns the notification shown.
     */
    class NotificationReceiver extends BroadcastReceiver {
        WeakReference activityRef;
        public NotificationReceiver(Activity activity){
            super();
            activityRef = new WeakReference(activity);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the activity is gone, the reference is dropped and the broadcast is ignored.
            if (activityRef.get() == null) {
                activityRef = null;
                System.gc();
                return;
            }
            // Notifications are matched by "package: id, tag"
            String notifTag = intent.getStringExtra("package") + ": "
                    + intent.getIntExtra("id", 0) + ", " + intent.getStringExtra("tag");
            // For example, package "com.x", id 5 and no tag give "com.x: 5, null" on both sides,
            // so the notifications match.
            String shownTag = extras.getString("package") + ": "
                    + extras.getInt("id", 0) + ", " + extras.getString("tag");
            boolean foreground = notifTag.equals(shownTag);
            // A removal broadcast for the shown notification closes the screen with result 666.
            if (foreground && intent.getAction().equals("SCorJ8co38y3BPQE4jmKIxBXQj")) {
                ((Activity) activityRef.get()).setResult(666);
                ((Activity) activityRef.get()).finish();
            }
            else if (foreground && "a7vkhAMTgfzkKbgepkopl4xmkP".equals(intent.getAction())){
                // An update for the shown notification replaces extras and repaints this screen in
                // place.
                extras = intent.getExtras();
                rebind(ExpandedNotifActivity.this);
            }
            else if ("hIRGbAGxHcDgiyghMyHJObxZDP".equals(intent.getAction())){
                Bundle nestedExtras = intent.getBundleExtra("extras");
                if (nestedExtras == null
                        || !(nestedExtras.getString("package") + ": " + nestedExtras.getInt("id", 0) + ", " + nestedExtras.getString("tag")).equals(shownTag)){
                    Intent i = new Intent((Context)activityRef.get(), ExpandedNotifActivity.class);
                    i.putExtras(intent.getExtras());
                    startActivity(i);
                }
            }
            else if ("4ht4AJn/f34b4b2hCLe59ajlcn".equals(intent.getAction())){
                finish();
            }
            else if ("0LrQuZQSzbH3VQF06I+ET2pTIt".equals(intent.getAction())){
                // The tap delay has ended, so the controls are enabled again.
                tapDelayPending = false;
                setChildrenEnabled(layout, prefs, true);
            }
            else if (intent.getAction().equals("S8g3pfXvyRV+U+KKb6ChsPPA6D")) {
                // On the foreground announcement, a screen with no default action closes with
                // result 666.
                if (activityRef.get() instanceof ExpandedNotifActivity
                        && ((ExpandedNotifActivity) activityRef.get()).getDefaultIntent() == null) {
                    ((Activity) activityRef.get()).setResult(666);
                    ((Activity) activityRef.get()).finish();
                }
                ArrayList<String> otherTags = intent.getStringArrayListExtra("tags");
                // The tags are walked in order: reaching the shown tag stops the walk, and any
                // entry before it sets result 666 and finishes the activity.
                for (String tag : otherTags) {
                    if (shownTag.equals(tag))
                        break;
                    ((Activity) activityRef.get()).setResult(666);
                    ((Activity) activityRef.get()).finish();
                }
            }
        }
    }
}
