/*
 * Turns a Twitch channel login or video id into a list of playable HLS variants. masterUrl posts a
 * persisted GraphQL query, reads the access token's value and signature from the reply, and folds
 * them into a usher playlist URL. fetchMaster downloads that playlist, or readTestMaster reads a
 * bundled one, and parse splits the text into Variant entries for a picker. Every network call
 * goes through http, which returns the body as text or throws on any status of 400 or above. The
 * class holds no mutable state.
 */
package net.fenmeno.watch;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Twitch stream resolution without a third-party resolver.
 *
 * A channel's HLS "master playlist" URL carries a signed access token. To build
 * it you POST Twitch's GraphQL API for a playbackAccessToken, then put the
 * returned value/signature into the usher HLS URL.
 */
final class TwitchHls {
    static final String CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";
    static final String HASH = "ed230aa1e33e07eebb8928504583da78a5173989fadfb1ac94be06a04f3cdbe9";
    static final String GQL = "https://gql.twitch.tv/gql";
    /** Asset base of the bundled test playlist. */
    static final String TEST_BASE = "asset:///public/test-hls/";

    /**
     * One playable rendition: the label shown in the picker, an absolute URL, the BANDWIDTH
     * attribute in bits per second (0 when absent or unparseable), and whether it carries no
     * video.
     */
    static final class Variant {
        final String name, url;
        final long bandwidth;
        final boolean audioOnly;

        Variant(String name, String url, long bandwidth, boolean audioOnly) {
            this.name = name;
            this.url = url;
            this.bandwidth = bandwidth;
            this.audioOnly = audioOnly;
        }
    }

    /** Build the signed master playlist URL for a live channel or a VOD id. */
    static String masterUrl(String channelRaw, String vodId) throws Exception {
        // A null or empty vodId selects live mode. The channel is lowercased before the check, so
        // "Foo_Bar" passes as "foo_bar", and a name with slashes or spaces is rejected before it
        // can reach the URL path.
        boolean live = vodId == null || vodId.isEmpty();
        String channel = channelRaw == null ? "" : channelRaw.toLowerCase();
        if (live && !channel.matches("[a-z0-9_]{2,25}"))
            throw new Exception("bad channel name");
        if (!live && !vodId.matches("\\d{1,15}"))
            throw new Exception("bad video id");

        // Only the side in use is filled; the other side's key still goes out as an empty string.
        JSONObject vars = new JSONObject()
                .put("isLive", live).put("login", live ? channel : "")
                .put("isVod", !live).put("vodID", live ? "" : vodId)
                .put("playerType", "embed").put("platform", "site");
        JSONObject body = new JSONObject()
                .put("operationName", "PlaybackAccessToken")
                .put("variables", vars)
                .put("extensions", new JSONObject().put("persistedQuery",
                        new JSONObject().put("version", 1).put("sha256Hash", HASH)));

        Map<String, String> headers = new HashMap<>();
        headers.put("Client-ID", CLIENT_ID);
        headers.put("Content-Type", "text/plain;charset=UTF-8");
        String resp = http(GQL, "POST", body.toString(), headers).trim();
        // The reply may be a JSON array or a single object; only the first array element is read.
        JSONObject obj = resp.startsWith("[")
                ? new JSONArray(resp).getJSONObject(0) : new JSONObject(resp);
        JSONObject data = obj.optJSONObject("data");
        JSONObject token = data == null ? null : data.optJSONObject(
                live ? "streamPlaybackAccessToken" : "videoPlaybackAccessToken");
        // A missing data object and a missing token both end here, so the caller gets one message
        // for either case.
        if (token == null)
            throw new Exception("Twitch gave no " + (live
                    ? "stream for " + channel + " (offline?)" : "video " + vodId));

        String tokenValue = token.getString("value");
        String signature = token.getString("signature");
        String url = live ? "https://usher.ttvnw.net/api/v2/channel/hls/" + channel
                : "https://usher.ttvnw.net/vod/v2/" + vodId;
        // nextInt(8999999) yields 0 to 8999998, so p always has seven digits, from 1000000 to
        // 9999998.
        StringBuilder q = new StringBuilder(url).append(".m3u8")
                .append("?platform=web&p=").append(1000000 + new Random().nextInt(8999999))
                .append("&allow_source=true&allow_audio_only=true")
                .append("&playlist_include_framerate=true&supported_codecs=h264");
        // Live URLs carry the token as sig/token and VOD URLs as nauthsig/nauth; both values go
        // through enc so reserved characters cannot break the query string.
        if (live)
            q.append("&fast_bread=true&sig=").append(enc(signature))
                    .append("&token=").append(enc(tokenValue));
        else
            q.append("&nauthsig=").append(enc(signature)).append("&nauth=").append(enc(tokenValue));
        return q.toString();
    }

    /** Fetch a master playlist with player.twitch.tv Referer and Origin headers. */
    static String fetchMaster(String url) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://player.twitch.tv");
        headers.put("Origin", "https://player.twitch.tv");
        return http(url, "GET", null, headers);
    }

    /** The bundled test master playlist. */
    static String readTestMaster(Context ctx) throws Exception {
        // TEST_BASE names this same folder, so it can serve as the baseUrl when the result is
        // passed to parse.
        try (InputStream in = ctx.getAssets().open("public/test-hls/master.m3u8")) {
            return read(in);
        }
    }

    // ------------------------------------------------------------- playlists

    private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /**
     * Matches KEY=value pairs after the first colon and strips quotes. For example,
     * BANDWIDTH=1280000,CODECS="avc1.4d401f,mp4a.40.2" gives BANDWIDTH=1280000 and
     * CODECS=avc1.4d401f,mp4a.40.2. A line without a colon gives an empty map, and a repeated key
     * keeps its last value.
     */
    static Map<String, String> attrs(String line) {
        Map<String, String> out = new HashMap<>();
        int c = line.indexOf(':');
        if (c < 0) return out;
        Matcher m = ATTR.matcher(line.substring(c + 1));
        while (m.find()) {
            String v = m.group(2);
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
                v = v.substring(1, v.length() - 1);
            out.put(m.group(1), v);
        }
        return out;
    }

    /** Parse a master playlist into picker variants, marking the source one. */
    static List<Variant> parse(String content, String baseUrl) {
        List<Variant> out = new ArrayList<>();
        // groups maps GROUP-ID to NAME and is only consulted for streams listed after the media
        // line. pending holds the last STREAM-INF attributes until its URI line arrives.
        Map<String, String> groups = new HashMap<>();
        Map<String, String> pending = null;
        String[] lines = content.split("\r?\n");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> a = attrs(line);
                if (a.containsKey("GROUP-ID") && a.containsKey("NAME"))
                    groups.put(a.get("GROUP-ID"), a.get("NAME"));
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                pending = attrs(line);
            } else if (!line.startsWith("#") && pending != null) {
                String group = pending.getOrDefault("VIDEO", "");
                String name = groups.getOrDefault(group, group);
                String codecs = pending.getOrDefault("CODECS", "");
                // A variant counts as audio-only if its group is audio_only, or if CODECS is
                // present but names no avc, hev or av01 codec. An empty CODECS is treated as
                // video.
                boolean audioOnly = "audio_only".equals(group)
                        || (!codecs.isEmpty() && !codecs.contains("avc")
                        && !codecs.contains("hev") && !codecs.contains("av01"));
                if (name.isEmpty()) name = pending.getOrDefault("RESOLUTION",
                        "stream " + (out.size() + 1));
                // Names that are bare resolutions or the generic "stream N" fallback are replaced
                // by label(), giving for example 720p60. Other group names are kept as they are.
                String shown = audioOnly ? "audio_only"
                        : (name.matches("\\d+x\\d+") || name.startsWith("stream ") ? label(pending) : name);
                long bw = 0;
                try { bw = Long.parseLong(pending.getOrDefault("BANDWIDTH", "0")); }
                catch (Exception ignored) {}
                // A relative URI is appended to baseUrl without adding a separator, so baseUrl
                // must end with a slash.
                String url = line.startsWith("http") || line.startsWith("asset:") ? line : baseUrl + line;
                // The label is normalized to "(Source)" so the check below finds it.
                out.add(new Variant(shown.replace(" (source)", " (Source)"), url, bw, audioOnly));
                pending = null;
            }
        }

        boolean hasSource = false;
        for (Variant v : out) if (v.name.contains("(Source)")) hasSource = true;
        // With no marked entry, the video variant with the highest bandwidth is marked. The strict
        // > comparison keeps the first one on a tie, and nothing is marked if every variant is
        // audio-only.
        if (!hasSource) {
            Variant best = null;
            for (Variant v : out)
                if (!v.audioOnly && (best == null || v.bandwidth > best.bandwidth)) best = v;
            if (best != null)
                out.set(out.indexOf(best), new Variant(
                        best.name + " (Source)", best.url, best.bandwidth, false));
        }
        return out;
    }

    /**
     * Height comes from the text after 'x', and a frame rate of 31 or less shows as 30. So
     * 1280x720 at 59.940 gives 720p60, and at 29.97 gives 720p30. A missing RESOLUTION gives
     * "video", and an unparseable one is returned unchanged.
     */
    static String label(Map<String, String> a) {
        String res = a.getOrDefault("RESOLUTION", "");
        int h = 0;
        try { h = Integer.parseInt(res.substring(res.indexOf('x') + 1)); }
        catch (Exception ignored) {}
        double fps = 30;
        try { fps = Double.parseDouble(a.getOrDefault("FRAME-RATE", "30")); }
        catch (Exception ignored) {}
        if (h <= 0) return res.isEmpty() ? "video" : res;
        return h + "p" + Math.round(fps > 31 ? fps : 30);
    }

    // ------------------------------------------------------------------ HTTP

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Lines are rejoined with '\n', so CRLF input comes back with LF endings and a trailing
     * newline. The reader closes the stream.
     */
    static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    /**
     * Caller headers are set after the User-Agent, so the caller can override it.
     */
    static String http(String url, String method, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14) Sweet/1.3");
        for (Map.Entry<String, String> h : headers.entrySet())
            c.setRequestProperty(h.getKey(), h.getValue());
        // Setting doOutput is what makes the connection send the UTF-8 body.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For error statuses the error stream is read and then discarded. getErrorStream may
        // return null, which is treated as an empty body.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = in == null ? "" : read(in);
        if (code >= 400)
            throw new Exception("HTTP " + code + (code == 403
                    ? " (Twitch refused: region, sub-only or ad check)"
                    : code == 404 ? " (offline or not found)" : ""));
        return text;
    }
}
