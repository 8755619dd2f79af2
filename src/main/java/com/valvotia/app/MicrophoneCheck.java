/*
 * Runs a short on-device microphone test in a dialog and reports through the callback whether the
 * caller should go on recording. show() builds the dialog and arms a 90-second auto-cancel. The
 * positive button calls start(), which records three seconds on a single worker thread, feeds each
 * chunk to MicrophoneLevels, and posts meter updates and the verdict back to the main thread. The
 * volatile running and closed flags are shared by both threads, so stop() and finish() can end the
 * read loop early. finish() is the single exit and delivers a result only once.
 */
package com.valvotia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class MicrophoneCheck {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final boolean beforeRecording;
    private final Consumer<Boolean> completed;
    /**
     * Set and released by the worker but read by stop() on the main thread, hence volatile; null
     * whenever no recorder is open.
     */
    private volatile AudioRecord recorder;
    private AlertDialog dialog;
    private ProgressBar meter;
    private TextView heading;
    private TextView detail;
    /**
     * True from start() until the worker's finally block; clearing it from the main thread makes
     * the read loop end after its current read.
     */
    private volatile boolean running;
    /**
     * Set by finish() and never cleared; every worker step and every posted UI update checks it,
     * so nothing touches the dialog after teardown.
     */
    private volatile boolean closed;
    /**
     * Main-thread only: true after a run ends without error, which turns the positive button into
     * the final confirmation.
     */
    private boolean resultReady;
    /**
     * Makes finish() run once, whether it is reached from Cancel, dismissal, the timeout or
     * cancel().
     */
    private boolean delivered;

    MicrophoneCheck(Activity activity, boolean beforeRecording, Consumer<Boolean> completed) {
        this.activity = activity;
        this.beforeRecording = beforeRecording;
        this.completed = completed;
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, dp(24) gives 24*2+0.5 = 48.5, truncated to 48.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    void show() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(12), dp(24), dp(10));
        heading = new TextView(activity);
        heading.setText("Check that your phone can hear you");
        heading.setTextSize(18);
        heading.setTextColor(NativeUi.TEXT);
        content.addView(heading);
        detail = new TextView(activity);
        detail.setText("Pause other audio. Tap Start check, then speak normally for three seconds.");
        detail.setTextSize(14);
        detail.setTextColor(NativeUi.MUTED);
        detail.setPadding(0, dp(12), 0, dp(20));
        content.addView(detail);
        meter = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        meter.setMax(100);
        content.addView(meter, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
        TextView privacy = new TextView(activity);
        privacy.setText("This check stays on your phone. No audio is saved or uploaded.");
        privacy.setTextSize(12);
        privacy.setTextColor(NativeUi.MUTED);
        privacy.setPadding(0, dp(16), 0, dp(12));
        content.addView(privacy);
        CheckBox showBeforeRecording = new CheckBox(activity);
        showBeforeRecording.setText("Check before recording");
        showBeforeRecording.setTextColor(NativeUi.TEXT);
        // The checkbox reads and immediately saves the mic_check_before_recording preference,
        // showing checked when it is unset.
        showBeforeRecording.setChecked(activity.getSharedPreferences("app", Activity.MODE_PRIVATE)
                .getBoolean("mic_check_before_recording", true));
        showBeforeRecording.setOnCheckedChangeListener((view, enabled) ->
                activity.getSharedPreferences("app", Activity.MODE_PRIVATE)
                        .edit().putBoolean("mic_check_before_recording", enabled).apply());
        content.addView(showBeforeRecording);
        // Positive and neutral get null listeners because AlertDialog would dismiss on click;
        // their real listeners are attached after show(), once getButton returns the buttons.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Microphone check")
                .setView(content)
                .setPositiveButton("Start check", null)
                .setNegativeButton("Cancel", (current, which) -> finish(false))
                .setNeutralButton("Try again", null)
                .create();
        // Back press or any other dismissal stops recording and reports false unless finish()
        // already delivered, in which case only stop() runs.
        dialog.setOnDismissListener(current -> {
            stop();
            if (!delivered) finish(false);
        });
        dialog.show();
        // The same button first starts a check and, once resultReady is set, delivers true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (resultReady) finish(true);
            else start();
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> start());
        // Reports false after 90 seconds if nothing finished first; finish() removes this along
        // with every other pending post.
        main.postDelayed(() -> finish(false), 90_000);
    }

    private void start() {
        // Ignores taps during a run or after teardown, so two recordings never overlap.
        if (closed || running) return;
        resultReady = false;
        running = true;
        heading.setText("Speak normally…");
        detail.setText("Listening for sound. You have three seconds.");
        meter.setProgress(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        worker.execute(() -> {
            MicrophoneLevels levels = new MicrophoneLevels();
            boolean interrupted = false;
            String failure = null;
            try {
                // Checked again on the worker because finish() may run between execute() and this
                // task starting.
                if (closed || !running) return;
                int sampleRate = 16_000;
                int minimum = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a non-positive error code for an unsupported format,
                // and that ends in the generic failure message.
                if (minimum <= 0) throw new IllegalStateException("No compatible microphone format.");
                // The buffer is at least 8000 bytes (4000 samples, a quarter-second at 16 kHz),
                // even if the device minimum is smaller.
                recorder = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build())
                        .setBufferSizeInBytes(Math.max(minimum, 8000))
                        .build();
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("The microphone could not initialize.");
                }
                // Checked after the possibly slow setup, so a cancel during setup never starts
                // capture; finally still releases the recorder.
                if (closed || !running) return;
                recorder.startRecording();
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("The microphone did not start.");
                }
                // 1600 samples is a tenth of a second per read, so a full run makes about 30
                // reads, of which MicrophoneLevels needs 3 loud ones.
                short[] buffer = new short[sampleRate / 10];
                long deadline = SystemClock.elapsedRealtime() + 3_000;
                while (running && !closed && SystemClock.elapsedRealtime() < deadline) {
                    int read = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                    // A blocking read can return zero or an error after stop() from the main
                    // thread; that counts as failure only if no stop was requested.
                    if (read <= 0) {
                        if (running && !closed) throw new IllegalStateException("Android could not read microphone input.");
                        break;
                    }
                    int value = levels.add(buffer, read);
                    main.post(() -> {
                        if (!closed && running) meter.setProgress(value);
                    });
                }
                // Zeroes the captured samples before the buffer is dropped.
                Arrays.fill(buffer, (short) 0);
                // An interrupted run posts no verdict.
                interrupted = !running || closed;
            } catch (Exception error) {
                failure = "Android could not open the microphone. Turn on the phone's Microphone access switch, close other recording/calling apps, and try again.";
            } finally {
                // Takes and clears the shared field, then stops and releases whatever recorder was
                // built, on success, failure and early return alike.
                AudioRecord current = recorder;
                recorder = null;
                if (current != null) {
                    try { current.stop(); } catch (Exception ignored) {}
                    current.release();
                }
                // Cleared last, so start() cannot begin a new run while this recorder is still
                // being released.
                running = false;
            }
            boolean wasInterrupted = interrupted;
            String finalFailure = failure;
            main.post(() -> {
                if (closed || wasInterrupted) return;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                if (finalFailure != null) {
                    heading.setText("Microphone unavailable");
                    detail.setText(finalFailure);
                    // resultReady stays false, so both visible buttons restart the check.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Try again");
                    resultReady = false;
                    return;
                }
                // Clipping only changes the advice; the verdict depends on heardSound() alone.
                resultReady = true;
                heading.setText(levels.heardSound() ? "Sound detected" : "Your microphone was very quiet");
                detail.setText(levels.heardSound()
                        ? (levels.clipped()
                            ? "Your phone heard sound, but it was loud. Move a little farther away before recording."
                            : "Your phone is picking up sound. You can continue.")
                        : "Try speaking closer, check your headset and the phone's Microphone access switch. You can retry or continue anyway.");
                // Whatever the label says, pressing it delivers true, even when no sound was
                // heard.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(
                    beforeRecording ? (levels.heardSound() ? "Continue recording" : "Continue anyway") : "Done");
            });
        });
    }

    /**
     * Only stops capture, which unblocks the read loop; release is left to the worker's finally
     * block.
     */
    private void stop() {
        running = false;
        AudioRecord current = recorder;
        if (current != null) {
            try { current.stop(); } catch (Exception ignored) {}
        }
    }

    void cancel() {
        finish(false);
    }

    /**
     * closed is set before the pending posts are removed and the worker is interrupted, so a task
     * still running skips UI work; the dismiss listener this triggers finds delivered already
     * true.
     */
    private void finish(boolean continueRecording) {
        if (delivered) return;
        delivered = true;
        closed = true;
        main.removeCallbacksAndMessages(null);
        stop();
        worker.shutdownNow();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        completed.accept(continueRecording);
    }
}
