/*
 * Connects to another app's session content provider through ContentResolver.call, checking first
 * that the provider resolves so that a missing app or any runtime failure gives null or an empty
 * array rather than an exception. session, account and organizations all go through the one
 * private call helper, and launch returns that app's launch intent or null. expiry reads only the
 * token payload.
 */
package com.ixvoro.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Bridge to the account app via its session content provider.
final class AccountBridge {
	static final String PACKAGE = "com.ixvoro.account";
	static final String AUTHORITY = PACKAGE + ".session";
	static final Uri URI = Uri.parse("content://" + AUTHORITY);

	private AccountBridge() {}

	/**
	 * Resolving the authority first lets callers learn the provider is absent without making a
	 * call that would fail.
	 */
	static boolean available(Context context) {
		try {
			return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Null means no answer, whether the provider is absent or the call threw, so every caller must
	 * handle null.
	 */
	private static Bundle call(Context context, String method, String arg) {
		if (!available(context)) return null;
		try {
			return context.getContentResolver().call(URI, method, arg, null);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static Bundle session(Context context, String audience) {
		return call(context, "session", audience);
	}

	static Bundle account(Context context) {
		return call(context, "account", null);
	}

	static JSONArray organizations(Context context) {
		Bundle bundle = call(context, "organizations", null);
		if (bundle == null) return new JSONArray();
		try {
			// A missing key parses the default "[]", and a value that is not JSON also falls back
			// to an empty array.
			return new JSONArray(bundle.getString("organizations", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	static Intent launch(Context context) {
		try {
			return context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Converts the payload's "exp" seconds to milliseconds, e.g. exp 60 gives 60000; a null or
	 * malformed token, bad Base64, bad JSON or a missing exp all give 0.
	 */
	static long expiry(String jwt) {
		try {
			String[] parts = jwt.split("\\.");
			if (parts.length != 3) return 0L;
			JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
			return payload.optLong("exp") * 1000L;
		} catch (Exception e) {
			return 0L;
		}
	}
}
