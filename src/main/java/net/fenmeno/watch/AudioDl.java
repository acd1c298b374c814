package net.fenmeno.watch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Audio-only background downloads. The segments of a video's audio-only
// rendition are concatenated into one .ts file, with a .json file beside it
// holding the job's state and progress.
final class AudioDl {

    /**
     * One job per video id. done and total count playlist segments, and bytes is the size of the
     * .ts file. Only done, bytes and state survive a restart, through the .json file.
     */
    static final class Job {
        String id;
        String title = "";
        String state = "queued";   // queued | downloading | paused | done | error
        String error = "";
        int done, total;
        long bytes;
        boolean partial;           // true when this video was still live at grab time
        /**
         * Set by pause() on another thread and read by the download loop before each segment, so
         * it must be volatile.
         */
        volatile boolean stop;
        /** Set by delete(), under the map's lock: the job's files are gone and stay gone. */
        volatile boolean deleted;
    }

    /**
     * Guarded by synchronizing on the map itself. Entries stay after a job ends and leave only
     * through delete(), so running() sees finished jobs in their last state.
     */
    static final Map<String, Job> jobs = new LinkedHashMap<>();

    /* ---- storage helpers ---- */

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "audio");
        // The result is ignored. Every path helper calls this, so the directory is recreated if it
        // was removed.
        d.mkdirs();
        return d;
    }
    static File file(Context c, String id) { return new File(dir(c), id + ".ts"); }
    static File meta(Context c, String id) { return new File(dir(c), id + ".json"); }

    /* Digits only. This id lands straight in a file path (see file() and meta()),
       so anything that is not a plain number has no business reaching it. */
    static boolean validId(String id) { return id != null && id.matches("\\d{1,15}"); }

    static JSONObject readMeta(Context c, String id) {
        try (java.io.InputStream in = new java.io.FileInputStream(meta(c, id))) {
            return new JSONObject(TwitchHls.read(in));
        } catch (Exception e) { return null; }
    }

    /** False when the file could not be written. A deleted job writes nothing. */
    static boolean writeMeta(Context c, Job j) {
        synchronized (jobs) {
            if (j.deleted) return true;
            try (FileOutputStream o = new FileOutputStream(meta(c, j.id))) {
                o.write(toJson(j).toString().getBytes("UTF-8"));
            } catch (Exception e) { return false; }
        }
        return true;
    }

    static JSONObject toJson(Job j) {
        // Any failure gives an empty object, never null.
        try {
            return new JSONObject()
                .put("id", j.id).put("title", j.title).put("state", j.state)
                .put("error", j.error).put("bytes", j.bytes).put("done", j.done)
                .put("total", j.total).put("partial", j.partial);
        } catch (Exception e) { return new JSONObject(); }
    }

    /** The finished download for this video, else null. */
    static File playable(Context c, String id) {
        // The id becomes a file path; an unchecked "../../anything" would
        // resolve outside the audio directory.
        if (!validId(id)) return null;
        JSONObject m = readMeta(c, id);
        File f = file(c, id);
        // A .json file saying "done" is not enough on its own: the .ts file must also exist and be
        // non-empty.
        return (m != null && "done".equals(m.optString("state")) && f.isFile() && f.length() > 0)
            ? f : null;
    }

    static long totalBytes(Context c) {
        long t = 0; File[] fs = dir(c).listFiles();
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".ts")) t += f.length();
        return t;
    }

    static JSONArray list(Context c) {
        JSONArray a = new JSONArray();
        File[] fs = dir(c).listFiles();
        if (fs == null) return a;
        for (File f : fs) {
            if (!f.getName().endsWith(".json")) continue;
            // Ids come from the .json file names. A file with unreadable metadata is left out of
            // the list.
            String id = f.getName().replace(".json", "");
            JSONObject m = readMeta(c, id);
            if (m == null) continue;
            // A live job is authoritative; otherwise disk is.
            synchronized (jobs) { Job j = jobs.get(id); if (j != null) m = toJson(j); }
            pauseStale(m);
            a.put(m);
        }
        return a;
    }

    /* A job that is still marked downloading but whose thread is gone was
       interrupted. Its position is already on disk (done/bytes are persisted
       every 5 segments), so report it as paused. */
    private static void pauseStale(JSONObject m) {
        try {
            String st = m.optString("state");
            // "queued" counts as well: a job whose thread never started would otherwise stay
            // queued forever.
            if (("downloading".equals(st) || "queued".equals(st))
                && !running(m.optString("id"))) m.put("state", "paused");
        } catch (Exception ignored) {}
    }

    static boolean running(String id) {
        synchronized (jobs) {
            Job j = jobs.get(id);
            return j != null && ("downloading".equals(j.state) || "queued".equals(j.state));
        }
    }

    /* True only when the active network is unmetered Wi-Fi. */
    static boolean unmetered(Context c) {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Both are required, so an unmetered non-Wi-Fi network returns false. Any error also
            // returns false.
            return caps != null
                && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) { return false; }
    }

    static void pause(String id) {
        synchronized (jobs) { Job j = jobs.get(id); if (j != null) j.stop = true; }
    }

    static void delete(Context c, String id) {
        // Same reason as playable(): this id becomes a file path.
        if (!validId(id)) return;
        pause(id);
        new Thread(() -> {
            // Gives a running loop a moment to see stop and close the file before it is removed.
            try { Thread.sleep(300); } catch (Exception ignored) {}
            synchronized (jobs) {
                Job j = jobs.remove(id);
                if (j != null) j.deleted = true;   // a loop still fetching writes no metadata again
                file(c, id).delete(); meta(c, id).delete();
            }
            WatchPlugin.dlEvent(new JSONObject());        // nudge a refresh
        }).start();
    }

    /* ---- download ---- */

    static void start(Context ctx, String id, String title, long capBytes) {
        Context c = ctx.getApplicationContext();
        if (!validId(id)) return;     // the id is about to become a file path
        if (running(id)) return;
        Job j = new Job();
        j.id = id; j.title = title == null ? "" : title;
        JSONObject m = readMeta(c, id);
        if (m != null) {
            j.done = m.optInt("done"); j.total = m.optInt("total"); j.bytes = m.optLong("bytes");
            if (j.title.isEmpty()) j.title = m.optString("title");
            // Returns before the job is registered, so a finished download is never fetched again.
            if ("done".equals(m.optString("state"))) return;   // already have it
        }
        j.state = "queued";
        synchronized (jobs) { jobs.put(id, j); }
        new Thread(() -> run(c, j, capBytes), "sweet-audiodl-" + id).start();
    }

    private static void run(Context c, Job j, long capBytes) {
        try {
            j.state = "downloading";
            // Written before any network work, so list() shows the job even if the thread dies.
            // pauseStale() then reports it as paused.
            writeMeta(c, j);
            ev(j);

            String master = TwitchHls.masterUrl("", j.id);
            List<TwitchHls.Variant> vs = TwitchHls.parse(TwitchHls.fetchMaster(master),
                master.substring(0, master.lastIndexOf('/') + 1));
            String audio = null;
            // No break, so the last audio-only variant in the playlist wins.
            for (TwitchHls.Variant v : vs) if (v.audioOnly) { audio = v.url; }
            if (audio == null) throw new Exception("This video has no audio-only version");

            // Player Referer/Origin, sent on the playlist and on every segment.
            Map<String, String> hdr = new HashMap<>();
            hdr.put("Referer", "https://player.twitch.tv");
            hdr.put("Origin", "https://player.twitch.tv");
            String text = TwitchHls.http(audio, "GET", null, hdr);
            String base = audio.substring(0, audio.lastIndexOf('/') + 1);

            List<String> segs = new ArrayList<>();
            for (String raw : text.split("\r?\n")) {
                String l = raw.trim();
                if (l.isEmpty() || l.startsWith("#")) continue;
                segs.add(l.startsWith("http") ? l : base + l);
            }
            // No #EXT-X-ENDLIST means this rendition is still being written — the
            // video was live when we grabbed it, so what we keep is what was live.
            j.partial = !text.contains("#EXT-X-ENDLIST");
            if (segs.isEmpty()) throw new Exception("Twitch gave no audio segments");
            j.total = segs.size();

            File out = file(c, j.id);
            // A stored position past the segment count starts over; otherwise the
            // file is cut back to the bytes already counted so resuming appends cleanly.
            if (j.done > j.total) { j.done = 0; j.bytes = 0; }
            try (RandomAccessFile probe = new RandomAccessFile(out, "rw")) {
                // The metadata lags the file by up to 4 segments. Example: metadata says done=10
                // and bytes=B, but 12 segments were written. The file is cut to B and segments 10
                // and 11 are fetched again, so nothing is duplicated.
                probe.setLength(j.done == 0 ? 0 : Math.min(j.bytes, probe.length()));
                j.bytes = probe.length();
            }

            try (FileOutputStream o = new FileOutputStream(out, true)) {
                while (j.done < j.total) {
                    if (j.stop) { j.state = "paused"; writeMeta(c, j); ev(j); return; }
                    // Counts every .ts file, including this partial one. The check runs before
                    // each segment, so the cap can be passed by one segment.
                    if (capBytes > 0 && totalBytes(c) > capBytes)
                        throw new Exception("Storage cap reached. Raise it in Settings or delete a download.");
                    byte[] b = fetch(segs.get(j.done), hdr);
                    o.write(b); o.flush();
                    j.bytes += b.length; j.done++;
                    // Saving every 5 segments bounds the work lost on an interrupt to 4 segments.
                    // The last segment always saves.
                    if (j.done % 5 == 0 || j.done == j.total) writeMeta(c, j);
                    ev(j);
                }
            }
            j.state = "done";
            if (!writeMeta(c, j)) throw new Exception("The download could not be saved");
            ev(j);
        } catch (Exception e) {
            // The job stays in jobs with this state, so running() is false and start() may retry
            // it.
            j.state = "error"; j.error = String.valueOf(e.getMessage());
            writeMeta(c, j);
            ev(j);
        }
    }

    private static byte[] fetch(String url, Map<String, String> hdr) throws Exception {
        Exception last = null;
        // Three attempts, with waits of 1.5 s, 3 s and 4.5 s after each failure. Responses of 400
        // and above also count as failures.
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new java.net.URL(url).openConnection();
                con.setConnectTimeout(10000); con.setReadTimeout(20000);
                for (Map.Entry<String, String> h : hdr.entrySet()) con.setRequestProperty(h.getKey(), h.getValue());
                if (con.getResponseCode() >= 400) throw new Exception("HTTP " + con.getResponseCode());
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] tmp = new byte[16384]; int n;
                // Reading stops on -1 and also on a 0-byte read.
                try (java.io.InputStream in = con.getInputStream()) { while ((n = in.read(tmp)) > 0) bo.write(tmp, 0, n); }
                return bo.toByteArray();
            } catch (Exception e) {
                last = e;
                // Wait a little longer after each failed attempt.
                try { Thread.sleep(1500L * (attempt + 1)); } catch (Exception ignored) {}
            } finally { if (con != null) con.disconnect(); }
        }
        throw last == null ? new Exception("download failed") : last;
    }

    private static void ev(Job j) { if (!j.deleted) WatchPlugin.dlEvent(toJson(j)); }
}
