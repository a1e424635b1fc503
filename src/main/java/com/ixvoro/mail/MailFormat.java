package com.ixvoro.mail;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Display formatting for the mail client: dates, sizes, attachment kinds,
 * names, subjects, quoted replies, message parts and unsubscribe links. Every
 * date rule takes its {@link TimeZone} explicitly.
 */
final class MailFormat {
    private MailFormat() {}

    /** The locale of every displayed text: French. */
    static final Locale FR = Locale.FRENCH;

    /**
     * The sender badge's letters: the first letters of the first two words, or
     * ? when there is nothing to read.
     */
    static String initials(String sender) {
        String[] words = (sender == null ? "" : sender.trim())
                .replaceAll("[<>\"'()]", "").split("[\\s@._-]+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            // Words starting with punctuation are skipped. The length counts UTF-16 units, so a
            // supplementary letter alone reaches 2.
            if (word.isEmpty() || !Character.isLetterOrDigit(word.codePointAt(0))) continue;
            out.appendCodePoint(word.codePointAt(0));
            if (out.length() >= 2) break;
        }
        return out.length() == 0 ? "?"
                : out.toString().toUpperCase(FR);
    }

    /**
     * The avatar's slot, from a 31-based hash of the trimmed, lower-cased address,
     * so the same sender always gets the same colour.
     */
    static int avatarSlot(String sender, int paletteSize) {
        String key = sender == null ? "" : sender.trim().toLowerCase(Locale.ROOT);
        int h = 0;
        // The hash may overflow and go negative. floorMod still yields 0..paletteSize - 1, and
        // paletteSize must be positive. A null or blank sender hashes to 0.
        for (int i = 0; i < key.length(); i++) h = h * 31 + key.charAt(i);
        return Math.floorMod(h, paletteSize);
    }

    // ---- Dates ----

    /**
     * Parses the first 19 characters of an ISO instant as UTC, ignoring
     * fractional seconds and offsets. Returns null when unreadable.
     */
    static Date parse(String iso) {
        // Only the first 19 characters are read, so ".123+02:00" is discarded and the time is
        // taken as UTC. Shorter text gives null.
        if (iso == null || iso.length() < 19) return null;
        try {
            // SimpleDateFormat is not thread-safe, hence a new instance per call.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(iso.substring(0, 19));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int dayIndex(Date date, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone, FR);
        calendar.setTime(date);
        // The local calendar date counted in days since the epoch, so Dec 31 to Jan 1 gives 1.
        long local = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return (int) Math.floorDiv(local, 86_400_000L);
    }

    private static String format(String pattern, Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, FR);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * The list margin: today \u2192 HH:mm, yesterday \u2192 Hier, this week \u2192 weekday,
     * same year \u2192 "29 juil", otherwise dd/MM/yyyy. Days are counted between
     * noon anchors and rounded, so a DST change does not skew the count.
     */
    static String listDate(String iso, Date now, TimeZone zone) {
        Date date = parse(iso);
        if (date == null) return "";
        Calendar day = Calendar.getInstance(zone, FR);
        day.setTime(date);
        Calendar today = Calendar.getInstance(zone, FR);
        today.setTime(now);
        // A 23-hour DST day gives 0.958 between noon anchors, which rounds to 1.
        long days = Math.round((startOfDay(today) - startOfDay(day)) / 86_400_000d);
        // Future instants (days < 0) also show the clock time.
        if (days <= 0) return format("HH:mm", date, zone);
        if (days == 1) return "Hier";
        if (days < 7) return format("EEEE", date, zone);
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                ? format("d MMM", date, zone) : format("dd/MM/yyyy", date, zone);
    }

    private static long startOfDay(Calendar calendar) {
        Calendar copy = (Calendar) calendar.clone();
        copy.set(Calendar.HOUR_OF_DAY, 12); // noon anchors days across DST
        copy.set(Calendar.MINUTE, 0);
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return copy.getTimeInMillis();
    }

    /** The reading margin: Aujourd\u2019hui \u00e0 / Hier \u00e0 14:32, otherwise 29 juillet 2026 \u00e0 14:32. */
    static String fullDate(String iso, Date now, TimeZone zone) {
        Date date = parse(iso);
        if (date == null) return "";
        int delta = dayIndex(now, zone) - dayIndex(date, zone);
        String clock = format("HH:mm", date, zone);
        if (delta == 0) return "Aujourd\u2019hui \u00e0 " + clock;
        if (delta == 1) return "Hier \u00e0 " + clock;
        return format("d MMMM yyyy", date, zone) + " \u00e0 " + clock;
    }

    /** 29 juillet 2026 \u00e0 14:32, or empty when the instant is unreadable. */
    static String absoluteDate(String iso, TimeZone zone) {
        Date date = parse(iso);
        return date == null ? "" : format("d MMMM yyyy", date, zone) + " \u00e0 " + format("HH:mm", date, zone);
    }

    /** 512 o \u00b7 12 Ko \u00b7 3,2 Mo \u00b7 12 Mo; empty for zero or negative sizes. */
    static String size(long bytes) {
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " o";
        // Ko values are rounded: 1536 bytes gives 2 Ko.
        if (bytes < 1048576L) return Math.max(1, Math.round(bytes / 1024.0)) + " Ko";
        double mb = bytes / 1048576.0;
        // FR formats with a decimal comma (3.2 shows as 3,2). From 10 Mo up, whole numbers are
        // shown.
        String value = mb < 10 ? String.format(FR, "%.1f", mb) : String.valueOf(Math.round(mb));
        return value + " Mo";
    }

    /**
     * The badge kind for an attachment, from its MIME type or extension.
     * Unknown types remain "file".
     */
    static String kind(String type, String name) {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Only the part after the last dot counts: "x.tar.gz" gives "gz". A name without a dot has
        // no extension.
        String extension = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        // The first match wins. A spreadsheet MIME type that also contains "document" is classed
        // as "sheet" because this check comes earlier.
        if (t.equals("application/pdf") || extension.equals("pdf")) return "pdf";
        if (t.startsWith("image/") || extension.matches("png|jpe?g|gif|heic|webp|svg")) return "image";
        if (t.startsWith("audio/") || extension.matches("mp3|m4a|wav|ogg|flac")) return "audio";
        if (t.startsWith("video/") || extension.matches("mp4|mov|webm|mkv")) return "video";
        if (t.contains("spreadsheet") || t.contains("excel") || t.equals("text/csv")
                || extension.matches("xlsx?|ods|csv|numbers")) return "sheet";
        if (t.contains("zip") || t.contains("compressed") || extension.matches("zip|rar|7z|tar|gz")) return "archive";
        if (t.startsWith("text/") || t.contains("word") || t.contains("document")
                || extension.matches("docx?|odt|txt|rtf|pages|md")) return "doc";
        return "file";
    }

    // ---- Names ----

    /** The contact's name, otherwise its address, otherwise "Exp\u00e9diteur inconnu". */
    static String displayName(JSONObject contact) {
        if (contact == null) return "Expéditeur inconnu";
        String name = contact.optString("name", "").trim();
        // A blank name falls back to the email, and a missing email falls back to "Expéditeur
        // inconnu".
        return name.isEmpty() ? contact.optString("email", "Expéditeur inconnu") : name;
    }

    /** Participants' display names on one line, comma-separated. */
    static String names(JSONArray participants) {
        if (participants == null) return "";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject contact = participants.optJSONObject(i);
            if (contact != null) out.add(displayName(contact));
        }
        return String.join(", ", out);
    }

    // ---- Composition ----

    private static final Pattern REPLY = Pattern.compile("^\\s*(re|r\u00e9|aw|sv)\\s*:",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches fw, fwd and tr.
     */
    private static final Pattern FORWARD = Pattern.compile("^\\s*(fwd?|tr)\\s*:",
            Pattern.CASE_INSENSITIVE);

    /**
     * Invisible HTML sections the preview must never show: comments, head,
     * style, script, title, template and noscript blocks, meta and link tags.
     */
    private static final Pattern INVISIBLE = Pattern.compile(
            "(?is)<!--.*?-->|<(head|style|script|title|template|noscript)\\b[^>]*>.*?</\\1\\s*>|<(meta|link)\\b[^>]*>");

    /** An idempotent prefix: it never stacks Re: Re: on the fifth reply. */
    static String replySubject(String subject) {
        String value = subject == null ? "" : subject.trim();
        // A subject that is already prefixed is only trimmed. An empty subject gives "Re: ".
        return REPLY.matcher(value).find() ? value : "Re: " + value;
    }

    /** An idempotent prefix: it never stacks Fwd: Fwd: on the third pass. */
    static String forwardSubject(String subject) {
        String value = subject == null ? "" : subject.trim();
        return FORWARD.matcher(value).find() ? value : "Fwd: " + value;
    }

    /** Adds each address that is neither excluded nor already seen (case-insensitive). */
    private static void collect(JSONArray contacts, Set<String> excluded, Set<String> seen,
                                List<String> out) {
        if (contacts == null) return;
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            String mail = contact == null ? "" : contact.optString("email", "").trim();
            String key = mail.toLowerCase(Locale.ROOT);
            // Keys are lower-cased, so "A@x" and "a@x" count once, keeping the first spelling.
            // seen.add is false for a repeat.
            if (!mail.isEmpty() && !excluded.contains(key) && seen.add(key)) out.add(mail);
        }
    }

    /**
     * The addressees to answer, as `{to, cc}` header values. Reply-To first,
     * `From` otherwise; on reply-all the other To/Cc follow with one's own
     * addresses excluded and every mailbox listed once. When nothing is left,
     * the first primary address is used anyway.
     */
    static String[] replyRecipients(JSONObject original, Collection<String> ownAddresses,
                                    boolean replyAll) {
        Set<String> excluded = new HashSet<>();
        // ownAddresses must not contain null, since each entry is lower-cased.
        for (String address : ownAddresses) excluded.add(address.toLowerCase(Locale.ROOT));
        Set<String> seen = new HashSet<>();
        List<String> to = new ArrayList<>(), cc = new ArrayList<>();
        JSONArray primary = original.optJSONArray("replyTo");
        if (primary == null || primary.length() == 0) primary = original.optJSONArray("from");
        // From or Reply-To is collected first, so an address that also appears in To or Cc is
        // listed once, in To.
        collect(primary, excluded, seen, to);
        if (replyAll) {
            collect(original.optJSONArray("to"), excluded, seen, to);
            collect(original.optJSONArray("cc"), excluded, seen, cc);
        }
        // When every address was excluded, for example when replying to one's own message, the
        // first primary address is used even if it is one's own. A missing email gives "".
        if (to.isEmpty() && primary != null && primary.length() > 0
                && primary.optJSONObject(0) != null)
            to.add(primary.optJSONObject(0).optString("email"));
        return new String[]{String.join(", ", to), String.join(", ", cc)};
    }

    /** "Nom <email>" or the bare address, comma-separated. */
    static String person(JSONArray contacts) {
        if (contacts == null) return "";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact == null) continue;
            String name = contact.optString("name", "").trim();
            String mail = contact.optString("email", "");
            out.add(name.isEmpty() ? mail : name + " <" + mail + ">");
        }
        return String.join(", ", out);
    }

    /** Quoted history for a reply: attribution, then every line of the body chevroned. */
    static String quote(JSONObject original, String renderedBody, TimeZone zone) {
        StringBuilder out = new StringBuilder("\n\n");
        // receivedAt is preferred and sentAt is the fallback. An unreadable instant drops the date
        // from the attribution.
        String when = absoluteDate(original.optString("receivedAt", original.optString("sentAt")), zone);
        out.append(when.isEmpty() ? "" : "Le " + when + ", ")
                .append(person(original.optJSONArray("from"))).append(" a écrit :\n\n");
        // Trailing whitespace is stripped so no empty "> " lines close the quote, and -1 keeps
        // blank lines inside it. "> a" becomes ">> a" without an extra space.
        for (String line : renderedBody.replaceAll("\\s+$", "").split("\n", -1))
            out.append(line.startsWith(">") ? ">" : "> ").append(line).append('\n');
        return out.toString();
    }

    /**
     * The forwarded message block: sender, subject, date, recipients, then the
     * body.
     */
    static String forwarded(JSONObject original, String renderedBody, TimeZone zone) {
        StringBuilder out = new StringBuilder("\n\nDébut du message réexpédié :\n\n")
                .append("De : ").append(person(original.optJSONArray("from"))).append('\n')
                .append("Objet : ").append(original.optString("subject", "")).append('\n');
        String when = absoluteDate(original.optString("receivedAt", original.optString("sentAt")), zone);
        if (!when.isEmpty()) out.append("Date : ").append(when).append('\n');
        String to = person(original.optJSONArray("to"));
        if (!to.isEmpty()) out.append("À : ").append(to).append('\n');
        String cc = person(original.optJSONArray("cc"));
        if (!cc.isEmpty()) out.append("Cc : ").append(cc).append('\n');
        return out.append('\n').append(renderedBody.replaceAll("\\s+$", "")).append('\n')
                .toString();
    }

    /** Removes invisible HTML sections, leaving the rest of the markup as it is. */
    static String visibleHtml(String raw) {
        return raw == null ? "" : INVISIBLE.matcher(raw).replaceAll("");
    }

    /** Whether a body part declares the text/html type. */
    static boolean isHtml(JSONObject part) {
        return part != null && "text/html".equalsIgnoreCase(part.optString("type").trim());
    }

    /**
     * The parts to render: the text body, unless it is missing, empty or contains
     * an HTML part, in which case the non-empty HTML body is used instead.
     */
    static JSONArray bodyParts(JSONObject message) {
        JSONArray text = message.optJSONArray("textBody"), html = message.optJSONArray("htmlBody");
        boolean absent = text == null || text.length() == 0;
        // The loop stops at the first HTML part.
        for (int part = 0; !absent && part < text.length(); part++)
            absent = isHtml(text.optJSONObject(part));
        // When the text body holds an HTML part but htmlBody is empty, the text body is still
        // returned. A null text gives an empty array.
        return absent && html != null && html.length() > 0 ? html : text == null ? new JSONArray() : text;
    }

    /**
     * Replaces no-break spaces, trims spaces and tabs around line breaks, and
     * collapses runs of blank lines.
     */
    static String tidy(String raw) {
        // No-break spaces become spaces first so that the trims see them. Trimming runs before
        // collapsing, so "a\n \n \nb" becomes "a\n\n\nb" and then "a\n\nb".
        return raw.replace('\u00A0', ' ')
                .replaceAll("[ \\t]+\n", "\n").replaceAll("\n[ \\t]+", "\n")
                .replaceAll("\n{3,}", "\n\n").trim();
    }

    /** A quoted line starts with a chevron. */
    static boolean quotedLine(String line) {
        return line.startsWith(">");
    }

    /**
     * The list's unsubscribe action from the List-Unsubscribe headers: one-click
     * HTTPS when List-Unsubscribe-Post asks for it, otherwise a mail to a valid
     * mailto address, otherwise the HTTPS page. Null when nothing is usable.
     */
    static JSONObject unsubscribe(JSONObject message) {
        JSONArray urls = message.optJSONArray("header:List-Unsubscribe:asURLs");
        String oneClickMarker = message.optString("header:List-Unsubscribe-Post:asText", "");
        if (urls == null) return null;
        String web = null, mail = null;
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i, "").trim();
            if (web == null && url.regionMatches(true, 0, "https://", 0, 8)) web = url;
            if (mail == null && url.regionMatches(true, 0, "mailto:", 0, 7)) mail = url;
        }
        try {
            // One-click only when the POST header asks for it.
            if (web != null && oneClickMarker.toLowerCase(Locale.ROOT)
                    .contains("list-unsubscribe=one-click"))
                return obj("kind", "oneClick", "url", web);
            // Otherwise the mailto link, if it names a single valid address.
            JSONObject draft = mail == null ? null : mailto(mail);
            // Exactly one address: no whitespace, no comma and a single "@". "a@b, c@d" is
            // rejected.
            if (draft != null && draft.optString("to").matches("[^\\s@,]+@[^\\s@,]+"))
                return obj("kind", "mail", "to", draft.optString("to"),
                        "subject", draft.optString("subject").isEmpty()
                                ? "unsubscribe" : draft.optString("subject"),
                        "body", draft.optString("body"));
            if (web == null) return null; // nothing usable: no broken path is offered
            return obj("kind", "web", "url", web);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes one `mailto:` URI into to, cc, subject and body. Repeated to values
     * are joined; cc, subject and body keep the last value.
     */
    static JSONObject mailto(String link) {
        if (link == null || !link.regionMatches(true, 0, "mailto:", 0, 7)) return null;
        try {
            String tail = link.substring(7);
            int question = tail.indexOf('?');
            // "mailto:x@y?subject=Hi%20there" gives to "x@y" and subject "Hi there".
            String to = decode(question < 0 ? tail : tail.substring(0, question));
            String cc = "", subject = "", body = "";
            if (question >= 0) for (String pair : tail.substring(question + 1).split("&")) {
                int split = pair.indexOf('=');
                // Pairs without "=" or with an empty name are skipped.
                if (split <= 0) continue;
                String key = pair.substring(0, split).toLowerCase(Locale.ROOT),
                        value = decode(pair.substring(split + 1));
                if ("to".equals(key)) to = to.isEmpty() ? value : to + ", " + value;
                else if ("cc".equals(key)) cc = value;
                else if ("subject".equals(key)) subject = value;
                else if ("body".equals(key)) body = value;
            }
            return obj("to", to.trim(), "cc", cc.trim(),
                    "subject", subject, "body", body.replace("\r\n", "\n"));
        } catch (Exception e) {
            return null;
        }
    }

    // Percent-decodes a URI component; a literal `+` stays a plus instead of
    // becoming a space as in form encoding.
    private static String decode(String value) throws Exception {
        // "+" is escaped first so URLDecoder keeps it: "a+b%20c" decodes to "a+b c". A malformed
        // "%" throws, and mailto then returns null.
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    private static JSONObject obj(Object... nameValues) throws Exception {
        JSONObject out = new JSONObject();
        // Arguments alternate a String name and its value; an odd count throws.
        for (int i = 0; i < nameValues.length; i += 2)
            out.put((String) nameValues[i], nameValues[i + 1]);
        return out;
    }

    /**
     * Plain text from the model's Markdown: bold markers removed, heading markers
     * dropped, bullets shown as \u2022, and blank-line runs collapsed.
     */
    static String aiText(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        for (String raw : text.replace("\r\n", "\n").split("\n", -1)) {
            // Bold markers are removed everywhere, even inside words. A heading needs whitespace
            // after 1 to 6 "#", so "#tag" stays.
            String line = raw.replace("**", "").replace("__", "")
                    .replaceAll("^#{1,6}\\s+", "")
                    // A bullet keeps its indentation and is shown as \u2022.
                    .replaceAll("^(\\s*)[-*\u2022]\\s+", "$1\u2022 ");
            out.append(line).append('\n');
        }
        // Two or more blank lines collapse into one.
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * A one-line preview of a reply draft. A short first line ending with a comma
     * (a greeting) is skipped when more lines follow.
     */
    static String replyPreview(String draft) {
        String[] lines = (draft == null ? "" : draft.trim()).split("\n");
        // Skips a greeting line of at most 40 characters ending with a comma, such as "Bonjour,".
        // A single line is always kept.
        int skip = lines.length > 1 && lines[0].trim().length() <= 40
                && lines[0].trim().endsWith(",") ? 1 : 0;
        return String.join(" ", Arrays.copyOfRange(lines, skip, lines.length))
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * A safe file name for an attachment: the basename only, with control and
     * reserved characters replaced, leading dots and spaces removed, and at most
     * 120 characters while keeping a short extension.
     */
    static String fileName(String declared) {
        String value = declared == null ? "" : declared;
        // The greedy match strips everything up to the last slash or backslash, so "a/b\c.pdf"
        // gives "c.pdf". A leading ".." is then dropped.
        value = value.replaceAll(".*[/\\\\]", "")
                .replaceAll("[\\p{Cntrl}<>:\"|?*]", "_")
                .replaceAll("^[.\\s]+", "")
                .trim();
        if (value.length() > 120) {
            int dot = value.lastIndexOf('.');
            // The extension is kept only when the dot is not first and the extension is at most 10
            // characters, dot included. A 150-character ".pdf" name keeps 116 characters plus
            // ".pdf".
            String suffix = dot > 0 && value.length() - dot <= 10 ? value.substring(dot) : "";
            value = value.substring(0, 120 - suffix.length()) + suffix;
        }
        // A name that is empty after cleaning becomes "piece-jointe".
        return value.isEmpty() ? "piece-jointe" : value;
    }

    static boolean unread(JSONObject message) {
        JSONObject keywords = message.optJSONObject("keywords");
        // A message without keywords counts as unread, while flagged requires an explicit true.
        return keywords == null || !keywords.optBoolean("$seen");
    }

    static boolean flagged(JSONObject message) {
        JSONObject keywords = message.optJSONObject("keywords");
        return keywords != null && keywords.optBoolean("$flagged");
    }
}
