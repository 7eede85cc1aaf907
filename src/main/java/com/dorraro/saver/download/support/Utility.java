package com.dorraro.saver.download.support;

import android.os.Environment;

import java.io.File;

public class Utility {

    /**
     * Whether a file of this name is already saved in External/Pictures/Status Saver.
     */
    public static boolean isFileExistInSavedDire(String name) {
        return new File(Environment.getExternalStorageDirectory(), "/Pictures/Status Saver/" + name).exists();
    }
}
