/*
 * Drives MainActivity under Robolectric as a user would. Views are found by their visible text or
 * content description, walking the tree depth-first from an open dialog if there is one, else from
 * the activity window. Waiting works by polling the main looper until the activity's pending
 * counter is zero or a given condition holds. Every failure message carries the screen's texts, so
 * a failed test shows what was displayed.
 */
package com.ixvoro.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoro.stubs.AccountApp;
import com.ixvoro.stubs.DeviceKeyStore;
import com.ixvoro.stubs.MailServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Finds, reads and taps views the way a person would, and waits for the app's work to finish. */
final class Screen {
    private Screen() {}

    /**
     * Call this before each test. MailServer.start wipes and reseeds the shared mail data on every
     * call but opens the HTTPS listener only once, and the key provider is added only if none of
     * that name exists yet.
     */
    static void stand() throws Exception {
        MailServer.start();
        DeviceKeyStore.install();
    }

    /** The app signed in through the account app, showing its inbox. */
    static MainActivity signedIn() throws Exception {
        // The provider must be registered before the activity is built, so it is already there
        // when setup runs the activity's create, start and resume.
        AccountApp.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** The stand-in's stored email with this subject. */
    static JSONObject stored(String subject) throws Exception {
        // Returns the first match in the map's insertion order, so with duplicate subjects the
        // earliest added email wins.
        for (JSONObject email : MailServer.emails.values()) if (subject.equals(email.getString("subject"))) return email;
        throw new AssertionError(subject);
    }

    /** Runs the main looper until no background task of the activity is left. */
    static void settle(MainActivity activity) throws InterruptedException {
        until(activity, () -> activity.pending.get() == 0);
    }

    static void until(MainActivity activity, BooleanSupplier done) throws InterruptedException {
        // Uses a wall-clock deadline because the app's background threads run in real time. Each
        // pass drains the main looper, checks the condition, then sleeps 5 ms so those threads can
        // post more work.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("the app is still working:\n" + texts(activity));
    }

    /** The first view of this type on the activity's screen. */
    static <T extends View> T first(MainActivity activity, Class<T> type) {
        for (View view : views(activity.getWindow().getDecorView())) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** The document last handed to the message body view. */
    static String body(MainActivity activity) {
        return shadowOf(first(activity, MailBodyView.class)).getLastLoadDataWithBaseURL().data;
    }

    static void type(MainActivity activity, String field, String text) {
        ((TextView) find(activity, field)).setText(text);
    }

    /**
     * Lists views in pre-order, so a parent comes before its children and first and find return
     * the outermost, earliest match. The whole tree is walked whatever each view's visibility.
     */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static View root(MainActivity activity) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet != null && sheet.isShowing() ? sheet.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Every text and spoken label on screen, one a line. */
    static String texts(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(root(activity))) {
            // Only the view's own visibility is tested, so children of a hidden group are still
            // read if they are themselves VISIBLE.
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
            else if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('\n');
        }
        return out.toString();
    }

    static View find(MainActivity activity, String label) {
        for (View view : views(root(activity)))
            if ((view instanceof TextView && label.contentEquals(((TextView) view).getText())) || label.contentEquals(
                    view.getContentDescription() == null ? "" : view.getContentDescription())) {
                View target = view;
                // Climbs from the matched label to the nearest clickable ancestor or text field.
                // For example, a TextView inside a clickable row yields the row; if no such
                // ancestor exists, the label itself is returned.
                while (!target.isClickable() && !(target instanceof android.widget.EditText) && target.getParent() instanceof View)
                    target = (View) target.getParent();
                return target.isClickable() || target instanceof android.widget.EditText ? target : view;
            }
        throw new AssertionError("nothing reads \"" + label + "\" in:\n" + texts(activity));
    }

    static void tap(MainActivity activity, String label) throws InterruptedException {
        find(activity, label).performClick();
        // Lets a closing sheet finish its slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle(activity);
    }
}
