/*
 * Opens messages from the signed-in list and checks the reader's header text, the HTML handed to
 * MailBodyView, and how its WebViewClient answers subresource and navigation requests. It also
 * covers starring, attachments, links, unsubscribing, the summary assistant and opening a message
 * from a notice intent. Body rules, such as the image content security policy and quote hiding,
 * are checked as strings in the HTML returned by Screen.body. Server effects are read from
 * MailServer's stored messages, sent mail and unsubscribe log, and the last tests call the
 * MailFormat and MailHtml rules directly.
 */
package com.ixvoro.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.ixvoro.stubs.MailServer;
import com.ixvoro.stubs.ShadowWebSettingsCompat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader's actions, and opening a message from a notice. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Signed-in activity, set again before each test.
     */
    private MainActivity activity;

    @Before public void signIn() throws Exception {
        Screen.stand();
        activity = Screen.signedIn();
    }


    /**
     * Looked up after a message has been opened, since the body view only exists while reading.
     */
    private MailBodyView view() {
        return Screen.first(activity, MailBodyView.class);
    }

    /**
     * The client installed on the body view, read through Robolectric's WebView shadow so that
     * tests can call its callbacks directly.
     */
    private WebViewClient client() {
        return shadowOf(view()).getWebViewClient();
    }

    /**
     * A GET subresource request with a user gesture, not for the main frame and not a redirect,
     * carrying only the URL; it serves both shouldInterceptRequest and shouldOverrideUrlLoading.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void readsAMessageAndMarksItSeen() throws Exception {
        Screen.tap(activity, "Réunion de lundi");
        String screen = Screen.texts(activity);
        // Recipients are listed one per line with To and Cc prefixes, and recent dates read as
        // today or yesterday with a 24-hour time, so the pattern accepts either day.
        assertTrue(screen, screen.contains("Léa Martin") && screen.contains("À : Camille Durand\nCc : Paul Girard")
                && screen.contains("Rendez-vous") && screen.matches("(?s).*(Aujourd’hui|Hier) à \\d\\d:\\d\\d.*"));
        String body = Screen.body(activity);
        // The inline cid reference is rewritten to the reader host's cid path, with '@'
        // percent-encoded.
        assertTrue(body, body.contains("Voici l’ordre du jour") && body.contains("src=\"https://reader.ixvoro.invalid/cid/logo%40exemple.fr\""));
        // A message with no dark colour scheme is not darkened.
        assertEquals(Boolean.FALSE, ShadowWebSettingsCompat.darkening);
        // Opening marks the message seen on the server and in list row 1.
        assertTrue(Screen.stored("Réunion de lundi").getJSONObject("keywords").has("$seen"));
        assertFalse(MailFormat.unread(activity.adapter.at(1)));
        Screen.tap(activity, "Retour : Boîte de réception");
        // Going back clears the message being read.
        assertNull(activity.reading);
    }

    @Test public void servesInlinePartsAndTheFontFromTheReaderHost() throws Exception {
        Screen.tap(activity, "Réunion de lundi");
        // A cid URL built from the angle-bracket Content-ID is answered with the matching
        // attachment's blob bytes and its type.
        WebResourceResponse image = client().shouldInterceptRequest(view(), request(MailHtml.cidUrl("<logo@exemple.fr>")));
        assertEquals("image/png", image.getMimeType());
        byte[] sent = MailServer.blobs.get(Screen.stored("Réunion de lundi").getJSONArray("attachments").getJSONObject(0).getString("blobId"));
        assertArrayEquals(sent, MailServer.read(image.getData()));
        // A cid with no matching part gets 403, the font is served as TTF, and a remote image is
        // refused while remote images are off.
        assertEquals(403, client().shouldInterceptRequest(view(), request(MailHtml.cidUrl("autre@exemple.fr"))).getStatusCode());
        assertEquals("font/ttf", client().shouldInterceptRequest(view(), request(MailHtml.FONT)).getMimeType());
        assertEquals(403, client().shouldInterceptRequest(view(), request("https://images.exemple/banniere.png")).getStatusCode());
    }

    @Test public void showsRemoteImagesOnRequestOrAlways() throws Exception {
        Screen.tap(activity, "Les nouvelles de la semaine");
        // Images are limited to the reader host and data URIs until the user asks for more.
        assertTrue(Screen.body(activity).contains("img-src https://reader.ixvoro.invalid/ data:;"));
        Screen.tap(activity, "Afficher les images");
        assertTrue(Screen.body(activity).contains("img-src https://reader.ixvoro.invalid/ data: https: http:;"));
        // A null answer lets the WebView fetch the remote image itself.
        assertEquals(null, client().shouldInterceptRequest(view(), request("https://images.exemple/banniere.png")));
        // commit rather than apply, so the preference is written before the message is reopened.
        activity.getSharedPreferences("mail", Context.MODE_PRIVATE).edit().putBoolean("remoteImages", true).commit();
        Screen.tap(activity, "Retour : Boîte de réception");
        Screen.tap(activity, "Les nouvelles de la semaine");
        // With the preference on, remote images load at once and no button is offered.
        assertFalse(Screen.texts(activity).contains("Afficher les images"));
        assertTrue(Screen.body(activity).contains("data: https: http:;"));
    }

    @Test public void foldsQuotedHistoryInHtmlAndText() throws Exception {
        Screen.tap(activity, "Réunion de lundi");
        // The HTML body carries a style rule that hides quote blocks until history is shown.
        assertTrue(Screen.body(activity).contains(".gmail_quote,"));
        Screen.tap(activity, "Afficher l’historique");
        assertFalse(Screen.body(activity).contains(".gmail_quote,"));
        Screen.tap(activity, "Retour : Boîte de réception");
        Screen.tap(activity, "Facture de mars");
        // The plain-text body leaves out the quoted lines; once history is shown they appear with
        // '>' escaped.
        assertFalse(Screen.body(activity).contains("Voici le document"));
        assertTrue(Screen.body(activity).contains("La facture est en pièce jointe."));
        Screen.tap(activity, "Afficher l’historique");
        assertTrue(Screen.body(activity).contains("&gt; Voici le document."));
    }

    /**
     * The night qualifier runs the app in dark mode.
     */
    @Config(qualifiers = "night")
    @Test public void darkensOnlyMailMadeForIt() throws Exception {
        // Adds a message whose HTML declares both light and dark schemes.
        MailServer.add(MailServer.emails, "m-inbox", MailServer.person("Studio", "studio@exemple.fr"), "Sombre", null,
                "<meta name=\"color-scheme\" content=\"light dark\"><p>Prévu pour le mode sombre</p>", "", 1);
        Screen.tap(activity, "Tous");
        Screen.tap(activity, "Sombre");
        // Only mail that declares dark support is darkened and gets a dark media query; other mail
        // stays undarkened even at night.
        assertEquals(Boolean.TRUE, ShadowWebSettingsCompat.darkening);
        assertTrue(Screen.body(activity).contains("prefers-color-scheme:dark"));
        Screen.tap(activity, "Retour : Boîte de réception");
        Screen.tap(activity, "Réunion de lundi");
        assertEquals(Boolean.FALSE, ShadowWebSettingsCompat.darkening);
    }

    @Test public void opensAnAttachment() throws Exception {
        Screen.tap(activity, "Réunion de lundi");
        String screen = Screen.texts(activity);
        // The inline logo is not listed as an attachment; the PDF row shows its type and size.
        assertTrue(screen, screen.contains("ordre-du-jour.pdf") && screen.contains("PDF · 22 o") && !screen.contains("logo.png"));
        Screen.tap(activity, "ordre-du-jour.pdf");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Opening the PDF sends a VIEW intent with a content URI from the app's file provider,
        // through which the content resolver returns the saved bytes.
        assertEquals("content://com.ixvoro.mail.files/attachments/ordre-du-jour.pdf", opened.getDataString());
        assertEquals("application/pdf", opened.getType());
        assertEquals("%PDF-1.4 ordre du jour", new String(MailServer.read(activity.getContentResolver().openInputStream(opened.getData())), "UTF-8"));
    }

    @Test public void handsLinksOnAndRecoversAStoppedBody() throws Exception {
        Screen.tap(activity, "Votre relevé");
        // A link off the reader host starts an external activity; a link on the reader host starts
        // nothing.
        client().shouldOverrideUrlLoading(view(), request("https://banque.exemple/releve"));
        assertEquals("https://banque.exemple/releve", shadowOf(activity).getNextStartedActivity().getDataString());
        client().shouldOverrideUrlLoading(view(), request("https://reader.ixvoro.invalid/cid/x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The link menu's copy action puts the URL on the clipboard.
        activity.linkMenu("https://banque.exemple/releve");
        Screen.settle(activity);
        Screen.tap(activity, "Copier le lien");
        assertEquals("https://banque.exemple/releve", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // When the render process dies, the reader shows an error with a reload button, and
        // reloading renders the body again.
        client().onRenderProcessGone(view(), null);
        Screen.settle(activity);
        assertTrue(Screen.texts(activity), Screen.texts(activity).contains("L’affichage du message s’est interrompu."));
        Screen.tap(activity, "Recharger");
        assertTrue(Screen.body(activity).contains("Votre relevé est disponible"));
        // A mailto link opens the composer with its to, cc and percent-decoded subject.
        client().shouldOverrideUrlLoading(view(), request("mailto:conseiller@banque.exemple?subject=Relev%C3%A9&cc=moi@exemple.fr"));
        Screen.settle(activity);
        String screen = Screen.texts(activity);
        assertTrue(screen, screen.contains("conseiller@banque.exemple") && screen.contains("moi@exemple.fr") && screen.contains("Relevé"));
    }

    @Test public void unsubscribesInOneClickOrByMail() throws Exception {
        Screen.tap(activity, "Les nouvelles de la semaine");
        Screen.tap(activity, "Se désabonner");
        // The second tap confirms; with the List-Unsubscribe-Post header, the one-click request is
        // POSTed to the list's unsubscribe path.
        Screen.tap(activity, "Se désabonner");
        assertEquals("[/unsubscribe/nouvelles List-Unsubscribe=One-Click]", MailServer.unsubscribed.toString());
        assertTrue(Screen.texts(activity).contains("Désabonnement envoyé"));
        // Removing the POST header makes the reader fall back to mailto, which opens a prefilled
        // mail to send.
        Screen.stored("Les nouvelles de la semaine").remove("header:List-Unsubscribe-Post:asText");
        Screen.tap(activity, "Retour : Boîte de réception");
        Screen.tap(activity, "Les nouvelles de la semaine");
        Screen.tap(activity, "Se désabonner");
        Screen.tap(activity, "Envoyer");
        JSONObject mail = MailServer.sent.get(0);
        assertEquals("unsubscribe@lettre.exemple", mail.getJSONArray("to").getJSONObject(0).getString("email"));
        assertEquals("Stop", mail.getString("subject"));
    }

    /** One-click needs the POST header, mail a single address; otherwise the page, or nothing. */
    @Test public void choosesTheUnsubscribeWay() throws Exception {
        JSONObject message = MailApi.obj("header:List-Unsubscribe:asURLs", MailApi.arr("mailto:a@x.fr,b@x.fr", "https://x.fr/stop"));
        // Two addresses in one mailto rule out mail, so the https page is chosen.
        assertEquals("web", MailFormat.unsubscribe(message).getString("kind"));
        message.put("header:List-Unsubscribe:asURLs", MailApi.arr("mailto:a@x.fr"));
        // A single mailto without a subject gets "unsubscribe" as its subject.
        assertEquals("unsubscribe", MailFormat.unsubscribe(message).getString("subject"));
        message.put("header:List-Unsubscribe:asURLs", MailApi.arr("http://x.fr/stop"));
        // A plain http page alone yields nothing.
        assertNull(MailFormat.unsubscribe(message));
    }

    @Test public void starsFromTheReader() throws Exception {
        Screen.tap(activity, "Réunion de lundi");
        Screen.tap(activity, "Ajouter aux favoris");
        // Starring sets $flagged on the server, turns the button into its remove form and marks
        // the list row.
        assertTrue(Screen.stored("Réunion de lundi").getJSONObject("keywords").has("$flagged"));
        assertTrue(Screen.texts(activity).contains("Retirer des favoris"));
        assertTrue(MailFormat.flagged(activity.adapter.at(1)));
    }

    @Test public void summarisesAndSuggestsAReply() throws Exception {
        Screen.tap(activity, "Facture de mars");
        Screen.tap(activity, "Résumer avec Apollon");
        String screen = Screen.texts(activity);
        // The summary appears under a heading with bullet points, followed by a suggested reply.
        assertTrue(screen, screen.contains("Résumé\nPaul Girard écrit au sujet de « Facture de mars ».\n• Merci pour le document."));
        assertTrue(screen, screen.contains("Réponse suggérée : Merci pour votre message « Facture de mars »."));
        // Using the suggestion opens a reply to the sender with a "Re: " subject and a greeting
        // before the text.
        Screen.tap(activity, "Répondre avec ce texte");
        screen = Screen.texts(activity);
        assertTrue(screen, screen.contains("paul.girard@exemple.fr") && screen.contains("Re: Facture de mars")
                && screen.contains("Bonjour,\nMerci pour votre message"));
        Screen.tap(activity, "Annuler");
        // A 429 status from the assistant shows a try-later message instead of a summary.
        MailServer.assistant = 429;
        Screen.tap(activity, "Résumer avec Apollon");
        assertTrue(Screen.texts(activity).contains("Apollon a beaucoup travaillé : réessayez dans quelques minutes."));
    }

    @Test public void opensTheMessageOfANotice() throws Exception {
        String id = Screen.stored("Facture de mars").getString("id");
        // Carries the same extras as a notice: the message id to open and the account.
        Intent notice = new Intent(Intent.ACTION_VIEW).putExtra(MailAlerts.EXTRA_OPEN, id).putExtra(MailAlerts.EXTRA_ACCOUNT, MailServer.ACCOUNT);
        // Launching with these extras opens the message; onNewIntent does the same in a running
        // activity for another id.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, notice).setup().get();
        Screen.settle(opened);
        assertEquals(id, opened.reading.getString("id"));
        activity.onNewIntent(new Intent(notice).putExtra(MailAlerts.EXTRA_OPEN, Screen.stored("Votre relevé").getString("id")));
        Screen.settle(activity);
        assertEquals("Votre relevé", activity.reading.getString("subject"));
    }

    /** Rules mended in the reader: the full date counts calendar days, script URLs go even with spaces. */
    @Test public void countsDaysAcrossTheYearAndDropsScriptUrls() {
        TimeZone zone = TimeZone.getTimeZone("UTC");
        Calendar now = Calendar.getInstance(zone);
        now.set(2027, Calendar.JANUARY, 1, 10, 0, 0);
        // With now at 10:00 UTC on the first day of a year, 20:00 on the evening before is
        // yesterday by calendar day, and one day earlier gets the full date even though the year
        // changed.
        assertEquals("Hier à 20:00", MailFormat.fullDate("2026-12-31T20:00:00Z", now.getTime(), zone));
        assertEquals("30 décembre 2026 à 20:00", MailFormat.fullDate("2026-12-30T20:00:00Z", now.getTime(), zone));
        // Each javascript: or vbscript: href becomes "#", whether it is double-quoted,
        // single-quoted or unquoted and even with spaces inside, and other attributes are kept.
        assertEquals("<a href=\"#\">a</a><a href=\"#\">b</a><a href=\"#\" title=\"t\">c</a>",
                MailHtml.clean("<a href=\"javascript:void(0); x()\">a</a><a href=javascript:alert(1)>b</a><a href='vbscript:x y' title=\"t\">c</a>"));
    }
}
