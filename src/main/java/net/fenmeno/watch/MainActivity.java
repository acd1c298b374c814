package net.fenmeno.watch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.BridgeActivity;

import net.fenmeno.crash.CrashPlugin;

public class MainActivity extends BridgeActivity {
  /**
   * Written on the UI thread and read by LiveWorker on a worker thread, hence volatile.
   */
  static volatile boolean visible = false;
  // Together with watching: keeps the WebView resumed after pause (see onPause below).
  static volatile boolean backgroundListening;
  static volatile boolean watching = false;
  static volatile String pendingLink = null;
  // The Media3 native player view, placed over a rect of the WebView given by JS.
  private static MainActivity current;
  private PlayerView nativeView;
  private boolean nativeMini = false;   // mini mode shows no controller
  /**
   * Coordinates are CSS pixels from the page; nothing happens when no activity instance is
   * current.
   */
  static void nativeRect(final float x, final float y, final float w, final float h, final boolean on, final boolean mini) {
    MainActivity a = current; if (a == null) return;
    a.runOnUiThread(() -> { a.nativeMini = mini; a.placeNative(x, y, w, h, on); });
  }
  // Turning it off hides the native view at once, even if the rect path stalls.
  private static boolean nativeWanted = false;
  static void nativeViewVisible(final boolean on) {
    nativeWanted = on;
    MainActivity a = current; if (a == null) return;
    // Only hides here; showing again needs a placeNative call with a sized rect.
    a.runOnUiThread(() -> { if (a.nativeView != null && !on) a.nativeView.setVisibility(View.GONE); });
  }
  private void placeNative(float x, float y, float w, float h, boolean on) {
    try {
      WebView wv = getBridge().getWebView();
      if (nativeView == null) {
        nativeView = new PlayerView(this);
        nativeView.setUseController(true);
        nativeView.setShowPreviousButton(false);
        nativeView.setShowNextButton(false);
        nativeView.setShowFastForwardButton(false);
        nativeView.setShowRewindButton(false);
        nativeView.setControllerShowTimeoutMs(3000);
        nativeView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT); // bars, never crop
        nativeView.setShutterBackgroundColor(android.graphics.Color.BLACK);
        nativeView.setKeepContentOnPlayerReset(true); // avoid black flash on rebuild
        // Starts at 1px; shown below once a stream is attached AND the rect is sized.
        ((ViewGroup) findViewById(android.R.id.content)).addView(nativeView, new FrameLayout.LayoutParams(1, 1));
      }
      if (NativePlayer.player != null && nativeView.getPlayer() != NativePlayer.player)
        nativeView.setPlayer(NativePlayer.player);  // reattach a rebuilt player to the LONG-LIVED view
      nativeView.setUseController(!nativeMini);     // no controller over the mini strip
      // Visible only while a native stream is attached AND the page still wants it;
      // in audio-only mode the view stays hidden while the audio plays.
      boolean shouldShow = on && w > 1 && h > 1 && NativePlayer.active() && !NativePlayer.audioOnly;
      nativeView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
      if (!shouldShow) return;                      // hidden/no-stream: nothing to place
      float d = getResources().getDisplayMetrics().density;
      // Position relative to the view's parent, both measured in window coordinates.
      int[] loc = new int[2]; wv.getLocationInWindow(loc);
      int[] par = new int[2]; ((View) nativeView.getParent()).getLocationInWindow(par);
      // Scaled by density, e.g. w = 320 at density 2.75 gives 880 px.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(w * d), Math.round(h * d));
      nativeView.setLayoutParams(lp);
      // The WebView's window offset minus the parent's gives the WebView's position inside the
      // parent; e.g. x = 10 at density 2.75 adds 27.5 px to that.
      nativeView.setX(loc[0] - par[0] + x * d);
      nativeView.setY(loc[1] - par[1] + y * d);
    } catch (Exception e) { Log.w("SWEET-NATIVE", "placeNative " + e); }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor plugins must be registered before super.onCreate creates the bridge.
    registerPlugin(WatchPlugin.class);
    registerPlugin(CrashPlugin.class);
    super.onCreate(savedInstanceState);
    try {
      WebView wv = getBridge().getWebView();
      var s = wv.getSettings();
      s.setMediaPlaybackRequiresUserGesture(false);
      // No zoom and a fixed 100% text zoom, whatever the system font scale.
      s.setSupportZoom(false);
      s.setBuiltInZoomControls(false);
      s.setTextZoom(100);
      CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
    } catch (Exception ignored) {}
    // Back never walks WebView history: the page may close something itself
    // (window.appBack), otherwise the app moves to the background.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) { moveTaskToBack(true); return; }   // never let a null-WebView back kill the process
        // evaluateJavascript delivers the result JSON-encoded ("\"yes\""), hence contains rather
        // than equals.
        wv.evaluateJavascript("(function(){try{return window.appBack?String(window.appBack()):'no'}catch(e){return 'no'}})()", v -> {
          if (v != null && v.contains("yes")) return;   // the page handled it
          moveTaskToBack(true);                         // nothing to close: background, like HOME
        });
      }
    });
    // Set before take() so static callers can reach this instance right away.
    current = this;
    take(getIntent());
    try { if (getIntent() != null && getIntent().getBooleanExtra("sweet_tour", false)) {
      Log.i("SWEET-SELFTEST", "tour hook fired");
      WebView wv = getBridge().getWebView();
      wv.postDelayed(() -> wv.loadUrl(getBridge().getLocalUrl() + "/index.html?mock&tour=1"), 1500);
    } } catch (Exception ignored) {}
    try { String lt = getIntent() == null ? null : getIntent().getStringExtra("sweet_livetest");
      // The extra is pattern-checked before it becomes part of the page URL.
      if (lt != null && lt.matches("[A-Za-z0-9_,]{2,200}")) {
        Log.i("SWEET-SELFTEST", "livetest hook fired " + lt);
        WebView wv = getBridge().getWebView();
        wv.postDelayed(() -> wv.loadUrl(getBridge().getLocalUrl() + "/index.html?livetest=" + lt), 1500);
      } } catch (Exception ignored) {}
    try { String ct = getIntent() == null ? null : getIntent().getStringExtra("sweet_chattest");
      String vod = getIntent() == null ? null : getIntent().getStringExtra("sweet_vod");
      if (ct != null && ct.matches("[A-Za-z0-9_]{2,25}")) {
        Log.i("SWEET-SELFTEST", "chattest hook fired");
        WebView wv = getBridge().getWebView();
        String q = "chattest=" + ct + (vod != null && vod.matches("[0-9]{1,12}") ? "&vod=" + vod : "");
        wv.postDelayed(() -> wv.loadUrl(getBridge().getLocalUrl() + "/index.html?" + q), 1500);
      } } catch (Exception ignored) {}
    try { if (getIntent() != null && getIntent().getBooleanExtra("sweet_selftest", false)) {
      Log.i("SWEET-SELFTEST", "hook fired, loading mock self-test page");
      WebView wv = getBridge().getWebView();
      wv.postDelayed(() -> wv.loadUrl(getBridge().getLocalUrl() + "/index.html?mock&selftest=1"), 1500);
    } } catch (Exception ignored) {}
  }

  @Override
  protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); take(intent);
    // Test hook: report an audio-only toggle to the page.
    try { if (intent != null && intent.hasExtra("sweet_audioonly"))
      WatchPlugin.testEvent("audioOnly", intent.getBooleanExtra("sweet_audioonly", true)); } catch (Exception ignored) {} }

  private void take(Intent i) {
    if (i == null) return;
    // A VIEW intent carries the link as its data URI, a SEND intent as EXTRA_TEXT; any other
    // action is ignored.
    String link = Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null ? i.getData().toString()
        : Intent.ACTION_SEND.equals(i.getAction()) ? i.getStringExtra(Intent.EXTRA_TEXT) : null;
    if (link == null || link.isEmpty()) return;
    // Kept for the page to pick up in case linkArrived cannot deliver it yet.
    pendingLink = link;
    WatchPlugin.linkArrived(link);
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    NativePlayer.leave();
    // Show the chat overlay if it is armed, telling it whether native audio is playing.
    if (ChatOverlayService.armed(this)) ChatOverlayService.maybeShow(this, overlayAudioPlaying());
  }

  @Override
  public void onStop() {
    super.onStop();
    // LiveWorker posts live notifications only while this is false.
    visible = false;     // the background scheduler owns notifications from here
    // Skip for configuration changes (e.g. rotation).
    if (!isChangingConfigurations()) {
      NativePlayer.appHidden(this);
      ChatOverlayService.maybeShow(this, overlayAudioPlaying());
    }
  }

  /** True while the native player is genuinely audible (playWhenReady, not just attached). */
  private boolean overlayAudioPlaying() {
    try { return NativePlayer.active() && NativePlayer.player != null && NativePlayer.player.getPlayWhenReady(); }
    catch (Exception e) { return false; }
  }

  @Override
  public void onStart() { super.onStart(); visible = true; ChatOverlayService.hide(this); NativePlayer.returned(); }

  @Override
  public void onDestroy() { visible = false; if (current == this) current = null; super.onDestroy(); }

  @Override
  public void onPause() {
    super.onPause();
    // The page hears about pause/resume, while the notification flag follows start/stop.
    WatchPlugin.appVisible(false);
    if (watching && backgroundListening) {
      // Re-resume the WebView so its audio and timers keep running in the background.
      try { WebView wv = getBridge().getWebView(); wv.onResume(); wv.resumeTimers(); } catch (Exception ignored) {}
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Coming back: let the native player rebind to the view.
    NativePlayer.returned();
    WatchPlugin.appVisible(true);
  }
}
