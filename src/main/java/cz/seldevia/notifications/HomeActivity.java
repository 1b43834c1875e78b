/*
 * Shows one ActionFragment per notification received through broadcasts from within the app and
 * keeps that list in step with later add, remove, count and active-tag broadcasts.
 * NotificationReceiver is registered in onStart and unregistered in onStop, and it passes add and
 * remove actions to handleNotificationIntent and count actions to updateViews. Fragments are found
 * through weak references gathered by a fragment lifecycle callback, and each insertion or removal
 * renumbers the "index" extra of the visible ones. The setup wizard, password prompt, settings
 * screen and clear-all confirmation are chained through request codes handled in onActivityResult.
 * The theme from the "text_size" preference is set before super.onCreate.
 */
package cz.seldevia.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;
import util.IndexedTextPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main screen holding one ActionFragment per notification. It is driven by the broadcast
 * actions registered in onCreate, and every broadcast it sends is limited to this package with
 * setPackage.
 */
public class HomeActivity extends TtsActivity {
    private NotificationReceiver receiver;
    private IntentFilter filter = new IntentFilter();
    private SharedPreferences preferences;
    private LinearLayout contentLayout;
    private Button clearAllButton;
    private LinearLayout notificationLayout;
    private View emptyView;
    private TextView emptyText;
    private View statusView;
    /**
     * Static, so the last reported count outlives a recreate() of this activity; updateViews
     * treats zero or less as the empty state.
     */
    private static int pendingCount = 0;
    /**
     * Stays true until the first count broadcast has been handled, which gates the non-empty
     * branch of updateViews.
     */
    private boolean loading = true;
    /**
     * Weak references, so a fragment the FragmentManager drops can still be collected; cleared
     * entries stay in the list until the active-tag prune removes them.
     */
    private List fragmentRefs = new ArrayList();
    /**
     * Runs the delayed recreate() after the settings screen returns.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Any "text_size" value other than the three listed leaves the current theme unchanged;
     * setTheme only affects views inflated after it is called.
     */
    public static void applyTheme(Activity activity) {
        String size = PreferenceManager.getDefaultSharedPreferences(activity).getString("text_size", "normal");
        if (size.equals("normal")) {
            activity.setTheme(ThemeIds.normalTextSize);
        } else if (size.equals("medium")) {
            activity.setTheme(ThemeIds.mediumTextSize);
        } else if (size.equals("large")) {
            activity.setTheme(ThemeIds.largeTextSize);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the chosen text size applies to every
        // view inflated from the layout.
        applyTheme(this);
        super.onCreate(savedInstanceState);

        receiver = new NotificationReceiver();
        // The receiver compares incoming actions with these same five strings; an action added
        // here also needs a branch in onReceive.
        filter.addAction("a7vkhAMTgfzkKbgepkopl4xmkP");
        filter.addAction("SCorJ8co38y3BPQE4jmKIxBXQj");
        filter.addAction("Rl03x9zJyTVG3qX8RZusLri76y");
        filter.addAction("5xj2gHZikjeEbn9KtPwuotMkJw");
        filter.addAction("YfzyL8cRjBR/wn0caGz/YJA1Tb");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        this.setContentView(LayoutIds.activityHome);

        contentLayout = findViewById(ViewIds.contentLayout);
        clearAllButton = findViewById(ViewIds.clearAllButton);
        notificationLayout = findViewById(ViewIds.notificationLayout);
        emptyView = findViewById(ViewIds.emptyView);
        emptyText = findViewById(ViewIds.emptyText);
        statusView = findViewById(ViewIds.statusView);

        // Re-applies the full-screen preference whenever the system bars change visibility, so
        // bars revealed by the user are hidden again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                applyFullScreen(preferences.getBoolean("full_screen", false));
            }
        });

        // Starts in the loading state, which lasts until the first added notification hides the
        // status view or a count broadcast calls updateViews.
        emptyView.setVisibility(View.GONE);
        emptyText.setText(StringIds.loading);
        statusView.setVisibility(View.VISIBLE);
        notificationLayout.setVisibility(View.VISIBLE);

        requestPermissions();
        requestFullScreenIntentPermission();
        initTts();

        // Track every attached notification fragment so visible ones can be looked up later
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof ActionFragment) {
                    fragmentRefs.add(new WeakReference<ActionFragment>((ActionFragment) f));
                }
            }
        }, false);
    }

    /**
     * Asks only for permissions not yet granted; when all are granted no request is made and
     * onRequestPermissionsResult is not called with code 100.
     */
    private void requestPermissions() {
        List perms = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!perms.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) perms.toArray(new String[0]), 100);
        }
    }

    /**
     * On API 34 and above, opens the system screen for full-screen intents when they are not
     * allowed; a missing settings screen is ignored, and result code 101 reaches
     * super.onActivityResult.
     */
    private void requestFullScreenIntentPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.canUseFullScreenIntent()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                try {
                    startActivityForResult(intent, 101);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onTtsReady() {
        // The preference is read once when speech is ready, so changing it affects only the
        // listeners set on a later initialisation.
        if (preferences.getBoolean("tts_long_press", false)) {
            clearAllButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(clearAllButton.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            });
            emptyText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(emptyText.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            });
            findViewById(ViewIds.primarySpeakableView).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(getString(StringIds.primaryViewDescription), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            });
            findViewById(ViewIds.secondarySpeakableView).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    tts.speak(getString(StringIds.secondaryViewDescription), TextToSpeech.QUEUE_FLUSH, null);
                    return true;
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and released in onStop, so broadcasts arrive only while the
        // activity is visible; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Until the listener service is bound, only the wizard is started; request code 42 makes
        // onActivityResult restart it if it ends without RESULT_OK.
        if (!MyNotificationListener.isServiceBound()) {
            startActivityForResult(new Intent(this, WizardActivity.class), 42);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (preferences.getBoolean("enable_bn", true)) {
                    if (!Settings.canDrawOverlays(this)) {
                        // The preference is switched off before asking, so the dialog does not
                        // return on every start while overlays stay disallowed.
                        preferences.edit().putBoolean("enable_bn", false).apply();
                        new AlertDialog.Builder(this).setTitle(StringIds.overlayPermissionTitle).setMessage(StringIds.overlayPermissionMessage).setPositiveButton(StringIds.overlayPermissionConfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openOverlaySettings(dialog, which);
                            }
                        }).setNegativeButton(StringIds.dismiss, null).show();
                    }
                }
            }
            // Clears every visible entry first; executePendingTransactions applies the removals at
            // once, so the broadcast below starts from an empty list rather than adding
            // duplicates.
            FragmentManager fm = getSupportFragmentManager();
            List visibleFragments = getVisibleFragments();
            for (int i = 0; i < visibleFragments.size(); i++) {
                fm.beginTransaction().remove((ActionFragment) visibleFragments.get(i)).commitAllowingStateLoss();
            }
            fm.executePendingTransactions();
            Intent intent = new Intent("7M21Ca33p6Kg8YiuM8K6b8fscE");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is re-applied each time the window regains focus.
        if (hasFocus) {
            applyFullScreen(preferences.getBoolean("full_screen", false));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings returned: the theme is set again and recreate() is posted with a 1 ms delay, so
        // it runs after this callback returns rather than inside it.
        if (requestCode == 69) {
            applyTheme(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, 1);
        } else if (requestCode == 42 && resultCode != Activity.RESULT_OK) {
            if (!MyNotificationListener.isServiceBound()) {
                startActivityForResult(new Intent(this, WizardActivity.class), 42);
            }
        } else if (requestCode == 669) {
            if (resultCode == Activity.RESULT_OK) {
                startActivityForResult(new Intent(this, SettingsActivity.class), 69);
            }
        } else if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            // Clear-all was confirmed in the dialog; this sends the same action that clearAll
            // sends.
            Intent intent = new Intent("MIIBIjANBgkqhkiG9w0BAQEFAA");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. On API 33+ that is POST_NOTIFICATIONS, since it is
        // added first; below 33 it is READ_PHONE_STATE.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Shows the shortcut notification once permission arrives, as onResume and onPause do.
            if (preferences.getBoolean("display_shortcut", true)) {
                MyNotificationListener.showShortcutNotification(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Broadcasts sent while stopped are lost; onStart rebuilds the list by sending its own
        // broadcast.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shortcut notification visibility is synced with the preference on every resume and
        // pause.
        if (preferences.getBoolean("display_shortcut", true)) {
            MyNotificationListener.showShortcutNotification(this);
        } else {
            MyNotificationListener.cancelShortcutNotification(this);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(667);
        Intent intent = new Intent("S8g3pfXvyRV+U+KKb6ChsPPA6D");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preferences.getBoolean("display_shortcut", true)) {
            MyNotificationListener.showShortcutNotification(this);
        } else {
            MyNotificationListener.cancelShortcutNotification(this);
        }
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropped so a post after destruction cannot reach this activity through the handler.
        handler = null;
        System.gc();
    }

    /**
     * Sends the clear action at once with no confirmation; the confirmed path is request code 555.
     */
    public void clearAll(View view) {
        if (preferences.getBoolean("vibrate_tap", true)) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        Intent intent = new Intent("MIIBIjANBgkqhkiG9w0BAQEFAA");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void openSettings(final View view) {
        if (preferences.getBoolean("vibrate_tap", true)) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        Intent intent = new Intent(this, SettingsActivity.class);
        // With a password set, DialogActivity runs first under code 669, and only its RESULT_OK
        // leads to SettingsActivity under code 69.
        if (preferences.getBoolean("enable_password", false)) {
            intent = new Intent(this, DialogActivity.class);
            intent.putExtra("title", getString(StringIds.passwordPrompt));
            intent.putExtra("window_title", getString(StringIds.passwordPrompt));
            startActivityForResult(intent, 669);
        } else {
            startActivityForResult(intent, 69);
        }
    }

    private void openOverlaySettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Picks the body in this order: EXTRA_TEXT, EXTRA_SUB_TEXT, summary text, "all_text" joined
     * from the entry after its first non-empty one, tickerText, then "". Example: only all_text
     * ["Ann", "", "hi", "there"] gives first non-empty index 0, joined from 1 as "hi\nthere". The
     * size check counts entries, not non-empty ones: ["", "Bob"] passes it and joins from index 2,
     * giving "".
     */
    private String extractText(Bundle extras) {
        String text = extras.getString(Notification.EXTRA_TEXT);
        String subText = extras.getString(Notification.EXTRA_SUB_TEXT);
        String summaryText = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
        ArrayList wholeText = extras.getStringArrayList("all_text");
        IndexedTextPair indexedText = findFirstNonEmpty(wholeText, 0);
        if (text == null && subText == null) {
            String tickerText = extras.getString("tickerText");
            if (summaryText == null) {
                if (wholeText == null || indexedText == null || wholeText.size() <= 1) {
                    if (tickerText != null) {
                        summaryText = tickerText;
                    } else {
                        summaryText = "";
                    }
                } else {
                    summaryText = joinMessages(wholeText, indexedText.index + 1);
                }
            }
            return summaryText;
        } else if (text == null) {
            return subText;
        } else {
            return text;
        }
    }

    /**
     * Skips null and empty entries, but the newline test uses the list end, not the last kept
     * entry: ["a", "b", ""] from 0 gives "a\nb\n".
     */
    private String joinMessages(ArrayList arr, int startFrom) {
        StringBuilder builder = new StringBuilder();
        for (int i = startFrom; i < arr.size(); i++) {
            if (arr.get(i) != null && !((String) arr.get(i)).equals("")) {
                builder.append((String) arr.get(i));
                if (i < arr.size() - 1) {
                    builder.append("\n");
                }
            }
        }
        return builder.toString();
    }

    private void updateViews() {
        // A count of zero or less always shows the empty state; a positive count hides the
        // notification layout and shows the clear-all button only once loading is false.
        if (pendingCount <= 0) {
            clearAllButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(StringIds.noNotifications);
            statusView.setVisibility(View.GONE);
            notificationLayout.setVisibility(View.VISIBLE);
        } else if (!loading) {
            notificationLayout.setVisibility(View.GONE);
            clearAllButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bulk loads skip the garbage collection calls, the renumbering of visible entries, the open
     * transition and the synchronous transaction run.
     */
    private void handleNotificationIntent(Intent intent) {
        boolean isBulkLoad = intent.getBooleanExtra("isBulkLoad", false);
        if (!isBulkLoad) {
            System.gc();
        }
        Bundle extras = intent.getExtras();
        // The fragment tag joins package, id and tag, for example "com.example.chat: 12, null"
        // when no tag was sent; removal and the active-tag prune match this exact string.
        String id = extras.getString("package") + ": " + extras.getInt("id") + ", " + extras.getString("tag");
        FragmentManager fm = getSupportFragmentManager();
        if (intent.getAction().equals("a7vkhAMTgfzkKbgepkopl4xmkP")) {
            boolean addFragment = true;
            ActionFragment fragment = (ActionFragment) fm.findFragmentByTag(id);
            // A visible fragment under the same tag is updated in place; a missing or hidden one
            // is replaced by a new instance added under that tag.
            if (fragment != null && fragment.isVisible()) {
                addFragment = false;
            } else {
                fragment = new ActionFragment();
            }

            // Already filled fragments are only refreshed for summary notifications
            if (!fragment.isPopulated() || extras.getBoolean("isSummary")) {
                fragment.setNotificationExtras(extras);

                String title = extras.getString(Notification.EXTRA_TITLE);
                ArrayList wholeText = extras.getStringArrayList("all_text");
                IndexedTextPair indexedText = findFirstNonEmpty(wholeText, 0);
                // A missing or empty title falls back to the first non-empty "all_text" entry, the
                // same entry extractText skips when it joins the rest.
                if (title == null || title.equals("")) {
                    if (wholeText != null && wholeText.size() > 0 && indexedText != null) {
                        title = indexedText.text;
                    } else {
                        title = "";
                    }
                }
                String text = extractText(extras);
                fragment.setTitle(title);
                fragment.setText(text);

                // A new entry with empty title and empty text is never added; an existing visible
                // one keeps its place even when emptied.
                if (addFragment && title.equals("") && text.equals("")) {
                    addFragment = false;
                }
            }

            if (addFragment) {
                if (!isBulkLoad) {
                    // A live entry moves the visible entries at or above its index up by one, the
                    // mirror of a removal, so no two entries share an index.
                    List fragments = getVisibleFragments();
                    for (int i = 0; i < fragments.size(); i++) {
                        ActionFragment frag = (ActionFragment) fragments.get(i);
                        // Example: inserting index 2 while visible entries hold 0, 1, 2 and 3
                        // moves 2 and 3 to 3 and 4.
                        if (frag.extras.getInt("index") >= extras.getInt("index")) {
                            frag.setIndex(frag.extras.getInt("index") + 1);
                        }
                    }
                }
                FragmentTransaction tn = fm.beginTransaction().add(ViewIds.contentLayout, fragment, id);
                // Bulk loads skip the transition and the executePendingTransactions call.
                if (!isBulkLoad) {
                    tn.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                tn.commitAllowingStateLoss();
                if (!isBulkLoad) {
                    fm.executePendingTransactions();
                }
            }
        } else if (intent.getAction().equals("SCorJ8co38y3BPQE4jmKIxBXQj")) {
            // Remove action: unknown tags are ignored. Removals run synchronously so the removed
            // fragment is no longer visible when the rest are renumbered: removing index 1 from 0,
            // 1, 2, 3 moves 2 and 3 down to 1 and 2.
            Fragment existing = fm.findFragmentByTag(id);
            if (existing != null) {
                fm.beginTransaction().remove(existing).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
                fm.executePendingTransactions();
                List fragments = getVisibleFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    ActionFragment frag = (ActionFragment) fragments.get(i);
                    if (frag.extras.getInt("index") > extras.getInt("index")) {
                        frag.setIndex(frag.extras.getInt("index") - 1);
                    }
                }
            }
        }
        // Sent after every add or remove action, including ones that changed nothing.
        Intent intent2 = new Intent("7MKv1658oxypS5SOXXMA3P7l6r");
        intent2.setPackage(getPackageName());
        sendBroadcast(intent2);
        if (!isBulkLoad) {
            System.gc();
        }
    }

    /**
     * Returns live, visible fragments in attach order; cleared references and hidden or detached
     * fragments are skipped.
     */
    public List getVisibleFragments() {
        List result = new ArrayList();
        for (int i = 0; i < fragmentRefs.size(); i++) {
            ActionFragment fragment = (ActionFragment) ((WeakReference) fragmentRefs.get(i)).get();
            if (fragment != null && fragment.isVisible()) {
                result.add(fragment);
            }
        }
        return result;
    }

    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("a7vkhAMTgfzkKbgepkopl4xmkP") || intent.getAction().equals("SCorJ8co38y3BPQE4jmKIxBXQj")) {
                if (intent.getAction().equals("a7vkhAMTgfzkKbgepkopl4xmkP")) {
                    // The first added notification ends the loading status even before a count
                    // arrives.
                    statusView.setVisibility(View.GONE);
                }
                handleNotificationIntent(intent);
            } else if (intent.getAction().equals("Rl03x9zJyTVG3qX8RZusLri76y")) {
                // The count is read from an extra keyed by the action string; a missing extra
                // gives 0 and the empty state.
                pendingCount = intent.getIntExtra("Rl03x9zJyTVG3qX8RZusLri76y", 0);
                // Since loading is cleared after this call, the first count only sets the empty
                // state; positive counts change the layout from the second count on.
                updateViews();
                loading = false;
            } else if (intent.getAction().equals("5xj2gHZikjeEbn9KtPwuotMkJw")) {
                // Asks for confirmation through DialogActivity in simple mode; RESULT_OK under
                // code 555 sends the clear action.
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra("title", getString(StringIds.clearAllConfirmMessage));
                i.putExtra("window_title", getString(StringIds.clearAllConfirmTitle));
                i.putExtra("simple", true);
                startActivityForResult(i, 555);
            } else if (intent.getAction().equals("YfzyL8cRjBR/wn0caGz/YJA1Tb")) {
                // Remove visible fragments whose tag is no longer among the active notifications
                ArrayList existingTags = intent.getStringArrayListExtra("tags");
                FragmentManager fm = getSupportFragmentManager();
                List fragments = getVisibleFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    ActionFragment fragment = (ActionFragment) fragments.get(i);
                    boolean isAlive = false;
                    for (int k = 0; k < existingTags.size(); k++) {
                        String tag = (String) existingTags.get(k);
                        if (fragment.getTag().equals(tag)) {
                            isAlive = true;
                            break;
                        }
                    }
                    if (!isAlive) {
                        List<Integer> toBeDisposed = new ArrayList<>();
                        // Marks this fragment's references and any cleared ones, so fragmentRefs
                        // shrinks on each prune.
                        for (int j = 0; j < fragmentRefs.size(); j++) {
                            ActionFragment ref = (ActionFragment) ((WeakReference) fragmentRefs.get(j)).get();
                            if (ref == null || fragment.getTag().equals(ref.getTag())) {
                                toBeDisposed.add(j);
                            }
                        }
                        // Removed from the highest index down, so each removal leaves the lower
                        // marked indexes in place.
                        Collections.reverse(toBeDisposed);
                        for (Integer k : toBeDisposed) {
                            try {
                                // intValue selects List.remove(int index); passing the Integer
                                // would call remove(Object) and look for an equal element instead.
                                fragmentRefs.remove(k.intValue());
                            } catch (Exception e) {
                            }
                        }
                        // Committed without executePendingTransactions, so the fragment may still
                        // count as visible until the transaction runs.
                        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                }
            }
        }
    }

    /**
     * Inside the receiver, this refers to the receiver, so this method supplies the activity as
     * the Context for the dialog Intent.
     */
    private HomeActivity getActivity() {
        return this;
    }

    /**
     * Returns the first non-null, non-empty entry at or after startIndex with its index, or null
     * when there is none or the list is missing.
     */
    static IndexedTextPair findFirstNonEmpty(ArrayList arrayList, int startIndex) {
        // The null check sits in the loop condition, so a missing list or a startIndex at or past
        // the end returns null without reading.
        for (int i = startIndex; arrayList != null && i < arrayList.size(); i++) {
            String text = (String) arrayList.get(i);
            if (text != null && !text.equals("")) {
                return new IndexedTextPair(i, text);
            }
        }
        return null;
    }
}
