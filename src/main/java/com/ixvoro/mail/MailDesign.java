package com.ixvoro.mail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

/**
 * Shared colours, fonts and drawables for the mail screens. The theme colours
 * follow the system's night mode and are set when the design is created.
 */
final class MailDesign {
    // --- Theme colours, assigned by the constructor for the current night mode. ---
    static int BG;
    static int PLAIN;
    static int PANEL;
    static int RAISED;
    static int INK;
    static int MUTED;
    static int FAINT;
    static int LINE;
    static int GOLD;
    static int ACCENT;
    static int ACCENT_SOFT;
    static int PRIMARY;
    static int ON_PRIMARY;
    static int DANGER;
    static int LINK;
    static int PURPLE;
    static int LILAC;
    static int LILAC_EDGE;
    static int SCRIM;
    static int TOAST;
    /**
     * The swipe colours stay the same in both themes.
     */
    static final int SWIPE_ARCHIVE = 0xff7c5cfa;
    static final int SWIPE_READ = 0xff2f62d8;
    static final int SWIPE_TRASH = 0xffd92d20;

    /** True when the system uses its dark theme; the colours above follow. */
    static boolean dark;

    private final Context context;

    private Typeface regular;
    private Typeface medium;
    private Typeface semibold;
    private Typeface bold;

    /**
     * Each construction rewrites the static colours and dark for every screen at once, so the
     * night mode of the most recently created design wins. A theme change takes effect only once a
     * new MailDesign is built.
     */
    MailDesign(Context context) {
        this.context = context;
        // Only the night bits count. An undefined night mode is treated as light.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        dark = mode == Configuration.UI_MODE_NIGHT_YES;
        BG = dark ? 0xff000000 : 0xfff5f5f7;
        PLAIN = dark ? 0xff000000 : 0xffffffff;
        PANEL = dark ? 0xff1c1c1e : 0xffffffff;
        RAISED = dark ? 0xff2c2c2e : 0xffeff0f4;
        INK = dark ? 0xfff5f5f7 : 0xff0f172a;
        MUTED = dark ? 0xffa1a1a6 : 0xff556070;
        FAINT = dark ? 0xff6e6e73 : 0xff98a2b3;
        LINE = dark ? 0xff2c2c2e : 0xffe3e6ec;
        GOLD = dark ? 0xffffc94a : 0xffe0a100;
        ACCENT = dark ? 0xff86a8ff : 0xff123f9f;
        ACCENT_SOFT = dark ? 0x2e789bff : 0xffeaf0fb;
        PRIMARY = dark ? 0xff2f62d8 : 0xff123f9f;
        ON_PRIMARY = 0xffffffff;
        DANGER = dark ? 0xffff7b72 : 0xffb91c1c;
        // LINK copies ACCENT's value, so this line must stay after ACCENT is assigned.
        LINK = ACCENT;
        PURPLE = dark ? 0xffc4b5fd : 0xff5b21b6;
        LILAC = dark ? 0xff221c33 : 0xfff4efff;
        LILAC_EDGE = dark ? 0x33a78bfa : 0x1f7c3aed;
        SCRIM = dark ? 0x99000000 : 0x520f172a;
        TOAST = dark ? 0xff3a3a3c : 0xf21c2333;

        // Inter, prepared at the four weights used by the design (400/500/600/700).
        // Real weights need API 28+; below that only regular and bold exist.
        Typeface base;
        try {
            base = Typeface.createFromAsset(context.getAssets(), "fonts/Inter.ttf");
        } catch (RuntimeException unreadable) {
            base = Typeface.create("sans-serif", Typeface.NORMAL); // degraded, not crashed
        }
        if (Build.VERSION.SDK_INT >= 28) {
            regular = Typeface.create(base, REGULAR, false);
            medium = Typeface.create(base, MEDIUM, false);
            semibold = Typeface.create(base, SEMIBOLD, false);
            bold = Typeface.create(base, BOLD, false);
        } else {
            regular = base;
            medium = base;
            // Below API 28, semibold and bold share one synthetic bold face, and regular and
            // medium share the base face.
            semibold = Typeface.create(base, Typeface.BOLD);
            bold = semibold;
        }
    }

    int dp(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Font weights: 400 body, 500 identity, 600 structure, 700 emphasis. */
    static final int REGULAR = 400;
    static final int MEDIUM = 500;
    static final int SEMIBOLD = 600;
    static final int BOLD = 700;

    /**
     * Applies the Inter weight to a text view. The closest prepared typeface is
     * chosen, and on API 26+ the variable font's weight axis is set as well.
     */
    void type(TextView view, boolean strong) {
        type(view, strong ? SEMIBOLD : REGULAR);
    }

    void type(TextView view, int weight) {
        // Picks the prepared face at or below the weight. A weight of 550 uses medium, while the
        // axis below still receives 550.
        view.setTypeface(weight >= BOLD ? bold : weight >= SEMIBOLD ? semibold
                : weight >= MEDIUM ? medium : regular);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setFontVariationSettings("'wght' " + weight);
        }
    }

    // A filled, rounded surface, optionally outlined with the line colour.
    GradientDrawable surface(int fill, float radiusDp, boolean border) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        // Half a dp is a hairline, but never thinner than one pixel. At density 0.75, dp(0.5)
        // would round 0.375 down to 0.
        if (border) shape.setStroke(Math.max(1, dp(0.5f)), LINE);
        return shape;
    }

    /**
     * A surface with independent corners.
     * Order: top-left, top-right, bottom-right, bottom-left.
     */
    GradientDrawable corners(int fill, float topLeft, float topRight,
                             float bottomRight, float bottomLeft) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        float tl = dp(topLeft), tr = dp(topRight), br = dp(bottomRight), bl = dp(bottomLeft);
        // Each corner takes an x and a y radius. Equal pairs keep every corner circular.
        shape.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        return shape;
    }

    /** Tints the view's shadows. No-op before API 28, where per-shadow colour does not exist. */
    static void glow(View view, int color) {
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOutlineAmbientShadowColor(color);
            view.setOutlineSpotShadowColor(color); // API 28, hence the guard
        }
    }

    /** The ripple tint: translucent white on dark, translucent ink on light. */
    int rippleColor() {
        // 0x26 is about 15% opacity and 0x1a about 10%.
        return dark ? 0x26ffffff : 0x1a0f172a;
    }

    /** A surface that shows a ripple when pressed, masked to its own shape. */
    Drawable press(int fill, float radiusDp, boolean border) {
        // Only the mask's alpha matters, so opaque white clips the ripple to the rounded shape
        // whatever the fill.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor()),
                surface(fill, radiusDp, border), surface(0xffffffff, radiusDp, false));
    }

    /**
     * A ripple over a transparent background, masked to a rounded shape of the
     * given radius. A negative radius uses no mask.
     */
    Drawable ripple(float radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor()),
                new ColorDrawable(Color.TRANSPARENT),
                radiusDp < 0 ? null : surface(0xffffffff, radiusDp, false));
    }

    /** An unbounded ripple with neither content nor mask. */
    Drawable borderless() {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor()), null, null);
    }

    /** A mutable, tinted and pre-sized glyph for buttons and menu rows. */
    Drawable icon(int drawableId, int color) {
        return icon(drawableId, color, 20);
    }

    Drawable icon(int drawableId, int color, int sizeDp) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable drawable = context.getDrawable(drawableId).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
        return drawable;
    }

    static int avatar(String identity) {
        // avatarSlot returns 0..AVATARS.length - 1, so the index is always in range.
        return AVATARS[MailFormat.avatarSlot(identity, AVATARS.length)];
    }

    static int alpha(int argb, float opacity) {
        // Replaces the alpha byte and keeps the colour. Opacity is meant to be in 0..1:
        // alpha(0xff123f9f, 0.5f) rounds 127.5 to 128, giving 0x80123f9f.
        return (argb & 0x00ffffff) | (Math.round(opacity * 255) << 24);
    }

    /** The avatar palette; each sender always maps to the same slot. */
    static final int[] AVATARS = {0xff3f5bd9, 0xff0f7c86, 0xff7a4fd0, 0xffb4466b,
            0xff9a6312, 0xff2f7d4f, 0xff5b6478, 0xffb5462f, 0xff1d6fa3, 0xff8a4fb8};

}
