/*
 * Runs Robolectric tests of sign-in against the local MailServer. Each test resets the server
 * through Screen.stand, starts MainActivity, then checks the screen's texts along with side
 * effects in shared preferences, SecureStore and the job scheduler. One path signs in through the
 * account app's provider; the other requests the OAuth authorization by hand and hands the
 * redirect back to the activity as a new intent.
 */
package com.ixvoro.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvoro.stubs.AccountApp;
import com.ixvoro.stubs.MailServer;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sign-in, both ways in, and the mailbox it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void stand() throws Exception {
        Screen.stand();
    }

    @Test public void signsInThroughTheAccountAppAndOpensTheInbox() throws Exception {
        // Marks the bridge as paused before launch, so the check after the tap shows that signing
        // in clears the flag.
        context.getSharedPreferences("account-bridge", Context.MODE_PRIVATE).edit().putBoolean("paused", true).commit();
        AccountApp.install(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity);
        assertTrue(Screen.texts(activity).contains("Ixvoro Mail"));
        Screen.tap(activity, "Se connecter");
        assertFalse(context.getSharedPreferences("account-bridge", Context.MODE_PRIVATE).getBoolean("paused", false));
        String screen = Screen.texts(activity);
        assertTrue(screen, screen.contains("Boîte de réception") && screen.contains("Réunion de lundi"));
        // MailServer.reset puts exactly four emails in the inbox (meeting, newsletter, invoice,
        // statement). Four loaded messages and four known ids therefore mean the whole inbox was
        // read.
        assertEquals(4, activity.adapter.messages.length());
        assertTrue(screen, screen.contains("camille@atelier-pro.fr"));
        JSONObject state = new JSONObject(MailAlerts.prefs(context).getString("state:" + MailServer.ACCOUNT, "{}"));
        assertEquals(4, state.getJSONArray("known").length());
        assertNotNull(shadowOf(context.getSystemService(android.app.job.JobScheduler.class)).getPendingJob(4201));
    }

    /** Without the account app, the app signs in itself: browser, code, token, SecureStore "auth". */
    @Test public void signsInWithItsOwnAuthorization() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screen.settle(activity);
        Screen.tap(activity, "Se connecter");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Requests the authorization URL without following redirects. The server answers 302 with
        // the app-scheme redirect carrying the code, which is then delivered to the activity the
        // way a browser would.
        HttpURLConnection http = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        http.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(http.getHeaderField("Location"));
        assertEquals("com.ixvoro.mail", redirect.getScheme());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        Screen.until(activity, () -> activity.adapter != null && activity.adapter.loaded);
        assertTrue(Screen.texts(activity).contains("Réunion de lundi"));
        assertTrue(AuthState.jsonDeserialize(new SecureStore(context).get("auth")).isAuthorized());
    }

    @Test public void offersSignInWhenTheServerRefusesTheSession() throws Exception {
        // A negative lifetime makes each issued token expired at once, so the mail server rejects
        // the session with 401. The field is static and MailServer.reset does not touch it, so it
        // is put back to 3600 before the retry.
        AccountApp.lifetime = -60;
        MainActivity activity = Screen.signedIn();
        AccountApp.lifetime = 3600;
        String screen = Screen.texts(activity);
        assertTrue(screen, screen.contains("Session expirée. Reconnectez votre compte.") && screen.contains("Se connecter"));
        Screen.tap(activity, "Se connecter");
        assertTrue(Screen.texts(activity).contains("Réunion de lundi"));
    }

    @Test public void showsTheLinkedBoxesWarning() throws Exception {
        // Makes the linked-accounts endpoint answer 503. MailServer.reset clears the flag for the
        // next test.
        MailServer.linkedDown = true;
        MainActivity activity = Screen.signedIn();
        String screen = Screen.texts(activity);
        assertTrue(screen, screen.contains("Les boîtes reliées n’ont pas pu être chargées"));
        assertFalse(screen, screen.contains("camille@atelier-pro.fr"));
    }
}
