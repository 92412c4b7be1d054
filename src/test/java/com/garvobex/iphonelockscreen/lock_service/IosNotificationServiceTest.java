/*
 * Robolectric tests for IosNotificationService and the lock screen list it feeds. Each test
 * registers fake active notifications through the listener shadow and calls onListenerConnected or
 * onNotificationPosted. It then checks either the items the service broadcasts or the rows the
 * lock screen shows. Requests the lock screen sends back to the service as started-service intents
 * are replayed by deliver(), so tests call deliver() after each UI action and before asserting.
 * Time labels stay stable because noon() shifts the default time zone so that the current instant
 * reads 12:20:30, and tearDown restores the saved zone.
 */
package com.garvobex.iphonelockscreen.lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvobex.iphonelockscreen.model.LockScreenNotificationItem;
import com.zenneto.garvobex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class IosNotificationServiceTest {
    /**
     * Milliseconds per minute, hour and day, used to place post times relative to now.
     */
    static final long MIN = 60_000, HOUR = 3_600_000, DAY = 86_400_000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before setUp changes the default zone, so tearDown can put it back for later test
     * classes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private IosNotificationService service;
    /** Now, 12:20:30 local time: headers and labels do not depend on when the test runs. */
    private long now;

    @Before
    public void setUp() {
        IosLockServiceTest.setUpLock();
        // Runs before the service is built, so now and the shifted zone are already in place when
        // it starts.
        noon();
        service = Robolectric.buildService(IosNotificationService.class).create().get();
    }

    /** Sets the clock's zone so that it is now 12:20:30 there. */
    private void noon() {
        now = System.currentTimeMillis();
        // now % DAY is the time of day in UTC, so an offset of 12:20:30 minus that puts local time
        // at 12:20:30. At 03:00:00 UTC the offset is +9:20:30; at 20:00:00 UTC it is -7:39:30. The
        // offset stays within one day, so the int cast cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR + 20 * MIN + 30_000 - now % DAY), "noon"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Another app posts a notification; the system lists it as active. */
    private StatusBarNotification add(String pkg, String tag, int id, String title, long time) {
        // The content text is the title plus "!", and the content intent views a URL ending in the
        // title, so tests can tell from the started activity's data which notification was opened.
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(title + "!")
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://example.com/" + title)), PendingIntent.FLAG_IMMUTABLE)).build();
        // Tag and id come from the caller and the post time is the given time, so tests control
        // each item's key and its age label.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, tag, 0, 0, n, Process.myUserHandle(), null, time);
        ((ShadowNotificationListenerService) Shadow.extract(service)).addActiveNotification(sbn);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The app's own package is returned without an installed package entry or icon being set
        // for it.
        if (pkg.equals(app.getPackageName())) return sbn;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Every other package gets an installed entry with a gray icon, so an icon lookup for the
        // posting app finds a drawable.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GRAY));
        return sbn;
    }

    /** The screen goes off: IosLockService builds the lock screen as IosLockActiveReceiver asks. */
    private View lockScreen() {
        Robolectric.buildService(IosLockService.class, new Intent(app, IosLockService.class).putExtra("init_ly", true))
                .create().startCommand(0, 1);
        // Returns the static view the service just built, not a view owned by this test.
        return IosLockService.lock_view;
    }

    /** A frame's time passes: the paused Choreographer draws, and then queued messages run. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Hands the requests the app sent to IosNotificationService to it, as Android does. */
    private void deliver() {
        Intent i;
        // Drains every queued started-service intent; those aimed at other services are dropped,
        // and only IosNotificationService's are replayed into the live service instance.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(IosNotificationService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        // Lets work the service posted to the main looper run, including the resulting list
        // update.
        frame();
    }

    /** Waits for GarvoBexView's worker thread to hand the list over, then lays the lock screen out. */
    private static List<String> rows(View lock, int count) {
        RecyclerView list = lock.findViewById(R.id.ios_recycleview);
        // Gives the worker thread up to 20 seconds; if the count never matches, the loop just ends
        // and the later row assertions fail.
        long end = System.currentTimeMillis() + 20_000;
        while (list.getAdapter().getItemCount() != count && System.currentTimeMillis() < end) {
            Thread.yield();
            frame();
        }
        int w = lock.getResources().getDisplayMetrics().widthPixels;
        // A height ten screens tall lets the RecyclerView lay out every row at once, since only
        // laid-out children are read below; the 15-row test needs that room.
        lock.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(w * 10, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, w, w * 10);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    private static String text(View row) {
        TextView header = row.findViewById(R.id.tv_category);
        // Header rows read as their label alone. Item rows read as title, a space and the time
        // label, e.g. "Mail 2 hours ago", or "Just now" for an item titled Just with the label
        // now.
        if (header != null) return header.getText().toString();
        return ((TextView) row.findViewById(R.id.tv_itemtitle)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_item_timeslap)).getText();
    }

    private static View row(View lock, String text) {
        RecyclerView list = lock.findViewById(R.id.ios_recycleview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by prefix and returns the first match in layout order, so a prefix shared by
            // two rows finds the upper one.
            if (text(list.getChildAt(i)).startsWith(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private List<String> activeTitles() {
        List<String> titles = new ArrayList<>();
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            titles.add(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    private List<LockScreenNotificationItem> broadcastItems() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts, and it must be the service's list broadcast; its
        // bundle carries the items as a serialized list.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(IosNotificationService.get_notification, last.getAction());
        return (List<LockScreenNotificationItem>) last
                .getBundleExtra(IosNotificationService.bunder_var).getSerializable(IosNotificationService.list_var);
    }

    private TreeSet<String> broadcastKeys() {
        TreeSet<String> keys = new TreeSet<>();
        for (LockScreenNotificationItem item : broadcastItems()) {
            // Sorted and deduplicated, so comparisons ignore the order in which the service sends
            // items.
            keys.add(item.id);
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private Intent toService(String extra, Object value) {
        Intent i = new Intent(app, IosNotificationService.class);
        // A String becomes a single string extra; anything else is taken to be a List<String> and
        // sent as a string array list extra.
        return value instanceof String ? i.putExtra(extra, (String) value)
                : i.putStringArrayListExtra(extra, new ArrayList<>((List<String>) value));
    }

    @Test
    public void lockScreenListsTodayAndYesterdayAndAHeaderClearsOnlyItsGroup() {
        add("com.example.mail", null, 1, "Mail", now - 2 * HOUR);
        add("com.example.chat", "c", 2, "Chat", now - DAY);
        service.onListenerConnected();
        View lock = lockScreen();
        deliver();
        // Chat was posted exactly one day before 12:20:30, so it falls under Yesterday and shows
        // its clock time 12:20 instead of an ago label.
        assertEquals(Arrays.asList("Earlier today", "Mail 2 hours ago", "Yesterday", "Chat 12:20"), rows(lock, 4));

        // Posted while the lock screen is up: its row shows its own title and text at once.
        service.onNotificationPosted(add("chat.green", null, 3, "Ana", now - 2 * MIN));
        deliver();
        assertEquals(Arrays.asList("Earlier today", "Ana 2 minutes ago", "Mail 2 hours ago", "Yesterday", "Chat 12:20"),
                rows(lock, 5));
        assertEquals("Ana!", ((TextView) row(lock, "Ana").findViewById(R.id.tv_itemcontent)).getText().toString());

        // This is the clear icon on the Yesterday header. After delivery only Chat is gone, and
        // both of today's notifications stay active.
        row(lock, "Yesterday").findViewById(R.id.ib_category_icon).performClick();
        deliver();
        assertEquals(Arrays.asList("Mail", "Ana"), activeTitles());
    }

    @Test
    public void keysAreTagIdAndPackageAndOpenOrDeleteTheirNotification() {
        add("a.b", null, 5, "One", now - MIN);
        StatusBarNotification two = add("a.b", "x", 5, "Two", now - MIN);
        add("c.d", null, 5, "Three", now - MIN);
        add(app.getPackageName(), null, 6, "Own", now);
        add("e.f", null, 7, app.getString(R.string.app_name) + " tip", now);
        service.onListenerConnected();
        // Keys are tag, id and package concatenated, with a null tag giving "null"; One and Two
        // share id and package and differ only by tag. The app's own notification and the one
        // titled with the app's name are left out of the broadcast, though they stay active.
        assertEquals(new TreeSet<>(Arrays.asList("null5a.b", "x5a.b", "null5c.d")), broadcastKeys());

        shadowOf(app).clearNextStartedActivities();
        service.onStartCommand(toService(IosNotificationService.open_notification, "x5a.b"), 0, 1);
        assertEquals(Uri.parse("https://example.com/Two"), shadowOf(app).getNextStartedActivity().getData());
        // An unknown key starts no activity.
        service.onStartCommand(toService(IosNotificationService.open_notification, "null9a.b"), 0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Known keys are cancelled, and the unknown null9z.z is passed over without affecting the
        // rest.
        service.onStartCommand(toService(IosNotificationService.delete_notification,
                Arrays.asList("null5a.b", "null5c.d", "null9z.z")), 0, 1);
        assertEquals(Arrays.asList("Two", "Own", app.getString(R.string.app_name) + " tip"), activeTitles());

        // The system reports a new notification and a removed one; each is broadcast at once.
        service.onNotificationPosted(add("g.h", null, 8, "Four", now));
        service.onNotificationRemoved(two);
        // Each call rebroadcasts at once: Four's key is added and Two's key is dropped.
        assertEquals(new TreeSet<>(Arrays.asList("null5a.b", "null5c.d", "null8g.h")), broadcastKeys());
    }

    @Test
    public void rebuildKeepsNotificationsWithoutTitleAndStyledText() {
        // A progress-only notification with no title or text must still appear as an item.
        Notification progress = new Notification.Builder(app, "c").setProgress(100, 40, false).build();
        ((ShadowNotificationListenerService) Shadow.extract(service)).addActiveNotification(
                new StatusBarNotification("p.a", "p.a", 1, null, 0, 0, progress, Process.myUserHandle(), null, now));
        SpannableString styled = new SpannableString("Bold news");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        // Replaces the text after building with a bold span, so the test checks that the item's
        // description comes through as the plain string.
        add("p.b", null, 2, "News", now).getNotification().extras.putCharSequence(Notification.EXTRA_TEXT, styled);
        service.onListenerConnected();
        assertEquals(new TreeSet<>(Arrays.asList("null1p.a", "null2p.b")), broadcastKeys());
        for (LockScreenNotificationItem item : broadcastItems()) {
            if (item.id.equals("null2p.b")) assertEquals("Bold news", item.des);
        }
    }

    @Test
    public void listGroupsByDayNewestFirstWithAgoLabels() {
        // The lock screen is built first and noon() is reapplied afterwards, so time spent
        // building it does not move the labels away from 12:20:30.
        View lock = lockScreen();
        noon();
        // Local midnight today, 12:20:30 before now.
        long midnight = now - 12 * HOUR - 20 * MIN - 30_000;
        add("p.a", null, 1, "Old", now - 30 * DAY);
        add("p.a", null, 2, "Three", now - 3 * DAY);
        add("p.a", null, 3, "Earlier", now - 3 * DAY - HOUR);
        add("p.a", null, 4, "Two", now - 2 * DAY);
        add("p.a", null, 5, "Late", midnight - HOUR);
        add("p.a", null, 6, "Early", midnight - 23 * HOUR);
        add("p.a", null, 7, "Midnight", midnight + 10_000);
        add("p.a", null, 8, "Hours", now - 3 * HOUR - MIN);
        add("p.a", null, 9, "Minutes", now - 5 * MIN - 1000);
        add("p.a", null, 10, "Just", now - 10_000);
        service.onListenerConnected();
        deliver();
        SimpleDateFormat day = new SimpleDateFormat("EEEE");
        // Fifteen rows: ten items and five day headers. The 10-second-old item comes first, with
        // the label "now" and no header. 5 min 1 s reads as 5 minutes and 12 h 20 min 20 s as 12
        // hours, both rounded down. Late and Early fall on the day before and show the clock times
        // 23:00 and 01:00. Older days get a weekday header in the shifted zone, and items on the
        // same day sort newest first: Three at 12:20 before Earlier at 11:20.
        assertEquals(Arrays.asList("Just now", "Earlier today", "Minutes 5 minutes ago", "Hours 3 hours ago",
                "Midnight 12 hours ago", "Yesterday", "Late 23:00", "Early 01:00", day.format(now - 2 * DAY), "Two 12:20",
                day.format(now - 3 * DAY), "Three 12:20", "Earlier 11:20", day.format(now - 30 * DAY), "Old 12:20"),
                rows(lock, 15));
    }

    @Test
    public void rowOpensAfterThePinAndItsDeleteActionRemovesOnlyIt() {
        // Turns on a four-digit PIN, 1234, in the preferences the lock screen reads.
        app.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
                .putBoolean("sb_simple_password", true).putString("password", "1234").commit();
        add("com.example.mail", null, 1, "Mail", now - HOUR);
        add("com.example.chat", null, 2, "Chat", now - 2 * HOUR);
        service.onListenerConnected();
        View lock = lockScreen();
        deliver();
        // One header and two items.
        rows(lock, 3);
        shadowOf(app).clearNextStartedActivities();

        row(lock, "Mail").findViewById(R.id.ios_notification_viewaction).performClick();
        deliver();
        assertNull("waits for the PIN", shadowOf(app).getNextStartedActivity());
        GridView pad = lock.findViewById(R.id.ios_pass_code_gridview);
        // Touches pad positions 0 to 3 through fresh views from the adapter; in the mapping
        // PassWordViewTest.keys uses, these are the digits 1 to 4.
        for (int key = 0; key < 4; key++) {
            pad.getAdapter().getView(key, null, pad).dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        deliver();
        // Once the PIN is entered, Mail's content intent starts.
        assertEquals(Uri.parse("https://example.com/Mail"), shadowOf(app).getNextStartedActivity().getData());

        // The delete action removes Chat alone; Mail stays active.
        row(lock, "Chat").findViewById(R.id.ios_notification_deleteaction).performClick();
        deliver();
        assertEquals(Arrays.asList("Mail"), activeTitles());
    }

    @Test
    public void aRowHeldHalfSwipedStaysUnderTheFingerAndOpensWhenLetGo() {
        add("com.example.mail", null, 1, "Mail", now - HOUR);
        service.onListenerConnected();
        View lock = lockScreen();
        deliver();
        rows(lock, 2);
        View row = row(lock, "Mail");
        // Every event shares one down time, as parts of a single gesture.
        long t = SystemClock.uptimeMillis();
        IosLockServiceTest.send(row, t, MotionEvent.ACTION_DOWN, 200, 10);
        // Moves left in 30-pixel steps from 190 to 70, dragging the row partly open.
        for (int x = 190; x >= 70; x -= 30) {
            IosLockServiceTest.send(row, t, MotionEvent.ACTION_MOVE, x, 10);
        }
        int held = row.getScrollX();
        // While the finger is still down, no settle animation may move the row.
        IosLockServiceTest.idleFor(400);
        assertEquals("held where the finger is", held, row.getScrollX());
        IosLockServiceTest.send(row, t, MotionEvent.ACTION_UP, 70, 10);
        IosLockServiceTest.idleFor(400);
        // Once let go, the row settles at its maximum scroll, the amount by which its first child
        // is wider than the row, which exposes the actions.
        assertEquals("fully open", ((ViewGroup) row).getChildAt(0).getWidth() - row.getWidth(), row.getScrollX());
    }
}
