/*
 * Grafts linked accounts from a JSON array into a JMAP-style session under "linked:<id>" keys, and
 * maps such an account back to the primary mail account that holds its mail. folders then trims
 * that account's mailbox list to the subtree under the linked root mailbox, lifting the root's
 * children to top level and adding roles from the linked folder descriptors.
 */
package com.ixvoro.mail;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LinkedMail {
	static JSONObject info(JSONObject session, String accountId) {
		JSONObject accounts = session.optJSONObject("accounts");
		JSONObject account = accounts == null ? null : accounts.optJSONObject(accountId);
		// Null here marks an ordinary account; a non-null result is the object that merge stored
		// under "linked".
		return account == null ? null : account.optJSONObject("linked");
	}

	static boolean copied(JSONObject info) {
		return info != null && "sync".equals(info.optString("mode")) && !info.isNull("rootMailbox") && !info.optString("rootMailbox").isEmpty();
	}

	static String backing(JSONObject session, String accountId) throws Exception {
		// Throws if the session has no primary mail account while the account is linked.
		return info(session, accountId) == null ? accountId : session.getJSONObject("primaryAccounts").getString("urn:ietf:params:jmap:mail");
	}

	static void merge(JSONObject session, JSONArray accounts) throws Exception {
		JSONObject target = session.getJSONObject("accounts");
		for (int index = 0; index < accounts.length(); index++) {
			JSONObject linked = accounts.getJSONObject(index);
			String id = linked.optString("id");
			// Entries without a lowercase hyphenated UUID id or with an empty email are skipped.
			if (id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") && !linked.optString("email").isEmpty()) target.put("linked:" + id, MailApi.obj("name", linked.getString("email"), "isPersonal", false, "accountCapabilities", MailApi.obj("urn:ietf:params:jmap:mail", MailApi.obj()), "linked", linked));
		}
	}

	static JSONArray folders(JSONArray mailboxes, JSONObject linked) throws Exception {
		String rootId = linked.getString("rootMailbox");
		Set<String> ids = new HashSet<>();
		ids.add(rootId);
		// Passes repeat until none adds an id, so children listed before their parents are still
		// collected.
		while (true) {
			boolean changed = false;
			for (int index = 0; index < mailboxes.length(); index++) {
				JSONObject mailbox = mailboxes.getJSONObject(index);
				if (ids.contains(mailbox.optString("parentId"))) changed |= ids.add(mailbox.getString("id"));
			}
			if (!changed) break;
		}
		JSONObject roles = new JSONObject();
		JSONArray descriptors = linked.optJSONArray("folders");
		if (descriptors != null) for (int index = 0; index < descriptors.length(); index++) {
			JSONObject descriptor = descriptors.getJSONObject(index);
			if (!descriptor.isNull("role")) roles.put(descriptor.getString("mailboxId"), descriptor.getString("role"));
		}
		JSONArray result = new JSONArray();
		for (int index = 0; index < mailboxes.length(); index++) {
			JSONObject mailbox = mailboxes.getJSONObject(index);
			String id = mailbox.getString("id");
			if (!ids.contains(id) || rootId.equals(id)) continue;
			// The toString round trip copies the mailbox, leaving the input array unchanged.
			JSONObject renamed = new JSONObject(mailbox.toString());
			renamed.put("role", roles.opt(id));
			// The root is dropped, so its direct children become top-level folders.
			if (rootId.equals(renamed.optString("parentId"))) renamed.put("parentId", JSONObject.NULL);
			result.put(renamed);
		}
		return result;
	}
}
