/*
 * Keeps a chat panel floating above other apps from a foreground service. The static methods
 * config, maybeShow and hide hold the chat settings in volatile statics and start or stop the
 * service. onCreate posts the ongoing notification, then build() adds a draggable window with a
 * header, a WebView and a text box. The WebView loads an in-memory page that joins the bundled
 * chat script with glue functions. Once the page finishes loading, startChat() passes the settings
 * to sweetStart, and send() passes typed text to sweetSend. inst lets config reach the live
 * instance on the main thread, and onDestroy clears it, closes the client and removes the window.
 */
package net.fenmeno.watch;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Pop-out chat: a floating overlay window (TYPE_APPLICATION_OVERLAY) held by a
 * foreground service, so it is drawn on top of other apps.
 *
 * The channel runs in a small WebView using assets/public/irc.js, which adds emote
 * images and the browser's WebSocket.
 *
 * Drawing over other apps needs the "Display over other apps" special permission,
 * enabled once in system settings.
 */
public class ChatOverlayService extends Service {

    /**
     * Notification channel id; onCreate creates the channel only when none with this id exists
     * yet.
     */
    static final String CH = "sweet_overlay";

    /**
     * The running instance, set in onCreate and cleared in onDestroy; a null value means no
     * overlay service is up, which is what maybeShow checks before starting one.
     */
    static volatile ChatOverlayService inst;
    /**
     * Settings written by config and read by armed, onCreate, build and startChat; size is the
     * caller's text size, which startChat scales down for the page.
     */
    static volatile boolean enabled;
    static volatile String channel = "";
    static volatile String login = "";
    static volatile String token = "";
    static volatile int size = 17;
    static volatile String title = "";
    /**
     * Set when the user taps X, so maybeShow stops reopening the window; only hide() clears it
     * again.
     */
    static volatile boolean dismissed;

    // FLAG_NOT_FOCUSABLE keeps the rest of the screen fully usable behind the panel;
    // it comes off only while the text box wants the keyboard.
    private static final int FLAGS_TOUCHABLE = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    private WindowManager wm;
    private WindowManager.LayoutParams lp;
    private FrameLayout root;
    private LinearLayout panel;
    private TextView bubble;
    private EditText input;
    private Button snd;
    private WebView web;
    private boolean collapsed = false;
    /**
     * Stays false until the page finishes loading; startChat and send do nothing before then, and
     * the onPageFinished callback applies whatever settings arrived meanwhile.
     */
    private boolean pageReady = false;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The restart flag is computed against the old statics, so it must come before they are
     * overwritten; ch, lg and tk must be non-null because equals is called on them. Example: same
     * channel with a new token gives restart true, and a live service re-runs startChat. A change
     * to only the enabled flag or the title gives false.
     */
    static void config(Context c, String ch, boolean on, String lg, String tk,
                       int px, String name) {
        boolean restart = !ch.equals(channel) || !lg.equals(login) || !tk.equals(token)
            || px != size;
        channel = ch; enabled = on; login = lg; token = tk; size = px;
        title = name == null ? "" : name;
        ChatOverlayService s = inst;
        if (s != null) {
            s.ui.post(() -> {
                // Runs on the main thread because it touches views; turning off or clearing the
                // channel stops the service instead.
                if (on && !ch.isEmpty()) { if (restart) s.startChat(); } else s.stopSelf();
            });
        }
    }

    /**
     * True only when the user enabled the overlay, a channel is set and the draw-over-apps
     * permission is granted.
     */
    static boolean armed(Context c) {
        return enabled && !channel.isEmpty() && Settings.canDrawOverlays(c);
    }

    /** The display-state policy: shows the overlay when wanted and armed, hides it otherwise. */
    static void maybeShow(Context c, boolean shouldShow) {
        // When not armed but still wanted, neither branch runs, so an overlay that is already up
        // stays up.
        if (armed(c) && shouldShow) {
            if (!dismissed && inst == null) {
                // The platform can refuse a foreground start; the refusal is only logged and the
                // window simply does not appear.
                try { c.startForegroundService(new Intent(c, ChatOverlayService.class)); }
                catch (Exception e) { Log.w("SWEET-OVERLAY", "start refused: " + e); }
            }
        } else if (!shouldShow) hide(c);
    }

    static void hide(Context c) {
        // Clearing dismissed here lets a later maybeShow open the window again after the user
        // closed it with X.
        dismissed = false;
        try { c.stopService(new Intent(c, ChatOverlayService.class)); } catch (Exception e) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so config calls made during setup already reach this instance.
        inst = this;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(new NotificationChannel(CH, "Pop-out chat",
                NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification brings the main activity back; SINGLE_TOP reuses it if it is
        // already on top.
        PendingIntent open = PendingIntent.getActivity(this, 1,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.ic_menu_edit)
            .setContentTitle("Sweet chat is on top of other apps")
            .setContentText(title.isEmpty() ? channel : title)
            .setContentIntent(open).setOngoing(true);
        // If the foreground start is refused, the service stops before any window is built.
        try { startForeground(42, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); }
        catch (Exception e) { Log.w("SWEET-OVERLAY", "foreground refused: " + e); stopSelf(); return; }
        // Any failure while building, such as addView being refused, stops the service instead of
        // leaving a half-built window.
        try { build(); } catch (Exception e) { Log.w("SWEET-OVERLAY", "build failed: " + e); stopSelf(); }
    }

    /**
     * Converts density-independent units to pixels with rounding; at density 2.75, dp(16) is 44.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void build() {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        android.util.DisplayMetrics m = getResources().getDisplayMetrics();
        // Example on a 1080x2400 screen at density 3: width min(1080-48, 1020) = 1020, height
        // min(1200, 1080) = 1080.
        int pw = Math.min(m.widthPixels - dp(16), dp(340));
        int ph = Math.min(m.heightPixels / 2, dp(360));

        root = new FrameLayout(this);

        // ---- panel (header + chat + composer)
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(0xF2120C26); pbg.setCornerRadius(dp(14));
        pbg.setStroke(dp(1), 0xFF3A2D66);
        panel.setBackground(pbg);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(10), dp(2), dp(4), dp(2));
        TextView t = new TextView(this);
        t.setTextColor(0xFFF1ECFF); t.setTextSize(14); t.setSingleLine(true);
        t.setText(title.isEmpty() ? channel : title);
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Open stops the service without setting dismissed, so maybeShow may show it again later;
        // X sets dismissed and keeps it away.
        head.addView(headBtn("-", "Collapse to a bubble", v -> collapse(true)));
        head.addView(headBtn("Open", "Back to Sweet", v -> openSweet()));
        head.addView(headBtn("X", "Close", v -> { dismissed = true; stopSelf(); }));
        // The header moves the window; a tap on it without movement only drops keyboard focus.
        drag(head, false);
        panel.addView(head, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        // the chat runs in a WebView on the application context
        web = new WebView(getApplicationContext());
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        // The page is built from a string, so file and content access are not needed; both are off
        // along with DOM storage.
        ws.setAllowFileAccess(false); ws.setAllowContentAccess(false);
        ws.setDomStorageEnabled(false);
        web.setBackgroundColor(0x00000000);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Starts the chat with the settings current at load time, covering any config call
                // that arrived while pageReady was false.
                pageReady = true; startChat();
            }
        });
        // Zero height with weight 1 lets the WebView fill whatever the header and composer leave.
        panel.addView(web, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout compose = new LinearLayout(this);
        compose.setOrientation(LinearLayout.HORIZONTAL);
        compose.setGravity(Gravity.CENTER_VERTICAL);
        compose.setPadding(dp(6), dp(2), dp(6), dp(4));
        input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(login.isEmpty() ? "Sign in inside Sweet to chat" : "Message");
        // Without a login the box and button stay disabled; startChat refreshes both whenever
        // settings are applied.
        input.setEnabled(!login.isEmpty());
        input.setTextColor(0xFFF1ECFF); input.setHintTextColor(0xFF8F84B8);
        input.setTextSize(14); input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(500) });
        // Touching the box makes the window focusable so the keyboard can open; returning false
        // lets the EditText still handle the touch.
        input.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_DOWN) focusable(true); return false; });
        input.setOnEditorActionListener((v, action, e) -> {
            if (action == EditorInfo.IME_ACTION_SEND) { send(); return true; }
            return false;
        });
        compose.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        snd = new Button(this); snd.setText("Send"); snd.setAllCaps(false);
        snd.setEnabled(!login.isEmpty());
        snd.setOnClickListener(v -> send());
        compose.addView(snd, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        panel.addView(compose, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(panel, new FrameLayout.LayoutParams(pw, ph));

        // ---- bubble (collapsed)
        bubble = new TextView(this);
        bubble.setText("Chat"); bubble.setTextColor(0xFFFFFFFF); bubble.setTextSize(13);
        bubble.setGravity(Gravity.CENTER);
        GradientDrawable bbg = new GradientDrawable();
        bbg.setShape(GradientDrawable.OVAL); bbg.setColor(0xFF6A38E8); bbg.setStroke(dp(2), 0xFFF1ECFF);
        bubble.setBackground(bbg);
        bubble.setVisibility(View.GONE);
        drag(bubble, true);
        root.addView(bubble, new FrameLayout.LayoutParams(dp(56), dp(56)));

        // WRAP_CONTENT sizes the window to whichever child is visible, the panel or the bubble.
        lp = new WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, baseFlags(), PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = dp(8); lp.y = dp(96);
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        wm.addView(root, lp);

        // The base URL gives the in-memory page an https origin instead of an empty one.
        web.loadDataWithBaseURL("https://overlay.sweet.local/", page(), "text/html", "utf-8", null);
    }

    private int baseFlags() {
        // Differs from FLAGS_TOUCHABLE only by FLAG_NOT_FOCUSABLE. focusable() switches between
        // the two sets.
        return FLAGS_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * Returns early until build() has added the window. The 80 ms delay puts the keyboard request
     * after the flag update has been sent to the window manager.
     */
    private void focusable(boolean want) {
        if (lp == null || root == null) return;
        lp.flags = want ? FLAGS_TOUCHABLE : baseFlags();
        try { wm.updateViewLayout(root, lp); } catch (Exception e) {}
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (want) {
            input.requestFocus();
            ui.postDelayed(() -> { if (im != null) im.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); }, 80);
        } else {
            input.clearFocus();
            if (im != null) im.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * JSONObject.quote turns the text into a JS string literal, so He said "hi" becomes "He said
     * \"hi\"" and stays one argument. Before the page is ready the text is kept in the box, but
     * focus is dropped either way.
     */
    private void send() {
        String text = input.getText().toString().trim();
        if (!text.isEmpty() && pageReady) {
            web.evaluateJavascript("window.sweetSend(" + JSONObject.quote(text) + ")", null);
            input.setText("");
        }
        focusable(false);
    }

    /**
     * The window layout is updated after swapping visibility so the wrap-content window
     * re-measures to the panel or the 56dp bubble.
     */
    private void collapse(boolean yes) {
        collapsed = yes;
        focusable(false);
        panel.setVisibility(yes ? View.GONE : View.VISIBLE);
        bubble.setVisibility(yes ? View.VISIBLE : View.GONE);
        try { wm.updateViewLayout(root, lp); } catch (Exception e) {}
    }

    private void openSweet() {
        try {
            // NEW_TASK is needed to start an activity from a service; REORDER_TO_FRONT brings an
            // existing instance forward rather than creating one.
            startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception e) {}
        stopSelf();
    }

    private Button headBtn(String text, String desc, View.OnClickListener fn) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false); b.setTextSize(12);
        b.setContentDescription(desc);
        // Both calls are made because TextView and View each keep their own minimum width; 44dp
        // gives a usable touch target.
        b.setMinWidth(dp(44)); b.setMinimumWidth(dp(44));
        b.setPadding(dp(6), 0, dp(6), 0);
        b.setOnClickListener(fn);
        b.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
        return b;
    }

    /**
     * The arrays hold per-view state across touch events. Once the finger travels 8dp, d[4] stays
     * 1 until the next down. The window position is the start position plus the finger delta,
     * clamped between 0 and screen size less 56dp. Example: lp.x 24 with a 100px drag right gives
     * 124.
     */
    private void drag(View v, boolean snapOnTap) {
        final float[] d = new float[5]; // downX, downY, winX, winY, moved
        final long[] downAt = new long[1];
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    d[0] = e.getRawX(); d[1] = e.getRawY();
                    // Finger and window positions are both captured at touch-down; each move is
                    // computed from these, not from the previous move.
                    d[2] = lp.x; d[3] = lp.y; d[4] = 0; downAt[0] = System.currentTimeMillis();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - d[0], dy = e.getRawY() - d[1];
                    if (d[4] != 0 || Math.hypot(dx, dy) >= dp(8)) {
                        d[4] = 1;
                        android.util.DisplayMetrics m = getResources().getDisplayMetrics();
                        lp.x = Math.max(0, Math.min(m.widthPixels - dp(56), Math.round(d[2] + dx)));
                        lp.y = Math.max(0, Math.min(m.heightPixels - dp(56), Math.round(d[3] + dy)));
                        try { wm.updateViewLayout(root, lp); } catch (Exception w) {}
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // d[4] still 0 means the finger never moved 8dp, so the release counts as a
                    // tap; after a real drag nothing else happens.
                    if (d[4] == 0 && snapOnTap) {
                        // short tap expands, a long press (on the bubble) opens Sweet
                        if (System.currentTimeMillis() - downAt[0] > 600) openSweet();
                        else collapse(false);
                    } else if (d[4] == 0) focusable(false);
                    return true;
            }
            return false;
        });
    }

    /**
     * Text size is 85% of size, clamped to 12..22: size 17 gives round(14.45) = 14, and size 30
     * gives 26, clamped to 22. Exceptions are swallowed, leaving the previous client running.
     */
    private void startChat() {
        if (!pageReady || web == null || channel.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("channel", channel);
            o.put("login", login);
            o.put("token", token);
            o.put("size", Math.max(12, Math.min(22, Math.round(size * 0.85f))));
            // The JSON object is a valid JS literal; sweetStart closes any earlier client and
            // clears the list, so repeated calls restart cleanly.
            web.evaluateJavascript("window.sweetStart(" + o.toString() + ")", null);
            boolean signedIn = !login.isEmpty();
            input.setEnabled(signedIn);
            snd.setEnabled(signedIn);
            input.setHint(signedIn ? "Message" : "Sign in inside Sweet to chat");
        } catch (Exception e) {}
    }

    // ---- the chat client, read from the APK assets ----
    private String ircSource() {
        try {
            InputStream in = getAssets().open("public/irc.js");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8")
                .replace("export function ", "function ")
                .replace("export class ", "class ");
        } catch (Exception e) { return "window.ChatClient=null;function tokenize(t){return [{t:'text',text:t}]}"; }
    }

    private String page() {
        // Classes: m is one message line, n the sender name, e an emote image and s a system or
        // notice line.
        String css = "html,body{margin:0;background:transparent;color:#f1ecff;"
            + "font:15px/1.35 sans-serif;word-break:break-word}"
            + "#l{padding:4px 8px}.m{margin:2px 0}.n{font-weight:700}"
            + ".e{height:1.5em;vertical-align:middle}.s{opacity:.65;font-style:italic}"
            + "a{color:#b9a2ff}";
        // Keeps at most 150 lines, dropping the oldest. It auto-scrolls only while the view is
        // within 40px of the bottom. Message text goes in through textContent and text nodes, so
        // it is never parsed as HTML. A name colour is used only if it matches #rrggbb; otherwise
        // a fixed fallback applies. Login and token are passed to connect only when both are
        // non-empty.
        String js = "var c=null,L=document.getElementById('l'),follow=true;"
            + "window.addEventListener('scroll',function(){follow=(document.documentElement.scrollHeight"
            + "-window.scrollY-window.innerHeight)<40},{passive:true});"
            + "function add(n){L.appendChild(n);while(L.childElementCount>150)L.removeChild(L.firstChild);"
            + "if(follow)window.scrollTo(0,document.documentElement.scrollHeight)}"
            + "function sys(t){var d=document.createElement('div');d.className='m s';d.textContent=t;add(d)}"
            + "function onMsg(m){var d=document.createElement('div');d.className='m'+(m.system?' s':'');"
            + "var n=document.createElement('span');n.className='n';"
            + "n.style.color=/^#[0-9a-f]{6}$/i.test(m.color||'')?m.color:'#c9b8ff';n.textContent=m.name;"
            + "d.appendChild(n);d.appendChild(document.createTextNode(m.action?' ':': '));"
            + "var tk=tokenize(m.text,m.emotes,null);for(var i=0;i<tk.length;i++){var t=tk[i];"
            + "if(t.t==='emote'){var im=document.createElement('img');im.className='e';im.alt=t.name;"
            + "im.src=t.url;d.appendChild(im)}else d.appendChild(document.createTextNode(t.text))}"
            + "add(d)}"
            + "window.sweetStart=function(o){if(c)c.close();L.textContent='';"
            + "document.body.style.fontSize=o.size+'px';"
            + "c=new ChatClient({message:onMsg,notice:sys,status:function(s){if(s==='reconnecting')sys('Reconnecting...')}});"
            + "c.connect(o.channel,o.login&&o.token?{login:o.login,token:o.token}:null);"
            + "sys('Chat: '+o.channel)};"
            + "window.sweetSend=function(t){return c?c.send(t):false};";
        // The list div comes before the script so getElementById finds it. The chat source
        // precedes the glue so ChatClient and tokenize exist when sweetStart runs.
        return "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>" + css + "</style><div id=l></div><script>" + ircSource() + "\n"
            + js + "</script>";
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // Not recreated after the process is killed; the window returns only through another
        // maybeShow.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Cleared first so maybeShow can start a fresh instance. The client is closed before the
        // WebView is destroyed, then the window is removed.
        inst = null;
        try {
            if (web != null) { web.evaluateJavascript("if(c)c.close()", null); web.destroy(); }
        } catch (Exception e) {}
        try { if (wm != null && root != null) wm.removeView(root); } catch (Exception e) {}
        super.onDestroy();
    }
}
