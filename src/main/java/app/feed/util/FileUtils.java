/*
 * Maps a file path to a MIME type by its extension. It tries Android's MimeTypeMap first and falls
 * back to the JDK's guess from the name.
 */
package app.feed.util;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

public class FileUtils {

    /**
     * The MIME type named by the file's extension ("a/b.mp3" gives "audio/mpeg"), or null when the
     * extension is unknown.
     */
    public static String getMimeType(String path) {
        String type = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            // Lower-cased with the root locale, so "X.MP3" matches "mp3" whatever the device
            // language. A path without a dot goes straight to the fallback.
            String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type;
    }
}
