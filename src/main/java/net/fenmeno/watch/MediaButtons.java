package net.fenmeno.watch;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the playback notification's Play/Pause/Stop buttons and forwards
 * them to the page.
 */
public class MediaButtons extends BroadcastReceiver {
  static final String ACTION = "net.fenmeno.watch.MEDIA";

  static PendingIntent pending(Context c, String what) {
    // Explicit component plus fixed action, so only this receiver gets it.
    Intent i = new Intent(c, MediaButtons.class).setAction(ACTION).putExtra("what", what);
    // One request code per action, so each button keeps its own PendingIntent.
    return PendingIntent.getBroadcast(c, what.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onReceive(Context c, Intent i) {
    // Never rely on intent-filter matching for access control. Unknown actions do nothing.
    if (i == null || !ACTION.equals(i.getAction())) return;
    String w = i.getStringExtra("what");
    // Any other "what" value is dropped.
    if ("play".equals(w) || "pause".equals(w) || "stop".equals(w))
      WatchPlugin.mediaAction(w);
  }
}
