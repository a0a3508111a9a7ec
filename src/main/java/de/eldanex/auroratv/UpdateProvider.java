/*
 * Serves one APK, updates/aurora-update.apk in the app cache directory, read-only under the URI
 * path /aurora-update.apk. Other paths give FileNotFoundException or a null cursor, and every
 * write operation throws.
 */
package de.eldanex.auroratv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only APK exposure from private cache storage. */
public final class UpdateProvider extends ContentProvider {
    /**
     * Only the exact path matches; the file itself is not checked for existence.
     */
    private File apk(Uri uri) throws FileNotFoundException {
        if (!"/aurora-update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), "updates/aurora-update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = apk(uri);
            // Without a projection, name and size are returned.
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            // Unknown columns stay null. SIZE is File.length(), which is 0 when the file is
            // missing.
            for (int index = 0; index < columns.length; index++) {
                // A fixed display name, independent of the stored file name.
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) values[index] = "ZapFaster-IPTV.apk";
                else if (OpenableColumns.SIZE.equals(columns[index])) values[index] = file.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
