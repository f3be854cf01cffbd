/*
 * The small Material 3 style toolkit that MainActivity builds its screen from, all in code: a
 * colour palette, dp helpers, background drawables, icon and action buttons, a drawn switch, the
 * switch rows of the settings blocks and a message dialog.
 */
package io.github.elteren.esimh4probe;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated. Each
 * builder takes a Context for dp conversion and a Palette for colours, and returns a view or
 * drawable that the caller still adds to a layout.
 */
final class M3Ui {
    /** Material 3's standard easing curve. */
    static final Interpolator M3_STANDARD_EASING = new PathInterpolator(0.2f, 0f, 0f, 1f);

    private M3Ui() {
    }

    /** The light colour scheme; each "on" colour is readable on its container. */
    static final class Palette {
        /**
         * Fixed ARGB values, each with full alpha in the top byte. The whole scheme is light,
         * which applyEdgeToEdge relies on when it asks for dark bar icons.
         */
        final int pageBg = 0xFFFEF7FF;
        final int cardBg = 0xFFFFFFFF;
        final int tileBg = 0xFFF3EDF7;
        final int surfaceHigh = 0xFFECE6F0;
        final int primary = 0xFF6750A4;
        final int primaryContainer = 0xFFEADDFF;
        final int onPrimaryContainer = 0xFF21005D;
        final int secondaryContainer = 0xFFE8DEF8;
        final int onSecondaryContainer = 0xFF1D192B;
        final int errorContainer = 0xFFF9DEDC;
        final int onErrorContainer = 0xFF410E0B;
        final int onSurface = 0xFF1D1B20;
        final int onSurfaceVariant = 0xFF49454F;
        final int inverseSurface = 0xFF322F35;
        final int inverseOnSurface = 0xFFF5EFF7;

        /**
         * Returns the same fixed light scheme on every call and never reads ctx, so the page does
         * not follow a dark system theme.
         */
        static Palette resolve(Context ctx) {
            return new Palette();
        }
    }

    /**
     * Converts using the display density of ctx, so 8 dp is 22 px on a density-2.75 screen. The
     * result stays unrounded for radii and stroke widths.
     */
    static float dpf(Context ctx, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics());
    }

    /**
     * Rounds to whole pixels for sizes and paddings. For example, 40 dp at density 2.75 is exactly
     * 110 px, while 18 dp is 49.5, which Math.round turns into 50.
     */
    static int dp(Context ctx, int dp) {
        return Math.round(dpf(ctx, dp));
    }

    /**
     * Replaces the alpha byte and keeps the RGB. Alpha must be 0 to 255 because it is shifted
     * straight into the top byte. The callers here pass 31, about 12 percent opacity, for ripple
     * colours.
     */
    static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * When used as a ripple mask only the shape counts, so the colour passed in does not matter
     * there.
     */
    static GradientDrawable oval(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    static GradientDrawable roundedRect(Context ctx, int color, float radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dpf(ctx, radiusDp));
        // A zero or negative strokeDp draws no outline; the filled and tonal buttons and the
        // dialog background rely on this.
        if (strokeDp > 0) d.setStroke(dp(ctx, strokeDp), strokeColor);
        return d;
    }

    /** Corner radii in dp, clockwise from the top left. */
    static RippleDrawable rippleSegmented(Context ctx, int bg, int rippleColor,
                                          float topLeft, float topRight, float bottomRight, float bottomLeft) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        float tl = dpf(ctx, topLeft), tr = dpf(ctx, topRight);
        float br = dpf(ctx, bottomRight), bl = dpf(ctx, bottomLeft);
        // setCornerRadii takes an x and a y radius per corner, in top-left, top-right,
        // bottom-right, bottom-left order, so each dp value is written twice.
        shape.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        // With no mask layer, the ripple is clipped to the rounded shape, so a press follows
        // whatever corners the caller chose.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), shape, null);
    }

    /** Lets the page draw behind the bars in its own colour; MainActivity pads for their insets. */
    static void applyEdgeToEdge(Activity activity, Palette p) {
        Window window = activity.getWindow();
        // Lets the decor view extend under the status and navigation bars; the colours set next
        // make the bars match the page.
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(p.pageBg);
        window.setNavigationBarColor(p.pageBg);
        // The controller can be null, and then the bars keep their default icon appearance.
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The first argument sets the bits and the second limits the change to them, so only
            // the two light-bar flags change. This gives dark icons that stay readable on the
            // light page colour.
            controller.setSystemBarsAppearance(light, light);
        }
    }

    static ImageView createIconButton(Context ctx, Palette p, int iconRes, String description, Runnable onClick) {
        ImageView button = new ImageView(ctx);
        // A 40 dp square with 8 dp padding on every side leaves the icon 24 dp.
        int size = dp(ctx, 40);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        int pad = dp(ctx, 8);
        button.setPadding(pad, pad, pad, pad);
        button.setImageResource(iconRes);
        button.setImageTintList(ColorStateList.valueOf(p.onSurfaceVariant));
        button.setContentDescription(description);
        // There is no content layer, so the button has no resting background. The white oval only
        // masks the ripple into a circle, drawn at 12 percent of onSurface.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(withAlpha(p.onSurface, 31)), null, oval(Color.WHITE)));
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    static TextView createSectionHeader(Context ctx, Palette p, String text) {
        TextView header = new TextView(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(ctx, 22);
        lp.bottomMargin = dp(ctx, 8);
        header.setLayoutParams(lp);
        header.setPadding(dp(ctx, 4), 0, dp(ctx, 4), 0);
        header.setText(text);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        header.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        header.setTextColor(p.primary);
        return header;
    }

    enum ButtonStyle { FILLED, TONAL, OUTLINED }

    static LinearLayout createActionButton(Context ctx, Palette p, ButtonStyle style, int iconRes,
                                           String label, int heightDp, Runnable onClick) {
        // In the OUTLINED branch bg stays unassigned; it is only read inside the other two
        // branches, which Java's definite-assignment check allows.
        int bg, fg;
        Drawable shape;
        if (style == ButtonStyle.FILLED) {
            bg = p.primary;
            fg = Color.WHITE;
            // A 999 dp radius exceeds half of any button height, and GradientDrawable caps a
            // rectangle's radius at half its shorter side, which yields the pill shape.
            shape = roundedRect(ctx, bg, 999f, 0, 0);
        } else if (style == ButtonStyle.TONAL) {
            bg = p.secondaryContainer;
            fg = p.onSecondaryContainer;
            shape = roundedRect(ctx, bg, 999f, 0, 0);
        } else {
            fg = p.primary;
            // Transparent fill with a 1 dp onSurfaceVariant outline; the icon and label use
            // primary.
            shape = roundedRect(ctx, Color.TRANSPARENT, 999f, 1, p.onSurfaceVariant);
        }
        LinearLayout button = new LinearLayout(ctx);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        // This is a minimum only, so a label in a larger font can make the button taller than
        // heightDp.
        button.setMinimumHeight(dp(ctx, heightDp));
        button.setPadding(dp(ctx, 16), 0, dp(ctx, 16), 0);
        // Ripple in the foreground colour at 12 percent, clipped to the shape because there is no
        // mask.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(withAlpha(fg, 31)), shape, null));

        ImageView icon = new ImageView(ctx);
        int iconPx = dp(ctx, 18);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(iconPx, iconPx);
        ilp.rightMargin = dp(ctx, 8);
        icon.setLayoutParams(ilp);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(fg));
        // The icon and the label are the only two children, so the label's parent is the clickable
        // button itself.
        button.addView(icon);

        TextView text = new TextView(ctx);
        text.setText(label);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setTextColor(fg);
        // Keeps the label on one line, so a long label is cut off instead of wrapping and growing
        // the pill.
        text.setSingleLine(true);
        button.addView(text);

        // performClick calls this listener even on a disabled view, so this check keeps a button
        // disabled by setButtonEnabled from running onClick.
        button.setOnClickListener(v -> {
            if (v.isEnabled()) onClick.run();
        });
        return button;
    }

    static void setButtonEnabled(LinearLayout button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons fade to 38 percent opacity, the same value M3Switch.setEnabled uses.
        button.setAlpha(enabled ? 1f : 0.38f);
    }

    /** A drawn on/off switch; a tap toggles it and every change of state reaches the listener. */
    static final class M3Switch extends View {
        interface OnCheckedChangeListener {
            void onCheckedChanged(M3Switch view, boolean isChecked);
        }

        private final Palette palette;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private OnCheckedChangeListener listener;
        /**
         * The target state; position trails it while an animation runs.
         */
        private boolean checked;
        /** Thumb position, 0 at off and 1 at on. */
        private float position;
        /**
         * The running animation, if any. It is kept so that the next setChecked can cancel it.
         */
        private ValueAnimator anim;

        M3Switch(Context ctx, Palette palette) {
            super(ctx);
            this.palette = palette;
            // Default size is 52 by 32 dp. onDraw derives its sizes from the view's actual width
            // and height.
            setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, 52), dp(ctx, 32)));
            setClickable(true);
            // Taps go through performUserToggle, which ignores them while the switch is disabled.
            setOnClickListener(v -> performUserToggle());
        }

        void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
            this.listener = listener;
        }

        boolean isChecked() {
            return checked;
        }

        void setChecked(boolean checked, boolean animate) {
            // A call with the current state does nothing and does not reach the listener, so
            // repeating a value has no effect.
            if (this.checked == checked) return;
            this.checked = checked;
            float target = checked ? 1f : 0f;
            // Cancelling first stops a half-finished animation from overwriting position
            // afterwards. The new animation starts from wherever the thumb is, so a quick second
            // tap reverses it from mid-track.
            if (anim != null) anim.cancel();
            // A detached view is not drawn, so there the thumb jumps straight to the end position.
            if (animate && isAttachedToWindow()) {
                anim = ValueAnimator.ofFloat(position, target);
                // The animation runs 180 ms along the standard easing curve.
                anim.setDuration(180);
                anim.setInterpolator(M3_STANDARD_EASING);
                anim.addUpdateListener(a -> {
                    position = (float) a.getAnimatedValue();
                    invalidate();
                });
                anim.start();
            } else {
                position = target;
                invalidate();
            }
            // The listener is called synchronously, for programmatic and animated changes alike,
            // before any animation ends. It learns the new state from the argument, not from
            // position.
            if (listener != null) listener.onCheckedChanged(this, checked);
        }

        void performUserToggle() {
            // A disabled switch ignores taps, but setChecked can still change it from code.
            if (isEnabled()) setChecked(!checked, true);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.38f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The track is a pill whose corner radius is half the height: 16 dp for the default 32
            // dp.
            float r = h / 2f;
            rect.set(0, 0, w, h);
            paint.setStyle(Paint.Style.FILL);
            // Colours switch as soon as checked changes; only the thumb's size and place animate.
            paint.setColor(checked ? palette.primary : palette.surfaceHigh);
            canvas.drawRoundRect(rect, r, r, paint);
            if (!checked) {
                float stroke = dpf(getContext(), 2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(palette.onSurfaceVariant);
                // A stroke is drawn centred on the rect's edge, so insetting by half the stroke
                // keeps the whole outline inside the view. The rect is set afresh at the start of
                // each draw, so the inset does not build up.
                rect.inset(stroke / 2, stroke / 2);
                canvas.drawRoundRect(rect, r, r, paint);
                // Switches back to fill for the thumb.
                paint.setStyle(Paint.Style.FILL);
            }
            // The thumb radius grows from half of r when off to three quarters of r when on. With
            // r = 16 dp, that is 8 dp to 12 dp.
            float thumbR = r * (0.5f + 0.25f * position);
            // The centre moves from r to w minus r. On a 52 by 32 dp switch it goes from 16 dp to
            // 36 dp, so the thumb sits centred in a round end of the track at both extremes.
            float cx = r + (w - 2 * r) * position;
            paint.setColor(checked ? Color.WHITE : palette.onSurfaceVariant);
            canvas.drawCircle(cx, r, thumbR, paint);
        }
    }

    /** An icon, a title over a subtitle, and a switch on a card of one settings block. */
    static final class SwitchRow {
        /**
         * The whole row: both the ripple surface and the parent of the icon, the texts and the
         * switch.
         */
        final LinearLayout card;
        /**
         * Exposed so that callers can attach a listener and read or set the state.
         */
        final M3Switch toggle;
        private final Palette palette;
        private final ImageView icon;
        private final TextView title;
        private final TextView subtitle;

        SwitchRow(Context ctx, Palette p, int iconRes, String titleText, String subtitleText,
                  float topRadiusDp, float bottomRadiusDp, int bottomGapDp) {
            palette = p;
            card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = dp(ctx, bottomGapDp);
            card.setLayoutParams(lp);
            int pad = dp(ctx, 16);
            card.setPadding(pad, pad, pad, pad);
            // The top corners share one radius and the bottom corners another, so rows stacked
            // with small gaps can round only the block's outer corners.
            card.setBackground(rippleSegmented(ctx, p.cardBg, withAlpha(p.onSurface, 31),
                    topRadiusDp, topRadiusDp, bottomRadiusDp, bottomRadiusDp));

            icon = new ImageView(ctx);
            int iconPx = dp(ctx, 24);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(iconPx, iconPx);
            ilp.rightMargin = dp(ctx, 16);
            icon.setLayoutParams(ilp);
            icon.setImageResource(iconRes);
            card.addView(icon);

            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 takes all the space left between icon and switch, so a long
            // title wraps instead of pushing the switch out of the row.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
            tlp.rightMargin = dp(ctx, 12);
            texts.setLayoutParams(tlp);
            title = new TextView(ctx);
            title.setText(titleText);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTextColor(p.onSurface);
            texts.addView(title);
            subtitle = new TextView(ctx);
            subtitle.setText(subtitleText);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            subtitle.setTextColor(p.onSurfaceVariant);
            texts.addView(subtitle);
            card.addView(texts);

            toggle = new M3Switch(ctx, p);
            card.addView(toggle);
            // Starts with the off tint, matching the switch, which starts unchecked.
            refreshIconTint(false);
        }

        void refreshIconTint(boolean checked) {
            icon.setImageTintList(ColorStateList.valueOf(
                    checked ? palette.primary : palette.onSurfaceVariant));
        }

        /**
         * Sets state without animation. setChecked still calls the toggle's listener whenever the
         * value differs, so a listener attached earlier also runs for these refreshes.
         */
        void setRowState(boolean checked, boolean enabled, String subtitleText) {
            toggle.setChecked(checked, false);
            toggle.setEnabled(enabled);
            // The title dims to 60 percent while the switch itself dims to 38.
            title.setAlpha(enabled ? 1f : 0.6f);
            subtitle.setText(subtitleText);
            // The tint follows the argument directly, so it stays right even when setChecked
            // returned early.
            refreshIconTint(checked);
        }
    }

    /**
     * Builds and shows the dialog at once; the caller gets no handle to it.
     */
    static void showM3Dialog(Activity activity, Palette p, String title, String message, boolean monospace,
                             String positiveText, Runnable onPositive, String negativeText) {
        TextView body = new TextView(activity);
        int pad = dp(activity, 24);
        body.setPadding(pad, dp(activity, 8), pad, dp(activity, 8));
        body.setText(message);
        body.setTextColor(p.onSurfaceVariant);
        // Monospace text is set smaller, 12 sp instead of 14, so wider lines fit.
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, monospace ? 12 : 14);
        if (monospace) body.setTypeface(Typeface.MONOSPACE);
        // The ScrollView lets a long message scroll inside the dialog instead of growing it past
        // the screen.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);

        // The negative button is always added, and its null listener only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton(negativeText, null);
        // A null positiveText gives a one-button dialog. A null onPositive still lets the positive
        // button dismiss it.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (d, which) -> {
                if (onPositive != null) onPositive.run();
            });
        }
        AlertDialog dialog = builder.create();
        // The window exists once create() returns, so its background can be replaced before show()
        // with a 28 dp rounded surfaceHigh card.
        dialog.getWindow().setBackgroundDrawable(roundedRect(activity, p.surfaceHigh, 28f, 0, 0));
        dialog.show();
    }
}
