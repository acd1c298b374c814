package net.fenmeno.watch;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The bridge between web code and Android: links, the system browser,
 * the clipboard, notifications, downloads, speech and the native player.
 */
@CapacitorPlugin(name = "Watch")
public class WatchPlugin extends Plugin {

  /**
   * Set in load. The static forwarders drop their event while it is null, that is, before the
   * plugin has loaded.
   */
  private static WatchPlugin inst;
  private AudioRoutes routes;

  @Override
  public void load() {
    inst = this;
  }

  /** Forwards a link that arrives while running. */
  static void linkArrived(String url) {
    if (inst == null) return;
    JSObject o = new JSObject();
    o.put("url", url);
    // The last argument asks Capacitor to retain the event until a listener consumes it, so events
    // sent before the page subscribes are not lost.
    inst.notifyListeners("link", o, true);
  }

  /** Forwards a Picture-in-Picture state change. */
  static void pipChanged(boolean on) {
    if (inst == null) return;
    JSObject o = new JSObject();
    o.put("pip", on);
    inst.notifyListeners("pip", o, true);
  }

  /** Called when the app comes to the foreground or leaves it. */
  static void appVisible(boolean on) {
    if (inst == null) return;
    JSObject o = new JSObject();
    o.put("visible", on);
    inst.notifyListeners("app", o, true);
  }

  /** A media command, forwarded to the page. */
  static void mediaAction(String action) {
    if (inst == null) return;
    JSObject o = new JSObject();
    o.put("action", action);
    inst.notifyListeners("media", o, true);
  }

  /** A channel-points event, forwarded to the page. */
  static void pointsEvent(org.json.JSONObject data) {
    if (inst == null) return;
    // If the JSON cannot be converted, the event is dropped silently.
    try { inst.notifyListeners("points", JSObject.fromJSONObject(data), true); }
    catch (Exception ignored) {}
  }

  /** Consume the pending link, if any. */
  @PluginMethod
  public void takeLink(PluginCall call) {
    JSObject o = new JSObject();
    o.put("url", MainActivity.pendingLink);
    // Cleared after reading so a link is delivered once. The url is null when none is pending.
    MainActivity.pendingLink = null;
    call.resolve(o);
  }

  @PluginMethod
  public void setWatching(PluginCall call) {
    boolean on = MainActivity.watching = Boolean.TRUE.equals(call.getBoolean("on", false));
    // Window flags must change on the UI thread. The call resolves before the flag is actually
    // applied.
    getActivity().runOnUiThread(() -> {
      if (on) {
        getActivity().getWindow().addFlags(
          android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getActivity().getWindow().clearFlags(
          android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
    call.resolve();
  }

  @PluginMethod
  public void enterPip(PluginCall call) {
    // No-op: kept so callers still resolve.
    call.resolve();
  }

  @PluginMethod
  public void openBrowser(PluginCall call) {
    String url = call.getString("url");
    if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
      call.reject("bad url");
      return;
    }
    try {
      // Open in the DEFAULT BROWSER, not our own WebView. Resolve the user's
      // default browser via the CATEGORY_APP_BROWSER selector, and fall back
      // to a plain VIEW if there's no default browser set.
      Intent web;
      try {
        web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        // The selector restricts the target to a browser app. If none resolves, startActivity
        // throws and the plain VIEW below lets any handler of the URL take it.
        web.setSelector(Intent.makeMainSelectorActivity(
          Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER).getSelector());
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(web);
      } catch (Exception noDefaultBrowser) {
        web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(web);
      }
      call.resolve();
    } catch (Exception e) {
      // Reached only when the fallback VIEW also fails to start.
      call.reject("no browser");
    }
  }

  /** Copy text to the clipboard. */
  @PluginMethod
  public void copy(PluginCall call) {
    try {
      android.content.ClipboardManager cm = (android.content.ClipboardManager)
        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      // A missing text copies an empty string.
      cm.setPrimaryClip(android.content.ClipData.newPlainText("Sweet", call.getString("text", "")));
      call.resolve();
    } catch (Exception e) {
      call.reject("copy failed");
    }
  }

  /**
   * Start or stop watching audio-route changes. The answer says whether
   * routes can be confirmed (Android 13 and later).
   */
  @PluginMethod
  public void watchRoutes(PluginCall call) {
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
    // Created once and reused. Later calls only start or stop the same watcher and its listener.
    if (routes == null) {
      routes = new AudioRoutes(getContext(), (state, key, name, sure) -> {
        JSObject o = new JSObject();
        o.put("state", state);
        o.put("key", key);
        o.put("name", name == null ? "" : name);
        o.put("sure", sure);
        notifyListeners("route", o, true);
      });
    }
    if (on) routes.start(); else routes.stop();
    JSObject o = new JSObject();
    // Route confirmation needs API 33 or later.
    o.put("confirmable", Build.VERSION.SDK_INT >= 33);
    call.resolve(o);
  }

  /** The owner confirmed a route; forget the lost routes. */
  @PluginMethod
  public void routeConfirmedByOwner(PluginCall call) {
    // Does nothing if routes were never watched.
    if (routes != null) routes.forgetLost();
    call.resolve();
  }

  /**
   * Let playback continue in the background; switching it off stops the
   * playback service.
   */
  @PluginMethod
  public void background(PluginCall call) {
    MainActivity.backgroundListening = Boolean.TRUE.equals(call.getBoolean("on", false));
    // Switching background listening off also stops the playback service right away.
    if (!MainActivity.backgroundListening) PlaybackService.stop(getContext());
    call.resolve();
  }

  /** Mirror the current playback into the playback service. */
  @PluginMethod
  public void mediaState(PluginCall call) {
    if (!Boolean.TRUE.equals(call.getBoolean("active", false))) {
      PlaybackService.stop(getContext());
      call.resolve();
      return;
    }
    String title = call.getString("title", "Sweet");
    String sub = call.getString("sub", "");
    boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", true));
    // With no running service it is started with the values. Otherwise the static fields are set
    // first so that refresh shows the new title and subtitle.
    if (PlaybackService.inst == null) {
      PlaybackService.start(getContext(), title, sub, playing);
    } else {
      PlaybackService.title = title;
      PlaybackService.sub = sub;
      PlaybackService.refresh(playing);
    }
    call.resolve();
  }

  // ── Chat overlay --------------------------------------------
  // A small floating chat.

  /** Keep the overlay's configuration in step with the settings. */
  @PluginMethod
  public void overlayConfig(PluginCall call) {
    // These values steer the overlay service, so accept only the shapes
    // they can legitimately have rather than passing arbitrary input on.
    String ch = call.getString("channel", "");
    String by = call.getString("login", "");
    String tok = call.getString("token", "");
    // Values of the wrong shape become empty rather than rejecting the call. The channel is
    // lowercased only after it passes the check.
    if (!ch.matches("[A-Za-z0-9_]{0,25}")) ch = "";
    if (!by.matches("[A-Za-z0-9_]{0,25}")) by = "";
    if (!tok.matches("[A-Za-z0-9]{0,100}")) tok = "";
    ChatOverlayService.config(
      getContext(),
      ch.toLowerCase(),
      Boolean.TRUE.equals(call.getBoolean("enabled", false)),
      by,
      tok,
      call.getInt("size", 17),
      call.getString("title", ""));
    call.resolve();
  }

  /** Whether the "draw over other apps" permission is granted. */
  @PluginMethod
  public void overlayState(PluginCall call) {
    JSObject o = new JSObject();
    o.put("granted", android.provider.Settings.canDrawOverlays(getContext()));
    call.resolve(o);
  }

  /** Open the system screen for granting the overlay permission. */
  @PluginMethod
  public void overlayRequest(PluginCall call) {
    try {
      // The "package:" URI opens the permission screen for this app only.
      Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        android.net.Uri.parse("package:" + getContext().getPackageName()))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("no settings screen");
    }
  }

  // ── Twitch Live ------------------------------------
  // Live checks run periodically in LiveWorker.

  @PluginMethod
  public void liveWatch(PluginCall call) {
    android.content.SharedPreferences p = LiveWorker.prefs(getContext());
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    String login = call.getString("login", "");
    // Any disabled or malformed field turns this call into "stop": every stored value, tokens
    // included, is cleared and the worker is unscheduled. Only refresh may be empty.
    if (!enabled
        || !login.matches("[A-Za-z0-9_]{2,25}")
        || !call.getString("clientId", "").matches("[A-Za-z0-9]{10,64}")
        || !call.getString("token", "").matches("[A-Za-z0-9]{10,200}")
        || !call.getString("refresh", "").matches("[A-Za-z0-9]{0,200}")) {
      p.edit().clear().apply();
      LiveWorker.schedule(getContext(), false);
      call.resolve();
      return;
    }
    // The token expiry comes on the same call as the token.
    long expiresAt = call.getData().optLong("expiresAt", 0L);

    // While a refreshed token waits to be collected, a different token from
    // the page must not overwrite it.
    boolean keepFresh = p.getBoolean("fresh", false)
        && !call.getString("token", "").equals(p.getString("token", ""));
    // While a refreshed token is waiting for liveTokens, only the watch lists, login and client id
    // are updated. Token, refresh, expiresAt and the fresh flag are left untouched. If the page
    // sends the same token, the else branch runs and clears fresh.
    if (keepFresh) {
      p.edit()
        .putString("also", LiveWorker.cleanAlso(call.getString("also", "")))
        .putString("silent", LiveWorker.cleanAlso(call.getString("silent", "")))
        .apply();
      p.edit().putBoolean("enabled", true)
        .putString("login", login.toLowerCase())
        .putString("clientId", call.getString("clientId", ""))
        .apply();
    } else {
      // A normal update writes every field and clears fresh, so the page's token becomes the
      // stored one.
      p.edit()
        .putBoolean("enabled", true)
        .putString("login", login.toLowerCase())
        .putString("clientId", call.getString("clientId", ""))
        .putString("token", call.getString("token", ""))
        .putString("refresh", call.getString("refresh", ""))
        .putLong("expiresAt", expiresAt)
        .putString("also", LiveWorker.cleanAlso(call.getString("also", "")))
        .putString("silent", LiveWorker.cleanAlso(call.getString("silent", "")))
        .putBoolean("fresh", false)
        .apply();
    }
    LiveWorker.schedule(getContext(), true);
    call.resolve();
  }

  /** Hand refreshed tokens to the page once, then clear the fresh flag. */
  @PluginMethod
  public void liveTokens(PluginCall call) {
    android.content.SharedPreferences p = LiveWorker.prefs(getContext());
    JSObject o = new JSObject();
    // Tokens are handed over only once. After this the flag is cleared and later calls get an
    // empty object until the worker sets fresh again.
    if (p.getBoolean("fresh", false)) {
      o.put("access", p.getString("token", ""));
      o.put("refresh", p.getString("refresh", ""));
      o.put("expiresAt", p.getLong("expiresAt", 0L));
      p.edit().putBoolean("fresh", false).apply();
    }
    call.resolve(o);
  }

  /** Request notification permission on Android 13 and later. */
  @PluginMethod
  public void askNotifications(PluginCall call) {
    boolean granted = true;
    // Below Android 13 there is no runtime notification permission, so the answer is true without
    // asking.
    if (Build.VERSION.SDK_INT >= 33
        && getContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      try {
        getActivity().requestPermissions(
          new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 7331);
      } catch (Exception ignored) {}
      // The request's outcome is not awaited. Whenever a request was needed this answers false,
      // even if the user grants it in the dialog.
      granted = false;
    }
    JSObject o = new JSObject();
    o.put("granted", granted);
    call.resolve(o);
  }

  // ── VOD chat, straight off Twitch ------------------------------------
  // The comments request is fetched natively. Only the one comments
  // operation the page sends is forwarded.
  @PluginMethod
  public void vodComments(PluginCall call) {
    String body = call.getString("body", "");
    // One fixed operation, bounded in size.
    if (body.length() > 1500 || !body.contains("\"operationName\":\"VideoCommentsByOffsetOrCursor\"")) {
      call.reject("bad request");
      return;
    }
    // The request runs on a new thread per call so the network work stays off the plugin's calling
    // thread.
    new Thread(() -> {
      try {
        String[] r = LiveWorker.http("POST", TwitchHls.GQL, body,
          "Client-Id", TwitchHls.CLIENT_ID,
          "Content-Type", "application/json");
        // r[0] holds the HTTP status as a string and r[1] the body. Any status other than 200
        // rejects with that status.
        if (!"200".equals(r[0])) { call.reject("HTTP " + r[0]); return; }
        JSObject o = new JSObject();
        o.put("json", r[1]);
        call.resolve(o);
      } catch (Exception e) {
        call.reject(String.valueOf(e.getMessage()));
      }
    }).start();
  }

  // ── Self-test log -------------------------------------------------
  // Lines from the page are written to logcat under SWEET-SELFTEST.

  @PluginMethod
  public void testLog(PluginCall call) {
    // String.valueOf turns a null line into the text "null" rather than failing.
    android.util.Log.i("SWEET-SELFTEST", String.valueOf(call.getString("line", "")));
    call.resolve();
  }

  // ── Snag hand-off ------------------------

  @PluginMethod
  public void snag(PluginCall call) {
    String url = call.getString("url");
    // Refuse anything that is not a Twitch destination. A page running in
    // our WebView can reach this bridge, and must not be able to launch
    // Snag at an arbitrary target.
    if (url == null || !url.matches("https://www\\.twitch\\.tv/(videos/\\d+|[A-Za-z0-9_]{2,25})")) {
      call.reject("bad url"); return;
    }
    String sec = call.getString("section", "");
    String title = call.getString("title", "");

    // An empty section means the whole video. Otherwise it must be two digit runs of at most six
    // digits joined by a hyphen, for example "90-300".
    if (!sec.isEmpty() && !sec.matches("\\d{1,6}-\\d{1,6}")) {
      call.reject("bad section"); return;
    }

    // setPackage limits delivery to that one package. If it is not installed, startActivity throws
    // ActivityNotFoundException, which becomes "not installed".
    Intent i = new Intent(Intent.ACTION_SEND)
        .setPackage("net.fenmeno.snag")
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url)
        .putExtra("net.fenmeno.snag.extra.TITLE", title)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    boolean trim = !sec.isEmpty();
    if (trim) {
      // A Snag without section support cannot trim; only send the whole
      // VOD if the caller allowed it.
      if (!snagSupportsSections() && !Boolean.TRUE.equals(call.getBoolean("whole", false))) {
        call.reject("TRIM_UNSUPPORTED"); return;
      }
      if (snagSupportsSections()) {
        i.putExtra("net.fenmeno.snag.extra.SECTION", sec);
      }
    }
    try {
      getContext().startActivity(i);
      call.resolve();
    } catch (android.content.ActivityNotFoundException e) {
      call.reject("not installed");
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }

  /**
   * Trimming is assumed if the package declares the sections meta-data flag or its version code is
   * at least 18. A missing package or any lookup failure counts as unsupported.
   */
  private boolean snagSupportsSections() {
    try {
      android.content.pm.PackageManager pm = getContext().getPackageManager();
      android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(
        "net.fenmeno.snag", android.content.pm.PackageManager.GET_META_DATA);
      if (ai.metaData != null && ai.metaData.getBoolean(
          "net.fenmeno.snag.sections", false)) return true;
      return pm.getPackageInfo("net.fenmeno.snag", 0)
        .getLongVersionCode() >= 18;
    } catch (Exception e) {
      return false;
    }
  }

  // ── Channel points --------------------

  @PluginMethod
  public void points(PluginCall call) {
    JSObject policy = call.getObject("policy", new JSObject());
    getActivity().runOnUiThread(() -> {
      PointsWeb.get(getActivity()).configure(policy);
      call.resolve();
    });
  }

  @PluginMethod
  public void pointsShow(PluginCall call) {
    boolean open = Boolean.TRUE.equals(call.getBoolean("visible", true));
    getActivity().runOnUiThread(() -> {
      PointsWeb.get(getActivity()).show(open);
      call.resolve();
    });
  }

  @PluginMethod
  public void pointsHistory(PluginCall call) {
    JSObject o = new JSObject();
    try {
      // The ledger is passed as JSON text and reparsed. Any failure gives an empty list instead of
      // a rejection.
      o.put("items", new JSArray(
        PointsWeb.get(getActivity()).ledger().toString()));
    } catch (Exception e) {
      o.put("items", new JSArray());
    }
    call.resolve(o);
  }

  /** Forwards a test event to the page. */
  static void testEvent(String what, boolean ok) {
    if (inst == null) return;
    JSObject o = new JSObject();
    o.put("what", what);
    o.put("on", ok);
    inst.notifyListeners("test", o, true);
  }

  /** A native-player event, forwarded to the page. */
  static void nativeEvent(org.json.JSONObject data) {
    if (inst == null) return;
    try { inst.notifyListeners("native", JSObject.fromJSONObject(data), true); } catch (Exception ignored) {}
  }

  /**
   * Returns an empty object instead of throwing, so a resolve always gets a value.
   */
  private static JSObject js(org.json.JSONObject o) {
    try { return JSObject.fromJSONObject(o); } catch (Exception e) { return new JSObject(); }
  }

  /** A download event, forwarded to the page. */
  static void dlEvent(org.json.JSONObject data) {
    if (inst == null) return;
    try { inst.notifyListeners("dl", JSObject.fromJSONObject(data), true); } catch (Exception ignored) {}
  }

  /** The cap is in bytes. */
  @PluginMethod
  public void dlStart(PluginCall call) {
    String id = call.getString("id", "");
    // The id is validated before a download starts. An invalid id rejects without starting
    // anything.
    if (!AudioDl.validId(id)) { call.reject("bad id"); return; }
    // JS numbers arrive as doubles. The cast to long drops any fraction.
    double capBytes = call.getDouble("capBytes", 0.0);
    AudioDl.start(getContext(), id, call.getString("title", ""), (long) capBytes);
    call.resolve();
  }

  @PluginMethod
  public void dlPause(PluginCall call) {
    AudioDl.pause(call.getString("id", ""));
    call.resolve();
  }

  @PluginMethod
  public void dlDelete(PluginCall call) {
    AudioDl.delete(getContext(), call.getString("id", ""));
    call.resolve();
  }

  @PluginMethod
  public void dlList(PluginCall call) {
    JSObject o = new JSObject();
    try { o.put("items", new JSArray(AudioDl.list(getContext()).toString())); }
    catch (Exception e) { o.put("items", new JSArray()); }
    o.put("wifi", AudioDl.unmetered(getContext()));
    o.put("totalBytes", AudioDl.totalBytes(getContext()));
    call.resolve(o);
  }

  // ── Chat TTS, bridged to the Android system TTS ------------------------
  // One engine, spoken in order; `ttsStop` flushes it.

  private TextToSpeech tts;
  private boolean ttsReady;
  /**
   * Each entry is {text, rate, pitch}, kept in arrival order until the engine finishes
   * initialising.
   */
  private final java.util.ArrayList<Object[]> ttsPending = new java.util.ArrayList<>();

  @PluginMethod
  public void ttsSpeak(PluginCall call) {
    String text = call.getString("text", "");
    float rate = call.getFloat("rate", 1.0f);
    float pitch = call.getFloat("pitch", 1.0f);
    // Blank or whitespace-only text resolves without creating the engine.
    if (text == null || text.trim().isEmpty()) { call.resolve(); return; }
    getActivity().runOnUiThread(() -> {
      // The engine is created once, lazily, on the UI thread, with the application context so it
      // does not hold the activity. Its init callback drains utterances queued before it was
      // ready. The queue is cleared whether init succeeded or not.
      if (tts == null) {
        tts = new TextToSpeech(getContext().getApplicationContext(), status -> {
          ttsReady = (status == TextToSpeech.SUCCESS);
          if (ttsReady) {
            for (Object[] p : ttsPending) speakNow((String) p[0], (Float) p[1], (Float) p[2]);
          }
          ttsPending.clear();
        });
      }
      if (ttsReady) {
        speakNow(text, rate, pitch);
      } else {
        ttsPending.add(new Object[] { text, rate, pitch });
      }
      // Resolves once the text is spoken or queued, not when speech finishes.
      call.resolve();
    });
  }

  private void speakNow(String text, float rate, float pitch) {
    try {
      tts.setSpeechRate(rate);
      tts.setPitch(pitch);
      // QUEUE_ADD keeps utterances in order. Rate and pitch are set on the shared engine just
      // before each utterance. The nanoTime suffix gives each utterance its own id.
      tts.speak(text, TextToSpeech.QUEUE_ADD, null, "sweet-" + System.nanoTime());
    } catch (Exception ignored) {}
  }

  @PluginMethod
  public void ttsStop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Clearing the pending list too means text queued before init is dropped, not spoken later.
      ttsPending.clear();
      try {
        if (tts != null) tts.stop();
      } catch (Exception ignored) {}
      call.resolve();
    });
  }

  /** The engine's service connection ends with the plugin. */
  @Override
  protected void handleOnDestroy() {
    if (tts != null) tts.shutdown();
  }

  // ── Native player: transport + player events ----

  /** Open a video in the native player. */
  @PluginMethod
  public void nativeOpen(PluginCall call) {
    String channel = call.getString("channel", "");
    String vod = call.getString("vod", "");
    boolean audioOnly = Boolean.TRUE.equals(call.getBoolean("audioOnly", false));
    boolean test = Boolean.TRUE.equals(call.getBoolean("test", false));
    NativePlayer.open(getContext(), channel, vod, audioOnly,
      call.getString("quality", "Auto"), call.getString("title", ""),
      call.getString("sub", ""), test, new NativePlayer.Done() {
        @Override public void ok(org.json.JSONObject state) { call.resolve(js(state)); }
        @Override public void fail(String msg) { call.reject(msg == null ? "failed" : msg); }
      });
  }

  /** Run a transport op on the UI thread, then resolve the player's state. */
  private void onMain(PluginCall call, Runnable op) {
    // Every transport op answers with the player state read after the op ran. A thrown exception
    // rejects with its message.
    getActivity().runOnUiThread(() -> {
      try { op.run(); call.resolve(js(NativePlayer.state())); }
      catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    });
  }

  @PluginMethod public void nativeQuality(PluginCall call) {
    String q = call.getString("name", "Auto");
    onMain(call, () -> NativePlayer.setQuality(q));
  }
  @PluginMethod public void nativeAudioOnly(PluginCall call) {
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
    onMain(call, () -> NativePlayer.setAudioOnly(on));
  }
  @PluginMethod public void nativeVolume(PluginCall call) {
    double v = call.getDouble("volume", 1.0);
    onMain(call, () -> NativePlayer.setVolume((float) v));
  }
  @PluginMethod public void nativeMute(PluginCall call) {
    boolean m = Boolean.TRUE.equals(call.getBoolean("muted", true));
    onMain(call, () -> NativePlayer.setMuted(m));
  }
  @PluginMethod public void nativePlay(PluginCall call) { onMain(call, NativePlayer::play); }
  @PluginMethod public void nativePause(PluginCall call) { onMain(call, NativePlayer::pause); }
  /** Stop the native player. */
  @PluginMethod public void nativeStop(PluginCall call) {
    onMain(call, () -> NativePlayer.stop(getContext()));
  }
  @PluginMethod public void nativeState(PluginCall call) { onMain(call, () -> {}); }
  @PluginMethod public void nativeSleep(PluginCall call) {
    long seconds = call.getInt("seconds", 0);
    onMain(call, () -> NativePlayer.sleep(seconds));
  }
  @PluginMethod public void nativeBackground(PluginCall call) {
    String mode = call.getString("mode", "always");
    // Only "screenoff" and "never" are kept. Any other value, including a typo, becomes "always".
    onMain(call, () -> NativePlayer.bgMode =
      ("screenoff".equals(mode) || "never".equals(mode)) ? mode : "always");
  }
  @PluginMethod public void nativeSeek(PluginCall call) {
    // Fractional milliseconds are truncated.
    long ms = call.getDouble("ms", 0.0).longValue();
    onMain(call, () -> NativePlayer.seekMs(ms));
  }
  @PluginMethod public void nativeSpeed(PluginCall call) {
    double s = call.getDouble("speed", 1.0);
    onMain(call, () -> NativePlayer.setSpeed((float) s));
  }
  @PluginMethod public void nativeSkipSilence(PluginCall call) {
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    onMain(call, () -> NativePlayer.setSkipSilence(on));
  }
  @PluginMethod public void nativeLowLatency(PluginCall call) {
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    onMain(call, () -> NativePlayer.setLowLatency(on));
  }
  @PluginMethod public void nativeLive(PluginCall call) {
    onMain(call, NativePlayer::goLive);
  }
  /** Set the current stream's start time (UTC) and title. */
  @PluginMethod public void nativeMeta(PluginCall call) {
    String startedAt = call.getString("startedAt", "");
    String title = call.getString("title", null);
    onMain(call, () -> {
      try {
        // Only the first 19 characters are parsed, in "yyyy-MM-ddTHH:mm:ss" shape as UTC, so
        // fractional seconds and a trailing zone are ignored. A shorter string or a parse failure
        // stores 0. A new formatter is made per call because SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        NativePlayer.startedAtMs = startedAt.length() >= 19 ? f.parse(startedAt.substring(0, 19)).getTime() : 0;
      } catch (Exception e) { NativePlayer.startedAtMs = 0; }
      // A missing or empty title leaves the current title in place.
      if (title != null && !title.isEmpty()) NativePlayer.title = title;
    });
  }
  /** Diagnostics: run the native player's live-command test. */
  @PluginMethod public void nativeTestLiveCommand(PluginCall call) {
    getActivity().runOnUiThread(() ->
      NativePlayer.testLiveCommand(new NativePlayer.Done() {
        @Override public void ok(org.json.JSONObject state) { call.resolve(js(state)); }
        @Override public void fail(String msg) { call.reject(msg == null ? "failed" : msg); }
      }));
  }

  /** Position and size the native player surface, and show or hide it. */
  @PluginMethod
  public void nativeRect(PluginCall call) {
    MainActivity.nativeRect(
      call.getFloat("x", 0f), call.getFloat("y", 0f),
      call.getFloat("w", 0f), call.getFloat("h", 0f),
      Boolean.TRUE.equals(call.getBoolean("visible", false)),
      Boolean.TRUE.equals(call.getBoolean("mini", false)));
    call.resolve();
  }
}
