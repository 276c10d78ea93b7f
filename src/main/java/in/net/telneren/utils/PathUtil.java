/*
 * Gives callers a filesystem path for a Uri the user chose, copying the content into the app cache
 * when the Uri has no direct path. Each call makes a fresh copy, and a later pick with the same
 * name overwrites the earlier file.
 */
package in.net.telneren.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked document's Uri into a local file path.
 */
public class PathUtil {

    /**
     * A file Uri gives its own path. A content Uri is copied into the cache directory under its
     * display name, so the file keeps the original name and extension. Returns null when the
     * content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        String name = null;
        ContentResolver resolver = context.getContentResolver();
        // The display-name query can fail or return no row; either way the name falls back to the
        // Uri's last path segment. The cursor is closed by the try-with-resources block.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // Only the last part of the name is kept, so a name holding "/" still lands in the cache
        // directory itself.
        File file = new File(context.getCacheDir(), new File(name).getName());

        // Both streams close on every path, including the early return. SecurityException is
        // caught as well, because a provider may refuse access to the Uri.
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            // Copies in 8 KB chunks until read returns -1, so a large file is never held in memory
            // whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
