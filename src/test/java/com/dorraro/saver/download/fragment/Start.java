/*
 * Launches the app under Robolectric on a copy of a real folder of status files, answers its
 * permission request with a grant, and prints what the list shows. The folder comes from the
 * statuses system property and is copied into WhatsApp/Media/.Statuses on mounted fake storage
 * before MainActivity starts. After the grant it reads StatusFragment's fields directly: the
 * placeholder text when the placeholder is visible, then a label and file name for each item.
 */
package com.dorraro.saver.download.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorraro.saver.download.MainActivity;
import com.dorraro.saver.download.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Not a test: starts the app in its host (Robolectric) from its launcher activity, on the status
 * files of the folder given as -Dstatuses, and prints what the list shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        // Copying with preserved dates keeps the files' modification times, which set the list's
        // order; without -Dstatuses, new File(null) throws NullPointerException.
        FileUtils.copyDirectory(new File(System.getProperty("statuses")), statuses, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user allows the storage permission that the app asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        StatusFragment list = (StatusFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (list.relnoimages.getVisibility() == View.VISIBLE) {
            // Reads the placeholder's first child as a TextView, so that child must be one.
            System.out.println(((TextView) ((ViewGroup) list.relnoimages).getChildAt(0)).getText());
        }
        RecyclerView.Adapter adapter = list.latest_recycler_view.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a row for every item rather than reading laid-out children, so
            // items off screen are printed too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list.latest_recycler_view, 0);
            adapter.bindViewHolder(row, i);
            System.out.println(((TextView) row.itemView.findViewById(R.id.txttitle)).getText()
                    + "  " + list.statuses.get(i).getImagename());
        }
    }
}
