/*
 * Plays a full-screen results celebration: a LinearLayout of muted video clips sits underneath a
 * transparent ResultsView overlay. A self-reposting runnable polls the overlay's stage every 80
 * ms. Whenever the stage changes, update releases every player and starts that stage's clip,
 * seeked to an offset that WorkoutResults derives from the time elapsed since start. Video is
 * dropped at stage 3 and above, when motion is off, or after any playback error, and the overlay's
 * videoBackground flag tracks whether a clip is behind it. Detaching, close and skip all stop the
 * polling and release every player.
 */
package sk.bradetix.app;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

final class ResultScene extends FrameLayout {
    final WorkoutResults data;
    final long start;
    final boolean motion;
    final LinearLayout videos;
    final ResultsView overlay;
    final List<ExoPlayer> players = new ArrayList<>();
    final List<PlayerView> playerViews = new ArrayList<>();
    /**
     * Stage whose video is currently built; -1 forces the next update to rebuild even when the
     * stage has not changed, including stage 0.
     */
    int current = -1;
    boolean closed;
    /**
     * Once set it is never cleared, so no later stage of this scene tries video again.
     */
    boolean failed;
    /**
     * Polling ends once the overlay reaches stage 3, or when the scene is closed or detached; only
     * a new attach restarts it.
     */
    final Runnable clock = new Runnable() {
        @Override public void run() {
            if (closed || !isAttachedToWindow()) return;
            update();
            if (overlay.stage() < 3) postDelayed(this, 80);
        }
    };

    ResultScene(Context context, WorkoutResults data, long start, boolean skip, boolean motion) {
        super(context);
        this.data = data;
        this.start = start;
        this.motion = motion;
        setBackgroundColor(0xff080a0b);
        videos = new LinearLayout(context);
        videos.setClipChildren(true);
        videos.setClipToPadding(true);
        addView(videos, new FrameLayout.LayoutParams(-1, -1));
        overlay = new ResultsView(context, data, start, motion);
        overlay.skip = skip;
        overlay.setBackgroundColor(Color.TRANSPARENT);
        addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        setContentDescription("Oslava výsledkov tréningu BRADETIX");
    }

    /**
     * Re-attaching reopens a closed scene; removing before posting keeps two polling loops from
     * running at once.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        closed = false;
        current = -1;
        removeCallbacks(clock);
        post(clock);
    }

    @Override protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only a flip between portrait and landscape rebuilds, because update picks stacking
        // direction and margins from the shape. For example, going from 1080x1920 to 1920x1080
        // resets current so the same stage reloads. The first layout comes from 0x0, which counts
        // as portrait.
        if (width > 0 && height > 0 && (width > height) != (oldWidth > oldHeight)) {
            current = -1;
            if (isAttachedToWindow()) update();
        }
    }

    /**
     * Setting current to 3 makes a later update at stage 3 a no-op.
     */
    void skip() {
        overlay.skip = true;
        releaseVideos();
        current = 3;
        overlay.videoBackground = false;
        overlay.invalidate();
        removeCallbacks(clock);
    }

    void close() {
        closed = true;
        removeCallbacks(clock);
        releaseVideos();
    }

    void releaseVideos() {
        // Views are unhooked before their players are released so that no PlayerView still points
        // at a released player.
        for (PlayerView playerView : playerViews) playerView.setPlayer(null);
        for (ExoPlayer player : players) player.release();
        playerViews.clear();
        players.clear();
        videos.removeAllViews();
    }

    void update() {
        int stage = overlay.stage();
        // Without this check, every 80 ms tick would restart the running clip.
        if (stage == current) return;
        releaseVideos();
        current = stage;
        if (stage >= 3 || !motion || failed) {
            overlay.videoBackground = false;
            overlay.invalidate();
            return;
        }
        overlay.videoBackground = true;
        overlay.invalidate();
        // Clamped so a start time later than now yields offset input 0 rather than a negative
        // value.
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - start);
        // Each stage plays its own placement clip.
        boolean portrait = getHeight() > getWidth();
        videos.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (stage == 0) {
            addVideo(R.raw.pulzi_first_place, data.stageOffset(stage, elapsed), 1f, portrait);
        } else if (stage == 1) {
            addVideo(R.raw.pulzi_second_place, data.stageOffset(stage, elapsed), 1f, portrait);
        } else {
            addVideo(R.raw.pulzi_third_place, data.stageOffset(stage, elapsed), 1f, portrait);
        }
    }

    void addSpacer(float weight) {
        View spacer = new View(getContext());
        LinearLayout.LayoutParams params = videos.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(-1, 0, weight)
                : new LinearLayout.LayoutParams(0, -1, weight);
        videos.addView(spacer, params);
    }

    void addVideo(int resId, long offset, float weight, boolean portrait) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.BLACK);
        frame.setClipChildren(true);
        frame.setClipToPadding(true);
        LinearLayout.LayoutParams params = videos.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(-1, 0, weight)
                : new LinearLayout.LayoutParams(0, -1, weight);
        // Margins are raw pixels: 20/12 left-right/top-bottom in portrait, 12/10 in landscape.
        params.setMargins(portrait ? 20 : 12, portrait ? 12 : 10,
                portrait ? 20 : 12, portrait ? 12 : 10);
        videos.addView(frame, params);
        PlayerView playerView = new PlayerView(getContext());
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setClipChildren(true);
        playerView.setClipToPadding(true);
        playerView.setClipToOutline(true);
        frame.addView(playerView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        ExoPlayer player = new ExoPlayer.Builder(getContext()).build();
        player.setVolume(0f);
        player.addListener(new Player.Listener() {
            // The flag is set at once so no later update retries. Cleanup is posted to the view's
            // queue and skipped if close has already released everything.
            @Override public void onPlayerError(PlaybackException error) {
                failed = true;
                post(() -> {
                    if (closed) return;
                    releaseVideos();
                    overlay.videoBackground = false;
                    overlay.invalidate();
                });
            }
        });
        playerView.setPlayer(player);
        playerViews.add(playerView);
        players.add(player);
        player.setMediaItem(MediaItem.fromUri(
                Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resId)));
        // The seek is issued before prepare so playback begins at the stage offset instead of at
        // zero.
        player.seekTo(offset);
        player.prepare();
        player.play();
    }
}
