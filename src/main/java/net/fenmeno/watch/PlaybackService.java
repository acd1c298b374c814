/*
 * Runs a media-playback foreground service whose static fields hold the title, subtitle and play
 * state, which start() and refresh() set and the running instance reads. start() stores the text
 * and launches the service; onStartCommand copies that state into the MediaSession and posts
 * notification 41 in the foreground. refresh() changes the play state later and, only while inst
 * is set, updates the session and reposts the same id. Session callbacks and the notification
 * buttons, through MediaButtons, both end in WatchPlugin.mediaAction.
 */
package net.fenmeno.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;

/**
 * Media-playback foreground service that keeps the process alive while the
 * player plays in the background, with a MediaSession and a notification
 * carrying play/pause and stop controls.
 */
public class PlaybackService extends Service {
  static final String CH = "sweet_playback";
  /**
   * Set in onCreate and cleared in onDestroy; refresh copies it into a local first, so a clear
   * between the check and the use cannot null it.
   */
  static volatile PlaybackService inst;
  static volatile String title = "Sweet", sub = "";
  static volatile boolean playing = true;

  private MediaSession session;

  static void start(Context c, String t, String s, boolean p) {
    // Null title falls back to "Sweet" and null subtitle to "", so build() never calls isEmpty on
    // null.
    title = t == null ? "Sweet" : t; sub = s == null ? "" : s; playing = p;
    c.startForegroundService(new Intent(c, PlaybackService.class));
  }
  static void stop(Context c) { c.stopService(new Intent(c, PlaybackService.class)); }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    inst = this;
    session = new MediaSession(this, "Sweet");
    session.setCallback(new MediaSession.Callback() {
      // Session transport controls go to the same handlers as the notification buttons.
      @Override public void onPlay() { WatchPlugin.mediaAction("play"); }
      @Override public void onPause() { WatchPlugin.mediaAction("pause"); }
      @Override public void onStop() { WatchPlugin.mediaAction("stop"); }
    });
    session.setActive(true);
  }

  @Override
  public int onStartCommand(Intent i, int f, int id) {
    updateState();
    // Id 41 must match the one in refresh, so a later notify replaces this notification instead of
    // adding a second one.
    startForeground(41, build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    return START_NOT_STICKY;   // don't restart after the process is killed
  }

  void updateState() {
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, -1, playing ? 1f : 0f)
        .build());
    session.setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, sub).build());
  }

  /** Updates the session and the notification for a new play/pause state. */
  static void refresh(boolean nowPlaying) {
    playing = nowPlaying;
    PlaybackService s = inst;
    // With no running service only the static flag changes; the next onStartCommand picks it up
    // through updateState.
    if (s != null) { s.updateState(); NotificationManager nm = (NotificationManager) s.getSystemService(NOTIFICATION_SERVICE); if (nm != null) nm.notify(41, s.build()); }
  }

  private Notification build() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null && nm.getNotificationChannel(CH) == null)
      nm.createNotificationChannel(new NotificationChannel(CH, "Playing in the background", NotificationManager.IMPORTANCE_LOW));
    PendingIntent tap = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(this, CH)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(title)
        .setContentText(sub.isEmpty() ? "Twitch's player in Sweet" : sub)
        .setContentIntent(tap)
        .setOngoing(playing)
        .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1))
        .addAction(new Notification.Action.Builder(null, playing ? "Pause" : "Play",
            MediaButtons.pending(this, playing ? "pause" : "play")).build())
        .addAction(new Notification.Action.Builder(null, "Stop", MediaButtons.pending(this, "stop")).build());
    return b.build();
  }

  @Override
  public void onDestroy() {
    inst = null;
    try { session.setActive(false); session.release(); } catch (Exception ignored) {}
    super.onDestroy();
  }
}
