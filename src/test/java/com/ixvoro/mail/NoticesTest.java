/*
 * Tests the background mail check, the notice actions and the settings and sign-out screens
 * against the MailServer and AccountApp test classes, using Robolectric's notification, job
 * scheduler and permission shadows. Before each test, Screen.stand runs, the token lifetime is set
 * to 3600 and the activity is marked hidden, because a visible activity holds notices back. The
 * check is started by calling MailAlerts.check directly. A notice action is sent as its broadcast,
 * which leaves a job whose extras the test passes to MailAlerts.perform. The last test calls the
 * rules in MailNotices with fixed times.
 */
package com.ixvoro.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Switch;

import com.ixvoro.stubs.AccountApp;
import com.ixvoro.stubs.MailServer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** The background check, notice actions, settings, sign-out and session renewal. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * Application context whose notification manager and job scheduler are shadowed, so tests can
     * read posted notices and pending jobs.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = context.getSystemService(NotificationManager.class);
    private final JobScheduler jobs = context.getSystemService(JobScheduler.class);

    @Before public void stand() throws Exception {
        Screen.stand();
        AccountApp.lifetime = 3600;
        // Tests that need notices held back set this to true themselves; a leftover true would
        // hide every notice.
        MainActivity.visible = false;
    }

    /**
     * Notices are tagged with the message id, so this finds a message's notice, or null once it
     * has been cancelled.
     */
    private Notification notice(String tag) {
        return Arrays.stream(notices.getActiveNotifications()).filter(n -> tag.equals(n.getTag()))
                .map(n -> n.getNotification()).findFirst().orElse(null);
    }

    /**
     * Finds a settings switch by its content description; if none matches, an AssertionError
     * naming the label fails the test.
     */
    private Switch toggle(MainActivity activity, String label) {
        for (View view : Screen.views(Screen.root(activity)))
            if (view instanceof Switch && label.contentEquals(view.getContentDescription())) return (Switch) view;
        throw new AssertionError(label);
    }

    @Test public void checksTheInboxAndPostsOnlyNewMail() throws Exception {
        AccountApp.install(context);
        // Granted here on purpose; the settings test leaves it ungranted and sees the
        // disabled-notices text instead.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MailAlerts.schedule(context);
        // Scheduling registers job 4201 as periodic and persisted across reboots.
        JobInfo periodic = jobs.getPendingJob(4201);
        assertTrue(periodic.isPeriodic() && periodic.isPersisted());
        // The first check only records the inbox, so mail already there is not announced.
        MailAlerts.check(context);
        assertEquals(0, notices.getActiveNotifications().length);
        String id = MailServer.deliver("Nouvelle facture").getString("id");
        MainActivity.visible = true;
        // While the activity is visible, the new message is not announced.
        MailAlerts.check(context);
        assertEquals(0, notices.getActiveNotifications().length);
        MainActivity.visible = false;
        // Once the activity is hidden, the next check still announces it, so the check made while
        // visible did not use the message up.
        MailAlerts.check(context);
        Notification posted = notice(id);
        assertEquals("Léa Martin", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nouvelle facture", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action 1 archives; action 0 is the one used below to mark as read.
        assertEquals("Archiver", posted.actions[1].title.toString());
        // One new message leaves two active notices: its own and one more.
        assertEquals(2, notices.getActiveNotifications().length);
        MailServer.emails.get(id).getJSONObject("keywords").put("$seen", true);
        // After the server marks the message seen, the next check cancels its notice.
        MailAlerts.check(context);
        assertNull(notice(id));
    }

    @Test public void noticeActionsArchiveAndMarkRead() throws Exception {
        AccountApp.install(context);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The first check records the baseline, so both later deliveries count as new.
        MailAlerts.check(context);
        String archived = MailServer.deliver("À archiver").getString("id"), read = MailServer.deliver("À lire").getString("id");
        MailAlerts.check(context);
        for (String id : new String[] {archived, read}) {
            // Fires the notice action's saved broadcast, as a tap would: index 1 archives and
            // index 0 marks as read.
            Intent broadcast = shadowOf(notice(id).actions[id.equals(archived) ? 1 : 0].actionIntent).getSavedIntent();
            context.sendBroadcast(broadcast);
            // Idling the main looper delivers the broadcast, whose receiver cancels the notice
            // straight away.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(notice(id));
            // The receiver leaves the server change to a job carrying the action, account and id
            // in its extras; the test runs MailAlerts.perform with them instead of waiting for the
            // scheduler.
            JobInfo job = jobs.getAllPendingJobs().stream().filter(j -> id.equals(j.getExtras().getString("id"))).findFirst().get();
            PersistableBundle extras = job.getExtras();
            MailAlerts.perform(context, extras.getString("action"), extras.getString("account"), extras.getString("id"));
        }
        // Archiving leaves the message only in the archive; marking it read adds $seen and keeps
        // it in the inbox.
        assertEquals("{\"m-archive\":true}", MailServer.emails.get(archived).getJSONObject("mailboxIds").toString());
        assertTrue(MailServer.emails.get(read).getJSONObject("keywords").has("$seen"));
        assertTrue(MailServer.emails.get(read).getJSONObject("mailboxIds").has("m-inbox"));
    }

    @Test public void settingsTurnNoticesOffAndShowTheAccount() throws Exception {
        MainActivity activity = Screen.signedIn();
        Screen.tap(activity, "Réglages");
        String screen = Screen.texts(activity);
        // No permission is granted in this test, so the settings warn that notifications are off
        // at system level.
        assertTrue(screen, screen.contains("Camille Durand") && screen.contains("Atelier Velmora")
                && screen.contains("Les notifications d’Ixvoro Mail sont désactivées dans les réglages du système."));
        toggle(activity, "Nouveaux messages").performClick();
        // Turning new-mail notices off stores the choice and cancels the periodic job; turning
        // them on schedules it again.
        assertFalse(MailAlerts.enabled(activity));
        assertNull(jobs.getPendingJob(4201));
        toggle(activity, "Nouveaux messages").performClick();
        assertNotNull(jobs.getPendingJob(4201));
        // After the activity pauses, job 4202 is pending and the notification permission has been
        // requested.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        assertNotNull(jobs.getPendingJob(4202));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        toggle(activity, "Toujours afficher les images distantes").performClick();
        // The switch writes "remoteImages" to the same "mail" preferences that the reader reads.
        assertTrue(activity.getSharedPreferences("mail", Context.MODE_PRIVATE).getBoolean("remoteImages", false));
        Screen.tap(activity, "Gérer mon compte Ixvoro");
        assertEquals(AccountApp.PACKAGE, shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test public void signsOutAfterConfirming() throws Exception {
        MainActivity activity = Screen.signedIn();
        // Stores an auth entry so that sign-out can be seen removing it.
        new SecureStore(context).put("auth", "{}");
        Screen.tap(activity, "Réglages");
        // The first tap asks for confirmation and the second confirms.
        Screen.tap(activity, "Se déconnecter");
        Screen.tap(activity, "Se déconnecter");
        assertTrue(Screen.texts(activity).contains("Se connecter"));
        assertNull(new SecureStore(context).get("auth"));
        // Sign-out also pauses the account bridge, drops the account's stored check state, cancels
        // the periodic job and clears the token.
        assertTrue(context.getSharedPreferences("account-bridge", Context.MODE_PRIVATE).getBoolean("paused", false));
        assertFalse(MailAlerts.prefs(context).contains("state:" + MailServer.ACCOUNT));
        assertNull(jobs.getPendingJob(4201));
        assertNull(MailAlerts.token(context));
    }

    @Test public void takesAFreshSessionOnceTheTokenHasExpired() throws Exception {
        // A lifetime of 2 against a 3-second sleep leaves the token expired by the tap, so opening
        // the folder must take exactly one new session and still show the mail.
        AccountApp.lifetime = 2;
        MainActivity activity = Screen.signedIn();
        int sessions = AccountApp.sessions;
        Thread.sleep(3000);
        Screen.tap(activity, "Archives");
        assertEquals(sessions + 1, AccountApp.sessions);
        assertTrue(Screen.texts(activity), Screen.texts(activity).contains("Ancien échange"));
    }

    /** First run posts nothing; then only unread, unknown mail within the grace and age bounds, eight at most. */
    @Test public void decidesWhatToAnnounce() throws Exception {
        long now = MailNotices.time("2026-12-16T12:00:00Z");
        JSONArray inbox = new JSONArray();
        // Ten messages one minute apart, ending one minute before now; n9 is the newest.
        for (int i = 0; i < 10; i++) inbox.put(MailApi.obj("id", "n" + i, "receivedAt", "2026-12-16T11:5" + i + ":00Z"));
        MailNotices.Decision first = MailNotices.decide(null, inbox, now);
        // With no earlier state, nothing is posted.
        assertTrue(first.post.isEmpty());
        MailNotices.State earlier = new MailNotices.State(MailNotices.time("2026-12-16T11:55:00Z"), new java.util.LinkedHashSet<>());
        // The state's time falls in the middle of the ten, yet all ten qualify: the eight newest
        // are posted, newest first, and the other two only count towards more.
        MailNotices.Decision next = MailNotices.decide(earlier, inbox, now);
        assertEquals(8, next.post.size());
        assertEquals(2, next.more);
        assertEquals("n9", next.post.get(0).getString("id"));
        JSONArray old = MailApi.arr(MailApi.obj("id", "late", "receivedAt", "2026-12-16T11:40:00Z"),
                MailApi.obj("id", "stale", "receivedAt", "2026-12-12T11:59:00Z"),
                MailApi.obj("id", "read", "receivedAt", "2026-12-16T11:59:00Z", "keywords", MailApi.obj("$seen", true)));
        // This state's time is five minutes after "late", which is still announced; "stale" is
        // days old and "read" carries $seen. With the state at now, twenty minutes after "late",
        // nothing is announced.
        MailNotices.State recent = new MailNotices.State(MailNotices.time("2026-12-16T11:45:00Z"), next.next.known);
        assertEquals("[late]", ids(MailNotices.decide(recent, old, now).post));
        assertTrue(MailNotices.decide(new MailNotices.State(now, recent.known), old, now).post.isEmpty());
        // The returned next state remembers what was posted, so the same inbox posts nothing a
        // second time.
        assertTrue(MailNotices.decide(next.next, inbox, now).post.isEmpty());
        // gone keeps the ids that are absent from the given inbox, in input order.
        assertEquals(Arrays.asList("n1", "x"), MailNotices.gone(Arrays.asList("n1", "x", "n2"), MailApi.arr(new JSONObject().put("id", "n2"))));
        assertEquals("3 nouveaux messages", MailNotices.count(3));
    }

    private static String ids(java.util.List<JSONObject> messages) {
        StringBuilder out = new StringBuilder();
        for (JSONObject message : messages) out.append(out.length() == 0 ? "" : ",").append(message.optString("id"));
        return "[" + out + "]";
    }
}
