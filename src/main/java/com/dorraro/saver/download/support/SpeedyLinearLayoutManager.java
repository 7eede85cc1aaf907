/*
 * A LinearLayoutManager that passes its context, orientation and reverse flag to the parent and
 * adds nothing.
 */
package com.dorraro.saver.download.support;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
