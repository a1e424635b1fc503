/*
 * Registers a package with a session provider, a launcher activity and a live provider instance on
 * Robolectric's package manager. call answers three methods from fixed data, hands out tokens from
 * MailServer.issue using the current lifetime, counts each in sessions, and gives null for any
 * other method.
 */
package com.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Ixvoro account app (package com.ixvoro.account): its session provider at
 * com.ixvoro.account.session hands out the signed-in account, its organizations and short-lived
 * tokens that the mail stand-in accepts. install() puts it on Robolectric's device.
 */
public final class AccountApp extends ContentProvider {
    public static final String PACKAGE = "com.ixvoro.account";
    /** How long each token handed out lives, in seconds. */
    public static volatile long lifetime = 3600;
    public static volatile int sessions;

    public static void install(Context context) {
        ShadowPackageManager device = shadowOf(context.getPackageManager());
        device.addPackage(PACKAGE);
        ProviderInfo info = new ProviderInfo();
        info.authority = PACKAGE + ".session";
        info.name = AccountApp.class.getName();
        info.packageName = PACKAGE;
        device.addOrUpdateProvider(info);
        ComponentName home = new ComponentName(PACKAGE, PACKAGE + ".Home");
        device.addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        device.addIntentFilterForActivity(home, launcher);
        Robolectric.buildContentProvider(AccountApp.class).create(info);
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        switch (method) {
            case "session":
                sessions++;
                out.putString("access_token", MailServer.issue(lifetime));
                out.putString("audience", arg);
                return out;
            case "account":
                out.putString("name", "Camille Durand");
                out.putString("email", MailServer.EMAIL);
                return out;
            case "organizations":
                out.putString("organizations", "[{\"id\":\"o1\",\"name\":\"Atelier Velmora\"}]");
                return out;
            default:
                return null;
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
