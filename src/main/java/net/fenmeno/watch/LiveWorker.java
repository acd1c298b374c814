package net.fenmeno.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveWorker extends Worker {
  static final String WORK = "sweet-live-check";
  static final String CH = "sweet_live";
  static final String CH_QUIET = "sweet_live_quiet";
  static final String PREFS = "sweet_live";

  public LiveWorker(@NonNull Context ctx, @NonNull WorkerParameters p) { super(ctx, p); }

  static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

  /** Schedule the periodic background check, or cancel it when disabled. */
  static void schedule(Context c, boolean every15m) {
    WorkManager wm = WorkManager.getInstance(c);
    if (!every15m) { wm.cancelUniqueWork(WORK); return; }
    Constraints net = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    // 15m is the OS minimum for periodic work.
    PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(LiveWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(net).build();
    wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req);
  }

  /**
   * Always reports success, even when check throws, so WorkManager never applies its retry backoff
   * on top of the periodic schedule.
   */
  @NonNull @Override public Result doWork() {
    try { check(getApplicationContext()); } catch (Exception e) { Log.w("SWEET-LIVE", "check failed: " + e); }
    return Result.success();   // never retry-spam; next periodic run will try again
  }

  /** One check cycle: helix / streams for the full watch-set (main + also-live),
   *  fire a notification for anything newly live, only when the app is in the
   *  background. */
  static void check(Context ctx) throws Exception {
    SharedPreferences p = prefs(ctx);
    String login = p.getString("login", ""), clientId = p.getString("clientId", "");
    // Nothing happens until the feature is enabled and a login, client id and token are all
    // stored.
    if (!p.getBoolean("enabled", false) || login.isEmpty() || clientId.isEmpty()
        || p.getString("token", "").isEmpty()) return;
    // Refreshes when the token expires within the next 60 s; an expiresAt of 0 means no expiry is
    // known and skips this. No refresh is attempted while the app is in the foreground.
    if (p.getLong("expiresAt", 0) > 0 && p.getLong("expiresAt", 0) < System.currentTimeMillis() + 60_000
        && !MainActivity.visible) refresh(p, clientId);

    // Watch-set = the logged-in user + any also-live logins, all in ONE request.
    List<String> set = logins(login, p.getString("also", ""));
    StringBuilder q = new StringBuilder();
    // The first login opens the query with "?" and every later one adds "&", e.g.
    // "?user_login=a&user_login=b&first=100".
    for (String l : set) q.append(q.length() == 0 ? "?" : "&").append("user_login=")
        .append(URLEncoder.encode(l, "UTF-8"));
    q.append("&first=100");                           // bounded; logins() caps the list at 20
    String url = "https://api.twitch.tv/helix/streams" + q;
    String[] r = http("GET", url, null, "Client-Id", clientId, "Authorization", "Bearer " + p.getString("token", ""));
    // At most one retry, and only after a successful refresh; a second 401 ends the cycle.
    if ("401".equals(r[0]) && !MainActivity.visible && refresh(p, clientId)) {
      r = http("GET", url, null, "Client-Id", clientId, "Authorization", "Bearer " + p.getString("token", ""));
    }
    // Any non-200 status leaves every stored dedup id untouched.
    if (!"200".equals(r[0])) return;
    // "data" may be absent; pick returns null for every login in that case.
    JSONArray data = new JSONObject(r[1]).optJSONArray("data");
    for (String l : set) {
      JSONObject live = pick(data, l);
      String lastKey = "last_" + l;
      String last = p.getString(lastKey, "");
      if (live == null) continue;                     // offline: leave the dedup id alone
      String id = live.optString("id", "");
      // Only a stream id not yet recorded for this login triggers anything, so repeated runs
      // during one broadcast stay quiet.
      if (id.equals(last)) continue;
      // While the app is visible the id is recorded without a notification, so going to the
      // background later does not announce a stream that was already live.
      if (MainActivity.visible) { p.edit().putString(lastKey, id).apply(); continue; }  // foreground rule
      // Both sides are comma-padded so the match is on a whole entry: "ab" does not match a silent
      // list of "abc".
      boolean silent = ("," + p.getString("silent", "") + ",").contains("," + l + ",");
      // The id is recorded only when posting succeeded, so a denied permission retries on the next
      // run.
      if (notifyLive(ctx, live, silent)) p.edit().putString(lastKey, id).apply();
    }
  }

  /** Normalise the watch list: lowercase, valid logins only, no duplicates, cap at 20. */
  static List<String> logins(String main, String also) {
    List<String> out = new ArrayList<>();
    // The main login is lowercased but not validated, and always takes slot 0, so the cap of 20
    // includes it.
    out.add(main.toLowerCase());
    for (String a : (also == null ? "" : also).split(",")) {
      String l = a.trim().toLowerCase();
      // Entries failing the pattern, repeats of earlier entries (including main), and anything
      // past 20 are dropped, e.g. " Foo, bar,,x,foo" yields main, "foo", "bar".
      if (l.matches("[a-z0-9_]{2,25}") && !out.contains(l) && out.size() < 20) out.add(l);
    }
    return out;
  }

  /** The normalised also-live entries, comma-joined; "" when nothing remains. */
  static String cleanAlso(String also) {
    // An empty main is placed at index 0 and removed, so only the also-entries remain.
    List<String> l = logins("", also); l.remove(0);
    return String.join(",", l);
  }

  /** The live stream object for this login, or null. */
  static JSONObject pick(JSONArray data, String login) {
    if (data == null) return null;
    for (int i = 0; i < data.length(); i++) {
      JSONObject s = data.optJSONObject(i);
      // Rows without an id are skipped because the id is the dedup key.
      if (s == null || s.optString("id", "").isEmpty()) continue;   // defensive: a row without an id is unusable
      // Case-insensitive because the watch-set is lowercased.
      if (login.equalsIgnoreCase(s.optString("user_login", ""))) {
        // A missing type defaults to "live"; any other non-empty value is ignored.
        String type = s.optString("type", "live");    // an empty type counts as live
        if (type.isEmpty() || "live".equals(type)) return s;
      }
    }
    return null;
  }

  static boolean notifyLive(Context ctx, JSONObject stream) { return notifyLive(ctx, stream, false); }

  /** Post the "is live" notification, optionally on the SILENT channel (the channel's
   *  sound setting is frozen after creation, hence the sibling). true = posted;
   *  callers must not record the id when posting was denied. */
  static boolean notifyLive(Context ctx, JSONObject stream, boolean silentChannel) {
    // From API 33 posting needs the runtime permission; returning false keeps the caller from
    // recording the id.
    if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return false;
    if (nm.getNotificationChannel(CH) == null)
      nm.createNotificationChannel(new NotificationChannel(CH, "Channel is live", NotificationManager.IMPORTANCE_DEFAULT));
    if (silentChannel && nm.getNotificationChannel(CH_QUIET) == null)
      nm.createNotificationChannel(new NotificationChannel(CH_QUIET, "Channel is live (silent)", NotificationManager.IMPORTANCE_LOW));
    // Lowercased login builds both links and the request codes, so the same channel always maps to
    // the same notification.
    String login = stream.optString("user_login", "").toLowerCase();
    String name = stream.optString("user_name", login);
    // Flatten any whitespace run (newlines included) in the stream title to one space.
    String title = stream.optString("title", "").replaceAll("\\s+", " ").trim();
    // setClass makes the intent explicit to MainActivity; the twitch.tv URL travels as data and is
    // read by take().
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitch.tv/" + login))
        .setClass(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Low 10 bits give 0..1023, so rc lies in 4200..5223 and the notification id equals rc; a new
    // live post for a login replaces its previous one.
    int hash = login.hashCode() & 0x3ff;
    int rc = 4200 + hash;
    PendingIntent pi = PendingIntent.getActivity(ctx, rc, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(ctx, silentChannel ? CH_QUIET : CH)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(name + " is LIVE" + (title.isEmpty() ? "" : ": " + title))
        .setContentText(stream.optString("game_name", ""))
        .setContentIntent(pi).setAutoCancel(true);
    // Audio-only variant of the same link, with its own request code.
    Intent aud = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitch.tv/" + login + "?sweet_audio=1"))
        .setClass(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // hash + 6248 lies in 6248..7271, disjoint from the open range, so "Listen" and the tap action
    // never share a PendingIntent.
    PendingIntent ap = PendingIntent.getActivity(ctx, hash + 6248, aud,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    b.addAction(new Notification.Action.Builder(null, "Listen", ap).build());
    nm.notify(rc, b.build());
    return true;
  }

  /** Single-flight refresh_token grant; stores the new tokens on success. */
  static synchronized boolean refresh(SharedPreferences p, String clientId) {
    try {
      String tok = p.getString("refresh", "");
      if (tok.isEmpty()) return false;
      String body = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&grant_type=refresh_token&refresh_token="
          + URLEncoder.encode(tok, "UTF-8");
      String[] r = http("POST", "https://id.twitch.tv/oauth2/token", body, "Content-Type", "application/x-www-form-urlencoded");
      if (!"200".equals(r[0])) return false;
      JSONObject j = new JSONObject(r[1]);
      String at = j.optString("access_token", "");
      if (at.isEmpty()) return false;
      // Keeps the old refresh token when the response has none; expires_in defaults to 3600 s, so
      // expiresAt = now + 3,600,000 ms.
      p.edit().putString("token", at).putString("refresh", j.optString("refresh_token", tok))
          .putLong("expiresAt", System.currentTimeMillis() + j.optLong("expires_in", 3600) * 1000L)
          .putBoolean("fresh", true).apply();
      return true;
    } catch (Exception e) { return false; }
  }

  /** Blocking HTTP; returns {statusCode, body}. */
  static String[] http(String method, String url, String body, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setRequestMethod(method); c.setConnectTimeout(15000); c.setReadTimeout(20000);
      // Headers are name/value pairs; an unpaired trailing name is ignored.
      for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
      if (body != null) { c.setDoOutput(true); OutputStream o = c.getOutputStream(); o.write(body.getBytes("UTF-8")); o.close(); }
      int code = c.getResponseCode();
      // Error bodies are read too, so callers get both status and body for 4xx/5xx.
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) {
          // The size check runs before each write, so the body stops below 4,000,000 + 8,192
          // bytes; a truncated body then fails JSON parsing in the caller.
          if (b.size() >= 4_000_000) break;   // malformed/hostile upstream mustn't OOM the app
          b.write(buf, 0, n);
        }
        in.close();
      }
      // The status goes back as a string; callers compare it with "200" and "401".
      return new String[] { String.valueOf(code), b.toString("UTF-8") };
    } finally { c.disconnect(); }
  }
}
