/*
 * Watches notifications posted and removed across the device and keeps its own copy of them in
 * NotificationCache, with one list per priority. It forwards them to the rest of the app as
 * broadcasts limited to this package, and for fresh notifications of high enough priority it opens
 * ExpandedNotifActivity. A single post runs through onNotificationPosted, where the cache is
 * updated and texts are extracted, then through the single-thread executor into
 * processNotification and buildIntentExtras. Full reloads requested through NotificationReceiver
 * rebuild the cache from getActiveNotifications and send each entry through a temporary thread
 * pool. The static isPremium flag is read from preferences and updated by the billing callbacks,
 * and it decides the shortcut notification, vibration and wake behaviour. onCreate must set the
 * preferences, cache, telephony and billing fields before any other callback can use them.
 */
package cz.seldevia.notifications;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import logging.Logger;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service is also the billing client's purchases listener and its connection-state listener,
 * so the billing callbacks below run on this instance. The static helpers that take an instance
 * let the inner classes and callbacks reach private members.
 */
public class MyNotificationListener extends NotificationListenerService implements PurchasesUpdatedListener, BillingClientStateListener {
    private PowerManager powerManager;

    /**
     * Static, so showShortcutNotification and other static code can read it without an instance.
     * onCreate seeds it from preferences, and onPurchasesUpdated, the acknowledge listener and
     * onBillingServiceDisconnected overwrite it.
     */
    static boolean isPremium = false;
    private TelephonyManager telephonyManager;
    private TelephonyCallStateListener telephonyCallback;
    private PhoneCallStateListener phoneStateListener;
    private BillingClient billingClient = null;
    private NotificationReceiver receiver;
    /**
     * Live posts from onNotificationPosted and lockscreen loads are queued here and handled one at
     * a time in submission order. onDestroy shuts it down, which lets queued tasks finish but
     * refuses new ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper. It is used only to schedule the billing reconnection five seconds
     * after a disconnect.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    /**
     * loadAllNotifications replaces this with a new instance whenever getActiveNotifications
     * returns a list, so code reads the field each time instead of keeping a reference.
     */
    private NotificationCache notificationCache;

    /**
     * Vibrator.vibrate reads this as alternating off and on durations in milliseconds: wait 100,
     * buzz 100, wait 100, buzz 100. It plays once because the repeat index passed with it is -1.
     */
    public static final long VIBRATE_PATTERN[] = new long[]{100,100,100,100};
    /**
     * Set true in onBind and false in onUnbind. It is static so isServiceBound can answer without
     * a service instance.
     */
    private static boolean serviceBound = false;
    /**
     * An OK acknowledgement marks the user premium and stores the flag under the same preference
     * key that onCreate and the billing fallbacks read. Any other response code is only logged and
     * leaves isPremium unchanged.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener =
            new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        isPremium = true;
                        getPreferences(MyNotificationListener.this).edit().putBoolean("Rl03x9zJyTVG3qX8RZusLri76y", isPremium).apply();
                    } else {
                        Logger.warn("Acknowledgement failed, response=%s", billingResult.getResponseCode());
                    }
                }
            };


    /**
     * Used below Android 12 only. When a call ends it broadcasts the action that
     * NotificationReceiver maps to a full reload, because processNotification opens no popup while
     * the call state is not idle.
     */
    private class PhoneCallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged (int state, String incomingNumber)
        {
            if(state==TelephonyManager.CALL_STATE_IDLE){
                sendBroadcastFrom(MyNotificationListener.this,new Intent("0o1V2ujegCoy4JGuWEpFIpb1HM"));
            }
        }
    }
    /**
     * The Android 12 and later counterpart of PhoneCallStateListener, registered with
     * TelephonyCallback. It sends the same reload broadcast when the call state returns to idle.
     */
    private class TelephonyCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        public void onCallStateChanged (int state) {
            if (state == TelephonyManager.CALL_STATE_IDLE){
                sendBroadcastFrom(MyNotificationListener.this, new Intent("0o1V2ujegCoy4JGuWEpFIpb1HM"));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleHelper.applySavedLocale before the framework
        // attaches it, so getString calls in this service resolve against the context it returns.
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    /**
     * The static accessors from here down give the inner classes and callbacks one-line access to
     * instance fields and private methods.
     */
    static BillingClient getBillingClient(MyNotificationListener myNotificationListener) {
        return myNotificationListener.billingClient;
    }

    static PowerManager getPowerManager(MyNotificationListener myNotificationListener) {
        return myNotificationListener.powerManager;
    }

    static NotificationCache getNotificationCache(MyNotificationListener myNotificationListener) {
        return myNotificationListener.notificationCache;
    }

    static SharedPreferences getPreferences(MyNotificationListener myNotificationListener) {
        return myNotificationListener.preferences;
    }

    static void loadNotifications(MyNotificationListener myNotificationListener, boolean lockscreen) {
        myNotificationListener.loadAllNotifications(lockscreen);
    }

    static void refreshTagList(MyNotificationListener myNotificationListener) {
        myNotificationListener.sendActiveTags();
    }

    /**
     * Notification cache
     */
    class NotificationCache {
        /**
         * Number of cached entries. addNotification increments it, while removeNotification and
         * removeTransportNotifications recompute it from the list sizes. It still counts group
         * summaries that getAllNotifications hides, so it can be larger than the length of that
         * array.
         */
        int count;
        /**
         * Raw SparseArray keyed by Notification priority value, so every read casts to
         * CopyOnWriteArrayList. Copy-on-write lists let the executor threads iterate while another
         * thread adds or removes entries, and each for-each loop sees a snapshot of its list.
         */
        SparseArray notificationsByPriority;

        /**
         * This order, from MAX down to MIN, fixes the output order of getAllNotifications and the
         * scan order of the other methods.
         */
        Integer[] priorities = new Integer[]{
                Notification.PRIORITY_MAX,
                Notification.PRIORITY_HIGH,
                Notification.PRIORITY_DEFAULT,
                Notification.PRIORITY_LOW,
                Notification.PRIORITY_MIN};


        /**
         * One list is created for each of the five priority values, so lookups with these keys
         * never return null. Callers still check for null because a priority outside the five has
         * no list.
         */
        public NotificationCache() {
            count = 0;
            notificationsByPriority = new SparseArray();
            for (Integer i : priorities) {
                notificationsByPriority.put(i, new CopyOnWriteArrayList<StatusBarNotification>());
            }
        }

        /**
         * First removes any cached entry with the same package, id and tag from every priority
         * list, so a notification whose priority changed moves to its new list. The result is true
         * for a notification that was not cached before, or when the new priority is above
         * DEFAULT. For example, a repost of a DEFAULT (0) entry returns false, and
         * processNotification then opens no popup; a first post at DEFAULT returns true.
         */
        public boolean addNotification(StatusBarNotification sbn) {
            boolean removed = removeNotification(sbn);
            CopyOnWriteArrayList<StatusBarNotification> notificationList = (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(sbn.getNotification().priority);
            if (notificationList == null) {
                notificationList = new CopyOnWriteArrayList<>();
            }

            // An entry with the same package, id and tag is replaced in place, keeping its
            // position. The method returns at once without touching count.
            for (int i = 0; i < notificationList.size(); i++) {
                if ((notificationList.get(i)).getPackageName().equals(sbn.getPackageName()) &&
                        (notificationList.get(i)).getId() == sbn.getId() &&
                        Objects.equals((notificationList.get(i)).getTag(), sbn.getTag())) {
                    notificationList.set(i, sbn);
                    return (sbn.getNotification().priority> 0);
                }
            }
            // Inserts before the first non-ongoing entry that is older, skipping ongoing entries
            // wherever they sit. Example: with [ongoing A at t=5, B at t=10, C at t=3], a new
            // entry at t=8 passes over A, is not older than B, and lands before C, giving [A, B,
            // new, C].
            boolean added = false;
            for (int i = 0; i < notificationList.size(); i++) {
                if (!(notificationList.get(i)).isOngoing() &&
                        (notificationList.get(i)).getPostTime() < sbn.getPostTime()) {
                    notificationList.add(i, sbn);
                    added = true;
                    break;
                }
            }
            // If no older non-ongoing entry exists, the new one goes to the end of the list.
            if (!added) {
                notificationList.add(sbn);
            }
            count++;
            return (!removed || (sbn.getNotification().priority > 0));
        }

        /**
         * Looks only in the list for this notification's current priority and matches on package
         * and id; the tag is not compared. Returns the cached object or null. onNotificationPosted
         * calls it before addNotification to keep the previous version for comparison.
         */
        public StatusBarNotification findMatching(StatusBarNotification sbn) {

            CopyOnWriteArrayList<StatusBarNotification> notificationList = (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(sbn.getNotification().priority);
            if (notificationList == null) {
                return null;
            }

            for (StatusBarNotification sbn2 : notificationList) {
                if ((sbn2.getPackageName().equals(sbn.getPackageName())) &&
                        (sbn.getId() == sbn2.getId()))  {
                            return sbn2;
                }

            }
            return null;
        }

        /**
         * The key uses the format "package: id, tag" that sendActiveTags broadcasts, and only the
         * list for the given priority is searched. Example: package p, id 7, no tag gives "p: 7,
         * null", because string concatenation renders a null tag as "null".
         */
        public StatusBarNotification findByKey(String key, int priority) {
            CopyOnWriteArrayList<StatusBarNotification> notificationList = (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(priority);
            if (notificationList == null) {
                return null;
            }
            for (StatusBarNotification sbn : notificationList) {
                if (key.equals(sbn.getPackageName() + ": " + sbn.getId() + ", " + sbn.getTag())) {
                    return sbn;
                }
            }
            return null;
        }

        /**
         * Builds a new array on every call, so callers may iterate it freely. An empty cache gives
         * an empty array.
         */
        public StatusBarNotification[] getAllNotifications() {
            ArrayList<StatusBarNotification> notifications = new ArrayList<>();
            for (Integer i : priorities) {
                CopyOnWriteArrayList<StatusBarNotification> notificationList = (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(i);
                for (int j = 0; j < (notificationList == null ? 0 : notificationList.size()); j++) {
                    CopyOnWriteArrayList<StatusBarNotification> currentList = (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(i);
                    StatusBarNotification sbn = currentList == null ? null : currentList.get(j);
                    // Entries for which NotificationCompat.isGroupSummary holds are left out while
                    // another entry of their group is cached. Order runs from PRIORITY_MAX down to
                    // PRIORITY_MIN, and within each list it follows the insertion order.
                    if (sbn != null && (!NotificationCompat.isGroupSummary(sbn.getNotification()) || !isGrouped(sbn))) {
                        notifications.add(sbn);
                    }
                }
            }

            StatusBarNotification[] notificationsArray = new StatusBarNotification[notifications.size()];
            Logger.debug("GET_ALL");
            return notifications.toArray(notificationsArray);
        }

        /**
         * Returns the stored counter rather than counting the lists.
         */
        public int getCount() {
            return count;
        }

        /**
         * The position is measured in the filtered, priority-ordered output of getAllNotifications
         * and matched on package, id and tag. It returns -1 when there is no match, and also when
         * an IndexOutOfBoundsException is caught while reading the snapshot. Broadcasts carry this
         * value as their "index" extra.
         */
        public int indexOf(StatusBarNotification sbn) {
            try {
                StatusBarNotification sbns[] = getAllNotifications();
                for (int i = 0; i < sbns.length; i++) {
                    if (sbns[i].getPackageName().equals(sbn.getPackageName()) &&
                            sbns[i].getId() == sbn.getId() &&
                            Objects.equals(sbns[i].getTag(), sbn.getTag())) {
                        return i;
                    }
                }
            }
            catch (IndexOutOfBoundsException e) {
                Logger.error(e, "Error getting notification index");
            }
            return -1;

        }

        /**
         * Grouped means that another cached object (compared by reference) has the same group key
         * and NotificationCompat.isGroupSummary does not hold for it. A null group key is never
         * grouped.
         */
        public boolean isGrouped(StatusBarNotification sbn) {
            String ourGroupKey = sbn.getGroupKey();
            if (ourGroupKey == null) {
                return false;
            }

            // Every priority list is scanned, so a summary is hidden even when its children sit at
            // a different priority.
            for (Integer i : priorities) {
                CopyOnWriteArrayList<StatusBarNotification> notificationList = (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(i);
                if (notificationList != null) {
                    for (StatusBarNotification sbn2 : notificationList) {
                        if (sbn2 != sbn && ourGroupKey.equals(sbn2.getGroupKey()) && !NotificationCompat.isGroupSummary(sbn2.getNotification())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Removes at most the first match from each priority list, then resets count to the real
         * total. It returns true when that total differs from the previous count. Example: count 5
         * and one match removed gives a total of 4, so the result is true.
         */
        public boolean removeNotification(StatusBarNotification sbn) {
            int totalCount = 0;

            for (int priority : priorities) {
                CopyOnWriteArrayList<StatusBarNotification> notificationList = (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(priority);
                if (notificationList == null) {
                    notificationList = new CopyOnWriteArrayList<>();
                }

                    for (int j = 0; j < notificationList.size(); j++) {
                        StatusBarNotification sbn2 = notificationList.get(j);
                        if ((sbn2.getPackageName().equals(sbn.getPackageName())) &&
                                (sbn2.getId() == sbn.getId()) &&
                                Objects.equals(sbn2.getTag(), sbn.getTag())) {
                                    notificationList.remove(j);
                                    break;
                        }
                    }
                totalCount += notificationList.size();
            }
            boolean changed = (count != totalCount);
            count = totalCount;
            return changed;
        }

        /**
         * Drops media-transport entries from apps with no active media session. Walking each list
         * from the end means that removing index j does not shift the entries still to be visited.
         * count is then recomputed.
         */
        public void removeTransportNotifications(Set<String> mediaPackages) {
            int totalCount = 0;
            for (int priority : priorities) {
                CopyOnWriteArrayList<StatusBarNotification> notificationList =
                        (CopyOnWriteArrayList<StatusBarNotification>) notificationsByPriority.get(priority);
                if (notificationList == null) continue;
                for (int j = notificationList.size() - 1; j >= 0; j--) {
                    StatusBarNotification sbn = notificationList.get(j);
                    if (Notification.CATEGORY_TRANSPORT.equals(sbn.getNotification().category) &&
                            !mediaPackages.contains(sbn.getPackageName())) {
                        notificationList.remove(j);
                    }
                }
                totalCount += notificationList.size();
            }
            count = totalCount;
        }


    }


    // === Notification handling ===


    public static boolean isServiceBound() {
        return serviceBound;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The receiver is registered before the fields below are assigned. onReceive runs on the
        // main thread, as onCreate does, so no broadcast is handled until this method has
        // finished.
        receiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        // These action strings are app-internal. The filter is registered not exported, so only
        // broadcasts from this app, such as those from sendAppBroadcast, reach it.
        filter.addAction("MIIBIjANBgkqhkiG9w0BAQEFAA");
        filter.addAction("OCAQ8AMIIBCgKCAQEArCTZM763");
        filter.addAction("7M21Ca33p6Kg8YiuM8K6b8fscE");
        filter.addAction("0o1V2ujegCoy4JGuWEpFIpb1HM");
        filter.addAction("o0Wq9Zbesks8ZazVixc1RxWc8C");
        filter.addAction("7MKv1658oxypS5SOXXMA3P7l6r");
        filter.addAction("S8g3pfXvyRV+U+KKb6ChsPPA6D");
        filter.addAction("cz.seldevia.notifications.OPEN_EXTENDED");
        filter.addAction("cz.seldevia.notifications.GET_ALL_LOCKSCREEN");
        // The same receiver is registered under two filters.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Locale and power-save changes are sent by the system, so this second filter is
        // registered as exported.
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter2.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        ContextCompat.registerReceiver(this, receiver, filter2, ContextCompat.RECEIVER_EXPORTED);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A true value already in memory is kept even when the stored flag is false. The billing
        // callbacks can later set it false.
        isPremium = isPremium || preferences.getBoolean("Rl03x9zJyTVG3qX8RZusLri76y", false);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // This needs telephonyManager, which is assigned on the line just above.
        registerPhoneListener();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        notificationCache = new NotificationCache();
        // Passing this as the purchases listener routes purchase updates to onPurchasesUpdated.
        // startConnection leads to onBillingSetupFinished, or to onBillingServiceDisconnected if
        // the connection drops.
        billingClient = BillingClient.newBuilder(MyNotificationListener.this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregisterReceiver call removes the receiver under both filters registered in
        // onCreate.
        unregisterReceiver(receiver);
        // The call-state listener registered in onCreate is released with the service.
        if (telephonyCallback != null)
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Queued notification tasks may still run after this point.
        executor.shutdown();
    }

    /**
     * Only a log label, in "package:id,tag" form. It is not the "package: id, tag" key that
     * findByKey expects.
     */
    public static String describe(StatusBarNotification sbn) {
        return sbn.getPackageName() + ":" + sbn.getId() + "," + sbn.getTag();
    }


    /**
     * The index is read before forgetNotification, because once the entry is gone indexOf returns
     * -1. Receivers of the broadcast get the position the entry held.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        Logger.debug("onNotificationRemoved: %s", describe(sbn));
        Intent i = new Intent("SCorJ8co38y3BPQE4jmKIxBXQj");
        i.putExtra("tag", sbn.getTag());
        i.putExtra("id",  sbn.getId());
        i.putExtra("package",          sbn.getPackageName());
        i.putExtra("key",              sbn.getKey());
        i.putExtra("index",            notificationCache.indexOf(sbn));
        forgetNotification(sbn);
        sendAppBroadcast(i);
    }

    /**
     * Both overloads that take a ranking map funnel into the single-argument version, so the
     * ranking and the removal reason are ignored.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn,	NotificationListenerService.RankingMap rankingMap) {
        onNotificationRemoved(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn,NotificationListenerService.RankingMap rankingMap,int reason){
        onNotificationRemoved(sbn);
    }

    /**
     * The ranking map is ignored, and handling is the same as for the single-argument post.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap) {
        onNotificationPosted(sbn);
    }

    /**
     * preferences is already set because onCreate runs before onBind. The shortcut is shown only
     * when display_shortcut is on, which it is by default.
     */
    @Override
    public IBinder onBind(Intent i)
    {

        IBinder iBinder = super.onBind(i);
        serviceBound = true;
        if (preferences.getBoolean("display_shortcut", true)) {
            showShortcutNotification(this);
        }
        return iBinder;
    }

    /**
     * Drops the persistent shortcut (id 666) as soon as the system unbinds the listener.
     */
    @Override
    public boolean onUnbind(Intent mIntent)
    {
        boolean mOnUnbind = super.onUnbind(mIntent);
        serviceBound = false;
        cancelShortcutNotification(this);
        return mOnUnbind;
    }

    /**
     * This app's own shortcut is itself a posted notification. Excluding this package keeps
     * showShortcutNotification from triggering itself again.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Logger.debug("Notification posted: %s", describe(sbn));
        if ((!isPremium || preferences.getBoolean("display_shortcut", true))
                && !sbn.getPackageName().equals(getPackageName())) {
            showShortcutNotification(this);
        }

        Notification n = sbn.getNotification();

        // Notifications from this app, from one fixed second package and from the system UI are
        // never cached or shown.
        if (sbn.getPackageName().equals(getPackageName()) ||
                sbn.getPackageName().equals("cz.seldevia.lockscreen") ||
                sbn.getPackageName().equals("com.android.systemui")) {
            return;
        }

        // The previous version is fetched before addNotification, which replaces it in the cache;
        // a lookup afterwards would return the new one. The result is null for a first post.
        StatusBarNotification replacedSbn = notificationCache.findMatching(sbn);
        boolean changed = (notificationCache.addNotification(sbn));
        // When NotificationCompat.isGroupSummary holds for this notification and another entry
        // in its group is cached, it is stored but not shown. getAllNotifications applies the same test.
        if (NotificationCompat.isGroupSummary(n) && notificationCache.isGrouped(sbn))
        {
            return;
        }

        // Text extraction runs on the calling thread before the hand-off. extractTexts(null) gives
        // null when there was no previous version, and processNotification handles that.
        ArrayList<String> text = extractTexts(sbn);
        ArrayList<String> replacedText = extractTexts(replacedSbn);
        executor.execute(() -> postReplacement(sbn, changed, replacedSbn, text, replacedText));
    }

    // === Viewing of all notifications ===

    private void loadAllNotifications(boolean lockscreen) {

        try {
            // The media-session snapshot is taken first so that both branches filter transport
            // notifications against the same set.
            Set<String> mediaPackages = getActiveMediaPackages();
            StatusBarNotification notifications[] = getActiveNotifications();
            // When the system returns no list, the existing cache is kept and only stale transport
            // entries are pruned. An extra broadcast then goes out ahead of the usual count and
            // entries.
            if (notifications == null)
            {
                notificationCache.removeTransportNotifications(mediaPackages);
                Intent i = new Intent("5xj2gHZikjeEbn9KtPwuotMkJw");
                sendAppBroadcast(i);
                sendAllNotifications(lockscreen);
                return;
            }
            // A fresh cache is built from the system list, applying the same exclusions as
            // onNotificationPosted plus the transport filter. Ordering inside each priority
            // follows addNotification's insertion rules.
            notificationCache = new NotificationCache();
            if (notifications.length > 0) {
                for (StatusBarNotification sbn : notifications) {
                    if (sbn.getPackageName().equals(getPackageName()) ||
                            sbn.getPackageName().equals("cz.seldevia.lockscreen") ||
                            sbn.getPackageName().equals("com.android.systemui") ||
                            isIgnoredTransport(sbn, mediaPackages)
                    ) {
                        continue;
                    }
                    notificationCache.addNotification(sbn);
                }
            }

            sendAllNotifications(lockscreen);
        }
        catch (Throwable e) {
            Logger.error(e, "Error getting all notifications");
        }
    }

    /**
     * Each tag has the "package: id, tag" form that findByKey parses back, listed in
     * getAllNotifications order. Blacklisted packages are left out.
     */
    private void sendActiveTags() {
        Intent i = new Intent("YfzyL8cRjBR/wn0caGz/YJA1Tb");
        ArrayList<String> tags = new ArrayList<>();
        for (StatusBarNotification sbn : notificationCache.getAllNotifications()) {
            if (isBlacklisted(sbn.getPackageName())) continue;
            tags.add(sbn.getPackageName() + ": " + sbn.getId() + ", " + sbn.getTag());
        }
        i.putStringArrayListExtra("tags", tags);
        sendAppBroadcast(i);

    }

    private int cachedCount() {
        return notificationCache.getCount();
    }

    /**
     * A depth-first walk that adds each TextView's text in layout order. A failure on one child is
     * logged and the walk moves on to the next sibling.
     */
    private void collectTexts(ViewGroup vg, ArrayList<String> out) {
        int l = vg.getChildCount();
        for (int i = 0; i < l; i++) {
            if (vg.getChildAt(i) instanceof TextView) {
                try {
                    out.add(((TextView) vg.getChildAt(i)).getText().toString());
                }
                catch (Exception e) {
                    Logger.log(e);
                }
            }
            if (vg.getChildAt(i) instanceof ViewGroup) {
                try {
                    collectTexts((ViewGroup) vg.getChildAt(i),out);
                }
                catch (Exception e) {
                    Logger.log(e);
                }
            }
        }
    }

    /**
     * Only MODE_ALLOWED counts as granted; MODE_DEFAULT and every other mode are treated as not
     * granted.
     */
    private boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * True when the usage stats for the last two minutes show the package used within that window.
     * Example: now = 1,000,000 and lastTimeUsed = 950,000 give an age of 50,000 ms, which is
     * within 120,000, so the result is true. Only the first stats entry for the package is
     * checked. A missing permission, no stats, or an unlisted package gives false.
     */
    private boolean wasRecentlyUsed(String packageName) {
        final long WINDOW_MS = 120_000; // 2 minutes
        if (!hasUsageStatsPermission()) {
            Logger.debug("wasRecentlyUsed: no usage stats permission");
            return false;
        }
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return false;
        long now = System.currentTimeMillis();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                now - WINDOW_MS, now);
        if (stats == null || stats.isEmpty()) {
            Logger.debug("wasRecentlyUsed: no usage stats returned");
            return false;
        }
        for (UsageStats s : stats) {
            if (packageName.equals(s.getPackageName())) {
                long age = now - s.getLastTimeUsed();
                Logger.debug("wasRecentlyUsed: %s age=%dms", packageName, age);
                return age <= WINDOW_MS;
            }
        }
        Logger.debug("wasRecentlyUsed: %s not found in stats", packageName);
        return false;
    }

    /**
     * The user's set comes from preferences and defaults to empty. One fixed package name is
     * always treated as listed.
     */
    private boolean isBlacklisted(String packageName) {
        Set<String> blacklist = preferences.getStringSet("blacklist", new HashSet<>());

        if (blacklist == null) return false;

        return blacklist.contains(packageName) ||
                (packageName.equals("com.miui.networkassistant"));
    }

    /**
     * Applies the same rule as NotificationCache.removeTransportNotifications.
     */
    private boolean isIgnoredTransport(StatusBarNotification sbn, Set<String> mediaPackages) {
        return Notification.CATEGORY_TRANSPORT.equals(sbn.getNotification().category) &&
                !mediaPackages.contains(sbn.getPackageName());
    }

    /**
     * getActiveSessions is called with this listener's component. Any exception is logged and
     * yields the packages gathered so far, possibly none, in which case every transport
     * notification is filtered out.
     */
    private Set<String> getActiveMediaPackages() {
        Set<String> packages = new HashSet<>();
        try {
            MediaSessionManager msm = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm != null) {
                ComponentName component = new ComponentName(this, MyNotificationListener.class);
                for (MediaController mc : msm.getActiveSessions(component)) {
                    packages.add(mc.getPackageName());
                }
            }
        } catch (Exception e) {
            Logger.warn(e, "Failed to get active media sessions");
        }
        return packages;
    }

    /**
     * Sends the cached count first, under the same action and extra as the count reply in
     * NotificationReceiver. The per-entry broadcasts follow it.
     */
    private void sendAllNotifications(boolean lockscreen) {
        Intent i = new Intent("Rl03x9zJyTVG3qX8RZusLri76y");
        i.putExtra("Rl03x9zJyTVG3qX8RZusLri76y", notificationCache.getCount());
        sendAppBroadcast(i);

        if (lockscreen) {
            // Lockscreen entries go through the shared single-thread executor, so they are
            // broadcast in getAllNotifications order.
            for (StatusBarNotification sbn : notificationCache.getAllNotifications()) {
                ArrayList<String> text = extractTexts(sbn);
                executor.execute(() -> postLockscreen(sbn, text));
            }
        }
        else {
            StatusBarNotification notifications[] = notificationCache.getAllNotifications();
            // The pool size is clamped to between 2 and 4 threads. Example: 8 cores gives min(8,4)
            // = 4, then max(2,4) = 4; 1 core gives max(2,1) = 2.
            int numCores = Runtime.getRuntime().availableProcessors();
            int minCores = 2;
            int maxCores = 4;

            ExecutorService notificationExecutor = Executors.newFixedThreadPool(Math.max(minCores, Math.min(numCores, maxCores)));
            // Tasks are submitted from last to first, but with several threads the broadcasts can
            // arrive in any order. Each carries its "index" extra so receivers can place it.
            for (int j = notifications.length - 1; j >= 0; j--) {
                StatusBarNotification sbn = notifications[j];
                ArrayList<String> text = extractTexts(sbn);
                notificationExecutor.execute(() -> postNotification(sbn, text));
            }

            // The gc task is queued last but can start before other tasks finish. shutdown lets
            // every queued task run and then ends this pool's threads.
            notificationExecutor.execute(() -> runGc());
            notificationExecutor.shutdown();
        }
    }

    private static void runGc() {
        System.gc();
    }

    /**
     * The empty action string marks a live post: it is not a bulk load, so a popup is possible.
     */
    private void postReplacement(StatusBarNotification sbn, boolean changed, StatusBarNotification replacedSbn, ArrayList<String> text, ArrayList<String> replacedText) {
        processNotification(sbn, changed, replacedSbn, "", text, replacedText, false);
    }

    /**
     * The bulk action string makes processNotification flag the broadcast as a bulk load and skip
     * the popup checks.
     */
    private void postNotification(StatusBarNotification sbn, ArrayList<String> text) {
        processNotification(sbn, false, null, "7M21Ca33p6Kg8YiuM8K6b8fscE", text, null, false);
    }

    /**
     * Same as postNotification, except the broadcast uses the lockscreen action.
     */
    private void postLockscreen(StatusBarNotification sbn, ArrayList<String> text) {
        processNotification(sbn, false, null, "7M21Ca33p6Kg8YiuM8K6b8fscE", text, null, true);
    }

    /**
     * Restricting the package limits delivery to this app's receivers, which is also what lets the
     * non-exported receiver registered in onCreate get these broadcasts.
     */
    private void sendAppBroadcast(Intent i) {
        i.setPackage(getPackageName());
        this.sendBroadcast(i);
    }

    /**
     * The listener is registered only when READ_PHONE_STATE is granted. Without it there is no
     * reload when a call ends. Registration errors are logged and leave the listener field null,
     * which onDestroy checks.
     */
    private void registerPhoneListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    telephonyCallback = new TelephonyCallStateListener();
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
                }
            } catch (Exception e) {
                Logger.error(e, "Failed to register telephony callback");
            }
        } else {
            try {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    phoneStateListener = new PhoneCallStateListener();
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception e) {
                Logger.error(e, "Failed to register phone state listener");
            }
        }
    }

    /**
     * Blacklisted packages are dropped first. A null from buildIntentExtras, for this app's own
     * package, also ends processing. Otherwise the notification is always broadcast, and a popup
     * is then considered.
     */
    private void processNotification(StatusBarNotification sbn, boolean changed, StatusBarNotification replacedSbn, String intentAction, ArrayList<String> text, ArrayList<String> replacedText, boolean lockscreen) {
        if (isBlacklisted(sbn.getPackageName())) {
            return;
        }
        Intent i = lockscreen ?
                new Intent("cz.seldevia.notifications.NOTIFICATION_POSTED_LOCKSCREEN") :
                new Intent("a7vkhAMTgfzkKbgepkopl4xmkP");
        Notification n = sbn.getNotification();
        boolean bulkLoad = intentAction.equals("7M21Ca33p6Kg8YiuM8K6b8fscE");
        Bundle b = buildIntentExtras(sbn, n, i, text, bulkLoad);

        if (b == null) {
            return;
        }
        if (bulkLoad) {
            i.putExtra("isBulkLoad", true);
        }
        // The broadcast goes out before any popup check, so lists in the app update even when no
        // popup is shown.
        sendAppBroadcast(i);

        // The extras bundle returned by buildIntentExtras is reused here. A missing progress value
        // gives -1, which passes the check below; a progress of 50 blocks the popup.
        int progress = b.getInt(Notification.EXTRA_PROGRESS, -1);
        // If reading the call state throws a SecurityException, the state is treated as idle.
        int callState = TelephonyManager.CALL_STATE_IDLE;
        try {
            callState = telephonyManager.getCallState();
        } catch (SecurityException e) {
            Logger.error(e, "No permission to read call state");
        }
        Logger.debug("sendNotification: callState=%d, priority=%d, intentAction=%s, isOngoing=%b, progress=%d, isNew=%b",
                callState, n.priority, intentAction, sbn.isOngoing(), progress, changed);
        // When the user enables this preference, a popup is suppressed for an app used within the
        // last two minutes.
        if (preferences.getBoolean("suppress_foreground", false)
                && wasRecentlyUsed(sbn.getPackageName())) {
            Logger.debug("Suppressing popup for recently used app %s", sbn.getPackageName());
            return;
        }
        // Popup rules: no call in progress, priority DEFAULT (0) or higher, not a bulk load, not
        // ongoing, and progress at most 1.
        if ((callState == TelephonyManager.CALL_STATE_IDLE) &&
                (n.priority >= Notification.PRIORITY_DEFAULT) &&
                !intentAction.equals("7M21Ca33p6Kg8YiuM8K6b8fscE") &&
                !sbn.isOngoing() &&
                progress <= 1) {
            boolean isPowerSave = powerManager.isPowerSaveMode();
            Logger.debug("sendNotification: isPremium=%b, enable_bn=%b, isNew=%b, powerSave=%b, ExpandedNotifActivity.running=%b",
                    isPremium, preferences.getBoolean("enable_bn", true), changed, isPowerSave, ExpandedNotifActivity.activityVisible);
            // Premium users can switch popups off with enable_bn. A popup also needs a changed
            // entry and power-save mode to be off.
            if ((!isPremium || preferences.getBoolean("enable_bn", true)) &&
                    changed &&
                    !isPowerSave) {
                // Vibration is only for non-premium users with the preference on, and only when
                // the notification carries no vibrate pattern of its own.
                if (!isPremium &&
                        preferences.getBoolean("notifications_new_message_vibrate", false) &&
                        n.vibrate == null) {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(VIBRATE_PATTERN, -1);
                }
                boolean blockButton = false;
                // If the replaced version has the same digit-stripped texts and was posted less
                // than 15,000 ms earlier, block_button is set. Example: "3 new" becomes "4 new" 10
                // seconds later; both strip to " new", so the button is blocked. Empty text lists
                // are first filled with title and text.
                if (replacedSbn != null)  {
                    if (text.size() == 0) {
                        text.add(i.getStringExtra(Notification.EXTRA_TITLE));
                        text.add(i.getStringExtra(Notification.EXTRA_TEXT));
                    }
                    if (replacedText != null && replacedText.size() == 0) {
                        Bundle rb = NotificationCompat.getExtras(replacedSbn.getNotification());
                        replacedText.add(getBundleText(rb, Notification.EXTRA_TITLE));
                        replacedText.add(getBundleText(rb, Notification.EXTRA_TEXT));
                    }
                    if (sameTexts(text, replacedText) && sbn.getPostTime() - replacedSbn.getPostTime() < 15*1000) {
                        blockButton = true;
                    }
                }
                // When ExpandedNotifActivity.activityVisible is false the activity is launched.
                // Otherwise the same extras go to it as a broadcast under another action.
                if (!ExpandedNotifActivity.activityVisible) {
                    Intent launchExtended = new Intent(getBaseContext(), ExpandedNotifActivity.class);
                    launchExtended.putExtra("extras", i.getExtras());
                    launchExtended.putExtra("new_task", true);
                    launchExtended.putExtra("wake", isPremium && preferences.getBoolean("wake_on_notification", false));
                    launchExtended.putExtra("isPremium", isPremium);
                    launchExtended.putExtra("block_button", blockButton);
                    startExpandedActivity(launchExtended);
                } else {
                    Intent showNotification = new Intent("hIRGbAGxHcDgiyghMyHJObxZDP");
                    showNotification.putExtra("extras", i.getExtras());
                    showNotification.putExtra("new_task", true);
                    showNotification.putExtra("wake", isPremium && preferences.getBoolean("wake_on_notification", false));
                    showNotification.putExtra("isPremium", isPremium);
                    showNotification.putExtra("block_button", blockButton);
                    sendAppBroadcast(showNotification);
                }
            }
        }
        // Only single posts trigger a collection here; bulk loads rely on the runGc task queued at
        // the end of the pool.
        if (!bulkLoad) {
            System.gc();
        }
    }

    /**
     * On Android 12 and later without overlay permission, a direct start is replaced by a
     * high-priority alarm-category notification that opens the activity. On Android 14 and later
     * its full-screen intent is attached only when the system allows one.
     */
    private void startExpandedActivity(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Settings.canDrawOverlays(this)) {
            // The request code comes from the current time in milliseconds, cut to an int, so
            // successive calls usually get separate PendingIntents rather than updating one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            boolean canFullScreen = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                canFullScreen = nm.canUseFullScreenIntent();
            }
            Logger.debug("showFullScreenNotification: using full-screen intent, canFullScreen=%b", canFullScreen);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, App.fullScreenChannelId)
                            .setSmallIcon(R.drawable.ic_shield_white_24dp)
                            .setContentTitle(getString(R.string.new_notification))
                            .setContentText(getString(R.string.app_name))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_ALARM)
                            .setAutoCancel(true)
                            .setGroup("bn_fullscreen")
                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
                            .setContentIntent(pendingIntent);
            if (canFullScreen) {
                builder.setFullScreenIntent(pendingIntent, true);
            }
            Notification notification = builder.build();
            // The fixed id 667 means each new popup notification replaces the previous one.
            nm.notify(667, notification);
        } else {
            Logger.debug("showFullScreenNotification: using startActivity (canDrawOverlays=%b)",
                    Settings.canDrawOverlays(this));
            startActivity(intent);
        }
    }

    /**
     * Character.isDigit also matches non-ASCII digits. Example: "Call 555-12" becomes "Call -".
     */
    private String stripDigits(String in) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            sb.append(Character.isDigit(in.charAt(i))
                    ? "" : in.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Texts are compared pairwise after stripping digits. Two null lists are equal; a null list
     * against a non-null one, or lists of different sizes, are not.
     */
    private boolean sameTexts(ArrayList<String> text, ArrayList<String> replacedText) {
        if (text == null && replacedText == null) return true;
        if (text == null) return false;
        if (replacedText == null) return false;
        if (text.size() != replacedText.size()) return false;
        for (int i = 0; i < text.size(); i++) {
            try {
                if (!stripDigits(text.get(i)).equals(stripDigits(replacedText.get(i)))) {
                    return false;
                }
            } catch (NullPointerException e) {
                if (text.get(i) != null || replacedText.get(i) != null) return false;
            }
        }
        return true;
    }

    private void forgetNotification(StatusBarNotification s) {
        notificationCache.removeNotification(s);
    }

    /**
     * Returns null only for a null input. Otherwise the list may be empty when no text can be
     * found.
     */
    public ArrayList<String> extractTexts(StatusBarNotification sbn) {
        if (sbn == null) return null;

        ArrayList<String> texts = new ArrayList<>();

        Notification n = sbn.getNotification();

        // strategy 1: read Bundle extras (fast, no inflation)
        Bundle bundleExtras = NotificationCompat.getExtras(n);
        // Order: title, then big text (or plain text when there is no big text), sub, summary,
        // info, then each text line. Any result here ends the method.
        if (bundleExtras != null) {
            String title = getBundleText(bundleExtras, Notification.EXTRA_TITLE);
            String text = getBundleText(bundleExtras, Notification.EXTRA_TEXT);
            String bigText = getBundleText(bundleExtras, Notification.EXTRA_BIG_TEXT);
            String subText = getBundleText(bundleExtras, Notification.EXTRA_SUB_TEXT);
            String summaryText = getBundleText(bundleExtras, Notification.EXTRA_SUMMARY_TEXT);
            String infoText = getBundleText(bundleExtras, Notification.EXTRA_INFO_TEXT);

            if (title != null) texts.add(title);
            if (bigText != null) {
                texts.add(bigText);
            } else if (text != null) {
                texts.add(text);
            }
            if (subText != null) texts.add(subText);
            if (summaryText != null) texts.add(summaryText);
            if (infoText != null) texts.add(infoText);

            CharSequence[] textLines = bundleExtras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (textLines != null) {
                for (CharSequence line : textLines) {
                    if (line != null) texts.add(line.toString());
                }
            }

            if (!texts.isEmpty()) {
                return texts;
            }
        }

        // strategy 2: inflate RemoteViews (only before Android 11)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return texts;
        }

        // The expanded view is preferred over the compact one. When both are null, getLayoutId
        // throws, and the generic catch logs it and returns the empty list.
        RemoteViews views = n.bigContentView;
        if (views == null) {
            views = n.contentView;
        }

        try {
            // The layout is inflated against the posting app's package context so its resources
            // resolve, and reapply fills in the texts that collectTexts reads.
            Context pkgContext = createPackageContext(sbn.getPackageName(), 0);
            ViewGroup localView = (ViewGroup) LayoutInflater.from(pkgContext).inflate(views.getLayoutId(), null);
            views.reapply(pkgContext, localView);
            collectTexts(localView, texts);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(e);
        } catch (Exception e) {
            Logger.log(e);
        }

        return texts;
    }

    /**
     * 666 is the id showShortcutNotification posts under.
     */
    public static void cancelShortcutNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(666);
    }

    /**
     * A BitmapDrawable hands back its own bitmap without a copy. Any other drawable is drawn into
     * a new ARGB_8888 bitmap at its intrinsic size, or 1x1 when a size is not positive, which also
     * resets the drawable's bounds.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * WEBP at quality 5 out of 100, which keeps icon and picture byte arrays small for the
     * broadcast extras at a visible loss of detail.
     */
    private byte[] compressBitmap(Bitmap b) {
        if (b == null) return null;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.WEBP, 5, bs);
        return bs.toByteArray();
    }

    /**
     * Bitmap, Drawable and Icon values are converted. Anything else, including null, gives null,
     * as does an Icon whose drawable fails to load.
     */
    private byte[] iconToBytes(Parcelable icon) {
        if (icon instanceof Bitmap)
            return compressBitmap((Bitmap) icon);
        else if (icon instanceof Drawable)
            return compressBitmap(drawableToBitmap((Drawable) icon));
        else if (icon instanceof Icon)
            return compressBitmap(drawableToBitmap(((Icon) icon).loadDrawable(this)));
        else
            return null;
    }

    /**
     * Fills the given intent with the notification's data and returns its extras bundle
     * (Bundle.EMPTY when it has none), which processNotification reads for progress. It returns
     * null only for this app's own package.
     */
    private Bundle buildIntentExtras(StatusBarNotification sbn, Notification n, Intent intent, ArrayList<String> text, boolean bulk) {
        if (sbn.getPackageName().equals(getPackageName())) {
            return null;
        }
        intent.putExtra("key", sbn.getKey());
        Bundle b = NotificationCompat.getExtras(n);
        if (b == null) b = Bundle.EMPTY;
        intent.putExtra(Notification.EXTRA_TITLE, getBundleText(b,Notification.EXTRA_TITLE));
        // Reads 0 when the extras hold no small icon id.
        intent.putExtra(Notification.EXTRA_SMALL_ICON, b.getInt(Notification.EXTRA_SMALL_ICON));
        Parcelable largeIcon = b.getParcelable(Notification.EXTRA_LARGE_ICON);
        intent.putExtra("hasLargeIcon", largeIcon != null);
        intent.putExtra(Notification.EXTRA_LARGE_ICON, iconToBytes(largeIcon));
        intent.putExtra(Notification.EXTRA_TEXT, getBundleText(b,Notification.EXTRA_TEXT));
        intent.putExtra(Notification.EXTRA_SUB_TEXT, getBundleText(b,Notification.EXTRA_SUB_TEXT));
        intent.putExtra(Notification.EXTRA_SUMMARY_TEXT, getBundleText(b,Notification.EXTRA_SUMMARY_TEXT));
        intent.putExtra(Notification.EXTRA_INFO_TEXT, getBundleText(b,Notification.EXTRA_INFO_TEXT));
        intent.putExtra(Notification.EXTRA_BIG_TEXT, getBundleText(b,Notification.EXTRA_BIG_TEXT));
        // For single posts a collection runs before the picture, which may be large, is
        // compressed.
        if (!bulk) {
            System.gc();
        }
        intent.putExtra(Notification.EXTRA_PICTURE, compressBitmap((Bitmap) b.getParcelable(Notification.EXTRA_PICTURE)));

        intent.putExtra(Notification.EXTRA_TEXT_LINES, b.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        intent.putExtra("color", sbn.getNotification().color);
        intent.putStringArrayListExtra("all_text", text);
        intent.putExtra("package",          sbn.getPackageName());
        intent.putExtra("id",  sbn.getId());
        intent.putExtra("tag", sbn.getTag());
        intent.putExtra("icon",             n.icon);
        if (n.getSmallIcon() != null) {
            try {
                IconCompat ic = IconCompat.createFromIcon(this, n.getSmallIcon());
                if (ic != null ) {
                    intent.putExtra("iconCompat",ic.toBundle());
                }
            } catch (Exception e) {
                // the small icon could not be converted; it is left out
            }
        }
        intent.putExtra("tickerText",      toText(n.tickerText));
        intent.putExtra("postTime",        sbn.getPostTime());
        intent.putExtra("defaultActionIntent",           n.contentIntent);
        intent.putExtra("clearable",        sbn.isClearable());
        intent.putExtra("priority",   n.priority);
        intent.putExtra("ongoing",          sbn.isOngoing());
        // Computed against the cache as it is when this runs, which on pool threads may already
        // include later changes.
        intent.putExtra("index", notificationCache.indexOf(sbn));

        // Each action becomes a bundle with its icon id, optional IconCompat bundle, title,
        // PendingIntent and one remote-input bundle. The extra is null when there are no actions.
        int actionsCount = NotificationCompat.getActionCount(n);
        Bundle actions[] = null;
        if (actionsCount > 0) {
            actions = new Bundle[actionsCount];
            for (int i = 0; i < actionsCount; i++) {
                actions[i] = new android.os.Bundle();
                NotificationCompat.Action action = NotificationCompat.getAction(n, i);
                actions[i].putInt("icon", action.getIcon());
                IconCompat icon = action.getIconCompat();
                if (icon != null) {
                    actions[i].putBundle("iconCompat", icon.toBundle());
                }
                actions[i].putCharSequence("title", action.title);
                actions[i].putParcelable("actionIntent", action.actionIntent);
                RemoteInput remoteInputs[] = action.getRemoteInputs();
                Bundle remoteInput = null;
                // Only the first remote input for which isDataOnly() is false is kept. Actions without one
                // get a null remoteInput.
                if (remoteInputs != null && remoteInputs.length > 0) {
                    for (RemoteInput rireq : remoteInputs) {
                        if (!rireq.isDataOnly()) {
                            remoteInput = new android.os.Bundle();
                            remoteInput.putString("resultKey", rireq.getResultKey());
                            remoteInput.putCharSequence("label", rireq.getLabel());
                            remoteInput.putCharSequenceArray("choices", rireq.getChoices());
                            remoteInput.putBoolean("allowFreeFormInput", rireq.getAllowFreeFormInput());

                            break;
                        }
                    }

                }
                actions[i].putBundle("remoteInput", remoteInput);
            }
        }

        intent.putExtra("actions", actions);
        intent.putExtra("isSummary", NotificationCompat.isGroupSummary(n));

        return b;
    }

    /**
     * Posts the persistent shortcut under id 666, so each call replaces the previous one. It is
     * silent, ongoing and hidden on the lockscreen, and a tap opens HomeActivity with its parent
     * stack.
     */
    public static void showShortcutNotification(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intentSwitch = new Intent("o0Wq9Zbesks8ZazVixc1RxWc8C");
        intentSwitch.setPackage(context.getPackageName());
        // Tapping the switch sends the toggle action that NotificationReceiver handles, restricted
        // to this package.
        PendingIntent piSwitch = PendingIntent.getBroadcast(context, 0, intentSwitch, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.shortcut_notification);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, App.shortcutChannelId)
                .setSmallIcon(R.drawable.ic_shield_white_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(null)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(pendingIntent)
                .setContent(rv);

        // The switch appears only for premium users with show_shortcut_switch on. Its label offers
        // to enable popups when enable_bn is off and to disable them otherwise.
        if (isPremium && sp.getBoolean("show_shortcut_switch",false)) {
            if (isPremium && !sp.getBoolean("enable_bn", true)) {
                builder.addAction(R.drawable.ic_play, context.getString(R.string.enable_bn), piSwitch);
            } else {
                builder.addAction(R.drawable.ic_pause, context.getString(R.string.disable_bn), piSwitch);
            }
        }

        // The expanded custom view shows the same switch with the matching text and play or pause
        // icon.
        if (isPremium && sp.getBoolean("show_shortcut_switch",false)) {
            RemoteViews custom = new RemoteViews(context.getPackageName(),R.layout.shortcut_notification_custom);
            if (isPremium && !sp.getBoolean("enable_bn", true)) {
                custom.setCharSequence(R.id.switch_text, "setText", context.getString(R.string.enable_bn));
                custom.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_play);
            } else {
                custom.setCharSequence(R.id.switch_text, "setText", context.getString(R.string.disable_bn));
                custom.setImageViewResource(R.id.icon_play_pause, R.drawable.ic_pause);
            }
            custom.setOnClickPendingIntent(R.id.switch_text, piSwitch);
            builder.setCustomBigContentView(custom);
        }
        Notification mNotification = builder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(666, mNotification);
    }

    /**
     * Runs on the main thread and handles one action per broadcast. Reload actions run
     * loadAllNotifications right here, including getActiveNotifications and text extraction, and
     * hand only the broadcasting to worker threads.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("NLReceiver action: %s", intent.getAction());
            if ("MIIBIjANBgkqhkiG9w0BAQEFAA".equals(intent.getAction())) {
                // Asks the system to dismiss every clearable notification. The removal callbacks
                // that follow update the cache.
                cancelAllNotifications();
            }
            else if ("OCAQ8AMIIBCgKCAQEArCTZM763".equals(intent.getAction())) {
                // The key is the StatusBarNotification key that buildIntentExtras sends as "key".
                String key = intent.getStringExtra("key");
                cancelNotification(key);
            }
            else if ("7M21Ca33p6Kg8YiuM8K6b8fscE".equals(intent.getAction())) {
                loadNotifications(MyNotificationListener.this, false);
            }
            else if ("cz.seldevia.notifications.GET_ALL_LOCKSCREEN".equals(intent.getAction())) {
                loadNotifications(MyNotificationListener.this, true);
            }
            else if ("0o1V2ujegCoy4JGuWEpFIpb1HM".equals(intent.getAction())) {
                loadNotifications(MyNotificationListener.this, false);
            }
            else if ("o0Wq9Zbesks8ZazVixc1RxWc8C".equals(intent.getAction())) {
                // Turning popups on from Android 12 requires overlay permission, and without it
                // only a toast is shown; turning them off is always allowed. commit writes
                // synchronously so the shortcut rebuilt just below reads the new value.
                boolean switchValue = getPreferences(MyNotificationListener.this).getBoolean("enable_bn", true);
                if (!switchValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Settings.canDrawOverlays(context)) {
                    Toast.makeText(context, R.string.overlay_permission_required, Toast.LENGTH_LONG).show();
                } else {
                    getPreferences(MyNotificationListener.this).edit().putBoolean("enable_bn", !switchValue).commit();
                }
                showShortcutNotification(context);
                // The shade is asked to collapse only below Android 12.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                }
            }
            else if ("7MKv1658oxypS5SOXXMA3P7l6r".equals(intent.getAction())) {
                // Answers with the same action and extra name that sendAllNotifications uses for
                // its count.
                Intent intentCount = new Intent("Rl03x9zJyTVG3qX8RZusLri76y");
                intentCount.putExtra("Rl03x9zJyTVG3qX8RZusLri76y", readCachedCount(MyNotificationListener.this));
                sendBroadcastFrom(MyNotificationListener.this,intentCount);
            }
            else if ("S8g3pfXvyRV+U+KKb6ChsPPA6D".equals(intent.getAction())) {
                refreshTagList(MyNotificationListener.this);
            }
            else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                // Cancelling and posting again rebuilds the shortcut's texts in the new locale.
                cancelShortcutNotification(context);
                showShortcutNotification(context);
            }
            else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
                // Popups are suppressed in power-save mode, so leaving it triggers a full reload.
                if (!getPowerManager(MyNotificationListener.this).isPowerSaveMode()) {
                    loadNotifications(MyNotificationListener.this, false);
                }
            }
            else if ("cz.seldevia.notifications.OPEN_EXTENDED".equals(intent.getAction())) {
                // The "tag" extra holds a key in findByKey's "package: id, tag" form, and priority
                // defaults to 0 (DEFAULT).
                Intent launchExtended = new Intent(getBaseContext(), ExpandedNotifActivity.class);
                StatusBarNotification sbn = getNotificationCache(MyNotificationListener.this).
                        findByKey(intent.getStringExtra("tag"),
                                intent.getIntExtra("priority", 0));
                // A notification no longer in the cache has nothing to open.
                if (sbn == null) return;
                Notification n = sbn.getNotification();
                Intent tmp = new Intent();
                // The extras are built into a throwaway intent and copied over. bulk is false, so
                // the gc path inside buildIntentExtras runs.
                buildExtras(MyNotificationListener.this, sbn, n, tmp, extractTexts(sbn), false);
                launchExtended.putExtra("extras", tmp.getExtras());
                launchExtended.putExtra("new_task", true);
                launchExtended.putExtra("wake", false);
                launchExtended.putExtra("isPremium", isPremium);
                launchExtended.putExtra("block_button", false);
                launchExtended.putExtra("unlock", true);

                startExpandedFrom(MyNotificationListener.this, launchExtended);
            }
        }
    }

    static Bundle buildExtras(MyNotificationListener mNotifListener, StatusBarNotification sbn, Notification n, Intent intent, ArrayList<String> text, boolean bulk) {
        return mNotifListener.buildIntentExtras(sbn, n, intent, text, bulk);
    }

    static void startExpandedFrom(MyNotificationListener mNotifListener, Intent intent) {
        mNotifListener.startExpandedActivity(intent);
    }

    static void sendBroadcastFrom(MyNotificationListener mNotifListener, Intent intent) {
        mNotifListener.sendAppBroadcast(intent);
    }

    static int readCachedCount(MyNotificationListener mNotifListener) {
        return mNotifListener.cachedCount();
    }

    /**
     * Purchase query results go through the same handler as live purchase updates.
     */
    private void onPurchaseQueried(BillingResult br, List<Purchase> purchases) {
        onPurchasesUpdated(br, purchases);
    }

    /**
     * With an OK result and purchases, each purchased "full_version" item either is acknowledged
     * (premium is then set by acknowledgeListener) or, if already acknowledged, sets premium at
     * once. Purchases that don't match leave isPremium as it was. An OK result with no purchases
     * clears premium, and any other code falls back to the stored flag.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    if (purchase == null) continue;
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                            purchase.getProducts().contains("full_version")) {
                        if (!purchase.isAcknowledged()) {
                            acknowledgePurchase(purchase);
                        } else {
                            isPremium = true;
                        }
                    }
                }
                preferences.edit().putBoolean("Rl03x9zJyTVG3qX8RZusLri76y", isPremium).apply();
                // Premium users get the shortcut only with display_shortcut on, and it is
                // cancelled otherwise. Non-premium users always get it.
                if (isPremium && preferences.getBoolean("display_shortcut", true)) {
                    showShortcutNotification(getApplicationContext());
                } else if (isPremium) {
                    cancelShortcutNotification(getApplicationContext());
                } else {
                    showShortcutNotification(getApplicationContext());
                }
            } else {
                isPremium = false;
                preferences.edit().putBoolean("Rl03x9zJyTVG3qX8RZusLri76y", isPremium).apply();
                showShortcutNotification(getApplicationContext());
            }
        } else {
            isPremium = preferences.getBoolean("Rl03x9zJyTVG3qX8RZusLri76y", false);
            showShortcutNotification(getApplicationContext());
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // The result arrives in acknowledgeListener.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A setup result other than OK does nothing further here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(params,
                    (br, purchases) -> onPurchaseQueried(br, purchases));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The stored flag stands in until the service reconnects. A reconnection is tried five
        // seconds after each disconnect, on the main thread.
        isPremium = preferences.getBoolean("Rl03x9zJyTVG3qX8RZusLri76y", false);
        showShortcutNotification(getApplicationContext());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getBillingClient(MyNotificationListener.this) != null) {
                    getBillingClient(MyNotificationListener.this).startConnection(MyNotificationListener.this);
                }
            }
        }, 5000);
    }

    /**
     * Only String and SpannableString values are converted. Any other type, including other
     * CharSequence implementations, gives null.
     */
    public String toText(Object in)
    {
        if (in instanceof String) {
            return (String)in;
        }
        if (in instanceof SpannableString) {
            return ((SpannableString) in).toString();
        }
        return null;
    }

    /**
     * A null bundle or a missing key gives null.
     */
    public String getBundleText(Bundle b, String key)
    {
        if (b == null)
            return null;
        Object value = b.get(key);
        return toText(value);
    }
}
