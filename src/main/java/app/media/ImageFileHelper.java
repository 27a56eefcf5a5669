/*
 * Resolves an image reference to a file path by its uri scheme, and reads any stream into a byte
 * array; the two methods share no state.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a picked or cropped image into a file path and reads image streams into memory.
 */
public class ImageFileHelper {

    /**
     * Returns the file behind uri: a gallery content://media/... item gives the file the media
     * store has on record, a file:// uri its path, and a plain path comes back as it is. Null when
     * the file is not known.
     */
    public String getFilePath(String uri, Context context) {
        // Uri.parse does not validate, so a bare path such as /sdcard/a.jpg parses with no scheme
        // and is returned unchanged.
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        if (scheme == null) {
            return uri;
        }
        if (scheme.equals("file")) {
            return parsed.getPath();
        }
        if (scheme.equals("content")) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // Only the DATA column is requested. A provider that lacks it makes
            // getColumnIndexOrThrow throw IllegalArgumentException rather than return null.
            Cursor cursor = context.getContentResolver().query(parsed, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Other schemes, such as http, and content rows that yield no result also end here.
        return null;
    }

    /**
     * Reads the whole stream and closes it.
     */
    public byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream. count can be smaller than the buffer, so only
            // that many bytes are copied.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
