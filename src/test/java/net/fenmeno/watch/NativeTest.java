/*
 * Drives the native player through page calls on a Host that AppTest launches, with a stub Twitch
 * serving two live channels and one video, and reads the results back from the answers and from
 * NativePlayer's static fields. Each test launches its own Host, and close() ends it, which resets
 * that static state before the next test. n() expects a call to succeed and returns its data;
 * rejected() expects a refusal and returns its message. until() polls NativePlayer.state() between
 * 100 ms host steps, so each wait ends as soon as its check passes or fails at its limit. The last
 * test checks playlist parsing, retry rules and the clock format directly, without a running
 * player.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.media3.common.PlaybackException;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native player through WatchPlugin: open, transport, sleep, background audio, view, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
  /**
   * Set by launch(); it stays null if a test fails before launching, which close() allows for.
   */
  private Host host;

  @After public void close() { if (host != null) host.close(); }

  /**
   * Host answers {ok, data}. An ok of false becomes an AssertionError that names the method and
   * holds the whole answer, so a refused call fails the test at that point.
   */
  private JSONObject n(String method, Object... kv) throws Exception {
    JSONObject r = host.call(method, kv);
    if (!r.getBoolean("ok")) throw new AssertionError(method + ": " + r);
    return r.getJSONObject("data");
  }

  /**
   * The opposite of n(): the call must be refused, and the refusal's message is returned so that
   * its text can be compared.
   */
  private String rejected(String method, Object... kv) throws Exception {
    JSONObject r = host.call(method, kv);
    assertFalse(r.getBoolean("ok"));
    return r.getJSONObject("data").getString("message");
  }

  /** Lets time pass until the player's state passes the check. */
  private JSONObject until(Predicate<JSONObject> ok, long ms) throws Exception {
    JSONObject s = null;
    // The check runs before each 100 ms step, so a limit of 8000 allows 81 checks over 8 s of host
    // time; a limit of 0 still checks once.
    for (long t = 0; t <= ms; t += 100) {
      s = NativePlayer.state();
      if (ok.test(s)) return s;
      host.step(100);
    }
    // Reports the last state it saw. fail() throws, so the return after it is only there for the
    // compiler.
    fail("player never got there: " + s);
    return s;
  }

  /**
   * Loaded but paused does not count; both the state and the playing flag must agree.
   */
  private static boolean ready(JSONObject s) { return s.optString("state").equals("ready") && s.optBoolean("playing"); }

  private Host launch() throws Exception {
    host = AppTest.launch();
    host.twitch.live("chan", "Live", "Music");
    // The trailing false matches Host's "noaudio" option: this channel has no audio_only variant,
    // which the transport and background tests depend on.
    host.twitch.live("plain", "Video only", "Music", false);
    // The trailing true is the flag Host passes when "live" is absent, so this video is not live
    // and has a fixed duration.
    host.twitch.video("555", 5, "A video", true);
    return host;
  }

  @Test public void openLiveVideoTestSourceAndBadInput() throws Exception {
    launch();
    // "Chan" finds the stub's "chan", so the channel lookup ignores case.
    JSONObject s = n("nativeOpen", "channel", "Chan");
    // Auto comes first and audio_only last, with the video variants between them from highest to
    // lowest.
    assertEquals("[\"Auto\",\"1080p60 (Source)\",\"720p30\",\"480p30\",\"audio_only\"]", s.getJSONArray("qualities").toString());
    assertTrue(until(x -> ready(x) && x.optBoolean("isLive"), 8000).getString("note").startsWith("LIVE"));
    s = n("nativeOpen", "vod", "555");
    assertEquals(10_000, until(NativeTest::ready, 8000).getLong("durationMs"));
    s = n("nativeOpen", "test", true);
    assertEquals("[\"Auto\",\"180p30 (Source)\",\"audio_only\"]", s.getJSONArray("qualities").toString());
    until(x -> x.optLong("positionMs") > 3000, 8000);
    // After the position passes 3000 it falls back under 2000 while playing, which shows that the
    // source started over.
    until(x -> ready(x) && x.optLong("positionMs") < 2000, 4000);   // the test source loops
    // A name containing a space and "!" is refused as malformed, while "gone" below gets through
    // to the stub and is refused for having no stream.
    assertEquals("bad channel name", rejected("nativeOpen", "channel", "no such!"));
    assertTrue(rejected("nativeOpen", "channel", "gone").endsWith("Twitch gave no stream for gone (offline?)"));
    // Asking for audio only at open selects the audio_only variant right away.
    s = n("nativeOpen", "channel", "chan", "audioOnly", true);
    assertTrue(s.getBoolean("audioOnly"));
    assertEquals("audio_only", s.getString("quality"));
  }

  @Test public void transport() throws Exception {
    launch();
    n("nativeOpen", "vod", "555");
    until(NativeTest::ready, 8000);
    assertEquals("720p30", n("nativeQuality", "name", "720p30").getString("quality"));
    assertTrue(n("nativeQuality", "name", "audio_only").getBoolean("audioOnly"));
    JSONObject s = n("nativeQuality", "name", "Auto");
    assertFalse(s.getBoolean("audioOnly"));
    // The volume is capped at 1.0, so 1.5 is stored as 1.0.
    assertEquals(1.0, n("nativeVolume", "volume", 1.5).getDouble("volume"), 0);
    // appliedVolume is the volume while unmuted and 0 while muted; the stored volume itself stays
    // 1.0.
    assertEquals(1.0, n("nativeMute", "muted", false).getDouble("appliedVolume"), 0);
    assertEquals(0.0, n("nativeMute", "muted", true).getDouble("appliedVolume"), 0);
    n("nativePause");
    assertFalse(until(x -> !x.optBoolean("playing"), 1000).getBoolean("playing"));
    n("nativePlay");
    until(NativeTest::ready, 4000);
    // A seek past the end stops 500 ms short of it: 100000 is clamped to 10000 − 500 = 9500.
    assertEquals(9_500, n("nativeSeek", "ms", 100_000).getLong("positionMs"));
    // Speed is kept within 0.5..3: 4 becomes 3.0 and 0.1 becomes 0.5, and the player's own
    // playback parameters carry the clamped value.
    assertEquals(3.0, n("nativeSpeed", "speed", 4).getDouble("speed"), 0);
    assertEquals(3.0f, NativePlayer.player.getPlaybackParameters().speed, 0);
    assertEquals(0.5, n("nativeSpeed", "speed", 0.1).getDouble("speed"), 0);
    assertTrue(n("nativeSkipSilence", "on", true).getBoolean("skipSilence"));
    assertTrue(n("nativeLowLatency", "on", true).getBoolean("lowLatency"));
    n("nativeMeta", "startedAt", "2026-12-16T10:00:00.123Z", "title", "New title");
    // The expected value ends in 000, so the .123 fraction of the timestamp is not kept.
    assertEquals(1797415200000L, NativePlayer.startedAtMs);
    assertEquals("New title", NativePlayer.title);
    // A startedAt that cannot be parsed resets it to 0, while the title from the previous call is
    // left as it was.
    n("nativeMeta", "startedAt", "yesterday");
    assertEquals(0, NativePlayer.startedAtMs);
    assertEquals("New title", NativePlayer.title);
    // Live plays at rate 1 whatever the speed; the seek does nothing there.
    n("nativeOpen", "channel", "plain");
    until(x -> ready(x) && x.optBoolean("isLive"), 8000);
    // The speed set earlier is 0.5, yet the live stream plays at 1.0.
    assertEquals(1.0f, NativePlayer.player.getPlaybackParameters().speed, 0);
    // With no audio-only variant the call still succeeds, and the refusal is reported in its error
    // field.
    assertEquals("This stream has no audio-only version", n("nativeAudioOnly", "on", true).getString("error"));
    assertTrue(n("nativeLive").getLong("behindMs") < 4000);
    assertFalse(n("nativeStop").getBoolean("active"));
  }

  @Test public void sleepFadesThenPauses() throws Exception {
    launch();
    n("nativeOpen", "test", true);
    // Unmuted at full volume, so that the fade below can be seen in appliedVolume.
    n("nativeMute", "muted", false);
    n("nativeVolume", "volume", 1);
    assertTrue(n("nativeSleep", "seconds", 1).getLong("sleepAt") > 0);
    // Halfway through the fade, appliedVolume sits between its full and silent values.
    until(x -> x.optDouble("appliedVolume") < 0.8 && x.optDouble("appliedVolume") > 0.1, 6000);   // fading
    JSONObject s = until(x -> x.optBoolean("sleepFired"), 12_000);
    assertFalse(s.getBoolean("playing"));
    // After the sleep fires, playback is paused and appliedVolume is back at 1.0, so the next play
    // is not silent.
    assertEquals(1.0, s.getDouble("appliedVolume"), 0);
    assertTrue(n("nativeSleep", "seconds", 60).getLong("sleepAt") > 0);
    // A sleep of 0 clears the timer, reported as a sleepAt of 0.
    assertEquals(0, n("nativeSleep", "seconds", 0).getLong("sleepAt"));
    // -1: pause when the stream ends.
    n("nativeOpen", "vod", "555");
    assertTrue(n("nativeSleep", "seconds", -1).getBoolean("sleepEnd"));
    // A seek to 8000 leaves 2 s of the 10000 ms video, so the end arrives within the 8 s wait.
    // Once the end has paused playback, sleepEnd is off again.
    n("nativeSeek", "ms", 8_000);
    assertFalse(until(x -> x.optBoolean("sleepFired"), 8000).getBoolean("sleepEnd"));
  }

  @Test public void leavingGoesAudioOnlyAndReturningBringsVideoBack() throws Exception {
    launch();
    n("nativeOpen", "channel", "chan");
    until(NativeTest::ready, 8000);
    host.input("!home");
    assertEquals("audio_only", until(x -> x.optBoolean("audioOnly"), 1000).getString("quality"));
    assertTrue(NativePlayer.state().getBoolean("playing") || until(NativeTest::ready, 6000).getBoolean("playing"));
    host.input("!return");
    // On return, the quality goes back to the one used before leaving.
    assertEquals("Auto", until(x -> !x.optBoolean("audioOnly"), 1000).getString("quality"));
    // Chosen by the user, audio only stays.
    n("nativeAudioOnly", "on", true);
    host.input("!home");
    host.input("!return");
    assertTrue(NativePlayer.state().getBoolean("audioOnly"));
    // Without audio_only: the smallest video, picture off, and back.
    n("nativeOpen", "channel", "plain");
    until(NativeTest::ready, 8000);
    host.input("!home");
    // Without audio_only, leaving picks the lowest video variant and sets bgLow; returning
    // restores Auto and clears bgLow.
    assertEquals("480p30", NativePlayer.state().getString("quality"));
    assertTrue(NativePlayer.bgLow);
    host.input("!return");
    assertEquals("Auto", NativePlayer.state().getString("quality"));
    assertFalse(NativePlayer.bgLow);
  }

  @Test public void backgroundModes() throws Exception {
    launch();
    n("nativeOpen", "channel", "chan");
    until(NativeTest::ready, 8000);
    // In "never" mode leaving pauses the player rather than playing in the background.
    n("nativeBackground", "mode", "never");
    host.input("!home");
    assertFalse(NativePlayer.player.getPlayWhenReady());
    host.input("!return");
    // An unknown mode is answered as "always", which is also the value end() resets to.
    assertEquals("always", n("nativeBackground", "mode", "sometimes").getString("bgMode"));
    n("nativeBackground", "mode", "screenoff");
    n("nativePlay");
    // In "screenoff" mode, leaving while the screen is off keeps playing; after the screen is
    // turned back on, leaving pauses.
    host.input("!screen off");
    host.input("!home");
    assertTrue(NativePlayer.player.getPlayWhenReady());
    host.input("!return");
    host.input("!screen on");
    host.input("!home");
    assertFalse(NativePlayer.player.getPlayWhenReady());
  }

  /**
   * Sends the rect, lets the main thread lay the view out for 10 ms, then returns Host's one-line
   * description of the PlayerView.
   */
  private String rect(Object... kv) throws Exception {
    n("nativeRect", kv);
    host.step(10);
    return host.view();
  }

  @Test public void viewFollowsTheRect() throws Exception {
    launch();
    n("nativeOpen", "vod", "555");
    until(NativeTest::ready, 8000);
    // The rect is given in dp and the view is placed in pixels; at a density of 2, x 10, y 20 and
    // 320x180 would become 20,40 with size 640x360.
    float d = host.activity().getResources().getDisplayMetrics().density;
    assertEquals("view visible at " + Math.round(10 * d) + "," + Math.round(20 * d) + " size " + Math.round(320 * d) + "x"
        + Math.round(180 * d) + " controller=on", rect("x", 10, "y", 20, "w", 320, "h", 180, "visible", true));
    // The mini flag turns the player's controller off.
    assertTrue(rect("x", 10, "y", 20, "w", 320, "h", 180, "visible", true, "mini", true).endsWith("controller=off"));
    n("nativeAudioOnly", "on", true);
    // In audio only the view is hidden even when visible is true; with video back, visible false
    // hides it as well.
    assertTrue(rect("x", 10, "y", 20, "w", 320, "h", 180, "visible", true).startsWith("view hidden"));
    n("nativeAudioOnly", "on", false);
    assertTrue(rect("x", 0, "y", 0, "w", 320, "h", 180, "visible", false).startsWith("view hidden"));
  }

  @Test public void reconnectsWithBackoff() throws Exception {
    launch();
    n("nativeOpen", "channel", "chan");
    until(NativeTest::ready, 8000);
    host.input("!twitch down");
    // The error text counts attempts out of 5, and the second attempt comes later than the first,
    // as the backoff requires.
    until(x -> x.optString("error").equals("Reconnecting (1/5)\u2026"), 20_000);
    until(x -> x.optString("error").equals("Reconnecting (2/5)\u2026"), 10_000);
    host.input("!twitch up");
    // Once the stub answers again, playback resumes and the error is cleared to "".
    assertEquals("", until(x -> ready(x) && x.optString("error").isEmpty(), 20_000).getString("error"));
  }

  @Test public void playlistAndRetryRules() throws Exception {
    // The first variant has no FRAME-RATE, and its name comes from the EXT-X-MEDIA line; the last
    // has only an audio codec and no resolution.
    String master = "#EXTM3U\n"
        + "#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"chunked\",NAME=\"1080p60 (source)\"\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=6000000,RESOLUTION=1920x1080,CODECS=\"avc1.64002A,mp4a.40.2\",VIDEO=\"chunked\"\n"
        + "https://cdn.example/chunked.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=1400000,RESOLUTION=852x480,FRAME-RATE=29.970,CODECS=\"avc1.4D401F,mp4a.40.2\"\n"
        + "480.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=160000,CODECS=\"mp4a.40.2\"\n"
        + "audio.m3u8\n";
    List<TwitchHls.Variant> v = TwitchHls.parse(master, "https://base.example/x/");
    // The lower-case "(source)" mark comes out as "(Source)", and the absolute URL is kept while
    // the relative 480.m3u8 is resolved against the base.
    assertEquals("1080p60 (Source)", v.get(0).name);
    assertEquals("https://cdn.example/chunked.m3u8", v.get(0).url);
    // The name is built from the height and the rounded frame rate: 480 and 29.970 give 480p30.
    assertEquals("480p30", v.get(1).name);
    assertEquals("https://base.example/x/480.m3u8", v.get(1).url);
    assertTrue(v.get(2).audioOnly);
    assertEquals("audio_only", v.get(2).name);
    // With no source mark, the highest video bandwidth gets it.
    List<TwitchHls.Variant> w = TwitchHls.parse(master.replace(" (source)", ""), "");
    assertEquals("1080p60 (Source)", w.get(0).name);
    // label() works on the attributes alone: height 720 with 59.94 rounded gives 720p60.
    assertEquals("720p60", TwitchHls.label(TwitchHls.attrs("#X:RESOLUTION=1280x720,FRAME-RATE=59.94")));
    for (String[] bad : new String[][] {{"no such!", ""}, {"x", ""}, {"", "12a"}}) {
      try { TwitchHls.masterUrl(bad[0], bad[1]); fail(); }
      catch (Exception e) { assertEquals(bad[1].isEmpty() ? "bad channel name" : "bad video id", e.getMessage()); }
    }
    // HTTP status errors and falling behind the live window are retried; decoding failures are
    // not.
    assertTrue(NativePlayer.retryable(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
    assertTrue(NativePlayer.retryable(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
    assertFalse(NativePlayer.retryable(PlaybackException.ERROR_CODE_DECODING_FAILED));
    long[] delays = new long[7];
    for (int i = 0; i < 7; i++) delays[i] = NativePlayer.retryDelayMs(i);
    // The delay starts at 1000 ms for both attempt 0 and attempt 1, doubles each attempt after
    // that, and stops growing at 16000.
    assertEquals("[1000, 1000, 2000, 4000, 8000, 16000, 16000]", java.util.Arrays.toString(delays));
    // Hours appear only when there are any: 3725000 ms is 1 h 2 min 5 s, and 65000 ms is 1:05.
    assertEquals("1:02:05", NativePlayer.clock(3_725_000));
    assertEquals("1:05", NativePlayer.clock(65_000));
  }
}
