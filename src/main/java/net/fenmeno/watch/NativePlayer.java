package net.fenmeno.watch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlayer {

  // Android's player drives everything. The WebView only asks.

  private static final String TAG = "SWEET-NATIVE";
  static final List<TwitchHls.Variant> variants = new ArrayList<>();
  static ExoPlayer player;
  private static MediaController controller;   // talks to our own service
  private static ListenableFuture<MediaController> connecting;  // the controller on its way
  private static final Handler h = new Handler(Looper.getMainLooper());

  static String current = "";          // quality playing now
  static String lastVideo = "Auto";    // last real video choice
  static String masterUrl = null;      // master playlist
  // Notification text: the stream title and the line under it.
  static String title = "Sweet";
  static String sub = "";
  static String error = "";                    // last failure, "" when healthy
  static boolean audioOnly = false;
  static boolean muted = true;                 // every open starts muted
  static float volume = 0f;

  static boolean sleepFired = false;
  private static Runnable sleepRun = null;     // pending end-pause
  private static Runnable fadeRun = null;
  static boolean stopAtEnd = false;            // pause when the stream ends
  static boolean test = false;                 // a local /test-hls session
  static float fade = 1f;                      // multiplies volume, never sets it

  static long startedAtMs = 0;     // wall clock when play started
  private static String lastNote = "";         // what the notification shows now
  // Epoch ms the sleep timer fires, 0 when none.
  static long sleepAt = 0;
  // Background audio: "always" | "screenoff" | "never".
  static String bgMode = "always";
  static volatile boolean serviceAlive = false;  // our service, observed
  private static int openGen = 0;              // newer open() wins

  static final int MAX_RETRY = 5;        // then the error stands
  static float speed = 1f;               // playback rate (live: fixed)
  static boolean skipSilence = false;
  static boolean localAudio = false;  // playing a downloaded file
  static boolean lowLatency = false;
  // A manual audio-only choice, separate from the automatic
  // leave/return switch. See the comment on leave().
  static boolean userAudio = false;
  static boolean leftAuto = false;

  static boolean bgLow = false;   // dropped to smallest video background
  static int retries = 0;

  interface Done { void ok(JSONObject state); void fail(String message); }

  static void setSpeed(float speed) {
    // Clamped to 0.5..3. For example, 4 becomes 3 and 0.2 becomes 0.5.
    NativePlayer.speed = Math.max(0.5f, Math.min(3f, speed));
    applySpeed();
    emit();
    SweetPlayerService.refreshButtons();
  }
  // Skip silence: collapses pauses so talk streams take less time.
  static void setSkipSilence(boolean on) {
    skipSilence = on;
    if (player != null) player.setSkipSilenceEnabled(on);
    emit();
  }

  // Low latency trades buffer for a closer live edge.
  static void setLowLatency(boolean on) {
    lowLatency = on;
    // The target offset is fixed at prepare time, so a running
    // stream pays for the change with one fresh playlist fetch.
    if (player != null && isLive() && current != null) {
      playVariant(current, true);
    }
    emit();
  }
  // How far behind live the player sits, from its live offset.
  static long latencyMs() {
    if (player == null || !isLive()) return 0;
    long off = player.getCurrentLiveOffset();
    // C.TIME_UNSET means there is no live offset yet, which is reported as 0.
    if (off == C.TIME_UNSET) return 0;
    return Math.max(0, off);
  }

  private static void applySpeed() {
    if (player != null) {
      // Live always plays at rate 1.
      player.setPlaybackParameters(
          new PlaybackParameters(isLive() ? 1f : speed));
    }
  }

  static ExoPlayer get(Context ctx) {
    if (player == null) {
      player = new ExoPlayer.Builder(ctx.getApplicationContext())
          // Ten-second seek steps.
          .setSeekForwardIncrementMs(10_000)
          .setSeekBackIncrementMs(10_000)
          .build();
      // true makes the player request and honour audio focus.
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA)
          .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
          .build(), true);
      // Network wake mode holds the wake and Wi-Fi locks while streaming, so background audio
      // keeps fetching segments.
      player.setWakeMode(C.WAKE_MODE_NETWORK);
      // Unplugging headphones does not pause.
      player.setHandleAudioBecomingNoisy(false);
      player.addListener(new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean playing) { emit(); }
        @Override
        public void onTimelineChanged(Timeline tl,
            int reason) {
          // First prepare edits the timeline; keep the rate across.
          applySpeed();
          SweetPlayerService.refreshButtons();
        }
        @Override
        public void onPlaybackStateChanged(int state) {
          // The test source restarts instead of ending. It is also excluded from retries.
          if (state == Player.STATE_ENDED && test) {
            // Loop the test source.
            player.seekTo(0);
            player.play();
          } else if (state == Player.STATE_ENDED && stopAtEnd) {
            // The stream ended: the end-of-stream sleep has fired.
            stopAtEnd = false;
            sleepFired = true;
          }
          // Healthy again: say so, once.
          if (state == Player.STATE_READY && retries > 0) {
            retries = 0;
            if (error.startsWith("Reconnecting")) error = "";
          }
          emit();
        }
        @Override
        public void onPlayerError(PlaybackException e) {
          error = e.getErrorCodeName() + ": " + e.getMessage();
          Log.w(TAG, "error " + error);
          retryLater(e);
          emit();
        }
      });
    }
    return player;
  }

  // Starts the player service and connects a controller to its session.
  static void ensureService(Context ctx) {
    Context app = ctx.getApplicationContext();
    try { app.startService(new Intent(app, SweetPlayerService.class)); }
    catch (Exception e) { Log.w(TAG, "startService " + e); }
    if (controller == null && connecting == null) {
      try {
        SessionToken tok = new SessionToken(app,
            new ComponentName(app, SweetPlayerService.class));
        ListenableFuture<MediaController> fut = connecting =
            new MediaController.Builder(app, tok).buildAsync();
        // The controller arrives asynchronously on the main thread. Until then, testLiveCommand()
        // fails with "no controller". One that arrives after stop() is released.
        fut.addListener(() -> {
          try {
            MediaController c = fut.get();
            if (connecting != fut) { c.release(); return; }
            controller = c;
            Log.i(TAG, "controller connected");
          } catch (Exception e) {
            Log.w(TAG, "controller " + e);
          } finally {
            if (connecting == fut) connecting = null;
          }
        }, ContextCompat.getMainExecutor(app));
      } catch (Exception e) {
        Log.w(TAG, "controller " + e);
      }
    }
    startTick();
  }

  static void open(Context ctx, String channel, String vod,
                   boolean audioOnly, String quality, String title, String sub,
                   boolean test, Done done) {
    // Every posted continuation below compares against this number. A later open() or a stop()
    // bumps it, so a slow fetch that finishes late does nothing.
    final int gen = ++openGen;
    error = "";
    retries = 0;
    NativePlayer.test = test;
    NativePlayer.title = title == null || title.isEmpty() ? "Sweet" : title;
    NativePlayer.sub = sub == null ? "" : sub;
    new Thread(() -> {
      try {
        String master;
        String base;
        String url;
        // A downloaded audio file beats the network.
        File local = (!test && audioOnly && vod != null
            && !vod.isEmpty())
            ? AudioDl.playable(ctx, vod) : null;
        if (local != null) {
          openLocal(ctx, local, gen, title, sub, done);
          return;
        }
        if (test) {
          master = TwitchHls.readTestMaster(ctx);
          url = TwitchHls.TEST_BASE + "master.m3u8";
          base = TwitchHls.TEST_BASE;
        } else {
          url = TwitchHls.masterUrl(channel, vod);
          master = TwitchHls.fetchMaster(url);
          // The base keeps everything up to and including the last slash. For example,
          // "a/b/master.m3u8" becomes "a/b/", and relative variant paths resolve against it.
          base = url.substring(0, url.lastIndexOf('/') + 1);
        }
        final List<TwitchHls.Variant> list = TwitchHls.parse(master, base);
        if (list.isEmpty()) throw new Exception("Twitch's stream list was empty");
        h.post(() -> {
          if (gen != openGen) return;
          variants.clear();
          variants.addAll(list);
          masterUrl = url;
          localAudio = false;
          // An empty quality, or "audio_only", maps to "Auto". This way lastVideo always names a
          // video choice that returned() can go back to.
          lastVideo = quality == null || quality.isEmpty()
              || "audio_only".equals(quality) ? "Auto" : quality;
          // The audio-only request is honoured only when the stream actually offers that variant.
          NativePlayer.audioOnly =
              audioOnly && find("audio_only") != null;
          get(ctx);
          ensureService(ctx);
          // Start muted at volume zero.
          muted = true;
          volume = 0f;
          applyVolume();
          playVariant(NativePlayer.audioOnly ? "audio_only" : lastVideo, false);
          // userAudio is set after playVariant(), which does not read it.
          userAudio = NativePlayer.audioOnly;
          leftAuto = false;
          // The disabled video track survives across opens because it belongs to the player. It is
          // turned back on here so a new stream is not blank.
          if (bgLow) {
            bgLow = false;
            videoTrack(true);
          }
          done.ok(state());
        });
      } catch (Exception e) {
        // Offline or blocked: fall back to what's on disk.
        File local = (!test && vod != null
            && !vod.isEmpty())
            ? AudioDl.playable(ctx, vod) : null;
        if (local != null) {
          openLocal(ctx, local, gen, title, sub, done);
          return;
        }
        h.post(() -> {
          if (gen != openGen) return;
          error = String.valueOf(e.getMessage());
          Log.w(TAG, "open failed " + error);
          done.fail(error);
        });
      }
    }).start();
  }

  // Plays a downloaded audio file as the only variant.
  private static void openLocal(Context ctx, File file, int gen,
      String title, String sub, Done done) {
    h.post(() -> {
      if (gen != openGen) return;
      String uri = Uri.fromFile(file).toString();
      variants.clear();
      variants.add(new TwitchHls.Variant("audio_only", uri, 0, true));
      masterUrl = uri;
      localAudio = true;
      lastVideo = "Auto";
      audioOnly = true;
      get(ctx);
      ensureService(ctx);
      muted = true;
      volume = 0f;
      applyVolume();
      playVariant("audio_only", false);
      userAudio = true;
      leftAuto = false;
      MainActivity.nativeViewVisible(false);
      done.ok(state());
    });
  }

  static TwitchHls.Variant find(String name) {
    // Returns the first variant with that name, or null.
    for (TwitchHls.Variant v : variants) if (v.name.equals(name)) return v;
    return null;
  }

  static void playVariant(String name) { playVariant(name, true); }

  static void playVariant(String name, boolean keep) {
    if (player == null || masterUrl == null) return;
    // Quality swap: replace the item, keeping the play state and,
    // off live, the position.
    long pos = C.TIME_UNSET;
    // With keep=false, or with nothing loaded yet, playback starts playing. This is why a fresh
    // open autoplays.
    boolean wasPlaying = true;
    if (keep && player.getMediaItemCount() > 0) {
      wasPlaying = player.getPlayWhenReady();
      if (!isLive()) {
        long p = player.getCurrentPosition();
        // A position of 0 is not restored, so the item starts at its default position.
        if (p > 0) pos = p;
      }
    }
    // "Auto" points at the master playlist, which leaves the adaptive choice to the player. An
    // unknown name also falls back to the master.
    TwitchHls.Variant v = "Auto".equals(name) ? null : find(name);
    String url = v != null ? v.url : masterUrl;
    current = v != null ? v.name : "Auto";
    MediaItem it = new MediaItem.Builder()
        .setUri(Uri.parse(url))
        .setMimeType(localAudio ? null : MimeTypes.APPLICATION_M3U8)
        // The notification/lockscreen text.
        .setMediaMetadata(new MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(sub.isEmpty()
                ? (current.equals("audio_only") ? "Audio only" : "Live")
                : sub)
            .build())
        // Low latency is opt-in: a 2.5s target with the speed clamped
        // to 0.97-1.04 so it converges instead of oscillating.
        .setLiveConfiguration(!lowLatency || localAudio
            ? MediaItem.LiveConfiguration.UNSET
            : new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(2500)
                .setMinOffsetMs(1500)
                .setMinPlaybackSpeed(0.97f)
                .setMaxPlaybackSpeed(1.04f)
                .build())
        .build();
    if (pos != C.TIME_UNSET) player.setMediaItem(it, pos);
    else player.setMediaItem(it);
    player.prepare();
    // The previous play state is applied after prepare(). A paused quality swap therefore stays
    // paused.
    player.setPlayWhenReady(wasPlaying);
    player.setSkipSilenceEnabled(skipSilence);
    // isLive() may still be false here, before the new timeline arrives. onTimelineChanged applies
    // the speed again.
    applySpeed();
    Log.i(TAG, "play " + current + (pos != C.TIME_UNSET
        ? " at " + pos + "ms" : ""));
    emit();
  }

  // A video quality, or audio-only.
  static void setQuality(String name) {
    if ("audio_only".equals(name)) {
      setAudioOnly(true);   // a deliberate choice
      return;
    }
    userAudio = false;
    leftAuto = false;
    lastVideo = name;
    audioOnly = false;
    playVariant(name);
    MainActivity.nativeViewVisible(true);
  }

  // A deliberate UI toggle. Remembered: leave() must never undo it.
  static void setAudioOnly(boolean on) {
    userAudio = on;
    leftAuto = false;
    applyAudio(on);
  }

  // Left the app. Audio only, the moment the picture stops being
  // useful. A manual audio-only choice already made this happen, and
  // is not touched.
  static void leave() {
    // This does nothing when already audio-only, manually or otherwise. A second call before
    // returned() also does nothing.
    if (!active() || audioOnly || leftAuto) return;
    leftAuto = true;
    // Priority order:
    //   1. a real audio-only stream
    //   2. the smallest video stream, with the video track off
    if (find("audio_only") != null) {
      Log.i(TAG, "left: audio only");
      applyAudio(true);
      return;
    }
    TwitchHls.Variant smallest = null;
    for (TwitchHls.Variant v : variants) {
      // The first variant is always taken as the starting pick. After that, only a variant with a
      // positive, lower bandwidth replaces it, so variants with bandwidth 0 never displace the
      // pick.
      if (smallest == null || (v.bandwidth > 0
          && v.bandwidth < smallest.bandwidth)) smallest = v;
    }
    // bgLow must be set before any return, so returned() knows to switch the video track back on.
    bgLow = true;
    // The track switch is a player-level parameter, so it stays in effect when playVariant()
    // replaces the item below.
    videoTrack(false);
    Log.i(TAG, "left: no audio-only version, smallest video with "
        + "the picture off (" + (smallest == null
        ? "Auto" : smallest.name) + ")");
    if (smallest != null && !smallest.name.equals(current)) {
      playVariant(smallest.name);
    }
    MainActivity.nativeViewVisible(false);
  }

  // Back in the app: video returns only when the user had not
  // deliberately asked for audio-only.
  static void returned() {
    if (!leftAuto) return;
    leftAuto = false;
    // This path restores lastVideo even when userAudio is set. bgLow is only set when there was no
    // audio-only variant to choose.
    if (bgLow) {
      bgLow = false;
      videoTrack(true);
      Log.i(TAG, "returned: video back");
      playVariant(lastVideo);
      MainActivity.nativeViewVisible(true);
      return;
    }
    // A manual audio-only choice made while away keeps audio-only on return.
    if (userAudio) return;
    Log.i(TAG, "returned: video back");
    applyAudio(false);
  }

  // Enables or disables the video track in the player.
  private static void videoTrack(boolean on) {
    try {
      if (player != null) {
        player.setTrackSelectionParameters(player
            .getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !on).build());
      }
    } catch (Exception e) {
      Log.w(TAG, "videoTrack " + e);
    }
  }

  private static void applyAudio(boolean wantAudioOnly) {
    // An audio-only request without that variant only sets the error. audioOnly and the current
    // variant are left unchanged.
    if (wantAudioOnly && find("audio_only") == null) {
      error = "This stream has no audio-only version";
      emit();
      return;
    }
    audioOnly = wantAudioOnly;
    playVariant(wantAudioOnly ? "audio_only" : lastVideo);
    MainActivity.nativeViewVisible(!wantAudioOnly);
  }

  static void setVolume(float v) {
    volume = Math.max(0f, Math.min(1f, v));
    applyVolume();
    emit();
  }

  static void setMuted(boolean m) {
    muted = m;
    applyVolume();
    emit();
  }

  private static void applyVolume() {
    // muted wins over everything. Otherwise the user's volume is scaled by the sleep fade.
    if (player != null) player.setVolume(muted ? 0f : volume * fade);
  }

  static void play() {
    if (player == null) return;
    if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
    player.play();
  }

  static void pause() { if (player != null) player.pause(); }

  static void stop(Context ctx) {
    // Bumping the generation makes any pending open() continuation or scheduled retry return
    // without acting.
    openGen++;
    cancelSleep();
    // The player is stopped and emptied but not released. get() reuses the same instance on the
    // next open.
    if (player != null) { player.stop(); player.clearMediaItems(); }
    variants.clear();
    masterUrl = null;
    current = "";
    test = false;
    localAudio = false;
    // Stop the service and its notification.
    try {
      ctx.getApplicationContext().stopService(new Intent(
          ctx.getApplicationContext(), SweetPlayerService.class));
    } catch (Exception ignored) { }
    connecting = null;
    if (controller != null) {
      try { controller.release(); } catch (Exception ignored) { }
      // The controller is cleared so the next ensureService() connects to a freshly started
      // service.
      controller = null;
    }
    MainActivity.nativeViewVisible(false);
    emit();
  }

  // -1 = pause when the stream ends; > 0 = seconds until the pause.
  static void sleep(long seconds) {
    // cancelSleep() also clears stopAtEnd, so a new timer replaces an end-of-stream sleep rather
    // than adding to it.
    cancelSleep();
    sleepFired = false;
    // -1 waits for STATE_ENDED. Any other value of 0 or less just clears the timer.
    if (seconds == -1) {
      stopAtEnd = true;
      emit();
      return;
    }
    if (seconds <= 0) { emit(); return; }
    // Absolute target time, surfaced in state().
    sleepAt = System.currentTimeMillis() + seconds * 1000;
    sleepRun = () -> {
      // Fade out over 8s in 250ms steps, then pause.
      final long t0 = System.currentTimeMillis();
      fadeRun = new Runnable() {
        @Override public void run() {
          // f drops linearly from 1 to 0 over 8000 ms. For example, at 2000 ms f is 0.75. It
          // scales the volume in applyVolume().
          float f = 1f - (System.currentTimeMillis() - t0) / 8000f;
          if (f <= 0f) {
            pause();
            // fade is reset after the pause, so the next play() is at full volume while the player
            // stays paused.
            fade = 1f;                   // volume restored for next play
            applyVolume();
            sleepAt = 0;
            sleepFired = true;
            Log.i(TAG, "sleep fired");
            emit();
            return;
          }
          fade = f;
          applyVolume();
          h.postDelayed(this, 250);
        }
      };
      h.post(fadeRun);
    };
    h.postDelayed(sleepRun, seconds * 1000);
    emit();
  }

  private static void cancelSleep() {
    if (sleepRun != null) h.removeCallbacks(sleepRun);
    if (fadeRun != null) h.removeCallbacks(fadeRun);
    sleepRun = null;
    fadeRun = null;
    sleepAt = 0;
    stopAtEnd = false;
    fade = 1f;
    applyVolume();   // never leave the volume muted by the fade
  }

  // App went to the background. "always": keep playing.
  // "screenoff": keep playing only while the screen is off.
  // "never": pause.
  static void appHidden(Context ctx) {
    if (player == null || masterUrl == null) return;
    // leave() runs before any pause decision, so even "never" drops to audio-only first.
    leave();   // audio-only the moment the picture is gone, every mode
    boolean screenOn = true;
    try {
      PowerManager pm = (PowerManager)
          ctx.getSystemService(Context.POWER_SERVICE);
      if (pm != null) screenOn = pm.isInteractive();
    } catch (Exception ignored) { }
    // In "screenoff" mode, hiding the app while the screen is on pauses. Turning the screen off
    // keeps playing. If the PowerManager lookup fails, the screen counts as on.
    boolean shouldPause = "never".equals(bgMode)
        || ("screenoff".equals(bgMode) && screenOn);
    if (shouldPause) {
      pause();
      Log.i(TAG, "paused: background audio " + bgMode);
    }
  }

  static boolean active() { return player != null && masterUrl != null; }

  // Twitch VODs are finite; live is an HLS live window.
  static boolean isLive() {
    if (player == null) return false;
    Timeline tl = player.getCurrentTimeline();
    if (tl.isEmpty()) return false;
    Timeline.Window w = tl.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
    return w.isLive();
  }

  // How far behind the live edge, ms. 0 on the edge, and 0 for VODs.
  static long behindMs() {
    if (player == null) return 0;
    Timeline tl = player.getCurrentTimeline();
    if (tl.isEmpty()) return 0;
    Timeline.Window w = tl.getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
    if (!w.isLive()) return 0;
    // On a live window the default position is the live-edge target, so this difference is the
    // lag. It is clamped so it never goes negative.
    long missing = w.getDefaultPositionMs() - player.getCurrentPosition();
    return Math.max(0, missing);
  }

  // VOD: the position. Live: Twitch's elapsed-secs tag plus the
  // position, else counted from when playback started.
  static long elapsedMs() {
    if (player == null) return 0;
    if (!isLive()) return Math.max(0, player.getCurrentPosition());
    try {
      Object m = player.getCurrentManifest();
      if (m instanceof HlsManifest) {
        for (String t : ((HlsManifest) m).mediaPlaylist.tags) {
          // The tag value is in seconds. For example, a tag value of 3600.5 with a position of
          // 20000 gives 3600500 + 20000 = 3620500 ms.
          if (t.startsWith("#EXT-X-TWITCH-ELAPSED-SECS:")) {
            return Math.round(
                Double.parseDouble(t.substring(t.indexOf(':') + 1).trim())
                    * 1000) + Math.max(0, player.getCurrentPosition());
          }
        }
      }
    } catch (Exception ignored) { }
    // Without the tag, elapsed time is wall time since playback started minus the current lag.
    // This is 0 until startedAtMs is set.
    if (startedAtMs > 0) {
      long off = player.getCurrentLiveOffset();
      return Math.max(0, System.currentTimeMillis() - startedAtMs
          - (off == C.TIME_UNSET ? behindMs() : off));
    }
    return 0;
  }

  // Delay before retry N, exponential backoff.
  static long retryDelayMs(int attempt) {
    // The attempt is clamped to 1..5 before shifting. Attempt 1 waits 1000 ms, attempt 3 waits
    // 4000 ms, and attempt 5 or higher waits 16000 ms. Attempt 0 also waits 1000 ms.
    return 1000L << Math.max(0, Math.min(attempt - 1, 4)); // 1 2 4 8 16 s
  }

  private static void retryLater(PlaybackException e) {
    if (test) return;                                // the test source loops instead
    if (current == null || current.isEmpty()) return;
    if (!retryable(e.errorCode)) return;
    if (retries >= MAX_RETRY) return;
    final int attempt = ++retries;
    // The generation is captured now so the delayed retry is dropped if the user opened or stopped
    // something in between.
    final int gen = openGen;
    final boolean behind = e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
    error = "Reconnecting (" + attempt + "/" + MAX_RETRY + ")\u2026";
    Log.i(TAG, "retry " + attempt + " in " + retryDelayMs(attempt) + " ms");
    h.postDelayed(() -> {
      if (gen != openGen || player == null) return;  // user moved on
      // Falling behind the live window keeps the same item and re-prepares at the live edge. Other
      // errors rebuild the current variant in place.
      if (behind) { player.seekToDefaultPosition(); player.prepare(); }
      else playVariant(current, true);
      emit();
    }, retryDelayMs(attempt));
  }

  static String clock(long ms) {
    // 3725000 ms gives "1:02:05". 65000 ms gives "1:05" with no hour field.
    long s = ms / 1000, h = s / 3600, m = s % 3600 / 60, sec = s % 60;
    return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                 : String.format(Locale.US, "%d:%02d", m, sec);
  }

  static String liveNote() {
    if (player == null) return "";
    long ms = elapsedMs();
    if (!isLive()) return (audioOnly ? "Audio only · " : "") + clock(ms);
    long behind = behindMs();
    return (audioOnly ? "Audio only · " : "")
        + (behind < 4000 ? "LIVE" : "-" + clock(behind) + " behind")
        + (ms > 0 ? " · " + clock(ms) + " into stream" : "");
  }

  // Jump to the live edge and play.
  static void goLive() {
    if (player == null) return;
    player.seekToDefaultPosition();
    player.play();
    Log.i(TAG, "go live");
    emit();
  }

  static void testLiveCommand(Done done) {
    // The controller is read once into a local, so a concurrent stop() clearing the field cannot
    // break this call.
    MediaController c = controller;
    if (c == null) { done.fail("no controller"); return; }
    try {
      boolean next = c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)
          || c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM);
      boolean prev = c.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)
          || c.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
      boolean ok = c.isSessionCommandAvailable(SweetPlayerService.LIVE_CMD);
      ListenableFuture<SessionResult> fut =
          c.sendCustomCommand(SweetPlayerService.LIVE_CMD, Bundle.EMPTY);
      fut.addListener(() -> {
        try {
          int result = fut.get().resultCode;
          done.ok(state().put("cmdResult", result)
              .put("nextAvailable", next).put("prevAvailable", prev)
              .put("liveCommandAvailable", ok));
        } catch (Exception e) {
          done.fail(String.valueOf(e));
        }
      }, h::post);
    } catch (Exception e) {
      done.fail(String.valueOf(e));
    }
  }

  static void seekMs(long position) {
    if (player == null || isLive()) return;
    long duration = player.getDuration();
    if (duration != C.TIME_UNSET) {
      // The seek stays at least 500 ms short of a known duration, so it lands just before the end
      // instead of ending playback.
      position = Math.min(position, Math.max(0, duration - 500));
    }
    player.seekTo(Math.max(0, position));
    emit();
  }

  static JSONObject state() {
    JSONObject o = new JSONObject();
    try {
      JSONArray qs = new JSONArray();
      qs.put("Auto");
      for (TwitchHls.Variant v : variants) qs.put(v.name);
      o.put("active", active())
          .put("playing", player != null && player.isPlaying())
          .put("state", player == null ? "none" : stateName(player.getPlaybackState()))
          .put("volume", volume)
          .put("muted", muted)
          .put("quality", current)
          .put("qualities", qs)
          .put("audioOnly", audioOnly)
          .put("sleepAt", sleepAt)
          .put("sleepEnd", stopAtEnd)
          .put("sleepFired", sleepFired)
          .put("error", error)
          .put("service", serviceAlive)
          .put("bgMode", bgMode)
          .put("appliedVolume", player == null ? -1.0 : player.getVolume())
          .put("speed", speed)
          .put("skipSilence", skipSilence)
          .put("localAudio", localAudio)
          .put("isLive", isLive())
          .put("behindMs", behindMs())
          .put("lowLatency", lowLatency)
          .put("latencyMs", latencyMs())
          .put("elapsedMs", elapsedMs())
          .put("note", liveNote())
          .put("positionMs", player == null ? 0 : player.getCurrentPosition())
          .put("durationMs", player == null || isLive()
              || player.getDuration() == C.TIME_UNSET
              ? 0 : player.getDuration());
    } catch (Exception ignored) { }
    return o;
  }

  static String stateName(int s) {
    if (s == Player.STATE_BUFFERING) return "buffering";
    if (s == Player.STATE_READY) return "ready";
    if (s == Player.STATE_ENDED) return "ended";
    // Any unrecognised state reads as "idle".
    return "idle";
  }

  static void emit() {
    WatchPlugin.nativeEvent(state());
  }

  // Puts the live note on the notification when it changes.
  private static void refreshNote() {
    if (player == null || player.getMediaItemCount() == 0) return;
    String note = liveNote();
    // Metadata is rebuilt only when the text changes, so the 5 s tick does not touch the
    // notification otherwise.
    if (note.equals(lastNote)) return;
    lastNote = note;
    try {
      MediaItem cur = player.getCurrentMediaItem();
      if (cur == null) return;
      player.replaceMediaItem(player.getCurrentMediaItemIndex(),
          cur.buildUpon()
              .setMediaMetadata(new MediaMetadata.Builder()
                  .setTitle(title).setArtist(note).build())
              .build());
    } catch (Exception e) {
      Log.w(TAG, "note " + e);
    }
  }

  private static Runnable tick = null;
  private static void startTick() {
    // The tick is started once and reposts itself every 5 s for the life of the process. It only
    // acts while active().
    if (tick != null) return;
    tick = new Runnable() {
      @Override public void run() {
        if (active()) refreshNote();
        // Proof of life every 5s while active: playing, state,
        // quality, note and volume.
        if (active()) {
          Log.i(TAG, "tick playing=" + (player != null && player.isPlaying())
              + " state=" + (player == null ? "none" : stateName(player.getPlaybackState()))
              + " quality=" + current + " note=" + liveNote()
              + " vol=" + volume + " applied="
              + (player == null ? -1f : player.getVolume())
              + " muted=" + muted + " service=" + serviceAlive);
        }
        h.postDelayed(this, 5000);
      }
    };
    h.postDelayed(tick, 5000);
  }

  // Network errors and falling behind the live window are worth a
  // retry; other errors show once and stop.
  static boolean retryable(int code) {
    // Media3 numbers its I/O error codes in the 2000-2999 range.
    return code >= 2000 && code < 3000
        || code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
  }
}
