/*
 * Serves two fixed JPEG files from the app cache directory through content URIs whose authority is
 * the package name plus ".capture", so they can be read or written by URI. Every entry point
 * except the unsupported write operations first passes the URI through file(), which throws
 * IllegalArgumentException for any other authority, for any other path or when a query is present.
 * query reports a display name and the current size, while insert, update and delete always throw.
 */
package com.garneria.mobile.beta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CaptureProvider extends ContentProvider {
    /**
     * Paths are matched exactly: /listing.jpg maps to listing-capture.jpg and /capture.jpg maps to
     * capture.jpg, so /capture.jpg/ or ?x=1 throws.
     */
    private File file(Uri uri) {
        if (!uri.getAuthority().equals(getContext().getPackageName() + ".capture")
            || (!"/capture.jpg".equals(uri.getPath()) && !"/listing.jpg".equals(uri.getPath()))
            || uri.getQuery() != null) throw new IllegalArgumentException();
        return new File(getContext().getCacheDir(), "/listing.jpg".equals(uri.getPath()) ? "listing-capture.jpg" : "capture.jpg");
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Calls file() only to validate the URI, so an unknown URI throws instead of being given a
     * MIME type.
     */
    @Override public String getType(Uri uri) { file(uri); return "image/jpeg"; }

    /**
     * The mode is checked before the URI, so an unlisted mode such as "wa" gets
     * FileNotFoundException even for a bad URI.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int flags;
        if (mode.equals("r")) flags = ParcelFileDescriptor.MODE_READ_ONLY;
        else if (mode.equals("w") || mode.equals("wt")) flags = 0x2c000000;
        else if (mode.equals("rw") || mode.equals("rwt")) flags = ParcelFileDescriptor.MODE_READ_WRITE | 0x38000000 | (mode.equals("rwt") ? 0x04000000 : 0);
        else throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), flags);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The name column is always capture.jpg, and the size is 0 while the file does not exist
        // yet.
        cursor.addRow(new Object[] {"capture.jpg", file.length()});
        return cursor;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
