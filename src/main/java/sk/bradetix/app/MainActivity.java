/*
 * Keeps one Training, starts the screen of its mode and moves it forward with a tick that reposts
 * itself on the main thread every 500 ms. onCreate builds the store, the account client, the hubs,
 * the sensors and the media parts, then shows one of three things: an outdoor SOLO still held by
 * GpsWorkoutService, a restored draft, or home. The Sensors.Listener finds the rider's Stats by
 * link key, where a trailing ":c" marks the cadence link, and writes strap and cadence values into
 * it; the tick, the tiles and the status header then read them. A training goes through
 * newTraining, workoutScreen, startTraining, pause or resume, and finishTraining, which saves it,
 * queues it for the cloud and releases the gym lease. While it runs, checkpoint stores a draft
 * every 10 s and on onPause, and restoreDraft reads that draft back after a restart.
 */
package sk.bradetix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start and the hub every screen calls: it owns the training, the sensors and the cloud
 * parts, builds the shared UI pieces and runs the tick that moves a training forward.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes for the music and video pickers. onActivityResult also checks
     * WorkoutReport.SAVE_DOCUMENT, and it hands every other code to the QR scanner's result
     * parser.
     */
    static final int PICK_MUSIC = 51, PICK_VIDEO = 52;

    AccountClient accounts;
    LocalStore store;
    /**
     * Starts as an empty Training, so tick() and status() have an object to read before onCreate
     * chooses one. newTraining, restoreDraft and the GPS session each replace it as a whole.
     */
    Training training = new Training();
    /**
     * The saved participants. If the store throws IllegalStateException the list starts empty.
     * Every edit is written back through store.saveProfiles.
     */
    List<Training.Rider> profiles = new ArrayList<>();
    GymHub gym;
    CloudBikes bikes;
    SeasonHub seasons;
    Sensors sensors;
    Handler handler;
    Projector projector;
    TileProgress tileProgress;
    /**
     * One CscDecoder for each cadence link, keyed "<riderId>:c". A decoder computes cadence from
     * the previous packet, so each new connect gets a fresh one, and finish and close clear them
     * all. Otherwise a new sensor's first count would be compared with an old one.
     */
    final Map<String, CscDecoder> cadenceParsers = new HashMap<>();
    /**
     * One of "HOME", "ACCOUNT", "LIVE", "VIDEO" or "SOLO". workoutScreen() is true for the last
     * three, and orient, refresh, fillDock and dashboard branch on this value.
     */
    String screen = "HOME";
    /**
     * Null on the home screen, so the tick and dashboard() write the status only when a header
     * exists.
     */
    TextView statusText;
    /**
     * At most one content dialog at a time: showContent dismisses the previous one before it opens
     * the next.
     */
    AlertDialog contentDialog;
    ResultFlow resultFlow;
    Dialog storyDialog;
    File pendingStoryExport;
    /**
     * Filled before a SOLO opens. openSolo moves it into training.solo and clears it, so it is
     * used at most once.
     */
    SoloWorkout pendingSolo;
    SoloMetrics soloMetrics;
    final List<RiderTile> tiles = new ArrayList<>();
    /**
     * The player survives dashboard rebuilds. videoPosition holds where it stopped, and a new
     * player seeks to it.
     */
    ExoPlayer video;
    Uri videoUri;
    long videoPosition;
    /**
     * Set by onResume and cleared by onPause. dashboard() lets the video play only while this is
     * true and the training runs.
     */
    boolean foreground;

    MediaDeck music;
    ExternalMusic external;
    /** The body under the header of base(), and the training screen's parts. */
    LinearLayout body;
    FrameLayout stage;
    LinearLayout dock;
    PlayerView playerView;
    /**
     * finished is set by finishTraining and cleared by newTraining. Between the two, the dock and
     * the status show a finished training.
     */
    boolean soloVideoMode, finished;
    /** training.running as the dock last showed it. */
    boolean dockRunning;
    /** Retried after the permission answers 71 and 72 of SoloSetup.locationReady. */
    Runnable pendingStart;
    /** The rider whose sensor a scan from the tile's long press is looking for. */
    Training.Stats scanFor;
    /**
     * The kind of sensor the open scan looks for. After permission 41 is granted, the scan is
     * started again with this kind.
     */
    boolean scanCadence;
    /**
     * Non-null only while the scan dialog is open. The listener fills it, and the dialog's dismiss
     * clears it again.
     */
    android.widget.ArrayAdapter<String> scanAdapter;
    /**
     * The same devices as the adapter's rows, in the same order, so a tapped row position picks
     * its address from here.
     */
    final List<Sensors.Found> scanFound = new ArrayList<>();
    TextView scanStatus;
    /**
     * elapsedRealtime of the last draft save made by the tick. It starts at 0, so the first
     * running tick saves unless the device has been up for less than 10 s.
     */
    long lastCheckpoint;

    /** Each rider's season level and rest, from the history of this device (SeasonProgress). */
    final class TileProgress {
        /**
         * Caches each rider's state by rider id. prepare() empties the cache, so the next read
         * computes the state again from SeasonProgress. This happens after a profile is saved, on
         * a new training, on a finish and on sign-in or sign-out.
         */
        final Map<String, SeasonProgress.State> states = new HashMap<>();

        void prepare() { states.clear(); }

        /**
         * Computes the state lazily, once for each rider until the next prepare().
         */
        SeasonProgress.State state(Training.Rider rider) {
            SeasonProgress.State state = states.get(rider.id);
            if (state == null) {
                // A damaged history gives an empty State. That State is also cached, so the read
                // is not tried again until prepare().
                try { state = SeasonProgress.current(MainActivity.this, rider.id); }
                catch (IllegalStateException damaged) { state = new SeasonProgress.State(); }
                states.put(rider.id, state);
            }
            return state;
        }

        /** -1 when the level is unknown: demo riders have no season. */
        int level(Training.Rider rider) {
            // Demo riders get -1, which callers such as WorkoutResults use as "no level".
            if (training.demo) return -1;
            return Progression.level(state(rider).balance);
        }

        /**
         * Demo riders never rest. For other riders the SeasonProgress state decides.
         */
        boolean resting(Training.Stats stats) { return !training.demo && state(stats.rider).resting(); }
    }

    /**
     * The one loop that moves a training forward and redraws its screen. It runs every 500 ms on
     * the main looper from onCreate until onDestroy.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // Drops any other pending copy first, so extra posts such as the one in onCreate never
            // leave two chains ticking.
            handler.removeCallbacks(this);
            long now = SystemClock.elapsedRealtime();
            if (training.running) {
                // The demo writes its simulated readings before training.tick, so this tick scores
                // the values it just made.
                if (training.demo) simulate(now);
                training.tick(now);
                SoloTools.tick(MainActivity.this, training);
                if (training.solo != null) training.solo.record(training, now);
                // Saves a draft at most every 10 s. Example: with lastCheckpoint 115000 and now
                // 125000 it saves and sets lastCheckpoint to 125000.
                if (now - lastCheckpoint >= 10_000) { lastCheckpoint = now; checkpoint(); }
            }
            // The gym, the bikes, the projector and the tiles are updated even while nothing runs,
            // so a paused or unstarted screen stays current.
            gym.tick(now);
            bikes.tick(now);
            projector.tick();
            for (RiderTile tile : tiles) tile.update(now);
            if (soloMetrics != null) soloMetrics.invalidate();
            if (workoutScreen() && statusText != null) statusText.setText(status());
            // A pause from outside the dock (the GPS notification) changes its buttons too.
            if (workoutScreen() && dockRunning != training.running) fillDock();
            // Reposts itself. removeCallbacks at the start of the next run keeps a single pending
            // copy.
            handler.postDelayed(this, 500);
        }
    };

    final Sensors.Listener listener = new Sensors.Listener() {
        @Override public void scanResults(List<Sensors.Found> devices) {
            // The bike and room scans may claim the results first. Because of the short-circuit,
            // rooms see them only when bikes did not take them, and the sensor dialog sees them
            // only when neither did.
            if (bikes.consumeScanResults(devices) || gym.rooms.results(devices)) return;
            scanFound.clear(); scanFound.addAll(devices);
            if (scanAdapter == null) return;
            scanAdapter.clear();
            // Each row shows the name, the last four hex digits from sensorId and the signal in
            // dBm, in the same order as scanFound.
            for (Sensors.Found found : devices) scanAdapter.add(found.name + " • ID " + sensorId(found.address) + " • " + found.rssi + " dBm");
            scanAdapter.notifyDataSetChanged();
        }

        // Marks the strap or the cadence link as connected by the key's suffix. The status line
        // changes only for the rider the open scan is for.
        @Override public void state(String key, boolean ready, String message) {
            Training.Stats stats = stats(key);
            if (stats == null) return;
            // A key ending in ":c" is the cadence link and sets only cadenceConnected; any other
            // key sets the strap's connected flag.
            if (key.endsWith(":c")) stats.cadenceConnected = ready; else stats.connected = ready;
            if (scanStatus != null && stats == scanFor) scanStatus.setText(stats.rider.name + " • " + message);
        }

        // Routes a notification value by key. Cadence packets go to the link's CscDecoder, and
        // strap packets go to HrPacket.
        @Override public void measurement(String key, byte[] value) {
            Training.Stats stats = stats(key);
            if (stats == null) return;
            long now = SystemClock.elapsedRealtime();
            if (key.endsWith(":c")) {
                CscDecoder parser = cadenceParsers.get(key);
                // Creates a decoder on the fly for a link that was opened without one. That link's
                // first packet then serves only as the baseline.
                if (parser == null) cadenceParsers.put(key, parser = new CscDecoder());
                Integer rpm = parser.parse(value, now);
                // A null rpm, which comes from a first packet or one without crank data, leaves
                // the previous cadence and its time as they were.
                if (rpm != null) { stats.rpm = rpm; stats.cadenceAt = now; }
                return;
            }
            HrPacket packet = HrPacket.parse(value);
            if (packet == null) return;
            stats.rrWarning = packet.rrWarning;
            // An unusable packet clears bpm but still sets bpmAt, so the tile sees a fresh reading
            // that has no heart rate.
            stats.bpm = packet.usable() ? packet.bpm : null;
            stats.bpmAt = now;
        }

        // Battery and signal go to the strap or cadence fields by key suffix. A null value keeps
        // the old one.
        @Override public void telemetry(String key, Integer battery, Integer rssi) {
            Training.Stats stats = stats(key);
            if (stats == null) return;
            if (key.endsWith(":c")) {
                if (battery != null) stats.cadenceBattery = battery;
                if (rssi != null) stats.cadenceRssi = rssi;
            } else {
                if (battery != null) stats.battery = battery;
                if (rssi != null) stats.rssi = rssi;
            }
        }

        @Override public void message(String text) {
            bikes.onMessage(text);
            if (scanStatus != null) scanStatus.setText(text);
        }

        // A link may open only while the gym allows measuring and the exclusions allow this key
        // and address.
        @Override public boolean allowConnection(String key, String address) {
            return gym.canMeasure() && training.exclusions.connection(key, address);
        }
    };

    /**
     * Finds the Stats for a link key in the current training. Example: "r7:c" drops its ":c" to
     * "r7". The result is null for a rider who is not in the training, and callers then drop the
     * event.
     */
    Training.Stats stats(String key) {
        String id = key.endsWith(":c") ? key.substring(0, key.length() - 2) : key;
        for (Training.Stats stats : training.riders) if (stats.rider.id.equals(id)) return stats;
        return null;
    }

    /**
     * The store is read before any hub is built, and profiles load before restoreDraft, which
     * matches draft riders to profile ids. The tick starts only after a screen is chosen.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        store = new LocalStore(this);
        accounts = new AccountClient(this);
        // A damaged profile store starts with no profiles instead of stopping the app.
        try { profiles = store.profiles(); } catch (IllegalStateException damaged) { profiles = new ArrayList<>(); }
        handler = new Handler(Looper.getMainLooper());
        tileProgress = new TileProgress();
        gym = new GymHub(this);
        bikes = new CloudBikes(this);
        seasons = new SeasonHub(this);
        sensors = new Sensors(this, listener);
        music = new MediaDeck(this, store.prefs);
        external = new ExternalMusic(this);
        projector = new Projector(this);
        // An outdoor SOLO left with Back still runs in GpsWorkoutService: the app shows that one.
        if (GpsWorkoutService.session != null && GpsWorkoutService.active(GpsWorkoutService.session)) {
            training = GpsWorkoutService.session;
            workoutScreen("SOLO");
            // The sensors connect through gym.connect, so a gym training first gets its strap
            // lease.
            gym.connect(this::connectSensors);
        } else if (restoreDraft()) workoutScreen(training.mode);
        else home();
        // Starts the tick loop. Its removeCallbacks keeps a single copy pending.
        handler.post(tick);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // A running outdoor SOLO brings its GPS service back when the activity returns.
        if (training.started && training.running && gpsWorkout()) GpsWorkoutService.launch(this);
        if (video != null && training.running) video.play();
    }

    /**
     * Records the video position before pausing the player, and saves a draft, so a process that
     * is killed in the background can resume from here.
     */
    @Override protected void onPause() {
        foreground = false;
        if (video != null) { videoPosition = video.getCurrentPosition(); video.pause(); }
        checkpoint();
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The GPS notification brings the SOLO workout back to the front.
        if (training.started && training.solo != null && !screen.equals("SOLO")) workoutScreen("SOLO");
    }

    /**
     * Stops the tick before closing the parts it calls, so no tick runs against a closed gym,
     * projector or sensor set.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacks(tick);
        gym.close();
        projector.close();
        sensors.close();
        music.release();
        releaseVideo();
        super.onDestroy();
    }

    /**
     * Any first touch on a training screen shows the dock again and restarts its 4 s hide timer.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && workoutScreen()) {
            // A touch that only brings back the hidden dock acts on nothing else.
            boolean hidden = dock != null && dock.getVisibility() != View.VISIBLE;
            showDock(); scheduleDock();
            if (hidden) return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == WorkoutReport.SAVE_DOCUMENT) { WorkoutReport.finishSave(this, result, data); return; }
        // A music pick needs RESULT_OK and data; anything else is ignored, but the request still
        // stops here.
        if (request == PICK_MUSIC) { if (result == RESULT_OK && data != null) pickedMusic(data); return; }
        if (request == PICK_VIDEO) {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                // Keeps read access so the video stays readable after a restart. The old player is
                // dropped so that dashboard() builds one for the new videoUri.
                keep(data.getData());
                videoUri = data.getData(); videoPosition = 0;
                releaseVideo();
                if (workoutScreen()) dashboard();
            }
            return;
        }
        // Any other request code is handed to the QR scanner's parser. Scanned contents are used
        // as a gym join code.
        IntentResult scan = IntentIntegrator.parseActivityResult(request, result, data);
        if (scan != null && scan.getContents() != null) gym.join(scan.getContents());
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // granted holds only when results is non-empty and every entry is granted. Example:
        // results {GRANTED, DENIED} gives false.
        boolean granted = results.length > 0;
        for (int value : results) granted &= value == PackageManager.PERMISSION_GRANTED;
        // Code 41: bikes and rooms resume their scans, then the open sensor scan starts again, or,
        // with no scan open, the riders' sensors connect.
        if (request == 41 && granted) {
            bikes.resumeScan();
            gym.rooms.resumeScan();
            if (scanFor != null) sensors.scan(scanCadence);
            else connectSensors();
        } else if ((request == 71 && granted) || request == 72) {
            // The notification answer (72) never blocks the start; SoloSetup asks it only once.
            Runnable retry = pendingStart;
            pendingStart = null;
            if (retry != null) retry.run();
        }
    }

    // ---- Shared UI pieces ----

    static String duration(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A null value shows as a dash, so a missing reading never shows "null" with its unit.
     */
    static String value(Integer v, String suffix) { return v == null ? "—" : v + suffix; }

    /**
     * Converts dp to pixels with the screen density. Example: at density 2.0, dp(52) is 104 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(String value, float sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * A primary button is dark text on the accent colour, a secondary one light text on a panel.
     * Both wrap their content (-2) and are scaled up by formScale() on tablets.
     */
    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15 * formScale());
        button.setTextColor(primary ? 0xFF080B0D : 0xFFF3F6F8);
        button.setBackground(panel(primary ? 0xFFE6FF00 : 0xFF1B232B, primary ? 0xFFE6FF00 : 0xFF34424E));
        button.setMinHeight(dp(52));
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setOnClickListener(ignored -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * The fixed 13 sp replaces button()'s scaled size, so small buttons stay the same on tablets.
     */
    Button smallButton(String label, Runnable action) {
        Button button = button(label, false, action);
        button.setTextSize(13);
        button.setMinHeight(dp(40));
        button.setMinimumHeight(dp(40));
        return button;
    }

    LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    LinearLayout row() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }

    <T extends View> T padded(T view, int dp) { view.setPadding(dp(dp), dp(dp), dp(dp), dp(dp)); return view; }

    /**
     * The stroke is at least 1 px, so the border still shows on low-density screens where dp(1)
     * could round to 0.
     */
    Drawable panel(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(14));
        drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    /**
     * A bold title over a grey subtitle. The title is larger on tablets.
     */
    void section(LinearLayout parent, String title, String subtitle) {
        TextView heading = text(title, tablet() ? 22 : 18, 0xFFF3F6F8);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(0, dp(12), 0, dp(2));
        parent.addView(heading);
        TextView note = text(subtitle, 14, 0xFF8C9AA5);
        note.setPadding(0, 0, 0, dp(8));
        parent.addView(note);
    }

    /**
     * A tappable row: the words take all the free width (weight 1) and the arrow sits at the end.
     * The content description gives screen readers the title and the subtitle together.
     */
    void homeLink(LinearLayout parent, String title, String subtitle, Runnable action) {
        LinearLayout link = row();
        link.setGravity(Gravity.CENTER_VERTICAL);
        padded(link, 14);
        link.setBackground(panel(0xFF12171C, 0xFF2D3E44));
        LinearLayout words = column();
        TextView heading = text(title, 17, 0xFFF3F6F8);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        words.addView(heading);
        words.addView(text(subtitle, 13, 0xFF8C9AA5));
        link.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        link.addView(text("›", 26, 0xFFE6FF00));
        link.setContentDescription(title + ". " + subtitle);
        link.setClickable(true);
        link.setOnClickListener(ignored -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(4), 0, dp(4));
        parent.addView(link, params);
    }

    /**
     * Adds a grey caption and a full-width field under it. The label also serves as the field's
     * hint.
     */
    EditText input(LinearLayout parent, String label, String value, int inputType) {
        TextView caption = text(label, 13, 0xFF8C9AA5);
        caption.setPadding(0, dp(8), 0, dp(2));
        parent.addView(caption);
        EditText field = new EditText(this);
        field.setText(value);
        field.setHint(label);
        // Single line first: setSingleLine drops the password masking that setInputType applies.
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextColor(0xFFF3F6F8);
        field.setHintTextColor(0xFF5C6B75);
        field.setTextSize(16 * formScale());
        parent.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    /**
     * Wraps the content in a ScrollView, so long lists scroll inside the dialog.
     */
    void showContent(String title, View content) {
        if (contentDialog != null) contentDialog.dismiss();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        contentDialog = new StudioDialog(this).setTitle(title).setView(scroll).setPositiveButton("Zavrieť", null).create();
        contentDialog.show();
    }

    void notice(String title, String message) {
        new StudioDialog(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    /**
     * Uses the smallest width, which does not change with rotation, so a device is a tablet in
     * both orientations.
     */
    boolean tablet() { return getResources().getConfiguration().smallestScreenWidthDp >= 600; }

    int widthDp() { return getResources().getConfiguration().screenWidthDp; }

    float formScale() { return tablet() ? 1.15f : 1f; }

    /** A screen with a header (home, title, status) over an empty body. */
    void base(String title) {
        // Replaces the whole window. tiles and soloMetrics are cleared because their views are
        // discarded, and the body takes all the height under the header (weight 1).
        hideKeyboard();
        LinearLayout root = column();
        root.setBackgroundColor(0xFF080A0B);
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(6), dp(12), dp(6));
        header.addView(smallButton("‹ Domov", this::leave));
        BradetixLogoView logo = new BradetixLogoView(this);
        logo.setLogoSize(tablet() ? 22 : 18);
        logo.setPadding(dp(8), 0, 0, 0);
        header.addView(logo);
        TextView heading = text(title, tablet() ? 22 : 18, 0xFFF3F6F8);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setSingleLine(true);
        heading.setPadding(dp(8), 0, dp(8), 0);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        statusText = text("", 15, 0xFFE6FF00);
        statusText.setGravity(Gravity.END);
        header.addView(statusText);
        root.addView(header);
        body = column();
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        tiles.clear();
        soloMetrics = null;
        setContentView(root);
    }

    /** A scrolling column in the body of base(), at most widthDp wide and centred. */
    LinearLayout scrollContent(int widthDp) {
        // The column is as wide as widthDp or as the screen, whichever is less. Example: 720 dp at
        // density 2 is 1440 px, so a 1080 px screen gets 1080.
        ScrollView scroll = new ScrollView(this);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout content = padded(column(), 16);
        frame.addView(content, new FrameLayout.LayoutParams(Math.min(dp(widthDp), getResources().getDisplayMetrics().widthPixels), -2, Gravity.CENTER_HORIZONTAL));
        scroll.addView(frame);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        return content;
    }

    LinearLayout[] splitColumns(LinearLayout parent) { return splitColumns(parent, 1f, 1f); }

    /** Two weighted columns side by side on a tablet, stacked on a phone. */
    LinearLayout[] splitColumns(LinearLayout parent, float left, float right) {
        // On a tablet the columns sit in a row, split by weight with 10 dp of padding between
        // them. On a phone both stack at full width.
        LinearLayout pair = tablet() ? row() : column();
        LinearLayout first = column(), second = column();
        if (tablet()) {
            first.setPadding(0, 0, dp(10), 0);
            second.setPadding(dp(10), 0, 0, 0);
            pair.addView(first, new LinearLayout.LayoutParams(0, -2, left));
            pair.addView(second, new LinearLayout.LayoutParams(0, -2, right));
        } else {
            pair.addView(first, new LinearLayout.LayoutParams(-1, -2));
            pair.addView(second, new LinearLayout.LayoutParams(-1, -2));
        }
        parent.addView(pair, new LinearLayout.LayoutParams(-1, -2));
        return new LinearLayout[]{first, second};
    }

    /** Tablets stay landscape; a phone may turn LIVE upright when live_rotate allows it. */
    void orient() {
        // Rotation may be unlocked only on a phone, on LIVE, with the live_rotate setting on.
        // Training screens otherwise lock to landscape, and other screens follow the system.
        boolean rotate = !tablet() && screen.equals("LIVE") && store.prefs.getBoolean("live_rotate", false);
        setRequestedOrientation(workoutScreen() && !rotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && keyboard != null) keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Redraws the open screen after its data changed. */
    void refresh() {
        // Other screens, such as ACCOUNT, are not redrawn here.
        if (workoutScreen()) dashboard();
        else if (screen.equals("HOME")) home();
    }

    /**
     * Home has no base() header, so statusText is cleared and the tick writes no status.
     */
    void home() {
        screen = "HOME";
        hideKeyboard();
        orient();
        tiles.clear();
        soloMetrics = null;
        statusText = null;
        setContentView(new TabletHome(this));
    }

    /** The header's home button: a started training must be finished first. */
    void leave() {
        // A started training blocks leaving. An unstarted or finished one is closed before home
        // shows.
        if (workoutScreen() && training.started) { notice("Tréning beží", "Najprv ukonči tréning."); return; }
        if (workoutScreen()) closeTraining();
        home();
    }

    // ---- Home tiles ----

    void profilesDialog() {
        // Each profile's row opens edit or delete. After a delete, the list is saved, this dialog
        // is built again, and an open home screen is redrawn.
        LinearLayout content = padded(column(), 16);
        content.addView(button("+ Pridať účastníka", true, () -> profileForm(null)));
        if (profiles.isEmpty()) content.addView(text("Zatiaľ nie je uložený žiadny profil.", 15, 0xFF8C9AA5));
        for (Training.Rider rider : profiles) {
            homeLink(content, rider.name, rider.age + " r. • " + rider.maxHr + " HRmax" + (rider.hrAddress.isEmpty() ? "" : " • pás " + sensorId(rider.hrAddress)),
                    () -> new StudioDialog(this).setTitle(rider.name)
                            .setItems(new String[]{"Upraviť", "Odstrániť"}, (d, which) -> {
                                if (which == 0) profileForm(rider);
                                else new StudioDialog(this).setTitle("Odstrániť " + rider.name + "?")
                                        .setPositiveButton("Odstrániť", (x, y) -> {
                                            profiles.remove(rider);
                                            store.saveProfiles(profiles);
                                            profilesDialog();
                                            if (screen.equals("HOME")) home();
                                        }).setNegativeButton("Späť", null).show();
                            }).setNegativeButton("Zavrieť", null).show());
        }
        showContent("Účastníci • " + profiles.size(), content);
    }

    /**
     * Edits replace the profile at its old index, and new profiles go to the end. The season cache
     * is cleared so tiles read levels again for the saved data.
     */
    void profileForm(Training.Rider rider) {
        LinearLayout content = padded(column(), 16);
        ProfileForm form = new ProfileForm(this, content, rider, rider != null);
        TextView error = text("", 15, 0xFFFF6B6B);
        content.addView(error);
        content.addView(button("Uložiť profil", true, () -> {
            try {
                Training.Rider saved = form.read();
                int index = rider == null ? -1 : profiles.indexOf(rider);
                if (index >= 0) profiles.set(index, saved); else profiles.add(saved);
                if (!store.saveProfiles(profiles)) { error.setText("Profil sa nepodarilo uložiť."); return; }
                hideKeyboard();
                tileProgress.prepare();
                profilesDialog();
                if (screen.equals("HOME")) home();
            } catch (IllegalArgumentException invalid) {
                // A message thrown by ProfileForm.read is shown as is, and a general hint stands
                // in when there is none.
                error.setText(invalid.getMessage() == null ? "Skontroluj údaje." : invalid.getMessage());
            }
        }));
        showContent(rider == null ? "Nový účastník" : "Upraviť • " + rider.name, content);
    }

    /** Sessions started by this account, or on this device while nobody is signed in. */
    JSONArray visibleHistory() {
        // A session with no actorId was started while nobody was signed in and shows for everyone.
        // Example: actor "u1" with nobody signed in (user "") is hidden.
        JSONArray all = store.history(), visible = new JSONArray();
        String user = accounts.userId();
        for (int i = 0; i < all.length(); i++) {
            JSONObject session = all.optJSONObject(i);
            if (session == null) continue;
            String actor = session.optString("actorId");
            if (actor.isEmpty() || actor.equals(user)) visible.put(session);
        }
        return visible;
    }

    /** The season balance of the best local profile, for the PULZI on the home screen. */
    double homeMascotPoints() {
        // The highest balance among the local profiles. It is 0 with no profiles or when every
        // balance is 0 or below.
        double best = 0;
        for (Training.Rider rider : profiles) best = Math.max(best, tileProgress.state(rider).balance);
        return best;
    }

    void historyDialog(String filter) {
        LinearLayout content = padded(column(), 16);
        homeLink(content, "Progres a sezóny", "Rebríček sezóny, archív, celkové poradie, úrovne PULZIHO",
                () -> Leaderboard.show(this, Progression.quarterStart(SeasonProgress.today())));
        homeLink(content, "História tréningov", "Tréning, detail účastníka a porovnanie", () -> TrainingHistory.show(this));
        homeLink(content, "História SOLO", "Súhrn, trasa a tep SOLO tréningov", () -> SoloHistory.show(this));
        homeLink(content, "Zoznam tréningov", filter, () -> legacyHistory(filter));
        homeLink(content, "Exportovať CSV", "Súbor pre tabuľkový program", this::exportCsv);
        showContent("Výsledky", content);
    }

    /** The plain list of stored trainings, filtered by mode ("Všetko" keeps every mode). */
    void legacyHistory(String filter) {
        // Walks the stored sessions from last to first, so the array's last entries are listed
        // first. A filter other than "Všetko" must equal the session's mode exactly.
        LinearLayout content = padded(column(), 16);
        LinearLayout filters = row();
        for (String option : new String[]{"Všetko", "LIVE", "VIDEO", "SOLO"})
            filters.addView(button(option, option.equals(filter), () -> legacyHistory(option)));
        content.addView(filters);
        JSONArray sessions = visibleHistory();
        int shown = 0;
        for (int i = sessions.length() - 1; i >= 0; i--) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null || (!filter.equals("Všetko") && !filter.equals(session.optString("mode")))) continue;
            StringBuilder lines = new StringBuilder();
            JSONArray results = session.optJSONArray("results");
            if (results != null) for (int j = 0; j < results.length(); j++) {
                JSONObject result = results.optJSONObject(j);
                lines.append(result.optString("name")).append(" • ").append(WorkoutResults.number(result.optDouble("points")))
                        .append(" b • ").append(Math.round(result.optDouble("kcal"))).append(" kcal • Ø ").append(result.optInt("average")).append(" BPM\n");
            }
            section(content, TrainingHistory.DATE.format(new java.util.Date(session.optLong("date"))) + " • " + session.optString("mode")
                    + " • " + duration(session.optLong("duration")), lines.toString().trim());
            shown++;
        }
        if (shown == 0) content.addView(text("Zatiaľ tu nie je uložený tréning.", 15, 0xFF8C9AA5));
        showContent("História tréningov • " + filter, content);
    }

    /** Writes the history as CSV into the shared reports folder and offers it to other apps. */
    void exportCsv() {
        try {
            // A new random folder for each export, so mkdirs creates it. If it fails, an
            // IOException reports the export as failed.
            File folder = new File(getCacheDir(), "reports/" + UUID.randomUUID());
            if (!folder.mkdirs()) throw new java.io.IOException("reports");
            File file = new File(folder, "BRADETIX-treningy.csv");
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(store.csv(visibleHistory()).getBytes(StandardCharsets.UTF_8)); }
            // The FileProvider authority is what lets another app read the file through a content
            // URI instead of a file path.
            Uri uri = FileProvider.getUriForFile(this, "sk.bradetix.app.preview.reports", file);
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, "BRADETIX • tréningy").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the URI, so the read grant reaches the app chosen in the
            // chooser.
            share.setClipData(android.content.ClipData.newUri(getContentResolver(), "BRADETIX CSV", uri));
            startActivity(Intent.createChooser(share, "Otvoriť alebo zdieľať CSV"));
        } catch (Exception failed) {
            notice("Export CSV", "Export sa nepodaril: " + failed.getMessage());
        }
    }

    void displaySettings() { DisplaySettings.show(this); }

    void rules() { ScoringGuide.show(this); }

    /** The local queue of MediaDeck and the external players of ExternalMusic. */
    void musicSources() {
        LinearLayout content = padded(column(), 16);
        section(content, "LOKÁLNA HUDBA", music.title());
        LinearLayout controls = row();
        controls.addView(smallButton("Vybrať súbory", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_MUSIC)));
        controls.addView(smallButton("⏮", () -> { music.step(-1); musicSources(); }));
        // Switches the deck to the local queue before toggling, so play and pause act on local
        // music even after an external player was used.
        controls.addView(smallButton("Prehrať / pauza", () -> { if (!music.source.equals("local")) music.source("local"); music.toggle(); musicSources(); }));
        controls.addView(smallButton("⏭", () -> { music.step(1); musicSources(); }));
        content.addView(controls);
        content.addView(text("Hlasitosť", 13, 0xFF8C9AA5));
        SeekBar volume = new SeekBar(this);
        volume.setMax(100);
        volume.setProgress(Math.round(music.music.getVolume() * 100));
        volume.setContentDescription("Hlasitosť hudby");
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) { if (user) music.volume(progress / 100f); }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        content.addView(volume);
        for (int i = 0; i < music.names.size(); i++) {
            // A copy of the loop index for the move buttons' lambdas.
            int index = i;
            LinearLayout track = row();
            track.setGravity(Gravity.CENTER_VERTICAL);
            track.addView(text((i + 1) + ". " + music.names.get(i), 15, 0xFFF3F6F8), new LinearLayout.LayoutParams(0, -2, 1));
            track.addView(smallButton("▲", () -> { music.move(index, index - 1); musicSources(); }));
            track.addView(smallButton("▼", () -> { music.move(index, index + 1); musicSources(); }));
            content.addView(track);
        }
        section(content, "SPOTIFY A YOUTUBE MUSIC", external.permitted() ? "Ovládanie prehrávača, ktorý práve hrá."
                : "Na ovládanie povoľ BRADETIX prístup k upozorneniam.");
        if (!external.permitted()) {
            content.addView(button("Povoliť prístup k upozorneniam", true, () ->
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))));
        } else {
            for (String player : new String[]{ExternalMusic.SPOTIFY, ExternalMusic.YOUTUBE}) {
                String name = player.equals(ExternalMusic.SPOTIFY) ? "Spotify" : "YouTube Music";
                content.addView(text(name + " • " + external.title(player), 15, 0xFFF3F6F8));
                LinearLayout buttons = row();
                // Steps -1, 0 and 1 become previous, play or pause, and next, and are passed
                // unchanged to ExternalMusic.command.
                for (int direction = -1; direction <= 1; direction++) {
                    int step = direction;
                    buttons.addView(smallButton(step < 0 ? "⏮" : step > 0 ? "⏭" : "Prehrať / pauza", () -> {
                        music.source(player);
                        if (!external.command(player, step)) message(name + " teraz nič neprehráva.");
                        musicSources();
                    }));
                }
                content.addView(buttons);
            }
        }
        showContent("Hudba", content);
    }

    /**
     * Several picked files arrive in ClipData and a single one in getData. With no URIs the queue
     * stays as it was.
     */
    void pickedMusic(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        List<String> names = new ArrayList<>();
        for (Uri uri : uris) { keep(uri); names.add(displayName(uri)); }
        if (uris.isEmpty()) return;
        music.replace(uris, names);
        musicSources();
    }

    /** Keeps read access to a picked document across restarts where the provider grants it. */
    void keep(Uri uri) {
        // Providers that cannot persist a grant throw, so the pick then works only until the grant
        // ends.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (RuntimeException notPersistable) { }
    }

    /**
     * Uses the provider's display name, else the URI's last path segment, else a fixed name.
     */
    String displayName(Uri uri) {
        try (android.database.Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException unreadable) { }
        return uri.getLastPathSegment() == null ? "Skladba" : uri.getLastPathSegment();
    }

    // ---- Account ----

    void accountScreen(boolean register) { accountScreen(register, false); }

    /**
     * The role choice and owner fields appear only when registering. A new view id for each radio
     * button lets the group check one and report the checked id.
     */
    void accountScreen(boolean register, boolean owner) {
        screen = "ACCOUNT"; orient();
        base(register ? "NOVÝ ÚČET" : "PRIHLÁSENIE");
        LinearLayout content = scrollContent(Math.min(widthDp(), 720));
        section(content, register ? "Vytvor si účet BRADETIX" : "Prihlás sa do účtu", register
                ? "Klient sa pripája ku gymu, majiteľ spravuje gym, miestnosti a tréningy." : "E-mail a heslo tvojho účtu.");
        EditText email = input(content, "E-mail", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input(content, "Heslo", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RadioGroup role = new RadioGroup(this);
        RadioButton client = new RadioButton(this), manager = new RadioButton(this);
        LinearLayout ownerFields = column();
        EditText gymName = input(ownerFields, "Názov gymu", "", InputType.TYPE_CLASS_TEXT);
        EditText roomName = input(ownerFields, "Názov miestnosti", "Sála 1", InputType.TYPE_CLASS_TEXT);
        if (register) {
            client.setText("Klient"); manager.setText("Majiteľ gymu");
            for (RadioButton option : new RadioButton[]{client, manager}) {
                option.setId(View.generateViewId()); option.setTextColor(0xFFF3F6F8); option.setButtonTintList(DisplaySettings.tint());
                role.addView(option);
            }
            role.check(owner ? manager.getId() : client.getId());
            content.addView(role);
            content.addView(ownerFields);
            ownerFields.setVisibility(owner ? View.VISIBLE : View.GONE);
            role.setOnCheckedChangeListener((group, checked) -> ownerFields.setVisibility(checked == manager.getId() ? View.VISIBLE : View.GONE));
        }
        TextView error = text("", 15, 0xFFFF6B6B);
        content.addView(error);
        // Starts with an empty action because the real listener refers to submit itself, which its
        // own initializer cannot do. The listener is set a few lines below.
        Button submit = button(register ? "Vytvoriť účet" : "Prihlásiť sa", true, () -> { });
        content.addView(submit);
        content.addView(button(register ? "Už mám účet • prihlásiť sa" : "Nemám účet • registrácia", false, () -> accountScreen(!register)));
        submit.setOnClickListener(ignored -> {
            String address = email.getText().toString().trim(), secret = password.getText().toString();
            // Only a registration with the owner option selected counts as an owner.
            boolean asOwner = register && manager.isChecked();
            // Checks in this order: e-mail, a password of at least 6 characters, then, for an
            // owner, a gym name. The first failure is shown and nothing is sent.
            if (!ProfileRules.email(address)) { error.setText("Skontroluj e-mailovú adresu."); return; }
            if (secret.length() < 6) { error.setText("Heslo musí mať aspoň 6 znakov."); return; }
            if (asOwner && gymName.getText().toString().trim().isEmpty()) { error.setText("Zadaj názov gymu."); return; }
            // Disabled until the server answers, so a second tap cannot send a second request.
            submit.setEnabled(false); error.setText("");
            // Runs on the main thread after AccountClient has stored the session. On success it
            // restores the gym state, clears the season cache, syncs seasons and opens the gym
            // screen for the account.
            AccountClient.Result done = (response, failure) -> {
                submit.setEnabled(true);
                if (failure != null) { error.setText(failure); return; }
                hideKeyboard();
                gym.restore();
                tileProgress.prepare();
                seasons.sync(false);
                gym.openForAccount();
            };
            if (!register) { accounts.signIn(address, secret, done); return; }
            // The gym named at owner registration is created on the first open of "Môj gym".
            if (asOwner) gym.rememberOwnerSetup(address, gymName.getText().toString().trim(), roomName.getText().toString().trim().isEmpty() ? "Sála 1" : roomName.getText().toString().trim());
            accounts.register(address, secret, asOwner, done);
        });
    }

    void accountMenu() {
        // labels and actions are parallel lists, so the picked index runs the matching action.
        boolean owner = gym.accountRole().equals("owner");
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (owner) { labels.add("Môj gym"); actions.add(gym::show); }
        else {
            labels.add("Karta gymu"); actions.add(this::memberCard);
            labels.add("Pripojiť sa ku gymu"); actions.add(gym::join);
            labels.add("Moje členstvá"); actions.add(gym::memberships);
        }
        labels.add("Osobný PULZI"); actions.add(seasons::personal);
        labels.add("Odoslať čakajúce výsledky"); actions.add(() -> seasons.sync(true));
        // Releases the gym lease before the session is dropped, then reloads the gym state and the
        // season cache for a signed-out device.
        labels.add("Odhlásiť sa"); actions.add(() -> { gym.release(); accounts.signOut(); gym.restore(); tileProgress.prepare(); home(); });
        new StudioDialog(this).setTitle(accounts.email())
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton("Zavrieť", null).show();
    }

    /** The card of the gym that approved this client; with several, the client picks one by name. */
    void memberCard() {
        // Asks the membership table for this user's approved gyms. GymRewards.rows reads the rows
        // out of the answer.
        accounts.api("/rest/v1/bradetix_memberships?user_id=eq." + accounts.userId() + "&status=eq.approved&select=gym_id,gym_name",
                "GET", null, (response, error) -> {
                    if (error != null) { notice("Karta gymu", error); return; }
                    JSONArray rows = GymRewards.rows(response);
                    if (rows.length() == 0) { notice("Karta gymu", "Zatiaľ ťa neschválil žiadny gym. Pripoj sa kódom alebo QR."); return; }
                    String[] names = new String[rows.length()];
                    for (int i = 0; i < names.length; i++) names[i] = rows.optJSONObject(i).optString("gym_name");
                    // With a single gym the card opens at once. With several, the client picks one
                    // by name, and the same index selects its gym_id.
                    if (names.length == 1) { gym.rewards.member(rows.optJSONObject(0).optString("gym_id"), names[0]); return; }
                    new StudioDialog(this).setTitle("Karta gymu").setItems(names, (d, which) -> gym.rewards.member(rows.optJSONObject(which).optString("gym_id"), names[which]))
                            .setNegativeButton("Zavrieť", null).show();
                });
    }

    // ---- Trainings ----

    boolean workoutScreen() { return screen.equals("LIVE") || screen.equals("VIDEO") || screen.equals("SOLO"); }

    /**
     * True only on SOLO when it was opened in video mode.
     */
    boolean soloVideo() { return screen.equals("SOLO") && soloVideoMode; }

    void demoChoice() {
        new StudioDialog(this).setTitle("Ukážka • vyber režim")
                .setItems(new String[]{"LIVE", "VIDEO", "SOLO LIVE", "SOLO VIDEO"}, (d, which) -> {
                    // Items 0 and 1 are LIVE and VIDEO. Items 2 and 3 are SOLO, where item 3 is
                    // the video one.
                    if (which < 2) chooseMode(which == 0 ? "LIVE" : "VIDEO", true);
                    else startSolo(which == 3, true);
                }).setNegativeButton("Späť", null).show();
    }

    /** A new training of this mode; scored in the owner's selected gym, at home only measured. */
    Training newTraining(String mode, boolean demo, String gymId) {
        // Closes the current training first, so its sensors, bikes and video go before the new one
        // takes over. Season defaults are set at once and then fetched.
        closeTraining();
        Training next = new Training();
        next.mode = mode;
        next.demo = demo;
        next.sessionId = UUID.randomUUID().toString();
        next.scoring = Training.SCORING;
        next.actorId = accounts.userId();
        next.gymId = gymId;
        training = next;
        finished = false;
        tileProgress.prepare();
        seasons.defaults();
        seasons.fetchDefaults();
        return next;
    }

    void chooseMode(String mode, boolean demo) {
        // A started real training blocks a new one. A started demo does not.
        if (training.started && !training.demo) { notice("Tréning beží", "Najprv ukonči aktuálny tréning."); return; }
        if (demo) {
            newTraining(mode, true, "");
            // A LIVE demo gets 8 riders, other modes 6.
            for (Training.Rider rider : demoRiders(mode.equals("LIVE") ? 8 : 6)) training.riders.add(new Training.Stats(rider));
            workoutScreen(mode);
            return;
        }
        List<Training.Rider> eligible = gym.eligible();
        List<String> names = new ArrayList<>();
        for (Training.Rider rider : eligible) names.add(rider.name + (rider.hrAddress.isEmpty() ? " • bez pásu" : " • pás " + sensorId(rider.hrAddress)));
        // One flag per eligible rider, filled by the dialog and read in the same order on
        // Pokračovať.
        boolean[] checked = new boolean[eligible.size()];
        AlertDialog.Builder picker = new StudioDialog(this).setTitle("BRADETIX " + mode + " • účastníci")
                .setNegativeButton("Späť", null).setNeutralButton("+ Nový účastník", (d, w) -> profileForm(null));
        if (eligible.isEmpty()) picker.setMessage("Najprv pridaj účastníkov v časti Účastníci.");
        else picker.setMultiChoiceItems(names.toArray(new String[0]), checked, (d, which, value) -> checked[which] = value)
                .setPositiveButton("Pokračovať", (d, w) -> {
                    List<Training.Rider> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) if (checked[i]) chosen.add(eligible.get(i));
                    if (chosen.isEmpty()) { message("Vyber aspoň jedného účastníka."); return; }
                    openRoster(mode, chosen);
                });
        AlertDialog dialog = picker.create();
        dialog.show();
        // An owner with a selected room can let the room's straps pick the riders instead.
        if (!gym.rooms.roomId.isEmpty() && gym.ownerSelected) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText("Miestnosť • auto");
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { dialog.dismiss(); gym.rooms.start(mode); });
        }
    }

    /** Starts the training screen with these riders; in the owner's selected gym it is a gym training. */
    void openRoster(String mode, List<Training.Rider> riders) {
        // Scored in the owner's selected gym, else a home training with no gym.
        newTraining(mode, false, gym.ownerSelected ? gym.gymId : "");
        for (Training.Rider rider : riders) training.riders.add(new Training.Stats(rider));
        workoutScreen(mode);
        gym.connect(this::connectSensors);
    }

    List<Training.Rider> demoRiders(int count) {
        // Example for i = 2: id "demo-3", name "Zuzana • DEMO", age 33, weight 68, female, HRmax
        // 187. Names repeat from the start when more than 8 are asked for.
        String[] names = {"Lucia", "Marek", "Zuzana", "Peter", "Katarína", "Tomáš", "Eva", "Martin"};
        List<Training.Rider> riders = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Training.Rider rider = new Training.Rider("demo-" + (i + 1), names[i % names.length] + " • DEMO");
            rider.age = 25 + i * 4; rider.weight = 60 + i * 4; rider.female = i % 2 == 0; rider.maxHr = 220 - rider.age;
            riders.add(rider);
        }
        return riders;
    }

    /** Simulated straps for the demo: each rider drifts around its own share of HRmax. */
    void simulate(long now) {
        // The share of HRmax stays between 0.54 and 0.62 for rider 0 and between 0.84 and 0.92 for
        // rider 6; rider 7 repeats rider 0's level (i % 7). The cadence moves between 66 and 90
        // rpm.
        for (int i = 0; i < training.riders.size(); i++) {
            Training.Stats stats = training.riders.get(i);
            double share = 0.58 + 0.05 * (i % 7) + 0.04 * Math.sin(now / 9000.0 + i);
            stats.bpm = (int) Math.round(stats.maxHr() * share);
            stats.bpmAt = now;
            stats.connected = true; stats.battery = 90 - i * 3; stats.rssi = -50 - i * 2;
            if (!training.mode.equals("LIVE")) {
                // LIVE measures no cadence, so only the other modes simulate it.
                stats.rpm = (int) Math.round(78 + 12 * Math.sin(now / 7000.0 + i)); stats.cadenceAt = now; stats.cadenceConnected = true;
            }
        }
    }

    /** Connects each rider's strap, and in VIDEO and SOLO its cadence sensor. */
    void connectSensors() {
        // Demo readings come from simulate(), so no real link is opened.
        if (training.demo) return;
        // Links kept through a pause stay; only missing ones (none yet, or dropped with an expired
        // lease) are opened.
        for (Training.Stats stats : training.riders) {
            Training.Rider rider = stats.rider;
            if (training.exclusions.contains(rider)) continue;
            if (!rider.hrAddress.isEmpty() && !sensors.links.containsKey(rider.id)) sensors.connect(rider.id, rider.hrAddress, false);
            if (!rider.cadenceAddress.isEmpty() && !training.mode.equals("LIVE") && !sensors.links.containsKey(rider.id + ":c")) {
                // A fresh decoder comes before the link, so the first packet serves as the
                // baseline.
                cadenceParsers.put(rider.id + ":c", new CscDecoder());
                sensors.connect(rider.id + ":c", rider.cadenceAddress, true);
            }
        }
        // Starts the bikes after the riders' links are asked for.
        bikes.begin();
    }

    /** Shows the training screen of this mode for the current training. */
    void workoutScreen(String mode) {
        screen = mode;
        orient();
        base(training.solo != null ? "SOLO • " + training.solo.name() : mode + (training.demo ? " • UKÁŽKA" : ""));
        stage = new FrameLayout(this);
        body.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        // The zone strip goes under the stage in LIVE and VIDEO but not in SOLO.
        if (!mode.equals("SOLO")) body.addView(ZoneGuide.strip(this));
        dock = row();
        dock.setGravity(Gravity.CENTER);
        dock.setBackgroundColor(0xFF12171C);
        body.addView(dock, new LinearLayout.LayoutParams(-1, -2));
        dashboard();
        // The projector gets the new screen at once instead of waiting for the next tick.
        projector.tick();
    }

    /** Rebuilds the tiles or the SOLO panel and the dock from the current settings. */
    void dashboard() {
        // Does nothing outside a training screen or before workoutScreen has built a stage.
        if (stage == null || !workoutScreen()) return;
        stage.removeAllViews();
        tiles.clear();
        soloMetrics = null;
        // Detaches the player from the old view before it is dropped, so the player is not left on
        // a discarded view.
        if (playerView != null) playerView.setPlayer(null);
        playerView = null;
        List<Training.Stats> riders = training.visibleRiders();
        View content;
        // LIVE sizing. Example: 9 riders use 4 columns and max(12, 9) = 12 cells in 3 rows. 25
        // riders use 5 columns and 25 cells.
        if (screen.equals("LIVE")) content = grid(riders, riders.size() > 12 ? 5 : riders.size() > 6 ? 4 : 3, Math.max(riders.size() > 12 ? 20 : riders.size() > 6 ? 12 : 6, riders.size()));
        else if (screen.equals("SOLO") && !soloVideo()) content = soloMetrics = new SoloMetrics(this);
        else {
            // VIDEO puts participant grids around the video. SOLO video puts SoloMetrics beside
            // it.
            boolean group = screen.equals("VIDEO");
            StudioLayout studio = new StudioLayout(this, group);
            if (group) studio.addView(studio.tabletGroup() ? grid(ParticipantLayout.tablet(riders, 0, 5), 1, 5)
                    : grid(ParticipantLayout.side(riders, false), riders.size() > 10 ? 2 : 1, riders.size() > 10 ? 10 : 5));
            FrameLayout frame = new FrameLayout(this);
            frame.setBackgroundColor(0xFF12171C);
            TextView hint = text(videoUri == null ? "Vyber video tlačidlom Video" : "BRADETIX • VIDEO", 20, 0xFFE6FF00);
            hint.setGravity(Gravity.CENTER);
            frame.addView(hint, new FrameLayout.LayoutParams(-1, -1));
            if (videoUri != null) {
                // The player's shutter would cover the hint, so it comes only with a video.
                playerView = new PlayerView(this);
                playerView.setUseController(false);
                frame.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
                // A player is built only when none exists, so a rebuild keeps the running video
                // without seeking it.
                if (video == null) {
                    video = new ExoPlayer.Builder(this).build();
                    video.setMediaItem(MediaItem.fromUri(videoUri));
                    video.prepare();
                    video.seekTo(videoPosition);
                }
                // Plays only while the training runs and the activity is in front.
                video.setPlayWhenReady(training.running && foreground);
                playerView.setPlayer(video);
            }
            studio.addView(frame);
            if (group) {
                studio.addView(studio.tabletGroup() ? grid(ParticipantLayout.tablet(riders, 5, 5), 1, 5)
                        : grid(ParticipantLayout.side(riders, true), riders.size() > 10 ? 2 : 1, riders.size() > 10 ? 10 : 5));
                if (studio.tabletGroup()) studio.addView(grid(ParticipantLayout.tablet(riders, 10, 10), 5, 10));
            } else studio.addView(soloMetrics = new SoloMetrics(this));
            content = studio;
        }
        stage.addView(content, new FrameLayout.LayoutParams(-1, -1));
        long now = SystemClock.elapsedRealtime();
        for (RiderTile tile : tiles) tile.update(now);
        fillDock();
        if (statusText != null) statusText.setText(status());
    }

    /** Empty cells stay invisible so the slots keep their size. */
    GridLayout grid(List<Training.Stats> riders, int columns, int cells) {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(columns);
        // The row count rounds up. Example: 12 cells in 5 columns give 3 rows.
        grid.setRowCount((cells + columns - 1) / columns);
        for (int i = 0; i < cells; i++) {
            Training.Stats stats = i < riders.size() ? riders.get(i) : null;
            // The tile number is the cell position counted from 1.
            RiderTile tile = new RiderTile(this, stats, i + 1);
            if (stats == null) tile.setVisibility(View.INVISIBLE);
            else {
                tile.setOnClickListener(v -> riderMenu(stats));
                tile.setOnLongClickListener(v -> { sensorMenu(stats); return true; });
            }
            tiles.add(tile);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / columns, 1f), GridLayout.spec(i % columns, 1f));
            // Zero size with weight 1 on both specs makes every cell an equal share of the grid.
            params.width = 0; params.height = 0;
            params.setMargins(dp(3), dp(3), dp(3), dp(3));
            grid.addView(tile, params);
        }
        return grid;
    }

    String status() {
        // Example: a paused home training with 125000 ms left reads "02:05  •  PAUZA  •  DOMA".
        String state = finished ? "UKONČENÝ" : training.running ? "BEŽÍ" : training.started ? "PAUZA" : "PRIPRAVENÝ";
        return duration(training.remainingMs()) + "  •  " + state + (training.scores() ? "" : "  •  DOMA");
    }

    void fillDock() {
        if (dock == null) return;
        // Remembers the running state shown, so the tick can rebuild the dock when the state
        // changes elsewhere.
        dockRunning = training.running;
        dock.removeAllViews();
        if (finished) {
            // Results are offered only while no ResultFlow is open, and never on SOLO, whose real
            // trainings link to the SOLO history.
            if (resultFlow == null && !screen.equals("SOLO")) dock.addView(button("Výsledky", true, this::showResults));
            if (screen.equals("SOLO") && !training.demo) dock.addView(button("História SOLO", true, () -> SoloHistory.latest(this)));
            dock.addView(button("Domov", false, this::leave));
        } else if (!training.started) {
            dock.addView(button("Štart", true, this::startTraining));
            dock.addView(button("Čas a cieľ", false, seasons::options));
        } else if (training.running) dock.addView(button("Pauza", false, this::pauseTraining));
        else dock.addView(button("Pokračovať", true, this::resumeTraining));
        if (training.started) dock.addView(button("Ukončiť", false, this::finishTraining));
        if (!finished && (screen.equals("VIDEO") || soloVideo())) dock.addView(button("Video", false, () ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"), PICK_VIDEO)));
        if (!finished && training.solo != null) {
            // SoloMetrics' tap picks the metric, so the SOLO rider's sensors come from the dock.
            dock.addView(button("Senzory", false, () -> sensorMenu(training.riders.get(0))));
            dock.addView(button("Intervaly", false, () -> SoloTools.intervals(this)));
            dock.addView(button("Denník", false, () -> SoloTools.journal(this)));
        }
        if (!finished) dock.addView(button("Obrazovka", false, this::displaySettings));
    }

    void showDock() {
        if (dock == null) return;
        handler.removeCallbacks(hideDock);
        dock.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the dock only while the training runs and auto_hide is on, which is the default, so a
     * paused screen keeps its buttons.
     */
    final Runnable hideDock = () -> { if (dock != null && training.running && store.prefs.getBoolean("auto_hide", true)) dock.setVisibility(View.GONE); };

    /**
     * Restarts the 4 s timer. With auto_hide off, no hide is ever pending.
     */
    void scheduleDock() {
        handler.removeCallbacks(hideDock);
        if (store.prefs.getBoolean("auto_hide", true)) handler.postDelayed(hideDock, 4000);
    }

    void startTraining() {
        if (training.riders.isEmpty()) { notice("Tréning", "Tréning nemá účastníkov."); return; }
        // Until location is ready, the start waits in pendingStart. onRequestPermissionsResult
        // runs it again after answer 71 (granted) or 72.
        if (gpsWorkout() && !SoloSetup.locationReady(this)) {
            pendingStart = this::startTraining;
            return;
        }
        // startedWall is the wall-clock start. restoreDraft later reads it back from "wall".
        training.startedWall = System.currentTimeMillis();
        training.started = true;
        training.running = true;
        if (gpsWorkout()) GpsWorkoutService.launch(this);
        if (video != null) video.play();
        // Saves a draft at once, so a restart straight after the start still finds the training.
        checkpoint();
        dashboard();
        scheduleDock();
    }

    /** A real outdoor SOLO, measured by GpsWorkoutService. */
    boolean gpsWorkout() { return training.solo != null && training.solo.outdoor() && !training.demo; }

    /**
     * Pauses the training at this moment, then stores where the video stopped.
     */
    void pauseTraining() {
        training.pause(SystemClock.elapsedRealtime());
        if (video != null) { video.pause(); videoPosition = video.getCurrentPosition(); }
        checkpoint();
        if (workoutScreen()) dashboard();
        showDock();
    }

    void resumeTraining() {
        // A gym training renews its strap lease before measuring goes on.
        gym.connect(() -> {
            training.running = true;
            // A restored outdoor SOLO has no GPS service yet; a running one just goes on.
            if (gpsWorkout()) GpsWorkoutService.launch(this);
            if (video != null) video.play();
            connectSensors();
            dashboard();
            scheduleDock();
        });
    }

    /** Stores the started training as a draft, so a restart can continue it. */
    void checkpoint() {
        // A training that cannot be turned into JSON is skipped without a message, and the
        // previous draft stays.
        try { WorkoutDraft.save(store, training); } catch (JSONException ignored) { }
    }

    void finishTraining() {
        // Pauses first, so the time up to now is counted before anything is saved.
        training.pause(SystemClock.elapsedRealtime());
        finished = true;
        // No training is under way any more: the gym, room, bike and goal screens open again.
        training.started = false;
        if (training.solo != null) GpsWorkoutService.stop(this);
        if (video != null) video.pause();
        sensors.disconnectAll();
        cadenceParsers.clear();
        // The draft is removed even when saving fails, so a restart does not bring back a finished
        // training.
        if (!store.save(training)) notice("Uloženie", "Tréning sa nepodarilo uložiť.");
        store.prefs.edit().remove("draft").apply();
        // The seasons and the gym rewards queue the finished training. The lease is then released
        // and the season cache cleared, so levels are read again from the new history.
        seasons.enqueue(training);
        gym.rewards.enqueue(training);
        bikes.end();
        gym.release();
        tileProgress.prepare();
        dashboard();
        if (training.solo != null && !training.demo) SoloHistory.latest(this);
        else showResults();
    }

    void showResults() {
        // Levels come from tileProgress, and the motion setting defaults to on.
        ResultFlow.open(this, new WorkoutResults(training, tileProgress::level), store.prefs.getBoolean(PulziView.MOTION_KEY, true));
        fillDock();
    }

    /**
     * Leaves a finished or unstarted training: sensors, bikes and the lease go. A training already
     * left (no stage) holds no lease, so a room's allocation taken for the next one stays.
     */
    void closeTraining() {
        // A started real training is never closed here. A started demo is.
        if (training.started && !training.demo) return;
        sensors.disconnectAll();
        cadenceParsers.clear();
        bikes.end();
        // Releases the lease only for a real training whose screen still exists.
        if (!training.demo && stage != null) gym.release();
        releaseVideo();
        // The next training starts with no video picked.
        videoUri = null; videoPosition = 0;
        stage = null; dock = null;
    }

    void releaseVideo() {
        if (playerView != null) playerView.setPlayer(null);
        // Stores the position before release, so a new player could resume there.
        if (video != null) { videoPosition = video.getCurrentPosition(); video.release(); }
        video = null;
    }

    /** The tile's tap: the participant menu. */
    void riderMenu(Training.Stats stats) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Sensors are always offered. Bike binding appears on VIDEO when bikes allow it, and
        // exclusion appears only before the finish.
        labels.add("Senzory • pás a kadencia"); actions.add(() -> sensorMenu(stats));
        if (screen.equals("VIDEO") && bikes.eligible()) { labels.add("QR bicykel • priradiť"); actions.add(() -> bikes.assign(stats)); }
        if (!finished) {
            labels.add("Vyradiť z tréningu"); actions.add(() -> {
                // The rider is excluded, both of their links are removed, any bike is unbound, and
                // the screen is rebuilt without them.
                training.exclusions.exclude(stats.rider);
                sensors.remove(stats.rider.id); sensors.remove(stats.rider.id + ":c");
                bikes.unbind(stats);
                dashboard();
            });
        }
        new StudioDialog(this).setTitle(stats.rider.name + " • " + value(stats.bpm, " BPM"))
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .setNegativeButton("Zavrieť", null).show();
    }

    /** The tile's long press: find a strap or cadence sensor, keep it in the profile and connect it. */
    void sensorMenu(Training.Stats stats) {
        // A demo has no real sensors, so nothing is scanned.
        if (training.demo) { notice("Ukážka", "V ukážke sú senzory simulované."); return; }
        new StudioDialog(this).setTitle(stats.rider.name + " • senzory")
                .setItems(new String[]{"Tepový pás" + (stats.rider.hrAddress.isEmpty() ? "" : " • ID " + sensorId(stats.rider.hrAddress)),
                        "Kadenciometer" + (stats.rider.cadenceAddress.isEmpty() ? "" : " • ID " + sensorId(stats.rider.cadenceAddress))},
                        (d, which) -> scanSensor(stats, which == 1))
                .setNegativeButton("Zavrieť", null).show();
    }

    void scanSensor(Training.Stats stats, boolean cadence) {
        scanFor = stats; scanCadence = cadence;
        scanFound.clear();
        scanAdapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        android.widget.ListView list = new android.widget.ListView(this);
        list.setAdapter(scanAdapter);
        LinearLayout content = padded(column(), 12);
        scanStatus = text("Hľadám…", 14, 0xFF8C9AA5);
        content.addView(scanStatus);
        content.addView(list, new LinearLayout.LayoutParams(-1, dp(260)));
        AlertDialog dialog = new StudioDialog(this).setTitle((cadence ? "Kadenciometer • " : "Tepový pás • ") + stats.rider.name)
                .setView(content).setNegativeButton("Zavrieť", null).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores a position beyond the known devices.
            if (position >= scanFound.size()) return;
            String address = scanFound.get(position).address;
            Training.Rider rider = stats.rider;
            if (cadence) rider.cadenceAddress = address; else rider.hrAddress = address;
            // Copies both addresses into the matching saved profile, so the next training connects
            // the same sensors.
            for (Training.Rider profile : profiles) if (profile.id.equals(rider.id)) { profile.hrAddress = rider.hrAddress; profile.cadenceAddress = rider.cadenceAddress; }
            store.saveProfiles(profiles);
            dialog.dismiss();
            String key = cadence ? rider.id + ":c" : rider.id;
            if (cadence) cadenceParsers.put(key, new CscDecoder());
            // The new link opens through gym.connect, so a gym training renews its lease first.
            gym.connect(() -> sensors.connect(key, address, cadence));
        });
        // Closing the dialog stops the scan and clears the scan fields, so later results no longer
        // go to a closed list.
        dialog.setOnDismissListener(ignored -> { sensors.stopScan(); scanFor = null; scanAdapter = null; scanStatus = null; });
        dialog.show();
        // Started after the dialog shows, so the first results have a list to go into.
        sensors.scan(cadence);
    }

    /** The last four hex digits of a sensor's address, "" for none. */
    String sensorId(String address) {
        // Example: "aa:bb:cc:dd:ee:ff" gives "EEFF". An address of four digits or fewer is shown
        // in full, and null gives "".
        String digits = address == null ? "" : address.replace(":", "").toUpperCase(Locale.ROOT);
        return digits.length() <= 4 ? digits : digits.substring(digits.length() - 4);
    }

    /** The tablet's own waiting screen, for rooms without a projector; a tap closes it. */
    void waitingScreen() {
        // A fullscreen dialog, dismissed by a tap on its view.
        Dialog waiting = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View view = new Projector.WaitingView(this);
        view.setOnClickListener(v -> waiting.dismiss());
        waiting.setContentView(view);
        waiting.show();
    }

    // ---- SOLO ----

    void startSolo(boolean video, boolean demo) {
        if (training.started && !training.demo) { notice("Tréning beží", "Najprv ukonči aktuálny tréning."); return; }
        SoloSetup.choose(this, () -> {
            // A demo SOLO uses the first demo rider and skips the rider choice.
            if (demo) { openSolo(video, true, demoRiders(1).get(0)); return; }
            List<Training.Rider> eligible = gym.eligible();
            if (eligible.isEmpty()) { notice("SOLO", "Najprv si v časti Účastníci vytvor svoj profil."); return; }
            if (eligible.size() == 1) { openSolo(video, false, eligible.get(0)); return; }
            String[] names = new String[eligible.size()];
            for (int i = 0; i < names.length; i++) names[i] = eligible.get(i).name;
            new StudioDialog(this).setTitle("SOLO • kto trénuje?")
                    .setItems(names, (d, which) -> openSolo(video, false, eligible.get(which)))
                    .setNegativeButton("Späť", null).show();
        });
    }

    void openSolo(boolean video, boolean demo, Training.Rider rider) {
        // A real SOLO is scored in the owner's selected gym, a demo never.
        newTraining("SOLO", demo, !demo && gym.ownerSelected ? gym.gymId : "");
        training.solo = pendingSolo;
        pendingSolo = null;
        soloVideoMode = video;
        training.riders.add(new Training.Stats(rider));
        workoutScreen("SOLO");
        gym.connect(this::connectSensors);
    }

    /** SoloMetrics' tap: the SOLO workout's own metric list, otherwise the screen's metric. */
    void quickMetric() {
        // A SOLO workout outside video mode has its own metric list. Any other screen picks the
        // metric stored under MetricDisplay's key and redraws.
        if (training.solo != null && !soloVideo()) { SoloSetup.metric(this); return; }
        String key = MetricDisplay.key(this);
        new StudioDialog(this).setTitle("Hlavný údaj").setItems(MetricDisplay.LABELS, (d, which) -> {
            store.prefs.edit().putString(key, MetricDisplay.VALUES[which]).apply();
            refresh();
        }).show();
    }

    // ---- Draft ----

    /** Restores a started training from WorkoutDraft's "draft", paused. */
    boolean restoreDraft() {
        // Values read with get* are required: a missing or wrong one throws, and the catch deletes
        // the draft so the next start goes home.
        String saved = store.prefs.getString("draft", "");
        if (saved.isEmpty()) return false;
        try {
            JSONObject draft = new JSONObject(saved);
            Training restored = new Training();
            restored.sessionId = draft.getString("id");
            restored.mode = draft.getString("mode");
            restored.startedWall = draft.getLong("wall");
            restored.activeMs = draft.getLong("elapsed");
            restored.durationMs = draft.getLong("limit");
            restored.targetPoints = draft.getInt("target");
            restored.bonusPoints = draft.getInt("bonus");
            restored.gymId = draft.getString("gymId");
            restored.actorId = draft.getString("actorId");
            restored.scoring = draft.getString("scoring");
            if (draft.has("solo")) restored.solo = SoloWorkout.from(draft.getJSONObject("solo"));
            JSONArray excluded = draft.optJSONArray("excluded");
            List<String> keys = new ArrayList<>();
            if (excluded != null) for (int i = 0; i < excluded.length(); i++) keys.add(excluded.getString(i));
            restored.exclusions.restore(keys);
            JSONArray results = draft.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                Training.Rider rider = null;
                // Matches each result to a saved profile by id. An unknown id becomes a rider
                // named after their position, for example "Účastník 2".
                for (Training.Rider profile : profiles) if (profile.id.equals(result.getString("id"))) rider = profile;
                if (rider == null) rider = new Training.Rider(result.getString("id"), "Účastník " + (i + 1));
                Training.Stats stats = new Training.Stats(rider, result.getInt("hrmaxUsed"), result.getInt("ageUsed"),
                        result.getDouble("weightUsed"), result.getBoolean("femaleUsed"), result.optBoolean("automaticMaxHr"));
                stats.points = result.getDouble("points"); stats.calories = result.getDouble("calories");
                stats.bpmMillis = result.getLong("bpmMillis"); stats.validMs = result.getLong("validMs");
                stats.maximum = result.getInt("max");
                JSONArray zones = result.getJSONArray("zones");
                // Reads at most 6 zone times. A longer array is cut, and a shorter one leaves the
                // rest of stats.zones as it was.
                for (int z = 0; z < Math.min(6, zones.length()); z++) stats.zones[z] = zones.getLong(z);
                restored.riders.add(stats);
            }
            // Only started is set. running is not set here, so the restored training waits for
            // Pokračovať.
            restored.started = true;
            training = restored;
            soloVideoMode = false;
            return true;
        } catch (JSONException | RuntimeException damaged) {
            store.prefs.edit().remove("draft").apply();
            return false;
        }
    }
}
