/*
 * Checks the chat overlay window that ChatOverlayService shows while native audio plays after the
 * app is left. playing() launches the app, opens a live channel and grants the overlay permission,
 * and each test then sends overlayConfig and acts on the window through Host's !overlay commands.
 * The window is read back through Host.overlay()'s one-line description and the scripts collected
 * in host.overlayScripts. !home shows the window; !return, the X button, a long press and a
 * disabled config each remove it.
 */
package net.fenmeno.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat overlay: overlayConfig, overlayState, overlayRequest and ChatOverlayService's window. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  private Host host;

  @After public void close() { if (host != null) host.close(); }

  /**
   * The token is fixed and the title empty; a login of "" stands for a user who is not signed in.
   */
  private JSONObject config(String channel, String login, int size, boolean enabled) throws Exception {
    return new JSONObject().put("channel", channel).put("enabled", enabled).put("login", login)
        .put("token", "abc123").put("size", size).put("title", "");
  }

  /** The overlay is wanted while native audio plays when the app is left. */
  private void playing() throws Exception {
    host = AppTest.launch();
    host.twitch.live("some_one", "Chill", "Music");
    host.call("nativeOpen", new JSONObject().put("channel", "some_one"));
    host.input("!grant overlay");
  }

  @Test public void leavingShowsTheChatAndReturningHidesIt() throws Exception {
    playing();
    host.call("overlayConfig", config("Some_One", "me", 17, true));
    host.input("!home");
    // The channel is lowercased, and the panel opens at 8,96 with the composer enabled because a
    // login is set.
    assertEquals("overlay panel title=some_one hint=Message composer=on at 8,96", host.overlay());
    host.input("!overlay-loaded");
    assertEquals("window.sweetStart({\"channel\":\"some_one\",\"login\":\"me\",\"token\":\"abc123\",\"size\":14})",
        host.overlayScripts.get(host.overlayScripts.size() - 1));
    host.input("!overlay-type say \"hi\"");
    host.input("!overlay-tap Send");
    // The typed text reaches the page as a JSON string, with its quotes escaped.
    assertEquals("window.sweetSend(\"say \\\"hi\\\"\")", host.overlayScripts.get(host.overlayScripts.size() - 1));
    // A change of size restarts the chat, kept in 12..22.
    host.call("overlayConfig", config("Some_One", "me", 30, true));
    // The restart runs on the main thread, so time has to pass before the new start script
    // appears.
    host.step(20);
    assertTrue(host.overlayScripts.get(host.overlayScripts.size() - 1).endsWith("\"size\":22})"));
    host.input("!return");
    assertNull(host.overlayRoot());
  }

  @Test public void bubbleDragOpenAndClose() throws Exception {
    playing();
    host.call("overlayConfig", config("some_one", "", 17, true));
    host.input("!home");
    // With no login the composer is disabled, and its hint asks the user to sign in.
    assertEquals("overlay panel title=some_one hint=Sign in inside Sweet to chat composer=off at 8,96", host.overlay());
    host.input("!overlay-tap -");
    host.input("!overlay-drag 50 -30");
    // "-" collapses the panel to a bubble, and the drag moves it by 50,−30: from 8,96 to 58,66.
    assertEquals("overlay bubble title=some_one hint=Sign in inside Sweet to chat composer=off at 58,66", host.overlay());
    host.input("!overlay-drag -500 -500");   // kept within the screen
    assertTrue(host.overlay().endsWith(" at 0,0"));
    host.input("!overlay-tap bubble");
    assertTrue(host.overlay().startsWith("overlay panel"));
    // X keeps it away until the app is returned to.
    host.input("!overlay-tap X");
    assertNull(host.overlayRoot());
    // After X, a direct maybeShow still shows nothing; only !return followed by !home lets the
    // window appear again.
    ChatOverlayService.maybeShow(host.activity(), true);
    host.step(0);
    assertNull(host.overlayRoot());
    host.input("!return");
    host.input("!home");
    assertNotNull(host.overlayRoot());
    // A long press on the bubble opens the app and closes the overlay.
    host.input("!overlay-tap -");
    host.input("!overlay-longpress");
    assertNull(host.overlayRoot());
    Intent last = host.activities().get(host.activities().size() - 1);
    assertEquals(MainActivity.class.getName(), last.getComponent().getClassName());
  }

  @Test public void configShapesPermissionAndDisabling() throws Exception {
    playing();
    host.call("overlayConfig", config("bad name!", "me", 17, true));
    // A malformed channel name leaves the stored channel empty.
    assertEquals("", ChatOverlayService.channel);
    host.input("!revoke overlay");
    assertFalse(host.call("overlayState", new JSONObject()).getJSONObject("data").getBoolean("granted"));
    host.call("overlayRequest", new JSONObject());
    Intent req = host.activities().get(host.activities().size() - 1);
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, req.getAction());
    // The settings request is addressed to this app's package, so the settings screen can open on
    // it.
    assertEquals("package:net.fenmeno.watch", req.getDataString());
    host.input("!grant overlay");
    host.call("overlayConfig", config("some_one", "me", 17, true));
    host.input("!home");
    assertNotNull(host.overlayRoot());
    // Disabling removes the window once the main thread has run for a short time.
    host.call("overlayConfig", config("some_one", "me", 17, false));
    host.step(20);
    assertNull(host.overlayRoot());
  }
}
