/*
 * Exercises the notification cache under Robolectric, so real Notification and
 * StatusBarNotification objects can be built. Each test adds entries through addNotification and
 * then checks the order of getAllNotifications, the count and the lookups. The lookups match
 * entries by package and id, and findMatching and findByKey compare priority as well.
 */
package cz.seldevia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationCacheTest {
    private MyNotificationListener.NotificationCache cache;

    @Before
    public void setUp() {
        // NotificationCache is an inner class, so it is created on the listener instance that
        // Host.bind() returns; a fresh cache per test keeps entries from leaking between tests.
        cache = Host.bind().new NotificationCache();
    }

    /**
     * Every entry shares package com.example, so the id alone tells entries apart, while postTime
     * sets how recent each one is.
     */
    private static StatusBarNotification sbn(int id, int priority, long postTime, boolean ongoing) {
        return Host.sbn("com.example", id, Host.builder("t" + id, "x").setPriority(priority).setOngoing(ongoing).build(), postTime);
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification sbn : cache.getAllNotifications()) ids.add(sbn.getId());
        return ids;
    }

    @Test
    public void ordersByPriorityThenNewestFirstPassingOverOngoingEntries() {
        cache.addNotification(sbn(1, Notification.PRIORITY_DEFAULT, 5, true));
        cache.addNotification(sbn(2, Notification.PRIORITY_DEFAULT, 9, false));
        cache.addNotification(sbn(3, Notification.PRIORITY_DEFAULT, 3, false));
        cache.addNotification(sbn(4, Notification.PRIORITY_DEFAULT, 7, false));
        cache.addNotification(sbn(5, Notification.PRIORITY_LOW, 99, false));
        cache.addNotification(sbn(6, Notification.PRIORITY_HIGH, 1, false));
        // HIGH id 6 comes first and LOW id 5 last; among DEFAULT entries the ongoing id 1 (time 5)
        // stays ahead of id 2 (time 9), and the rest run newest first: 9, 7, 3.
        assertEquals(List.of(6, 1, 2, 4, 3, 5), ids());
        assertEquals(6, cache.getCount());
        // The probe's post time 0 differs from the cached 7, yet it still finds index 3, so post
        // time plays no part in matching.
        assertEquals(3, cache.indexOf(sbn(4, Notification.PRIORITY_DEFAULT, 0, false)));
        assertEquals(-1, cache.indexOf(sbn(7, Notification.PRIORITY_DEFAULT, 0, false)));
    }

    @Test
    public void repostsReplaceTheirEntryAndCountAsNewOnlyAboveDefaultPriority() {
        assertTrue(cache.addNotification(sbn(1, Notification.PRIORITY_DEFAULT, 5, false)));
        // A repost at the same priority replaces the entry and returns false, while raising it to
        // HIGH returns true.
        assertFalse(cache.addNotification(sbn(1, Notification.PRIORITY_DEFAULT, 6, false)));
        assertTrue(cache.addNotification(sbn(1, Notification.PRIORITY_HIGH, 7, false)));
        assertEquals(List.of(1), ids());
        assertEquals(1, cache.getCount());
        assertEquals(Notification.PRIORITY_HIGH, cache.findMatching(sbn(1, Notification.PRIORITY_HIGH, 0, false)).getNotification().priority);
        // The cached entry is now HIGH, so a DEFAULT probe with the same id finds nothing.
        assertNull(cache.findMatching(sbn(1, Notification.PRIORITY_DEFAULT, 0, false)));
    }

    @Test
    public void removalDropsTheEntryAndReportsTheChangedCount() {
        StatusBarNotification kept = sbn(2, Notification.PRIORITY_DEFAULT, 5, false);
        cache.addNotification(sbn(1, Notification.PRIORITY_DEFAULT, 6, false));
        cache.addNotification(kept);
        // Removal succeeds though the probe is LOW and the entry DEFAULT, so priority is not
        // compared here; the second call finds nothing left to remove.
        assertTrue(cache.removeNotification(sbn(1, Notification.PRIORITY_LOW, 0, false)));
        assertFalse(cache.removeNotification(sbn(1, Notification.PRIORITY_DEFAULT, 0, false)));
        assertEquals(List.of(2), ids());
        assertEquals(1, cache.getCount());
        // The key must be written exactly as the cache forms it, and the priority must match too,
        // as the HIGH lookup below shows.
        assertSame(kept, cache.findByKey("com.example: 2, null", Notification.PRIORITY_DEFAULT));
        assertNull(cache.findByKey("com.example: 2, null", Notification.PRIORITY_HIGH));
    }

    @Test
    public void groupSummaryIsLeftOutOnlyWhileAChildOfItsGroupIsCached() {
        StatusBarNotification summary = Host.sbn("com.example", 1, Host.builder("s", "x").setGroup("g").setGroupSummary(true).build(), 5);
        StatusBarNotification child = Host.sbn("com.example", 2, Host.builder("c", "x").setGroup("g").build(), 4);
        cache.addNotification(summary);
        assertFalse(cache.isGrouped(summary));
        // With no child of group g cached, the summary is listed itself.
        assertEquals(List.of(1), ids());
        cache.addNotification(child);
        assertTrue(cache.isGrouped(summary));
        assertFalse(cache.isGrouped(sbn(3, Notification.PRIORITY_DEFAULT, 1, false)));
        // Once child 2 of group g is cached, the summary drops out of the list, while an entry
        // with no group is not treated as grouped.
        assertEquals(List.of(2), ids());
    }
}
