/*
 * Small view helpers shared by the alarm screens. screen() sets a scrolling, vertical page in
 * NativeUi's palette as the content view and returns its body; text() and button() append to that
 * body; open() starts a system settings screen and tells the user when the phone has none.
 */
package com.valvotia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class AlarmUi {
    private AlarmUi() { }

    static int dp(Context c, int value) {
        return (int) (value * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    static LinearLayout screen(Activity a) {
        ScrollView scroller = new ScrollView(a);
        scroller.setBackgroundColor(NativeUi.BG);
        scroller.setFillViewport(true);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(a, 24), dp(a, 32), dp(a, 24), dp(a, 32));
        scroller.addView(body);
        a.setContentView(scroller);
        return body;
    }

    /**
     * Bold lines use the main text colour, the others the muted one; both stay readable on BG.
     */
    static TextView text(Activity a, LinearLayout body, String value, int sp, boolean bold) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(bold ? NativeUi.TEXT : NativeUi.MUTED);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(a, 6), 0, dp(a, 6));
        body.addView(view);
        return view;
    }

    /**
     * Primary buttons are teal with dark text; plain ones are a dark surface with light text.
     */
    static Button button(Activity a, LinearLayout body, String label, boolean primary, Runnable action) {
        Button button = new Button(a);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(primary ? 0xff08251d : NativeUi.TEXT);
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? NativeUi.TEAL : 0xff17342e);
        background.setCornerRadius(dp(a, 14));
        button.setBackground(background);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 52));
        params.topMargin = dp(a, 12);
        body.addView(button, params);
        return button;
    }

    static void open(Activity a, Intent intent) {
        try {
            a.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(a, "This phone has no screen for that setting. Open Android Settings > Apps > Tilawah IQ.", Toast.LENGTH_LONG).show();
        }
    }
}
