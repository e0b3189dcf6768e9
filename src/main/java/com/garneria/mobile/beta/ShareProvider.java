/*
 * Serves PNG card images from a "shared-cards" folder in the app cache through a read-only content
 * provider. resolve checks a content URI against a strict shape and maps it to an existing file
 * directly inside that folder. getType, openFile and query each run that check again before
 * answering, so a card deleted after its URI was handed out makes each of those calls fail.
 * Insert, delete and update all throw.
 */
package com.garneria.mobile.beta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ShareProvider extends ContentProvider {
    static File resolve(final Context context, final Uri uri) throws IOException {
        if (!"content".equals(uri.getScheme()) || !(context.getPackageName()+".share").equals(uri.getAuthority())
                || uri.getQuery() != null || uri.getFragment() != null || uri.getEncodedPath()==null
                || !uri.getEncodedPath().matches("/[a-f0-9]{32}\\.png")) throw new IOException("Invalid card URI");
        final File directory = new File(context.getCacheDir(), "shared-cards").getCanonicalFile();
        // Both paths are canonical, so symbolic links are resolved and the file must really sit
        // directly inside the folder, not merely appear to.
        final File file = new File(directory, uri.getLastPathSegment()).getCanonicalFile();
        // Sizes run from 1 byte to 16 * 1024 * 1024 = 16,777,216 bytes; an empty file is rejected
        // too.
        if (!directory.equals(file.getParentFile()) || !file.isFile() || file.length() < 1 || file.length() > 16 * 1024 * 1024)
            throw new IOException("Card unavailable");
        return file;
    }
    private File file(final Uri uri) {
        // getType and query cannot throw checked exceptions, so the IOException is rewrapped as an
        // unchecked one with the cause kept.
        try { return resolve(getContext(), uri); } catch (IOException e) { throw new IllegalArgumentException("Card unavailable", e); }
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(final Uri uri) {
        // The returned file is discarded; the call is made only so an invalid URI throws instead
        // of getting a type.
        file(uri);
        return "image/png";
    }
    @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w", "rw" or "rwt" are refused before any file is
        // resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        try {
            return ParcelFileDescriptor.open(resolve(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException("Card unavailable");
        }
    }
    @Override public Cursor query(
            final Uri uri, final String[] projection, final String selection, final String[] args, final String order
    ) {
        final File file = file(uri);
        final MatrixCursor cursor = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        });
        // The display name is the same for every card and does not reveal the hex file name;
        // projection, selection and order are ignored.
        cursor.addRow(new Object[]{"SAMPLESHOP-card.png", file.length()});
        return cursor;
    }
    @Override public Uri insert(final Uri uri, final ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(final Uri uri, final String selection, final String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(
            final Uri uri, final ContentValues values, final String selection, final String[] args
    ) { throw new UnsupportedOperationException(); }
}
