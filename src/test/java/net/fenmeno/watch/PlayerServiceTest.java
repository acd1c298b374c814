/*
 * Checks that the media session of the native player exposes the live command but no skip
 * commands, that the live command brings playback back near the live edge, and that the
 * notification shows only Pause and Live. Stopping the player ends the service.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SweetPlayerService: the native player's session, its LIVE_CMD and the Live button. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
  private Host host;

  @After public void close() { if (host != null) host.close(); }

  @Test public void liveCommandThroughTheSession() throws Exception {
    host = AppTest.launch();
    host.twitch.live("somechannel", "Chill", "Music");
    // Sent as a raw JSON input line, the way a page call arrives in a script.
    host.input("{\"method\":\"nativeOpen\",\"options\":{\"channel\":\"somechannel\"}}");
    // Gives the stream 3 s to load before the session is queried.
    host.step(3000);
    JSONObject r = host.call("nativeTestLiveCommand", new JSONObject()).getJSONObject("data");
    assertTrue(r.getBoolean("liveCommandAvailable"));
    assertFalse(r.getBoolean("nextAvailable"));
    assertFalse(r.getBoolean("prevAvailable"));
    // A result of 0 means the session accepted the live command.
    assertEquals(0, r.getInt("cmdResult"));
    assertTrue(r.getBoolean("isLive"));
    host.step(500);
    JSONObject s = host.call("nativeState", new JSONObject()).getJSONObject("data");
    assertTrue(s.getBoolean("service"));
    // After the live command, playback is less than 4 s behind the live edge.
    assertTrue(s.toString(), s.getLong("behindMs") < 4000 && s.getString("note").startsWith("LIVE"));
    // Play/Pause and Live, without the skip buttons.
    assertTrue(String.join("\n", host.notifications()), host.notifications().stream().anyMatch(n -> n.endsWith("actions=[Pause,Live]")));

    host.call("nativeStop", new JSONObject());
    host.step(100);
    // After nativeStop and a short step, the service is no longer running.
    assertFalse(host.call("nativeState", new JSONObject()).getJSONObject("data").getBoolean("service"));
  }
}
