/*
 * Decides which inbox messages warrant a new-mail notification and carries the memory this needs
 * between runs as a small JSON state. decide compares a fetched message list with the previous
 * State, a received-time mark plus a bounded set of ids already handled. It returns at most
 * MAX_POSTED of the newest fresh messages, a count of the rest and the next State, which json
 * saves and parse reloads. absorb records messages without posting any, gone finds notified ids no
 * longer in the inbox, and the remaining helpers format notification text.
 */
package com.ixvoro.mail;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Règles pures de la surveillance ; elles restent testables hors Android. */
final class MailNotices {

    static final int MAX_POSTED = 8;
    /**
     * 72 hours in milliseconds, 259,200,000; a message older than this relative to now is never
     * posted.
     */
    static final long MAX_AGE = 72L * 60L * 60L * 1000L;
    /**
     * Ten minutes, 600,000 ms, of tolerance below the mark, for messages whose receivedAt is
     * slightly earlier than the newest one already seen.
     */
    static final long GRACE = 10L * 60L * 1000L;
    /**
     * Upper bound on remembered ids, enforced by trim.
     */
    static final int KNOWN = 300;

    private MailNotices() { }

    static final class State {
        final long mark;
        final Set<String> known;

        State(long mark, Set<String> known) {
            this.mark = mark;
            this.known = known;
        }

        /**
         * Null, empty or malformed input gives null, which decide treats as a first run; a missing
         * known list gives an empty set and a missing mark gives 0.
         */
        static State parse(String raw) {
            if (null == raw || raw.isEmpty()) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(raw);
                JSONArray values = json.optJSONArray("known");
                Set<String> known = new LinkedHashSet<>();
                if (null != values) {
                    for (int index = 0; index < values.length(); index++) {
                        known.add(values.getString(index));
                    }
                }
                return new State(json.optLong("mark"), known);
            } catch (Exception malformed) {
                return null;
            }
        }

        /**
         * Writes the same shape parse reads, keeping set order so trim later drops the oldest ids;
         * null if building the JSON throws.
         */
        String json() {
            try {
                JSONArray values = new JSONArray();
                for (String id : known) {
                    values.put(id);
                }
                return MailApi.obj("mark", mark, "known", values).toString();
            } catch (Exception impossible) {
                return null;
            }
        }
    }

    static final class Decision {
        final List<JSONObject> post;
        final int more;
        final State next;

        Decision(List<JSONObject> post, int more, State next) {
            this.post = post;
            this.more = more;
            this.next = next;
        }
    }

    /**
     * With no previous state nothing is posted, so mail present at the first run is not announced.
     * A message is fresh when its id is new, it lacks $seen, its time is valid, it is no earlier
     * than mark minus GRACE and at most MAX_AGE old: with a 12:00 mark, 11:55 still qualifies and
     * 11:45 does not.
     */
    static Decision decide(State previous, JSONArray messages, long now) {
        List<JSONObject> fresh = new ArrayList<>();
        long mark = null == previous ? 0L : previous.mark;
        Set<String> known = new LinkedHashSet<>(
                null == previous ? new LinkedHashSet<>() : previous.known);
        long newest = mark;
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (null == message) {
                continue;
            }
            String id = message.optString("id");
            if (id.isEmpty()) {
                continue;
            }
            // Missing or unparsable times give 0, which excludes the message and cannot lower
            // newest.
            long received = time(message.optString("receivedAt"));
            newest = Math.max(newest, received);
            if (null != previous && !known.contains(id) && !seenKeyword(message)
                    && received > 0L && received >= mark - GRACE
                    && now - received <= MAX_AGE) {
                fresh.add(message);
            }
        }
        // Newest first, so the cap below keeps the most recent messages.
        fresh.sort((left, right) -> Long.compare(
                time(right.optString("receivedAt")),
                time(left.optString("receivedAt"))));
        // Every listed id becomes known, posted or not, so messages skipped now are not announced
        // on a later run.
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (null != message && !message.optString("id").isEmpty()) {
                known.add(message.optString("id"));
            }
        }
        // For example, 11 fresh messages give 8 to post and more = 3.
        List<JSONObject> post = new ArrayList<>(
                fresh.subList(0, Math.min(MAX_POSTED, fresh.size())));
        int more = fresh.size() - post.size();
        // The newest received time becomes the next mark; it never falls below the previous one.
        return new Decision(post, more, new State(newest, trim(known)));
    }

    /**
     * With now at Long.MAX_VALUE, now - received far exceeds MAX_AGE for any positive time, so
     * nothing is fresh and only the state advances; a null previous becomes an empty state, so it
     * is not a first run.
     */
    static State absorb(State previous, JSONArray messages) {
        State base = null == previous
                ? new State(0L, new LinkedHashSet<>()) : previous;
        return decide(base, messages, Long.MAX_VALUE).next;
    }

    /** Identifiants qui ont disparu de la boîte de réception observée. */
    static List<String> gone(Iterable<String> notified, JSONArray inbox) {
        // Returns the notified ids missing from the inbox list, in the order given; an id repeated
        // in notified is repeated in the result.
        Set<String> present = new LinkedHashSet<>();
        for (int index = 0; index < inbox.length(); index++) {
            JSONObject message = inbox.optJSONObject(index);
            if (null != message) {
                present.add(message.optString("id"));
            }
        }
        List<String> removed = new ArrayList<>();
        for (String id : notified) {
            if (!present.contains(id)) {
                removed.add(id);
            }
        }
        return removed;
    }

    private static boolean seenKeyword(JSONObject message) {
        JSONObject keywords = message.optJSONObject("keywords");
        return null != keywords && keywords.optBoolean("$seen");
    }

    /**
     * Keeps the last KNOWN ids in insertion order, so 305 ids lose the first 5; re-adding an
     * existing id to a LinkedHashSet does not move it.
     */
    private static Set<String> trim(Set<String> known) {
        if (known.size() <= KNOWN) {
            return known;
        }
        List<String> values = new ArrayList<>(known);
        return new LinkedHashSet<>(values.subList(
                values.size() - KNOWN, values.size()));
    }

    /**
     * Parses only the first 19 characters, read as UTC and strictly, so fractional seconds and
     * zone suffixes are ignored; a shorter string or failed parse gives 0.
     */
    static long time(String iso) {
        if (null == iso || iso.length() < 19) {
            return 0L;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter.setLenient(false);
        Date date = formatter.parse(iso.substring(0, 19), new ParsePosition(0));
        return null == date ? 0L : date.getTime();
    }

    /**
     * Uses the first from entry's name, else its email, else a fixed placeholder.
     */
    static String sender(JSONObject message) {
        JSONArray from = message.optJSONArray("from");
        JSONObject sender = null == from ? null : from.optJSONObject(0);
        if (null == sender) {
            return "Expéditeur inconnu";
        }
        String name = sender.optString("name", "").trim();
        return name.isEmpty()
                ? sender.optString("email", "Expéditeur inconnu") : name;
    }

    static String subject(JSONObject message) {
        String subject = message.optString("subject", "").trim();
        return subject.isEmpty() ? "(Sans objet)" : subject;
    }

    /**
     * Both 0 and 1 give the singular text.
     */
    static String count(int messages) {
        return messages <= 1
                ? "1 nouveau message" : messages + " nouveaux messages";
    }
}
