/*
 * Every request enters handle, which answers 503 while down is set, then picks an answer by the
 * host name that route's rewrite puts first in the path. Each answer is built while holding the
 * stub's own lock, so the synchronized setters never change channels, videos or tokens partway
 * through an answer. Playback tokens are signed with a key drawn at random for each run, and usher
 * checks that signature again before it serves a playlist.
 */
package net.fenmeno.watch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for Twitch's servers (GQL playback tokens and VOD comments, usher HLS playlists and
 * segments, Helix streams, OAuth token refresh): a small HTTP server on 127.0.0.1 that answers
 * from its own state. {@link #route()} points Twitch's https host names at it for this JVM, so
 * the URLs in src/main stay as they are. Segments are placeholder media kept in stubs/twitch.
 */
final class TwitchStub {
  static final String SEGMENT_HOST = "video-weaver.stub.hls.ttvnw.net";
  static final Set<String> HOSTS = Set.of("gql.twitch.tv", "usher.ttvnw.net", "api.twitch.tv", "id.twitch.tv", SEGMENT_HOST);
  static final long SEG_MS = 2000;   // each placeholder segment is 2 s long
  static final int WINDOW = 6;       // segments in a live playlist, as Twitch's hold
  static final String[][] VARIANTS = {  // name, group, resolution, frame rate, bandwidth
      {"1080p60 (source)", "chunked", "1920x1080", "60.000", "6000000"},
      {"720p30", "720p30", "1280x720", "30.000", "2500000"},
      {"480p30", "480p30", "852x480", "30.000", "1400000"}};

  static final class Channel { String name, title, game, streamId; long since; boolean audio = true; }
  static final class Video { int segments; String title; boolean ended = true; final List<Object[]> comments = new ArrayList<>(); }
  static final class Token { String refresh; long expiresAt; }

  final Map<String, Channel> channels = new HashMap<>();
  final Map<String, Video> videos = new HashMap<>();
  final Map<String, Token> tokens = new HashMap<>();   // access token -> its pair
  volatile boolean down;
  volatile long slowMs;   // each segment answers this much later
  private final byte[] key = new byte[32];
  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;
  private final byte[][] video = new byte[2][], audio = new byte[2][];

  TwitchStub() throws IOException {
    random.nextBytes(key);
    for (int i = 0; i < 2; i++) {
      video[i] = Files.readAllBytes(Paths.get("stubs/twitch/v" + i + ".ts"));
      audio[i] = Files.readAllBytes(Paths.get("stubs/twitch/a" + i + ".ts"));
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "twitch-stub"); t.setDaemon(true); return t;
    }));
    server.start();
    System.setProperty("twitch.stub.port", String.valueOf(server.getAddress().getPort()));
    route();
  }

  void stop() { server.stop(0); }

  /** Points Twitch's https hosts at the stand-in whose port is in twitch.stub.port. */
  static synchronized void route() {
    if (System.getProperty("twitch.stub.routed") != null) return;
    System.setProperty("twitch.stub.routed", "1");
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws IOException {
        // A closed network: only Twitch's hosts answer, from the stand-in.
        if (!HOSTS.contains(u.getHost())) throw new java.net.UnknownHostException(u.getHost());
        return new URL("http", "127.0.0.1", Integer.getInteger("twitch.stub.port"),
            "/" + u.getHost() + u.getFile()).openConnection();
      }
    });
  }

  // ---- state, set by the start's !twitch commands and by tests

  synchronized void live(String login, String title, String game) { live(login, title, game, true); }

  /** audio: whether the stream has an audio_only rendition. */
  synchronized void live(String login, String title, String game, boolean audio) {
    Channel c = new Channel();
    c.audio = audio;
    // Twitch serves a stream once its playlist holds a full window: it went live that long ago.
    c.name = login; c.title = title; c.game = game; c.since = System.currentTimeMillis() - WINDOW * SEG_MS;
    c.streamId = String.valueOf(40_000_000_000L + random.nextInt(1_000_000_000));
    channels.put(login.toLowerCase(), c);
  }

  synchronized void offline(String login) { channels.remove(login.toLowerCase()); }

  synchronized void video(String id, int segments, String title, boolean ended) {
    Video v = videos.computeIfAbsent(id, k -> new Video());
    v.segments = segments; v.title = title; v.ended = ended;
  }

  synchronized void comment(String id, int seconds, String name, String text) {
    videos.computeIfAbsent(id, k -> new Video()).comments.add(new Object[] {seconds, name, text});
  }

  synchronized void token(String access, String refresh, long seconds) {
    Token t = new Token();
    t.refresh = refresh; t.expiresAt = System.currentTimeMillis() + seconds * 1000;
    tokens.put(access, t);
  }

  // ---- HTTP

  private void handle(HttpExchange x) throws IOException {
    try {
      if (down) { reply(x, 503, "text/plain", "unavailable".getBytes()); return; }
      String path = x.getRequestURI().getPath();
      Map<String, List<String>> q = query(x.getRequestURI().getRawQuery());
      String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Object[] r;
      synchronized (this) {
        if (path.equals("/gql.twitch.tv/gql")) r = gql(new JSONObject(body));
        else if (path.startsWith("/usher.ttvnw.net/")) r = usher(path, q);
        else if (path.startsWith("/" + SEGMENT_HOST + "/")) r = media(path.substring(SEGMENT_HOST.length() + 2).split("/"));
        else if (path.equals("/api.twitch.tv/helix/streams")) r = helix(x, q);
        else if (path.equals("/id.twitch.tv/oauth2/token")) r = refresh(query(body));
        else r = new Object[] {404, "text/plain", "not found"};
      }
      reply(x, (Integer) r[0], (String) r[1], r[2] instanceof byte[] ? (byte[]) r[2] : r[2].toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      reply(x, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    if (b.length > 0) x.getResponseBody().write(b);
    x.close();
  }

  static Map<String, List<String>> query(String raw) {
    Map<String, List<String>> m = new HashMap<>();
    if (raw == null || raw.isEmpty()) return m;
    for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
      m.computeIfAbsent(k, z -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static String one(Map<String, List<String>> q, String k) {
    List<String> l = q.get(k); return l == null || l.isEmpty() ? "" : l.get(0);
  }

  private String sign(String value) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    StringBuilder sb = new StringBuilder();
    for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private Object[] gql(JSONObject req) throws Exception {
    String op = req.optString("operationName");
    JSONObject vars = req.optJSONObject("variables") == null ? new JSONObject() : req.optJSONObject("variables");
    JSONObject data = new JSONObject();
    if ("PlaybackAccessToken".equals(op)) {
      String hash = req.optJSONObject("extensions") == null ? "" : req.getJSONObject("extensions")
          .optJSONObject("persistedQuery").optString("sha256Hash");
      if (!TwitchHls.HASH.equals(hash))
        return new Object[] {200, "application/json", new JSONObject().put("errors",
            new JSONArray().put(new JSONObject().put("message", "PersistedQueryNotFound")))};
      if (vars.optBoolean("isLive")) {
        String login = vars.optString("login").toLowerCase();
        data.put("streamPlaybackAccessToken", channels.containsKey(login) ? token("channel", login) : JSONObject.NULL);
      }
      if (vars.optBoolean("isVod")) {
        String id = vars.optString("vodID");
        data.put("videoPlaybackAccessToken", videos.containsKey(id) ? token("vod_id", id) : JSONObject.NULL);
      }
    } else if ("VideoCommentsByOffsetOrCursor".equals(op)) {
      Video v = videos.get(vars.optString("videoID"));
      if (v == null) data.put("video", JSONObject.NULL);
      else {
        int from = vars.optInt("contentOffsetSeconds", 0);
        JSONArray edges = new JSONArray();
        for (Object[] c : v.comments) {
          if ((Integer) c[0] < from) continue;
          edges.put(new JSONObject().put("node", new JSONObject().put("contentOffsetSeconds", c[0])
              .put("commenter", new JSONObject().put("displayName", c[1]))
              .put("message", new JSONObject().put("fragments", new JSONArray().put(new JSONObject().put("text", c[2]))))));
        }
        data.put("video", new JSONObject().put("id", vars.optString("videoID")).put("comments",
            new JSONObject().put("edges", edges).put("pageInfo", new JSONObject().put("hasNextPage", false))));
      }
    } else {
      return new Object[] {400, "application/json", new JSONObject().put("error", "unknown operation " + op)};
    }
    return new Object[] {200, "application/json", new JSONObject().put("data", data)};
  }

  private JSONObject token(String kind, String what) throws Exception {
    String value = new JSONObject().put(kind, what).put("expires", System.currentTimeMillis() / 1000 + 3600).toString();
    return new JSONObject().put("value", value).put("signature", sign(value));
  }

  private Object[] usher(String path, Map<String, List<String>> q) throws Exception {
    boolean live = path.startsWith("/usher.ttvnw.net/api/v2/channel/hls/");
    String what = path.substring(path.lastIndexOf('/') + 1).replace(".m3u8", "");
    String value = one(q, live ? "token" : "nauth"), sig = one(q, live ? "sig" : "nauthsig");
    if (value.isEmpty() || !sign(value).equals(sig)
        || !what.equalsIgnoreCase(new JSONObject(value).optString(live ? "channel" : "vod_id")))
      return new Object[] {403, "text/plain", "bad token"};
    if (live ? !channels.containsKey(what) : !videos.containsKey(what))
      return new Object[] {404, "text/plain", "offline"};
    String base = "https://" + SEGMENT_HOST + "/" + (live ? "live" : "vod") + "/" + what + "/";
    StringBuilder m = new StringBuilder("#EXTM3U\n");
    for (String[] v : VARIANTS) {
      m.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"").append(v[1]).append("\",NAME=\"").append(v[0])
          .append("\",AUTOSELECT=YES,DEFAULT=YES\n")
          .append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v[4]).append(",RESOLUTION=").append(v[2])
          .append(",CODECS=\"avc1.42C01E,mp4a.40.2\",VIDEO=\"").append(v[1]).append("\",FRAME-RATE=").append(v[3])
          .append('\n').append(base).append(v[1]).append(".m3u8\n");
    }
    if (live && !channels.get(what).audio) return new Object[] {200, "application/vnd.apple.mpegurl", m.toString()};
    m.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"audio_only\",NAME=\"audio_only\",AUTOSELECT=NO,DEFAULT=NO\n")
        .append("#EXT-X-STREAM-INF:BANDWIDTH=160000,CODECS=\"mp4a.40.2\",VIDEO=\"audio_only\"\n")
        .append(base).append("audio_only.m3u8\n");
    return new Object[] {200, "application/vnd.apple.mpegurl", m.toString()};
  }

  /** Media playlists ("live|vod", name, group.m3u8) and segments ("seg", a|v, index.ts). */
  private Object[] media(String[] p) {
    if (p[0].equals("seg")) {
      if (slowMs > 0) try { Thread.sleep(slowMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      // Only two placeholder files exist, so segment index s is served as file s mod 2 (index 5
      // gives the second file), whereas Twitch serves distinct media for every segment.
      int i = Integer.parseInt(p[2].replace(".ts", "")) % 2;
      return new Object[] {200, "video/mp2t", p[1].equals("a") ? audio[i] : video[i]};
    }
    String kind = p[2].startsWith("audio_only") ? "a" : "v";
    StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
    int first, count;
    Channel c = p[0].equals("live") ? channels.get(p[1]) : null;
    if (p[0].equals("live")) {
      if (c == null) return new Object[] {404, "text/plain", "offline"};
      long elapsed = System.currentTimeMillis() - c.since;
      int newest = (int) (elapsed / SEG_MS);
      first = Math.max(0, newest - WINDOW + 1);
      count = newest - first + 1;
      m.append("#EXT-X-TWITCH-ELAPSED-SECS:").append(first * SEG_MS / 1000.0).append('\n');
    } else {
      Video v = videos.get(p[1]);
      if (v == null) return new Object[] {404, "text/plain", "not found"};
      first = 0; count = v.segments;
    }
    // The two placeholder segments are served in turn; timestamps restart with every first one.
    m.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
        .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / 2).append('\n');
    for (int s = first; s < first + count; s++) {
      if (s % 2 == 0 && s != first) m.append("#EXT-X-DISCONTINUITY\n");
      // A live segment's wall-clock time: when the channel went live, plus its place.
      if (c != null) m.append("#EXT-X-PROGRAM-DATE-TIME:").append(java.time.Instant.ofEpochMilli(c.since + s * SEG_MS)).append('\n');
      m.append("#EXTINF:2.000,\n").append("https://").append(SEGMENT_HOST).append("/seg/").append(kind)
          .append('/').append(s).append(".ts\n");
    }
    if (p[0].equals("vod") && videos.get(p[1]).ended) m.append("#EXT-X-ENDLIST\n");
    return new Object[] {200, "application/vnd.apple.mpegurl", m.toString()};
  }

  private Object[] helix(HttpExchange x, Map<String, List<String>> q) throws Exception {
    String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
    Token t = tokens.get(auth.replaceFirst("^Bearer ", ""));
    // Only the presence of a Client-Id header is checked here, not that it matches the client the
    // token was issued to, which Helix requires.
    if (x.getRequestHeaders().getFirst("Client-Id") == null || t == null || t.expiresAt < System.currentTimeMillis())
      return new Object[] {401, "application/json", new JSONObject().put("status", 401).put("message", "Invalid OAuth token")};
    JSONArray data = new JSONArray();
    List<String> logins = q.getOrDefault("user_login", List.of());
    for (String l : logins.subList(0, Math.min(logins.size(), Integer.parseInt(one(q, "first").isEmpty() ? "20" : one(q, "first"))))) {
      Channel c = channels.get(l.toLowerCase());
      if (c == null) continue;
      data.put(new JSONObject().put("id", c.streamId).put("user_login", l.toLowerCase()).put("user_name", c.name)
          .put("type", "live").put("title", c.title).put("game_name", c.game));
    }
    return new Object[] {200, "application/json", new JSONObject().put("data", data)};
  }

  private Object[] refresh(Map<String, List<String>> form) throws Exception {
    String old = one(form, "refresh_token");
    String access = null;
    for (Map.Entry<String, Token> e : tokens.entrySet()) if (e.getValue().refresh.equals(old)) access = e.getKey();
    // Only grant_type and refresh_token are read from the form; Twitch also requires client_id on
    // a refresh, which this stub never checks.
    if (!"refresh_token".equals(one(form, "grant_type")) || access == null)
      return new Object[] {400, "application/json", new JSONObject().put("status", 400).put("message", "Invalid refresh token")};
    tokens.remove(access);
    String a = hex(15), r = hex(25);
    token(a, r, 14400);
    return new Object[] {200, "application/json",
        new JSONObject().put("access_token", a).put("refresh_token", r).put("expires_in", 14400)};
  }

  private String hex(int bytes) {
    byte[] b = new byte[bytes]; random.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }
}
