/*
 * Drives the signed-in main screen through taps and keyboard actions, then reads the results back
 * from the activity's adapter, its account and folder fields, the visible texts and the "mail"
 * preferences. Each test starts from its own sign-in, so a chosen folder or chip never carries
 * over between tests. The last test calls the navigation and linked-folder helpers directly, on
 * the session and folder data that the sign-in loaded.
 */
package com.ixvoro.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixvoro.stubs.MailServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accounts, folders, filters, search, paging, and the choice rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
    /**
     * Signed-in activity, set again before each test by signIn.
     */
    private MainActivity activity;

    @Before public void signIn() throws Exception {
        Screen.stand();
        activity = Screen.signedIn();
    }

    /**
     * Joins the adapter's subjects in list order, each followed by '|'. A single message reads as
     * "Devis atelier|" and an empty list as the empty string, so a wrong order or an extra row
     * fails the equality checks.
     */
    private String subjects() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < activity.adapter.messages.length(); i++)
            out.append(activity.adapter.messages.optJSONObject(i).optString("subject")).append('|');
        return out.toString();
    }

    @Test public void switchesToSyncedAndDirectLinkedBoxes() throws Exception {
        Screen.tap(activity, "camille@atelier-pro.fr");
        // Picking an account row changes the account id, opens that account's own inbox and loads
        // its list.
        assertEquals("linked:" + MailServer.SYNCED, activity.accountId);
        assertEquals("m-linked-inbox", activity.folderId);
        assertEquals("Devis atelier|", subjects());
        Screen.tap(activity, "camille.perso@exemple.fr");
        assertEquals("Photos du week-end|", subjects());
        // The chosen account is saved under "account", so the stored value comes from the last
        // tap, not the first.
        assertEquals("linked:" + MailServer.DIRECT, activity.getSharedPreferences("mail", Context.MODE_PRIVATE).getString("account", ""));
    }

    @Test public void choosesAFolderAndRemembersIt() throws Exception {
        // Folder rows read as label, unread count and a selected marker; the archive row has no
        // count.
        assertTrue(Screen.texts(activity).contains("Boîte de réception, 2, sélectionné"));
        Screen.tap(activity, "Archives");
        assertEquals("Ancien échange|", subjects());
        assertTrue(Screen.texts(activity).contains("Archives, sélectionné"));
        // The folder choice is stored per account, under "folder:" followed by the account id.
        assertEquals("m-archive", activity.getSharedPreferences("mail", Context.MODE_PRIVATE).getString("folder:a1", ""));
        Screen.tap(activity, "Envoyés");
        // The sent folder switches the list to show recipients; it holds no mail, so the
        // placeholder text appears.
        assertTrue(activity.adapter.recipients);
        assertTrue(Screen.texts(activity).contains("Aucun message"));
    }

    @Test public void filtersByChipAndShowsWhatADirectBoxRefuses() throws Exception {
        Screen.tap(activity, "Non lus");
        // Chips replace each other rather than combine: the invoices chip, tapped after
        // favourites, gives only its own single match.
        assertEquals("Réunion de lundi|Facture de mars|", subjects());
        Screen.tap(activity, "Favoris");
        assertEquals("Votre relevé|", subjects());
        Screen.tap(activity, "Factures");
        assertEquals("Facture de mars|", subjects());
        Screen.tap(activity, "camille.perso@exemple.fr");
        String screen = Screen.texts(activity);
        // The screen text is passed as the failure message, so a missing notice prints everything
        // that was shown.
        assertTrue(screen, screen.contains("Les catégories IA nécessitent une boîte synchronisée"));
    }

    @Test public void searchesFromTheKeyboard() throws Exception {
        EditText field = (EditText) Screen.find(activity, "Rechercher");
        field.setText("relevé");
        // Only the keyboard's search action runs the query; settle lets the load finish before the
        // list is read.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screen.settle(activity);
        assertEquals("Votre relevé|", subjects());
        field.setText("introuvable");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screen.settle(activity);
        assertTrue(Screen.texts(activity).contains("Aucun résultat"));
    }

    @Test public void loadsTheNextPageByOffset() throws Exception {
        Screen.tap(activity, "Projets");
        // The first page holds 50 and flags more. The next page starts at offset 50 and brings the
        // last 5, so the total is 55 and the 55th note sits at index 54.
        assertEquals(50, activity.adapter.messages.length());
        assertTrue(activity.adapter.more);
        activity.loadMore();
        // busy reports the page load from loadMore until settle, and is false afterwards.
        assertTrue(activity.busy());
        Screen.settle(activity);
        assertFalse(activity.busy());
        assertEquals(55, activity.adapter.messages.length());
        assertEquals("Note 55", activity.adapter.messages.getJSONObject(54).getString("subject"));
        assertFalse(activity.adapter.more);
    }

    /** The stored account and folder win only while they still exist; the primary and inbox otherwise. */
    @Test public void choosesTheAccountAndFolderToOpen() throws Exception {
        JSONObject session = activity.session, accounts = session.getJSONObject("accounts");
        // A stored account that still exists wins over the primary.
        assertEquals("linked:" + MailServer.SYNCED, MailNavigation.account(accounts, "a1", "linked:" + MailServer.SYNCED));
        assertEquals("a1", MailNavigation.account(accounts, "a1", "linked:gone"));
        // Once the primary's capabilities are emptied it no longer qualifies, so with nothing
        // stored the linked synced account is chosen.
        accounts.getJSONObject("a1").put("accountCapabilities", new JSONObject());
        assertEquals("linked:" + MailServer.SYNCED, MailNavigation.account(accounts, "a1", null));
        JSONArray folders = LinkedMail.folders(activity.folders, LinkedMail.info(session, "linked:" + MailServer.SYNCED));
        // The stored inbox id is not in the linked folder list, so the linked inbox is chosen; an
        // empty list yields "".
        assertEquals("m-linked-inbox", MailNavigation.folder(folders, "m-inbox"));
        assertEquals(3, folders.length());
        assertEquals("Envoyés", MailNavigation.label(folders.getJSONObject(1)));
        // The sent folder is listed second and has no parent.
        assertTrue(folders.getJSONObject(1).isNull("parentId"));
        assertEquals("", MailNavigation.folder(new JSONArray(), "m-inbox"));
    }
}
