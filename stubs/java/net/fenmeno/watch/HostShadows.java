package net.fenmeno.watch;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for parts of the device that Robolectric's own shadows do differently, used by the
 * start and the tests (robolectric.properties names them): activity resolution honours an
 * intent's selector, an audio track plays in real time, and the TTS engine keeps the rate and
 * pitch of each utterance.
 */
public final class HostShadows {
  private HostShadows() {}

  /** As Android's package manager: an intent with a selector resolves through the selector. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class Apps extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected ResolveInfo resolveActivity(Intent intent, int flags) {
      if (intent.getSelector() != null && super.resolveActivity(intent.getSelector(), flags) == null) return null;
      return super.resolveActivity(intent, flags);
    }
  }

  /**
   * An audio output that plays its frames at the track's sample rate from a buffer of the track's
   * size (Robolectric's counts each frame as played once written, so a player runs ahead of time).
   */
  @Implements(AudioTrack.class)
  public static class AudioOut extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long written, base, since = -1;   // frames; base: played when since (uptime) was taken, -1 paused

    private long head() {
      if (since < 0) return base;
      long now = SystemClock.uptimeMillis(), due = base + (now - since) * track.getSampleRate() / 1000;
      if (due < written) return due;
      base = written;   // the buffer ran dry: the head waits there for more
      since = now;
      return base;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() { return (int) head(); }

    @Implementation
    @Override
    protected void play() {
      super.play();
      base = head();
      since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() { base = head(); since = -1; }

    @Implementation
    protected void native_stop() { native_pause(); }

    @Implementation
    @Override
    protected void flush() {
      super.flush();
      written = base = 0;
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
      int frame = track.getChannelCount() * 2;   // 16-bit PCM, as the player writes it
      long room = Math.max(0, track.getBufferSizeInFrames() - (written - head())) * frame;
      int n = super.native_write_native_bytes(data, position, (int) Math.min(size, room), format, blocking);
      written += n / frame;
      return n;
    }
  }

  /** The TTS engine: each utterance with the rate and pitch it is spoken with. */
  @Implements(TextToSpeech.class)
  public static class Speech extends ShadowTextToSpeech {
    @RealObject private TextToSpeech tts;
    final List<String> said = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String id) {
      Bundle p = ReflectionHelpers.getField(tts, "mParams");
      said.add("\"" + text + "\" rate=" + p.get(TextToSpeech.Engine.KEY_PARAM_RATE)
          + " pitch=" + p.get(TextToSpeech.Engine.KEY_PARAM_PITCH));
      return super.speak(text, queueMode, params, id);
    }
  }
}
