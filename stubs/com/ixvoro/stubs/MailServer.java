/*
 * start reseeds the shared static maps on every call and opens a single HTTPS listener per
 * process. Each request is read, routed and answered while holding the class lock. Authorization
 * codes, access tokens and refresh tokens all live in tokens with their expiry. Any request other
 * than the two OAuth paths and an unsubscribe POST needs an unexpired bearer from that map. JMAP
 * method calls run in order, with results kept by call id for back-references.
 */
package com.ixvoro.stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, on this machine at 127.0.0.1:443 (a hosts file and
 * a trust store point the real host names here): the JMAP server of mail.velmora.example with an
 * in-memory store, its OAuth sign-in service (approves every request), a one-click unsubscribe
 * endpoint, and the webmail agent API of webmail.velmora.example (linked boxes, the external API
 * of a direct box, and an assistant that answers from the message it is sent, without a model).
 */
public final class MailServer {
    public static final String ACCOUNT = "a1";
    public static final String SYNCED = "5f0c1d2e-3a4b-4c5d-8e6f-7a8b9c0d1e2f";
    public static final String DIRECT = "9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d";
    public static final String EMAIL = "camille@velmora.example";
    private static HttpsServer server;

    /** Emails of the own account and of the direct box, by id. */
    public static final Map<String, JSONObject> emails = new LinkedHashMap<>(), direct = new LinkedHashMap<>();
    public static final Map<String, JSONObject> mailboxes = new LinkedHashMap<>();
    public static final Map<String, byte[]> blobs = new HashMap<>();
    public static final Map<String, Long> tokens = new HashMap<>();
    /** What left the server: submissions, direct-box sends, unsubscribes. */
    public static final List<JSONObject> sent = new ArrayList<>();
    public static final List<String> unsubscribed = new ArrayList<>();
    /** The status the assistant answers with. */
    public static volatile int assistant = 200;
    public static volatile boolean linkedDown;
    private static int state, serial;

    private MailServer() {}

    public static synchronized void start() throws Exception {
        reset();
        if (server != null) return;
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", MailServer::handle);
        server.start();
    }

    /** A bearer token valid for the given number of seconds, shaped as a JWT with an exp claim. */
    public static synchronized String issue(long seconds) {
        long exp = (System.currentTimeMillis() + 999) / 1000 + seconds; // valid for at least the given seconds
        String token = "eyJhbGciOiJub25lIn0." + Base64.encodeToString(("{\"sub\":\"" + EMAIL + "\",\"exp\":" + exp + ",\"n\":"
                + (++serial) + "}").getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".stand-in";
        tokens.put(token, exp * 1000);
        return token;
    }

    /* ---------------------------------------------------------------- data */

    static JSONObject obj(Object... values) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
        return out;
    }

    static JSONArray arr(Object... values) {
        JSONArray out = new JSONArray();
        for (Object value : values) out.put(value);
        return out;
    }

    static String iso(long minutesAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
    }

    public static JSONObject person(String name, String email) throws Exception {
        return obj("name", name, "email", email);
    }

    private static void box(String id, String name, String role, String parent, int order) throws Exception {
        mailboxes.put(id, obj("id", id, "name", name, "role", role == null ? JSONObject.NULL : role,
                "parentId", parent == null ? JSONObject.NULL : parent, "sortOrder", order));
    }

    /** Adds an email; a text or html body, keywords "k1 k2", attachments as [name, type, cid, bytes]. */
    public static synchronized JSONObject add(Map<String, JSONObject> store, String mailbox, JSONObject from, String subject,
                                              String text, String html, String keywords, long minutesAgo, Object[]... files) throws Exception {
        String id = "e" + (++serial);
        JSONObject values = new JSONObject();
        JSONArray textBody = new JSONArray(), htmlBody = new JSONArray(), attachments = new JSONArray();
        if (text != null) {
            values.put("t", obj("value", text));
            textBody.put(obj("partId", "t", "type", "text/plain"));
        }
        if (html != null) {
            values.put("h", obj("value", html));
            htmlBody.put(obj("partId", "h", "type", "text/html"));
            if (text == null) textBody.put(obj("partId", "h", "type", "text/html"));
        }
        if (text != null && html == null) htmlBody = textBody;
        for (Object[] file : files) {
            String blob = "b" + (++serial);
            blobs.put(blob, (byte[]) file[3]);
            attachments.put(obj("partId", blob, "blobId", blob, "name", file[0], "type", file[1],
                    "cid", file[2] == null ? JSONObject.NULL : file[2], "size", ((byte[]) file[3]).length,
                    "disposition", file[2] == null ? "attachment" : "inline"));
        }
        JSONObject words = new JSONObject();
        for (String word : keywords.split(" ")) if (!word.isEmpty()) words.put(word, true);
        String preview = text != null ? text : html.replaceAll("<[^>]*>", " ");
        JSONObject email = obj("id", id, "blobId", "m" + id, "threadId", "t" + id, "mailboxIds", obj(mailbox, true),
                "keywords", words, "from", arr(from), "to", arr(person("Camille Durand", EMAIL)),
                "subject", subject, "receivedAt", iso(minutesAgo), "sentAt", iso(minutesAgo),
                "preview", preview.replaceAll("\\s+", " ").trim(), "hasAttachment", attachments.length() > 0,
                "messageId", arr(id + "@exemple.fr"), "textBody", textBody, "htmlBody", htmlBody,
                "bodyValues", values, "attachments", attachments, "size", preview.length());
        store.put(id, email);
        state++;
        return email;
    }

    /** A new unread inbox message, as if it had just arrived. */
    public static JSONObject deliver(String subject) throws Exception {
        return add(emails, "m-inbox", person("Léa Martin", "lea.martin@exemple.fr"), subject, "Nouveau message : " + subject, null, "", 0);
    }

    public static synchronized void reset() throws Exception {
        emails.clear();
        direct.clear();
        mailboxes.clear();
        blobs.clear();
        sent.clear();
        unsubscribed.clear();
        assistant = 200;
        linkedDown = false;
        state = 1;
        box("m-inbox", "Inbox", "inbox", null, 1);
        box("m-drafts", "Drafts", "drafts", null, 2);
        box("m-sent", "Sent", "sent", null, 3);
        box("m-archive", "Archive", "archive", null, 4);
        box("m-junk", "Junk", "junk", null, 5);
        box("m-trash", "Trash", "trash", null, 6);
        box("m-projects", "Projets", null, null, 10);
        box("m-linked", "Atelier Pro", null, null, 20);
        box("m-linked-inbox", "INBOX", null, "m-linked", 1);
        box("m-linked-sent", "Sent", null, "m-linked", 2);
        box("m-linked-drafts", "Drafts", null, "m-linked", 3);
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
        JSONObject lea = person("Léa Martin", "lea.martin@exemple.fr");
        JSONObject meeting = add(emails, "m-inbox", lea, "Réunion de lundi",
                null, "<p>Bonjour Camille,</p><p>Voici l’ordre du jour de lundi. <img src=\"cid:logo@exemple.fr\"></p>"
                        + "<div class=\"gmail_quote\">Le 2 mars, Paul a écrit :<blockquote>Peux-tu préparer la salle ?</blockquote></div>",
                "ixvoro-ai-meetings", 30, new Object[] {"logo.png", "image/png", "<logo@exemple.fr>", png},
                new Object[] {"ordre-du-jour.pdf", "application/pdf", null, "%PDF-1.4 ordre du jour".getBytes(StandardCharsets.UTF_8)});
        meeting.put("cc", arr(person("Paul Girard", "paul.girard@exemple.fr")));
        meeting.put("references", arr("r0@exemple.fr"));
        JSONObject news = add(emails, "m-inbox", person("Les Nouvelles", "news@lettre.exemple"), "Les nouvelles de la semaine", null,
                "<h1>Cette semaine</h1><img src=\"https://images.exemple/banniere.png\"><p>Tout ce qu’il faut savoir.</p>",
                "$seen ixvoro-ai-newsletters", 120);
        news.put("header:List-Unsubscribe:asURLs", arr("https://mail.velmora.example/unsubscribe/nouvelles",
                "mailto:unsubscribe@lettre.exemple?subject=Stop"));
        news.put("header:List-Unsubscribe-Post:asText", "List-Unsubscribe=One-Click");
        add(emails, "m-inbox", person("Paul Girard", "paul.girard@exemple.fr"), "Facture de mars",
                "Merci pour le document.\nLa facture est en pièce jointe.\n\nLe 3 mars, Camille a écrit :\n> Voici le document.\n> Bonne journée\n",
                null, "ixvoro-ai-invoices", 240);
        add(emails, "m-inbox", person("Banque Exemple", "contact@banque.exemple"), "Votre relevé",
                "Votre relevé est disponible sur https://banque.exemple/releve", null, "$seen $flagged", 60 * 30);
        add(emails, "m-archive", lea, "Ancien échange", "Merci !", null, "$seen", 60 * 24 * 40);
        add(emails, "m-linked-inbox", person("Client Atelier", "client@atelier.exemple"), "Devis atelier",
                "Pouvez-vous m’envoyer le devis ?", null, "", 90);
        for (int i = 1; i <= 55; i++)
            add(emails, "m-projects", lea, "Note " + i, "Note de projet numéro " + i, null, "$seen", 60L * 24 * i);
        add(direct, "INBOX", person("Alex Ami", "alex@ami.exemple"), "Photos du week-end", "Les photos sont en ligne.", null, "", 45);
    }

    static synchronized JSONObject session() throws Exception {
        JSONObject capabilities = obj("urn:ietf:params:jmap:mail", new JSONObject(), "urn:ietf:params:jmap:submission", new JSONObject());
        return obj("username", EMAIL, "capabilities", obj("urn:ietf:params:jmap:core", new JSONObject()),
                "accounts", obj(ACCOUNT, obj("name", EMAIL, "isPersonal", true, "accountCapabilities", capabilities)),
                "primaryAccounts", obj("urn:ietf:params:jmap:mail", ACCOUNT),
                "apiUrl", "https://mail.velmora.example/jmap/api",
                "uploadUrl", "https://mail.velmora.example/jmap/upload/{accountId}/",
                "downloadUrl", "https://mail.velmora.example/jmap/download/{accountId}/{blobId}/{name}?type={type}",
                "state", "s1");
    }

    static JSONArray linked() throws Exception {
        return arr(obj("id", SYNCED, "email", "camille@atelier-pro.fr", "name", "Atelier Pro", "mode", "sync",
                        "rootMailbox", "m-linked", "folders", arr(obj("mailboxId", "m-linked-inbox", "role", "inbox"),
                                obj("mailboxId", "m-linked-sent", "role", "sent"), obj("mailboxId", "m-linked-drafts", "role", "drafts"))),
                obj("id", DIRECT, "email", "camille.perso@exemple.fr", "name", "Perso", "mode", "direct", "rootMailbox", JSONObject.NULL));
    }

    /* ---------------------------------------------------------------- http */

    static final class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void handle(HttpExchange http) {
        try {
            byte[] in = read(http.getRequestBody());
            String path = http.getRequestURI().getPath();
            Map<String, String> query = form(http.getRequestURI().getRawQuery());
            Object out;
            synchronized (MailServer.class) {
                out = route(http, path, query, in);
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
            if (!(out instanceof byte[])) http.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            http.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = http.getResponseBody()) {
                body.write(bytes);
            }
        } catch (Exception error) {
            try {
                int code = error instanceof Reply ? ((Reply) error).code : 500;
                if (code == 302) http.getResponseHeaders().set("Location", error.getMessage());
                byte[] bytes = String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8);
                http.sendResponseHeaders(code, code == 302 ? -1 : bytes.length);
                if (code != 302) try (OutputStream body = http.getResponseBody()) {
                    body.write(bytes);
                }
            } catch (Exception ignored) {
            }
        } finally {
            http.close();
        }
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count; (count = in.read(chunk)) != -1;) out.write(chunk, 0, count);
        return out.toByteArray();
    }

    static Map<String, String> form(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) out.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        return out;
    }

    private static void authorize(HttpExchange http) throws Exception {
        String header = String.valueOf(http.getRequestHeaders().getFirst("Authorization"));
        Long expiry = tokens.get(header.replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry <= System.currentTimeMillis()) throw new Reply(401, "unauthorized");
    }

    private static Object route(HttpExchange http, String path, Map<String, String> query, byte[] in) throws Exception {
        String host = String.valueOf(http.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String text = new String(in, StandardCharsets.UTF_8);
        // Approves without looking at client_id, response_type, scope or any PKCE code_challenge.
        if (path.equals("/oauth/authorize"))
            throw new Reply(302, query.get("redirect_uri") + "?code=" + issue(120) + "&state=" + query.get("state"));
        if (path.equals("/oauth/token")) {
            Map<String, String> body = form(text);
            // Unlike RFC 6749 and RFC 7636, this checks neither redirect_uri, client nor
            // code_verifier. Because codes, refresh tokens and access tokens share one map, any
            // unexpired one is accepted here as a grant and elsewhere as a bearer.
            String grant = "refresh_token".equals(body.get("grant_type")) ? body.get("refresh_token") : body.get("code");
            Long valid = tokens.remove(grant);
            if (valid == null || valid <= System.currentTimeMillis()) throw new Reply(400, "{\"error\":\"invalid_grant\"}");
            return obj("access_token", issue(3600), "token_type", "Bearer", "expires_in", 3600, "refresh_token", issue(86400));
        }
        // Records any POST body without checking for the List-Unsubscribe=One-Click value that RFC
        // 8058 has clients send.
        if (path.startsWith("/unsubscribe/") && "POST".equals(http.getRequestMethod())) {
            unsubscribed.add(path + " " + text);
            return "";
        }
        authorize(http);
        if (host.equals("webmail.velmora.example")) return webmail(path, query, text);
        if (path.equals("/jmap/session")) return session();
        if (path.equals("/jmap/api")) return api(new JSONObject(text));
        if (path.startsWith("/jmap/upload/")) {
            String blob = "b" + (++serial);
            blobs.put(blob, in);
            return obj("accountId", ACCOUNT, "blobId", blob, "type", http.getRequestHeaders().getFirst("Content-Type"), "size", in.length);
        }
        // Takes the blob id from the fifth path segment and ignores the accountId, name and type.
        // The bytes go out with no Content-Type, whereas JMAP serves the type given in the
        // download URL.
        if (path.startsWith("/jmap/download/")) return blob(path.split("/")[4]);
        throw new Reply(404, "not found");
    }

    static byte[] blob(String id) throws Exception {
        byte[] bytes = blobs.get(id);
        if (bytes == null) throw new Reply(404, "no blob");
        return bytes;
    }

    /* ------------------------------------------------------------- webmail */

    private static Object webmail(String path, Map<String, String> query, String text) throws Exception {
        if (path.equals("/api/agent/accounts")) {
            if (linkedDown) throw new Reply(503, "down");
            return obj("accounts", linked());
        }
        if (path.equals("/api/agent/ai")) return assist(new JSONObject(text));
        String prefix = "/api/external/" + DIRECT + "/";
        if (!path.startsWith(prefix)) throw new Reply(404, "no such box");
        String action = path.substring(prefix.length());
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        switch (action) {
            case "folders":
                return obj("mailboxes", arr(obj("id", "INBOX", "name", "INBOX", "role", "inbox"),
                        obj("id", "Archive", "name", "Archive", "role", "archive"), obj("id", "Drafts", "name", "Drafts", "role", "drafts"),
                        obj("id", "Sent", "name", "Sent", "role", "sent"), obj("id", "Trash", "name", "Trash", "role", "trash")));
            case "messages": {
                JSONObject filter = obj("inMailbox", query.get("folder"), "text", query.get("text"));
                if ("unread".equals(query.get("filter"))) filter.put("notKeyword", "$seen");
                if ("starred".equals(query.get("filter"))) filter.put("hasKeyword", "$flagged");
                JSONArray list = new JSONArray();
                for (String id : query(direct, filter, Integer.parseInt(query.get("position")), Integer.parseInt(query.get("limit"))))
                    list.put(direct.get(id));
                return obj("emails", list);
            }
            case "message": {
                JSONObject email = direct.get(query.get("id"));
                if (email == null) throw new Reply(404, "gone");
                return obj("email", email);
            }
            case "keywords": {
                for (int i = 0; i < body.getJSONArray("ids").length(); i++) {
                    JSONObject keywords = found(direct, body.getJSONArray("ids").getString(i)).getJSONObject("keywords");
                    JSONObject change = body.getJSONObject("keywords");
                    for (Iterator<String> keys = change.keys(); keys.hasNext();) {
                        String key = keys.next();
                        if (change.getBoolean(key)) keywords.put(key, true);
                        else keywords.remove(key);
                    }
                }
                return new JSONObject();
            }
            case "move":
                for (int i = 0; i < body.getJSONArray("ids").length(); i++)
                    found(direct, body.getJSONArray("ids").getString(i)).put("mailboxIds", obj(body.getString("to"), true));
                return new JSONObject();
            case "send":
                if (body.getJSONArray("to").length() == 0) throw new Reply(400, "no recipient");
                sent.add(body.put("box", DIRECT));
                return new JSONObject();
            default:
                if (action.startsWith("attachment")) return blob(query.get("blob"));
                throw new Reply(404, "unknown action");
        }
    }

    private static JSONObject found(Map<String, JSONObject> store, String id) throws Exception {
        JSONObject email = store.get(id);
        if (email == null) throw new Reply(404, "gone");
        return email;
    }

    /** A summary and a suggested reply computed from the text it is sent. */
    private static JSONObject assist(JSONObject body) throws Exception {
        if (assistant != 200) throw new Reply(assistant, "assistant unavailable");
        String text = body.optString("text").trim();
        if (text.isEmpty()) throw new Reply(422, "nothing to read");
        String first = text.split("(?<=[.!?])\\s|\\n")[0].trim();
        String from = body.optString("from").replaceAll("\\s*<.*", "");
        return obj("summary", "## Résumé\n**" + from + "** écrit au sujet de « " + body.optString("subject") + " ».\n- " + first
                        + "\n- " + text.split("\\s+").length + " mots",
                "reply", "Bonjour,\nMerci pour votre message « " + body.optString("subject") + " ». Je m’en occupe et je reviens vers vous.\nBien cordialement");
    }

    /* ---------------------------------------------------------------- jmap */

    private static JSONObject api(JSONObject request) throws Exception {
        JSONArray calls = request.getJSONArray("methodCalls"), responses = new JSONArray();
        Map<String, JSONObject> results = new HashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String method = call.getString(0), id = call.getString(2);
            JSONObject args = call.getJSONObject(1);
            // Ignores the reference's name and path and always copies the earlier result's ids.
            // JMAP instead resolves the path and answers invalidResultReference when the name does
            // not match the earlier method.
            if (args.has("#ids")) {
                JSONObject ref = args.getJSONObject("#ids");
                JSONObject earlier = results.get(ref.getString("resultOf"));
                if (earlier == null) {
                    responses.put(arr("error", obj("type", "invalidResultReference"), id));
                    continue;
                }
                args.put("ids", earlier.getJSONArray("ids"));
            }
            try {
                if (!ACCOUNT.equals(args.optString("accountId"))) throw new Reply(0, "accountNotFound");
                JSONObject result = method(method, args, responses, id);
                results.put(id, result);
                responses.put(arr(method, result, id));
            } catch (Reply error) {
                responses.put(arr("error", obj("type", error.getMessage()), id));
            }
        }
        return obj("methodResponses", responses, "sessionState", "s1");
    }

    private static JSONObject method(String method, JSONObject args, JSONArray responses, String callId) throws Exception {
        switch (method) {
            // Ignores ids and properties and returns every mailbox without myRights or thread
            // counts. unreadEmails here counts any email lacking $seen, while RFC 8621 also leaves
            // out emails marked $draft.
            case "Mailbox/get": {
                JSONArray list = new JSONArray();
                for (JSONObject box : mailboxes.values()) {
                    JSONObject copy = new JSONObject(box.toString());
                    int total = 0, unread = 0;
                    for (JSONObject email : emails.values())
                        if (email.getJSONObject("mailboxIds").has(box.getString("id"))) {
                            total++;
                            if (!email.getJSONObject("keywords").has("$seen")) unread++;
                        }
                    list.put(copy.put("totalEmails", total).put("unreadEmails", unread));
                }
                return obj("accountId", ACCOUNT, "state", String.valueOf(state), "list", list, "notFound", new JSONArray());
            }
            // Ignores sort, collapseThreads and calculateTotal, always lists newest receivedAt
            // first, and returns no total. Filters support only inMailbox, notKeyword, hasKeyword
            // and text, with no operators.
            case "Email/query": {
                JSONArray ids = new JSONArray();
                for (String id : query(emails, args.optJSONObject("filter"), args.optInt("position"), args.optInt("limit", 256))) ids.put(id);
                return obj("accountId", ACCOUNT, "ids", ids, "position", args.optInt("position"), "queryState", String.valueOf(state));
            }
            case "Email/get": {
                JSONArray list = new JSONArray(), missing = new JSONArray(), ids = args.getJSONArray("ids");
                JSONArray properties = args.optJSONArray("properties");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject email = emails.get(ids.getString(i));
                    if (email == null) {
                        missing.put(ids.getString(i));
                        continue;
                    }
                    // Without properties, every stored field is returned, including the extra
                    // header entries and all body values whatever the fetch options say. JMAP
                    // fills bodyValues only for the parts asked for.
                    JSONObject copy = new JSONObject(email.toString());
                    if (properties != null) {
                        copy = new JSONObject();
                        for (int p = 0; p < properties.length(); p++)
                            copy.put(properties.getString(p), email.has(properties.getString(p)) ? email.get(properties.getString(p)) : JSONObject.NULL);
                    }
                    list.put(copy.put("id", email.getString("id")));
                }
                return obj("accountId", ACCOUNT, "state", String.valueOf(state), "list", list, "notFound", missing);
            }
            case "Email/set":
                return set(args);
            case "Identity/get":
                return obj("accountId", ACCOUNT, "state", "1", "list", arr(obj("id", "i1", "name", "Camille Durand", "email", EMAIL)));
            case "EmailSubmission/set": {
                JSONObject created = new JSONObject(), notCreated = new JSONObject(), update = new JSONObject();
                JSONObject create = args.optJSONObject("create");
                for (Iterator<String> keys = create == null ? new JSONObject().keys() : create.keys(); keys.hasNext();) {
                    String key = keys.next();
                    JSONObject submission = create.getJSONObject(key);
                    JSONObject email = emails.get(submission.optString("emailId"));
                    // The own identity and each synced linked box ("linked:" + its id) send from their own address.
                    String identity = submission.optString("identityId"), from = "i1".equals(identity) ? EMAIL : null;
                    JSONArray boxes = linked();
                    for (int i = 0; i < boxes.length(); i++)
                        if ("sync".equals(boxes.getJSONObject(i).getString("mode")) && identity.equals("linked:" + boxes.getJSONObject(i).getString("id")))
                            from = boxes.getJSONObject(i).getString("email");
                    if (email == null || from == null || !from.equals(email.getJSONArray("from").getJSONObject(0).optString("email"))) {
                        notCreated.put(key, obj("type", "invalidProperties"));
                        continue;
                    }
                    sent.add(new JSONObject(email.toString()));
                    created.put(key, obj("id", "s" + (++serial)));
                    JSONObject patch = args.optJSONObject("onSuccessUpdateEmail") == null ? null
                            : args.getJSONObject("onSuccessUpdateEmail").optJSONObject("#" + key);
                    if (patch != null) update.put(email.getString("id"), patch);
                }
                // The implied Email/set response is added before the EmailSubmission/set response,
                // while RFC 8621 places it after. onSuccessDestroyEmail is not handled.
                if (update.length() > 0) responses.put(arr("Email/set", set(obj("accountId", ACCOUNT, "update", update)), callId));
                return obj("accountId", ACCOUNT, "created", created, "notCreated", notCreated);
            }
            default:
                throw new Reply(0, "unknownMethod");
        }
    }

    static List<String> query(Map<String, JSONObject> store, JSONObject filter, int position, int limit) throws Exception {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject email : store.values()) {
            JSONObject keywords = email.getJSONObject("keywords");
            if (filter != null) {
                if (filter.has("inMailbox") && !email.getJSONObject("mailboxIds").has(filter.getString("inMailbox"))) continue;
                if (filter.has("notKeyword") && keywords.has(filter.getString("notKeyword"))) continue;
                if (filter.has("hasKeyword") && !keywords.has(filter.getString("hasKeyword"))) continue;
                // Text matching looks only at the subject, the preview and the from entries as
                // JSON text. A JMAP text filter also searches the body and the other address
                // fields.
                String text = filter.optString("text", "").toLowerCase(Locale.ROOT);
                if (!text.isEmpty() && !(email.optString("subject") + " " + email.optString("preview") + " " + email.optJSONArray("from"))
                        .toLowerCase(Locale.ROOT).contains(text)) continue;
            }
            matches.add(email);
        }
        matches.sort((a, b) -> b.optString("receivedAt").compareTo(a.optString("receivedAt")));
        List<String> ids = new ArrayList<>();
        for (int i = position; i < matches.size() && ids.size() < limit; i++) ids.add(matches.get(i).getString("id"));
        return ids;
    }

    /**
     * destroy is ignored. One state counter serves every type and also advances for each email
     * added through add.
     */
    private static JSONObject set(JSONObject args) throws Exception {
        if (args.has("ifInState") && !String.valueOf(state).equals(args.getString("ifInState"))) throw new Reply(0, "stateMismatch");
        String old = String.valueOf(state);
        JSONObject created = new JSONObject(), notCreated = new JSONObject(), updated = new JSONObject(), notUpdated = new JSONObject();
        JSONObject create = args.optJSONObject("create"), update = args.optJSONObject("update");
        for (Iterator<String> keys = create == null ? new JSONObject().keys() : create.keys(); keys.hasNext();) {
            String key = keys.next();
            JSONObject draft = create.getJSONObject(key);
            JSONObject boxes = draft.optJSONObject("mailboxIds");
            boolean known = boxes != null && boxes.length() > 0 && draft.optJSONArray("from") != null;
            for (Iterator<String> ids = boxes == null ? new JSONObject().keys() : boxes.keys(); ids.hasNext();) known &= mailboxes.containsKey(ids.next());
            JSONArray files = draft.optJSONArray("attachments");
            for (int i = 0; files != null && i < files.length(); i++) known &= blobs.containsKey(files.getJSONObject(i).optString("blobId"));
            if (!known) {
                notCreated.put(key, obj("type", "invalidProperties"));
                continue;
            }
            // The new email's text comes only from bodyValues under the key text. textBody,
            // htmlBody, bodyStructure and headers outside the copied fields below are not used.
            JSONObject values = draft.optJSONObject("bodyValues");
            JSONObject email = add(emails, boxes.keys().next(), draft.getJSONArray("from").getJSONObject(0), draft.optString("subject"),
                    values == null ? "" : values.getJSONObject("text").optString("value"), null, "", 0);
            for (String field : new String[] {"to", "cc", "bcc", "keywords", "mailboxIds", "attachments", "inReplyTo", "references"})
                if (draft.has(field)) email.put(field, draft.get(field));
            email.put("hasAttachment", files != null && files.length() > 0);
            created.put(key, obj("id", email.getString("id"), "blobId", email.getString("blobId"), "threadId", email.getString("threadId")));
        }
        for (Iterator<String> keys = update == null ? new JSONObject().keys() : update.keys(); keys.hasNext();) {
            String id = keys.next();
            JSONObject email = emails.get(id);
            if (email == null) {
                notUpdated.put(id, obj("type", "notFound"));
                continue;
            }
            JSONObject copy = new JSONObject(email.toString()), patch = update.getJSONObject(id);
            for (Iterator<String> paths = patch.keys(); paths.hasNext();) {
                String path = paths.next();
                String[] parts = path.split("/", 2);
                Object value = patch.get(path);
                if (parts.length == 1) copy.put(path, value);
                else if (value == JSONObject.NULL) copy.getJSONObject(parts[0]).remove(parts[1].replace("~1", "/").replace("~0", "~"));
                else copy.getJSONObject(parts[0]).put(parts[1].replace("~1", "/").replace("~0", "~"), value);
            }
            if (copy.getJSONObject("mailboxIds").length() == 0) {
                notUpdated.put(id, obj("type", "invalidProperties", "properties", arr("mailboxIds")));
                continue;
            }
            emails.put(id, copy);
            updated.put(id, JSONObject.NULL);
            state++;
        }
        return obj("accountId", ACCOUNT, "oldState", old, "newState", String.valueOf(state), "created", created,
                "notCreated", notCreated, "updated", updated, "notUpdated", notUpdated);
    }
}
