/*
 * Runs the media session for NativePlayer's player so the system notification and lock screen can
 * control it. onCreate installs a notification provider and a session whose connection result
 * drops the skip commands and adds LIVE_CMD, and a controller sending LIVE_CMD makes NativePlayer
 * go live. The running instance is kept in the static inst and mirrored in
 * NativePlayer.serviceAlive, so refreshButtons can swap the Live button while the service exists
 * and does nothing otherwise. onDestroy clears both before releasing the session, and the player
 * itself is left running.
 */
package net.fenmeno.watch;

import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** The native player's media session: notification, lock screen and the "go live" command. */
public class SweetPlayerService extends MediaSessionService {
  /**
   * onCustomCommand matches on this command's custom action, so the Live button built in
   * refreshButtons must carry this same command.
   */
  static final SessionCommand LIVE_CMD = new SessionCommand("net.fenmeno.watch.LIVE", Bundle.EMPTY);
  // A stream has no next or previous item.
  private static final int[] NO_SKIP = {Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
      Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM};
  /**
   * Static so refreshButtons can reach the session without holding a service reference; set at the
   * end of onCreate and cleared in onDestroy.
   */
  private static SweetPlayerService inst;
  private MediaSession session;

  @Override
  public void onCreate() {
    super.onCreate();
    // The notification takes its buttons from the session player's commands: without the skip
    // ones it shows Play/Pause, and Live while live.
    setMediaNotificationProvider(new DefaultMediaNotificationProvider(this) {
      @Override
      protected ImmutableList<CommandButton> getMediaButtons(MediaSession s, Player.Commands commands,
          ImmutableList<CommandButton> preferences, boolean showPause) {
        // Only the commands passed to the base provider lose the skip entries; the button
        // preferences set by refreshButtons still go through unchanged.
        return super.getMediaButtons(s, commands.buildUpon().removeAll(NO_SKIP).build(), preferences, showPause);
      }
    });
    session = new MediaSession.Builder(this, NativePlayer.get(this)).setCallback(new MediaSession.Callback() {
      @Override
      public MediaSession.ConnectionResult onConnect(MediaSession s, MediaSession.ControllerInfo c) {
        // Every controller is accepted, with the default session commands plus LIVE_CMD and the
        // default player commands minus the four skip commands.
        return new MediaSession.ConnectionResult.AcceptedResultBuilder(s)
            .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(LIVE_CMD).build())
            .setAvailablePlayerCommands(MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                .removeAll(NO_SKIP).build())
            .build();
      }

      @Override
      public ListenableFuture<SessionResult> onCustomCommand(MediaSession s, MediaSession.ControllerInfo c,
          SessionCommand cmd, Bundle args) {
        // Any other custom action is answered as not supported without calling goLive.
        if (!LIVE_CMD.customAction.equals(cmd.customAction))
          return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        NativePlayer.goLive();
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
      }
    }).build();
    // inst is published only after the session exists, and the refresh that follows shows Live at
    // once if the current item is already live.
    inst = this;
    NativePlayer.serviceAlive = true;
    refreshButtons();
  }

  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo c) { return session; }

  /** One "Live" button while the current item is live, none otherwise. */
  static void refreshButtons() {
    SweetPlayerService s = inst;
    // With no running service, or one already destroyed, there is nothing to update; the next
    // onCreate sets the buttons itself.
    if (s == null || s.session == null) return;
    s.session.setMediaButtonPreferences(NativePlayer.isLive()
        ? ImmutableList.of(new CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setCustomIconResId(android.R.drawable.ic_media_ff)
            .setDisplayName("Live").setSessionCommand(LIVE_CMD).build())
        : ImmutableList.of());
  }

  @Override
  public void onDestroy() {
    // Cleared before the session is released, so refreshButtons stops reaching this service before
    // its session goes away.
    inst = null;
    NativePlayer.serviceAlive = false;
    // The player belongs to NativePlayer and outlives the session.
    if (session != null) { session.release(); session = null; }
    super.onDestroy();
  }
}
