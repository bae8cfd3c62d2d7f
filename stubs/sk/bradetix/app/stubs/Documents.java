/*
 * Maps each Uri's path straight to the host file at that path, and answers queries, MIME type,
 * opening and deletion from that file.
 */
package sk.bradetix.app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Stands in for the system's documents provider (the storage behind the file picker): serves the
 * host's real files as content://sk.bradetix.stubs.documents/<absolute path>, readable and
 * writable, with their display name and size, as the picker's and the save dialog's Uris are.
 */
public final class Documents extends ContentProvider {
    public static final String AUTHORITY = "sk.bradetix.stubs.documents";

    public static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    static File file(Uri uri) { return new File(uri.getPath()); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        if (file.exists()) cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        String name = file(uri).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("insert"); }

    /**
     * Deletes the host file itself, where Android's DocumentsProvider rejects delete with
     * UnsupportedOperationException.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return file(uri).delete() ? 1 : 0; }

    /**
     * Ignores the values and changes nothing, where Android's DocumentsProvider throws
     * UnsupportedOperationException.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
