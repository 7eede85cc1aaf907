/*
 * Runs the status list screen under Robolectric on mounted fake external storage, writing small
 * JPEG files into WhatsApp/Media/.Statuses with chosen modification times before launching
 * MainActivity. Helpers grant or answer the storage permission, find the RecyclerView rows and
 * their labels, and wait for Glide pictures. Each test builds its own files, then checks ordering,
 * permission handling, the empty placeholder, pull to refresh, saving into Pictures/Status Saver
 * and the Intent that opens the viewer. Files and permissions must be in place before start(),
 * because the list is read as the screen comes up.
 */
package com.dorraro.saver.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorraro.saver.download.model.ModelStatus;

import org.apache.commons.io.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StatusListTest {

    static File statusFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses/" + name);
    }

    /**
     * Writes an 8 by 8 black JPEG so picture loaders can decode it, and stamps its modification
     * time; the list orders rows by that time, so 2_000_000 ranks above 1_000_000.
     */
    static File status(String name, long modified) throws IOException {
        File file = statusFile(name);
        // Creates the .Statuses folder on first use; when it already exists mkdirs just returns
        // false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Runs before every test; a test that needs another state, such as
     * storageNotMountedIsReported, overrides it afterwards.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Grants both storage permissions up front so the screen loads the list at once instead of
     * asking.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static MainActivity start() {
        // setup() drives create, start and resume; idling the main looper then runs work the
        // screen posted, such as filling the list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Answers the permission dialog that the screen shows last. */
    static void answer(MainActivity activity, int result) {
        // Uses the latest request, so it answers whichever permission the screen asked for last.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Grants only on success, so the app's later permission checks agree with the answer
            // passed on below.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Passes the request's own code back so the screen recognises which request is answered;
        // one result value is sent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.latest_recycler_view);
    }

    /**
     * getChildAt counts laid-out rows, so row 0 is the top row, which here is the newest status.
     */
    static String label(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txttitle)).getText().toString();
    }

    /** Glide loads on its own threads and hands the picture to the main looper. */
    static void assertPictureLoads(ImageView view) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, so a picture has about two seconds to arrive
        // before the assertion fails.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }

    /** The save folder stays open to writes (its owner may write, whoever runs the tests). */
    static void assertSaveFolderWritable() throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Status Saver");
        // Files.getPosixFilePermissions needs a POSIX file system; the check looks only at the
        // owner write bit.
        assertTrue(Files.getPosixFilePermissions(folder.toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void launcherShowsStatusesNewestFirst() throws Exception {
        status("old.jpg", 1_000_000L);
        status("new.mp4", 2_000_000L);
        grantStorage();
        RecyclerView list = list(start());
        // new.mp4 is newer (2_000_000 against 1_000_000), so the video row comes first.
        assertEquals(2, list.getChildCount());
        assertEquals("Video", label(list, 0));
        assertEquals("Photo", label(list, 1));
    }

    @Test
    public void storagePermissionAllowedLoadsTheList() throws Exception {
        status("a.jpg", 1_000_000L);
        MainActivity activity = start();
        // Nothing was granted, so the first request is for WRITE_EXTERNAL_STORAGE and the list
        // stays empty until it is answered.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, list(activity).getChildCount());
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // Idling lets the list load that the granted answer started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getChildCount());
    }

    @Test
    public void readPermissionIsAskedOnceWriteIsHeld() throws Exception {
        status("a.jpg", 1_000_000L);
        // Only write is held, so the request the screen makes must be for read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getChildCount());
    }

    @Test
    public void storagePermissionDeniedClosesTheScreen() {
        MainActivity activity = start();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Permisssion Denied", ShadowToast.getTextOfLatestToast());
        // A denial leaves the app without storage, so the screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowShowsItsThumbnail() throws Exception {
        status("a.jpg", 1_000_000L);
        grantStorage();
        assertPictureLoads(list(start()).getChildAt(0).findViewById(R.id.imgstatus));
    }

    @Test
    public void emptyFolderShowsPlaceholderAndStopsRefresh() {
        grantStorage();
        MainActivity activity = start();
        // No status files were written, so the placeholder shows and pull to refresh is switched
        // off.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relnoimages).getVisibility());
        assertFalse(activity.findViewById(R.id.swipe_refresh_layout).isEnabled());
    }

    @Test
    public void storageNotMountedIsReported() {
        // Overrides the mounted state set in mountStorage, so the screen reports that no card is
        // present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        grantStorage();
        start();
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshRescansTheFolder() throws Exception {
        status("a.jpg", 1_000_000L);
        grantStorage();
        MainActivity activity = start();
        // Added after launch, so it only appears if the refresh reads the folder again.
        status("b.mp4", 2_000_000L);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Refreshing is switched on first so that the final check proves the refresh turned it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(activity).getChildCount());
        // b.mp4 is newer than a.jpg, so the new video lands in row 0.
        assertEquals("Video", label(list(activity), 0));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void downloadSavesTheStatusOnce() throws Exception {
        File source = status("a.jpg", 2_000_000L);
        File gone = status("gone.jpg", 1_000_000L);
        // Only Pictures exists beforehand; the Status Saver folder beneath it must be made by the
        // download itself.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdir(); // as on a device
        grantStorage();
        RecyclerView list = list(start());
        // a.jpg is newer than gone.jpg, so row 0 is a.jpg.
        View download = list.getChildAt(0).findViewById(R.id.imgbuttondownload);
        download.performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Status Saver/a.jpg");
        assertEquals("Status download successfully", ShadowToast.getTextOfLatestToast());
        assertSaveFolderWritable();
        // The copy must match the source byte for byte, and the media scanner must be told of
        // exactly that one path.
        assertArrayEquals(FileUtils.readFileToByteArray(source), FileUtils.readFileToByteArray(saved));
        assertEquals(Collections.singleton(saved.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        // Changing the saved file lets the next checks prove a second tap leaves an existing copy
        // alone.
        FileUtils.writeStringToFile(saved, "kept", "UTF-8");
        download.performClick();
        assertEquals("Status already downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", FileUtils.readFileToString(saved, "UTF-8"));

        // gone.jpg is still listed in row 1 but its source is removed, so copying it fails.
        gone.delete();
        list.getChildAt(1).findViewById(R.id.imgbuttondownload).performClick();
        assertEquals("Status download failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheViewerOnThatStatus() throws Exception {
        status("a.jpg", 1_000_000L);
        status("b.mp4", 2_000_000L);
        grantStorage();
        MainActivity activity = start();
        // Row 1 is a.jpg, the older file, so the viewer opens at position 1.
        list(activity).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingelStatusActvitiy.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));
        // The list sends the whole status list in the same order as its rows, with the type
        // notdownload.
        assertEquals("notdownload", intent.getStringExtra("type"));
        ArrayList<ModelStatus> statuses = (ArrayList<ModelStatus>) intent.getSerializableExtra("Array");
        assertEquals("a.jpg", statuses.get(1).getImagename());
        assertEquals(2, statuses.size());
    }
}
