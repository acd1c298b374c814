package net.fenmeno.watch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channel points: a twitch.tv page in a WebView laid over the app, hidden unless shown for
 * signing in, that claims the channel-points bonus and reports claims and the balance.
 */
final class PointsWeb {
  static final String PREFS = "sweet_points";
  static final int KEEP = 100;   // ledger entries kept, newest last

  // Every few seconds: click the bonus button, report a claim with what it added, and the
  // balance the page shows when it changes.
  private static final String CLAIM_JS = "(function(){if(window.sweetPoints)return;window.sweetPoints=1;"
      + "var last=null,before=null;function bal(){var e=document.querySelector('[data-test-selector=\"balance-string\"]');"
      + "if(!e)return null;var t=e.textContent.trim().replace(/,/g,''),n=parseFloat(t);if(isNaN(n))return null;"
      + "return Math.round(/k$/i.test(t)?n*1000:/m$/i.test(t)?n*1e6:n)}"
      + "function say(k,p){SweetPoints.report(JSON.stringify({kind:k,points:p}))}"
      + "setInterval(function(){var b=bal();if(before!==null&&b!==null){say('claim',Math.max(0,b-before));before=null}"
      + "if(b!==null&&b!==last){last=b;say('balance',b)}"
      + "var c=document.querySelector('button[aria-label=\"Claim Bonus\"]');if(c){before=b;c.click()}},5000)})()";

  private static PointsWeb inst;
  private final Activity activity;
  private WebView web;   // made by the first configure or show, on the UI thread
  private volatile String channel = "";
  private String loaded = null;

  /** One instance for the activity; get() and ledger() may be called on any thread. */
  static synchronized PointsWeb get(Activity a) {
    if (inst == null || inst.activity != a) inst = new PointsWeb(a);
    return inst;
  }

  private PointsWeb(Activity a) { activity = a; }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  private WebView web() {
    if (web != null) return web;
    web = new WebView(activity);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // The sign-in made in this view is kept by the cookie store.
    CookieManager.getInstance().setAcceptCookie(true);
    web.addJavascriptInterface(this, "SweetPoints");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView v, String url) {
        if (url != null && url.startsWith("https://www.twitch.tv/")) v.evaluateJavascript(CLAIM_JS, null);
      }
    });
    web.setVisibility(View.GONE);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return web;
  }

  /** policy {channel, claim}: claims run on the channel's page, otherwise the view is blank. */
  void configure(JSONObject policy) {
    String ch = policy.optString("channel", "");
    channel = ch.matches("[A-Za-z0-9_]{2,25}") ? ch.toLowerCase() : "";
    String url = policy.optBoolean("claim", false) && !channel.isEmpty()
        ? "https://www.twitch.tv/" + channel : "about:blank";
    if (url.equals(loaded)) return;
    loaded = url;
    web().loadUrl(url);
  }

  void show(boolean visible) {
    web().setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible) web.bringToFront();
  }

  /** The page's script reports {kind: "claim" | "balance", points}. */
  @JavascriptInterface
  public void report(String json) {
    try {
      JSONObject in = new JSONObject(json);
      JSONObject e = new JSONObject().put("at", System.currentTimeMillis()).put("channel", channel)
          .put("kind", in.optString("kind")).put("points", in.optLong("points"));
      SharedPreferences p = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
      synchronized (PointsWeb.class) {
        JSONArray all = ledger(), kept = new JSONArray();
        all.put(e);
        for (int i = Math.max(0, all.length() - KEEP); i < all.length(); i++) kept.put(all.get(i));
        p.edit().putString("ledger", kept.toString()).apply();
      }
      WatchPlugin.pointsEvent(e);
    } catch (Exception ignored) {}
  }

  /** The stored entries, oldest first. */
  JSONArray ledger() {
    try {
      return new JSONArray(activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString("ledger", "[]"));
    } catch (Exception e) { return new JSONArray(); }
  }
}
