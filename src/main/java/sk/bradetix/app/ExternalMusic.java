/*
 * Reads and controls media sessions of other players, reachable only after the user enables this
 * app's notification listener. permitted() checks that grant, controller() uses it to find the
 * active session owned by a given package, and title() and command() build on controller(), so
 * each call repeats the grant check and session lookup instead of keeping state.
 */
package sk.bradetix.app;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

/** External players reached through one Android notification-listener grant. */
final class ExternalMusic {
    static final String SPOTIFY = "com.spotify.music";
    static final String YOUTUBE = "com.google.android.apps.youtube.music";
    final Context context;
    ExternalMusic(Context context) { this.context = context; }

    /**
     * The setting is a colon-separated list of flattened component names; the grant counts only
     * when one of them unflattens to MusicAccessService.
     */
    boolean permitted() {
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (enabled == null) return false;
        ComponentName mine = new ComponentName(context, MusicAccessService.class);
        for (String value : enabled.split(":")) {
            if (mine.equals(ComponentName.unflattenFromString(value))) return true;
        }
        return false;
    }

    /**
     * Returns the first active session whose package matches, or null when the grant is missing,
     * revoked (SecurityException) or no session exists.
     */
    MediaController controller(String packageName) {
        if (!permitted()) return null;
        try {
            MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            for (MediaController candidate : manager.getActiveSessions(new ComponentName(context, MusicAccessService.class))) {
                if (packageName.equals(candidate.getPackageName())) return candidate;
            }
        } catch (SecurityException ignored) { }
        return null;
    }

    String title(String packageName) {
        MediaController controller = controller(packageName);
        // With no session, returns a prompt naming the player to start, chosen by the package
        // constant.
        if (controller == null) return "Spusti skladbu v " + (packageName.equals(SPOTIFY) ? "Spotify" : "YouTube Music");
        MediaMetadata metadata = controller.getMetadata();
        String title = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        return title == null ? "Externá hudba" : title;
    }

    /**
     * A negative direction skips back, a positive one skips forward, and zero toggles between play
     * and pause. Each command is sent only when the session advertises it, so a null playback
     * state (no actions) always yields false; true means the command was sent.
     */
    boolean command(String packageName, int direction) {
        MediaController controller = controller(packageName);
        if (controller == null) return false;
        PlaybackState state = controller.getPlaybackState();
        long actions = state == null ? 0 : state.getActions();
        boolean playing = state != null && state.getState() == PlaybackState.STATE_PLAYING;
        if (direction < 0) {
            if ((actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) == 0) return false;
            controller.getTransportControls().skipToPrevious();
        } else if (direction > 0) {
            if ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) == 0) return false;
            controller.getTransportControls().skipToNext();
        } else if (playing && (actions & (PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)) != 0) {
            controller.getTransportControls().pause();
        } else if (!playing && (actions & (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE)) != 0) {
            controller.getTransportControls().play();
        } else {
            return false;
        }
        return true;
    }
}
