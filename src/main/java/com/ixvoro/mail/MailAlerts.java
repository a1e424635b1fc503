/*
 * Runs new-mail alerts for one JMAP account. schedule() and checkSoon() queue MailAlertJob runs,
 * and each check() fetches the session, finds the inbox, reads up to 40 unread messages and lets
 * MailNotices decide which to post. Each message gets its own notice, tagged with the message id
 * under MESSAGE, and all of them sit under one group summary at SUMMARY. posted() reads the tray
 * back so the summary can be rebuilt after a clear or a dismiss. Seen-message state is kept in
 * preferences under "state:" keys per account, and setEnabled(true) and signedOut() wipe it.
 */
package com.ixvoro.mail;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New-mail notifications: the background check jobs, the channel, the
 * per-message notices with their actions and the group summary.
 */
final class MailAlerts {
    /**
     * Preference file holding the enabled flag, the last account id and username, and one "state:"
     * entry per account.
     */
    private static final String PREFS = "mail-alerts";
    static final String CHANNEL = "new-mail";
    static final String GROUP = "com.ixvoro.mail.NEW";
    /**
     * Opaque ARGB colour for the channel light and the icon tint of every notice.
     */
    static final int ACCENT = 0xFFC2620A;
    /**
     * Paired with the message id as tag, so each message has its own notice and cancel(id,
     * MESSAGE) removes only that one.
     */
    private static final int MESSAGE = 1;
    /**
     * Untagged id of the single group summary.
     */
    private static final int SUMMARY = 2;
    private static final int JOB_PERIODIC = 4201;
    private static final int JOB_CHECK = 4202;
    /**
     * Action jobs take ids from here up to 8299, since the offset added in act() is 0..3999.
     */
    private static final int JOB_ACTION = 4300;
    /**
     * Fifteen minutes in milliseconds, the period given to the recurring check.
     */
    private static final long PERIOD = 15 * 60_000L;
    /**
     * Extras keys carrying the message id and account on both the open and the action intents.
     */
    static final String EXTRA_OPEN = "notice_open";
    static final String EXTRA_ACCOUNT = "notice_account";

    private MailAlerts() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        // A flag that was never written counts as on.
        return prefs(c).getBoolean("enabled", true);
    }

    /**
     * True only when a posted notice can be seen: the runtime permission on API 33+, the app-level
     * switch, and a channel not set to IMPORTANCE_NONE. A channel not yet created counts as
     * allowed.
     */
    static boolean allowed(Context c) {
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = ((NotificationManager) c
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    static void setEnabled(Context c, boolean on) {
        SharedPreferences.Editor e = prefs(c).edit().putBoolean("enabled", on);
        // Re-enabling drops every stored state, so the next check parses a null state instead of
        // one left from before the pause.
        if (on) {
            for (String k : prefs(c).getAll().keySet())
                if (k.startsWith("state:")) e.remove(k);
        }
        // Removals and the flag go out in one edit, and the key set was read before apply().
        e.apply();
        if (on) schedule(c);
        else {
            // Disabling cancels both check jobs and clears the tray, but action jobs already
            // queued are left alone.
            stop(c);
            NotificationManagerCompat.from(c).cancelAll();
        }
    }

    static void channel(Context c) {
        // Channels only exist from API 26; on older systems the notices carry their own priority.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Nouveaux messages",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Les nouveaux messages non lus de votre boîte de réception");
        ch.enableLights(true);
        ch.setLightColor(ACCENT);
        ch.setShowBadge(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    static void schedule(Context c) {
        if (!enabled(c)) return;
        channel(c);
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending periodic job is kept as is, so repeated calls do not restart its period.
        if (js == null || js.getPendingJob(JOB_PERIODIC) != null) return;
        submit(js, new JobInfo.Builder(JOB_PERIODIC, new ComponentName(c, MailAlertJob.class))
                .setPeriodic(PERIOD).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build());
    }

    static void checkSoon(Context c) {
        if (!enabled(c)) return;
        schedule(c);
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        submit(js, new JobInfo.Builder(JOB_CHECK, new ComponentName(c, MailAlertJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(60_000L).build());
    }

    /**
     * Scheduling a job can throw a RuntimeException instead of failing quietly;
     * every submission is fenced the same way and the refusal is logged.
     */
    private static void submit(JobScheduler js, JobInfo job) {
        try {
            js.schedule(job);
        } catch (RuntimeException e) {
            Log.w("IxvoroMail", "job " + job.getId() + " refused: " + e.getClass().getSimpleName());
        }
    }

    static void stop(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            // Only the two check jobs are cancelled; queued action jobs still run.
            js.cancel(JOB_PERIODIC);
            js.cancel(JOB_CHECK);
        }
    }

    /**
     * Clears jobs, tray and every per-account state but keeps the enabled flag and the stored
     * account and username.
     */
    static void signedOut(Context c) {
        stop(c);
        NotificationManagerCompat.from(c).cancelAll();
        SharedPreferences.Editor e = prefs(c).edit();
        for (String k : prefs(c).getAll().keySet())
            if (k.startsWith("state:")) e.remove(k);
        e.apply();
    }

    /* ------------------------------------------------------------------ act */

    static void act(Context c, String action, String account, String id) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("action", action);
        extras.putString("account", account);
        extras.putString("id", id);
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The id is derived from the action and the message, so the same action on
        // the same message always reuses one job id.
        int jobId = JOB_ACTION + Math.floorMod((action + id).hashCode(), 4000);
        // floorMod keeps the offset non-negative, so a hash of -7 gives 3993 and job id 8293.
        // Scheduling an id already pending replaces that job, so a second tap on the same action
        // does not queue a duplicate.
        if (js != null)
            submit(js, new JobInfo.Builder(jobId, new ComponentName(c, MailAlertJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras).build());
    }

    /**
     * The bearer the watch can use, or null when there is no usable session.
     *
     * Unless the account bridge is paused, the access token it hands over is used
     * as is. Otherwise the stored AuthState is refreshed, written back and its
     * access token returned; the AuthorizationService is always disposed.
     */
    static String token(Context c) {
        // The bridge session is tried first; a missing or empty token falls through to the stored
        // AuthState.
        if (!c.getSharedPreferences("account-bridge", Context.MODE_PRIVATE).getBoolean("paused", false)) {
            Bundle b = AccountBridge.session(c, "stalwart");
            String t = b == null ? null : b.getString("access_token");
            if (t != null && !t.isEmpty()) return t;
        }
        SecureStore s = new SecureStore(c);
        final AuthState a;
        try {
            String raw = s.get("auth");
            // A missing or unreadable stored state means no session, never an exception.
            if (raw == null) return null;
            a = AuthState.jsonDeserialize(raw);
        } catch (Exception e) {
            return null;
        }
        if (!a.isAuthorized()) return null;
        AuthorizationService svc = new AuthorizationService(c);
        try {
            final String[] out = new String[1];
            // The latch turns the refresh callback into a blocking wait of at most 30 seconds.
            CountDownLatch done = new CountDownLatch(1);
            a.performActionWithFreshTokens(svc, (at, idt, ex) -> {
                // A failed refresh leaves null, which makes the method return null below.
                out[0] = ex == null ? at : null;
                done.countDown();
            });
            if (!done.await(30, TimeUnit.SECONDS) || out[0] == null) return null;
            // The state is written back only after a successful refresh, so any renewed tokens it
            // now holds are kept.
            s.put("auth", a.jsonSerializeString());
            return out[0];
        } catch (Exception e) {
            return null;
        } finally {
            svc.dispose();
        }
    }

    private static String role(JSONArray mailboxes, String role) {
        for (int i = 0; i < mailboxes.length(); i++) {
            JSONObject m = mailboxes.optJSONObject(i);
            // optString yields an empty role for entries without one, so they never match.
            if (m != null && role.equals(m.optString("role"))) return m.optString("id");
        }
        return null;
    }

    static void check(Context c) throws Exception {
        if (!enabled(c)) return;
        // The reader's refresh owns the tray while it is on screen.
        if (MainActivity.visible) return;
        // Without a usable session the pass ends quietly instead of throwing.
        String token = token(c);
        if (token == null) return;
        MailApi api = new MailApi(token);
        JSONObject sess = api.jmapSession();
        // optString gives an empty id when the mail capability has no primary account, which ends
        // the pass; a missing primaryAccounts object throws instead.
        String accountId = sess.getJSONObject("primaryAccounts").optString("urn:ietf:params:jmap:mail");
        if (accountId.isEmpty()) return;
        JSONArray mailboxes = api.call(sess, accountId, "Mailbox/get",
                MailApi.obj("properties", MailApi.arr("id", "role"))).getJSONArray("list");
        String inbox = role(mailboxes, "inbox");
        if (inbox == null) return;
        // The 40 newest unread inbox messages form the window that MailNotices compares with the
        // stored state.
        JSONArray latest = api.unread(sess, accountId, inbox, 40);

        String key = "state:" + accountId;
        MailNotices.Decision d = MailNotices.decide(MailNotices.State.parse(prefs(c).getString(key, null)),
                latest, System.currentTimeMillis());
        // The decision is persisted before the permission check, so it is kept
        // even when notifications cannot be posted.
        if (MainActivity.visible) return; // overlapped with the reader: its refresh owns the result
        String username = sess.optString("username");
        // Account and username are kept so dismiss() can rebuild the summary without a network
        // call.
        prefs(c).edit().putString(key, d.next.json()).putString("account", accountId)
                .putString("username", username).apply();

        // The tray itself records which messages are on show.
        Map<String, String[]> watching = posted(c);
        // Notices whose messages MailNotices.gone finds missing from the unread window are
        // cancelled and dropped from the map.
        List<String> cleared = MailNotices.gone(watching.keySet(), latest);
        for (String id : cleared) {
            NotificationManagerCompat.from(c).cancel(id, MESSAGE);
            watching.remove(id);
        }
        // The cleanup above runs before this check, so stale notices still disappear when posting
        // is blocked.
        if (!allowed(c)) return;
        if (d.post.isEmpty()) {
            // Nothing new but something cleared: the summary is redrawn silently to match the
            // notices left.
            if (!cleared.isEmpty()) summary(c, accountId, username, watching, false);
            return;
        }
        // The archive button is offered only when the account has an archive mailbox.
        boolean hasArchive = role(mailboxes, "archive") != null;
        show(c, accountId, username, d, hasArchive, watching);
    }

    /**
     * Feeds messages the foreground refresh has already shown into the state
     * without alerting, so a later check does not announce them.
     */
    static void absorb(Context c, String account, JSONArray seen) {
        // Uses the same per-account key as check(), so both read and write one state.
        String key = "state:" + account;
        MailNotices.State next = MailNotices.absorb(MailNotices.State.parse(prefs(c).getString(key, null)), seen);
        prefs(c).edit().putString(key, next.json()).apply();
    }

    /* ------------------------------------------------------------- the acts */

    /**
     * Carries out a notice action on one message: "read" marks it seen, anything
     * else moves it from the inbox to the archive, when the account has one.
     */
    static void perform(Context c, String action, String account, String id) throws Exception {
        String token = token(c);
        if (token == null) throw new Exception("no session");
        MailApi api = new MailApi(token);
        JSONObject sess = api.jmapSession();
        // Marking read needs no mailbox lookup.
        if ("read".equals(action)) {
            api.seen(sess, account, id);
            return;
        }
        JSONArray boxes = api.call(sess, account, "Mailbox/get",
                MailApi.obj("properties", MailApi.arr("id", "role"))).getJSONArray("list");
        String archive = role(boxes, "archive");
        String inbox = role(boxes, "inbox");
        // Without an archive mailbox the action ends without moving anything and without throwing.
        if (archive == null) return;
        api.move(sess, account, id, archive, inbox);
    }

    /* ---------------------------------------------------------------- posting */

    static Map<String, String[]> posted(Context c) {
        // Maps each tagged per-message notice to its title and text, in tray order; the summary
        // and untagged notices are skipped. A failure while reading the tray yields an empty or
        // partial map.
        Map<String, String[]> out = new LinkedHashMap<>();
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                if (s.getId() != MESSAGE || s.getTag() == null) continue;
                Bundle e = s.getNotification().extras;
                out.put(s.getTag(), new String[]{
                        String.valueOf(e.getCharSequence(Notification.EXTRA_TITLE, "")),
                        String.valueOf(e.getCharSequence(Notification.EXTRA_TEXT, ""))});
            }
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    static void dismiss(Context c, String id) {
        NotificationManagerCompat.from(c).cancel(id, MESSAGE);
        Map<String, String[]> rest = posted(c);
        // Removed by hand because the cancel above may not yet show in the active list.
        rest.remove(id);
        // With the last notice gone, the summary is cancelled even when posting is not allowed.
        if (rest.isEmpty()) {
            NotificationManagerCompat.from(c).cancel(SUMMARY);
            return;
        }
        if (allowed(c))
            summary(c, prefs(c).getString("account", ""), prefs(c).getString("username", ""), rest, false);
    }

    static PendingIntent open(Context c, String account, String id) {
        Intent intent = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (id != null) intent.putExtra(EXTRA_OPEN, id).putExtra(EXTRA_ACCOUNT, account);
        // The request code is the message id's hash so each notice keeps its own PendingIntent;
        // with FLAG_UPDATE_CURRENT a shared code would overwrite another notice's extras. The
        // summary uses code 0 and no extras.
        return PendingIntent.getActivity(c, id == null ? 0 : id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent action(Context c, String action, String account, String id) {
        Intent intent = new Intent(c, MailAlertReceiver.class)
                .setAction(MailAlertReceiver.ACTION)
                .putExtra("action", action)
                .putExtra(EXTRA_ACCOUNT, account)
                .putExtra(EXTRA_OPEN, id);
        // The code mixes action and id, so the read and archive buttons of one message stay
        // distinct intents.
        return PendingIntent.getBroadcast(c, (action + id).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void show(Context c, String account, String username, MailNotices.Decision d,
                     boolean canArchive, Map<String, String[]> watching) {
        if (d.post.isEmpty()) return;
        channel(c);
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // Starts from the tray so the summary also lists notices posted by earlier checks.
        Map<String, String[]> group = new LinkedHashMap<>(watching);

        // Walks d.post backwards, so with post [A, B] it posts B then A. A then ends last in
        // group, which the summary shows as its first line and its content text.
        for (int i = d.post.size() - 1; i >= 0; i--) {
            JSONObject msg = d.post.get(i);
            String id = msg.optString("id");
            String from = MailNotices.sender(msg);
            String subject = MailNotices.subject(msg);
            String preview = msg.optString("preview", "").trim();

            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_mail).setColor(ACCENT)
                    .setContentTitle(from).setContentText(subject)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(preview.isEmpty() ? subject
                                    : bold(subject).append("\n").append(preview)))
                    .setWhen(MailNotices.time(msg.optString("receivedAt")))
                    .setShowWhen(true).setCategory(NotificationCompat.CATEGORY_EMAIL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroup(GROUP).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setAutoCancel(true).setContentIntent(open(c, account, id))
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(hidden(c, 1).build())
                    .addAction(R.drawable.ui_mail_open, "Marquer comme lu",
                            action(c, "read", account, id));
            if (canArchive)
                b.addAction(R.drawable.ui_archive, "Archiver",
                        action(c, "archive", account, id));

            nm.notify(id, MESSAGE, b.build());
            // Removing before putting moves an already shown message to the end of the insertion
            // order; put alone would keep its old place.
            group.remove(id);
            group.put(id, new String[]{from, subject});
        }
        // Only the summary sounds, since GROUP_ALERT_SUMMARY silences the children.
        summary(c, account, username, group, true);
    }

    private static void summary(Context c, String account, String username,
                                Map<String, String[]> watching, boolean alert) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        if (watching.isEmpty()) {
            // An empty map also removes a summary left from before.
            nm.cancel(SUMMARY);
            return;
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        List<String[]> rows = new ArrayList<>(watching.values());
        int shown = 0;
        // At most six lines, newest first: with 8 entries it shows indexes 7 down to 2, while
        // title and number still count all 8.
        for (int i = rows.size() - 1; i >= 0 && shown < 6; i--, shown++)
            style.addLine(bold(rows.get(i)[0]).append("  ").append(rows.get(i)[1]));
        String title = MailNotices.count(watching.size());
        style.setBigContentTitle(title);
        if (username != null && !username.isEmpty()) style.setSummaryText(username);
        nm.notify(SUMMARY, new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mail).setColor(ACCENT)
                .setContentTitle(title)
                .setContentText(rows.get(rows.size() - 1)[0] + " · " + rows.get(rows.size() - 1)[1])
                .setStyle(style).setNumber(watching.size())
                .setCategory(NotificationCompat.CATEGORY_EMAIL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(GROUP).setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setOnlyAlertOnce(!alert).setAutoCancel(true)
                .setContentIntent(open(c, account, null))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(hidden(c, watching.size()).build())
                .build());
    }

    /**
     * Public version for a secure lock screen: the app name and a count, with no sender or
     * subject.
     */
    private static NotificationCompat.Builder hidden(Context c, int n) {
        return new NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_stat_mail)
                .setColor(ACCENT).setContentTitle("Ixvoro Mail").setContentText(MailNotices.count(n))
                .setGroup(GROUP);
    }

    private static SpannableStringBuilder bold(String s) {
        SpannableStringBuilder b = new SpannableStringBuilder(s);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the preview or subject, from
        // turning bold.
        b.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(),
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return b;
    }
}
