/*
 * Reads, sorts, flags, moves, drafts and sends mail over HTTPS with a bearer token, speaking JMAP
 * to the mail server and a JSON API to the webmail host. Outgoing calls go through trusted, which
 * checks the URL, and most go through request, which sends optional JSON, rejects non-2xx replies
 * and caps the response size. Methods that take an account id first ask LinkedMail.info about it:
 * linked accounts that are not copied go to per-account external endpoints, and the rest run as a
 * single JMAP method through call. The session from session() must be loaded first, because its
 * apiUrl, uploadUrl and downloadUrl drive the later calls.
 */
package com.ixvoro.mail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client HTTP minimal pour le serveur JMAP et les boîtes reliées. */
class MailApi {
    /**
     * JMAP capability identifiers for each request's using array; call adds SUBMISSION only for
     * Identity and EmailSubmission methods.
     */
    static final String CORE = "urn:ietf:params:jmap:core";
    static final String MAIL = "urn:ietf:params:jmap:mail";
    static final String SUBMISSION = "urn:ietf:params:jmap:submission";
    static final String ORIGIN = "https://mail.velmora.example";
    /**
     * Used by assist in webmail mode; its path begins with /api/agent/, which is what lets it pass
     * trusted.
     */
    static final String ASSISTANT = "https://webmail.velmora.example/api/agent/ai";
    /**
     * Bearer token sent by request and upload; unsubscribe does not send it.
     */
    private final String token;

    MailApi(String accessToken) { token = accessToken; }

    /**
     * Reads arguments as alternating key and value, so obj("a", 1, "b", 2) gives {"a":1,"b":2}. An
     * odd count fails on the missing last value, a non-String key fails the cast, and a repeated
     * key keeps the later value.
     */
    static JSONObject obj(Object... values) throws Exception {
        JSONObject top = new JSONObject();
        for (int i = 0; i < values.length; i += 2) top.put((String) values[i], values[i + 1]);
        return top;
    }

    /**
     * Adds values in order, so arr(arr(method, args, "m")) nests an array inside an array.
     */
    static JSONArray arr(Object... values) {
        JSONArray top = new JSONArray();
        for (Object value : values) top.put(value);
        return top;
    }

    /**
     * Accepts only https on the default port, with no user info or fragment. The host must match
     * the mode exactly. For the webmail host, the path must also start with one of the two API
     * prefixes.
     */
    static URI trusted(String raw, boolean webmail) throws Exception {
        // An opaque URI has no host, so it fails the host test before getPath is read. getPort
        // returns -1 when no port is written, so both an absent port and an explicit 443 pass.
        URI uri = new URI(raw);
        String want = webmail ? "webmail.velmora.example" : "mail.velmora.example";
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                || !want.equals(uri.getHost())
                || (webmail && !uri.getPath().startsWith("/api/agent/")
                && !uri.getPath().startsWith("/api/external/")))
            throw new Exception("Adresse serveur refusée");
        return uri;
    }

    byte[] request(String raw, JSONObject body, boolean webmail, int max) throws Exception {
        // Redirects are not followed, so a 3xx reply reaches the status check and is rejected
        // instead of leading to a host that trusted never saw.
        HttpURLConnection http = (HttpURLConnection) trusted(raw, webmail).toURL().openConnection();
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(15000); http.setReadTimeout(30000);
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Accept", "application/json");
        try {
            // A null body leaves the default GET method; a body switches to POST with UTF-8 JSON.
            if (body != null) {
                http.setRequestMethod("POST"); http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // Reading the status sends the request. Other failures put the code in parentheses,
            // which is the text assist searches for, such as "(429)".
            int code = http.getResponseCode();
            if (code == 401) throw new Exception("Session expirée. Reconnectez votre compte.");
            if (code < 200 || code >= 300) throw new Exception("Serveur indisponible (" + code + "). Réessayez plus tard.");
            // getContentLengthLong is -1 when the length is not declared, so this only rejects an
            // oversized declared length; the loop below enforces the real size.
            if (http.getContentLengthLong() > max) throw new Exception("Contenu trop volumineux");
            try (InputStream in = http.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int count;
                while ((count = in.read(chunk)) != -1) {
                    // The check comes before the write, so the buffer never holds more than max:
                    // with 8 MiB, exactly 8 MiB passes and one more byte throws.
                    if (out.size() + count > max) throw new Exception("Contenu trop volumineux");
                    out.write(chunk, 0, count);
                }
                return out.toByteArray();
            }
        } finally { http.disconnect(); }
    }

    JSONObject json(String raw, JSONObject body, boolean webmail) throws Exception {
        // Caps JSON replies at 8 MiB and decodes them as UTF-8; a reply that is not a JSON object
        // throws when parsed.
        return new JSONObject(new String(request(raw, body, webmail, 8 * 1024 * 1024), StandardCharsets.UTF_8));
    }

    /**
     * A failure in the first request propagates. A failure while loading or merging linked
     * accounts is caught and only adds linkedWarning, so the JMAP session is still returned.
     */
    JSONObject session() throws Exception {
        JSONObject result = json(ORIGIN + "/jmap/session", null, false);
        try {
            JSONObject links = json("https://webmail.velmora.example/api/agent/accounts", null, true);
            LinkedMail.merge(result, links.getJSONArray("accounts"));
        } catch (Exception e) { result.put("linkedWarning", "Les boîtes reliées n’ont pas pu être chargées. Actualisez les messageries."); }
        return result;
    }

    /**
     * URLEncoder does form encoding, where a space becomes "+", while a literal "+" is already
     * %2B. Swapping "+" for %20 therefore only changes spaces: "a b+c" becomes "a%20b%2Bc".
     */
    static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
    static String externalUrl(JSONObject account, String action) throws Exception {
        String id = account.getString("id");
        // Only lowercase hex in 8-4-4-4-12 groups is accepted, so the id cannot add path segments
        // or a query to the URL.
        if (!id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) throw new Exception("Boîte reliée invalide");
        return "https://webmail.velmora.example/api/external/" + id + "/" + action;
    }
    JSONObject external(JSONObject account, String action, JSONObject body) throws Exception {
        return json(externalUrl(account, action), body, true);
    }
    /**
     * Flattens an Email shaped like the output of draft into the external send payload. It
     * requires a text body value keyed "text", and it renames attachments to blobs with default
     * names and types.
     */
    void sendLinked(JSONObject account, JSONObject draft) throws Exception {
        JSONObject payload = obj("to", draft.getJSONArray("to"), "subject", draft.optString("subject"),
                "text", draft.getJSONObject("bodyValues").getJSONObject("text").getString("value"));
        for (String field : new String[] {"cc", "bcc"}) if (draft.has(field)) payload.put(field, draft.get(field));
        JSONArray attachments = draft.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0) {
            JSONArray blobs = new JSONArray();
            for (int i = 0; i < attachments.length(); i++)
                blobs.put(obj("blobId", attachments.getJSONObject(i).getString("blobId"), "name",
                        attachments.getJSONObject(i).optString("name", "piece-jointe"), "type",
                        attachments.getJSONObject(i).optString("type", "application/octet-stream")));
            payload.put("blobs", blobs);
        }
        if (draft.has("inReplyTo")) payload.put("inReplyTo", draft.get("inReplyTo"));
        if (draft.has("references")) payload.put("references", draft.get("references"));
        external(account, "send", payload);
    }

    /**
     * Chooses between the external attachment endpoint and the JMAP downloadUrl template. The same
     * flag picks webmail mode for trusted, so each URL is checked against its own host. Downloads
     * are capped at 25 MiB.
     */
    byte[] attachment(JSONObject session, String accountId, JSONObject item) throws Exception {
        JSONObject linked = LinkedMail.info(session, accountId);
        boolean external = linked != null && !LinkedMail.copied(linked);
        // Each substituted value is encoded, so a "/" inside an id becomes %2F instead of a path
        // separator.
        String raw = external
                ? externalUrl(linked, "attachment?blob=" + encode(item.getString("blobId")))
                : session.getString("downloadUrl")
                    .replace("{accountId}", encode(LinkedMail.backing(session, accountId)))
                    .replace("{blobId}", encode(item.getString("blobId")))
                    .replace("{name}", encode(item.optString("name", "piece-jointe")))
                    .replace("{type}", encode(item.optString("type", "application/octet-stream")));
        return request(raw, null, external, 25 * 1024 * 1024);
    }

    /**
     * Posts raw bytes to the uploadUrl of the backing account, always in mail-host mode. It allows
     * a 120-second read timeout and parses a reply of at most 64 KiB.
     */
    JSONObject upload(JSONObject session, String accountId, String type, byte[] bytes) throws Exception {
        HttpURLConnection http = (HttpURLConnection) trusted(session.getString("uploadUrl")
                .replace("{accountId}", encode(LinkedMail.backing(session, accountId))), false).toURL().openConnection();
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(15000); http.setReadTimeout(120000);
        http.setRequestProperty("Authorization", "Bearer " + token);
        http.setRequestProperty("Accept", "application/json");
        // An empty or null type falls back to application/octet-stream.
        http.setRequestProperty("Content-Type", type == null || type.isEmpty() ? "application/octet-stream" : type);
        http.setRequestMethod("POST"); http.setDoOutput(true);
        // Fixed-length mode sets Content-Length and streams the array without the connection
        // buffering a second copy.
        http.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream out = http.getOutputStream()) { out.write(bytes); }
            int code = http.getResponseCode();
            if (code == 401) throw new Exception("Session expirée. Reconnectez votre compte.");
            if (code == 413) throw new Exception("Pièce jointe trop volumineuse pour le serveur");
            if (code < 200 || code >= 300) throw new Exception("Envoi de la pièce jointe impossible (" + code + ")");
            try (InputStream in = http.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int count;
                while ((count = in.read(chunk)) != -1) {
                    if (out.size() + count > 64 * 1024) throw new Exception("Réponse serveur trop volumineuse");
                    out.write(chunk, 0, count);
                }
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { http.disconnect(); }
    }

    /**
     * Linked accounts get special handling. Identity/get is answered locally with one identity
     * whose id is the linked account id. Mailbox/get maps the backing account's folders through
     * LinkedMail.folders when copied, or fetches the external folder list. Any other method fails
     * unless the account is copied, in which case it runs on the backing account.
     */
    JSONObject call(JSONObject session, String accountId, String method, JSONObject args) throws Exception {
        JSONObject linked = LinkedMail.info(session, accountId);
        if (linked != null) {
            if ("Identity/get".equals(method)) return obj("list", arr(obj(
                    "id", accountId, "name", linked.optString("name"), "email", linked.getString("email"))));
            if ("Mailbox/get".equals(method)) return obj("list", LinkedMail.copied(linked)
                    ? LinkedMail.folders(call(session, LinkedMail.backing(session, accountId), method, args).getJSONArray("list"), linked)
                    : external(linked, "folders", null).getJSONArray("mailboxes"));
            if (!LinkedMail.copied(linked))
                throw new Exception("Cette action n’est pas disponible pour une boîte en accès direct");
            accountId = LinkedMail.backing(session, accountId);
        }
        // This writes into the caller's args object, so it leaves with the resolved accountId set.
        args.put("accountId", accountId);
        JSONArray using = arr(CORE, MAIL);
        if (method.startsWith("Identity/") || method.startsWith("EmailSubmission/")) using.put(SUBMISSION);
        // Sends one method call tagged "m", and the loop below picks the reply by that tag.
        JSONObject request = obj("using", using, "methodCalls", arr(arr(method, args, "m")));
        JSONArray responses = json(session.getString("apiUrl"), request, false).getJSONArray("methodResponses");
        for (int i = 0; i < responses.length(); i++) {
            JSONArray item = responses.getJSONArray(i);
            if (!"m".equals(item.getString(2))) continue;
            JSONObject value = item.getJSONObject(1);
            if ("error".equals(item.getString(0)))
                throw new Exception("Opération refusée : " + value.optString("type"));
            // A JMAP /set can succeed overall while listing per-item failures. Any non-empty
            // notCreated, notUpdated or notDestroyed map turns a partial failure into an
            // exception.
            for (String key : new String[] {"notCreated", "notUpdated", "notDestroyed"})
                if (value.optJSONObject(key) != null && value.getJSONObject(key).length() > 0)
                    throw new Exception("Opération refusée par le serveur (" + key + ")");
            return value;
        }
        // Reached when no reply carries the "m" tag.
        throw new Exception("Réponse serveur incomplète");
    }

    /**
     * An empty classification adds no keyword test. "unread" excludes $seen and "starred" requires
     * $flagged. Any other value requires the prefixed AI keyword ending in it. The search is
     * trimmed, and a blank search adds no text condition. Null for either string throws.
     */
    static JSONObject filter(String mailboxId, String classification, String search) throws Exception {
        JSONObject result = obj("inMailbox", mailboxId);
        if ("unread".equals(classification)) result.put("notKeyword", "$seen");
        else if ("starred".equals(classification)) result.put("hasKeyword", "$flagged");
        else if (!classification.isEmpty()) result.put("hasKeyword", "ixvoro-ai-" + classification);
        if (!search.trim().isEmpty()) result.put("text", search.trim());
        return result;
    }

    /**
     * Returns a page of at most 50 messages starting at offset, newest first. Non-copied linked
     * accounts allow only the unread and starred filters and pass every parameter encoded in the
     * query string.
     */
    JSONArray messages(JSONObject session, String accountId, String mailboxId, String classification,
                       String search, int offset) throws Exception {
        JSONObject linked = LinkedMail.info(session, accountId);
        if (linked != null && !LinkedMail.copied(linked)) {
            if (!classification.isEmpty() && !"unread".equals(classification) && !"starred".equals(classification))
                throw new Exception("Les catégories IA nécessitent une boîte synchronisée");
            return external(linked, "messages?folder=" + encode(mailboxId) + "&text=" + encode(search)
                    + "&filter=" + encode(classification) + "&position=" + offset + "&limit=50", null).getJSONArray("emails");
        }
        // Otherwise two round trips are made: Email/query for ids, then Email/get for summary
        // properties.
        JSONObject query = call(session, accountId, "Email/query", obj("filter", filter(mailboxId, classification, search),
                "sort", arr(obj("property", "receivedAt", "isAscending", false)), "position", offset, "limit", 50));
        JSONArray ids = query.getJSONArray("ids");
        // An empty page returns at once, so Email/get is never asked for zero ids.
        if (ids.length() == 0) return new JSONArray();
        return call(session, accountId, "Email/get", obj("ids", ids, "properties", arr(
                "id", "subject", "from", "to", "receivedAt", "preview", "keywords", "hasAttachment"))).getJSONArray("list");
    }

    /**
     * The same first request as session, without merging linked accounts.
     */
    JSONObject jmapSession() throws Exception { return json(ORIGIN + "/jmap/session", null, false); }

    /** Non lus les plus récents, triés par le serveur et chargés en une passe. */
    JSONArray unread(JSONObject session, String accountId, String mailboxId, int max) throws Exception {
        // The "#ids" back-reference makes the server feed the ids from query "q" into get "g"
        // within one request. The request bypasses call and LinkedMail, so accountId must be a
        // real JMAP account.
        JSONObject request = obj("using", arr(CORE, MAIL), "methodCalls", arr(
                arr("Email/query", obj("accountId", accountId, "filter", obj("inMailbox", mailboxId,
                        "notKeyword", "$seen"), "sort", arr(obj("property", "receivedAt", "isAscending",
                        false)), "limit", max), "q"),
                arr("Email/get", obj("accountId", accountId, "#ids",
                        obj("resultOf", "q", "name", "Email/query", "path", "/ids"), "properties",
                        arr("id", "subject", "from", "receivedAt", "preview", "keywords")), "g")));
        JSONArray responses = json(session.getString("apiUrl"), request, false).getJSONArray("methodResponses");
        for (int i = 0; i < responses.length(); i++) {
            JSONArray item = responses.getJSONArray(i);
            // An error from either call aborts; only the list from the "g" reply is returned.
            if ("error".equals(item.getString(0)))
                throw new Exception("Opération refusée : " + item.getJSONObject(1).optString("type"));
            if ("g".equals(item.getString(2))) return item.getJSONObject(1).getJSONArray("list");
        }
        throw new Exception("Réponse serveur incomplète");
    }

    /**
     * Non-copied linked accounts read through the external message endpoint. Otherwise every body
     * value is fetched, with the server limiting each to 1 MiB, along with the parsed
     * List-Unsubscribe headers.
     */
    JSONObject read(JSONObject session, String accountId, String id) throws Exception {
        JSONObject linked = LinkedMail.info(session, accountId);
        if (linked != null && !LinkedMail.copied(linked))
            return external(linked, "message?id=" + encode(id), null).getJSONObject("email");
        JSONArray list = call(session, accountId, "Email/get", obj("ids", arr(id), "properties", arr(
                "id", "subject", "from", "to", "cc", "replyTo", "messageId", "references",
                "receivedAt", "sentAt", "keywords", "textBody", "htmlBody", "bodyValues",
                "attachments", "header:List-Unsubscribe:asURLs", "header:List-Unsubscribe-Post:asText"),
                "fetchAllBodyValues", true, "maxBodyValueBytes", 1024 * 1024)).getJSONArray("list");
        // An empty list means the id no longer exists in that account.
        if (list.length() == 0) throw new Exception("Ce message n’est plus disponible");
        return list.getJSONObject(0);
    }

    JSONObject assist(JSONObject body) throws Exception {
        // Replaces the generic status errors from request for 429, 503 and 404 with friendlier
        // messages; anything else, including 401, is rethrown unchanged. String.valueOf turns a
        // null message into "null", so contains cannot fail.
        try { return json(ASSISTANT, body, true); } catch (Exception e) {
            String message = String.valueOf(e.getMessage());
            if (message.contains("(429)")) throw new Exception("Apollon a beaucoup travaillé : réessayez dans quelques minutes.");
            if (message.contains("(503)") || message.contains("(404)")) throw new Exception("Apollon n’est pas disponible pour le moment.");
            throw e;
        }
    }

    /** Désabonnement en un clic par POST ; les redirections ne sont pas suivies et les identifiants dans l’URL sont refusés. */
    void unsubscribe(String raw) throws Exception {
        URI uri = new URI(raw);
        // Unlike trusted, any https host and port are allowed, since the address comes from the
        // sender's header, and the scheme test ignores case.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null || uri.getHost() == null)
            throw new Exception("Adresse de désabonnement refusée");
        HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(10000); http.setReadTimeout(15000);
        http.setUseCaches(false);
        // The fixed form body of one-click unsubscribe (RFC 8058), sent with its exact length.
        byte[] body = "List-Unsubscribe=One-Click".getBytes(StandardCharsets.US_ASCII);
        try {
            http.setRequestMethod("POST"); http.setDoOutput(true);
            http.setFixedLengthStreamingMode(body.length);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("User-Agent", "Velmora-Mail");
            try (OutputStream out = http.getOutputStream()) { out.write(body); }
            int code = http.getResponseCode();
            // Only 400 and above count as refusal, so 2xx and an unfollowed 3xx both count as
            // success.
            if (code >= 400) throw new Exception("L’expéditeur a refusé le désabonnement (" + code + ")");
        } finally { http.disconnect(); }
    }

    void seen(JSONObject session, String accountId, String id) throws Exception {
        keyword(session, accountId, id, "$seen", true);
    }

    void keyword(JSONObject session, String accountId, String id, String keyword, boolean enabled)
            throws Exception {
        // Only $seen and $flagged may be changed here, so AI classification keywords cannot be set
        // through this path.
        if (!"$seen".equals(keyword) && !"$flagged".equals(keyword)) throw new Exception("Mot-clé non autorisé");
        JSONObject linked = LinkedMail.info(session, accountId);
        if (linked != null && !LinkedMail.copied(linked)) {
            external(linked, "keywords", obj("ids", arr(id), "keywords", obj(keyword, enabled)));
            return;
        }
        // Uses a JMAP patch path: true adds the keyword and null removes it, so
        // "keywords/$flagged": null clears the star.
        call(session, accountId, "Email/set", obj("update", obj(id,
                obj("keywords/" + keyword, enabled ? true : JSONObject.NULL))));
    }

    /**
     * Builds a patch that adds targetId and removes the other mailboxes. With mailboxes
     * {"A":true,"B":true}, target "C" and no expected source, A and B are both nulled. With
     * expected source "A", only A is nulled and B stays. The target is never removed even when
     * already present.
     */
    static JSONObject movePatch(JSONObject mailboxes, String targetId, String expectedSourceId) throws Exception {
        JSONObject patch = obj("mailboxIds/" + pointer(targetId), true);
        Iterator<String> keys = mailboxes.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            if (!id.equals(targetId) && (expectedSourceId == null || expectedSourceId.equals(id)))
                patch.put("mailboxIds/" + pointer(id), JSONObject.NULL);
        }
        return patch;
    }

    /**
     * The Email/get state is passed as ifInState, so Email/set fails if the account changed
     * between the two calls, and call reports that as an error.
     */
    void move(JSONObject session, String accountId, String id, String targetId, String expectedSourceId)
            throws Exception {
        JSONObject linked = LinkedMail.info(session, accountId);
        if (linked != null && !LinkedMail.copied(linked)) {
            external(linked, "move", obj("ids", arr(id), "to", targetId));
            return;
        }
        JSONObject email = call(session, accountId, "Email/get", obj("ids", arr(id),
                "properties", arr("id", "mailboxIds")));
        // Anything other than exactly one result means the message is gone.
        if (email.getJSONArray("list").length() != 1) throw new Exception("Ce message n’est plus disponible");
        call(session, accountId, "Email/set", obj("ifInState", email.getString("state"), "update", obj(id,
                movePatch(email.getJSONArray("list").getJSONObject(0).getJSONObject("mailboxIds"), targetId, expectedSourceId))));
    }

    /**
     * Shorthand with no cc, bcc or attachments.
     */
    static JSONObject draft(JSONObject identity, String draftsId, String to,
                            String subject, String body, JSONObject original) throws Exception {
        return draft(identity, draftsId, to, "", "", subject, body, original, null);
    }

    static JSONArray recipients(String raw, boolean visible) throws Exception {
        JSONArray result = new JSONArray();
        for (String part : raw.split("[,;]")) {
            String email = part.trim();
            if (email.isEmpty() && !visible) continue;
            // Requires a single "@" with a dot after it, and no spaces, angle brackets or
            // separators.
            if (!email.matches("[^\\s<>@,;]+@[^\\s<>@,;]+\\.[^\\s<>@,;]+"))
                throw new Exception("Vérifiez les adresses des destinataires");
            result.put(obj("email", email));
        }
        return result;
    }

    /**
     * Builds a JMAP Email create object: placed in the drafts mailbox, marked $draft, sent from
     * the identity, with one text/plain part "text" whose content sits in bodyValues. sendLinked
     * relies on that shape.
     */
    static JSONObject draft(JSONObject identity, String draftsId, String to, String cc, String bcc,
                            String subject, String body, JSONObject original, JSONArray attachments)
            throws Exception {
        JSONArray toAddresses = recipients(to, true);
        JSONArray ccAddresses = recipients(cc, false);
        JSONArray bccAddresses = recipients(bcc, false);
        // Reached when the to string holds only separators, such as ",", which split turns into no
        // parts.
        if (toAddresses.length() == 0) throw new Exception("Ajoutez un destinataire");
        JSONObject message = obj(
                "mailboxIds", obj(draftsId, true),
                "keywords", obj("$draft", true),
                "from", arr(obj("name", identity.optString("name"), "email", identity.getString("email"))),
                "to", toAddresses, "subject", subject,
                "textBody", arr(obj("partId", "text", "type", "text/plain")),
                "bodyValues", obj("text", obj("value", body)));
        if (ccAddresses.length() > 0) message.put("cc", ccAddresses);
        if (bccAddresses.length() > 0) message.put("bcc", bccAddresses);
        if (attachments != null && attachments.length() > 0) {
            JSONArray blobs = new JSONArray();
            for (int i = 0; i < attachments.length(); i++)
                blobs.put(obj("blobId", attachments.getJSONObject(i).getString("blobId"), "type",
                        attachments.getJSONObject(i).optString("type", "application/octet-stream"),
                        "name", attachments.getJSONObject(i).optString("name", "piece-jointe"),
                        "disposition", "attachment"));
            message.put("attachments", blobs);
        }
        // Reply threading: inReplyTo is the original messageId, and references are the original
        // references followed by it. For references [a] and messageId [b], the result is [a, b].
        if (original != null && original.optJSONArray("messageId") != null) {
            message.put("inReplyTo", original.getJSONArray("messageId"));
            JSONArray refs = new JSONArray();
            JSONArray oldRefs = original.optJSONArray("references");
            if (oldRefs != null) for (int i = 0; i < oldRefs.length(); i++) refs.put(oldRefs.get(i));
            JSONArray ids = original.getJSONArray("messageId");
            for (int i = 0; i < ids.length(); i++) refs.put(ids.get(i));
            message.put("references", refs);
        }
        return message;
    }

    /**
     * JSON Pointer escaping (RFC 6901). "~" must be replaced first, or the "~1" from a slash would
     * become "~01": "a/b~c" becomes "a~1b~0c".
     */
    static String pointer(String id) { return id.replace("~", "~0").replace("/", "~1"); }

    void submit(JSONObject session, String accountId, String draftId, String identityId,
                String draftsId, String sentId) throws Exception {
        // Creates a submission keyed "send". The "#send" entry in onSuccessUpdateEmail points to
        // that creation, so only after a successful send does the email leave drafts, enter sent
        // and lose $draft. For non-copied linked accounts, call rejects this method.
        call(session, accountId, "EmailSubmission/set", obj("create", obj("send",
                obj("identityId", identityId, "emailId", draftId)),
                "onSuccessUpdateEmail", obj("#send", obj(
                        "mailboxIds/" + pointer(draftsId), JSONObject.NULL,
                        "mailboxIds/" + pointer(sentId), true, "keywords/$draft", JSONObject.NULL))));
    }
}
