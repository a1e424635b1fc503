/*
 * Builds a bottom-anchored dialog whose panel holds a drag handle above a height-capped scrolling
 * column, and whose builder methods append headings, copy, spacers, grouped action rows, arbitrary
 * views and a cancel button to that column. Most builders return the sheet so calls can be
 * chained; group returns its container, which action then fills row by row. The constructor sets
 * up the window as a full-width, dimmed, transparent strip at the bottom, and on API 30 and later
 * it pads the panel by the activity's navigation-bar and cutout insets. Showing slides the panel
 * up, and dismiss slides it back down before the dialog really closes.
 */
package com.ixvoro.mail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Bottom sheet dialog: rounded top, drag handle, anchored to the bottom of the
 * window and sliding up when shown, with a scrolling list of items.
 */
final class MailSheet extends Dialog {

    private final MailUi ui;
    private final LinearLayout panel;
    private final LinearLayout items;
    /**
     * Set when the exit animation starts; while set, further dismiss calls do nothing.
     */
    private boolean closing;

    MailSheet(Activity a, MailUi ui) {
        super(a);
        this.ui = ui;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        panel = ui.column();
        panel.setBackground(
                ui.design.corners(MailDesign.dark ? MailDesign.PANEL : MailDesign.BG, 24, 24, 0, 0));
        panel.setPadding(0, ui.dp(8), 0, ui.dp(12));
        // A clickable view consumes touches, so taps on empty parts of the panel are handled by
        // the panel itself.
        panel.setClickable(true);

        View grab = new View(a);
        grab.setBackground(ui.design.surface(MailDesign.alpha(MailDesign.FAINT, .55f), 3, false));
        LinearLayout.LayoutParams handle = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(5));
        handle.gravity = Gravity.CENTER_HORIZONTAL;
        handle.bottomMargin = ui.dp(12);
        panel.addView(grab, handle);

        // Long lists scroll; the list is capped at 72% of the screen height.
        ScrollView scroll = new ScrollView(a) {
            @Override
            protected void onMeasure(int w, int h) {
                // Ignores the parent's height spec and allows at most 72% of the display; on a
                // 2400px-high display the list may grow to 1728px and then scrolls, while shorter
                // content simply wraps.
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(
                        Math.round(getResources().getDisplayMetrics().heightPixels * .72f),
                        MeasureSpec.AT_MOST));
            }
        };
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        items = ui.column();
        scroll.addView(items);
        panel.addView(scroll, MailUi.wide());
        setContentView(panel);

        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width but only as tall as the panel, so with bottom gravity the sheet hugs the
            // bottom edge.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(MailDesign.dark ? .55f : .32f);
            if (Build.VERSION.SDK_INT >= 30) {
                // The window is drawn behind the navigation bar and fits no insets itself; the
                // panel padding below compensates instead.
                w.setDecorFitsSystemWindows(false);
                w.setNavigationBarColor(Color.TRANSPARENT);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.setFitInsetsTypes(0);
                w.setAttributes(lp);
                // Insets are read once, from the activity's window at construction; if they are
                // null, the base 8dp and 12dp padding stays.
                WindowInsets wi = a.getWindow().getDecorView().getRootWindowInsets();
                if (wi != null) {
                    Insets b = wi.getInsets(WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.displayCutout());
                    // Keeps the base vertical padding and adds the bar and cutout insets, so the
                    // content stays clear of them while the background runs to the edge.
                    panel.setPadding(b.left, ui.dp(8), b.right, ui.dp(12) + b.bottom);
                }
            }
        }
        setCanceledOnTouchOutside(true);
        setOnShowListener(d -> {
            // Before layout the height is 0, so the panel starts 400dp down instead; otherwise it
            // starts exactly one panel height below its resting place.
            panel.setTranslationY(panel.getHeight() > 0 ? panel.getHeight() : ui.dp(400));
            panel.animate().translationY(0).setDuration(320)
                    .setInterpolator(new PathInterpolator(.32f, .72f, 0f, 1f)).start();
        });
    }

    /**
     * The subtitle is added only when it is non-null and non-empty; a 12dp gap always follows.
     */
    MailSheet title(String heading, String sub) {
        TextView t = ui.text(heading, 17, MailDesign.SEMIBOLD, MailDesign.INK);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(ui.dp(24), ui.dp(4), ui.dp(24), 0);
        MailUi.heading(t);
        items.addView(t, MailUi.wide());
        if (sub != null && !sub.isEmpty()) {
            TextView s = ui.text(sub, 14, MailDesign.REGULAR, MailDesign.MUTED);
            s.setGravity(Gravity.CENTER);
            s.setMaxLines(3);
            s.setEllipsize(TextUtils.TruncateAt.END);
            s.setPadding(ui.dp(24), ui.dp(4), ui.dp(24), 0);
            items.addView(s, MailUi.wide());
        }
        space(12);
        return this;
    }

    /** Centred copy for confirmations: muted, wrapping, room to read. */
    MailSheet text(String sub) {
        TextView s = ui.text(sub, 14, MailDesign.REGULAR, MailDesign.MUTED);
        s.setGravity(Gravity.CENTER);
        s.setLineSpacing(0, 1.25f);
        s.setPadding(ui.dp(24), ui.dp(4), ui.dp(24), 0);
        items.addView(s, MailUi.wide());
        space(10);
        return this;
    }

    MailSheet space(int dp) {
        // A blank view 1px wide and the given number of dp tall.
        items.addView(new View(getContext()), new LinearLayout.LayoutParams(1, ui.dp(dp)));
        return this;
    }

    /** Inset group container with rounded 16dp corners; rows are added by {@link #action}. */
    LinearLayout group() {
        LinearLayout g = ui.column();
        g.setBackground(ui.design.surface(MailDesign.dark ? MailDesign.RAISED : MailDesign.PANEL,
                16, false));
        ui.clip(g, 16);
        items.addView(g, ui.margins(16, 4, 16, 8));
        return g;
    }

    /** One grouped row: leading icon (optional) and label; tapping dismisses the sheet, then runs the action. */
    LinearLayout action(LinearLayout group, int icon, String label, boolean warn, Runnable go) {
        int colour = warn ? MailDesign.DANGER : MailDesign.INK;
        // Dividers go only between rows. With an icon the inset is 56dp, which is 16 row padding
        // plus the 26dp icon plus the 14dp label padding, so the line starts under the label.
        if (group.getChildCount() > 0) {
            group.addView(ui.hairline(), ui.hairlineParams(icon != 0 ? 56 : 16));
        }
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.dp(52));
        row.setPadding(ui.dp(16), ui.dp(6), ui.dp(16), ui.dp(6));
        row.setBackground(ui.design.ripple(0));
        if (icon != 0) {
            row.addView(ui.image(icon, colour, 22), new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
        }
        TextView t = ui.line(label, 16, warn ? MailDesign.MEDIUM : MailDesign.REGULAR, colour);
        t.setPadding(icon != 0 ? ui.dp(14) : 0, 0, 0, 0);
        // Text with '@' after its first character keeps both ends visible and cuts the middle.
        if (label.indexOf('@') > 0) {
            t.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
        row.addView(t, MailUi.weight());
        row.setContentDescription(label);
        // The exit animation only starts here, so the action runs right away rather than after the
        // sheet is gone.
        ui.button(row, () -> {
            dismiss();
            go.run();
        });
        row.setStateListAnimator(null);
        group.addView(row, MailUi.wide());
        return row;
    }

    MailSheet view(View v) {
        items.addView(v, MailUi.wide());
        return this;
    }

    MailSheet cancel(String label) {
        // Tapping outside also cancels; this is the visible cancel button.
        TextView no = ui.secondary(label, 0, this::dismiss);
        // In light mode only, the cancel button gets a pressable rounded panel-coloured
        // background.
        if (!MailDesign.dark) {
            no.setBackground(ui.design.press(MailDesign.PANEL, 16, false));
        }
        items.addView(no, ui.margins(16, 4, 16, 0));
        return this;
    }

    @Override
    public void dismiss() {
        // While closing, repeated calls are ignored; if the sheet is not showing, it is dismissed
        // at once without animating.
        if (closing || !isShowing()) {
            if (!closing) {
                super.dismiss();
            }
            return;
        }
        closing = true;
        // Slides the panel down by its own height over 200ms, with an easing that starts slowly
        // and speeds up, and really dismisses only when the slide ends; any RuntimeException from
        // that call is dropped.
        panel.animate().translationY(panel.getHeight()).setDuration(200)
                .setInterpolator(new PathInterpolator(.3f, 0f, .8f, .15f))
                .withEndAction(() -> {
                    try {
                        super.dismiss();
                    } catch (RuntimeException ignored) {
                    }
                }).start();
    }
}
