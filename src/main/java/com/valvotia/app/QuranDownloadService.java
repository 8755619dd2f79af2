/*
 * Runs the Media3 foreground download service for saved recitations, using the shared download
 * manager from OfflineAudio. While work runs it shows one ongoing notification that opens the
 * player's downloads view. The notification text reflects whether files are being removed, waiting
 * on unmet network requirements, or queued.
 */
package com.valvotia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

public final class QuranDownloadService extends DownloadService {
    private static final String CHANNEL = "tilawah_downloads";

    public QuranDownloadService() {
        // Foreground notification id 3001, refreshed every 1000 ms, on the downloads channel. A
        // description resource of 0 means the channel gets no description.
        super(3001, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL, R.string.download_channel, 0);
    }

    @Override protected DownloadManager getDownloadManager() { return OfflineAudio.get(this).manager; }

    /**
     * Job id 3002 lets the platform job scheduler restart the service once download requirements
     * are met again, even after the process has stopped.
     */
    @Override protected Scheduler getScheduler() { return new PlatformScheduler(this, 3002); }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // FLAG_UPDATE_CURRENT refreshes the openDownloads extra on the existing request-code-3003
        // intent. FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent action = PendingIntent.getActivity(this, 3003,
                new Intent(this, QuranPlayerActivity.class).putExtra("openDownloads", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean removing = false;
        // A single removing download is enough to switch the whole notification text.
        for (Download item : downloads) if (item.state == Download.STATE_REMOVING) removing = true;
        // Removal takes priority over unmet requirements, and the count message shows only when
        // neither applies. The progress bar stays indeterminate whatever the state.
        String text = removing ? "Removing saved audio"
                : notMetRequirements != 0 ? "Waiting for a connection that matches your download settings"
                : downloads.size() + " audio files queued or saving";
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Tilawah IQ downloads").setContentText(text)
                .setContentIntent(action).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(0, 0, true).build();
    }
}
