/*
 * Lays out a mail list from a JSONArray of message objects. Position 0 always holds the supplied
 * header view. After it come either one placeholder (an empty-state panel once `loaded`, otherwise
 * a loading spinner) or one row per message, plus a trailing spinner while `more` is set. Row
 * taps, long presses and swipes go to the Host callback, and binding the trailing spinner asks the
 * host to load the next page. The static `swipe` builder returns an ItemTouchHelper that paints a
 * coloured action strip behind a dragged row and hands the finished swipe to the host.
 */
package com.ixvoro.mail;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * TEXT is 76 dp, matching the text column's left edge (GUTTER 20 + AVATAR 44 + GAP 12), and is
   * handed to hairlineParams for the divider.
   */
  static final int HEADER = 0, MESSAGE = 1, EMPTY = 2, FOOTER = 3, AVATAR = 44, GUTTER = 20, TEXT = AVATAR + 32, GAP = 12;
  /**
   * CATEGORIES, LABELS and ICONS are parallel arrays read with the same index, so all three must
   * keep the same length and order.
   */
  static final String[] CATEGORIES = {"action", "invoices", "meetings", "newsletters", "notifications", "other"};
  static final String[] LABELS = {"À traiter", "Factures", "Rendez-vous", "Newsletters", "Notifications", "Autres"};
  static final int[] ICONS = {R.drawable.ui_check_circle, R.drawable.ui_receipt, R.drawable.ui_calendar,
    R.drawable.ui_newspaper, R.drawable.ui_bell, R.drawable.ui_tray};
  interface Host {
    void open(JSONObject m); void menu(View a, JSONObject m); boolean swipe(JSONObject m, int p, boolean trailing);
    String trailingLabel(); int trailingIcon(); boolean busy(); void loadMore();
  }
  private final MailUi ui; private final Host host; final View header;
  JSONArray messages = new JSONArray(); boolean recipients, loaded, more;
  String emptyTitle = "Aucun message", emptyText = "Tout est à jour.";

  MessageAdapter(MailUi ui, Host host, View header) {
    this.ui = ui; this.host = host; this.header = header; setHasStableIds(true);
  }
  static final class Row extends RecyclerView.ViewHolder {
    LinearLayout body, badges; FrameLayout avatarSlot; View dot, divider;
    TextView sender, date, subject, preview; ImageView clip, star;
    Row(View v) { super(v); }
  }
  /**
   * Header plus one placeholder when the list is empty; otherwise header, messages and an optional
   * footer. For example, 5 messages with `more` set give 1 + 5 + 1 = 7 items, and 0 messages give
   * 2.
   */
  @Override public int getItemCount() { return 1 + (messages.length() == 0 ? 1 : messages.length() + (more ? 1 : 0)); }
  @Override public int getItemViewType(int p) {
    if (p == 0) return HEADER;
    // With no messages, the single placeholder is the spinner until `loaded` is set, then the
    // empty panel.
    if (messages.length() == 0) return loaded ? EMPTY : FOOTER;
    return p <= messages.length() ? MESSAGE : FOOTER;
  }
  @Override public long getItemId(int p) {
    int t = getItemViewType(p);
    // Placeholder types get negative ids (header -1, empty -3, footer -4). Message ids are the
    // "id" string's hash masked to an unsigned 32-bit value, so they are never negative and never
    // clash with a placeholder. Stable ids are enabled in the constructor.
    return t != MESSAGE ? -1L - t : messages.optJSONObject(p - 1).optString("id").hashCode() & 0xffffffffL;
  }
  /**
   * Converts an adapter position to a message by subtracting the header slot. Header, footer and
   * out-of-range positions give null.
   */
  JSONObject at(int p) { return p >= 1 && p <= messages.length() ? messages.optJSONObject(p - 1) : null; }
  int position(JSONObject target) {
    // Compares by reference, not by content, so only the exact object held in `messages` is found.
    // The result is the adapter position (index + 1), or -1.
    for (int i = 0; i < messages.length(); i++) if (messages.optJSONObject(i) == target) return i + 1;
    return -1;
  }
  @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
    if (type == HEADER) {
      // The one shared header view is given RecyclerView layout params before it is wrapped.
      MailUi.remove(header); header.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
      return new RecyclerView.ViewHolder(header) {};
    }
    if (type == EMPTY) {
      LinearLayout empty = ui.column(); empty.setGravity(Gravity.CENTER_HORIZONTAL);
      empty.setPadding(ui.dp(32), ui.dp(72), ui.dp(32), ui.dp(48));
      FrameLayout icon = new FrameLayout(ui.context);
      icon.setBackground(ui.design.surface(MailDesign.ACCENT_SOFT, 24, false));
      icon.addView(ui.image(R.drawable.ui_inbox, MailDesign.ACCENT, 32), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      empty.addView(icon, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
      // onBindViewHolder reads the title and body as children 1 and 2 (after the icon), so this
      // order of addView calls must not change.
      TextView title = ui.text("", 19, MailDesign.SEMIBOLD, MailDesign.INK); title.setGravity(Gravity.CENTER);
      title.setPadding(0, ui.dp(20), 0, ui.dp(4)); empty.addView(title);
      TextView body = ui.text("", 15, MailDesign.REGULAR, MailDesign.MUTED); body.setGravity(Gravity.CENTER); empty.addView(body);
      empty.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
      return new RecyclerView.ViewHolder(empty) {};
    }
    if (type == FOOTER) {
      FrameLayout footer = new FrameLayout(ui.context); footer.setPadding(0, ui.dp(18), 0, ui.dp(18));
      footer.addView(ui.spinner(22), new FrameLayout.LayoutParams(ui.dp(22), ui.dp(22), Gravity.CENTER));
      footer.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)); footer.setContentDescription("Chargement des messages suivants");
      return new RecyclerView.ViewHolder(footer) {};
    }
    LinearLayout root = ui.column(); root.setBackgroundColor(MailDesign.PLAIN);
    root.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
    Row row = new Row(root);
    // Row layout, left to right: a fixed-width gutter holding the unread dot, the avatar slot,
    // then a weighted text column with sender/date, subject/clip/star, preview and badges. A
    // hairline divider sits below.
    row.body = ui.row(); row.body.setGravity(Gravity.TOP); row.body.setPadding(0, ui.dp(12), ui.dp(16), ui.dp(12));
    row.body.setBackground(ui.design.ripple(0)); FrameLayout dotBox = new FrameLayout(ui.context);
    row.dot = ui.dot(MailDesign.ACCENT, 8); dotBox.addView(row.dot, new FrameLayout.LayoutParams(ui.dp(8), ui.dp(8), Gravity.CENTER));
    row.body.addView(dotBox, new LinearLayout.LayoutParams(ui.dp(GUTTER), ui.dp(22)));
    row.avatarSlot = new FrameLayout(ui.context);
    row.body.addView(row.avatarSlot, new LinearLayout.LayoutParams(ui.dp(AVATAR), ui.dp(AVATAR)));
    LinearLayout text = ui.column(); LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    textLp.leftMargin = ui.dp(GAP); row.body.addView(text, textLp);
    LinearLayout top = ui.row(); top.setMinimumHeight(ui.dp(22));
    row.sender = ui.line("", 16, MailDesign.SEMIBOLD, MailDesign.INK); row.sender.setIncludeFontPadding(false); top.addView(row.sender, MailUi.weight());
    row.date = ui.line("", 13, MailDesign.REGULAR, MailDesign.MUTED); row.date.setIncludeFontPadding(false);
    row.date.setPadding(ui.dp(8), 0, 0, 0); row.date.setFontFeatureSettings("tnum"); top.addView(row.date);
    text.addView(top, MailUi.wide());
    LinearLayout subjectRow = ui.row(); subjectRow.setMinimumHeight(ui.dp(22));
    row.subject = ui.line("", 15, MailDesign.MEDIUM, MailDesign.INK); row.subject.setIncludeFontPadding(false); subjectRow.addView(row.subject, MailUi.weight());
    row.clip = ui.image(R.drawable.ui_paperclip, MailDesign.MUTED, 15);
    LinearLayout.LayoutParams clip = new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)); clip.leftMargin = ui.dp(6); subjectRow.addView(row.clip, clip);
    row.star = ui.image(R.drawable.ui_star_fill, MailDesign.GOLD, 15);
    LinearLayout.LayoutParams star = new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)); star.leftMargin = ui.dp(6);
    subjectRow.addView(row.star, star); text.addView(subjectRow, ui.margins(0, 2, 0, 0));
    row.preview = ui.text("", 14, MailDesign.REGULAR, MailDesign.MUTED); row.preview.setMaxLines(2); row.preview.setEllipsize(TextUtils.TruncateAt.END);
    row.preview.setLineSpacing(0, 1.2f); text.addView(row.preview, ui.margins(0, 2, 0, 0));
    row.badges = ui.row(); text.addView(row.badges, MailUi.wide());
    root.addView(row.body, MailUi.wide()); row.divider = ui.hairline();
    root.addView(row.divider, ui.hairlineParams(TEXT));
    return row;
  }
  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int p) {
    int type = getItemViewType(p);
    if (type == EMPTY) {
      LinearLayout empty = (LinearLayout) h.itemView;
      ((TextView) empty.getChildAt(1)).setText(emptyTitle); ((TextView) empty.getChildAt(2)).setText(emptyText); return;
    }
    if (type == FOOTER) {
      // Only requests a page when messages already exist, so the spinner shown before the first
      // load does not trigger it. The call is posted rather than made directly because binding
      // happens inside a layout pass, and RecyclerView rejects adapter changes during layout.
      if (messages.length() > 0 && !host.busy()) h.itemView.post(host::loadMore); return;
    }
    if (type != MESSAGE) return;
    Row row = (Row) h; JSONObject m = at(p); if (m == null) return;
    boolean unread = MailFormat.unread(m), flagged = MailFormat.flagged(m);
    // In `recipients` mode the first "to" address is used when the list is non-empty; otherwise,
    // and always outside that mode, the first "from" address is used.
    JSONArray addresses = recipients && m.optJSONArray("to") != null && m.optJSONArray("to").length() > 0 ? m.optJSONArray("to") : m.optJSONArray("from");
    JSONObject person = addresses == null ? null : addresses.optJSONObject(0);
    // The avatar address falls back to the display name when there is no person or no "email"
    // field.
    String name = MailFormat.displayName(person), address = person == null ? name : person.optString("email", name);
    // In `recipients` mode the visible label lists all recipients after "À : ". Otherwise it is
    // the single display name.
    String label = recipients ? "À : " + (addresses == null ? "" : MailFormat.names(addresses)) : name;
    row.avatarSlot.removeAllViews(); row.avatarSlot.addView(ui.avatar(MailFormat.displayName(person), address, AVATAR),
      new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); row.dot.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
    row.sender.setText(label); ui.design.type(row.sender, unread ? MailDesign.BOLD : MailDesign.SEMIBOLD);
    row.date.setText(MailFormat.listDate(m.optString("receivedAt"), new Date(), TimeZone.getDefault()));
    row.date.setTextColor(unread ? MailDesign.ACCENT : MailDesign.MUTED); ui.design.type(row.date, unread ? MailDesign.SEMIBOLD : MailDesign.REGULAR);
    String subject = m.optString("subject", ""); row.subject.setText(subject.isEmpty() ? "Sans objet" : subject);
    ui.design.type(row.subject, unread ? MailDesign.SEMIBOLD : MailDesign.REGULAR); row.subject.setTextColor(MailDesign.INK);
    String preview = m.optString("preview", "").trim(); row.preview.setText(preview); row.preview.setVisibility(preview.isEmpty() ? View.GONE : View.VISIBLE);
    row.clip.setVisibility(m.optBoolean("hasAttachment") ? View.VISIBLE : View.GONE);
    row.star.setVisibility(flagged ? View.VISIBLE : View.GONE); row.badges.removeAllViews();
    JSONObject categories = m.optJSONObject("keywords");
    // A badge appears for each keyword "ixvoro-ai-<category>" whose value is true.
    if (categories != null) for (int i = 0; i < CATEGORIES.length; i++) if (categories.optBoolean("ixvoro-ai-" + CATEGORIES[i])) {
      // Badges follow CATEGORIES order, not the order of keys in the message.
      TextView tag = ui.aiTag(LABELS[i], ICONS[i]); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(22));
      lp.topMargin = ui.dp(8); lp.rightMargin = ui.dp(6); row.badges.addView(tag, lp);
    }
    row.badges.setVisibility(row.badges.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    // The last message hides its divider. INVISIBLE keeps its height, so that row stays the same
    // size as the others.
    row.divider.setVisibility(p == messages.length() ? View.INVISIBLE : View.VISIBLE);
    // Taps are ignored while the host is busy. Long presses always reach the menu.
    row.body.setOnClickListener(v -> { if (!host.busy()) host.open(m); });
    row.body.setOnLongClickListener(v -> { host.menu(v, m); return true; });
    row.body.setContentDescription((unread ? "Non lu, " : "") + (flagged ? "favori, " : "") + label + ", " +
      row.subject.getText() + ", " + row.date.getText() + (m.optBoolean("hasAttachment") ? ", pièce jointe" : "") + ". " + preview);
    // Clears any horizontal offset left from a swipe, so a row rebound after a cancelled swipe
    // slides back into place.
    row.itemView.setTranslationX(0);
  }
  static ItemTouchHelper swipe(MessageAdapter adapter, MailUi ui) {
    // The label and fill paints are made once per helper and reused on every draw frame.
    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG); text.setColor(0xffffffff); text.setTextSize(ui.dp(12.5f));
    text.setTextAlign(Paint.Align.CENTER); text.setTypeface(ui.text("", 12, MailDesign.SEMIBOLD, 0).getTypeface()); Paint fill = new Paint();
    return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
      @Override public int getSwipeDirs(RecyclerView recycler, RecyclerView.ViewHolder h) {
        // Only message rows can be swiped, and none can while the host is busy. Right is always
        // allowed; left only when the host reports a non-zero trailing icon.
        if (!(h instanceof Row) || adapter.host.busy()) return 0; return ItemTouchHelper.RIGHT | (adapter.host.trailingIcon() != 0 ? ItemTouchHelper.LEFT : 0);
      }
      @Override public boolean onMove(RecyclerView r, RecyclerView.ViewHolder a, RecyclerView.ViewHolder b) { return false; }
      @Override public void onSwiped(RecyclerView.ViewHolder h, int direction) {
        int p = h.getBindingAdapterPosition(); JSONObject m = adapter.at(p);
        // If the message is gone or the host declines the swipe, the row is rebound, and binding
        // resets its translation. When the host accepts, the adapter leaves the row as swiped.
        if (m == null || !adapter.host.swipe(m, p, direction == ItemTouchHelper.LEFT)) adapter.notifyItemChanged(p);
      }
      // A row must be dragged past 42% of its width before the swipe counts.
      @Override public float getSwipeThreshold(RecyclerView.ViewHolder h) { return .42f; }
      @Override public void onChildDraw(Canvas c, RecyclerView r, RecyclerView.ViewHolder h, float x, float y, int s, boolean active) {
        View row = h.itemView; if (x != 0 && h instanceof Row) {
          JSONObject m = adapter.at(h.getBindingAdapterPosition()); boolean rightSwipe = x > 0;
          // A right swipe toggles read state. A left swipe uses the trash colour only when the
          // host's trailing label is exactly "Corbeille", and the archive colour otherwise.
          int color = rightSwipe ? MailDesign.SWIPE_READ : ("Corbeille".equals(adapter.host.trailingLabel()) ? MailDesign.SWIPE_TRASH : MailDesign.SWIPE_ARCHIVE); fill.setColor(color);
          // The strip covers only the revealed area, from the row edge the drag started at to the
          // current offset x (negative for a left swipe).
          float left = rightSwipe ? row.getLeft() : row.getRight() + x, right = rightSwipe ? row.getLeft() + x : row.getRight();
          c.drawRect(left, row.getTop(), right, row.getBottom(), fill);
          // The label shows the state the swipe will produce: an unread message shows "Lu" and a
          // read one shows "Non lu".
          String label = rightSwipe ? (m == null || !MailFormat.unread(m) ? "Non lu" : "Lu") : adapter.host.trailingLabel();
          int icon = rightSwipe ? (m == null || !MailFormat.unread(m) ? R.drawable.ui_mail : R.drawable.ui_mail_open) : adapter.host.trailingIcon();
          // The icon is centred in the revealed strip, with the strip capped at 132 dp. For a
          // right drag of 100 dp the centre is 50 dp from the left edge; at 300 dp it stays at 66
          // dp.
          float center = rightSwipe ? row.getLeft() + Math.min(x, ui.dp(132)) / 2f : row.getRight() + Math.max(x, -ui.dp(132)) / 2f;
          // Icon and label fade in linearly and are fully opaque from 88 dp of drag. At 44 dp,
          // alpha is 0.5, which is 128 after scaling.
          float alpha = Math.min(1, Math.abs(x) / ui.dp(88)); Drawable drawable = ui.design.icon(icon, 0xffffffff, 24);
          // The icon's bottom sits 2 dp below the row's vertical middle, and the label baseline is
          // drawn 17 dp below the icon.
          drawable.setAlpha(Math.round(alpha * 255)); int size = ui.dp(24), top = (int) (row.getTop() + row.getHeight() / 2f - size + ui.dp(2));
          drawable.setBounds((int) center - size / 2, top, (int) center + size / 2, top + size); drawable.draw(c);
          text.setAlpha(Math.round(alpha * 255)); c.drawText(label, center, top + size + ui.dp(17), text);
        } super.onChildDraw(c, r, h, x, y, s, active);
      }
    });
  }
}
