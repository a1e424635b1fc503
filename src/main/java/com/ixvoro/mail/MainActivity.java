/*
 * Runs the whole mail client inside one activity. Each screen is a full-size view that screen()
 * swaps into a single FrameLayout, and screen() also records what the back button should do there.
 * Network work goes through background(), which runs it on a single-thread executor and posts the
 * result or the error back to the main Handler. Startup shows a spinner, then either finishes an
 * OAuth redirect or calls openMailbox. openMailbox stores the session, account and folders, builds
 * the drawer, and fills the list through reload and loadMore. The reader, composer and settings
 * read that shared state and pass the stored session to every API call, so they depend on
 * openMailbox having succeeded.
 */
package com.ixvoro.mail;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's only screen host: sign-in, the mailbox with its drawer, the reader, the composer and
 * the settings, each built in code. Network calls run on one worker thread and their results are
 * applied on the main thread.
 */
public final class MainActivity extends Activity implements MessageAdapter.Host, MailBodyView.Host {
    /** True while the activity is resumed: the background check leaves the tray to it. */
    static volatile boolean visible;
    /**
     * CLIENT is the client id sent in the authorization request. signingIn recognises a returning
     * sign-in intent only by REDIRECT's scheme.
     */
    static final String CLIENT = "ixvoro-mail";
    static final Uri REDIRECT = Uri.parse("com.ixvoro.mail:/oauth");
    /**
     * FileProvider authority that download uses to turn a cached attachment file into a content
     * URI a viewer app can read.
     */
    static final String FILES = "com.ixvoro.mail.files";
    /**
     * Request codes: onActivityResult matches ATTACH for the document picker, and the notification
     * permission request is tagged with NOTICES.
     */
    private static final int ATTACH = 2, NOTICES = 3;

    /**
     * These interfaces let the run methods throw checked exceptions, so background and guard can
     * catch them and show them as a notice instead of wrapping each call.
     */
    interface Work<T> { T run() throws Exception; }
    interface Then<T> { void run(T value) throws Exception; }
    interface Step { void run() throws Exception; }

    /**
     * Only one worker thread exists, so background tasks run one at a time in the order they were
     * submitted. A keyword change queued before a move is therefore sent before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every background callback and failure handler is posted through this handler, so it touches
     * views on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Background tasks whose result has not been applied yet. */
    final AtomicInteger pending = new AtomicInteger();

    private MailDesign design;
    private MailUi ui;
    private FrameLayout frame;
    /**
     * current is the view now in the frame. back is the action onBackPressed runs for that view;
     * null leaves the key to the system.
     */
    private View current;
    private Runnable back;
    /**
     * Created on the first token exchange and disposed in onDestroy.
     */
    private AuthorizationService auth;

    /**
     * expires holds the cached token's expiry in milliseconds since the epoch, or 0 when no expiry
     * is tracked. api() reads and writes it under the activity's lock.
     */
    private MailApi api;
    private long expires;
    /**
     * Set by openMailbox and passed into every API call. The empty strings in the line below mean
     * no folder, no filter and no search.
     */
    JSONObject session;
    String accountId = "", folderId = "", classification = "", search = "";
    JSONArray folders = new JSONArray();
    /**
     * A message that a notification asked to open. openMailbox consumes it once the folders have
     * loaded.
     */
    private String openId, openAccount;

    private DrawerLayout drawer;
    private LinearLayout drawerList, chips;
    private MailUi.Bar bar;
    private TextView title;
    MessageAdapter adapter;
    /**
     * loading is true while a page request is in flight. loads counts reloads, so a reply from an
     * older request can tell it has been superseded.
     */
    private boolean loading;
    private int loads;

    /**
     * The message shown in the reader, or null once the reader closes. move and marked compare ids
     * against it.
     */
    JSONObject reading;
    private String readingAccount;
    /**
     * These keep the reader's display options so gone() can rebuild exactly the same view after
     * the body view fails.
     */
    private boolean readingRemote, readingQuote;
    private LinearLayout bodyHolder;
    private ImageButton star;
    /**
     * Attachments of the draft being written. Each compose replaces the whole array, and attached
     * compares against it by identity.
     */
    private JSONArray composing = new JSONArray();
    private LinearLayout attachmentList;

    /**
     * The spinner screen stays until signedIn or openMailbox replaces it. For a sign-in redirect,
     * openMailbox runs only after the token exchange, from signedIn's callback.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        design = new MailDesign(this);
        ui = new MailUi(this, design);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(MailDesign.BG);
        setContentView(frame);
        FrameLayout wait = new FrameLayout(this);
        wait.addView(ui.spinner(28), new FrameLayout.LayoutParams(ui.dp(28), ui.dp(28), Gravity.CENTER));
        screen(wait, null);
        MailAlerts.schedule(this);
        // A notice's message id is read first, so openMailbox can open that message once the
        // mailbox has loaded.
        if (!signingIn(getIntent())) {
            opened(getIntent());
            openMailbox();
        }
    }

    /**
     * setIntent matters because api() passes getIntent() to Demo.api. A later intent without a
     * message to open reloads nothing and keeps the current screen.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent comes before the checks so that signingIn and opened both
        // read the new one.
        setIntent(intent);
        if (!signingIn(intent) && opened(intent)) openMailbox();
    }

    /** Handles the browser's sign-in redirect, if the intent is one. */
    private boolean signingIn(Intent intent) {
        Uri data = intent.getData();
        // Only the scheme is compared, not the host or path. guard turns any exception from
        // signedIn into a notice.
        if (data == null || !REDIRECT.getScheme().equals(data.getScheme())) return false;
        guard(() -> signedIn(data)).run();
        return true;
    }

    /** Reads a notice's message and account, if the intent carries them. */
    private boolean opened(Intent intent) {
        // Both fields are overwritten on every call, so an intent without the extra clears a
        // message that was waiting to be opened.
        openId = intent.getStringExtra(MailAlerts.EXTRA_OPEN);
        openAccount = intent.getStringExtra(MailAlerts.EXTRA_ACCOUNT);
        return openId != null;
    }

    @Override protected void onResume() {
        super.onResume();
        // visible is a static volatile field so that the background check, running outside this
        // instance, sees the latest value.
        visible = true;
    }

    @Override protected void onPause() {
        // The flag is cleared before MailAlerts.checkSoon runs, so that call already sees the
        // activity as gone.
        visible = false;
        MailAlerts.checkSoon(this);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // shutdownNow stops the worker and drops queued tasks, so work that has not started never
        // runs after the activity is gone.
        worker.shutdownNow();
        if (auth != null) auth.dispose();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back first closes an open drawer on the mailbox, then runs the current screen's own back
        // action, and otherwise falls back to the system's default.
        if (drawer != null && current == drawer && drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawers();
        else if (back != null) back.run();
        else super.onBackPressed();
    }

    /* ------------------------------------------------------------ plumbing */

    private SharedPreferences prefs() {
        // The "mail" preferences hold the pending authRequest, the chosen account, one "folder:" +
        // account key per account, and remoteImages.
        return getSharedPreferences("mail", Context.MODE_PRIVATE);
    }

    /**
     * The new view goes in at index 0, so toasts that say() added later stay drawn above it. Only
     * the previous screen view is removed, and the toasts stay.
     */
    private void screen(View view, Runnable back) {
        if (current != null) frame.removeView(current);
        frame.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        current = view;
        this.back = back;
    }

    /** A short notice over the current screen. */
    void say(String text) {
        // Each call adds a separate toast view and removes it after 4000 ms. Several notices in a
        // row are all drawn at the bottom at the same time.
        TextView toast = ui.text(text, 14, MailDesign.MEDIUM, Color.WHITE);
        toast.setBackground(design.surface(MailDesign.TOAST, 14, false));
        toast.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(24));
        frame.addView(toast, params);
        toast.postDelayed(() -> frame.removeView(toast), 4000);
    }

    private static String message(Exception error) {
        // Falls back to a generic French error text when the exception has no message.
        return error.getMessage() == null ? "Une erreur est survenue. Réessayez." : error.getMessage();
    }

    /**
     * Wraps a throwing step into a Runnable for click handlers, so an exception becomes a notice
     * instead of reaching the framework.
     */
    private Runnable guard(Step step) {
        return () -> {
            try {
                step.run();
            } catch (Exception error) {
                say(message(error));
            }
        };
    }

    /**
     * Default failure handler: the error's message, or the generic text, is shown as a notice.
     */
    private <T> void background(Work<T> work, Then<T> then) {
        background(work, then, error -> say(message(error)));
    }

    /** Runs work on the worker thread, then its result or its error on the main thread. */
    private <T> void background(Work<T> work, Then<T> then, Then<Exception> failed) {
        // The counter goes up on the caller's thread before submission and down in finally on the
        // main thread, so it also counts results still waiting in the main queue.
        pending.incrementAndGet();
        worker.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                value = work.run();
            } catch (Exception e) {
                error = e;
            }
            // The result and error are copied into effectively final locals so the posted lambda
            // can capture them.
            T result = value;
            Exception problem = error;
            main.post(() -> {
                try {
                    // Exactly one of then and failed runs. An exception thrown by either becomes a
                    // notice, and pending is still decremented.
                    if (problem == null) then.run(result);
                    else failed.run(problem);
                } catch (Exception e) {
                    say(message(e));
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    /**
     * The API with a usable token, or null without a session. A token from the account app is
     * taken again once its expiry has passed, before the next call.
     */
    private synchronized MailApi api() {
        // The API is rebuilt when none exists or when a tracked expiry has passed. With expires
        // 1000 and now 1500 it is rebuilt, but with expires 0 it is kept however old it is.
        // Demo.api is tried first, and MailAlerts.token is read only when that yields null.
        if (api == null || (expires > 0 && expires <= System.currentTimeMillis())) {
            api = Demo.api(getIntent());
            expires = 0;
            if (api == null) {
                String token = MailAlerts.token(this);
                if (token != null) {
                    api = new MailApi(token);
                    expires = AccountBridge.expiry(token);
                }
            }
        }
        // The method is synchronized because worker lambdas call it while signedIn and signOut
        // reset the same fields under the activity's lock.
        return api;
    }

    private MailApi live() throws Exception {
        MailApi live = api();
        // Worker lambdas call live(), so this message reaches the failure handler and is shown
        // like any other error.
        if (live == null) throw new Exception("Session expirée. Reconnectez votre compte.");
        return live;
    }

    private void view(Intent intent) {
        // A missing handler app becomes a notice instead of an uncaught ActivityNotFoundException.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            say("Aucune application ne peut ouvrir ce contenu.");
        }
    }

    /**
     * Builds a sheet with one action and a cancel entry. go runs only when the action is picked.
     */
    private void confirm(String heading, String text, String label, Runnable go) {
        MailSheet sheet = new MailSheet(this, ui).title(heading, null).text(text);
        sheet.action(sheet.group(), 0, label, true, go);
        sheet.cancel("Annuler").show();
    }

    /* ------------------------------------------------------------- sign-in */

    private void signIn() {
        // No back action is passed to screen, so back on this screen falls through to the system.
        LinearLayout root = ui.column();
        root.setGravity(Gravity.CENTER);
        root.setPadding(ui.dp(32), ui.dp(32), ui.dp(32), ui.dp(32));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ixvoro_logo);
        logo.setContentDescription(getString(R.string.app_name));
        root.addView(logo, new LinearLayout.LayoutParams(ui.dp(96), ui.dp(96)));
        TextView name = ui.largeTitle(getString(R.string.app_name));
        name.setGravity(Gravity.CENTER);
        root.addView(name, ui.margins(0, 20, 0, 8));
        TextView line = ui.text("Votre courrier Ixvoro, partout avec vous.", 15, MailDesign.REGULAR, MailDesign.MUTED);
        line.setGravity(Gravity.CENTER);
        root.addView(line, MailUi.wide());
        root.addView(ui.primary("Se connecter", R.drawable.ui_lock, this::connect), ui.margins(0, 32, 0, 0));
        screen(root, null);
    }

    private void connect() {
        // When the account app is available, its "paused" flag, which signOut sets, is cleared,
        // and the mailbox loads without opening the browser.
        if (AccountBridge.available(this)) {
            getSharedPreferences("account-bridge", Context.MODE_PRIVATE).edit().remove("paused").apply();
            openMailbox();
            return;
        }
        // Both the authorization endpoint and the token endpoint are built from MailApi.ORIGIN.
        AuthorizationServiceConfiguration server = new AuthorizationServiceConfiguration(
                Uri.parse(MailApi.ORIGIN + "/oauth/authorize"), Uri.parse(MailApi.ORIGIN + "/oauth/token"));
        // The AppAuth builder adds a random state value by default, and signedIn compares it
        // against the state in the redirect.
        AuthorizationRequest request = new AuthorizationRequest.Builder(server, CLIENT, ResponseTypeValues.CODE, REDIRECT)
                .setScope("offline_access").build();
        // The browser signs in and comes back to this activity through the redirect scheme.
        prefs().edit().putString("authRequest", request.jsonSerializeString()).apply();
        // The request saved in the line above outlives this activity instance, so signedIn can
        // check the state and rebuild the response when the browser comes back.
        view(new Intent(Intent.ACTION_VIEW, request.toUri()));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful picker result that carries a data URI leads to an upload.
        if (request == ATTACH && data != null && result == RESULT_OK && data.getData() != null) attached(data.getData());
    }

    /** Exchanges the authorization code and keeps the state where MailAlerts.token reads it. */
    private void signedIn(Uri redirect) throws Exception {
        // Without a saved request, because it was already consumed or never started, the redirect
        // is ignored without a notice.
        String saved = prefs().getString("authRequest", null);
        if (saved == null) return;
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(saved);
        // On an error parameter or a state mismatch, the saved request is kept, because it is
        // removed only further down.
        if (redirect.getQueryParameter("error") != null || !request.getState().equals(redirect.getQueryParameter("state"))) {
            say("Connexion annulée.");
            return;
        }
        // The request is removed before the exchange, so the same redirect delivered again finds
        // nothing and returns early.
        prefs().edit().remove("authRequest").apply();
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(redirect).build();
        AuthState state = new AuthState(response, null);
        if (auth == null) auth = new AuthorizationService(this);
        // The state is updated with whatever the exchange returns. A null token means the server
        // refused, and nothing is stored.
        auth.performTokenRequest(response.createTokenExchangeRequest(), (token, error) -> {
            state.update(token, error);
            if (token == null) {
                say("Le serveur a refusé la connexion.");
                return;
            }
            // The serialized state is written on the worker thread. Clearing api under the lock
            // makes the next api() call build a new instance from the stored token.
            background(() -> {
                new SecureStore(this).put("auth", state.jsonSerializeString());
                synchronized (this) {
                    api = null;
                }
                return state;
            }, stored -> openMailbox());
        });
    }

    private void signOut() {
        // signOut clears the secure store and pauses the account bridge, so connect must be tapped
        // to use the bridge again. Dropping drawer makes the next openMailbox build a new mailbox.
        new SecureStore(this).clear();
        MailAlerts.signedOut(this);
        getSharedPreferences("account-bridge", Context.MODE_PRIVATE).edit().putBoolean("paused", true).apply();
        synchronized (this) {
            api = null;
            expires = 0;
        }
        session = null;
        drawer = null;
        signIn();
    }

    /* ------------------------------------------------------------- mailbox */

    private void openMailbox() {
        // The account from a notification wins over the one remembered in preferences.
        String stored = openAccount != null ? openAccount : prefs().getString("account", null);
        background(() -> {
            MailApi api = api();
            // Without an API this returns null, and the callback below shows the sign-in screen.
            if (api == null) return null;
            JSONObject session = api.session();
            // MailNavigation.account picks the account from the session's accounts, the primary
            // mail account and the stored preference.
            String account = MailNavigation.account(session.getJSONObject("accounts"),
                    session.getJSONObject("primaryAccounts").optString(MailApi.MAIL), stored);
            JSONArray list = api.call(session, account, "Mailbox/get", new JSONObject()).getJSONArray("list");
            // The session, account and folder list are packed into one object because Work returns
            // a single value.
            return MailApi.obj("session", session, "account", account, "folders", list);
        }, loaded -> {
            if (loaded == null) {
                signIn();
                return;
            }
            session = loaded.getJSONObject("session");
            showFolders(loaded.getString("account"), loaded.getJSONArray("folders"));
            if (session.has("linkedWarning")) say(session.getString("linkedWarning"));
            // The pending open is cleared before open is called, so later mailbox loads do not
            // reopen the same message.
            if (openId != null) {
                String id = openId;
                openId = null;
                openAccount = null;
                open(MailApi.obj("id", id));
            }
        }, error -> {
            // Without a mailbox on screen, the sign-in screen offers a way back in.
            if (drawer == null) signIn();
            say(message(error));
        });
    }

    /**
     * The order of steps matters. The account and folders are set first so MailNavigation.folder
     * can choose from them and the remembered folder. The mailbox is then built on the first call,
     * because titles needs its bar and title and reload needs its adapter.
     */
    private void showFolders(String account, JSONArray list) throws Exception {
        accountId = account;
        folders = list;
        folderId = MailNavigation.folder(list, prefs().getString("folder:" + account, null));
        if (drawer == null) mailbox();
        if (current != drawer) screen(drawer, null);
        titles();
        chips();
        reload();
    }

    /**
     * Builds the drawer layout once and keeps it in drawer. The header is handed to the adapter,
     * which puts it before the rows, which is why marked uses i + 1 as the row position.
     */
    private void mailbox() {
        drawer = new DrawerLayout(this);
        LinearLayout content = ui.column();
        content.setBackgroundColor(MailDesign.PLAIN);
        bar = ui.bar("", MailDesign.PLAIN);
        bar.leading.addView(ui.iconButton(R.drawable.ui_menu, "Menu", MailDesign.ACCENT, () -> drawer.openDrawer(Gravity.START)));
        bar.trailing.addView(ui.iconButton(R.drawable.ui_compose, "Nouveau message", MailDesign.ACCENT,
                () -> compose("", "", "", "", null, null)));
        content.addView(bar.view, MailUi.wide());

        LinearLayout header = ui.column();
        header.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        title = ui.largeTitle("");
        header.addView(title, ui.margins(4, 4, 4, 12));
        EditText field = ui.search(header, "Rechercher", search);
        // Only the keyboard's search action applies the text. The query stays in search and is
        // used by every later reload and loadMore.
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            search = view.getText().toString();
            reload();
            return true;
        });
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        chips = ui.row();
        scroll.addView(chips);
        header.addView(scroll, ui.margins(0, 12, 0, 4));

        adapter = new MessageAdapter(ui, this, header);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        MessageAdapter.swipe(adapter, ui).attachToRecyclerView(list);
        // The bar's title shows once the header's large title has scrolled away.
        bar.collapse(0);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView view, int dx, int dy) {
                // Collapse progress is the scroll offset divided by the title's bottom, capped at
                // 1. Math.max avoids dividing by zero before layout. With the title bottom at 200
                // px, an offset of 100 gives 0.5 and an offset of 300 gives 1.
                bar.collapse(Math.min(1f, view.computeVerticalScrollOffset() / (float) Math.max(1, title.getBottom())));
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        drawer.addView(content, new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));

        ScrollView side = new ScrollView(this);
        side.setBackgroundColor(MailDesign.BG);
        drawerList = ui.column();
        drawerList.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(24));
        side.addView(drawerList);
        // The folder panel is 304 dp wide and attached to the start edge, which is the edge
        // onBackPressed checks.
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(ui.dp(304), DrawerLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START;
        drawer.addView(side, params);
    }

    /**
     * Returns the id of the first folder with this role, or null when none has it.
     */
    private String role(String role) {
        for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.optJSONObject(i);
            if (folder != null && role.equals(folder.optString("role"))) return folder.optString("id");
        }
        return null;
    }

    /**
     * Returns the current folder, or an empty object when it is not in the list, so role lookups
     * on it read "".
     */
    private JSONObject folder() {
        for (int i = 0; i < folders.length(); i++)
            if (folderId.equals(folders.optJSONObject(i).optString("id"))) return folders.optJSONObject(i);
        return new JSONObject();
    }

    /**
     * Maps a folder role to its drawer icon. Unknown or empty roles get the generic folder icon.
     */
    private static int icon(String role) {
        switch (role) {
            case "inbox": return R.drawable.ui_inbox;
            case "drafts": return R.drawable.ui_draft;
            case "sent": return R.drawable.ui_send;
            case "archive": return R.drawable.ui_archive;
            case "junk": return R.drawable.ui_junk;
            case "trash": return R.drawable.ui_trash;
            default: return R.drawable.ui_folder;
        }
    }

    /** The titles and the drawer: accounts, folders with their unread counts, settings. */
    private void titles() throws Exception {
        // The drawer is rebuilt from scratch on every call, so account switches and new folder
        // lists always replace the old rows.
        String name = MailNavigation.label(folder());
        bar.title.setText(name);
        title.setText(name);
        drawerList.removeAllViews();
        drawerList.addView(ui.sectionLabel("Comptes"));
        LinearLayout accounts = ui.group();
        drawerList.addView(accounts, MailUi.wide());
        JSONObject all = session.getJSONObject("accounts");
        for (Iterator<String> ids = all.keys(); ids.hasNext();) {
            String id = ids.next();
            if (!MailNavigation.allowed(all, id)) continue;
            JSONObject linked = LinkedMail.info(session, id);
            // Accounts without linked info get the person icon. Linked accounts get the sync icon
            // when copied and the external icon otherwise.
            int icon = linked == null ? R.drawable.ui_person : LinkedMail.copied(linked) ? R.drawable.ui_sync : R.drawable.ui_external;
            ui.cell(accounts, icon, MailDesign.MUTED, all.getJSONObject(id).optString("name", id), null, false,
                    id.equals(accountId), () -> chooseAccount(id));
        }
        drawerList.addView(ui.sectionLabel("Dossiers"));
        LinearLayout boxes = ui.group();
        drawerList.addView(boxes, MailUi.wide());
        // Folders follow MailNavigation.tree's order, and the unread badge appears only when the
        // count is above zero.
        for (JSONObject folder : MailNavigation.tree(folders)) {
            String id = folder.getString("id");
            int unread = folder.optInt("unreadEmails");
            ui.cell(boxes, icon(folder.optString("role")), MailDesign.MUTED, MailNavigation.label(folder),
                    unread > 0 ? String.valueOf(unread) : null, false, id.equals(folderId), guard(() -> chooseFolder(id)));
        }
        LinearLayout more = ui.group();
        drawerList.addView(more, ui.margins(0, 24, 0, 0));
        ui.cell(more, R.drawable.ui_settings, MailDesign.MUTED, "Réglages", null, true, false, this::settings);
    }

    /**
     * Every chip is rebuilt so that only the chip whose kind equals classification is drawn as
     * selected. "" is the "all" chip.
     */
    private void chips() {
        chips.removeAllViews();
        chip("Tous", 0, "");
        chip("Non lus", 0, "unread");
        chip("Favoris", 0, "starred");
        for (int i = 0; i < MessageAdapter.CATEGORIES.length; i++)
            chip(MessageAdapter.LABELS[i], MessageAdapter.ICONS[i], MessageAdapter.CATEGORIES[i]);
    }

    private void chip(String label, int icon, String kind) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = ui.dp(8);
        // Picking a chip stores its kind, redraws the chips and starts a fresh first page.
        chips.addView(ui.chip(label, icon, kind.equals(classification), () -> {
            classification = kind;
            chips();
            reload();
        }), params);
    }

    /**
     * The account is remembered before its folders are fetched. showFolders then picks that
     * account's folder and reloads.
     */
    private void chooseAccount(String id) {
        drawer.closeDrawers();
        prefs().edit().putString("account", id).apply();
        background(() -> live().call(session, id, "Mailbox/get", new JSONObject()).getJSONArray("list"),
                list -> showFolders(id, list));
    }

    /**
     * The chosen folder is saved under the current account's key, so each account keeps its own
     * folder.
     */
    private void chooseFolder(String id) throws Exception {
        drawer.closeDrawers();
        folderId = id;
        prefs().edit().putString("folder:" + accountId, id).apply();
        titles();
        reload();
    }

    /** The first page of the current folder, filter and search. */
    private void reload() {
        // Incrementing loads makes any older page request, including a running loadMore, see a
        // mismatch and drop its result.
        int load = ++loads;
        loading = true;
        // The list is emptied and marked as not loaded right away, so the old folder's rows
        // disappear while the request runs.
        adapter.messages = new JSONArray();
        adapter.loaded = false;
        adapter.more = false;
        String sort = folder().optString("role");
        // Sent and drafts folders show recipients in the rows instead of senders.
        adapter.recipients = "sent".equals(sort) || "drafts".equals(sort);
        adapter.notifyDataSetChanged();
        // The current selection is copied into locals, so the request and MailAlerts.absorb use
        // the values from when it started, even if the user switches meanwhile.
        String account = accountId, folder = folderId, kind = classification, text = search;
        background(() -> live().messages(session, account, folder, kind, text, 0), page -> {
            if (load != loads) return;
            loading = false;
            // The empty-state texts depend on whether a filter or a non-blank search is active.
            boolean plain = kind.isEmpty() && text.trim().isEmpty();
            adapter.emptyTitle = plain ? "Aucun message" : "Aucun résultat";
            adapter.emptyText = plain ? "Tout est à jour." : "Essayez un autre filtre ou une autre recherche.";
            shown(page, page);
            MailAlerts.absorb(this, account, page);
        }, error -> {
            if (load != loads) return;
            loading = false;
            adapter.emptyTitle = "Chargement impossible";
            adapter.emptyText = message(error);
            // On failure the list is shown as loaded and empty, so the empty state carries the
            // error text.
            shown(new JSONArray(), new JSONArray());
            say(message(error));
        });
    }

    private void shown(JSONArray all, JSONArray page) {
        adapter.messages = all;
        adapter.loaded = true;
        // More pages are assumed only when a page holds exactly 50 messages. A page of 37 ends
        // paging, and a last full page of 50 leads to one further request that comes back shorter.
        adapter.more = page.length() == 50;
        adapter.notifyDataSetChanged();
    }

    @Override public boolean busy() {
        return loading;
    }

    /**
     * Does nothing while a request runs or when no more pages are expected. It reuses loads
     * without incrementing it, so a reload started meanwhile invalidates this page.
     */
    @Override public void loadMore() {
        if (loading || !adapter.more) return;
        int load = loads;
        loading = true;
        // The offset is the number of rows already held. After two full pages it is 100.
        int offset = adapter.messages.length();
        String account = accountId, folder = folderId, kind = classification, text = search;
        background(() -> live().messages(session, account, folder, kind, text, offset), page -> {
            if (load != loads) return;
            loading = false;
            JSONArray all = adapter.messages;
            // New rows are appended in place to the adapter's array, which then goes back through
            // shown.
            for (int i = 0; i < page.length(); i++) all.put(page.get(i));
            shown(all, page);
            MailAlerts.absorb(this, account, page);
        }, error -> {
            if (load != loads) return;
            loading = false;
            // A failed page turns off more, so scrolling does not keep retrying the same request.
            adapter.more = false;
            adapter.notifyDataSetChanged();
            say(message(error));
        });
    }

    /* --------------------------------------------------------- list actions */

    private String trailing() {
        // The trailing swipe target is the archive folder unless there is none or the user is in
        // it, in which case it is trash. In the archive folder itself, a swipe moves to trash.
        String archive = role("archive");
        return archive != null && !archive.equals(folderId) ? archive : role("trash");
    }

    /**
     * The label follows the same archive test as trailing(), so it matches the folder the swipe
     * will use.
     */
    @Override public String trailingLabel() {
        String archive = role("archive");
        return archive != null && !archive.equals(folderId) ? "Archiver" : "Corbeille";
    }

    @Override public int trailingIcon() {
        return "Archiver".equals(trailingLabel()) ? R.drawable.ui_archive : R.drawable.ui_trash;
    }

    /**
     * A leading swipe sets $seen when the message is unread and clears it when it is read, and
     * returns false so the row stays in the list. A trailing swipe moves the message and returns
     * true, unless no target folder exists.
     */
    @Override public boolean swipe(JSONObject m, int p, boolean trailing) {
        if (!trailing) {
            keyword(m, "$seen", MailFormat.unread(m));
            return false;
        }
        String target = trailing();
        if (target == null) return false;
        move(m, target);
        return true;
    }

    @Override public void menu(View anchor, JSONObject m) {
        boolean unread = MailFormat.unread(m), flagged = MailFormat.flagged(m);
        MailSheet sheet = new MailSheet(this, ui).title(MailNotices.subject(m), MailNotices.sender(m));
        LinearLayout marks = sheet.group();
        // The read toggle passes the current unread state as the new $seen value, so an unread
        // message becomes seen.
        sheet.action(marks, unread ? R.drawable.ui_mail_open : R.drawable.ui_mail,
                unread ? "Marquer comme lu" : "Marquer comme non lu", false, () -> keyword(m, "$seen", unread));
        sheet.action(marks, flagged ? R.drawable.ui_star : R.drawable.ui_star_fill,
                flagged ? "Retirer des favoris" : "Ajouter aux favoris", false, () -> keyword(m, "$flagged", !flagged));
        LinearLayout moves = sheet.group();
        // target() leaves out moves to a missing role or to the folder already shown.
        target(sheet, moves, m, "archive", R.drawable.ui_archive, "Archiver", false);
        target(sheet, moves, m, "junk", R.drawable.ui_junk, "Indésirable", false);
        target(sheet, moves, m, "trash", R.drawable.ui_trash, "Corbeille", true);
        sheet.action(moves, R.drawable.ui_folder_move, "Déplacer", false, guard(() -> moveSheet(m)));
        sheet.cancel("Annuler").show();
    }

    private void target(MailSheet sheet, LinearLayout group, JSONObject m, String role, int icon, String label, boolean warn) {
        String id = role(role);
        if (id != null && !id.equals(folderId)) sheet.action(group, icon, label, warn, () -> move(m, id));
    }

    /**
     * Lists every folder in tree order except the current one.
     */
    private void moveSheet(JSONObject m) throws Exception {
        MailSheet sheet = new MailSheet(this, ui).title("Déplacer vers", MailNotices.subject(m));
        LinearLayout group = sheet.group();
        for (JSONObject folder : MailNavigation.tree(folders)) {
            String id = folder.getString("id");
            if (!id.equals(folderId))
                sheet.action(group, icon(folder.optString("role")), MailNavigation.label(folder), false, () -> move(m, id));
        }
        sheet.cancel("Annuler").show();
    }

    /**
     * The server is changed first, and the local row and reader are updated only after it
     * succeeds.
     */
    private void keyword(JSONObject m, String keyword, boolean on) {
        String account = accountId, id = m.optString("id");
        background(() -> {
            live().keyword(session, account, id, keyword, on);
            return id;
        }, done -> marked(id, keyword, on));
    }

    /** Applies a keyword change to the list row and the open message, and redraws both. */
    private void marked(String id, String keyword, boolean on) throws Exception {
        // Every row with the id is updated. Adapter positions are one higher than array indexes
        // because of the header.
        for (int i = 0; i < adapter.messages.length(); i++) {
            JSONObject row = adapter.messages.getJSONObject(i);
            if (!id.equals(row.optString("id"))) continue;
            mark(row, keyword, on);
            adapter.notifyItemChanged(i + 1);
        }
        if (reading != null && id.equals(reading.optString("id"))) {
            mark(reading, keyword, on);
            boolean flagged = MailFormat.flagged(reading);
            ui.tintIcon(star, flagged ? R.drawable.ui_star_fill : R.drawable.ui_star, flagged ? MailDesign.GOLD : MailDesign.ACCENT);
            star.setContentDescription(flagged ? "Retirer des favoris" : "Ajouter aux favoris");
        }
    }

    /**
     * Switching a keyword off removes the key instead of storing false.
     */
    private static void mark(JSONObject m, String keyword, boolean on) throws Exception {
        JSONObject keywords = m.optJSONObject("keywords");
        if (keywords == null) m.put("keywords", keywords = new JSONObject());
        if (on) keywords.put(keyword, true);
        else keywords.remove(keyword);
    }

    /**
     * On success, rows are removed from the end so that removing one does not shift the indexes
     * still to check. On failure, the list is redrawn so a swiped row comes back.
     */
    private void move(JSONObject m, String target) {
        String account = accountId, folder = folderId, id = m.optString("id");
        background(() -> {
            live().move(session, account, id, target, folder);
            return id;
        }, done -> {
            for (int i = adapter.messages.length() - 1; i >= 0; i--)
                if (id.equals(adapter.messages.getJSONObject(i).optString("id"))) adapter.messages.remove(i);
            adapter.notifyDataSetChanged();
            // A message moved while it is open closes the reader.
            if (reading != null && id.equals(reading.optString("id"))) closeReader();
        }, error -> {
            adapter.notifyDataSetChanged();
            say(message(error));
        });
    }

    /* -------------------------------------------------------------- reader */

    @Override public void open(JSONObject m) {
        // The full message is fetched and shown first. An unread message is then marked seen in a
        // second request, and marked updates its row.
        String account = accountId, id = m.optString("id");
        background(() -> live().read(session, account, id), full -> {
            readingAccount = account;
            reader(full, false, false);
            if (MailFormat.unread(full)) background(() -> {
                live().seen(session, account, id);
                return id;
            }, done -> marked(id, "$seen", true));
        });
    }

    /**
     * Clearing reading stops later keyword or move results from touching a reader that is no
     * longer shown.
     */
    private void closeReader() {
        reading = null;
        screen(drawer, null);
    }

    /** The html of a message, or null when it has none, and its text for quoting and the assistant. */
    private static String[] body(JSONObject m) {
        // Each part's value is looked up in bodyValues by its partId, and a missing value adds "".
        // Text parts are escaped inside a pre block, so mixed bodies still form one HTML string.
        JSONArray parts = MailFormat.bodyParts(m);
        JSONObject values = m.optJSONObject("bodyValues");
        StringBuilder html = new StringBuilder(), text = new StringBuilder();
        boolean rich = false;
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            JSONObject value = part == null || values == null ? null : values.optJSONObject(part.optString("partId"));
            String content = value == null ? "" : value.optString("value");
            if (MailFormat.isHtml(part)) {
                rich = true;
                html.append(content);
            } else {
                html.append("<pre class=\"eu-text\">").append(MailHtml.escape(content)).append("</pre>");
                text.append(content);
            }
        }
        // A single text part "Hi" gives {null, tidy("Hi")}. Once any HTML part is present, the
        // text comes from the visible HTML instead of the raw text parts.
        return rich ? new String[] {html.toString(), MailHtml.text(MailFormat.visibleHtml(html.toString()))}
                : new String[] {null, MailFormat.tidy(text.toString())};
    }

    /**
     * The whole reader is rebuilt whenever remote images or the quoted history are turned on,
     * because both change the rendered document.
     */
    private void reader(JSONObject m, boolean remote, boolean quote) throws Exception {
        reading = m;
        readingRemote = remote;
        readingQuote = quote;
        LinearLayout root = ui.column();
        root.setBackgroundColor(MailDesign.PLAIN);
        MailUi.Bar top = ui.bar("", MailDesign.PLAIN);
        top.leading.addView(ui.back(MailNavigation.label(folder()), this::closeReader));
        boolean flagged = MailFormat.flagged(m);
        star = ui.iconButton(flagged ? R.drawable.ui_star_fill : R.drawable.ui_star,
                flagged ? "Retirer des favoris" : "Ajouter aux favoris", flagged ? MailDesign.GOLD : MailDesign.ACCENT,
                () -> keyword(m, "$flagged", !MailFormat.flagged(m)));
        top.trailing.addView(star);
        top.trailing.addView(ui.iconButton(R.drawable.ui_more, "Plus d’actions", MailDesign.ACCENT, () -> menu(null, m)));
        root.addView(top.view, MailUi.wide());
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = ui.column();
        page.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(32));
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView subject = ui.text(MailNotices.subject(m), 22, MailDesign.BOLD, MailDesign.INK);
        MailUi.heading(subject);
        page.addView(subject, MailUi.wide());
        LinearLayout tags = ui.row();
        JSONObject keywords = m.optJSONObject("keywords");
        // Tags are drawn only for categories whose keyword is set to true, and the row is added
        // only when it has at least one tag.
        for (int i = 0; keywords != null && i < MessageAdapter.CATEGORIES.length; i++)
            if (keywords.optBoolean("ixvoro-ai-" + MessageAdapter.CATEGORIES[i])) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(22));
                params.rightMargin = ui.dp(6);
                tags.addView(ui.aiTag(MessageAdapter.LABELS[i], MessageAdapter.ICONS[i]), params);
            }
        if (tags.getChildCount() > 0) page.addView(tags, ui.margins(0, 8, 0, 0));

        JSONArray from = m.optJSONArray("from");
        // Only the first sender is shown. The avatar uses the sender's email and falls back to the
        // display name.
        JSONObject sender = from == null ? null : from.optJSONObject(0);
        String name = MailFormat.displayName(sender);
        LinearLayout who = ui.row();
        who.addView(ui.avatar(name, sender == null ? name : sender.optString("email", name), 40),
                new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
        LinearLayout lines = ui.column();
        lines.setPadding(ui.dp(12), 0, 0, 0);
        lines.addView(ui.line(name, 16, MailDesign.SEMIBOLD, MailDesign.INK));
        // The date uses receivedAt and falls back to sentAt.
        lines.addView(ui.line(MailFormat.fullDate(m.optString("receivedAt", m.optString("sentAt")), new Date(),
                TimeZone.getDefault()), 13, MailDesign.REGULAR, MailDesign.MUTED));
        who.addView(lines, MailUi.weight());
        page.addView(who, ui.margins(0, 16, 0, 8));
        String to = MailFormat.names(m.optJSONArray("to")), cc = MailFormat.names(m.optJSONArray("cc"));
        page.addView(ui.text("À : " + to + (cc.isEmpty() ? "" : "\nCc : " + cc), 13, MailDesign.REGULAR, MailDesign.MUTED), MailUi.wide());

        JSONObject unsubscribe = MailFormat.unsubscribe(m);
        if (unsubscribe != null)
            page.addView(ui.plain("Se désabonner", MailDesign.ACCENT, MailDesign.MEDIUM, () -> unsubscribe(unsubscribe)), MailUi.wide());

        String[] body = body(m);
        String source;
        boolean folds;
        // An HTML body folds when quotes are not forced and MailHtml.foldsQuote finds history. A
        // plain body is cut at plainQuoteStart, where -1 means no quote: with a start of 120, only
        // the first 120 characters are shown, plus a button.
        if (body[0] != null) {
            source = body[0];
            folds = !quote && MailHtml.foldsQuote(source);
        } else {
            String text = body[1];
            int start = quote ? -1 : MailHtml.plainQuoteStart(text);
            folds = start >= 0;
            source = "<pre class=\"eu-text\">" + MailHtml.escape(folds ? text.substring(0, start) : text) + "</pre>";
        }
        // Remote images load when chosen for this message or enabled in settings. Otherwise a
        // button offers them when the source references any.
        boolean images = remote || prefs().getBoolean("remoteImages", false);
        if (!images && MailHtml.remoteImages(source))
            page.addView(ui.secondary("Afficher les images", R.drawable.ui_image, guard(() -> reader(m, true, quote))), ui.margins(0, 12, 0, 0));
        bodyHolder = ui.column();
        // The negative side margins cancel the page's 20 dp horizontal padding, so the body spans
        // the full width.
        page.addView(bodyHolder, ui.margins(-20, 12, -20, 0));
        MailBodyView view = new MailBodyView(this, this);
        bodyHolder.addView(view, MailUi.wide());
        view.show(MailHtml.document(source, new MailHtml.Options().remote(images).quote(quote).paper(!MailDesign.dark)),
                images, MailDesign.dark && MailHtml.darkAware(source));
        if (folds)
            page.addView(ui.secondary("Afficher l’historique", R.drawable.ui_chevron_down, guard(() -> reader(m, remote, true))), ui.margins(0, 8, 0, 0));

        // Attachments whose cid is referenced by the HTML are shown inline and left out of the
        // file list.
        Set<String> cids = body[0] == null ? Collections.emptySet() : MailHtml.cids(body[0]);
        JSONArray parts = m.optJSONArray("attachments");
        LinearLayout files = ui.group();
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            if (!part.isNull("cid") && cids.contains(MailHtml.normalCid(part.optString("cid")))) continue;
            String kind = MailFormat.kind(part.optString("type"), part.optString("name"));
            String size = MailFormat.size(part.optLong("size"));
            ui.cell(files, "image".equals(kind) ? R.drawable.ui_image : R.drawable.ui_doc, MailDesign.MUTED,
                    MailFormat.fileName(part.optString("name")), kind.toUpperCase(Locale.ROOT) + (size.isEmpty() ? "" : " · " + size),
                    false, false, () -> download(part));
        }
        if (files.getChildCount() > 0) page.addView(files, ui.margins(0, 16, 0, 0));

        LinearLayout actions = ui.row();
        actions.addView(ui.secondary("Répondre", R.drawable.ui_reply, () -> reply(m, 0, null)), MailUi.weight());
        actions.addView(ui.secondary("Tous", R.drawable.ui_reply_all, () -> reply(m, 1, null)), MailUi.weight());
        actions.addView(ui.secondary("Transférer", R.drawable.ui_forward, () -> reply(m, 2, null)), MailUi.weight());
        page.addView(actions, ui.margins(0, 20, 0, 0));
        LinearLayout assistant = ui.column();
        page.addView(ui.secondary("Résumer avec Apollon", R.drawable.ui_spark, () -> assist(m, assistant)), ui.margins(0, 8, 0, 0));
        page.addView(assistant, ui.margins(0, 8, 0, 0));
        screen(root, this::closeReader);
    }

    /**
     * Serves an inline cid reference by fetching the matching attachment with the reader's
     * account. A fetch error or an unknown cid gives null.
     */
    @Override public Object[] inline(String cid) {
        JSONObject m = reading;
        JSONArray parts = m == null ? null : m.optJSONArray("attachments");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part == null || part.isNull("cid") || !cid.equals(MailHtml.normalCid(part.optString("cid")))) continue;
            try {
                return new Object[] {part.optString("type", "application/octet-stream"),
                        live().attachment(session, readingAccount, part)};
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override public void link(Uri url) {
        // String.valueOf turns a missing scheme into "null", which matches no branch, so such
        // links and any other scheme do nothing.
        String scheme = String.valueOf(url.getScheme()).toLowerCase(Locale.ROOT);
        if ("mailto".equals(scheme)) {
            JSONObject draft = MailFormat.mailto(url.toString());
            if (draft != null)
                compose(draft.optString("to"), draft.optString("cc"), draft.optString("subject"), draft.optString("body"), null, null);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            view(new Intent(Intent.ACTION_VIEW, url));
        }
    }

    @Override public void linkMenu(String url) {
        MailSheet sheet = new MailSheet(this, ui).title(url, null);
        LinearLayout group = sheet.group();
        sheet.action(group, R.drawable.ui_external, "Ouvrir le lien", false, () -> link(Uri.parse(url)));
        sheet.action(group, R.drawable.ui_doc, "Copier le lien", false, () -> {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Lien", url));
            say("Lien copié");
        });
        sheet.cancel("Annuler").show();
    }

    /**
     * Replaces the failed body view with a message and a reload button that uses the saved display
     * options.
     */
    @Override public void gone() {
        if (bodyHolder == null || reading == null) return;
        bodyHolder.removeAllViews();
        TextView text = ui.text("L’affichage du message s’est interrompu.", 15, MailDesign.REGULAR, MailDesign.MUTED);
        text.setPadding(ui.dp(20), 0, ui.dp(20), ui.dp(8));
        bodyHolder.addView(text, MailUi.wide());
        JSONObject m = reading;
        bodyHolder.addView(ui.secondary("Recharger", R.drawable.ui_refresh, guard(() -> reader(m, readingRemote, readingQuote))),
                ui.margins(20, 0, 20, 0));
    }

    /**
     * The attachment is written to cache/attachments under its cleaned file name, so a later file
     * with the same name overwrites it.
     */
    private void download(JSONObject part) {
        String account = readingAccount;
        background(() -> {
            byte[] bytes = live().attachment(session, account, part);
            File folder = new File(getCacheDir(), "attachments");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("Stockage indisponible");
            File file = new File(folder, MailFormat.fileName(part.optString("name")));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // The read grant added below lets the chosen viewer open the content URI.
            return FileProvider.getUriForFile(this, FILES, file);
        }, uri -> view(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, part.optString("type", "application/octet-stream"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
    }

    /**
     * "oneClick" asks the server to call the URL after confirmation. "mail" sends a message
     * through the normal send path. Any other kind opens the URL in a viewer.
     */
    private void unsubscribe(JSONObject choice) {
        switch (choice.optString("kind")) {
            case "oneClick":
                confirm("Se désabonner ?", "L’expéditeur sera prévenu que vous ne voulez plus recevoir ces messages.",
                        "Se désabonner", () -> background(() -> {
                            live().unsubscribe(choice.getString("url"));
                            return choice;
                        }, done -> say("Désabonnement envoyé")));
                break;
            case "mail":
                confirm("Se désabonner ?", "Un message de désabonnement sera envoyé à " + choice.optString("to") + ".",
                        "Envoyer", () -> send(choice.optString("to"), "", "", choice.optString("subject"),
                                choice.optString("body"), null, new JSONArray(), () -> say("Demande de désabonnement envoyée")));
                break;
            default:
                view(new Intent(Intent.ACTION_VIEW, Uri.parse(choice.optString("url"))));
        }
    }

    /**
     * A spinner shows while the assistant runs. The panel then shows the summary, and a suggested
     * reply with its button only when the reply is not empty.
     */
    private void assist(JSONObject m, LinearLayout panel) {
        panel.removeAllViews();
        panel.addView(ui.spinner(22));
        background(() -> live().assist(MailApi.obj("subject", m.optString("subject"),
                "from", MailFormat.person(m.optJSONArray("from")), "text", body(m)[1])), answer -> {
            panel.removeAllViews();
            panel.setBackground(design.surface(MailDesign.LILAC, 16, false));
            panel.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
            panel.addView(ui.text(MailFormat.aiText(answer.optString("summary")), 15, MailDesign.REGULAR, MailDesign.INK), MailUi.wide());
            String suggestion = answer.optString("reply");
            if (suggestion.isEmpty()) return;
            panel.addView(ui.text("Réponse suggérée : " + MailFormat.replyPreview(suggestion), 14, MailDesign.REGULAR, MailDesign.PURPLE),
                    ui.margins(0, 10, 0, 0));
            panel.addView(ui.secondary("Répondre avec ce texte", R.drawable.ui_reply, () -> reply(m, 0, suggestion)),
                    ui.margins(0, 10, 0, 0));
        }, error -> {
            panel.removeAllViews();
            panel.addView(ui.text(message(error), 14, MailDesign.REGULAR, MailDesign.DANGER), MailUi.wide());
        });
    }

    /* ------------------------------------------------------------ composer */

    /** Reply (0), reply all (1) or forward (2), with the assistant's text on top of a reply. */
    private void reply(JSONObject m, int mode, String text) {
        String rendered = body(m)[1];
        // Forwarding copies the attachment entries and skips the identity lookup, because it
        // starts with empty recipients.
        if (mode == 2) {
            JSONArray files = new JSONArray();
            JSONArray parts = m.optJSONArray("attachments");
            for (int i = 0; parts != null && i < parts.length(); i++) files.put(parts.optJSONObject(i));
            compose("", "", MailFormat.forwardSubject(m.optString("subject")),
                    MailFormat.forwarded(m, rendered, TimeZone.getDefault()), m, files);
            return;
        }
        String account = accountId;
        // Identities are fetched so MailFormat.replyRecipients can leave the user's own addresses
        // out of the recipients.
        background(() -> live().call(session, account, "Identity/get", new JSONObject()).getJSONArray("list"), identities -> {
            List<String> own = new ArrayList<>();
            for (int i = 0; i < identities.length(); i++) own.add(identities.getJSONObject(i).optString("email"));
            String[] to = MailFormat.replyRecipients(m, own, mode == 1);
            compose(to[0], to[1], MailFormat.replySubject(m.optString("subject")),
                    (text == null ? "" : text) + MailFormat.quote(m, rendered, TimeZone.getDefault()), m, null);
        });
    }

    /**
     * Builds one composer field. Only the "Objet" hint gets plain text input, the other
     * single-line fields get email input, and a hairline follows each one.
     */
    private EditText field(LinearLayout form, String hint, String value, boolean body) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setText(value);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        design.type(field, MailDesign.REGULAR);
        field.setTextColor(MailDesign.INK);
        field.setHintTextColor(MailDesign.MUTED);
        field.setBackground(null);
        field.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        ui.cursor(field);
        if (body) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            field.setGravity(Gravity.TOP);
            field.setMinLines(8);
        } else {
            field.setSingleLine(true);
            field.setInputType(hint.equals("Objet") ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        form.addView(field, MailUi.wide());
        if (!body) form.addView(ui.hairline(), ui.hairlineParams(20));
        return field;
    }

    /**
     * Captures the screen it replaces and its back action. close restores both and is used by
     * cancel, back and a successful send.
     */
    private void compose(String to, String cc, String subject, String text, JSONObject original, JSONArray files) {
        View previous = current;
        Runnable previousBack = back;
        Runnable close = () -> screen(previous, previousBack);
        composing = files == null ? new JSONArray() : files;
        LinearLayout root = ui.column();
        root.setBackgroundColor(MailDesign.PLAIN);
        MailUi.Bar top = ui.bar(original == null ? "Nouveau message" : subject, MailDesign.PLAIN);
        top.leading.addView(ui.iconButton(R.drawable.ui_close, "Annuler", MailDesign.ACCENT, close));
        root.addView(top.view, MailUi.wide());
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = ui.column();
        scroll.addView(form);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        EditText toField = field(form, "À", to, false), ccField = field(form, "Cc", cc, false),
                bccField = field(form, "Cci", "", false), subjectField = field(form, "Objet", subject, false);
        attachmentList = ui.column();
        form.addView(attachmentList, MailUi.wide());
        EditText bodyField = field(form, "Message", text, true);
        // The cursor starts at the top, so typing goes above the quoted or forwarded text.
        bodyField.setSelection(0);
        top.trailing.addView(ui.iconButton(R.drawable.ui_paperclip, "Joindre un fichier", MailDesign.ACCENT, this::attach));
        top.trailing.addView(ui.iconButton(R.drawable.ui_send, "Envoyer", MailDesign.ACCENT, () -> send(
                toField.getText().toString(), ccField.getText().toString(), bccField.getText().toString(),
                subjectField.getText().toString(), bodyField.getText().toString(), original, composing, () -> {
                    close.run();
                    say("Message envoyé");
                    // The list reloads only when a mailbox exists, so sent and drafts counts show
                    // the new message.
                    if (drawer != null) reload();
                })));
        files();
        screen(root, close);
    }

    /**
     * Each remove button deletes by the index captured when the rows were built, then rebuilds all
     * rows so the indexes match again.
     */
    private void files() {
        attachmentList.removeAllViews();
        if (composing.length() == 0) return;
        LinearLayout group = ui.group();
        attachmentList.addView(group, ui.margins(16, 8, 16, 8));
        for (int i = 0; i < composing.length(); i++) {
            JSONObject file = composing.optJSONObject(i);
            int index = i;
            LinearLayout row = ui.cell(group, R.drawable.ui_paperclip, MailDesign.MUTED, MailFormat.fileName(file.optString("name")),
                    MailFormat.size(file.optLong("size")), false, false, null);
            row.addView(ui.iconButton(R.drawable.ui_close, "Retirer " + file.optString("name"), MailDesign.MUTED, () -> {
                composing.remove(index);
                files();
            }));
        }
    }

    private void attach() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), ATTACH);
        } catch (ActivityNotFoundException e) {
            say("Aucune application ne permet de choisir un fichier.");
        }
    }

    /**
     * The target array is captured at pick time. If another composer has replaced composing by the
     * time the upload ends, the file goes to the old array and nothing is redrawn.
     */
    private void attached(Uri uri) {
        String account = accountId;
        JSONArray target = composing;
        background(() -> {
            // The name defaults to the URI's last path segment and is replaced by the provider's
            // display name when one is given.
            String type = getContentResolver().getType(uri), name = uri.getLastPathSegment();
            try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                byte[] chunk = new byte[8192];
                // The whole file is read into memory in 8192-byte chunks before it is uploaded.
                for (int count; (count = in.read(chunk)) != -1;) bytes.write(chunk, 0, count);
            }
            String kind = type == null ? "application/octet-stream" : type;
            JSONObject blob = live().upload(session, account, kind, bytes.toByteArray());
            return MailApi.obj("blobId", blob.getString("blobId"), "name", MailFormat.fileName(name), "type", kind, "size", bytes.size());
        }, file -> {
            target.put(file);
            if (target == composing) files();
        });
    }

    /** Creates the draft in the drafts folder and submits it, or hands it to a direct linked box. */
    private void send(String to, String cc, String bcc, String subject, String text, JSONObject original,
                      JSONArray files, Runnable sent) {
        // Folder ids are read on the main thread before the work starts. The first identity is
        // always the sender.
        String account = accountId, drafts = role("drafts"), sentId = role("sent");
        background(() -> {
            MailApi api = live();
            JSONObject identity = api.call(session, account, "Identity/get", new JSONObject()).getJSONArray("list").getJSONObject(0);
            JSONObject draft = MailApi.draft(identity, drafts, to, cc, bcc, subject, text, original, files);
            JSONObject linked = LinkedMail.info(session, account);
            // A linked box that is not copied gets the draft directly through sendLinked, and no
            // draft is created in the drafts folder.
            if (linked != null && !LinkedMail.copied(linked)) {
                api.sendLinked(linked, draft);
                return draft;
            }
            // The draft is created under the creation key "draft", and the id the server assigns
            // is then submitted together with the drafts and sent folder ids.
            String id = api.call(session, account, "Email/set", MailApi.obj("create", MailApi.obj("draft", draft)))
                    .getJSONObject("created").getJSONObject("draft").getString("id");
            api.submit(session, account, id, identity.getString("id"), drafts, sentId);
            return draft;
        }, draft -> sent.run());
    }

    /* ------------------------------------------------------------ settings */

    private Switch toggle(LinearLayout group, int icon, String label, boolean on, Consumer<Boolean> change) {
        LinearLayout row = ui.cell(group, icon, MailDesign.MUTED, label, null, false, false, null);
        Switch toggle = new Switch(this);
        ui.styleSwitch(toggle);
        toggle.setChecked(on);
        toggle.setContentDescription(label);
        toggle.setOnCheckedChangeListener((view, checked) -> change.accept(checked));
        row.addView(toggle);
        return toggle;
    }

    /**
     * The drawer is closed first, and back returns to the mailbox screen without reloading it.
     */
    private void settings() {
        drawer.closeDrawers();
        LinearLayout root = ui.column();
        root.setBackgroundColor(MailDesign.BG);
        MailUi.Bar top = ui.bar("Réglages", MailDesign.BG);
        Runnable close = () -> screen(drawer, null);
        top.leading.addView(ui.back(MailNavigation.label(folder()), close));
        root.addView(top.view, MailUi.wide());
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = ui.column();
        page.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(32));
        scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        page.addView(ui.sectionLabel("Notifications"));
        LinearLayout alerts = ui.group();
        page.addView(alerts, MailUi.wide());
        toggle(alerts, R.drawable.ui_bell, "Nouveaux messages", MailAlerts.enabled(this), on -> {
            MailAlerts.setEnabled(this, on);
            // The system permission is requested only when alerts are switched on without
            // permission, on API level 33 or higher.
            if (on && !MailAlerts.allowed(this) && Build.VERSION.SDK_INT >= 33)
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTICES);
        });
        // The warning reflects the permission when the screen is built and is not updated after a
        // grant.
        if (!MailAlerts.allowed(this))
            page.addView(ui.footnote("Les notifications d’Ixvoro Mail sont désactivées dans les réglages du système."));

        page.addView(ui.sectionLabel("Lecture"));
        LinearLayout reading = ui.group();
        page.addView(reading, MailUi.wide());
        toggle(reading, R.drawable.ui_image, "Toujours afficher les images distantes", prefs().getBoolean("remoteImages", false),
                on -> prefs().edit().putBoolean("remoteImages", on).apply());

        page.addView(ui.sectionLabel("Compte"));
        LinearLayout account = ui.group();
        page.addView(account, MailUi.wide());
        Bundle who = AccountBridge.account(this);
        if (who != null)
            ui.cell(account, R.drawable.ui_person, MailDesign.MUTED, who.getString("name", ""), who.getString("email", ""), false, false, null);
        JSONArray organizations = AccountBridge.organizations(this);
        for (int i = 0; i < organizations.length(); i++) {
            JSONObject organization = organizations.optJSONObject(i);
            if (organization != null)
                ui.cell(account, R.drawable.ui_shield, MailDesign.MUTED, organization.optString("name"), null, false, false, null);
        }
        // Without an account app launch intent, the manage row is skipped and a footnote says the
        // account is managed from the webmail.
        Intent manage = AccountBridge.launch(this);
        if (manage != null)
            ui.cell(account, R.drawable.ui_external, MailDesign.MUTED, "Gérer mon compte Ixvoro", null, true, false, () -> view(manage));
        ui.cell(account, R.drawable.ui_logout, MailDesign.DANGER, "Se déconnecter", null, false, false,
                () -> confirm("Se déconnecter ?", "Vos messages ne seront plus affichés sur cet appareil.", "Se déconnecter", this::signOut));
        if (manage == null)
            page.addView(ui.footnote("L’application Ixvoro Compte n’est pas installée : le compte se gère depuis le webmail."));
        screen(root, close);
    }
}
