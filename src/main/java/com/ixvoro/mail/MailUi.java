/*
 * Builds the app's Android views in code. Each method creates a widget or layout params, styles it
 * through the shared MailDesign (type weights, icons, ripples, surfaces, colours) and returns it
 * for the caller to place. Small builders such as text, line, row and column feed the richer ones.
 * button gives tappable text, chips and back rows the same click handling and press-to-shrink
 * animator. cell appends separated rows into a container from group, and bar assembles a
 * navigation bar whose title re-centres after each layout of its side groups. Sizes pass through
 * dp, so the same numbers scale with screen density.
 */
package com.ixvoro.mail;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Holds the Context used to create every view and the MailDesign that supplies dp conversion,
 * fonts, icons, ripples and surfaces. Nothing else is stored, so each builder depends only on its
 * arguments and these two fields.
 */
final class MailUi {
    final Context context;
    final MailDesign design;

    MailUi(Context context, MailDesign design) {
        this.context = context;
        this.design = design;
    }

    /**
     * Delegates to the design, so every pixel size in this class uses the design's conversion and
     * rounding.
     */
    int dp(float value) {
        return design.dp(value);
    }

    /**
     * Base for most text builders here. Size is set in sp so it follows the user's font scale, the
     * weight goes through design.type, and line height is stretched by 12 percent. Callers
     * override these afterwards; largeTitle, for example, turns font padding back off.
     */
    TextView text(CharSequence value, float sp, int weight, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        design.type(view, weight);
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0f, 1.12f);
        return view;
    }

    /**
     * Single line with a trailing ellipsis, so long text is cut at the end instead of wrapping and
     * growing the row.
     */
    TextView line(CharSequence value, float sp, int weight, int color) {
        TextView view = text(value, sp, weight, color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * 30sp bold title with slightly tightened letter spacing. Font padding is dropped so the
     * glyphs sit flush with the layout bounds, and the view is marked as an accessibility heading.
     */
    TextView largeTitle(String value) {
        TextView view = line(value, 30f, MailDesign.BOLD, MailDesign.INK);
        view.setLetterSpacing(-0.024f);
        view.setIncludeFontPadding(false);
        heading(view);
        return view;
    }

    View hairline() {
        View view = new View(context);
        view.setBackgroundColor(MailDesign.LINE);
        return view;
    }

    /**
     * The height is at least one pixel because dp(0.6f) can round to 0 on a low-density screen,
     * and a zero-height view would make the separator vanish. The left inset is in dp; cell passes
     * 56 or 16 so the line starts under the label rather than at the edge.
     */
    LinearLayout.LayoutParams hairlineParams(int inset) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(1, dp(0.6f)));
        params.leftMargin = dp(inset);
        return params;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Zero width with weight 1 gives the child whatever horizontal space is left after its
     * siblings are measured. In cell this makes the title shrink and ellipsize before the trailing
     * value or chevron is squeezed.
     */
    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
    }

    static LinearLayout.LayoutParams wide() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Arguments are dp values and are converted here; the width stays match-parent from wide().
     */
    LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = wide();
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    /**
     * Rounds the view's outline and clips drawing to it, so children and ripples stay inside the
     * corners. The outline is recomputed from the view's current width and height each time the
     * provider is asked, so it stays correct after a resize. radius is in dp.
     */
    void clip(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View target, Outline outline) {
                outline.setRoundRect(
                        0,
                        0,
                        target.getWidth(),
                        target.getHeight(),
                        dp(radius));
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * The drawable is already sized by design.icon, so CENTER shows it unscaled. The image is
     * hidden from accessibility because the surrounding row or button carries the spoken
     * description.
     */
    ImageView image(int resource, int color, int sizeDp) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(design.icon(resource, color, sizeDp));
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * A 48dp square touch target around a 24dp icon with a circular ripple; label becomes the
     * content description since there is no visible text.
     */
    ImageButton iconButton(
            int icon,
            String label,
            int color,
            Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(design.icon(icon, color, 24));
        button.setContentDescription(label);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackground(design.ripple(24f));
        button.setOnClickListener(view -> action.run());
        button.setLayoutParams(
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    /**
     * Swaps the glyph or colour in place, keeping the button's listener, background and layout
     * params.
     */
    void tintIcon(ImageButton button, int icon, int color) {
        button.setImageDrawable(design.icon(icon, color, 24));
    }

    /**
     * Filled call-to-action: at least 52dp tall, raised 2dp and given a glow in PRIMARY. An icon
     * of 0 means no leading drawable; the relative setter puts the icon at the start edge in
     * right-to-left layouts too.
     */
    TextView primary(String value, int icon, Runnable action) {
        TextView view = text(value, 16f, MailDesign.SEMIBOLD, MailDesign.ON_PRIMARY);
        view.setGravity(Gravity.CENTER);
        view.setBackground(design.press(MailDesign.PRIMARY, 16f, false));
        view.setMinHeight(dp(52));
        view.setPadding(dp(20), dp(12), dp(20), dp(12));
        view.setElevation(dp(2));
        MailDesign.glow(view, MailDesign.PRIMARY);
        if (icon != 0) {
            view.setCompoundDrawablesRelative(
                    design.icon(icon, MailDesign.ON_PRIMARY, 20),
                    null,
                    null,
                    null);
            view.setCompoundDrawablePadding(dp(10));
        }
        button(view, action);
        return view;
    }

    /**
     * Same shape and sizing as primary, on the RAISED surface with INK text, without elevation or
     * glow.
     */
    TextView secondary(String value, int icon, Runnable action) {
        TextView view = text(value, 16f, MailDesign.SEMIBOLD, MailDesign.INK);
        view.setGravity(Gravity.CENTER);
        view.setBackground(design.press(MailDesign.RAISED, 16f, false));
        view.setMinHeight(dp(52));
        view.setPadding(dp(20), dp(12), dp(20), dp(12));
        if (icon != 0) {
            view.setCompoundDrawablesRelative(
                    design.icon(icon, MailDesign.INK, 20),
                    null,
                    null,
                    null);
            view.setCompoundDrawablePadding(dp(10));
        }
        button(view, action);
        return view;
    }

    /**
     * Text-only button: horizontal padding only, with height coming from the 48dp minimum and the
     * text centred vertically in it.
     */
    TextView plain(
            String value,
            int color,
            int weight,
            Runnable action) {
        TextView view = text(value, 17f, weight, color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(48));
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setBackground(design.ripple(14f));
        button(view, action);
        return view;
    }

    /**
     * Used by every tappable builder: makes the view clickable and focusable, runs the action on
     * each click and installs the press animator. The action is called without a null check, so
     * callers pass a non-null Runnable.
     */
    void button(View view, Runnable action) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        view.setStateListAnimator(sink());
    }

    /**
     * Pressing scales the view to 97 percent over 90 ms; the empty state set matches every other
     * state, so release returns it to full size over 160 ms. StateListAnimator uses the first
     * matching entry, so the catch-all must stay after the pressed entry.
     */
    static StateListAnimator sink() {
        StateListAnimator animator = new StateListAnimator();
        animator.addState(
                new int[]{android.R.attr.state_pressed},
                scale(0.97f, 90));
        animator.addState(new int[0], scale(1f, 160));
        return animator;
    }

    /**
     * The ObjectAnimators have no target; the StateListAnimator targets the view it is attached
     * to. Animating both axes together keeps the view's proportions while it shrinks.
     */
    private static Animator scale(float scale, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(null, "scaleX", scale),
                ObjectAnimator.ofFloat(null, "scaleY", scale));
        set.setDuration(duration);
        return set;
    }

    /**
     * setAccessibilityHeading exists from API 28 on; on older versions the view is left unmarked.
     */
    static void heading(View view) {
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(true);
        }
    }

    /**
     * Round avatar showing initials, with text at 38 percent of the diameter, so 40dp gives
     * 15.2sp. The colour is derived from account, so one account keeps one colour; the top-left
     * end of the gradient is that colour lightened by 14 percent. Only the text size uses sizeDp,
     * so the caller sets the view's width and height.
     */
    TextView avatar(String name, String account, int sizeDp) {
        TextView view = text(
                MailFormat.initials(name),
                sizeDp * 0.38f,
                MailDesign.SEMIBOLD,
                Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        view.setLetterSpacing(0.02f);
        GradientDrawable drawable =
                new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[]{
                                lighten(MailDesign.avatar(account), 0.14f),
                                MailDesign.avatar(account)
                        });
        drawable.setShape(GradientDrawable.OVAL);
        view.setBackground(drawable);
        view.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Moves each channel the given fraction of the way to 255. With red 100 and amount 0.14: 100 +
     * round(155 × 0.14) = 100 + round(21.7) = 122. Color.rgb returns an opaque colour, so any
     * alpha in the input is dropped; amounts from 0 to 1 keep every channel within 0 to 255.
     */
    static int lighten(int color, float amount) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.rgb(
                red + Math.round((255 - red) * amount),
                green + Math.round((255 - green) * amount),
                blue + Math.round((255 - blue) * amount));
    }

    /**
     * Filled circle whose diameter is in dp; its size is set as LinearLayout params, so it is
     * meant for a LinearLayout parent.
     */
    View dot(int color, int diameter) {
        View view = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        view.setBackground(drawable);
        view.setLayoutParams(
                new LinearLayout.LayoutParams(dp(diameter), dp(diameter)));
        return view;
    }

    /**
     * text and surface are colours for the label and the pill. An 11dp corner radius against the
     * 22dp minimum height gives fully rounded ends.
     */
    TextView badge(String value, int text, int surface) {
        TextView view = line(value, 12f, MailDesign.MEDIUM, text);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setMinHeight(dp(22));
        view.setBackground(design.surface(surface, 11f, false));
        return view;
    }

    /**
     * Starts from badge for size and padding, then replaces the background with a fresh surface
     * that adds a thin LILAC_EDGE stroke, kept at least one pixel wide. With an icon, the start
     * padding drops to 7dp to balance the drawable.
     */
    TextView aiTag(String value, int icon) {
        TextView view = badge(value, MailDesign.PURPLE, MailDesign.LILAC);
        GradientDrawable drawable =
                design.surface(MailDesign.LILAC, 11f, false);
        drawable.setStroke(
                Math.max(1, dp(0.75f)),
                MailDesign.LILAC_EDGE);
        view.setBackground(drawable);
        if (icon != 0) {
            view.setCompoundDrawablesRelative(
                    design.icon(icon, MailDesign.PURPLE, 12),
                    null,
                    null,
                    null);
            view.setCompoundDrawablePadding(dp(4));
            view.setPadding(dp(7), 0, dp(9), 0);
        }
        return view;
    }

    /**
     * Uppercased with the MailFormat.FR locale rather than the device default. The 24dp top
     * padding separates consecutive sections.
     */
    TextView sectionLabel(String value) {
        TextView view =
                line(
                        value.toUpperCase(MailFormat.FR),
                        12.5f,
                        MailDesign.SEMIBOLD,
                        MailDesign.MUTED);
        view.setLetterSpacing(0.06f);
        view.setPadding(dp(16), dp(24), dp(16), dp(8));
        heading(view);
        return view;
    }

    /**
     * Overrides the 1.12 line spacing from text with 1.25 for multi-line notes.
     */
    TextView footnote(String value) {
        TextView view = text(value, 13f, MailDesign.REGULAR, MailDesign.MUTED);
        view.setPadding(dp(16), dp(8), dp(16), dp(4));
        view.setLineSpacing(0f, 1.25f);
        return view;
    }

    /**
     * PANEL surface with 16dp corners. The view is also clipped at the same radius so the ripples
     * of rows added by cell stay inside the rounded corners.
     */
    LinearLayout group() {
        LinearLayout layout = column();
        layout.setBackground(
                design.surface(MailDesign.PANEL, 16f, false));
        clip(layout, 16f);
        return layout;
    }

    /**
     * ACCENT_SOFT as ripple content shows a tint at rest while still rippling on touch; with a
     * null mask, the ripple is bounded by that content.
     */
    Drawable selection() {
        return new RippleDrawable(
                ColorStateList.valueOf(design.rippleColor()),
                new ColorDrawable(MailDesign.ACCENT_SOFT),
                null);
    }

    /**
     * Replaces the platform thumb and track with drawn shapes. The track state list is PRIMARY
     * when checked and otherwise a grey chosen by MailDesign.dark. The 27dp thumb inset by 2dp on
     * every side measures 31dp, matching the track height. The tint lists are cleared so platform
     * tints don't recolour either drawable.
     */
    void styleSwitch(Switch toggle) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[0]
        };
        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(dp(16));
        track.setSize(dp(51), dp(31));
        track.setColor(new ColorStateList(states, new int[]{
                MailDesign.PRIMARY,
                MailDesign.dark ? 0xFF39393D : 0xFFE3E5EA
        }));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        thumb.setSize(dp(27), dp(27));
        thumb.setStroke(
                Math.max(1, dp(0.5f)),
                0x1F0F172A);
        toggle.setThumbDrawable(new InsetDrawable(thumb, dp(2)));
        toggle.setTrackDrawable(track);
        toggle.setThumbTintList(null);
        toggle.setTrackTintList(null);
        toggle.setSwitchMinWidth(dp(51));
        toggle.setShowText(false);
        // With no text and showText off, only the track and thumb are drawn.
        toggle.setText("");
        toggle.setBackground(null);
    }

    /**
     * Appends one row to group and returns it. A hairline goes before every row except the first,
     * so n rows get n − 1 separators. The 56dp inset matches where the label starts: 16 padding +
     * 26 icon + 14 label padding. Without an icon it is 16, matching the row padding.
     */
    LinearLayout cell(
            LinearLayout group,
            int icon,
            int iconColor,
            CharSequence title,
            String trailing,
            boolean chevron,
            boolean selected,
            Runnable action) {
        if (group.getChildCount() > 0) {
            group.addView(
                    hairline(),
                    hairlineParams(icon != 0 ? 56 : 16));
        }
        LinearLayout row = row();
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(16), dp(8), dp(14), dp(8));
        // Selected rows get the accent-tinted selection background, accent icon and semibold
        // accent text; other rows get design.ripple(0f).
        row.setBackground(selected ? selection() : design.ripple(0f));
        row.setSelected(selected);
        if (icon != 0) {
            row.addView(
                    image(icon, selected ? MailDesign.ACCENT : iconColor, 22),
                    new LinearLayout.LayoutParams(dp(26), dp(26)));
        }
        TextView label =
                line(
                        title,
                        16f,
                        selected ? MailDesign.SEMIBOLD : MailDesign.REGULAR,
                        selected ? MailDesign.ACCENT : MailDesign.INK);
        label.setPadding(icon != 0 ? dp(14) : 0, 0, dp(8), 0);
        row.addView(label, weight());
        // A trailing value is shown only when non-empty. Tabular figures give digits equal widths
        // so numbers line up from row to row.
        if (trailing != null && !trailing.isEmpty()) {
            TextView value =
                    line(
                            trailing,
                            15f,
                            selected ? MailDesign.SEMIBOLD : MailDesign.REGULAR,
                            selected ? MailDesign.ACCENT : MailDesign.MUTED);
            value.setPadding(dp(6), 0, dp(2), 0);
            value.setFontFeatureSettings("tnum");
            row.addView(value);
        }
        if (chevron) {
            row.addView(
                    image(R.drawable.ui_chevron, MailDesign.FAINT, 15),
                    new LinearLayout.LayoutParams(dp(18), dp(18)));
        }
        // A null action leaves the row non-clickable, so it only displays information.
        if (action != null) {
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(ignored -> action.run());
        }
        // Combines title, trailing value and selection for screen readers. A title "Inbox" with
        // trailing "12", selected, reads "Inbox, 12, sélectionné".
        row.setContentDescription(
                title
                        + (trailing != null && !trailing.isEmpty()
                        ? ", " + trailing
                        : "")
                        + (selected ? ", sélectionné" : ""));
        // The row is already attached when returned; callers change it in place.
        group.addView(row, wide());
        return row;
    }

    /**
     * Navigation bar: a 56dp frame with the title centred across the full width and leading and
     * trailing rows pinned to the start and end for callers to fill with buttons. The initial
     * 104dp margins apply until the first layout measures the side groups.
     */
    Bar bar(String title, int background) {
        Bar bar = new Bar();
        bar.view = column();
        bar.view.setBackgroundColor(background);
        FrameLayout frame = new FrameLayout(context);
        frame.setMinimumHeight(dp(56));
        bar.title = line(title, 17f, MailDesign.SEMIBOLD, MailDesign.INK);
        bar.title.setGravity(Gravity.CENTER);
        heading(bar.title);
        FrameLayout.LayoutParams titleParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
        titleParams.leftMargin = dp(104);
        titleParams.rightMargin = dp(104);
        frame.addView(bar.title, titleParams);
        bar.leading = row();
        bar.leading.setPadding(dp(4), 0, 0, 0);
        frame.addView(
                bar.leading,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        dp(56),
                        Gravity.CENTER_VERTICAL | Gravity.START));
        bar.trailing = row();
        bar.trailing.setPadding(0, 0, dp(8), 0);
        frame.addView(
                bar.trailing,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        dp(56),
                        Gravity.CENTER_VERTICAL | Gravity.END));
        bar.view.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        // Keep the title centred by reserving the width of the wider side group on both sides.
        frame.addOnLayoutChangeListener((view,
                                         left,
                                         top,
                                         right,
                                         bottom,
                                         oldLeft,
                                         oldTop,
                                         oldRight,
                                         oldBottom) -> {
            // For example, leading 60dp and trailing 96dp give 100dp on both sides, so the title
            // stays centred on the bar and ellipsizes before reaching either group.
            int margin =
                    Math.max(
                            bar.leading.getWidth(),
                            bar.trailing.getWidth())
                            + dp(4);
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) bar.title.getLayoutParams();
            // Both margins are always set together, so comparing one is enough. Updating only on
            // change stops each layout from requesting another one; posting moves the update out
            // of the current layout pass.
            if (params.leftMargin != margin) {
                params.leftMargin = margin;
                params.rightMargin = margin;
                bar.title.post(() -> bar.title.setLayoutParams(params));
            }
        });
        bar.hairline = hairline();
        bar.view.addView(
                bar.hairline,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(1, dp(0.6f))));
        return bar;
    }

    /**
     * Back control: a chevron plus an optional parent title capped at 150dp. The description is
     * "Retour", with the parent appended after " : " when one is given.
     */
    LinearLayout back(String parent, Runnable action) {
        LinearLayout row = row();
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(4), 0, dp(10), 0);
        row.setBackground(design.ripple(14f));
        row.addView(
                image(R.drawable.ui_back, MailDesign.ACCENT, 24),
                new LinearLayout.LayoutParams(dp(28), dp(28)));
        if (parent != null && !parent.isEmpty()) {
            TextView label = line(parent, 17f, MailDesign.REGULAR, MailDesign.ACCENT);
            label.setMaxWidth(dp(150));
            row.addView(label);
        }
        row.setContentDescription(
                "Retour"
                        + (parent != null && !parent.isEmpty()
                        ? " : " + parent
                        : ""));
        button(row, action);
        return row;
    }

    /**
     * Builds the search pill, adds it to parent and returns the field so the caller can attach
     * listeners. query pre-fills the text. The field's own background is removed so the pill
     * supplies the shape, and the IME action shows a search key.
     */
    EditText search(LinearLayout parent, String hint, String query) {
        LinearLayout pill = row();
        pill.setBackground(
                design.surface(MailDesign.RAISED, 14f, false));
        pill.setPadding(dp(12), 0, dp(2), 0);
        pill.setMinimumHeight(dp(44));
        pill.addView(
                image(R.drawable.ui_search, MailDesign.MUTED, 18),
                new LinearLayout.LayoutParams(dp(20), dp(20)));
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setText(query);
        field.setSingleLine(true);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        design.type(field, MailDesign.REGULAR);
        field.setTextColor(MailDesign.INK);
        field.setHintTextColor(MailDesign.MUTED);
        field.setBackground(null);
        field.setPadding(dp(8), dp(10), dp(4), dp(10));
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        cursor(field);
        pill.addView(field, weight());
        parent.addView(pill, wide());
        return field;
    }

    /**
     * A custom 2dp accent cursor is set from API 29 on; older versions keep the default cursor.
     * The selection highlight colour applies on every version.
     */
    void cursor(EditText field) {
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(MailDesign.ACCENT);
            drawable.setSize(dp(2), dp(20));
            field.setTextCursorDrawable(drawable);
        }
        field.setHighlightColor(
                MailDesign.alpha(MailDesign.ACCENT, 0.28f));
    }

    /**
     * Icon-less chip; 0 is the no-icon value checked by the full overload.
     */
    TextView chip(String value, boolean selected, Runnable action) {
        return chip(value, 0, selected, action);
    }

    /**
     * Selected chips are filled PRIMARY with semibold ON_PRIMARY text and icon; others are RAISED
     * with INK text and a PURPLE icon. The start padding shrinks from 14 to 10dp when an icon is
     * present.
     */
    TextView chip(
            String value,
            int icon,
            boolean selected,
            Runnable action) {
        TextView view =
                line(
                        value,
                        14f,
                        selected ? MailDesign.SEMIBOLD : MailDesign.MEDIUM,
                        selected ? MailDesign.ON_PRIMARY : MailDesign.INK);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setBackground(
                design.press(
                        selected ? MailDesign.PRIMARY : MailDesign.RAISED,
                        16f,
                        false));
        view.setPadding(dp(icon != 0 ? 10 : 14), 0, dp(14), 0);
        view.setMinHeight(dp(32));
        if (icon != 0) {
            view.setCompoundDrawablesRelative(
                    design.icon(
                            icon,
                            selected ? MailDesign.ON_PRIMARY : MailDesign.PURPLE,
                            14),
                    null,
                    null,
                    null);
            view.setCompoundDrawablePadding(dp(6));
        }
        view.setSelected(selected);
        view.setContentDescription(
                value + (selected ? ", sélectionné" : ""));
        button(view, action);
        return view;
    }

    /**
     * Indeterminate spinner tinted MUTED, sized as a square LinearLayout child in dp.
     */
    ProgressBar spinner(int sizeDp) {
        ProgressBar view = new ProgressBar(context);
        view.setIndeterminate(true);
        view.setIndeterminateTintList(
                ColorStateList.valueOf(MailDesign.MUTED));
        view.setLayoutParams(
                new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return view;
    }

    /**
     * Coloured square with corners of the given radius and a white icon at 55 percent of its size.
     * With sizeDp 40 the icon is round(22.0) = 22. The icon fills the frame, and the frame's size
     * is set as LinearLayout params.
     */
    FrameLayout tile(
            int icon,
            int color,
            int sizeDp,
            float radius) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(design.surface(color, radius, false));
        frame.addView(
                image(icon, Color.WHITE, Math.round(sizeDp * 0.55f)),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.setLayoutParams(
                new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return frame;
    }

    /**
     * Detaches the view from its parent so it can be added elsewhere. A null view, or one without
     * a ViewGroup parent, is ignored.
     */
    static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Parts of a navigation bar built by bar(); view is the root the caller adds to its layout,
     * and leading and trailing take the side buttons.
     */
    static final class Bar {
        LinearLayout view;
        TextView title;
        View hairline;
        LinearLayout leading;
        LinearLayout trailing;

        /**
         * Fades only the title and hairline: 0 hides them and 1 shows them fully. The side buttons
         * stay visible and tappable.
         */
        void collapse(float amount) {
            title.setAlpha(amount);
            hairline.setAlpha(amount);
        }
    }
}
