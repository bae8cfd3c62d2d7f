package sk.bradetix.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the other apps an Android tablet has, which answer what the app starts with
 * startActivity / startActivityForResult (Robolectric only records those intents):
 * - the QR camera (zxing's CaptureActivity, IntentIntegrator's request): reads the text it is
 *   given, or else the QR code last seen on the tablet's screen, and answers SCAN_RESULT as
 *   CaptureActivity does;
 * - the file picker (ACTION_OPEN_DOCUMENT, ACTION_GET_CONTENT): picks the offered files whose type
 *   matches (all of them when EXTRA_ALLOW_MULTIPLE), as content Uris of Documents;
 * - the save dialog (ACTION_CREATE_DOCUMENT): a writable Uri of a new file in the received folder;
 * - the share and e-mail apps (ACTION_SEND, ACTION_SEND_MULTIPLE, ACTION_SENDTO, also through a
 *   chooser): read every stream handed over and save it, with the texts, in the received folder;
 * - the location settings: the user switches location on;
 * - the notification access settings: the user switches the app's notification listener on.
 * Each answer is printed as one line starting with "[app]".
 */
public final class OtherApps {
    static OtherApps current;
    final Application application;
    final List<File> offered = new ArrayList<>();
    File received = new File("target/received");
    String qr;
    String seenQr;
    /** What the apps did, one line each, also printed. */
    public final List<String> log = new ArrayList<>();

    OtherApps(Application application) {
        this.application = application;
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    }

    /** The other apps of this application's device (new for each test's application). */
    public static OtherApps of(Application application) {
        if (current == null || current.application != application) current = new OtherApps(application);
        return current;
    }

    /** Files the picker offers. */
    public OtherApps offer(File... files) { offered.addAll(Arrays.asList(files)); return this; }
    /** Where shared streams and created documents go (default target/received). */
    public OtherApps receiveInto(File folder) { received = folder; return this; }
    /** The text the QR camera reads next; null to read the QR code last seen on screen. */
    public OtherApps qr(String text) { qr = text; return this; }

    /** Shows the camera a screen image: a QR code on it becomes what the camera reads. */
    public void look(Bitmap screen) {
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(screen.getWidth(), screen.getHeight(), pixels))), hints);
            seenQr = result.getText();
        } catch (Exception none) {
            // No QR code on this screen: the camera keeps the last one seen.
        }
    }

    /** Answers every activity the app has started since the last call. */
    public void answer(Activity activity) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
            try {
                handle(activity, intent, target);
            } catch (Exception e) {
                say("failed on " + target + ": " + e);
            }
        }
    }

    void handle(Activity activity, Intent request, Intent intent) throws Exception {
        String action = String.valueOf(intent.getAction());
        boolean camera = "com.google.zxing.client.android.SCAN".equals(action) || (intent.getComponent() != null
                && intent.getComponent().getClassName().equals("com.journeyapps.barcodescanner.CaptureActivity"));
        if (camera) {
            String text = qr != null ? qr : seenQr;
            qr = null;
            if (text == null) {
                say("QR camera: no code in sight, back");
                shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
                return;
            }
            say("QR camera read: " + text);
            Intent result = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", text)
                    .putExtra("SCAN_RESULT_FORMAT", BarcodeFormat.QR_CODE.toString())
                    .putExtra("SCAN_RESULT_BYTES", text.getBytes(StandardCharsets.UTF_8))
                    .putExtra("SCAN_RESULT_ORIENTATION", 0)
                    .putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", "L");
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_GET_CONTENT)) {
            List<Uri> picked = new ArrayList<>();
            for (File file : offered) {
                if (matches(intent.getType(), file) && file.isFile()) picked.add(Documents.uri(file));
                if (!picked.isEmpty() && !intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) break;
            }
            if (picked.isEmpty()) {
                say("file picker: nothing of type " + intent.getType() + ", back");
                shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
                return;
            }
            Intent result = new Intent().setData(picked.get(0)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            if (picked.size() > 1) {
                ClipData clip = ClipData.newUri(application.getContentResolver(), "picked", picked.get(0));
                for (Uri uri : picked.subList(1, picked.size())) clip.addItem(new ClipData.Item(uri));
                result.setClipData(clip);
            }
            say("file picker picked " + picked);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        } else if (action.equals(Intent.ACTION_CREATE_DOCUMENT)) {
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            File file = new File(received, title != null ? title : "document");
            received.mkdirs();
            file.createNewFile();
            say("save dialog: " + file);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    new Intent().setData(Documents.uri(file)).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } else if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_SENDTO)) {
            share(intent);
        } else if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            // The permission dialog: the user's answer comes through Ui (granted).
        } else if (action.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            shadowOf(application.getSystemService(LocationManager.class)).setLocationEnabled(true);
            shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            say("location settings: location switched on");
        } else if (action.equals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) {
            // The settings screen lists the services bound by BIND_NOTIFICATION_LISTENER_SERVICE; the user switches the app's on.
            String enabled = Settings.Secure.getString(application.getContentResolver(), "enabled_notification_listeners");
            for (ServiceInfo service : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (!Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE.equals(service.permission)) continue;
                String listener = new ComponentName(service.packageName, service.name).flattenToString();
                enabled = enabled == null || enabled.isEmpty() ? listener : enabled + ":" + listener;
                say("notification access settings: " + listener + " switched on");
            }
            Settings.Secure.putString(application.getContentResolver(), "enabled_notification_listeners", enabled);
        } else {
            say("no app for " + intent);
        }
    }

    // The receiving app reads each stream as the grant allows and keeps it with the texts.
    void share(Intent intent) throws Exception {
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
            if (list != null) streams.addAll(list);
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            if (stream != null) streams.add(stream);
        }
        received.mkdirs();
        StringBuilder line = new StringBuilder("share (" + intent.getAction() + ", " + intent.getType() + ")");
        ContentResolver resolver = application.getContentResolver();
        for (Uri uri : streams) {
            File file = new File(received, name(resolver, uri));
            long size = 0;
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; size += read) out.write(buffer, 0, read);
            }
            line.append(" saved ").append(file.getPath()).append(" (").append(size).append(" B)");
        }
        StringBuilder texts = new StringBuilder();
        if (intent.getData() != null) texts.append("to: ").append(intent.getData()).append('\n');
        String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (to != null) texts.append("to: ").append(String.join(", ", to)).append('\n');
        if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) texts.append("subject: ").append(intent.getStringExtra(Intent.EXTRA_SUBJECT)).append('\n');
        if (intent.getStringExtra(Intent.EXTRA_TITLE) != null) texts.append("title: ").append(intent.getStringExtra(Intent.EXTRA_TITLE)).append('\n');
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) texts.append('\n').append(text).append('\n');
        if (texts.length() > 0) {
            File file = new File(received, "share-" + System.currentTimeMillis() + ".txt");
            try (OutputStream out = new FileOutputStream(file)) { out.write(texts.toString().getBytes(StandardCharsets.UTF_8)); }
            line.append(" texts ").append(file.getPath());
        }
        say(line.toString());
    }

    static String name(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException ignored) {
            // Some providers answer no query: the Uri's last segment names the file then.
        }
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "stream";
    }

    static boolean matches(String type, File file) {
        if (type == null || type.equals("*/*")) return true;
        String name = file.getName().toLowerCase(Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String fileType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (fileType == null) return false;
        return type.endsWith("/*") ? fileType.startsWith(type.substring(0, type.length() - 1)) : fileType.equals(type);
    }

    void say(String text) {
        log.add(text);
        System.out.println("[app] " + text);
    }
}
