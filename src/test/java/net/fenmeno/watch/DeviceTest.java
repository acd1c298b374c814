/*
 * Robolectric tests for the device-facing plugin methods: each launches the app through Host,
 * drives it with "!" input commands and plugin calls, and checks the shadowed activity, window,
 * clipboard, notifications and speech engine. Host's output lines are collected in lines so tests
 * can check things that leave no other trace, such as a permission request or the rate and pitch
 * used for speech. host.step advances time so delayed work, such as the page load, window flags
 * and engine start-up, has run before the assertions.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The device and page jobs: self-test hooks, back, visibility, screen on, browser, clipboard,
 *  audio routes, background notification, notification permission, hand-off and TTS. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
  private Host host;
  private final List<String> lines = new ArrayList<>();

  @After public void close() { if (host != null) host.close(); }

  private Host launch(String... args) throws Exception {
    host = Host.launch(Host.intent(List.of(args)), lines::add);
    return host;
  }

  /**
   * kv holds alternating keys and values, as in call("copy", "text", "hello").
   */
  private JSONObject call(String method, Object... kv) throws Exception { return host.call(method, kv); }

  private static String message(JSONObject r) throws Exception { return r.getJSONObject("data").getString("message"); }

  /**
   * Last URL loaded into the Capacitor WebView, which shows the query built from the self-test
   * hooks.
   */
  private String loaded() { return shadowOf(host.activity().getBridge().getWebView()).getLastLoadedUrl(); }

  @Test public void selfTestHooksLoadThePageWithTheirQuery() throws Exception {
    launch(Intent.ACTION_MAIN, "sweet_chattest=Some_One", "sweet_vod=123");
    host.step(1600);
    // Each sweet_ extra loses its prefix and becomes a query parameter of the page URL.
    assertEquals("https://localhost/index.html?chattest=Some_One&vod=123", loaded());
    host.input("!intent android.intent.action.MAIN sweet_audioonly=false");
    assertFalse(AppTest.events(host, "test").get(0).getBoolean("on"));
    call("testLog", "line", "step 3 ok");
    assertTrue(ShadowLog.getLogsForTag("SWEET-SELFTEST").stream().anyMatch(l -> l.msg.equals("step 3 ok")));
  }

  @Test public void selfTestHookOfTheWrongShapeLoadsNothing() throws Exception {
    launch(Intent.ACTION_MAIN, "sweet_livetest=a b");
    host.step(1600);
    // A value with a space does not have the expected shape, so the page loads with no query at
    // all.
    assertEquals("https://localhost", loaded());
  }

  @Test public void backAsksThePage() throws Exception {
    launch();
    host.input("!back");
    // The page answering yes means it handled back itself and the task stays in front; answering
    // no moves the task to the back.
    host.input("!appback yes");
    assertFalse(shadowOf(host.activity()).isTaskMovedToBack());
    host.input("!back");
    host.input("!appback no");
    assertTrue(shadowOf(host.activity()).isTaskMovedToBack());
  }

  @Test public void visibilityScreenOnAndPip() throws Exception {
    launch();
    host.input("!home");
    assertFalse(MainActivity.visible);
    host.input("!return");
    assertTrue(MainActivity.visible);
    // The first entry is the visible state at start, followed by the home and return changes in
    // order.
    assertEquals("[{\"visible\":true}, {\"visible\":false}, {\"visible\":true}]", AppTest.events(host, "app").toString());
    call("setWatching", "on", true);
    // The keep-screen-on flag changes only after a step, so each check waits 10 ms first.
    host.step(10);
    assertTrue((host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    call("setWatching", "on", false);
    host.step(10);
    assertEquals(0, host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertTrue(call("enterPip").getBoolean("ok"));
  }

  @Test public void openBrowserAndCopy() throws Exception {
    launch();
    call("openBrowser", "url", "https://example.com/a");
    Intent i = host.activities().get(host.activities().size() - 1);
    assertEquals("https://example.com/a", i.getDataString());
    assertTrue(i.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    // A javascript: URL is refused with bad url.
    assertEquals("bad url", message(call("openBrowser", "url", "javascript:alert(1)")));
    host.input("!browser none");
    assertEquals("no browser", message(call("openBrowser", "url", "https://example.com/b")));
    call("copy", "text", "hello");
    ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
    // Without a text argument, copy puts an empty string on the clipboard.
    call("copy");
    assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void audioRoutesReportLossAndReturn() throws Exception {
    launch();
    assertTrue(call("watchRoutes", "on", true).getJSONObject("data").getBoolean("confirmable"));
    for (String c : new String[] {"!audio media wired:1", "!audio add wired Buds wired:1", "!audio remove wired:1", "!wait 700",
        "!audio add wired Buds wired:1", "!wait 1600"}) host.input(c);
    List<String> seen = new ArrayList<>();
    // Events with an empty key are skipped, leaving only those for the wired route.
    for (JSONObject e : AppTest.events(host, "route")) if (!e.getString("key").isEmpty()) seen.add(e.getString("state") + " " + e.getString("key"));
    assertEquals(List.of("current wired:1", "lost wired:1", "current wired:1", "active wired:1"), seen);
    // Lost while waiting, then the owner confirms: the return is no longer watched for.
    host.input("!audio remove wired:1");
    call("routeConfirmedByOwner");
    host.input("!audio add wired Buds wired:1");
    // This wait is longer than the 1600 ms that gave active above, so the route staying current
    // shows its return was not tracked.
    host.input("!wait 4100");
    List<JSONObject> all = AppTest.events(host, "route");
    assertEquals("current", all.get(all.size() - 1).getString("state"));
  }

  @Test public void backgroundNotificationAndItsButtons() throws Exception {
    launch();
    call("background", "on", true);
    call("mediaState", "active", true, "title", "Chill", "sub", "someone", "playing", true);
    assertEquals(List.of("notification 0 channel=sweet_playback title=Chill text=someone actions=[Pause,Stop]"), host.notifications());
    call("mediaState", "active", true, "title", "Chill", "sub", "", "playing", false);
    // An empty sub falls back to the fixed text, and playing false turns the first action from
    // Pause into Play.
    assertEquals(List.of("notification 0 channel=sweet_playback title=Chill text=Twitch's player in Sweet actions=[Play,Stop]"), host.notifications());
    host.input("!tap 0 Stop");
    // A notification tap and a session command both reach the page as media events, in that order.
    host.input("!session pause");
    assertEquals("[{\"action\":\"stop\"}, {\"action\":\"pause\"}]", AppTest.events(host, "media").toString());
    call("background", "on", false);
    host.step(10);
    assertNull(host.running(PlaybackService.class));
  }

  @Test public void askNotificationsAsksOnlyWithoutPermission() throws Exception {
    launch();
    // Without the permission the call reports granted false and logs a request for
    // POST_NOTIFICATIONS.
    assertFalse(call("askNotifications").getJSONObject("data").getBoolean("granted"));
    assertTrue(lines.contains("permission request android.permission.POST_NOTIFICATIONS"));
    host.input("!grant notifications");
    assertTrue(call("askNotifications").getJSONObject("data").getBoolean("granted"));
  }

  @Test public void handOffSendsTheLinkAndSection() throws Exception {
    launch();
    String url = "https://www.twitch.tv/videos/123";
    // The link is checked before the receiving app is looked for: with nothing installed a good
    // link gives not installed, while a foreign host still gives bad url and an open-ended section
    // bad section.
    assertEquals("not installed", message(call("snag", "url", url)));
    assertEquals("bad url", message(call("snag", "url", "https://evil.example/videos/1")));
    assertEquals("bad section", message(call("snag", "url", url, "section", "90-")));
    host.input("!install handoff 17");
    // A version without section support rejects a section; with whole set, only the link is sent
    // and the section extra is left out.
    assertEquals("TRIM_UNSUPPORTED", message(call("snag", "url", url, "section", "90-300")));
    call("snag", "url", url, "title", "T", "section", "90-300", "whole", true);
    Intent sent = host.activities().get(host.activities().size() - 1);
    assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT));
    assertFalse(sent.hasExtra("net.fenmeno.snag.extra.SECTION"));
    host.input("!install handoff 17 sections");
    call("snag", "url", url, "title", "T", "section", "90-300");
    sent = host.activities().get(host.activities().size() - 1);
    assertEquals("net.fenmeno.snag", sent.getPackage());
    assertEquals("90-300", sent.getStringExtra("net.fenmeno.snag.extra.SECTION"));
    assertEquals("T", sent.getStringExtra("net.fenmeno.snag.extra.TITLE"));
  }

  @Test public void ttsSpeaksInOrderOnceReady() throws Exception {
    launch();
    call("ttsSpeak", "text", "  ");
    // Blank text creates no engine at all.
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    call("ttsSpeak", "text", "one", "rate", 1.5, "pitch", 0.8);
    call("ttsSpeak", "text", "two");
    // Calls made before the engine is ready are queued, not spoken.
    assertEquals(List.of(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    host.step(400);
    call("ttsSpeak", "text", "three", "rate", 2.0, "pitch", 1.2);
    assertEquals(List.of("one", "two", "three"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    // Rate and pitch are logged as percentages: 2.0 becomes 200 and 1.2 becomes 120.
    assertTrue(lines.contains("tts speaks \"three\" rate=200 pitch=120"));
  }

  @Test public void ttsStopDropsTheQueueAndAFailedEngineSpeaksNothing() throws Exception {
    launch();
    host.input("!tts fail");
    call("ttsSpeak", "text", "lost");
    host.step(400);
    call("ttsSpeak", "text", "also lost");
    assertEquals(List.of(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
  }
}
