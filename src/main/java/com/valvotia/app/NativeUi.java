/*
 * Builds a bottom-anchored dialog that lists app options as tappable rows, each with a vector
 * icon, a title and a description, all drawn in code. options() assembles a vertical panel with a
 * drag handle, a header with a close button and one row per Option. It wraps the panel in a
 * height-capped ScrollView and shows it in a dimmed Dialog pinned to the bottom of the screen.
 * Rows and the close button share ripple backgrounds from touch(), which layers over rounded
 * surface() shapes. Every size passes through dp(), so layout scales with screen density.
 */
package com.valvotia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class NativeUi {
    /**
     * Palette shared by the panel, the row text and the icon strokes.
     */
    static final int BG = Color.rgb(16, 25, 28);
    static final int TEXT = Color.rgb(244, 243, 237);
    static final int MUTED = Color.rgb(161, 176, 179);
    static final int TEAL = Color.rgb(72, 214, 184);

    /**
     * Converts density-independent units to pixels, rounding to nearest by adding 0.5 before
     * truncating. For example, 18 dp at density 2.625 gives 47.25 + 0.5 = 47.75, which becomes 47
     * px.
     */
    private static int dp(Context c, int value) {
        return (int) (value * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The radius is given in dp and converted here, so callers always pass dp values.
     */
    private static GradientDrawable surface(int color, int radius, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radius));
        return g;
    }

    /**
     * The mask is an opaque shape with the same radius, so the ripple stays inside the rounded
     * corners even when the fill is fully transparent, as for the close button and non-first rows.
     */
    private static RippleDrawable touch(Context c, int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x2248d6b8), surface(color, radius, c), surface(Color.WHITE, radius, c));
    }

    /**
     * Immutable data for one row; icon is a key matched by Icon.onDraw, and action runs after the
     * dialog is dismissed.
     */
    static final class Option {
        final String icon;
        final String title;
        final String description;
        final Runnable action;

        Option(String icon, String title, String description, Runnable action) {
            this.icon = icon;
            this.title = title;
            this.description = description;
            this.action = action;
        }
    }

    /**
     * Every call creates and shows a new Dialog, and nothing tracks earlier ones. An empty list
     * still shows the handle, title and close button.
     */
    static void options(Activity a, List<Option> options) {
        Dialog d = new Dialog(a);
        // The title feature must be removed before setContentView; otherwise the platform title
        // row would sit above the custom header.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(a, 18), dp(a, 12), dp(a, 18), dp(a, 22));
        panel.setBackground(surface(BG, 28, a));
        // Decorative bar only; it has no touch handling attached.
        View handle = new View(a);
        handle.setBackground(surface(0xff405357, 3, a));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(a, 32), dp(a, 4));
        hp.gravity = Gravity.CENTER;
        hp.bottomMargin = dp(a, 16);
        panel.addView(handle, hp);
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(a);
        title.setText("App options");
        title.setTextColor(TEXT);
        title.setTextSize(24);
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take all the width left after the fixed 48 dp
        // close button.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, dp(a, 52), 1);
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, tp);
        Icon close = new Icon(a, "close");
        close.setContentDescription("Close app options");
        close.setBackground(touch(a, Color.TRANSPARENT, 24));
        // Closing only dismisses the dialog; no option action runs.
        close.setOnClickListener(v -> d.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)));
        panel.addView(header);
        for (int index = 0; index < options.size(); index++) {
            Option option = options.get(index);
            // Only index 0 gets the highlighted fill, larger margin and taller minimum height, so
            // list order decides which option stands out.
            boolean recommended = index == 0;
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(a, 10), dp(a, 8), dp(a, 10), dp(a, 8));
            row.setBackground(touch(a, recommended ? 0xff17342e : Color.TRANSPARENT, 16));
            row.setFocusable(true);
            row.setClickable(true);
            // The row is a single accessibility node announced as title, a period, then
            // description. The icon and text children are excluded below so a screen reader reads
            // the row once rather than each child separately.
            row.setContentDescription(option.title + ". " + option.description);
            row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            Icon icon = new Icon(a, option.icon);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(dp(a, 40), dp(a, 40)));
            LinearLayout text = new LinearLayout(a);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(a, 10), 0, 0, 0);
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            TextView name = new TextView(a);
            name.setText(option.title);
            name.setTextSize(14);
            name.setTextColor(TEXT);
            name.setTypeface(null, Typeface.BOLD);
            text.addView(name);
            TextView description = new TextView(a);
            description.setText(option.description);
            description.setTextSize(11);
            description.setTextColor(MUTED);
            description.setPadding(0, dp(a, 4), 0, 0);
            text.addView(description);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Dismissing first means the dialog is already gone when the action runs, so anything
            // the action opens is not covered by this sheet.
            row.setOnClickListener(v -> {
                d.dismiss();
                option.action.run();
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Recommended row: 10 dp top margin and 76 dp minimum height; other rows get 4 dp and
            // 64 dp.
            rp.topMargin = dp(a, recommended ? 10 : 4);
            row.setMinimumHeight(dp(a, recommended ? 76 : 64));
            panel.addView(row, rp);
        }
        // Ignores the incoming height spec and caps height at 86% of the display with AT_MOST, so
        // short lists wrap their content and long ones scroll. On a 2400 px tall display the cap
        // is 2064 px.
        ScrollView scroller = new ScrollView(a) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.86);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        scroller.addView(panel);
        // Adds the bottom system-bar inset to the panel's 22 dp bottom padding so the last row
        // clears the navigation bar. The other three padding values repeat the ones set earlier
        // and must be kept in step with them. API 30+ uses the typed insets API, older versions
        // the legacy getter. The insets are returned unconsumed.
        scroller.setOnApplyWindowInsetsListener((v, insets) -> {
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
            } else bottom = insets.getSystemWindowInsetBottom();
            panel.setPadding(dp(a, 18), dp(a, 12), dp(a, 18), dp(a, 22) + bottom);
            return insets;
        });
        d.setContentView(scroller);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the panel's rounded corners show instead of the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.65f);
            w.setGravity(Gravity.BOTTOM);
        }
        d.show();
        // The full-width, wrap-height layout is applied after show(), so the sheet spans the
        // screen width at the bottom.
        if (w != null) w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Draws a stroked outline glyph chosen by exact, case-sensitive name; unknown names fall to
     * the default case, a circle with a short line and a dot. It has no intrinsic size, so callers
     * must give it fixed LayoutParams.
     */
    private static final class Icon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String name;

        Icon(Context c, String name) {
            super(c);
            this.name = name;
            p.setColor(TEAL);
            p.setStyle(Paint.Style.STROKE);
            // Stroke width is in 24-unit grid units and scales with the canvas transform in
            // onDraw.
            p.setStrokeWidth(1.6f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            // save/restore bracket the translate and scale so the transform does not carry over to
            // later drawing on the same canvas.
            c.save();
            // The glyph fills 52% of the smaller side, centred, and the coordinates below use a
            // 24×24 grid. An 80 px square view gives size 41.6, an offset of 19.2 px on each axis
            // and a scale of about 1.733, so the 1.6 stroke draws about 2.8 px wide.
            float size = Math.min(getWidth(), getHeight()) * 0.52f;
            c.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            float scale = size / 24f;
            c.scale(scale, scale);
            // A fresh Path is built on every draw; only some cases use it.
            Path path = new Path();
            switch (name) {
                case "bell":
                    path.moveTo(5, 16);
                    path.lineTo(7, 13);
                    path.lineTo(7, 9);
                    path.cubicTo(7, 2, 17, 2, 17, 9);
                    path.lineTo(17, 13);
                    path.lineTo(19, 16);
                    path.close();
                    c.drawPath(path, p);
                    c.drawArc(10, 17, 14, 21, 0, 180, false, p);
                    break;
                case "download":
                    c.drawLine(12, 3, 12, 15, p);
                    c.drawLine(7, 10, 12, 15, p);
                    c.drawLine(12, 15, 17, 10, p);
                    path.moveTo(4, 17); path.lineTo(4, 21); path.lineTo(20, 21); path.lineTo(20, 17);
                    c.drawPath(path, p);
                    break;
                case "contacts":
                    c.drawCircle(10, 8, 4, p);
                    c.drawArc(3, 13, 18, 25, 180, 180, false, p);
                    c.drawLine(19, 5, 22, 5, p);
                    c.drawLine(19, 9, 22, 9, p);
                    break;
                case "shield":
                    path.moveTo(12, 3); path.lineTo(20, 6); path.lineTo(19, 14);
                    path.cubicTo(18, 18, 15, 20, 12, 22); path.cubicTo(9, 20, 6, 18, 5, 14);
                    path.lineTo(4, 6); path.close(); c.drawPath(path, p);
                    c.drawLine(8, 12, 11, 15, p); c.drawLine(11, 15, 16, 9, p);
                    break;
                case "headphones":
                    path.moveTo(4, 13); path.lineTo(4, 10); path.cubicTo(4, -1, 20, -1, 20, 10); path.lineTo(20, 13);
                    c.drawPath(path, p);
                    c.drawRoundRect(3, 11, 7, 20, 2, 2, p);
                    c.drawRoundRect(17, 11, 21, 20, 2, 2, p);
                    break;
                case "globe":
                    c.drawCircle(12, 12, 9, p); c.drawOval(8, 3, 16, 21, p); c.drawLine(3, 12, 21, 12, p);
                    break;
                case "plus":
                    c.drawCircle(10, 8, 4, p); c.drawArc(3, 13, 18, 25, 180, 180, false, p);
                    c.drawLine(20, 11, 20, 17, p); c.drawLine(17, 14, 23, 14, p);
                    break;
                case "mic":
                    c.drawRoundRect(9, 3, 15, 14, 3, 3, p);
                    c.drawArc(6, 7, 18, 18, 0, 180, false, p);
                    c.drawLine(12, 18, 12, 22, p); c.drawLine(8, 22, 16, 22, p);
                    break;
                case "share":
                    c.drawCircle(5, 12, 2.5f, p); c.drawCircle(18, 5, 2.5f, p); c.drawCircle(18, 19, 2.5f, p);
                    c.drawLine(7.5f, 10.5f, 15.5f, 6.5f, p); c.drawLine(7.5f, 13.5f, 15.5f, 17.5f, p);
                    break;
                case "refresh":
                    c.drawArc(4, 4, 20, 20, 40, 280, false, p);
                    c.drawLine(20, 3, 20, 8, p); c.drawLine(15, 8, 20, 8, p);
                    break;
                case "close":
                    c.drawLine(6, 6, 18, 18, p); c.drawLine(6, 18, 18, 6, p);
                    break;
                default:
                    c.drawCircle(12, 12, 9, p); c.drawLine(12, 11, 12, 17, p); c.drawPoint(12, 7, p);
                    break;
            }
            c.restore();
        }
    }
}
