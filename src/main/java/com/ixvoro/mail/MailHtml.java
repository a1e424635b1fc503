/*
 * Turns a sender's HTML mail body into a standalone page for an in-app reader. clean strips
 * comments, script-bearing elements, form tags, event-handler attributes and script URLs. inline
 * then rewrites cid: references to URLs under CID, and document wraps the result in a page with a
 * Content-Security-Policy, base styles and optional folding of quoted history. quoteStart and
 * plainQuoteStart locate the quoted part of HTML and plain-text bodies, and both give up when a
 * forward header appears near it. cids and cidOf map rewritten URLs back to content ids, so
 * cidUrl, cidOf and normalCid must stay consistent with each other.
 */
package com.ixvoro.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rendu HTML des messages.
 * <p>
 * Le document de l'expéditeur est servi tel quel ; seules les constructions
 * qui permettent d'exécuter du code ou de sortir de l'enveloppe sont retirées
 * (scripts, cadres, gestionnaires d'événements, URL {@code javascript:},
 * formulaires, {@code meta}, {@code base}).
 * <ul>
 *   <li>les images incorporées ({@code cid:}) sont reliées à des URL internes
 *       au lecteur ;</li>
 *   <li>les images distantes ne sont autorisées par la politique de sécurité
 *       du document que si le réglage le permet ;</li>
 *   <li>le mode sombre n'est proposé que si le courrier le déclare lui-même ;</li>
 *   <li>l'historique cité (Gmail, Yahoo, Outlook {@code divRplyFwdMsg}, ou une
 *       {@code blockquote} terminale) peut être replié, sauf si un entête de
 *       transfert est détecté.</li>
 * </ul>
 */
final class MailHtml {

    /** Hôte fictif qui sert d'origine au document. */
    static final String HOST = "reader.ixvoro.invalid";
    /**
     * Every internal URL hangs off this origin, and document puts it in img-src and font-src, so
     * inline images and the font still load when remote images are blocked.
     */
    static final String BASE = "https://" + HOST + "/";
    /**
     * cidUrl appends the percent-encoded content id to this prefix and cidOf strips exactly this
     * prefix, so a change here moves both directions at once.
     */
    static final String CID = BASE + "cid/";
    static final String FONT =
            BASE + "font/inter.ttf";

    /**
     * Removes whole elements together with their content, matched lazily up to a closing tag of
     * the same name through the \1 backreference; HTML comments go too. Nested same-name elements
     * can leave a remainder, which the loop in clean picks up.
     */
    private static final Pattern DROP = Pattern.compile(
            "(?is)<!--.*?-->|<(script|iframe|frame|frameset|object|embed|applet|noscript|template|title|xml)\\b[^>]*>.*?</\\1\\s*>");
    /**
     * Removes opening tags left without a partner (including unclosed script or iframe tags that
     * DROP could not pair), every form opening or closing tag while keeping the form's children,
     * and stray closing tags.
     */
    private static final Pattern VOID = Pattern.compile(
            "(?is)<(meta|link|base|script|iframe|frame|embed|param|applet|object)\\b[^>]*>"
            + "|</?form\\b[^>]*>|</(script|iframe|object|embed|applet|noscript)\\s*>");
    /**
     * Group 1 is the tag name and group 2 the raw attribute text; the possessive group steps over
     * quoted values, so a > inside quotes does not end the tag.
     */
    private static final Pattern TAG = Pattern.compile(
            "<([a-zA-Z][a-zA-Z0-9-]*)((?:\"[^\"]*\"|'[^']*'|[^'\">])*+)>");
    /**
     * An event-handler attribute counts when it follows whitespace or a slash, or comes right
     * after a closing quote as in a"onclick=..., whatever its value quoting.
     */
    private static final Pattern HANDLER = Pattern.compile(
            "(?i)(?:[\\s/]+|(?<=[\"']))on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
    /**
     * Schemes may have leading whitespace; data: URLs are only caught for text/html and
     * application types, so data:image values are kept.
     */
    private static final String SCRIPT_SCHEME =
            "\\s*(?:javascript|vbscript|data:text/html|data:application)";
    /** A quoted value runs to its closing quote, spaces included; an unquoted one to a space. */
    private static final Pattern SCRIPT_URL = Pattern.compile(
            "(?i)\\b(href|src|action|formaction|background|xlink:href)\\s*=\\s*(?:\""
            + SCRIPT_SCHEME + "[^\"]*\"|'" + SCRIPT_SCHEME + "[^']*'|" + SCRIPT_SCHEME + "[^\\s>]*)");
    /**
     * The id lands in group 2, 3 or 4 depending on whether the value is double-quoted,
     * single-quoted or unquoted; attributeCid picks whichever matched.
     */
    private static final Pattern CID_ATTRIBUTE = Pattern.compile(
            "(?i)\\b(src|background)\\s*=\\s*(?:\"cid:([^\"]*)\"|'cid:([^']*)'|cid:([^\\s>]+))");
    /**
     * The optional opening quote in group 1 must be repeated through \1 before the closing
     * parenthesis, so mismatched quotes do not match; group 2 holds the raw id.
     */
    private static final Pattern CID_CSS = Pattern.compile(
            "(?i)url\\(\\s*([\"']?)cid:([^\"')\\s]+)\\1\\s*\\)");
    /**
     * The scheme group is optional, so protocol-relative //host references count as remote as well
     * as http and https ones.
     */
    private static final Pattern REMOTE = Pattern.compile(
            "(?is)<img\\b[^>]*\\b(src|srcset)\\s*=\\s*[\"']?\\s*(https?:)?//"
            + "|url\\(\\s*[\"']?\\s*(https?:)?//"
            + "|\\bbackground\\s*=\\s*[\"']?\\s*(https?:)?//"
            + "|<(video|audio|source)\\b[^>]*\\bsrc\\s*=\\s*[\"']?\\s*(https?:)?//");
    /** Marqueurs d'un courrier prévu pour le mode sombre. */
    private static final Pattern DARK = Pattern.compile(
            "(?is)<meta[^>]+(color-scheme|supported-color-schemes)[^>]+content\\s*="
            + "\\s*[\"'][^\"']*dark|prefers-color-scheme\\s*:\\s*dark"
            + "|color-scheme\\s*:\\s*[^;\"'}]*dark");
    /**
     * Balises qui ouvrent un conteneur de citation (Gmail, Yahoo,
     * {@code type=cite}, Outlook).
     */
    private static final Pattern QUOTE_MARK = Pattern.compile(
            "(?i)<[a-z]+[^>]*?(class\\s*=\\s*[\"']?[^\"'>]*\\b"
            + "(gmail_quote|yahoo_quoted)\\b|type\\s*=\\s*[\"']?cite\\b"
            + "|id\\s*=\\s*[\"']?(divRplyFwdMsg|appendonsend)\\b)[^>]*>");
    /** Entêtes de transfert : leur présence empêche le repli. */
    private static final Pattern FORWARD = Pattern.compile(
            "(?i)(forwarded message|message transféré|message réexpédié|weitergeleitete nachricht|mensaje reenviado|messaggio inoltrato)");
    /**
     * Injected by document into a folded top-level blockquote so the [data-eu-quote] selector in
     * HIDE_QUOTE hides it; the leading space separates it from the tag name.
     */
    private static final String QUOTE_ATTRIBUTE = " data-eu-quote";
    /**
     * For the divRplyFwdMsg and appendonsend ids, all following siblings are hidden too, because
     * those elements start the history rather than wrap it. document appends this rule only when
     * it decided to fold.
     */
    private static final String HIDE_QUOTE =
            ".gmail_quote,.yahoo_quoted,blockquote[type=cite],"
            + "#divRplyFwdMsg,#divRplyFwdMsg~*,#appendonsend~*,"
            + "[data-eu-quote]{display:none!important}";

    /**
     * Flags read by document; all default to false, which means remote images blocked, quotes
     * folded and dark styling allowed when the mail declares it. Each setter returns this for
     * chaining, as in new Options().remote(true).quote(false).
     */
    static final class Options {
        boolean remoteImages;
        boolean showQuote;
        /**
         * When true, document emits light styling only, even for dark-aware mail.
         */
        boolean paper;

        Options remote(boolean enabled) {
            remoteImages = enabled;
            return this;
        }

        Options quote(boolean enabled) {
            showQuote = enabled;
            return this;
        }

        Options paper(boolean enabled) {
            paper = enabled;
            return this;
        }
    }

    private MailHtml() { }

    /** Retire les vecteurs d'exécution et de sortie sans réécrire le design. */
    static String clean(String html) {
        // Null is treated as empty, so clean never returns null.
        String source = null == html ? "" : html;
        String previous;
        // Both patterns are repeated until nothing changes, because a removal can join fragments
        // into a new match; for example <scr<script></script>ipt> turns into <script> once the
        // inner pair is gone, and a single pass would leave that behind.
        do {
            previous = source;
            source = DROP.matcher(source).replaceAll("");
            source = VOID.matcher(source).replaceAll("");
        } while (!source.equals(previous));
        // Each tag's attribute string is rewritten; text between tags is copied unchanged by
        // appendReplacement and appendTail.
        Matcher tag = TAG.matcher(source);
        StringBuffer out = new StringBuffer();
        while (tag.find()) {
            // Handlers go through removeAll for the same reason as the loop above: removing one
            // can expose another.
            String attributes = removeAll(HANDLER, tag.group(2));
            // Script URLs are neutralised to attribute="#", keeping the attribute name from group
            // 1, rather than removing the attribute.
            attributes = SCRIPT_URL.matcher(attributes).replaceAll("$1=\"#\"");
            // quoteReplacement is needed because attribute text may contain $ or backslashes,
            // which appendReplacement would otherwise read as group references.
            tag.appendReplacement(out, Matcher.quoteReplacement(
                    "<" + tag.group(1) + attributes + ">"));
        }
        tag.appendTail(out);
        return out.toString();
    }

    /**
     * Applies the pattern until a fixed point; it ends because every round that changes the string
     * makes it shorter.
     */
    private static String removeAll(Pattern pattern, String value) {
        String current = value;
        String previous;
        do {
            previous = current;
            current = pattern.matcher(current).replaceAll("");
        } while (!current.equals(previous));
        return current;
    }

    /**
     * Remplace les références {@code cid:} des attributs et des {@code url()}
     * CSS par des URL internes au lecteur.
     */
    static String inline(String html) {
        // This pass handles src and background attributes, and its output feeds the CSS pass
        // below, which cannot match the new values because they no longer start with cid:.
        Matcher matcher = CID_ATTRIBUTE.matcher(html);
        StringBuffer stored = new StringBuffer();
        while (matcher.find()) {
            // The value is always re-quoted with double quotes; cidUrl percent-encodes the id, so
            // it holds no raw quote.
            String replacement = matcher.group(1) + "=\""
                    + cidUrl(attributeCid(matcher)) + "\"";
            matcher.appendReplacement(stored, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(stored);

        matcher = CID_CSS.matcher(stored.toString());
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // The CSS id is decoded the same way as attribute ids, so one id always yields one
            // URL.
            String replacement = "url(\"" + cidUrl(percent(matcher.group(2))) + "\")";
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Normalises the id, percent-encodes it as UTF-8 and turns URLEncoder's + for spaces into %20;
     * for example "<a b@x>" becomes "a b@x", then "a+b%40x", and finally CID + "a%20b%40x".
     */
    static String cidUrl(String rawCid) {
        try {
            return CID + URLEncoder.encode(normalCid(rawCid), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Inverse of cidUrl for URLs the page requests: anything outside the CID prefix, or with
     * malformed escapes, yields null, and CID + "a%20b%40x" gives back "a b@x".
     */
    static String cidOf(String resourceUrl) {
        if (null == resourceUrl || !resourceUrl.startsWith(CID)) {
            return null;
        }
        try {
            return normalCid(URLDecoder.decode(
                    resourceUrl.substring(CID.length()), "UTF-8"));
        } catch (IllegalArgumentException malformed) {
            return null;
        } catch (UnsupportedEncodingException impossible) {
            return null;
        }
    }

    /**
     * The group order follows CID_ATTRIBUTE: double-quoted, then single-quoted, then unquoted.
     */
    private static String attributeCid(Matcher matcher) {
        String encoded = matcher.group(2);
        if (null == encoded) {
            encoded = matcher.group(3);
        }
        if (null == encoded) {
            encoded = matcher.group(4);
        }
        return percent(encoded);
    }

    /**
     * A literal + is protected as %2B first because URLDecoder would read it as a space; "a+b%40x"
     * thus decodes to "a+b@x". A malformed escape such as a trailing % returns the input
     * unchanged.
     */
    private static String percent(String urlEncoded) {
        try {
            return URLDecoder.decode(urlEncoded.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException malformed) {
            return urlEncoded;
        } catch (UnsupportedEncodingException impossible) {
            return urlEncoded;
        }
    }

    /**
     * Trims, then removes one pair of surrounding angle brackets and trims again inside, so "
     * <id1> " gives "id1"; null gives "".
     */
    static String normalCid(String raw) {
        String value = null == raw ? "" : raw.trim();
        if (value.startsWith("<") && value.endsWith(">")) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * Collects normalised ids from both attribute and CSS forms, in order of first appearance and
     * without duplicates, scanning the string as given without cleaning it.
     */
    static Set<String> cids(String html) {
        Set<String> found = new LinkedHashSet<>();
        Matcher matcher = CID_ATTRIBUTE.matcher(null == html ? "" : html);
        while (matcher.find()) {
            found.add(normalCid(attributeCid(matcher)));
        }
        matcher = CID_CSS.matcher(null == html ? "" : html);
        while (matcher.find()) {
            found.add(normalCid(percent(matcher.group(2))));
        }
        return found;
    }

    /** Détection sur l'entrée assainie: images ET styles/vidéos distants comptent. */
    static boolean remoteImages(String html) {
        // Scanning the cleaned markup means references inside removed scripts, comments or frames
        // do not count, while CSS, background and media references do.
        return null != html && REMOTE.matcher(clean(html)).find();
    }

    /**
     * Indique si l'expéditeur a prévu le courrier pour le mode sombre :
     * métadonnée {@code color-scheme} (dont {@code supported-color-schemes}),
     * propriété CSS {@code color-scheme} ou {@code prefers-color-scheme: dark}.
     */
    static boolean darkAware(String html) {
        // Runs on the html as given, because clean removes the meta tags that carry the
        // declaration.
        return null != html && DARK.matcher(html).find();
    }

    /** Position du début de la citation à replier, ou -1. */
    static int quoteStart(String html) {
        if (null == html) {
            return -1;
        }
        // Only the first container marker by position is considered.
        Matcher marker = QUOTE_MARK.matcher(html);
        int start = marker.find() ? marker.start() : -1;
        // Une blockquote terminale placée avant le premier marqueur l'emporte.
        int trailingQuote = trailingBlockquote(html);
        // Example: a trailing blockquote at offset 400 beats a marker at 900, but a marker at 300
        // beats it.
        if (trailingQuote >= 0 && (start < 0 || trailingQuote < start)) {
            start = trailingQuote;
        }
        if (start < 0) {
            return -1;
        }
        // At least two characters of visible text must precede the quote, so a message that is
        // nothing but a quote is never hidden entirely.
        String before = text(html.substring(0, start));
        // Only the first 2000 markup characters after the start are turned into text, which bounds
        // the forward-header search.
        String after = text(html.substring(start,
                Math.min(html.length(), start + 2000)));
        if (before.length() < 2) {
            return -1;
        }
        // Forward headers are sought in the last 300 characters of visible text before the quote
        // and in the window after it; finding one means a forwarded message is never folded.
        String tail = before.length() > 300
                ? before.substring(before.length() - 300) : before;
        boolean forwarded = FORWARD.matcher(tail).find()
                || FORWARD.matcher(after).find();
        return forwarded ? -1 : start;
    }

    /**
     * Début de la dernière {@code blockquote} de premier niveau si seuls des
     * balises fermantes, sauts de ligne ou blancs la suivent ; sinon -1.
     */
    private static int trailingBlockquote(String html) {
        // Opening tag offsets go on a stack; a closing tag that empties it records a top-level
        // span, so start and end finish at the last top-level blockquote. Closing tags met with an
        // empty stack are ignored.
        Matcher tag = Pattern.compile("(?i)<(/?)blockquote\\b[^>]*>").matcher(html);
        List<Integer> open = new ArrayList<>();
        int start = -1;
        int end = -1;
        while (tag.find()) {
            if (tag.group(1).isEmpty()) {
                open.add(tag.start());
            } else if (!open.isEmpty()) {
                int candidate = open.remove(open.size() - 1);
                if (open.isEmpty()) {
                    start = candidate;
                    end = tag.end();
                }
            }
        }
        // No top-level blockquote, or one left open at the end, gives -1.
        if (start < 0 || !open.isEmpty()) {
            return -1;
        }
        // After the quote, only closing tags, br, &nbsp; and whitespace may remain; "</div><br>\n"
        // strips to "" and the quote counts as trailing, while any text or opening tag prevents
        // it.
        String after = html.substring(end).replaceAll(
                "(?is)</[a-z0-9]+\\s*>|<br\\s*/?>|&nbsp;|\\s", "");
        return after.isEmpty() ? start : -1;
    }

    /**
     * Rough visible text: style blocks dropped, tags replaced with spaces, &nbsp; with a space and
     * any other entity with one x, then whitespace collapsed; "<p>A&amp;B</p>" gives "AxB".
     */
    static String text(String html) {
        String value = html.replaceAll("(?is)<style\\b.*?</style\\s*>", " ");
        value = value.replaceAll("<[^>]*>", " ");
        value = value.replace("&nbsp;", " ").replaceAll("&[a-zA-Z#0-9]+;", "x");
        return value.replaceAll("\\s+", " ").trim();
    }

    /** Assemble le document servi au lecteur. */
    static String document(String html, Options options) {
        // clean runs before inline so cid rewriting sees sanitised markup, and quote detection
        // works on this final body so the offset matches what is emitted.
        String body = inline(clean(html));
        // Setting showQuote forces -1, which disables both the marker attribute and HIDE_QUOTE.
        int quote = options.showQuote ? -1 : quoteStart(body);
        // Only a quote beginning with a blockquote tag gets the marker, inserted right after the
        // 11 characters of "<blockquote"; class- and id-marked containers are already matched by
        // HIDE_QUOTE selectors.
        if (quote >= 0 && body.regionMatches(true, quote, "<blockquote", 0, 11)) {
            body = body.substring(0, quote + 11) + QUOTE_ATTRIBUTE
                    + body.substring(quote + 11);
        }
        // prefers-color-scheme n'est émis QUE si l'expéditeur l'a déclaré.
        boolean dark = darkAware(html) && !options.paper;
        // Remote images only widen img-src; media-src stays 'none' either way, so the policy
        // allows no remote audio or video.
        String images = options.remoteImages
                ? BASE + " data: https: http:" : BASE + " data:";
        // default-src 'none' blocks scripts, frames and connections, while inline styles stay
        // allowed because the sender's design relies on them.
        String csp = "default-src 'none'; img-src " + images
                + "; style-src 'unsafe-inline'; font-src " + BASE + " data:"
                + "; media-src 'none'; form-action 'none'";
        StringBuilder page = new StringBuilder(body.length() + 2048);
        page.append("<!doctype html><html><head><meta charset=\"utf-8\">")
                .append("<meta http-equiv=\"Content-Security-Policy\" content=\"")
                .append(csp)
                .append("\"><meta name=\"referrer\" content=\"no-referrer\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\">")
                .append("<meta name=\"color-scheme\" content=\"")
                .append(dark ? "light dark" : "light").append("\"><style>")
                .append("@font-face{font-family:ReaderInter;src:url(")
                .append(FONT)
                .append(");font-weight:100 900}")
                .append("html{-webkit-text-size-adjust:100%;text-size-adjust:100%}")
                .append("body{display:table;width:100%;box-sizing:border-box;margin:0;")
                .append("padding:2px 20px 12px;font:16px/1.55 ReaderInter,sans-serif;")
                .append("color:#0F172A;overflow-wrap:break-word;word-wrap:break-word}")
                .append("img{max-width:100%;height:auto}table{max-width:100%}")
                .append("pre{white-space:pre-wrap}pre.eu-text{font:inherit;margin:0 0 12px}")
                .append("a{color:#123F9F}")
                .append("blockquote{margin:10px 0 10px 2px;padding:0 0 0 12px;")
                .append("border-left:3px solid #D5D9E2;color:#556070}");
        // Dark overrides sit inside a prefers-color-scheme media query, so they only apply when
        // the system itself is dark.
        if (dark) {
            page.append("@media (prefers-color-scheme:dark){body{color:#F5F5F7}")
                    .append("a{color:#86A8FF}blockquote{border-color:#3A3A3C;")
                    .append("color:#A1A1A6}}");
        }
        if (quote >= 0) {
            page.append(HIDE_QUOTE);
        }
        return page.append("</style></head><body>").append(body)
                .append("</body></html>").toString();
    }

    /** Position du début de la citation d'un corps texte brut, ou -1. */
    static int plainQuoteStart(String plain) {
        if (null == plain) {
            return -1;
        }
        // The -1 limit keeps trailing empty lines; offsets[i] is where line i starts, counting one
        // character per newline, so "ab\ncd" gives 0, 3, 6. The last entry can exceed the length
        // by one, hence the Math.min below.
        String[] lines = plain.split("\n", -1);
        int[] offsets = new int[lines.length + 1];
        for (int index = 0; index < lines.length; index++) {
            offsets[index + 1] = offsets[index] + lines[index].length() + 1;
        }
        int start = -1;
        // The first pass looks for an original-message separator, or a From/De/Von line followed
        // within the next three lines by Sent, Date, Envoyé or Gesendet; index + 3 must be a valid
        // line.
        for (int index = 0; index < lines.length && start < 0; index++) {
            String line = lines[index].trim();
            boolean original = line.matches("(?i)-{2,}\\s*(original message|"
                    + "message d['’]origine|message original|"
                    + "ursprüngliche nachricht)\\s*-{2,}")
                    || (line.matches("(?i)(de|from|von)\\s*:.*")
                        && index + 3 < lines.length
                        && java.util.stream.IntStream.rangeClosed(index + 1, index + 3)
                            .mapToObj(item -> lines[item].trim())
                            .anyMatch(next -> next.matches(
                                    "(?i)(envoyé|sent|date|gesendet)\\s*:.*")));
            if (original) {
                start = index;
            }
        }
        // Fallback: a trailing block of lines starting with >, found by walking back from the last
        // non-blank line over quoted and blank lines. The > test uses the untrimmed line, so
        // indented quote marks do not count.
        if (start < 0) {
            int last = lines.length - 1;
            while (last >= 0 && lines[last].trim().isEmpty()) {
                last--;
            }
            int cursor = last;
            while (cursor >= 0
                    && (lines[cursor].startsWith(">")
                        || lines[cursor].trim().isEmpty())) {
                cursor--;
            }
            start = cursor + 1;
            while (start <= last && lines[start].trim().isEmpty()) {
                start++;
            }
            if (start > last || !lines[start].startsWith(">")) {
                return -1;
            }
            int introduction = start - 1;
            while (introduction >= 0 && lines[introduction].trim().isEmpty()) {
                introduction--;
            }
            if (introduction >= 0 && lines[introduction].trim()
                    .matches("(?i).*(a écrit|wrote|schrieb|escribió|ha scritto|"
                            + "heeft geschreven)\\s*:\\s*")) {
                start = introduction;
            }
        }
        // The quote is kept only if at least two characters precede it and the last 300 characters
        // before it hold no forward header; the result is a character offset into plain.
        String before = plain.substring(0, Math.min(
                plain.length(), offsets[start])).trim();
        String tail = before.length() > 300 ? before.substring(before.length() - 300) : before;
        boolean forwarded = FORWARD.matcher(tail).find();
        return forwarded || before.length() < 2 ? -1 : offsets[start];
    }

    /** Indique si le document servi replierait une citation. */
    static boolean foldsQuote(String html) {
        // Applies the same clean and inline steps as document, so the answer matches document's
        // folding decision when showQuote is off.
        return quoteStart(inline(clean(html))) >= 0;
    }

    /**
     * & is replaced first so the entities added after it are not escaped twice; single quotes are
     * left as is, so the result suits text and double-quoted attributes.
     */
    static String escape(String text) {
        return (null == text ? "" : text).replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
