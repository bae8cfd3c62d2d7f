package sk.bradetix.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a music app playing on the tablet (Spotify, YouTube Music): its active media
 * session as Android's media session service shows it to an app with notification access
 * (MediaSessionManager.getActiveSessions, here through Robolectric's MediaSessionManager shadow),
 * under the app's package, with its title and playback state. The transport controls a controller
 * sends (play, pause, next, previous) reach this player: it plays, pauses and changes track, and
 * the session shows the new state and title.
 */
public final class MusicApp {
    public static final String SPOTIFY = "com.spotify.music";
    final String packageName;
    final List<String> titles;
    int track;
    boolean playing;
    MediaController controller;

    public MusicApp(String packageName, String... titles) { this.packageName = packageName; this.titles = Arrays.asList(titles); }

    public static MusicApp spotify(String... titles) { return new MusicApp(SPOTIFY, titles); }

    /** The player starts playing its first title; its session becomes active on the tablet. */
    public MusicApp play(Context context) {
        Context player = new ContextWrapper(context) { @Override public String getPackageName() { return packageName; } };
        ISessionController binder = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "play": playing = true; break;
                        case "pause": playing = false; break;
                        case "next": track = (track + 1) % titles.size(); break;
                        case "previous": track = (track + titles.size() - 1) % titles.size(); break;
                        case "asBinder": return new Binder();
                        case "getPackageName": return packageName;
                        default: break;
                    }
                    show();
                    if (Arrays.asList("play", "pause", "next", "previous").contains(method.getName()))
                        System.out.println("[app] " + packageName + " " + (playing ? "plays " : "paused at ") + title());
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return Boolean.FALSE;
                    if (type == int.class) return Integer.valueOf(0);
                    if (type == long.class) return Long.valueOf(0);
                    return null;
                });
        controller = new MediaController(player, new MediaSession.Token(Process.myUid(), binder));
        playing = true;
        show();
        shadowOf(context.getSystemService(MediaSessionManager.class)).addController(controller);
        return this;
    }

    void show() {
        if (controller == null) return;
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, titles.get(track)).build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1f)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS).build());
    }

    public boolean playing() { return playing; }

    public String title() { return titles.get(track); }
}
