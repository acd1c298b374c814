/*
 * Robolectric tests that start the app through Host and call the plugin methods as the page does,
 * checking that a start-up VIEW link and a crash report are each handed over once and that a SEND
 * to the running app becomes a link event.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, links and crash reports through Capacitor's bridge, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private Host host;

  @After public void close() { if (host != null) host.close(); }

  /**
   * Host's output lines are dropped here; the other test classes reuse this launcher.
   */
  static Host launch(String... args) throws Exception {
    return Host.launch(Host.intent(Arrays.asList(args)), line -> {});
  }

  /**
   * An empty list when the app emitted nothing under that name.
   */
  static List<JSONObject> events(Host h, String name) { return h.events.getOrDefault(name, List.of()); }

  @Test public void viewLinkAtStartIsTakenOnce() throws Exception {
    host = launch(Intent.ACTION_VIEW, "https://www.twitch.tv/somechannel");
    assertEquals("https://www.twitch.tv/somechannel", host.call("takeLink", new JSONObject()).getJSONObject("data").getString("url"));
    assertFalse(host.call("takeLink", new JSONObject()).getJSONObject("data").has("url"));
  }

  @Test public void sendToRunningAppGivesLinkEvent() throws Exception {
    host = launch();
    host.input("!intent android.intent.action.SEND android.intent.extra.TEXT=\"look at https://www.twitch.tv/x\"");
    List<JSONObject> links = events(host, "link");
    assertEquals("look at https://www.twitch.tv/x", links.get(links.size() - 1).getString("url"));
    // Other actions carry no link.
    host.input("!intent android.intent.action.MAIN");
    // Only the count is compared: the MAIN intent must add no link event.
    assertEquals(links.size(), events(host, "link").size());
  }

  @Test public void crashReportIsHandedOverOnce() throws Exception {
    host = launch();
    // Calling the default handler directly makes CrashPlugin write its report file without a real
    // crash, so take can read it.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(() -> {}, "worker-7"), new IllegalStateException("boom"));
    String report = host.call("Crash", "take", new JSONObject()).getJSONObject("data").getString("report");
    assertTrue(report, report.contains("thread worker-7") && report.contains("IllegalStateException: boom"));
    // The first take deleted the file, so the second finds no report and data has no report key.
    assertFalse(host.call("Crash", "take", new JSONObject()).getJSONObject("data").has("report"));
  }
}
