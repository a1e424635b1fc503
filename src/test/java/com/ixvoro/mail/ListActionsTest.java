/*
 * Robolectric tests of message-list actions: swipes, the long-press menu and moves, each checked
 * in the stored records and in the adapter. The swipe helper calls the touch helper's callback
 * directly, as a real swipe would, and press long-clicks a row to open its menu. Each test starts
 * signed in through Screen.stand and Screen.signedIn.
 */
package com.ixvoro.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvoro.stubs.MailServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Read and unread, star, the trailing swipe, the menu and moves. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    private MainActivity activity;

    @Before public void signIn() throws Exception {
        Screen.stand();
        activity = Screen.signedIn();
    }

    /**
     * Uses the first RecyclerView Screen.first finds, which is taken to be the message list.
     */
    private RecyclerView list() {
        return Screen.first(activity, RecyclerView.class);
    }

    /** A swipe as the list's touch helper reports it. */
    private void swipe(int position, int direction) throws Exception {
        RecyclerView list = list();
        // ItemTouchHelper keeps its callback in the private field mCallback, so it is read by
        // reflection. This assumes the touch helper is item decoration 0; anything else breaks the
        // cast.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(list.findViewHolderForAdapterPosition(position), direction);
        // Settles so the action started by onSwiped finishes before assertions run.
        Screen.settle(activity);
    }

    /**
     * The view holder must be a MessageAdapter.Row, and its body view receives the long click that
     * opens the menu.
     */
    private void press(int position) throws Exception {
        ((MessageAdapter.Row) list().findViewHolderForAdapterPosition(position)).body.performLongClick();
        Screen.settle(activity);
    }


    /**
     * Row 1 is "Réunion de lundi". A right swipe toggles $seen and leaves the message in the
     * inbox, while a left swipe archives it.
     */
    @Test public void rightSwipeMarksReadAndLeftSwipeArchives() throws Exception {
        assertEquals("Archiver", activity.trailingLabel());
        assertEquals(R.drawable.ui_archive, activity.trailingIcon());
        swipe(1, ItemTouchHelper.RIGHT);
        assertTrue(Screen.stored("Réunion de lundi").getJSONObject("keywords").has("$seen"));
        assertFalse(MailFormat.unread(activity.adapter.at(1)));
        assertTrue(Screen.stored("Réunion de lundi").getJSONObject("mailboxIds").has("m-inbox"));
        swipe(1, ItemTouchHelper.RIGHT);
        assertFalse(Screen.stored("Réunion de lundi").getJSONObject("keywords").has("$seen"));
        swipe(1, ItemTouchHelper.LEFT);
        assertEquals("{\"m-archive\":true}", Screen.stored("Réunion de lundi").getJSONObject("mailboxIds").toString());
        // One fewer than the four rows showsARefusedChange still sees after a refused change.
        assertEquals(3, activity.adapter.messages.length());
        assertFalse(Screen.texts(activity).contains("Réunion de lundi"));
    }

    /**
     * In the archive the trailing action becomes the trash, with a matching label and icon.
     */
    @Test public void trailingSwipeInTheArchiveGoesToTheTrash() throws Exception {
        Screen.tap(activity, "Archives");
        assertEquals("Corbeille", activity.trailingLabel());
        assertEquals(R.drawable.ui_trash, activity.trailingIcon());
        swipe(1, ItemTouchHelper.LEFT);
        assertEquals("{\"m-trash\":true}", Screen.stored("Ancien échange").getJSONObject("mailboxIds").toString());
    }

    @Test public void menuStarsAndMovesToJunkAndToAChosenFolder() throws Exception {
        press(1);
        Screen.tap(activity, "Ajouter aux favoris");
        assertTrue(Screen.stored("Réunion de lundi").getJSONObject("keywords").has("$flagged"));
        assertTrue(MailFormat.flagged(activity.adapter.at(1)));
        press(1);
        Screen.tap(activity, "Indésirable");
        assertTrue(Screen.stored("Réunion de lundi").getJSONObject("mailboxIds").has("m-junk"));
        press(1);
        Screen.tap(activity, "Déplacer");
        Screen.tap(activity, "Projets");
        // Row 1 is now a different message, because the junk move took "Réunion de lundi" out of
        // this list.
        assertEquals("{\"m-projects\":true}", Screen.stored("Les nouvelles de la semaine").getJSONObject("mailboxIds").toString());
        assertEquals("Facture de mars", activity.adapter.at(1).getString("subject"));
    }

    @Test public void linkedBoxesRouteTheirActions() throws Exception {
        Screen.tap(activity, "camille@atelier-pro.fr");
        press(1);
        Screen.tap(activity, "Déplacer");
        // In a linked box, "Envoyés" resolves to that account's sent mailbox, m-linked-sent.
        Screen.tap(activity, "Envoyés");
        assertEquals("{\"m-linked-sent\":true}", Screen.stored("Devis atelier").getJSONObject("mailboxIds").toString());
        Screen.tap(activity, "camille.perso@exemple.fr");
        swipe(1, ItemTouchHelper.RIGHT);
        // Takes the first entry of the direct map, assumed to be the only direct message; its
        // fields then show each change.
        JSONObject photos = MailServer.direct.values().iterator().next();
        assertTrue(photos.getJSONObject("keywords").has("$seen"));
        swipe(1, ItemTouchHelper.LEFT);
        // Direct-box archiving names the target mailbox "Archive" instead of using an id.
        assertEquals("{\"Archive\":true}", photos.getJSONObject("mailboxIds").toString());
    }

    @Test public void showsARefusedChange() throws Exception {
        // Deleting the message on the stub server makes both swipes fail, and the row stays
        // listed.
        MailServer.emails.remove(activity.adapter.at(1).getString("id"));
        swipe(1, ItemTouchHelper.RIGHT);
        assertTrue(Screen.texts(activity).contains("Opération refusée par le serveur (notUpdated)"));
        swipe(1, ItemTouchHelper.LEFT);
        assertTrue(Screen.texts(activity).contains("Ce message n’est plus disponible"));
        assertEquals(4, activity.adapter.messages.length());
    }

    /** The move patch adds the target and drops only the expected source, or every other mailbox. */
    @Test public void buildsTheMovePatch() throws Exception {
        // Patch keys are JSON Pointer paths, so "/" in a mailbox id is written "~1" and "B/1"
        // becomes "B~11". A known source drops only that box, a null source drops every other box,
        // and an absent source ("Z") drops nothing.
        JSONObject boxes = MailApi.obj("A", true, "B/1", true);
        // Both sides strip any \/ escaping, so the check does not depend on how the JSON writer
        // escapes slashes.
        assertEquals("{\"mailboxIds\\/C\":true,\"mailboxIds\\/A\":null}".replace("\\/", "/"),
                MailApi.movePatch(boxes, "C", "A").toString().replace("\\/", "/"));
        JSONObject all = MailApi.movePatch(boxes, "C", null);
        assertTrue(all.has("mailboxIds/B~11") && all.isNull("mailboxIds/B~11") && all.has("mailboxIds/A"));
        assertFalse(MailApi.movePatch(boxes, "C", "Z").has("mailboxIds/A"));
    }
}
