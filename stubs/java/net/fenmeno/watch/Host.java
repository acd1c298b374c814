package net.fenmeno.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * STAND-IN for the page and the device around the app, used by the start (Start) and the tests:
 * launches MainActivity under Robolectric, sends page calls through Capacitor's bridge as the
 * page's JS does, and does the host's part that Robolectric leaves out (a WebView package, the
 * start-up provider, a network, decoders, a browser and settings screen, creating and destroying
 * the services the app starts or stops, delivering activity intents to the running app). Every
 * resolve, reject and event, and what the device shows, goes to out as one line; the !commands
 * of input() are what the device or the user does.
 */
public final class Host {
  static final String[] EVENTS = {"link", "app", "media", "route", "native", "dl", "points", "test", "pip"};
  static final long STEP_MS = 10;

  final Consumer<String> out;
  final TwitchStub twitch;
  final Application app = org.robolectric.RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> ac;
  final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
  final Map<String, String> listeners = new ConcurrentHashMap<>();   // callbackId -> event name
  final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
  private final java.util.Set<String> quiet = ConcurrentHashMap.newKeySet();
  private final AtomicInteger ids = new AtomicInteger();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private final Map<WebView, String> urls = new IdentityHashMap<>();
  private final Map<WebView, String> scripts = new IdentityHashMap<>();
  final List<String> overlayScripts = new ArrayList<>();
  private final List<Intent> activities = new ArrayList<>();
  private MessageHandler handler;
  private int logSeen, startId;
  private boolean shown = true;
  private String asked;
  private android.webkit.ValueCallback<String> back;   // the page's window.appBack answer goes here
  private Thread.UncaughtExceptionHandler deviceHandler;
  static volatile boolean crashed;   // set by the start's handler: the app's process has ended
  private JSONObject lastNative = new JSONObject();

  private Host(Consumer<String> out) throws Exception {
    this.out = out;
    this.twitch = new TwitchStub();
  }

  /** Starts the app on this launch intent, as Android starts its process and activity. */
  static Host launch(Intent intent, Consumer<String> out) throws Exception {
    Host h = new Host(out);
    h.start(intent);
    return h;
  }

  private void start(Intent intent) throws Exception {
    deviceHandler = Thread.getDefaultUncaughtExceptionHandler();
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview";
    wv.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(wv);
    // A bind to the media session service creates it, as BIND_AUTO_CREATE does on a device.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SweetPlayerService.class),
        new AutoCreate(SweetPlayerService.class));
    network("wifi");
    codecs();
    // Starting an activity needs an app that takes the intent, as on a device.
    shadowOf(app).checkActivities(true);
    browser("default");
    android.content.IntentFilter overlay = filter(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Intent.CATEGORY_DEFAULT);
    overlay.addDataScheme("package");
    installActivity("com.android.settings", "com.android.settings.Overlay", overlay);
    launchApp(intent);
  }

  /** The app's process starts and its activity is launched; the device keeps its state. */
  private void launchApp(Intent intent) throws Exception {
    // Each launch is a new process: no start-up singletons from an earlier run in this JVM.
    for (String[] f : new String[][] {{"androidx.startup.AppInitializer", "sInstance"},
        {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}})
      field(Class.forName(f[0]), f[1]).set(null, null);
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "net.fenmeno.watch.androidx-startup");
    shown = true;
    asked = null;
    intent.setComponent(new ComponentName(app, MainActivity.class));
    ac = Robolectric.buildActivity(MainActivity.class, intent).setup();
    Bridge bridge = ac.get().getBridge();
    handler = new Page(bridge);
    field(Bridge.class, "msgHandler").set(bridge, handler);
    // The page subscribes to the plugin's events once it has loaded.
    for (String e : EVENTS) send("Watch", "addListener", new JSONObject().put("eventName", e), e);
    // The plugin thread takes calls in order: once this one is answered, every listener is in place.
    quiet.add("c" + (ids.get() + 1));   // the id send() gives it
    String id = send("Watch", "checkPermissions", new JSONObject(), null);
    while (!answers.containsKey(id)) step(STEP_MS);
    answers.remove(id);
  }

  MainActivity activity() { return ac.get(); }

  /** The page's side of the bridge: sees each resolve, reject and event. */
  private final class Page extends MessageHandler {
    Page(Bridge b) { super(b, b.getWebView(), null); }

    @Override public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
      if (handler != this) return;   // from a process that has ended
      try {
        String event = listeners.get(call.getCallbackId());
        JSONObject data = new JSONObject((ok != null ? ok : err == null ? new PluginResult() : err).toString());
        if (event != null) {
          events.computeIfAbsent(event, k -> new ArrayList<>()).add(data);
          String shown = event.equals("native") ? changed(data) : data.toString();
          if (!event.equals("native") || !shown.equals("{}")) print("event " + event + " " + shown);
        } else {
          if (!quiet.contains(call.getCallbackId())) print((err == null ? "resolve " : "reject ") + call.getPluginId() + "." + call.getMethodName() + " " + data);
          answers.put(call.getCallbackId(), new JSONObject().put("ok", err == null).put("data", data));
        }
      } catch (Exception e) { print("page error " + e); }
      super.sendResponseMessage(call, ok, err);
    }
  }

  /** Native events only show the fields that changed. */
  private synchronized String changed(JSONObject now) throws Exception {
    JSONObject d = new JSONObject();
    for (Iterator<String> it = now.keys(); it.hasNext(); ) {
      String k = it.next();
      if (!String.valueOf(now.get(k)).equals(String.valueOf(lastNative.opt(k)))) d.put(k, now.get(k));
    }
    lastNative = now;
    return d.toString();
  }

  synchronized void print(String line) { out.accept(line); }

  private String send(String plugin, String method, JSONObject options, String event) throws Exception {
    String id = "c" + ids.incrementAndGet();
    if (event != null) listeners.put(id, event);
    handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", options).toString());
    return id;
  }

  /** A page call; waits for its answer, {ok, data}. */
  JSONObject call(String method, JSONObject options) throws Exception { return call("Watch", method, options); }

  /** A page call to Watch with options given as name, value pairs. */
  JSONObject call(String method, Object... kv) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return call("Watch", method, o);
  }

  JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    String id = send(plugin, method, options, null);
    long until = System.nanoTime() + 60_000_000_000L;
    while (!answers.containsKey(id)) {
      if (crashed || System.nanoTime() > until) { print("no answer " + method); return new JSONObject().put("ok", false); }
      step(STEP_MS);
    }
    reconcile();
    return answers.remove(id);
  }

  /** One input line: a JSON page call, or a !command of the device or user. */
  void input(String line) throws Exception {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return;
    List<String> a = words(line.startsWith("!") ? line.substring(1) : "");
    if (ac == null && !(a.size() > 0 && List.of("restart", "wait", "twitch").contains(a.get(0)))) { print("app not running"); return; }
    if (!line.startsWith("!")) {
      JSONObject j = new JSONObject(line);
      call(j.optString("plugin", "Watch"), j.getString("method"), j.optJSONObject("options") == null
          ? new JSONObject() : j.getJSONObject("options"));
      ended();
      return;
    }
    step(0);   // what the last call left on the main thread runs first
    switch (a.get(0)) {
      case "intent": deliver(intent(a.subList(1, a.size()))); break;
      case "restart": if (ac != null) end(); launchApp(intent(a.subList(1, a.size()))); break;
      case "wait": step(Long.parseLong(a.get(1))); break;
      case "home": ac.userLeaving().pause().stop(); shown = false; break;
      case "return": ac.restart().resume(); shown = true; break;
      case "grant": case "revoke": permission(a.get(0).equals("grant"), a.get(1)); break;
      case "live-check": liveCheck(); break;
      case "network": network(a.get(1)); break;
      case "overlay": overlay(); break;
      case "window": print("window flags=0x" + Integer.toHexString(activity().getWindow().getAttributes().flags) + " keep-screen-on="
          + ((activity().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)); break;
      case "clipboard": {
        android.content.ClipData c = ((android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        print("clipboard " + (c == null ? "empty" : c.getItemAt(0).getText()));
        break;
      }
      case "browser": browser(a.get(1)); break;
      case "install": install(Long.parseLong(a.get(2)), a.size() > 3 && a.get(3).equals("sections")); break;
      case "audio": audio(a); break;
      case "session": session(a.get(1)); break;
      case "tts": ttsOk = a.get(1).equals("ok"); break;
      case "view": view(); break;
      case "screen": shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(a.get(1).equals("on")); break;
      case "overlay-loaded": { WebView w = find(overlayRoot(), WebView.class, null); shadowOf(w).getWebViewClient().onPageFinished(w, "https://overlay.sweet.local/"); break; }
      case "overlay-tap": overlayTap(a.get(1)); break;
      case "overlay-longpress": touch(find(overlayRoot(), android.widget.TextView.class, "Chat"), 0, 0, 700); break;
      case "overlay-type": {
        android.widget.EditText in = find(overlayRoot(), android.widget.EditText.class, null);
        if (in.isEnabled()) in.setText(line.substring(line.indexOf("overlay-type") + 12).trim()); else print("overlay composer disabled");
        break;
      }
      case "overlay-drag": {
        View v = find(overlayRoot(), android.widget.TextView.class, "Chat");
        touch(v.getVisibility() == View.VISIBLE ? v : (View) find(overlayRoot(), android.widget.Button.class, "X").getParent(),
            Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2)), 50);
        break;
      }
      case "tap": tap(Integer.parseInt(a.get(1)), a.size() > 2 ? a.get(2) : null); break;
      case "back": {
        activity().getOnBackPressedDispatcher().onBackPressed();
        // The app asks the page's window.appBack; the page answers with !appback.
        ShadowWebView w = shadowOf(activity().getBridge().getWebView());
        if (String.valueOf(w.getLastEvaluatedJavascript()).contains("appBack")) back = w.getLastEvaluatedJavascriptCallback();
        break;
      }
      case "appback": answerBack(a.get(1)); break;
      case "notifications": notifications(); break;
      case "points-loaded": pointsLoaded(); break;
      case "points-js": pointsJs(line.substring(line.indexOf("points-js") + 9).trim()); break;
      case "twitch": twitch(a); break;
      default: print("unknown command " + a.get(0));
    }
    step(0);
    ended();
  }

  /** After a crash the app's process has ended, as on a device; !restart launches it again. */
  private void ended() {
    if (!crashed) return;
    crashed = false;
    if (ac != null) end();
    print("app ended");
  }

  /** An activity intent to the running singleTask activity: it comes to the front and gets it. */
  private void deliver(Intent i) {
    if (!shown) ac.restart();
    else ac.pause();
    ac.newIntent(i).resume();
    shown = true;
  }

  /** ACTION [data] [extra=value ...]; true/false values are booleans. */
  static Intent intent(List<String> a) {
    Intent i = new Intent(a.isEmpty() ? Intent.ACTION_MAIN : a.get(0));
    for (String s : a.subList(Math.min(1, a.size()), a.size())) {
      int eq = s.indexOf('=');
      int scheme = s.indexOf("://");
      if (eq < 0 || (scheme >= 0 && scheme < eq)) { i.setData(Uri.parse(s)); continue; }
      String k = s.substring(0, eq), v = s.substring(eq + 1);
      if (v.equals("true") || v.equals("false")) i.putExtra(k, Boolean.parseBoolean(v)); else i.putExtra(k, v);
    }
    return i;
  }

  static List<String> words(String s) {
    List<String> out = new ArrayList<>();
    Matcher m = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+").matcher(s);
    while (m.find()) out.add(m.group().replace("\"", ""));
    return out;
  }

  /** The page answers the app's window.appBack question; the task moves to the back or stays. */
  private void answerBack(String answer) throws Exception {
    if (back == null) { print("back not asked"); return; }
    field(org.robolectric.shadows.ShadowActivity.class, "isTaskMovedToBack").set(shadowOf(activity()), false);
    back.onReceiveValue("\"" + answer + "\"");
    back = null;
    if (!shadowOf(activity()).isTaskMovedToBack()) { print("task stayed"); return; }
    if (shown) ac.pause().stop();   // the task goes behind the others: the activity stops
    shown = false;
    print("task moved to back");
  }

  /** The channel-points view reports its page loaded; prints the script the app runs there. */
  private void pointsLoaded() throws Exception {
    WebView w = pointsView();
    if (w == null) { print("points view none"); return; }
    field(ShadowWebView.class, "lastEvaluatedJavascript").set(shadowOf(w), null);
    shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
    String js = shadowOf(w).getLastEvaluatedJavascript();
    print("points page " + shadowOf(w).getLastLoadedUrl() + (js == null ? " runs nothing" : " runs " + js.substring(0, Math.min(60, js.length()))));
  }

  /** PointsWeb's WebView, or null before the app has made it. */
  private WebView pointsView() {
    for (WebView w : webViews()) if (shadowOf(w).getJavascriptInterface("SweetPoints") != null) return w;
    return null;
  }

  private void twitch(List<String> a) throws Exception {
    switch (a.get(1)) {
      case "live": twitch.live(a.get(2), a.size() > 3 ? a.get(3) : "", a.size() > 4 ? a.get(4) : "",
          !(a.size() > 5 && a.get(5).equals("noaudio"))); break;
      case "offline": twitch.offline(a.get(2)); break;
      case "video": twitch.video(a.get(2), Integer.parseInt(a.get(3)), a.size() > 4 ? a.get(4) : "",
          !(a.size() > 5 && a.get(5).equals("live"))); break;
      case "comment": twitch.comment(a.get(2), Integer.parseInt(a.get(3)), a.get(4), a.get(5)); break;
      case "token": twitch.token(a.get(2), a.get(3), Long.parseLong(a.get(4))); break;
      case "down": twitch.down = true; break;
      case "up": twitch.down = false; break;
      case "slow": twitch.slowMs = Long.parseLong(a.get(2)); break;
      default: print("unknown twitch command " + a.get(1));
    }
  }

  /** Delivers JSON to PointsWeb's JavaScript interface, on a thread of its own as a WebView does. */
  void pointsJs(String json) throws Exception {
    WebView w = pointsView();
    if (w == null) return;
    Object o = shadowOf(w).getJavascriptInterface("SweetPoints");
    for (Method m : o.getClass().getMethods()) {
      if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
      Thread t = new Thread(() -> { try { m.invoke(o, json); } catch (Exception e) { print("js error " + e); } });
      t.start();
      while (t.isAlive()) step(STEP_MS);
    }
  }

  /** notifications, overlay or a permission's name. */
  void permission(boolean on, String name) {
    if (name.equals("overlay")) { org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(on); return; }
    String p = name.equals("notifications") ? android.Manifest.permission.POST_NOTIFICATIONS
        : name.contains(".") ? name : "android.permission." + name;
    if (on) shadowOf(app).grantPermissions(p); else shadowOf(app).denyPermissions(p);
  }

  /** The device's network: wifi (unmetered) or mobile; network callbacks hear of it as they register. */
  void network(String kind) {
    android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
    android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
    var sc = shadowOf(caps);
    sc.addTransportType(kind.equals("wifi") ? android.net.NetworkCapabilities.TRANSPORT_WIFI : android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
    sc.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
    sc.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    if (kind.equals("wifi")) sc.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    told.clear();
  }

  private final java.util.Set<Object> told = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

  private void tellNetwork() {
    android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
    for (android.net.ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
      if (!told.add(cb)) continue;
      cb.onAvailable(cm.getActiveNetwork());
      cb.onCapabilitiesChanged(cm.getActiveNetwork(), cm.getNetworkCapabilities(cm.getActiveNetwork()));
    }
  }

  /**
   * The period of the live check passes, and WorkManager runs the enqueued work as it does on a
   * device; the host waits for it. WorkManager reads the wall clock, which does not move here:
   * its stored schedule is moved back by the period instead.
   */
  void liveCheck() throws Exception {
    androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(app);
    androidx.work.impl.WorkManagerImpl impl = androidx.work.impl.WorkManagerImpl.getInstance(app);
    androidx.work.impl.model.WorkSpecDao dao = impl.getWorkDatabase().workSpecDao();
    Thread t = new Thread(() -> {
      for (androidx.work.impl.model.WorkSpec.IdAndState s : dao.getWorkSpecIdAndStatesForName(LiveWorker.WORK))
        dao.setLastEnqueueTime(s.id, dao.getWorkSpec(s.id).lastEnqueueTime - Duration.ofMinutes(15).toMillis());
      impl.rescheduleEligibleWork();
    });
    t.start();
    while (t.isAlive()) step(STEP_MS);   // WorkManager's database work may wait on the main thread
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    boolean ran = false;
    for (long until = System.nanoTime() + 20_000_000_000L; System.nanoTime() < until; ) {
      List<androidx.work.WorkInfo> l = wm.getWorkInfosForUniqueWork(LiveWorker.WORK).get();
      androidx.work.WorkInfo.State st = l.isEmpty() ? null : l.get(0).getState();
      if (st == androidx.work.WorkInfo.State.RUNNING) ran = true;
      else if (ran || st != androidx.work.WorkInfo.State.ENQUEUED) break;
      step(STEP_MS);
    }
    print("live check " + (ran ? "ran" : "did not run"));
  }

  /** Taps notification N, or its action named ACTION, as the notification shade does. */
  void tap(int n, String action) throws Exception {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification no = shadowOf(nm).getAllNotifications().get(n);
    android.app.PendingIntent pi = no.contentIntent;
    if (action != null) for (Notification.Action x : no.actions) if (action.contentEquals(x.title)) pi = x.actionIntent;
    pi.send();
  }

  /** The device's decoders for the placeholder media: H.264 pictures and AAC sound (silence). */
  static void codecs() {
    org.robolectric.shadows.ShadowMediaCodec.clearCodecs();
    org.robolectric.shadows.ShadowMediaCodecList.reset();
    decoder("video/avc", 1 << 20, 1 << 16, (in, out) -> in.position(in.limit()));
    // AAC: 1024 samples of 16-bit stereo for each frame in.
    decoder("audio/mp4a-latm", 1 << 16, 4096, (in, out) -> { in.position(in.limit()); out.put(new byte[4096]); });
  }

  private static void decoder(String mime, int inSize, int outSize, org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec codec) {
    android.media.MediaFormat f = new android.media.MediaFormat();
    f.setString(android.media.MediaFormat.KEY_MIME, mime);
    String name = "host.decoder." + mime.replace('/', '.');
    var caps = org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(false);
    if (mime.startsWith("video/")) caps.setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {profile(
            android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel51)});
    else caps.setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {profile(
        android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)});
    org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
        .setName(name).setCapabilities(caps.build()).build());
    org.robolectric.shadows.ShadowMediaCodec.addDecoder(name, new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(inSize, outSize, codec));
  }

  private static android.media.MediaCodecInfo.CodecProfileLevel profile(int p, int l) {
    android.media.MediaCodecInfo.CodecProfileLevel x = new android.media.MediaCodecInfo.CodecProfileLevel();
    x.profile = p;
    x.level = l;
    return x;
  }

  // ---- the device's apps: a browser, a settings screen, the hand-off app

  static final String BROWSER = "org.example.browser", HANDOFF = "net.fenmeno.snag";

  private void installActivity(String pkg, String cls, android.content.IntentFilter... filters) {
    var pm = shadowOf(app.getPackageManager());
    ComponentName c = new ComponentName(pkg, cls);
    pm.addActivityIfNotPresent(c);
    for (android.content.IntentFilter f : filters) pm.addIntentFilterForActivity(c, f);
  }

  private static android.content.IntentFilter filter(String action, String... categories) {
    android.content.IntentFilter f = new android.content.IntentFilter(action);
    for (String c : categories) f.addCategory(c);
    return f;
  }

  /** default: a browser that is the default one; viewer: only something that views links; none. */
  void browser(String kind) {
    shadowOf(app.getPackageManager()).removePackage(BROWSER);
    if (kind.equals("none")) return;
    android.content.IntentFilter view = filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, Intent.CATEGORY_BROWSABLE);
    view.addDataScheme("http");
    view.addDataScheme("https");
    if (kind.equals("viewer")) installActivity(BROWSER, BROWSER + ".View", view);
    else installActivity(BROWSER, BROWSER + ".Main", view, filter(Intent.ACTION_MAIN, Intent.CATEGORY_DEFAULT, Intent.CATEGORY_APP_BROWSER));
  }

  /** Installs the hand-off app at that version code, declaring section support when asked. */
  void install(long version, boolean sections) {
    PackageInfo p = new PackageInfo();
    p.packageName = HANDOFF;
    p.setLongVersionCode(version);
    p.applicationInfo = new android.content.pm.ApplicationInfo();
    p.applicationInfo.packageName = HANDOFF;
    if (sections) { p.applicationInfo.metaData = new android.os.Bundle(); p.applicationInfo.metaData.putBoolean(HANDOFF + ".sections", true); }
    shadowOf(app.getPackageManager()).installPackage(p);
    android.content.IntentFilter send = filter(Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT);
    try { send.addDataType("text/plain"); } catch (android.content.IntentFilter.MalformedMimeTypeException e) { throw new IllegalStateException(e); }
    installActivity(HANDOFF, HANDOFF + ".Share", send);
  }

  // ---- audio outputs

  private final Map<String, android.media.AudioDeviceInfo> outputs = new LinkedHashMap<>();
  private String media = "";
  static final Map<String, Integer> TYPES = Map.of("wired", android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      "headset", android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET, "a2dp", android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
      "sco", android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "usb", android.media.AudioDeviceInfo.TYPE_USB_HEADSET,
      "ble", android.media.AudioDeviceInfo.TYPE_BLE_HEADSET, "speaker", android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);

  /** add TYPE NAME ADDRESS | remove ADDRESS | media ADDRESS (the output that carries media) | noisy */
  void audio(List<String> a) throws Exception {
    var sa = shadowOf(app.getSystemService(android.media.AudioManager.class));
    switch (a.get(1)) {
      case "add": {
        android.media.AudioDeviceInfo d = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(TYPES.get(a.get(2))).build();
        Object port = field(android.media.AudioDeviceInfo.class, "mPort").get(d);
        field(android.media.AudioPort.class, "mName").set(port, a.get(3));
        field(android.media.AudioDevicePort.class, "mAddress").set(port, a.get(4));
        outputs.put(a.get(4), d);
        mediaRoute();
        sa.addOutputDevice(d, true);
        break;
      }
      case "remove": {
        android.media.AudioDeviceInfo d = outputs.remove(a.get(2));
        mediaRoute();   // media moves to the speaker
        sa.removeOutputDevice(d, true);
        break;
      }
      case "media": media = a.get(2); mediaRoute(); break;
      case "noisy": app.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)); break;
      default: print("unknown audio command " + a.get(1));
    }
  }

  private void mediaRoute() {
    android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA)
        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE).build();
    shadowOf(app.getSystemService(android.media.AudioManager.class)).setAudioDevicesForAttributes(attrs, outputs.containsKey(media)
        ? com.google.common.collect.ImmutableList.of(outputs.get(media)) : com.google.common.collect.ImmutableList.of());
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A transport control from the system to the background playback session. */
  void session(String what) throws Exception {
    if (PlaybackService.inst == null) { print("session none"); return; }
    Object handler = field(android.media.session.MediaSession.class, "mCallback").get(field(PlaybackService.class, "session").get(PlaybackService.inst));
    android.media.session.MediaSession.Callback cb = (android.media.session.MediaSession.Callback)
        field(handler.getClass(), "mCallback").get(handler);
    if (what.equals("play")) cb.onPlay(); else if (what.equals("pause")) cb.onPause(); else cb.onStop();
  }

  // ---- text to speech: the engine starts, then speaks

  private boolean ttsOk = true;
  private android.speech.tts.TextToSpeech tts;
  private int spoken;

  private void ttsEngine() throws Exception {
    android.speech.tts.TextToSpeech t = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (t != null && t != tts) {
      tts = t;
      spoken = 0;
      boolean ok = ttsOk;
      new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(t).getOnInitListener()
          .onInit(ok ? android.speech.tts.TextToSpeech.SUCCESS : android.speech.tts.TextToSpeech.ERROR), 300);
    }
    if (tts == null) return;
    List<String> said = ((HostShadows.Speech) org.robolectric.shadow.api.Shadow.extract(tts)).said;
    for (; spoken < said.size(); spoken++) print("tts speaks " + said.get(spoken));
  }

  /** The native PlayerView over the page: visibility, position and size. */
  String view() {
    androidx.media3.ui.PlayerView v = find(activity().findViewById(android.R.id.content), androidx.media3.ui.PlayerView.class, null);
    String s = v == null ? "view none" : "view " + (v.getVisibility() == View.VISIBLE ? "visible" : "hidden")
        + " at " + Math.round(v.getX()) + "," + Math.round(v.getY()) + " size " + v.getLayoutParams().width + "x" + v.getLayoutParams().height
        + " controller=" + (v.getUseController() ? "on" : "off");
    print(s);
    return s;
  }

  /** The chat overlay's window, or null when none is shown. */
  View overlayRoot() {
    ChatOverlayService o = running(ChatOverlayService.class);
    if (o == null) return null;
    android.view.WindowManager wm = (android.view.WindowManager) o.getSystemService(Context.WINDOW_SERVICE);
    for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
      if (find(v, WebView.class, null) != null && find(v, android.widget.EditText.class, null) != null) return v;
    return null;
  }

  /** Prints the overlay window: panel or bubble, title, hint, position. */
  String overlay() {
    View r = overlayRoot();
    String s;
    if (r == null) s = "overlay none";
    else {
      android.widget.TextView bubble = find(r, android.widget.TextView.class, "Chat");
      android.widget.EditText in = find(r, android.widget.EditText.class, null);
      ViewGroup head = (ViewGroup) find(r, android.widget.Button.class, "X").getParent();
      android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) r.getLayoutParams();
      s = "overlay " + (bubble.getVisibility() == View.VISIBLE ? "bubble" : "panel")
          + " title=" + ((android.widget.TextView) head.getChildAt(0)).getText() + " hint=" + in.getHint()
          + " composer=" + (in.isEnabled() ? "on" : "off") + " at " + lp.x + "," + lp.y;
    }
    print(s);
    return s;
  }

  private void overlayTap(String what) {
    if (what.equals("bubble")) touch(find(overlayRoot(), android.widget.TextView.class, "Chat"), 0, 0, 50);
    else {
      android.widget.Button b = find(overlayRoot(), android.widget.Button.class, what);
      if (b.isEnabled()) b.performClick(); else print("overlay " + what + " disabled");
    }
  }

  /** A finger down on v, moved by dx, dy, and up after ms. */
  private void touch(View v, int dx, int dy, long ms) {
    long t = android.os.SystemClock.uptimeMillis();
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
    if (dx != 0 || dy != 0)
      v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
    step(ms);
    v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + ms, android.view.MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
  }

  /** The first view of that type under v, with that text when text is given. */
  static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || text.contentEquals(((android.widget.TextView) v).getText()))) return type.cast(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), type, text);
        if (t != null) return t;
      }
    return null;
  }

  List<String> notifications() {
    List<String> list = new ArrayList<>();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    int n = 0;
    for (Notification no : shadowOf(nm).getAllNotifications()) {
      StringBuilder s = new StringBuilder("notification ").append(n++).append(" channel=").append(no.getChannelId())
          .append(" title=").append(no.extras.getCharSequence(Notification.EXTRA_TITLE))
          .append(" text=").append(no.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" actions=[");
      if (no.actions != null) for (int i = 0; i < no.actions.length; i++) s.append(i > 0 ? "," : "").append(no.actions[i].title);
      list.add(s.append(']').toString());
    }
    list.forEach(this::print);
    return list;
  }

  /**
   * Lets time pass as on a device: the main looper and Robolectric's clock move in small steps,
   * kept in pace with the wall clock that the app also reads.
   */
  void step(long ms) {
    long start = System.nanoTime(), done = 0;
    do {
      long d = Math.min(STEP_MS, ms);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
      reconcile();
      done += d;
      long ahead = done - (System.nanoTime() - start) / 1_000_000;
      if (ahead > 0) try { Thread.sleep(ahead); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    } while (done < ms);
  }

  /** What Android does on its own between steps, and what the device shows. */
  private void reconcile() {
    var sa = shadowOf(app);
    tellNetwork();
    try { ttsEngine(); } catch (Exception e) { print("tts error " + e); }
    String perm = ac == null || shadowOf(activity()).getLastRequestedPermission() == null ? null
        : String.join(",", shadowOf(activity()).getLastRequestedPermission().requestedPermissions);
    if (perm != null && !perm.equals(asked)) { asked = perm; print("permission request " + perm); }
    Intent i;
    while ((i = sa.getNextStartedService()) != null) {
      ServiceController<? extends Service> sc = service(i.getComponent());
      sc.withIntent(i).startCommand(0, ++startId);
    }
    while ((i = sa.getNextStoppedService()) != null) destroy(i.getComponent());
    for (ServiceController<? extends Service> sc : new ArrayList<>(services.values()))
      if (shadowOf(sc.get()).isStoppedBySelf()) destroy(new ComponentName(app, sc.get().getClass()));
    while ((i = sa.getNextStartedActivity()) != null) {
      activities.add(i);
      if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) deliver(i);
      String extras = "";
      if (i.getExtras() != null) for (String k : new java.util.TreeSet<>(i.getExtras().keySet())) extras += (extras.isEmpty() ? "" : ", ") + k + "=" + i.getExtras().get(k);
      print("activity started " + String.valueOf(i).replace("(has extras)", "extras={" + extras + "}") + (i.getSelector() != null ? " selector " + i.getSelector() : ""));
    }
    for (WebView w : webViews()) {
      String u = shadowOf(w).getLastLoadedUrl();
      if (u != null && !u.equals(urls.get(w))) { urls.put(w, u); print("webview loads " + u); }
    }
    View o = overlayRoot();
    WebView ow = o == null ? null : find(o, WebView.class, null);
    String js = ow == null ? null : shadowOf(ow).getLastEvaluatedJavascript();
    if (js != null && !js.equals(scripts.put(ow, js))) { overlayScripts.add(js); print("overlay runs " + js); }
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logSeen < logs.size(); logSeen++) {
      ShadowLog.LogItem l = logs.get(logSeen);
      if (l.tag != null && l.tag.startsWith("SWEET-")) print("log " + l.tag + ": " + l.msg);
    }
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> service(ComponentName c) {
    try {
      Class<? extends Service> cls = (Class<? extends Service>) Class.forName(c.getClassName());
      ServiceController<? extends Service> sc = services.get(cls);
      if (sc == null) {
        sc = Robolectric.buildService(cls).create();
        services.put(cls, sc);
        print("service created " + c.getShortClassName());
      }
      return sc;
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
  }

  private void destroy(ComponentName c) {
    for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Class<?>, ServiceController<? extends Service>> e = it.next();
      if (!e.getKey().getName().equals(c.getClassName())) continue;
      it.remove();
      e.getValue().destroy();
      print("service destroyed " + c.getShortClassName());
    }
  }

  /** The running service of that class, or null. */
  <T extends Service> T running(Class<T> cls) {
    ServiceController<? extends Service> sc = services.get(cls);
    return sc == null ? null : cls.cast(sc.get());
  }

  List<Intent> activities() { return activities; }

  List<WebView> webViews() {
    List<WebView> l = new ArrayList<>();
    if (ac != null) collect(activity().getWindow().getDecorView(), l);
    return l;
  }

  private static void collect(View v, List<WebView> l) {
    if (v instanceof WebView) l.add((WebView) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), l);
  }

  /** Hands a bound client the service's binder, creating the service first if it is not running. */
  private final class AutoCreate extends Binder {
    private final Class<? extends Service> cls;
    private Service bound;
    private IBinder real;

    AutoCreate(Class<? extends Service> cls) { this.cls = cls; }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
      Service s = service(new ComponentName(app, cls)).get();
      if (s != bound) {
        bound = s;
        real = s.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(new ComponentName(app, cls)));
      }
      return real.transact(code, data, reply, flags);
    }
  }

  /** Ends the run; the app's static player and link do not outlive it. */
  void close() {
    if (ac != null) end();
    twitch.stop();
  }

  /** The app's process ends: its activity, services and static state go; files and preferences stay. */
  private void end() {
    handler = null;
    if (shown) ac.pause().stop();
    ac.destroy();
    ac = null;
    back = null;
    NativePlayer.stop(app);
    if (NativePlayer.player != null) { NativePlayer.player.release(); NativePlayer.player = null; }
    step(0);   // what the player's stop left on the main thread
    for (ServiceController<? extends Service> sc : new ArrayList<>(services.values())) sc.destroy();
    services.clear();
    Thread.setDefaultUncaughtExceptionHandler(deviceHandler);
    MainActivity.pendingLink = null;
    // The next launch is a new process: the app's static state starts over.
    MainActivity.watching = MainActivity.backgroundListening = false;
    NativePlayer.bgMode = "always";
    NativePlayer.speed = 1f;
    NativePlayer.volume = 0f;
    NativePlayer.muted = true;
    NativePlayer.skipSilence = NativePlayer.lowLatency = NativePlayer.userAudio = NativePlayer.leftAuto = NativePlayer.bgLow = false;
    NativePlayer.audioOnly = NativePlayer.sleepFired = false;
    NativePlayer.retries = 0;
    NativePlayer.startedAtMs = 0;
    NativePlayer.error = NativePlayer.sub = "";
    NativePlayer.title = "Sweet";
    NativePlayer.lastVideo = "Auto";
    ChatOverlayService.enabled = ChatOverlayService.dismissed = false;
    ChatOverlayService.channel = ChatOverlayService.login = ChatOverlayService.token = ChatOverlayService.title = "";
    ChatOverlayService.size = 17;
    synchronized (AudioDl.jobs) { for (AudioDl.Job j : AudioDl.jobs.values()) j.stop = true; AudioDl.jobs.clear(); }
  }
}
