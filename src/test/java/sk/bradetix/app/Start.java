package sk.bradetix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import sk.bradetix.app.stubs.BleSensor;
import sk.bradetix.app.stubs.GpsRoute;
import sk.bradetix.app.stubs.MusicApp;
import sk.bradetix.app.stubs.OtherApps;
import sk.bradetix.app.stubs.PresentationDisplay;

/**
 * The start host (not a test): the app as on a 1280x800 dp tablet, launched as the launcher does,
 * with the cloud stand-in and the device stand-ins of stubs/ around it, then the steps given as
 * arguments. After each step it writes target/screens/NN.png and prints the texts on screen.
 * Steps: a text to tap (or tap:TEXT), hold:TEXT, type:LABEL=TEXT, wait:SECONDS, qr:TEXT (what the
 * QR camera reads next), notification:ACTION (a notification's action), restart (the app is closed and launched again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        System.setProperty("bradetix.steps", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = new CloudServer().start(0);
        app.getSharedPreferences("bradetix_v1", Context.MODE_PRIVATE).edit().putString("cloud_url", cloud.url()).commit();
        System.out.println("[host] cloud stand-in at " + cloud.url());
        BleSensor.strap("C0:11:22:33:44:01", "Polar H10 8A1C2F", 128).battery(91).inRange(app);
        BleSensor.strap("C0:11:22:33:44:02", "Garmin HRM-Dual 5523", 152).battery(64).rssi(-71).inRange(app);
        BleSensor.cadence("C0:11:22:33:44:03", "Wahoo CADENCE 1E07", 86).battery(78).inRange(app);
        PresentationDisplay.connect();
        GpsRoute.park().start(app);
        MusicApp.spotify("Ranný štart", "Do kopca", "Posledné kolo").play(app);
        File files = new File("target/picked");
        OtherApps apps = OtherApps.of(app).offer(tone(new File(files, "tone.wav")));
        File raw = new File("src/main/res/raw");
        File[] videos = raw.listFiles((dir, name) -> name.endsWith(".mp4"));
        if (videos != null) {
            java.util.Arrays.sort(videos);
            apps.offer(videos);
        }
        try {
            File screens = new File("target/screens");
            File[] old = screens.listFiles();
            if (old != null) for (File file : old) file.delete();
            ActivityController<MainActivity> launch = launch();
            Activity activity = launch.get();
            shot(activity, 0, "launch");
            String[] steps = System.getProperty("bradetix.steps", "").split("\n");
            int n = 0;
            for (String step : steps) {
                if (step.isBlank()) continue;
                n++;
                try {
                    if (step.startsWith("wait:")) Ui.wait(activity, Double.parseDouble(step.substring(5)));
                    else if (step.startsWith("type:") && step.contains("=")) {
                        Ui.type(activity, step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
                    } else if (step.startsWith("hold:")) Ui.hold(activity, step.substring(5));
                    else if (step.startsWith("qr:")) apps.qr(step.substring(3));
                    else if (step.startsWith("notification:")) Ui.notificationAction(activity, step.substring(13));
                    else if (step.equals("restart")) {
                        launch.pause().stop().destroy();
                        launch = launch();
                        activity = launch.get();
                    } else Ui.tap(activity, step.startsWith("tap:") ? step.substring(4) : step);
                    Ui.idle(activity);
                } catch (AssertionError missing) {
                    // The screen the step failed on is kept too; the run stops there.
                    System.out.println("[host] step " + n + " failed: " + missing.getMessage().lines().findFirst().orElse(""));
                    shot(activity, n, step);
                    throw missing;
                }
                shot(activity, n, step);
            }
        } finally {
            cloud.stop();
        }
    }

    // As the launcher starts the app: ACTION_MAIN, CATEGORY_LAUNCHER, a new task.
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("sk.bradetix.app", MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Ui.idle(controller.get());
        return controller;
    }

    static void shot(Activity activity, int n, String step) throws IOException {
        File png = Ui.screenshot(activity, new File(String.format(Locale.ROOT, "target/screens/%02d.png", n)));
        System.out.println("---- " + n + " " + step + " -> " + png.getPath());
        for (String line : Ui.texts(activity)) System.out.println(line);
    }

    // A tiny audio file the file picker offers: 2 s of a 440 Hz tone, 16-bit mono WAV.
    static File tone(File file) throws IOException {
        int rate = 8000, samples = rate * 2;
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) data.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data.array()); }
        return file;
    }
}
