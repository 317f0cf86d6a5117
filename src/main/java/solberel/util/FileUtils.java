package solberel.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Encodes a path as a single file name: every character that is not a letter, a digit, '.'
     * or '-' becomes its hexadecimal code between two '_', so different paths give different
     * names.
     */
    public static String encode(String path) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII ones.
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-') {
                sb.append(c);
            } else {
                // '/' gives _2f_ and a space _20_; '_' itself becomes _5f_, so a literal
                // underscore never looks like a delimiter.
                sb.append('_').append(Integer.toHexString(c)).append('_');
            }
        }
        return sb.toString();
    }

    /**
     * Deletes a directory and everything under it.
     */
    public static void deleteDirectory(File dir) throws IOException {
        // listFiles gives null when dir is not a directory or cannot be read; deleting dir itself
        // is still tried.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else if (!files[i].delete()) {
                    throw new IOException(files[i].getPath());
                }
            }
        }
        // A dir that does not exist is not an error.
        if (dir.exists() && !dir.delete()) {
            throw new IOException(dir.getPath());
        }
    }

    /**
     * Turns both '/' and '\' into this platform's separator.
     */
    public static String normalizeSeparator(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
