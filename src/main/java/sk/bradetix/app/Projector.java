/*
 * Drives a separate audience screen on the first display that Android lists as a presentation
 * display. Display events and controls() call connect(), which drops a stale presentation and
 * opens a new one. The `live` flag picks between a drawn waiting screen and a read-only mirror of
 * the current workout. Audience.render() rebuilds the whole view tree, while Audience.tick() is
 * called repeatedly through Projector.tick(); it updates tiles, clock and video and falls back to
 * render() when the screen, rider set or result state changes. The projector video is a second,
 * muted player that follows the tablet player's position and play state.
 */
package sk.bradetix.app;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

final class Projector implements DisplayManager.DisplayListener {
    final MainActivity activity;
    final DisplayManager manager;
    Audience audience;
    /**
     * False means the waiting screen. Only the "show on projector" button sets it true; waiting(),
     * a new connection and any dismissal set it back to false.
     */
    boolean live;

    Projector(MainActivity activity) {
        this.activity = activity;
        manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // Callbacks arrive on the activity's handler, so connect() runs there rather than on an
        // arbitrary thread.
        manager.registerDisplayListener(this, activity.handler);
        connect();
    }

    void connect() {
        Display[] presentations = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Drops the presentation if it is no longer showing, its display has become invalid, or no
        // presentation display remains. This lets the code below reopen it on whatever display is
        // now first.
        if (audience != null && (!audience.isShowing() || !audience.getDisplay().isValid() || presentations.length == 0)) {
            audience.dismiss();
            audience = null;
            live = false;
        }
        if (audience == null && presentations.length > 0) {
            try {
                audience = new Audience(presentations[0]);
                // A dismissal from outside, such as the display going away, also leaves live mode,
                // so a reconnected screen starts on the waiting view.
                audience.setOnDismissListener(dialog -> live = false);
                audience.show();
                live = false;
            } catch (WindowManager.InvalidDisplayException exception) {
                audience = null;
            }
        }
    }

    void waiting() {
        live = false;
        if (audience != null) audience.render();
    }

    void tick() {
        if (audience != null && audience.isShowing()) audience.tick();
    }

    void controls() {
        // Opening the panel always returns the projector to the waiting screen first. Workout
        // content then reappears only after an explicit press.
        waiting();
        connect();
        LinearLayout content = activity.column();
        activity.padded(content, 16);
        if (audience != null && audience.isShowing()) {
            activity.section(content, "Klienti vidia čakaciu obrazovku", "Na tablete môžeš bezpečne pripraviť tréning. Na projektor posielame iba tréningový obraz, nikdy formuláre ani ovládanie.");
            content.addView(activity.button("Zobraziť tréning na projektore", true, () -> {
                // Live mode is refused unless the tablet is on a workout screen, since render()
                // would only show the waiting view anyway.
                if (!activity.workoutScreen()) { activity.message("Najprv otvor LIVE, VIDEO alebo SOLO."); return; }
                live = true;
                if (audience != null) audience.render();
                if (activity.contentDialog != null) activity.contentDialog.dismiss();
            }));
            content.addView(activity.button("Nechať čakaciu obrazovku", false, () -> {
                waiting();
                if (activity.contentDialog != null) activity.contentDialog.dismiss();
            }));
        } else {
            activity.section(content, "Projektor zatiaľ nie je dostupný", "Pre oddelené zobrazenie pripoj HDMI alebo bezdrôtový displej, ktorý Android ponúkne ako prezentačnú obrazovku. Bežné zrkadlenie kopíruje celý tablet vrátane nastavení.");
            content.addView(activity.button("Čakacia obrazovka na tablete", true, () -> { if (activity.contentDialog != null) activity.contentDialog.dismiss(); activity.waitingScreen(); }));
        }
        activity.showContent("Projektor • obraz pre klientov", content);
    }

    void close() {
        // The listener is removed before dismissing, so no display event can call connect() and
        // open a new presentation after close.
        manager.unregisterDisplayListener(this);
        if (audience != null) audience.dismiss();
        audience = null;
    }

    @Override public void onDisplayAdded(int id) { connect(); }
    @Override public void onDisplayChanged(int id) { connect(); }
    @Override public void onDisplayRemoved(int id) { connect(); }

    /**
     * Holds the views of the current audience layout. render() creates them and tick() refreshes
     * them, so every field here is valid only until the next render().
     */
    final class Audience extends Presentation {
        final List<RiderTile> tiles = new ArrayList<>();
        ExoPlayer player;
        PlayerView playerView;
        ResultScene results;
        SoloMetrics solo;
        TextView clock;
        View waiting;
        /**
         * Media source loaded in `player`; an empty string means none, which forces a reload on
         * the next tick after release().
         */
        String uri = "";
        /**
         * key() captured at the last render(); tick() compares against it to detect a layout
         * change.
         */
        String signature = "";

        Audience(Display display) { super(activity, display); }

        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            // Not focusable, so touch and key focus stay on the tablet window while this one stays
            // awake.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            render();
        }

        int dp(float value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }

        void release() {
            // The view is detached before the player is released so it no longer refers to a
            // released player.
            if (playerView != null) playerView.setPlayer(null);
            if (player != null) player.release();
            if (results != null) results.close();
            player = null;
            playerView = null;
            uri = "";
        }

        @Override protected void onStop() {
            release();
            super.onStop();
        }

        String key() {
            // Podpis obrazovky a zostavy; pri jeho zmene sa projektor prekreslí.
            StringBuilder key = new StringBuilder(activity.screen + ":" + activity.soloVideo() + ":" + activity.tablet());
            for (Training.Stats rider : activity.training.visibleRiders())
                key.append('|').append(rider.rider.id);
            return key.toString();
        }

        void render() {
            // Each render starts by freeing the previous player and result scene, so repeated
            // renders do not leak players.
            release();
            tiles.clear();
            solo = null;
            clock = null;
            results = null;
            signature = key();
            if (!live || !activity.workoutScreen()) {
                waiting = new WaitingView(getContext());
                setContentView(waiting);
                return;
            }
            waiting = null;
            if (activity.resultFlow != null) {
                results = activity.resultFlow.create(getContext());
                setContentView(results);
                return;
            }
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(12), dp(8), dp(12), dp(8));
            root.setBackgroundColor(0xFF080A0B);
            clock = new TextView(getContext());
            clock.setTextColor(0xFFE6FF00);
            clock.setTextSize(24);
            root.addView(clock, new LinearLayout.LayoutParams(-1, dp(48)));

            List<Training.Stats> riders = activity.training.visibleRiders();
            if (activity.screen.equals("LIVE")) {
                // LIVE uses a fixed 5 × 20 grid, which makes 4 rows; riders beyond the 20th are
                // not shown.
                root.addView(grid(riders, 5, 20), new LinearLayout.LayoutParams(-1, 0, 1f));
            } else if (activity.screen.equals("SOLO") && !activity.soloVideo()) {
                solo = new SoloMetrics(activity);
                solo.setOnClickListener(null); // Projektor je iba výstup, nie vstup.
                root.addView(solo, new LinearLayout.LayoutParams(-1, 0, 1f));
            } else {
                boolean video = activity.screen.equals("VIDEO");
                StudioLayout studio = new StudioLayout(getContext(), video, activity.tablet());
                if (video) {
                    // VIDEO places a rider grid on each side of the video. In the tablet group
                    // these are riders 0–4 and 5–9. Otherwise they are the two side lists, in 2
                    // columns × 10 cells (5 rows) once there are more than 10 riders, else 1 × 5.
                    studio.addView(studio.tabletGroup()
                            ? grid(ParticipantLayout.tablet(riders, 0, 5), 1, 5)
                            : grid(ParticipantLayout.side(riders, false), riders.size() > 10 ? 2 : 1, riders.size() > 10 ? 10 : 5));
                }
                FrameLayout frame = new FrameLayout(getContext());
                TextView receiving = new TextView(getContext());
                receiving.setText("BRADETIX  •  VIDEO");
                receiving.setTextColor(0xFFE6FF00);
                receiving.setTextSize(28);
                receiving.setGravity(Gravity.CENTER);
                // The label is added before the player view, so it sits underneath it in the
                // frame.
                frame.addView(receiving, new FrameLayout.LayoutParams(-1, -1));
                playerView = new PlayerView(getContext());
                playerView.setUseController(false);
                frame.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
                studio.addView(frame);
                if (video) {
                    studio.addView(studio.tabletGroup()
                            ? grid(ParticipantLayout.tablet(riders, 5, 5), 1, 5)
                            : grid(ParticipantLayout.side(riders, true), riders.size() > 10 ? 2 : 1, riders.size() > 10 ? 10 : 5));
                } else {
                    // Outside VIDEO, meaning SOLO with solo video on or any other workout screen,
                    // solo metrics take the place of the second rider grid.
                    solo = new SoloMetrics(activity);
                    solo.setOnClickListener(null);
                    studio.addView(solo);
                }
                if (studio.tabletGroup())
                    studio.addView(grid(ParticipantLayout.tablet(riders, 10, 10), 5, 10));
                root.addView(studio, new LinearLayout.LayoutParams(-1, 0, 1f));
            }
            setContentView(root);
            // Fills the clock, tiles and video right away instead of waiting for the next external
            // tick.
            tick();
        }

        /**
         * Always creates exactly `cells` tiles, with rows = cells / columns. Slots with no rider
         * stay INVISIBLE so they still take up space. For example, 7 riders in a 5 × 20 grid leave
         * tiles 8–20 hidden. The second tile argument is the 1-based slot number.
         */
        GridLayout grid(List<Training.Stats> riders, int columns, int cells) {
            GridLayout grid = new GridLayout(getContext());
            grid.setColumnCount(columns);
            grid.setRowCount(cells / columns);
            for (int i = 0; i < cells; i++) {
                Training.Stats rider;
                if (i < riders.size()) rider = riders.get(i);
                else rider = null;
                RiderTile tile = new RiderTile(getContext(), activity, rider, i + 1);
                // Dlaždice na projektore neprijímajú dotyk ani fokus.
                tile.setClickable(false);
                tile.setFocusable(false);
                if (rider == null) tile.setVisibility(View.INVISIBLE);
                tiles.add(tile);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(i / columns, 1f), GridLayout.spec(i % columns, 1f));
                // Zero size with weight 1 in both specs makes every cell share the grid's width
                // and height equally.
                params.width = 0;
                params.height = 0;
                params.setMargins(dp(3), dp(3), dp(3), dp(3));
                grid.addView(tile, params);
            }
            return grid;
        }

        void tick() {
            // The checks run in order. A mode switch in either direction rebuilds through
            // render(), and a result scene that is already showing needs no per-tick updates. Only
            // a stable live layout reaches the refresh code below.
            if (!live || !activity.workoutScreen()) {
                if (waiting == null) render();
                else waiting.invalidate();
                return;
            }
            if (activity.resultFlow != null) {
                if (results == null) render();
                return;
            }
            if (results != null) {
                render();
                return;
            }
            // Screen, solo-video state or the rider list changed since the last render, so the
            // tile and grid structure no longer matches.
            if (!signature.equals(key())) {
                render();
                return;
            }
            long now = SystemClock.elapsedRealtime();
            for (RiderTile tile : tiles) tile.update(now);
            if (solo != null) solo.invalidate();
            if (clock != null) {
                clock.setText("BRADETIX " + activity.screen + "     " + MainActivity.duration(activity.training.remainingMs()) + (activity.training.demo ? "  •  DEMO" : ""));
            }
            if (playerView == null) return;
            String source = activity.videoUri == null ? "" : activity.videoUri.toString();
            // A changed tablet source replaces the projector player. An empty source leaves it
            // null, and the sync below is then skipped.
            if (!source.equals(uri)) {
                if (player != null) player.release();
                player = null;
                uri = source;
                if (!source.isEmpty()) {
                    // Video na projektore beží bez zvuku.
                    player = new ExoPlayer.Builder(getContext()).build();
                    player.setVolume(0f);
                    playerView.setPlayer(player);
                    player.setMediaItem(MediaItem.fromUri(source));
                    player.prepare();
                }
            }
            if (player != null) {
                // Pozícia sa zosúladí s videom na tablete, keď sa odchýli o viac než 600 ms.
                boolean play = activity.video != null && activity.video.getPlayWhenReady() && activity.foreground;
                long wanted = activity.video == null ? activity.videoPosition : activity.video.getCurrentPosition();
                // At 10,000 ms on the projector, a tablet at 10,500 ms (diff 500) leaves it alone,
                // while 10,700 ms (diff 700) triggers a seek. This avoids seeking on every tick.
                if (Math.abs(player.getCurrentPosition() - wanted) > 600) player.seekTo(wanted);
                player.setPlayWhenReady(play);
            }
        }
    }

    /**
     * Draws the waiting screen entirely from its current width and height, so it fits any display
     * size.
     */
    static final class WaitingView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path pulse = new Path();

        WaitingView(Context context) {
            super(context);
            setBackgroundColor(0xFF080A0B);
            setContentDescription("BRADETIX. O chvíľu začíname.");
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), cx = w * .5f, cy = h * .5f;
            // A new gradient is built on every draw because its center and radius depend on the
            // current size.
            paint.setShader(new RadialGradient(cx, cy, Math.max(w, h) * .55f,
                    new int[]{0xFF243324, 0xFF080A0B}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
            paint.setColor(0xFFE6FF00);
            // The smaller of the two limits wins. On 1920 × 1080 this is min(268.8, 248.4) = 248.4
            // px, so the word fits on both wide and tall screens.
            paint.setTextSize(Math.min(w * .14f, h * .23f));
            canvas.drawText("BRADETIX", cx, h * .45f, paint);
            paint.setTextSize(Math.min(w * .035f, h * .055f));
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setColor(0xFFF3F6F8);
            canvas.drawText("O CHVÍĽU ZAČÍNAME", cx, h * .60f, paint);
            paint.setColor(0xFFE6FF00);
            paint.setStyle(Paint.Style.STROKE);
            // At least 2 px, so the pulse line stays visible on small displays.
            paint.setStrokeWidth(Math.max(2, w * .002f));
            pulse.reset();
            pulse.moveTo(w * .22f, h * .76f); pulse.lineTo(w * .42f, h * .76f);
            pulse.lineTo(w * .46f, h * .70f); pulse.lineTo(w * .49f, h * .82f);
            pulse.lineTo(w * .53f, h * .66f); pulse.lineTo(w * .56f, h * .76f);
            pulse.lineTo(w * .78f, h * .76f);
            canvas.drawPath(pulse, paint);
            // The paint is reused on the next draw; leaving it in STROKE would turn the background
            // rectangle into an outline.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
