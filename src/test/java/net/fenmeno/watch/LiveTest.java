/*
 * Robolectric tests for live-channel notifications and VOD comments, run against channels and
 * tokens registered on host.twitch. liveWatch stores the watch settings in LiveWorker's
 * preferences and enqueues unique work; "!live-check" runs a check, which posts nothing while the
 * app is visible or lacks the notification permission. A token refreshed during a check is held
 * until liveTokens hands it to the page once. The last test calls LiveWorker's static helpers
 * directly without launching the app.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Live notifications (liveWatch, LiveWorker, liveTokens) and vodComments against the Twitch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
  private Host host;

  @After public void close() { if (host != null) host.close(); }

  private JSONObject watch(String token, long expiresAt) throws Exception {
    // The also list mixes case, holds a name with a space and repeats the login; silent names
    // friend, whose notification goes to the quiet channel.
    return new JSONObject().put("enabled", true).put("login", "SomeOne").put("clientId", "abcdefghij12")
        .put("token", token).put("refresh", "refresh0123456789").put("expiresAt", expiresAt)
        .put("also", "Friend, bad name,someone").put("silent", "friend");
  }

  private Host started() throws Exception {
    host = AppTest.launch();
    // An access and refresh pair valid for 3600 s, plus two live channels.
    host.twitch.token("access0123456789", "refresh0123456789", 3600);
    host.twitch.live("SomeOne", "Hello\nworld", "Just Chatting");
    host.twitch.live("friend", "Second", "Music");
    return host;
  }

  private List<WorkInfo> work() throws Exception {
    return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(LiveWorker.WORK).get();
  }

  @Test public void liveWatchSchedulesAndClears() throws Exception {
    started();
    host.call("liveWatch", watch("access0123456789", 0));
    SharedPreferences p = LiveWorker.prefs(RuntimeEnvironment.getApplication());
    assertEquals("someone", p.getString("login", ""));
    // also drops the name with a space and lowercases the rest: "Friend, bad name,someone" becomes
    // friend,someone.
    assertEquals("friend,someone", p.getString("also", ""));
    assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
    // A refreshed token waiting for liveTokens is not overwritten by another one from the page.
    p.edit().putString("token", "fresh0123456789").putBoolean("fresh", true).apply();
    host.call("liveWatch", watch("other0123456789", 0));
    assertEquals("fresh0123456789", p.getString("token", ""));
    // A malformed field stops everything.
    host.call("liveWatch", watch("short", 0));
    // A token as short as short is rejected, so the stored settings are cleared and the work is
    // cancelled.
    assertFalse(p.contains("login"));
    assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
  }

  @Test public void newlyLiveChannelsAreAnnouncedOnce() throws Exception {
    started();
    host.call("liveWatch", watch("access0123456789", 0));
    host.input("!home");
    host.input("!live-check");   // no notification permission yet: nothing recorded
    assertEquals(0, host.notifications().size());
    host.input("!grant notifications");
    host.input("!live-check");
    List<String> n = host.notifications();
    assertEquals(n.toString(), 2, n.size());
    // Both notifications are posted but in no fixed order, so id 0 or 1 is accepted.
    assertTrue(n.toString(), n.contains("notification 0 channel=sweet_live title=SomeOne is LIVE: Hello world text=Just Chatting actions=[Listen]")
        || n.contains("notification 1 channel=sweet_live title=SomeOne is LIVE: Hello world text=Just Chatting actions=[Listen]"));
    assertTrue(n.toString(), n.stream().anyMatch(s -> s.contains("channel=sweet_live_quiet title=friend is LIVE: Second")));
    host.input("!tap 0 Listen");
    List<JSONObject> links = AppTest.events(host, "link");
    // Listen sends the channel's link with sweet_audio=1; which channel got id 0 is not fixed.
    assertTrue(links.get(links.size() - 1).getString("url").matches("https://www.twitch.tv/(someone|friend)\\?sweet_audio=1"));
    // The same streams are not announced again.
    ((android.app.NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
    host.input("!home");
    host.input("!live-check");
    assertEquals(0, host.notifications().size());
  }

  @Test public void visibleAppRecordsSilently() throws Exception {
    started();
    host.input("!grant notifications");
    host.call("liveWatch", watch("access0123456789", 0));
    host.input("!live-check");
    host.input("!home");
    host.input("!live-check");
    // The first check ran while visible and recorded both streams without notifying, so the
    // background check finds nothing new.
    assertEquals(0, host.notifications().size());
  }

  @Test public void expiringTokenIsRefreshedAndHandedOverOnce() throws Exception {
    started();
    // An expiry only 30 s away makes the check refresh the token first.
    host.call("liveWatch", watch("access0123456789", System.currentTimeMillis() + 30_000));
    host.input("!home");
    host.input("!live-check");
    JSONObject t = host.call("liveTokens", new JSONObject()).getJSONObject("data");
    // The new access token is 30 hex digits and the refresh token changes too.
    assertTrue(t.toString(), t.getString("access").matches("[0-9a-f]{30}") && !t.getString("refresh").equals("refresh0123456789"));
    assertTrue(t.getLong("expiresAt") > System.currentTimeMillis() + 3_600_000);
    // A second call returns an empty object, so the tokens are handed over once.
    assertEquals("{}", host.call("liveTokens", new JSONObject()).getJSONObject("data").toString());
  }

  @Test public void rejectedTokenIsRefreshed() throws Exception {
    started();
    host.call("liveWatch", watch("unknown0123456789", 0));   // the stand-in answers 401
    host.input("!home");
    host.input("!grant notifications");
    host.input("!live-check");
    // After the refresh both channels are announced.
    assertEquals(2, host.notifications().size());
    assertTrue(host.call("liveTokens", new JSONObject()).getJSONObject("data").has("access"));
  }

  @Test public void vodCommentsForwardsTheOneOperation() throws Exception {
    host = AppTest.launch();
    host.twitch.video("123", 3, "A video", true);
    host.twitch.comment("123", 10, "Bob", "hi there");
    String body = new JSONObject().put("operationName", "VideoCommentsByOffsetOrCursor")
        .put("variables", new JSONObject().put("videoID", "123").put("contentOffsetSeconds", 0)).toString();
    JSONObject r = host.call("vodComments", new JSONObject().put("body", body));
    // The reply body comes back as a string under data.json and is parsed here.
    JSONObject node = new JSONObject(r.getJSONObject("data").getString("json")).getJSONObject("data").getJSONObject("video")
        .getJSONObject("comments").getJSONArray("edges").getJSONObject(0).getJSONObject("node");
    assertEquals("Bob", node.getJSONObject("commenter").getString("displayName"));
    // Any other operation name fails.
    assertFalse(host.call("vodComments", new JSONObject().put("body", "{\"operationName\":\"Other\"}")).getBoolean("ok"));
    char[] pad = new char[1500];
    Arrays.fill(pad, ' ');
    // The same body padded with 1500 spaces is refused as bad request.
    assertEquals("bad request", host.call("vodComments", new JSONObject().put("body", body + new String(pad)))
        .getJSONObject("data").getString("message"));
  }

  @Test public void watchListRules() throws Exception {
    // logins puts the main login first, lowercased, then the trimmed, lowercased also names,
    // skipping blanks, repeats, main again and x.
    assertEquals(Arrays.asList("Main".toLowerCase(), "foo", "bar"), LiveWorker.logins("Main", " Foo, bar,,x,foo,main"));
    StringBuilder many = new StringBuilder();
    for (int i = 0; i < 30; i++) many.append("user").append(i).append(',');
    // 30 names are cut to 19.
    assertEquals(19, LiveWorker.cleanAlso(many.toString()).split(",").length);
    assertEquals("", LiveWorker.cleanAlso(null));
    JSONArray data = new JSONArray()
        .put(new JSONObject().put("user_login", "someone").put("type", "live"))            // no id
        .put(new JSONObject().put("id", "1").put("user_login", "SomeOne").put("type", "rerun"))
        .put(new JSONObject().put("id", "2").put("user_login", "SOMEONE").put("type", ""))
        .put(new JSONObject().put("id", "3").put("user_login", "other"));
    // pick matches user_login ignoring case and skips an entry with no id or type rerun, while an
    // empty or absent type is accepted; no match gives null.
    assertEquals("2", LiveWorker.pick(data, "someone").getString("id"));
    assertEquals("3", LiveWorker.pick(data, "other").getString("id"));
    assertEquals(null, LiveWorker.pick(data, "nobody"));
  }
}
