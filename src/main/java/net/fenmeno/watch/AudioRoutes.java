package net.fenmeno.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/* Tracks which output media audio goes to, notices when headphones are
   unplugged or disconnected, and notices when they come back. Everything is
   reported to a Listener. */
final class AudioRoutes {

    /**
     * systemOffered is true when the report comes from the system's media routing (API 33+) or
     * from the becoming-noisy broadcast.
     */
    interface Listener {
        /** kind: "current", "lost" or "active".
         *  route: key of the headphone output, "" if none.
         *  name: product name of the output. */
        void onRoute(String kind, String route, String name, boolean systemOffered);
    }

    private final Context ctx;
    private final AudioManager am;
    private final Listener out;
    /**
     * Device callbacks and delayed checks all run on the main looper, which is why the route
     * fields below have no locking.
     */
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    private String currentKey = null;
    private String currentName = null;
    private String lostKey = null;      // key of the headset we lost, while waiting for it
    private boolean started = false;

    AudioRoutes(Context c, Listener out) {
        this.ctx = c.getApplicationContext();
        this.am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.out = out;
    }

    void start() {
        // Without an AudioManager nothing is registered and no reports are made.
        if (started || am == null) return;
        started = true;
        ctx.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        am.registerAudioDeviceCallback(devices, main);
        refresh();
    }

    void stop() {
        if (!started) return;
        started = false;
        try { ctx.unregisterReceiver(noisy); } catch (Exception ignored) {}
        try { am.unregisterAudioDeviceCallback(devices); } catch (Exception ignored) {}
    }

    /* stop waiting for a lost headset to return */
    void forgetLost() { lostKey = null; }

    /* Reports where media audio goes now. */
    private void refresh() {
        // Below API 33 this is only the best connected headphone, not necessarily where audio
        // actually plays.
        AudioDeviceInfo r = Build.VERSION.SDK_INT >= 33 ? mediaRoute() : bestHeadphones();
        // A non-headphone route gives a null key but still keeps its name.
        currentKey = (r != null && isHeadphones(r)) ? key(r) : null;
        currentName = r == null ? null : name(r);
        out.onRoute("current", currentKey == null ? "" : currentKey,
            currentName, Build.VERSION.SDK_INT >= 33);
    }

    /* ---- who is connected and what delivers our audio ---- */

    /* Any headphone output other than Bluetooth SCO wins; SCO is the fallback. */
    private AudioDeviceInfo bestHeadphones() {
        AudioDeviceInfo alt = null;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (!isHeadphones(d)) continue;
            // The first non-SCO headphone returns at once, and the last SCO device seen is the
            // fallback.
            if (d.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return d;
            alt = d;
        }
        return alt;
    }

    private AudioDeviceInfo mediaRoute() {
        if (Build.VERSION.SDK_INT < 33) return null;
        try {
            android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
            java.util.List<AudioDeviceInfo> rs = am.getAudioDevicesForAttributes(aa);
            return rs == null || rs.isEmpty() ? null : rs.get(0);
        } catch (Exception e) { return null; }
    }

    static boolean isHeadphones(AudioDeviceInfo d) {
        int t = d.getType();
        if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
        // These device types exist only from API 31 and 33, so the checks are version-gated.
        if (Build.VERSION.SDK_INT >= 31 && (t == AudioDeviceInfo.TYPE_BLE_HEADSET
            || t == AudioDeviceInfo.TYPE_BLE_SPEAKER)) return true;
        return Build.VERSION.SDK_INT >= 33 && t == AudioDeviceInfo.TYPE_BLE_BROADCAST;
    }

    static String key(AudioDeviceInfo d) {
        String name = String.valueOf(d.getProductName());
        String addr = d.getAddress();
        // The address is preferred and the name is the fallback. Lower-casing makes key
        // comparisons case-insensitive.
        return (addr == null || addr.isEmpty() ? name : addr).toLowerCase();
    }
    static String name(AudioDeviceInfo d) { return String.valueOf(d.getProductName()); }

    /* ---- losing and getting a headset back ---- */

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) return;
            // "headphones" stands in when the lost output's key was unknown.
            lostKey = currentKey != null ? currentKey : "headphones";
            out.onRoute("lost", lostKey, currentName, true);
            // Gives the system time to move output before the route is read again.
            main.postDelayed(AudioRoutes.this::refresh, 600);
        }
    };

    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) {
            for (AudioDeviceInfo d : r) {
                if (!isHeadphones(d)) continue;
                String k = key(d);
                /* Only the headset we were on, and only once. */
                if (k.equals(currentKey) && !k.equals(lostKey)) {
                    lostKey = k;
                    out.onRoute("lost", k, name(d), Build.VERSION.SDK_INT >= 33);
                }
            }
            refresh();
        }
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            /* only matters if we are waiting to get it back */
            if (lostKey == null) { refresh(); return; }
            /* check after 1.5 s and again after 4 s */
            main.postDelayed(() -> checkBack(added), 1500);
            main.postDelayed(() -> checkBack(added), 4000);
        }
    };

    private void checkBack(AudioDeviceInfo[] added) {
        if (lostKey == null) return;
        // On API 33+ the headset must actually carry media again. lostKey is cleared once it is
        // back, so the second delayed check does nothing.
        if (Build.VERSION.SDK_INT >= 33) {
            AudioDeviceInfo r = mediaRoute();
            if (r != null && key(r).equals(lostKey)) {
                String k = lostKey; lostKey = null;
                refresh();
                out.onRoute("active", k, name(r), true); return;
            }
        } else {
            for (AudioDeviceInfo d : added) {
                if (key(d).equals(lostKey)) {
                    String k = lostKey; lostKey = null;
                    refresh();
                    out.onRoute("active", k, name(d), false); return;
                }
            }
        }
    }

}
