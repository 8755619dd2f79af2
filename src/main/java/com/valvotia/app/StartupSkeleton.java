/*
 * Lays a full-size overlay over a parent frame that draws a shimmering placeholder page while real
 * content loads, and hides that content from accessibility meanwhile. show() builds the overlay
 * once; if it is still attached eight seconds later a timed callback changes the status text,
 * reveals Reload and Quran player buttons wired to retry and listen, and freezes the shimmer.
 * dismiss() removes it, restores accessibility and runs onDismiss, while destroy() only tears
 * down. The handler posts on the main looper.
 */
package com.valvotia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StartupSkeleton {
  private final Activity activity;
  private final FrameLayout parent;
  /**
   * Not final, so setContent can swap which view is hidden and later restored.
   */
  private View content;
  private final Runnable retry;
  private final Runnable listen;
  private final Runnable onDismiss;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Non-null exactly while the overlay is attached; isShowing and the timeout both key off it.
   */
  private FrameLayout overlay;
  private Bones bones;
  private TextView status;
  private LinearLayout actions;

  StartupSkeleton(Activity activity, FrameLayout parent, View content, Runnable retry,
                  Runnable listen, Runnable onDismiss) {
    this.activity = activity;
    this.parent = parent;
    this.content = content;
    this.retry = retry;
    this.listen = listen;
    this.onDismiss = onDismiss;
  }

  boolean isShowing() { return overlay != null; }

  /**
   * A view supplied while the overlay is up is hidden from accessibility at once, as show did for
   * the earlier content.
   */
  void setContent(View view) {
    content = view;
    if (isShowing()) view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
  }

  /**
   * Converts dp to pixels rounding to nearest: 22 dp at density 2.75 is 60.5, plus 0.5 truncates
   * to 61.
   */
  private int px(int value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  void show() {
    // Repeated calls never stack overlays or timeouts.
    if (isShowing()) return;
    overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(Color.rgb(8, 12, 14));
    // Being clickable, the overlay consumes touches so taps never reach the page below.
    overlay.setClickable(true);

    bones = new Bones(activity);
    bones.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    overlay.addView(bones, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    final LinearLayout notice = new LinearLayout(activity);
    notice.setOrientation(LinearLayout.VERTICAL);
    notice.setPadding(px(22), px(16), px(22), px(24));
    notice.setBackgroundColor(Color.rgb(8, 12, 14));
    status = new TextView(activity);
    status.setText("Loading your page…");
    status.setTextColor(NativeUi.MUTED);
    status.setTextSize(13);
    status.setGravity(Gravity.CENTER);
    // A polite live region lets screen readers announce the later timeout message.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    notice.addView(status);

    actions = new LinearLayout(activity);
    actions.setPadding(0, px(14), 0, 0);
    actions.setGravity(Gravity.CENTER);
    // Hidden until the timeout; zero width with weight 1 gives each button half the row.
    actions.setVisibility(View.GONE);
    actions.addView(button("Reload", retry), new LinearLayout.LayoutParams(0, px(48), 1));
    final LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, px(48), 1);
    second.leftMargin = px(10);
    actions.addView(button("Quran player", listen), second);
    notice.addView(actions);

    overlay.addView(notice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    if (content != null) content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    parent.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // If the page still hasn't loaded after 8 seconds, offer reload and the
    // Quran player and stop the shimmer.
    handler.postDelayed(() -> {
      // Skips the update if the overlay was already removed.
      if (overlay == null) return;
      status.setText("Still connecting. Retry or listen to Quran while you wait.");
      actions.setVisibility(View.VISIBLE);
      // Clearing animate ends the redraw loop in onDraw after one static frame.
      bones.animate = false;
      bones.invalidate();
    }, 8_000);
  }

  private Button button(String label, Runnable action) {
    final Button result = new Button(activity);
    result.setText(label);
    result.setTextSize(12);
    result.setAllCaps(false);
    result.setTextColor(Color.rgb(8, 37, 29));
    final GradientDrawable background = new GradientDrawable();
    background.setColor(NativeUi.TEAL);
    background.setCornerRadius(px(12));
    result.setBackground(background);
    result.setOnClickListener(view -> action.run());
    return result;
  }

  void dismiss() {
    if (overlay == null) return;
    // Removing pending posts first keeps the timeout from touching detached views.
    handler.removeCallbacksAndMessages(null);
    parent.removeView(overlay);
    overlay = null;
    if (content != null) content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    onDismiss.run();
  }

  /**
   * Unlike dismiss, leaves the content's accessibility setting alone and never runs onDismiss.
   */
  void destroy() {
    handler.removeCallbacksAndMessages(null);
    if (overlay != null) {
      parent.removeView(overlay);
      overlay = null;
    }
  }

  /**
   * Placeholder outline in dp coordinates scaled by density, redrawn every frame while shimmering.
   */
  private static final class Bones extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Starts false when the system disables animators, giving those users a static outline.
     */
    boolean animate = ValueAnimator.areAnimatorsEnabled();

    Bones(Activity activity) { super(activity); }

    private void rect(Canvas canvas, float x, float y, float width, float height, float radius) {
      canvas.drawRoundRect(x * density, y * density, (x + width) * density,
          (y + height) * density, radius * density, radius * density, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Usable width in dp after a 22 dp margin each side; under 100 dp nothing is drawn.
      float width = (getWidth() / density) - 44f;
      if (width < 100f) return;
      // The phase repeats every 1500 ms: at 750 ms progress is 0.5 and the highlight centre sits
      // halfway from -300 to the view width in pixels.
      final long now = SystemClock.uptimeMillis() % 1500;
      final float progress = now / 1500f;
      if (animate) {
        final float center = -300f + progress * (getWidth() + 300f);
        paint.setShader(new LinearGradient(
            center - 180f, 0f, center + 180f, 0f,
            new int[] {0xff142124, 0xff203438, 0xff142124}, null, Shader.TileMode.CLAMP));
      } else {
        paint.setShader(null);
      }
      // When a shader is set the gradient supplies the colour; without one this flat colour is
      // used.
      paint.setColor(0xff142124);
      rect(canvas, 22, 23, width * .34f, 9, 5);
      rect(canvas, 22, 48, width * .74f, 27, 8);
      rect(canvas, 22, 89, width * .55f, 11, 5);
      rect(canvas, 22, 126, width, 152, 22);
      // Two tiles share the width minus a 12 dp gap; the second starts 12 dp after the first ends.
      final float twoColumns = (width - 12f) / 2f;
      rect(canvas, 22, 294, twoColumns, 80, 16);
      rect(canvas, 34 + twoColumns, 294, twoColumns, 80, 16);
      for (int row = 0; row < 4; row += 1) {
        final float y = 398 + row * 69;
        rect(canvas, 22, y, 42, 42, 12);
        rect(canvas, 78, y + 4, width * .62f, 11, 5);
        rect(canvas, 78, y + 24, width * .43f, 9, 5);
      }
      // The next frame is requested only while animating and shown, so a hidden or frozen view
      // stops redrawing.
      if (animate && isShown()) postInvalidateOnAnimation();
    }
  }
}
