/*
 * Deletes mainLog.txt from the public Downloads directory of external storage.
 */
package com.telrelin.pedometer;

import android.os.Environment;

import java.io.File;

public class Logg {
    /**
     * Clears the log file from external storage
     */
    public static void clear() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File mainLog = new File(path, "mainLog.txt");
        try {
            // A missing file makes delete() return false rather than throw, so nothing is printed.
            mainLog.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
