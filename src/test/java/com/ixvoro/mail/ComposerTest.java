/*
 * Robolectric tests that drive the compose screen by tapping and typing its French labels through
 * Screen, then check the result in the stored message from Screen.stored and in the stub
 * MailServer's sent list, blobs and mailbox map. Before every test, signIn calls Screen.stand and
 * then Screen.signedIn, and keeps the returned activity that every step acts on. Several tests
 * change MailServer's static collections, such as removing the drafts mailbox.
 */
package com.ixvoro.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ixvoro.stubs.MailServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Compose and send, reply, reply all and forward, attach files. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
    /**
     * Replaced before each test by signIn, so no test sees another test's screen.
     */
    private MainActivity activity;

    @Before public void signIn() throws Exception {
        Screen.stand();
        activity = Screen.signedIn();
    }

    /**
     * Reads the current text of the view Screen.find returns for a label; the cast fails if that
     * view is not a TextView.
     */
    private String field(String name) {
        return ((TextView) Screen.find(activity, name)).getText().toString();
    }

    /**
     * A new message with a Bcc must end up as exactly one send, with its stored copy moved out of
     * drafts and a confirmation shown over the list.
     */
    @Test public void sendsANewMessageFromTheDraftsToTheSentFolder() throws Exception {
        Screen.tap(activity, "Nouveau message");
        Screen.type(activity, "À", "lea.martin@exemple.fr");
        Screen.type(activity, "Cci", "archives@velmora.example");
        Screen.type(activity, "Objet", "Bonjour");
        Screen.type(activity, "Message", "À lundi !");
        Screen.tap(activity, "Envoyer");
        JSONObject sent = Screen.stored("Bonjour");
        // Comparing the whole mailboxIds object means any other mailbox left on the copy, such as
        // drafts, fails the check.
        assertEquals("{\"m-sent\":true}", sent.getJSONObject("mailboxIds").toString());
        assertFalse(sent.getJSONObject("keywords").has("$draft"));
        assertEquals("archives@velmora.example", sent.getJSONArray("bcc").getJSONObject(0).getString("email"));
        assertEquals(1, MailServer.sent.size());
        assertTrue(Screen.texts(activity).contains("Message envoyé"));
        assertTrue(Screen.texts(activity).contains("Réunion de lundi"));
    }

    /**
     * Two refusals in a row: first a malformed address ("lea@"), then a server-side notCreated
     * error. In both cases the form keeps what was typed and nothing reaches the sent list.
     */
    @Test public void keepsTheDraftWhenRecipientsOrTheServerRefuse() throws Exception {
        Screen.tap(activity, "Nouveau message");
        Screen.type(activity, "À", "lea@");
        Screen.type(activity, "Objet", "Brouillon gardé");
        Screen.tap(activity, "Envoyer");
        assertTrue(Screen.texts(activity).contains("Vérifiez les adresses des destinataires"));
        assertEquals("Brouillon gardé", field("Objet"));
        // With the drafts mailbox gone from the stub, the next send with a valid address is
        // expected to fail with notCreated.
        MailServer.mailboxes.remove("m-drafts");
        Screen.type(activity, "À", "lea.martin@exemple.fr");
        Screen.tap(activity, "Envoyer");
        assertTrue(Screen.texts(activity).contains("Opération refusée par le serveur (notCreated)"));
        assertEquals("lea.martin@exemple.fr", field("À"));
        assertTrue(MailServer.sent.isEmpty());
    }

    /**
     * For the direct box the test reads the first sent entry itself, tagged with
     * MailServer.DIRECT, instead of a stored copy.
     */
    @Test public void sendsFromADirectBoxThroughTheWebmail() throws Exception {
        Screen.tap(activity, "camille.perso@exemple.fr");
        Screen.tap(activity, "Nouveau message");
        Screen.type(activity, "À", "alex@ami.exemple");
        Screen.type(activity, "Objet", "Photos");
        Screen.type(activity, "Message", "Merci !");
        Screen.tap(activity, "Envoyer");
        JSONObject sent = MailServer.sent.get(0);
        assertEquals(MailServer.DIRECT, sent.getString("box"));
        assertEquals("Merci !", sent.getString("text"));
        assertEquals("alex@ami.exemple", sent.getJSONArray("to").getJSONObject(0).getString("email"));
    }

    /**
     * For the synced box the stored copy goes to the linked account's sent mailbox, and its sender
     * is the box address.
     */
    @Test public void sendsFromASyncedBoxThroughTheBackingAccount() throws Exception {
        Screen.tap(activity, "camille@atelier-pro.fr");
        Screen.tap(activity, "Nouveau message");
        Screen.type(activity, "À", "client@atelier.exemple");
        Screen.type(activity, "Objet", "Votre devis");
        Screen.tap(activity, "Envoyer");
        JSONObject sent = Screen.stored("Votre devis");
        assertEquals("{\"m-linked-sent\":true}", sent.getJSONObject("mailboxIds").toString());
        assertEquals("camille@atelier-pro.fr", sent.getJSONArray("from").getJSONObject(0).getString("email"));
        assertEquals(1, MailServer.sent.size());
    }

    @Test public void repliesInTheThreadAndToAll() throws Exception {
        Screen.tap(activity, "Réunion de lundi");
        // The id is captured before replying because both threading arrays built below are derived
        // from it.
        String id = activity.reading.getString("id");
        // Reply all puts the original sender in To and the other recipient in Cc. Cancelling and
        // then using plain Reply must leave Cc empty.
        Screen.tap(activity, "Tous");
        assertEquals("lea.martin@exemple.fr", field("À"));
        assertEquals("paul.girard@exemple.fr", field("Cc"));
        Screen.tap(activity, "Annuler");
        Screen.tap(activity, "Répondre");
        assertEquals("", field("Cc"));
        assertEquals("Re: Réunion de lundi", field("Objet"));
        assertTrue(field("Message").contains("Léa Martin <lea.martin@exemple.fr> a écrit :\n\n> Bonjour Camille,"));
        Screen.tap(activity, "Envoyer");
        JSONObject reply = Screen.stored("Re: Réunion de lundi");
        // inReplyTo holds only the replied message, written as its id plus "@exemple.fr".
        assertEquals(new JSONArray().put(id + "@exemple.fr").toString(), reply.getJSONArray("inReplyTo").toString());
        assertEquals(new JSONArray().put("r0@exemple.fr").put(id + "@exemple.fr").toString(), reply.getJSONArray("references").toString());
    }

    @Test public void forwardsWithTheAttachments() throws Exception {
        Screen.tap(activity, "Réunion de lundi");
        Screen.tap(activity, "Transférer");
        String screen = Screen.texts(activity);
        // The screen text is passed as the failure message, so a failed check shows what was on
        // screen.
        assertTrue(screen, screen.contains("logo.png") && screen.contains("ordre-du-jour.pdf"));
        assertTrue(field("Message").contains("Début du message réexpédié :"));
        Screen.type(activity, "À", "paul.girard@exemple.fr");
        Screen.tap(activity, "Envoyer");
        // The forwarded copy keeps both attachments in order, with the PDF second.
        JSONArray files = Screen.stored("Fwd: Réunion de lundi").getJSONArray("attachments");
        assertEquals(2, files.length());
        assertEquals("ordre-du-jour.pdf", files.getJSONObject(1).getString("name"));
    }

    @Test public void attachesAPickedFile() throws Exception {
        Uri picked = Uri.parse("content://com.exemple.files/devis.pdf");
        // "devis signé" is 12 bytes in UTF-8: 10 ASCII characters plus 2 bytes for "é", which
        // matches the "12 o" shown below.
        byte[] bytes = "devis signé".getBytes(StandardCharsets.UTF_8);
        Screen.tap(activity, "Nouveau message");
        for (int round = 0; round < 2; round++) {
            // Registered again each round because a ByteArrayInputStream yields its bytes only
            // once.
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
            Screen.tap(activity, "Joindre un fichier");
            // The attach button must start an ACTION_OPEN_DOCUMENT picker for a result. The test
            // then answers it with RESULT_OK and the picked URI as data.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            Screen.settle(activity);
            assertTrue(Screen.texts(activity).contains("devis.pdf, 12 o"));
            if (round == 0) Screen.tap(activity, "Retirer devis.pdf");
            // In round 0 the file was just removed, so it must be absent; in round 1 it stays, so
            // only one attachment is sent.
            assertEquals(round == 0, !Screen.texts(activity).contains("devis.pdf"));
        }
        Screen.type(activity, "À", "lea.martin@exemple.fr");
        Screen.type(activity, "Objet", "Devis");
        Screen.tap(activity, "Envoyer");
        JSONArray files = Screen.stored("Devis").getJSONArray("attachments");
        assertEquals(1, files.length());
        // Blobs are keyed by blobId, so the uploaded content must equal the picked bytes exactly.
        assertArrayEquals(bytes, MailServer.blobs.get(files.getJSONObject(0).getString("blobId")));
    }
}
