/*
 * Shows one notification entry or one notification action as a tappable tile inside a
 * FragmentActivity. The host passes an extras bundle, and for action tiles a PendingIntent, before
 * the view is built. onCreateView then picks the icon: a large bitmap decoded on a worker thread,
 * an IconCompat bundle, a drawable id from the posting package, that package's app icon, or the
 * first letter of the title. It also fills the title and text and tints the tile background.
 * Setters called after creation update the live view directly. A tap opens ExpandedNotifActivity,
 * fires the default intent, launches the posting app, or sends the action, optionally through
 * RemoteInputActivity.
 */
package cz.seldevia.notifications;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import logging.Logger;
import androidx.core.graphics.ColorUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActionFragment extends Fragment implements View.OnClickListener {
    /**
     * One worker thread, so large-icon decodes run one at a time in the order they were queued;
     * onDestroy shuts it down.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Icon currently meant for the regular icon view, after any white tint applied by setIcon.
     */
    Drawable iconDrawable;
    Bundle extras;
    String title_text;
    String text_text;

    /**
     * True when the title or the text is non-empty; onClick reads it to choose between the
     * expanded view and the default intent or app launch.
     */
    boolean has_text = true;

    ViewGroup container;

    FrameLayout root_frame;
    ImageView large_icon;
    SharedPreferences prefs;

    /**
     * Set when no drawable could be found, so the first letter of the title is shown instead of an
     * icon.
     */
    boolean fall_back_icon = false;
    /**
     * Whether the large bitmap is the icon in use; it is passed on to the expanded view when the
     * tile is tapped.
     */
    boolean has_large = false;

    /**
     * Loads the drawable resource with the given id from the named package,
     * or null if the package or resource is not available.
     */
    private Drawable getExternalResources(String packageName, int icon) {
        // A zero id never names an Android resource, so the package lookup is skipped.
        if (icon == 0) return null;
        if (packageName == null) return null;
        if (packageName.isEmpty()) return null;
        Drawable mIcon = null;
        Context context = null;
        try {
            // A package context resolves the id against the other app's resources; flags 0 means
            // none of its code is loaded.
            context = getActivity().createPackageContext(packageName, 0);
            Resources resources = context.getResources();
            mIcon = resources.getDrawable(icon, null);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException ignored) {
        }
        // Either caught exception leaves mIcon null, which callers treat as a cue to try the app
        // icon next.
        return mIcon;
    }

    public void setIcon(Drawable icon) { // stores the icon and shows it in the icon view
        // A null icon is ignored, so an earlier icon stays in place.
        if (icon == null) return;
        // Action icons and plain color/vector icons are tinted white
        if (actionIntent != null) {
            // mutate() gives this drawable its own state, so the white filter does not tint other
            // users of the same cached resource.
            icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else if (icon instanceof ColorDrawable) {
            icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else if (icon instanceof VectorDrawable) {
            icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        this.iconDrawable = icon;
        // Passing false forces the regular icon view and hides the large one, even if a large icon
        // was showing.
        if (getView() != null) updateIconVisibility(false, getView());
    }

    /**
     * Stores the index in extras, where onCreateView reads it as the view tag, and also updates
     * the live view's tag.
     */
    public void setIndex(int index) {
        if (extras != null) extras.putInt("index", index);
        if (getView() != null) getView().setTag(index);
    }

    /**
     * Stores the text and shows it if the view exists; only when both title and text are empty
     * does it show the placeholder and clear has_text.
     */
    public void setText(String text) {
        text_text = text;
        if (getView() != null) {
            TextView TV = getView().findViewById(ViewIds.text_text);
            if (text_text == null || text_text.equals("")) {
                if (title_text == null || title_text.equals("")) {
                    TV.setText(StringIds.noText);
                    has_text = false;
                    return;
                }
            }
            TV.setText(text_text);
            has_text = true;
        }
    }

    /**
     * Forces the title-letter icon now if a view exists; the flag is also read near the end of
     * onCreateView.
     */
    public void useFallbackIconView() {
        fall_back_icon = true;
        if (getView() != null) showTitleLetter(getView());
    }

    /**
     * Stores the title; with a view present, an empty title shows the placeholder and has_text
     * then depends only on the text.
     */
    public void setTitle(String title) {
        title_text = title;
        if (getView() != null) {
            TextView TV = getView().findViewById(ViewIds.title_text);
            // As in onCreateView, has_text counts either the title or the text.
            if (title_text != null && !title_text.equals("")) {
                TV.setText(title_text);
                has_text = true;
            } else {
                TV.setText(StringIds.noTitle);
                has_text = text_text != null && !text_text.equals("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These preferences are read later by the long-press handler and by onClick, for the
        // tts_long_press and vibrate_tap switches.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        this.container = container;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(LayoutIds.action_layout, container, false);
        ImageView icon_view = v.findViewById(ViewIds.icon_view);
        TextView title = v.findViewById(ViewIds.title_text);
        TextView text = v.findViewById(ViewIds.text_text);
        root_frame = v.findViewById(ViewIds.root_frame);
        large_icon = v.findViewById(ViewIds.large_icon);


        // Without extras the bare layout is returned: no icon, texts, tag or click listener are
        // set.
        if (extras == null) return v;
        applyBackgroundColor(extras);
        // A large icon is decoded off the UI thread, and the regular icon lookups below are
        // skipped.
        if (extras.getBoolean("hasLargeIcon", false)) {
            has_large = true;
            loadLargeIconAsync(v);
        } else {
            has_large = false;
            // Lookup order is the IconCompat bundle, then the drawable id in the posting package,
            // then that package's app icon, and finally the title letter.
            Bundle iconBundle = extras.getBundle("iconCompat");
            Drawable icon = null;
            boolean loadedIcon = false;

            if (iconBundle != null) {
                try {
                    IconCompat iconCompat = IconCompat.createFromBundle(iconBundle);
                    if (iconCompat != null && getActivity() != null) {
                        icon = iconCompat.loadDrawable(getActivity());
                        if (icon != null) {
                            setIcon(icon);
                            icon_view.setImageDrawable(iconDrawable);
                            loadedIcon = true;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while rebuilding the icon is logged, and the package lookups
                    // below are tried instead.
                    Logger.error(e, "Failed to load IconCompat");
                }
            }

            if (!loadedIcon) {
                icon = getExternalResources(extras.getString("package"), extras.getInt("icon"));
                if (icon == null) {
                    icon = getAppIcon(extras.getString("package"));
                }
                if (icon != null) {
                    setIcon(icon);
                    icon_view.setImageDrawable(iconDrawable);
                } else {
                    fall_back_icon = true;
                }
            }
        }

        // With an empty title but some text, the title view gets the empty title as it is and
        // has_text stays true; only when both are empty does the placeholder appear.
        if (title_text == null || title_text.equals("")) {
            if (text_text == null || text_text.equals("")) {
                title.setText(StringIds.noTitle);
                has_text = false;
            } else {
                title.setText(title_text);
                has_text = true;
            }
        } else {
            title.setText(title_text);
            has_text = true;
        }

        // Example: title "Mail" with null text sets has_text, so the text view is given null and
        // shows nothing; noText appears only when both are empty.
        if (!has_text) {
            if (text_text == null || text_text.equals("")) {
                text.setText(StringIds.noText);
            } else {
                text.setText(text_text);
            }
        } else {
            text.setText(text_text);
        }

        // With a pending large icon, this already hides the regular icon and clears the frame
        // background; applyLargeIcon later fills in the bitmap or reverts.
        updateIconVisibility(has_large, v);

        // setIndex updates this same tag later.
        v.setTag(extras.getInt("index"));
        v.setOnClickListener(this);

        // Action tiles get a compact layout: text hidden, a 30dp glyph in a 43dp circle, 23.5dp
        // side padding and content centered vertically.
        if (actionIntent != null) {
            v.findViewById(ViewIds.icon_view).setContentDescription(getString(StringIds.action));
            v.findViewById(ViewIds.text_text).setVisibility(View.GONE);

            LinearLayout tv_wrap = v.findViewById(ViewIds.tv_wrap);
            tv_wrap.setGravity(Gravity.CENTER_VERTICAL);

            // Sizes are dp scaled by density; at density 3.0, 43dp gives 129px and 23.5dp gives
            // 70px, because the int cast truncates 70.5.
            float density = getResources().getDisplayMetrics().density;
            int icon_circle_size = (int) (43f * density);
            int icon_vec_size = (int) (30f * density);
            int large_icon_padding = (int) (23.5f * density);
            int padding_vertical = (int) (12f * density);

            ViewGroup.LayoutParams rootParams = root_frame.getLayoutParams();
            rootParams.width = icon_circle_size;
            rootParams.height = icon_circle_size;
            root_frame.setLayoutParams(rootParams);

            View iconViewElem = v.findViewById(ViewIds.icon_view);
            ViewGroup.LayoutParams iconParams = iconViewElem.getLayoutParams();
            iconParams.width = icon_vec_size;
            iconParams.height = icon_vec_size;
            iconViewElem.setLayoutParams(iconParams);

            v.setPadding(large_icon_padding, padding_vertical, large_icon_padding, padding_vertical);
            // This is the same view as tv_wrap above; its start margin is set to the side padding.
            LinearLayout contentPanel = v.findViewById(ViewIds.tv_wrap);
            ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) contentPanel.getLayoutParams();
            contentParams.setMarginStart(large_icon_padding);
            contentPanel.setLayoutParams(contentParams);

            // Layout params are null when the view was inflated without a container, so the height
            // change applies only when they exist.
            ViewGroup.LayoutParams root_params_v = v.getLayoutParams();
            if (root_params_v != null) {
                root_params_v.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Runs last so that it overrides the icon visibility set above.
        if (fall_back_icon) showTitleLetter(v);

        v.findViewById(ViewIds.tap_panel).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Speaks only when tts_long_press is on; returning false otherwise leaves the long
                // press unconsumed.
                if (prefs.getBoolean("tts_long_press", false)) {
                    return speakContent();
                }
                return false;
            }
        });

        return v;
    }

    /**
     * Shows the first letter of the title centered in the icon view when there is no icon.
     */
    private void showTitleLetter(View v) {
        v.findViewById(ViewIds.icon_view).setVisibility(View.GONE);
        v.findViewById(ViewIds.large_icon).setVisibility(View.GONE);
        TextView tv = v.findViewById(ViewIds.fall_back_icon);
        tv.setVisibility(View.VISIBLE);
        // Action tiles get a 24sp letter; other tiles keep the size from the layout.
        if (actionIntent != null)
            tv.setTextSize(24);
        String txt = title_text;
        // Example: title "inbox" shows "I"; a null or empty title leaves the view's existing text.
        if (txt != null && !txt.isEmpty())
            tv.setText((txt).substring(0, 1).toUpperCase());
    }

    /**
     * Shows either the large icon view or the regular icon view.
     */
    private void updateIconVisibility(boolean showLarge, View v) {
        if (showLarge) {
            // Alpha 0 hides the tinted circle behind the large bitmap; 0xFF brings it back for the
            // regular icon.
            root_frame.getBackground().setAlpha(0);
            v.findViewById(ViewIds.large_icon).setVisibility(View.VISIBLE);
            v.findViewById(ViewIds.icon_view).setVisibility(View.GONE);
        } else {
            root_frame.getBackground().setAlpha(0xFF);
            ((ImageView) v.findViewById(ViewIds.icon_view)).setImageDrawable(iconDrawable);
            v.findViewById(ViewIds.large_icon).setVisibility(View.GONE);
        }
    }

    /**
     * If the hosting activity provides text-to-speech,
     * reads aloud the title and text of the notification.
     */
    private boolean speakContent() {
        FragmentActivity a = getActivity();
        if (a != null && a instanceof TtsActivity) {
            TextToSpeech tts = ((TtsActivity) a).getTts();
            if (tts != null) {
                // QUEUE_FLUSH cuts off whatever the engine is saying; the title and text are then
                // queued after the spoken label.
                if (actionIntent == null) tts.speak(getString(StringIds.notification), TextToSpeech.QUEUE_FLUSH, null);
                else tts.speak(getString(StringIds.action), TextToSpeech.QUEUE_FLUSH, null);
                tts.speak(title_text, TextToSpeech.QUEUE_ADD, null);
                tts.speak(text_text, TextToSpeech.QUEUE_ADD, null);
                // Returning true marks the long press as handled.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run; shutdown only refuses new ones.
        backgroundExecutor.shutdown();
        // Dropping extras releases the icon bytes it may hold, and isPopulated then reports false.
        extras = null;
        System.gc();
    }

    /**
     * Decodes the large icon from extras and applies it on the UI thread.
     * Runs on a background thread to avoid blocking the UI.
     */
    private void loadLargeIconAsync(View v) {
        backgroundExecutor.execute(() -> loadLargeIcon(v));
    }

    private void loadLargeIcon(View v) {
        try {
            System.gc();
            // Runs on the executor thread and reads the bytes stored under the platform's
            // large-icon key.
            final byte[] iconBytes = extras.getByteArray(Notification.EXTRA_LARGE_ICON);
            final Bitmap largeIconBitmap = ExpandedNotifActivity.decodeBitmap(iconBytes);

            if (largeIconBitmap != null) {
                // prepareToDraw starts the work needed to draw the bitmap before the UI thread
                // shows it.
                largeIconBitmap.prepareToDraw();
            }

            // A detached fragment has no activity, so the result is dropped.
            if (getActivity() != null) {
                // Views may only be touched on the UI thread, so the bitmap is handed back there.
                getActivity().runOnUiThread(() -> applyLargeIcon(largeIconBitmap, v));
            }
        } catch (Throwable e) {
            // A failed decode shows the same fallback as bytes that decode to nothing.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> applyLargeIcon(null, v));
            }
        }
    }

    /**
     * Applies a decoded large icon to the views. Must be called on the UI thread.
     */
    private void applyLargeIcon(Bitmap largeIconBitmap, View v) {
        try {
            if (largeIconBitmap != null) {
                ((ImageView) v.findViewById(ViewIds.large_icon)).setImageBitmap(largeIconBitmap);
                updateIconVisibility(true, v);
                root_frame.getBackground().setAlpha(0);
                has_large = true;
            } else {
                // Bytes that decode to nothing fall back to the title letter on the regular
                // background.
                has_large = false;
                updateIconVisibility(false, v);
                showTitleLetter(v);
            }
        } catch (NullPointerException e) { }
    }

    public void setNotificationExtras(Bundle extras) {
        // The first call stores the bundle as it is; later calls copy the previous isSummary flag
        // into the new bundle, which writes into the caller's bundle.
        if (this.extras == null) {
            this.extras = extras;
        } else {
            boolean isSum = isSummary();
            this.extras = extras;
            extras.putBoolean("isSummary", isSum);
        }

        // If the view already exists, re-apply the icon
        if (getView() != null) {
            View v = getView();
            ImageView iconView = v.findViewById(ViewIds.icon_view);

            has_large = extras.getBoolean("hasLargeIcon", false);
            if (has_large) {
                // The large view is made visible before decoding; the regular icon stays until
                // applyLargeIcon hides it.
                v.findViewById(ViewIds.large_icon).setVisibility(View.VISIBLE);
                loadLargeIconAsync(v);
            } else {
                Bundle iconBundle = extras.getBundle("iconCompat");
                Drawable icon = null;
                boolean loadedIcon = false;
                if (iconBundle != null) {
                    try {
                        IconCompat iconCompat = IconCompat.createFromBundle(iconBundle);
                        if (iconCompat != null && getActivity() != null) {
                            icon = iconCompat.loadDrawable(getActivity());
                            if (icon != null) {
                                setIcon(icon);
                                iconView.setImageDrawable(iconDrawable);
                                loadedIcon = true;
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e, "Failed to load IconCompat");
                    }
                }
                if (!loadedIcon) {
                    icon = getExternalResources(extras.getString("package"), extras.getInt("icon"));
                    if (icon == null) icon = getAppIcon(extras.getString("package"));
                    if (icon != null) {
                        setIcon(icon);
                        iconView.setImageDrawable(iconDrawable);
                    } else {
                        // Only the flag is set here; the letter shows on a later
                        // useFallbackIconView or onCreateView.
                        fall_back_icon = true;
                    }
                }
            }
        }
    }

    /**
     * True once extras are set, until onDestroy clears them.
     */
    public boolean isPopulated() {
        return extras != null;
    }

    public boolean isSummary() {
        // A missing key reads as false.
        return extras != null && extras.getBoolean("isSummary", false);
    }

    /**
     * A non-null value turns the tile into an action button, changing its tint, layout, spoken
     * label and tap handling. onCreateView reads it once, so set it before the view is built.
     */
    PendingIntent actionIntent;
    /**
     * When non-empty, a tap routes the action through RemoteInputActivity instead of sending it
     * directly.
     */
    Bundle remoteInputExtras;

    public void setActionIntent(PendingIntent intent) {
        actionIntent = intent;
    }

    public void setRemoteInputExtras(Bundle extras) {
        remoteInputExtras = extras;
    }

    @Override
    public void onClick(View view) {
        // Ignore taps while the activity's tap delay is pending
        FragmentActivity act = getActivity();
        if (act != null && act instanceof ExpandedNotifActivity && ((ExpandedNotifActivity) act).tapDelayPending)
            return;
        // Haptic feedback is on when the vibrate_tap preference has never been set.
        if (prefs.getBoolean("vibrate_tap", true))
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // A tile with neither title nor text fires the notification's default intent, or launches
        // the posting app when there is none.
        if ((!has_text) && actionIntent == null) {
            PendingIntent pi = extras.getParcelable("defaultActionIntent");
            if (pi != null) {
                try {
                    sendPendingIntent(pi);
                } catch (PendingIntent.CanceledException e) {
                    Logger.log(e);
                } catch (SecurityException e) {
                    Logger.log(e);
                }
            } else if (!has_text) {
                try {
                    // Launches the posting app's entry activity; a failure to resolve or start it
                    // is only logged.
                    startActivity(view.getContext().getPackageManager()
                            .getLaunchIntentForPackage(extras.getString("package")));
                } catch (ActivityNotFoundException e) {
                    Logger.log(e);
                } catch (NullPointerException e) {
                    Logger.log(e);
                }
            }
        } else if (actionIntent != null) {
            // With remote inputs, the title and the action intent go to RemoteInputActivity under
            // request code 1.
            if (remoteInputExtras != null && !remoteInputExtras.isEmpty()) {
                Intent remInputIntent = new Intent(getActivity(), RemoteInputActivity.class);
                remInputIntent.putExtras(remoteInputExtras);
                remInputIntent.putExtra("title", title_text);
                remInputIntent.putExtra("actionIntent", actionIntent);
                startActivityForResult(remInputIntent, 1);
            } else {
                // On API 34 and up, an intent that is neither an activity nor a broadcast, such as
                // a service intent, goes to the activity's defaultAction instead of being sent
                // here.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                    if ((!actionIntent.isActivity()) && (!actionIntent.isBroadcast())) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof ExpandedNotifActivity) {
                            ((ExpandedNotifActivity) activity).defaultAction(view);
                        }
                        return;
                    }
                }
                try {
                    Logger.debug("Action button clicked: sending actionIntent=%s", actionIntent);
                    sendPendingIntent(actionIntent);
                } catch (PendingIntent.CanceledException e) {
                    Logger.warn(e, "Action PendingIntent was cancelled");
                }
                // After the action is sent, the hosting activity closes.
                Activity a = getActivity();
                if (a != null) a.finish();
            }
        } else {
            // Regular tiles open the expanded view; request code 0 is what onActivityResult
            // checks.
            Intent startExp = new Intent(getActivity(), ExpandedNotifActivity.class);
            startExp.putExtra("title", title_text);
            startExp.putExtra("text", text_text);
            startExp.putExtra("extras", extras);
            startExp.putExtra("hasLargeIcon", has_large);
            startActivityForResult(startExp, 0);
        }
    }

    /**
     * Relative luminance runs from 0 to 1, and above 0.6 counts as light; pure white at 1.0 is
     * light, and the default dark gray is far below.
     */
    private static boolean isLightColor(int color) {
        double lum = ColorUtils.calculateLuminance(color);
        return (lum > 0.6);
    }

    private void sendPendingIntent(PendingIntent pi) throws PendingIntent.CanceledException {
        // On API 34 and up, the send carries options that let the intent start an activity from
        // the background with this app's permission; older releases use the plain send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            pi.send(getActivity(), 0, null, null, null, null, opts.toBundle());
        } else {
            pi.send();
        }
    }

    private void applyBackgroundColor(Bundle extras) {
        // A missing color, a fully transparent one or a light one all give the default dark gray.
        // Example: opaque yellow, with luminance about 0.93, falls back, while a dark blue is
        // kept.
        int mainC = extras.getInt("color", Color.parseColor("#373737"));
        int alpha = Color.alpha(mainC);
        // transparent or too bright colors fall back to the default background
        if (alpha == 0 || isLightColor(mainC)) mainC = Color.parseColor("#373737");
        root_frame.getBackground().setTint(mainC);
    }

    private Drawable getAppIcon(String packageName) { // returns null if package is not installed
        // A null or empty package name, or a detached fragment, skips the lookup.
        if (packageName == null || packageName.isEmpty() || getActivity() == null) {
            return null;
        }
        try {
            return getActivity().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 666 from the expanded view removes this fragment from its manager; any other
        // result leaves it in place.
        if ((requestCode == 0) && (resultCode == 666)) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

}
