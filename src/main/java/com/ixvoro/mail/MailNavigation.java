/*
 * Chooses which account and folder to open from a JMAP accounts object and a folder list, and
 * orders folders for display. account and folder fall back step by step from a stored id to a
 * default, returning an empty string when nothing qualifies. folders sorts by role, then
 * sortOrder, then name, and tree reuses that order to emit each parent before its children with
 * depth-limited recursion. label maps the standard roles to fixed French names.
 */
package com.ixvoro.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Regles pures de selection de compte et dossier. Un identifiant sauvegarde
 * n'est retenu que si son compte porte encore la capability JMAP mail.
 */
final class MailNavigation {

    /**
     * True only when the id names an account object whose accountCapabilities contains the mail
     * capability key; an unknown id gives false.
     */
    static boolean allowed(JSONObject accounts, String id) {
        JSONObject account = accounts.optJSONObject(id);
        return null != account
                && null != account.optJSONObject("accountCapabilities")
                && account.optJSONObject("accountCapabilities")
                        .has("urn:ietf:params:jmap:mail");
    }

    /**
     * Tries the stored id, then the primary one, then the first allowed key in the order the
     * object yields them; "" when no account qualifies.
     */
    static String account(JSONObject accounts, String primary, String stored) {
        if (null != stored && allowed(accounts, stored)) {
            return stored;
        }
        if (allowed(accounts, primary)) {
            return primary;
        }
        for (Iterator<String> ids = accounts.keys(); ids.hasNext();) {
            String id = ids.next();
            if (allowed(accounts, id)) {
                return id;
            }
        }
        return "";
    }

    /**
     * One pass: an exact match on stored returns at once; otherwise the last folder with role
     * inbox wins, then the first folder, then "". A folder without an id makes getString throw.
     */
    static String folder(JSONArray folders, String stored) throws Exception {
        String inbox = "";
        for (int index = 0; index < folders.length(); index++) {
            JSONObject folder = folders.getJSONObject(index);
            if (folder.getString("id").equals(stored)) {
                return stored;
            }
            if ("inbox".equals(folder.optString("role"))) {
                inbox = folder.getString("id");
            }
        }
        if (!inbox.isEmpty()) {
            return inbox;
        }
        return folders.length() > 0
                ? folders.getJSONObject(0).getString("id") : "";
    }

    /** Ordre de travail stable, y compris lorsqu'un prestataire oublie le role. */
    static List<JSONObject> folders(JSONArray items) throws Exception {
        List<JSONObject> folders = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            folders.add(items.getJSONObject(index));
        }
        // Known roles rank 0 to 5; any other role, including a missing one, shares rank 6 and
        // sorts after them. Ties fall to sortOrder, where a missing value counts as 0, then to the
        // name ignoring case.
        List<String> roleRank = Arrays.asList(
                "inbox", "drafts", "sent", "archive", "junk", "trash");
        folders.sort(Comparator
                .comparingInt((JSONObject folder) -> {
                    int rank = roleRank.indexOf(folder.optString("role"));
                    return rank < 0 ? roleRank.size() : rank;
                })
                .thenComparingInt(folder -> folder.optInt("sortOrder"))
                .thenComparing(folder -> folder.optString("name"), String.CASE_INSENSITIVE_ORDER));
        return folders;
    }

    /**
     * Arborescence limitee en profondeur : les dossiers orphelins deviennent
     * des racines, tandis que les cycles du serveur sont ignores.
     */
    static List<JSONObject> tree(JSONArray items) throws Exception {
        List<JSONObject> folders = folders(items);
        List<JSONObject> ordered = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JSONObject folder : folders) {
            ids.add(folder.getString("id"));
        }
        // Roots are folders with no parentId or with a parent absent from the list. Folders
        // reachable only through a parent cycle never meet a root and are left out.
        for (JSONObject folder : folders) {
            String parent = folder.optString("parentId", "");
            if (parent.isEmpty() || !ids.contains(parent)) {
                append(folder, folders, ordered, 0);
            }
        }
        return ordered;
    }

    private static void append(
            JSONObject folder, List<JSONObject> folders,
            List<JSONObject> ordered, int depth) throws Exception {
        // Roots are depth 0, so at most nine levels are kept; contains stops a folder object from
        // being appended twice.
        if (depth > 8 || ordered.contains(folder)) {
            return;
        }
        ordered.add(folder);
        String id = folder.getString("id");
        for (JSONObject child : folders) {
            if (id.equals(child.optString("parentId"))) {
                append(child, folders, ordered, depth + 1);
            }
        }
    }

    /**
     * Standard roles get fixed names whatever the server calls them; other folders use their name,
     * or "Dossier" when it is missing.
     */
    static String label(JSONObject folder) {
        String role = folder.optString("role");
        switch (role) {
            case "inbox": return "Boîte de réception";
            case "archive": return "Archives";
            case "drafts": return "Brouillons";
            case "sent": return "Envoyés";
            case "junk": return "Indésirables";
            case "trash": return "Corbeille";
            default: return folder.optString("name", "Dossier");
        }
    }
}
