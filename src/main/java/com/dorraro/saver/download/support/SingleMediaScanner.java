package com.dorraro.saver.download.support;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Tells Android's media scanner about one saved file, so that galleries list it.
 */
public class SingleMediaScanner {

    public SingleMediaScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
