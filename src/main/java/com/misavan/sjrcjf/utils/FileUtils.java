/*
 * Appends text lines to one log file in the app's private files folder.
 */
package com.misavan.sjrcjf.utils;

import android.util.Log;

import com.misavan.sjrcjf.THApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Appends a line to the app's log file, log.txt in its files folder. */
    public static synchronized void write2File(String text) {
        File file = new File(THApplication.getContext().getFilesDir(), "log.txt");
        // Append mode keeps earlier lines. Because the method is synchronized, two threads here
        // cannot interleave their lines, and a failed write is only logged.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write2File failed", e);
        }
    }
}
