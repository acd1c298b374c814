/*
 * Checks the channel-points WebView that PointsWeb creates. The points call sets a policy that
 * decides which page the view loads. Claims reported through the view's SweetPoints JavaScript
 * interface become "points" events and are stored, so pointsHistory lists the same items after a
 * relaunch. pointsShow shows or hides the view.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channel points: PointsWeb driven through points, pointsShow and pointsHistory. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
  private Host host;

  @After public void close() { if (host != null) host.close(); }

  private WebView pointsView() {
    // The points view is found by its SweetPoints JavaScript interface rather than by its position
    // among the WebViews.
    for (WebView w : host.webViews()) if (shadowOf(w).getJavascriptInterface("SweetPoints") != null) return w;
    throw new AssertionError("no points view");
  }

  private void points(String channel, boolean claim) throws Exception {
    host.call("points", new JSONObject().put("policy", new JSONObject().put("channel", channel).put("claim", claim)));
  }

  @Test public void claimPolicyLoadsTheChannelPage() throws Exception {
    host = AppTest.launch();
    points("SomeOne", true);
    // With claim on, the channel page is loaded using the lowercased name; with claim off, or with
    // a name that is not a valid channel, the view is left on about:blank.
    assertEquals("https://www.twitch.tv/someone", shadowOf(pointsView()).getLastLoadedUrl());
    points("SomeOne", false);
    assertEquals("about:blank", shadowOf(pointsView()).getLastLoadedUrl());
    points("no/such", true);   // not a channel name
    assertEquals("about:blank", shadowOf(pointsView()).getLastLoadedUrl());
  }

  @Test public void claimIsReportedAndKept() throws Exception {
    host = AppTest.launch();
    points("someone", true);
    // Host runs the interface on a thread of its own and steps the main thread until that thread
    // ends.
    host.input("!points-js {\"kind\":\"claim\",\"points\":50}");
    List<JSONObject> ev = AppTest.events(host, "points");
    JSONObject e = ev.get(ev.size() - 1);
    assertEquals("claim", e.getString("kind"));
    assertEquals(50, e.getInt("points"));
    // The channel is added from the policy, since the reported JSON does not carry one.
    assertEquals("someone", e.getString("channel"));
    JSONArray items = host.call("pointsHistory", new JSONObject()).getJSONObject("data").getJSONArray("items");
    assertEquals(e.toString(), items.getJSONObject(items.length() - 1).toString());
    // The next launch lists the same ledger, with pointsHistory as the page's first call.
    host.close();
    host = AppTest.launch();
    assertEquals(items.toString(), host.call("pointsHistory", new JSONObject()).getJSONObject("data").getJSONArray("items").toString());
  }

  @Test public void pointsShowTogglesTheView() throws Exception {
    host = AppTest.launch();
    host.call("pointsShow", new JSONObject().put("visible", true));
    assertEquals(View.VISIBLE, pointsView().getVisibility());
    host.call("pointsShow", new JSONObject().put("visible", false));
    assertEquals(View.GONE, pointsView().getVisibility());
  }
}
