/*
 * Robolectric tests for the audio download plugin methods, driven through Host with videos
 * registered on host.twitch and progress read from dl events. until polls every 50 ms of host time
 * and looks only at the newest event for an id, so an older state never satisfies it. Finished
 * files are compared byte for byte with segments read from stubs/twitch.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio downloads: dlStart, dlPause, dlDelete, dlList, and playing a download offline. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  private Host host;

  @After public void close() { if (host != null) host.close(); }

  private JSONObject call(String method, Object... kv) throws Exception { return host.call(method, kv); }

  private Host launch() throws Exception {
    host = AppTest.launch();
    host.twitch.video("555", 5, "A video", true);
    host.twitch.video("556", 5, "Another", true);
    return host;
  }

  /** The download's last "dl" event, once it passes the check. */
  private JSONObject until(String id, String state) throws Exception {
    // 100 polls of 50 ms give about 5 s of host time before failing with every dl event in the
    // message.
    for (int i = 0; i < 100; i++) {
      List<JSONObject> ev = AppTest.events(host, "dl");
      for (int k = ev.size() - 1; k >= 0; k--)
        if (ev.get(k).optString("id").equals(id)) { if (ev.get(k).getString("state").equals(state)) return ev.get(k); break; }
      host.step(50);
    }
    throw new AssertionError(id + " never " + state + ": " + AppTest.events(host, "dl"));
  }

  private static byte[] expected(int segments) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Segment i uses a0.ts for even i and a1.ts for odd i, so 5 segments are a0, a1, a0, a1, a0.
    for (int i = 0; i < segments; i++) b.write(Files.readAllBytes(Paths.get("stubs/twitch/a" + i % 2 + ".ts")));
    return b.toByteArray();
  }

  private static byte[] file(String id) throws Exception {
    return Files.readAllBytes(AudioDl.file(RuntimeEnvironment.getApplication(), id).toPath());
  }

  @Test public void downloadRunsToDoneOnce() throws Exception {
    launch();
    call("dlStart", "id", "555", "title", "A video", "capBytes", 1e8);
    JSONObject done = until("555", "done");
    // done counts finished segments: 5 of a 5-segment video, and partial false since the video is
    // complete.
    assertEquals(5, done.getInt("done"));
    assertFalse(done.getBoolean("partial"));
    assertArrayEquals(expected(5), file("555"));
    int events = AppTest.events(host, "dl").size();
    call("dlStart", "id", "555");
    host.step(200);
    // Starting a finished download again emits no new events.
    assertEquals(events, AppTest.events(host, "dl").size());
    // An id containing path characters is refused with bad id.
    assertEquals("bad id", call("dlStart", "id", "../555").getJSONObject("data").getString("message"));
  }

  @Test public void pausedDownloadResumesToTheSameBytes() throws Exception {
    launch();
    host.input("!twitch slow 200");
    call("dlStart", "id", "556");
    until("556", "downloading");
    host.step(300);
    call("dlPause", "id", "556");
    JSONObject paused = until("556", "paused");
    // The slowed fetch lets the pause land before all 5 segments are done.
    assertTrue(paused.toString(), paused.getInt("done") < 5);
    host.input("!twitch slow 0");
    call("dlStart", "id", "556");
    until("556", "done");
    // Resuming after the pause still yields exactly the five-segment bytes.
    assertArrayEquals(expected(5), file("556"));
  }

  @Test public void storageCapEndsInError() throws Exception {
    launch();
    call("dlStart", "id", "555");
    until("555", "done");
    call("dlStart", "id", "556", "capBytes", 1000);
    // The 1000-byte cap is below what 555 already takes, so 556 ends in error with this message.
    assertEquals("Storage cap reached. Raise it in Settings or delete a download.", until("556", "error").getString("error"));
  }

  @Test public void listNetworkStaleAndDelete() throws Exception {
    launch();
    host.twitch.video("777", 3, "Still live", false);
    call("dlStart", "id", "777");
    // The false flag registers a video still live; its download ends done but with partial true.
    assertTrue(until("777", "done").getBoolean("partial"));
    AudioDl.Job stale = new AudioDl.Job();
    stale.id = "999";
    // Metadata left as downloading with no job running is listed as paused.
    stale.state = "downloading";
    AudioDl.writeMeta(RuntimeEnvironment.getApplication(), stale);
    JSONObject l = call("dlList").getJSONObject("data");
    assertTrue(l.getBoolean("wifi"));
    // totalBytes counts only the three segments of 777, since the stale job has no file.
    assertEquals(expected(3).length, l.getLong("totalBytes"));
    JSONArray items = l.getJSONArray("items");
    assertEquals(2, items.length());
    for (int i = 0; i < 2; i++)
      assertEquals(items.getJSONObject(i).getString("id").equals("999") ? "paused" : "done", items.getJSONObject(i).getString("state"));
    host.input("!network mobile");
    assertFalse(call("dlList").getJSONObject("data").getBoolean("wifi"));
    int events = AppTest.events(host, "dl").size();
    call("dlDelete", "id", "777");
    host.step(500);
    File f = AudioDl.file(RuntimeEnvironment.getApplication(), "777");
    assertFalse(f.exists());
    // A delete emits an empty dl event.
    assertEquals("{}", AppTest.events(host, "dl").get(events).toString());
    assertEquals(1, call("dlList").getJSONObject("data").getJSONArray("items").length());
  }

  @Test public void deletedWhileFetchingStaysGone() throws Exception {
    launch();
    host.input("!twitch slow 1500");
    call("dlStart", "id", "556");
    until("556", "downloading");
    host.step(500);
    call("dlDelete", "id", "556");
    host.step(3000);
    // A delete during a slow segment fetch stays in effect after the fetch would have finished.
    assertEquals(0, call("dlList").getJSONObject("data").getJSONArray("items").length());
  }

  @Test public void finishedDownloadPlaysOffline() throws Exception {
    launch();
    call("dlStart", "id", "555");
    until("555", "done");
    JSONObject s = call("nativeOpen", "vod", "555", "audioOnly", true).getJSONObject("data");
    assertTrue(s.getBoolean("localAudio"));
    // A finished download offers only Auto and audio_only.
    assertEquals("[\"Auto\",\"audio_only\"]", s.getJSONArray("qualities").toString());
    call("nativeStop");
    host.input("!twitch down");
    assertTrue(call("nativeOpen", "vod", "555").getJSONObject("data").getBoolean("localAudio"));
    // With Twitch failing, the VOD still opens from the local file and must start playing within
    // 40 steps of 100 ms.
    for (int i = 0; i < 40 && !NativePlayer.state().getBoolean("playing"); i++) host.step(100);
    assertTrue(NativePlayer.state().getBoolean("playing"));
  }
}
