/*
 * Runs the status viewer activity under Robolectric, opening it with the same extras the list
 * sends: the status list under Array, the start position and the type. Pages are found by matching
 * each FragmentDetail's gsWallpapers argument to a file name, and taps are followed by idling the
 * main looper so paging and posted work finish before checks. The tests cover tap areas, image and
 * video pages and their playback across paging and the activity lifecycle, downloading the current
 * page, sending to WhatsApp or any app, and the three ways to close.
 */
package com.dorraro.saver.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dorraro.saver.download.fragment.FragmentDetail;
import com.dorraro.saver.download.model.ModelStatus;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** Opens the viewer with the extras that the list sends. */
    static ActivityController<SingelStatusActvitiy> open(String type, int position, String... names) throws Exception {
        // Each file is written by StatusListTest.status, so all share one modification time, and
        // each status carries isdownload 0.
        ArrayList<ModelStatus> statuses = new ArrayList<>();
        for (String name : names) {
            statuses.add(new ModelStatus(StatusListTest.status(name, 1_000_000L).getAbsolutePath(), name, "0"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingelStatusActvitiy.class)
                .putExtra("Array", statuses).putExtra("position", position).putExtra("type", type);
        // setup() runs the activity to resumed; the idle that follows lets the pager build its
        // pages.
        ActivityController<SingelStatusActvitiy> controller = Robolectric.buildActivity(SingelStatusActvitiy.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of the status with this name. */
    static View page(SingelStatusActvitiy viewer, String name) {
        // Searches the attached fragments because the pager creates and drops pages itself;
        // returns null when no page of that name is attached, and callers then throw
        // NullPointerException on findViewById.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentDetail && ((ModelStatus) fragment.getArguments()
                    .getSerializable("gsWallpapers")).getImagename().equals(name)) {
                return fragment.getView();
            }
        }
        return null;
    }

    static ShadowVideoView video(SingelStatusActvitiy viewer, String name) {
        // Robolectric's shadow records the video URI, listeners and play states that the app set
        // on the platform VideoView.
        return shadowOf((VideoView) page(viewer, name).findViewById(R.id.video_view));
    }

    static void tap(SingelStatusActvitiy viewer, String name, int id) {
        page(viewer, name).findViewById(id).performClick();
        idle();
    }

    static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/Status Saver/" + name);
    }

    @Test
    public void tapAreasPageThroughTheStatuses() throws Exception {
        SingelStatusActvitiy viewer = open("notdownload", 1, "a.jpg", "b.jpg", "c.jpg").get();
        ViewPager pager = viewer.findViewById(R.id.container);
        assertEquals(1, pager.getCurrentItem());
        // Position 1 is centred and unrotated; a.jpg sits one page to the left and is rotated by
        // the pager's transformer.
        assertEquals(0f, page(viewer, "b.jpg").getRotation(), 0f);
        assertNotEquals(0f, page(viewer, "a.jpg").getRotation(), 0f);
        // Right moves 1 to 2; on the last page it stays at 2, then left twice goes 2 to 1 to 0,
        // and left on the first page stays at 0.
        tap(viewer, "b.jpg", R.id.clickRight);
        assertEquals(2, pager.getCurrentItem());
        tap(viewer, "c.jpg", R.id.clickRight);
        assertEquals(2, pager.getCurrentItem());
        tap(viewer, "c.jpg", R.id.clickLeft);
        tap(viewer, "b.jpg", R.id.clickLeft);
        assertEquals(0, pager.getCurrentItem());
        tap(viewer, "a.jpg", R.id.clickLeft);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void imagePageShowsThePicture() throws Exception {
        SingelStatusActvitiy viewer = open("notdownload", 0, "a.jpg").get();
        StatusListTest.assertPictureLoads((ImageView) page(viewer, "a.jpg").findViewById(R.id.imageView));
        // An image status hides the video view entirely.
        assertEquals(View.GONE, page(viewer, "a.jpg").findViewById(R.id.video_view).getVisibility());
    }

    @Test
    public void videoPagesPlayWhenShownAndStopWhenLeft() throws Exception {
        ActivityController<SingelStatusActvitiy> controller = open("notdownload", 0, "a.mp4", "b.mp4");
        SingelStatusActvitiy viewer = controller.get();
        ShadowVideoView first = video(viewer, "a.mp4");
        assertEquals(Uri.fromFile(StatusListTest.statusFile("a.mp4")).toString(), first.getVideoURIString());
        // Playback must not begin before the video is prepared.
        assertNotEquals(ShadowVideoView.START, first.getCurrentVideoState());
        // The prepared listener wraps the app's own and ignores the MediaPlayer argument, so
        // passing null is enough to fire it.
        first.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, first.getCurrentVideoState());

        tap(viewer, "a.mp4", R.id.clickRight);
        // Leaving the page pauses the video and then stops it, as the previous state shows.
        assertEquals(ShadowVideoView.STOP, first.getCurrentVideoState());
        assertEquals(ShadowVideoView.PAUSE, first.getPrevVideoState());
        ShadowVideoView second = video(viewer, "b.mp4");
        second.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, second.getCurrentVideoState());

        // Pausing the activity pauses the visible video, and resuming starts it again.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, second.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, second.getCurrentVideoState());

        // When playback ends the page shows the still image again and hides the video while
        // keeping its space.
        second.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, page(viewer, "b.mp4").findViewById(R.id.imageView).getVisibility());
        assertEquals(View.INVISIBLE, page(viewer, "b.mp4").findViewById(R.id.video_view).getVisibility());

        // Tearing the activity down stops the last video.
        controller.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, second.getCurrentVideoState());
    }

    @Test
    public void downloadSavesTheCurrentStatusOnce() throws Exception {
        // Only Pictures is made beforehand; the save folder must be created by the download.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdir(); // as on a device
        SingelStatusActvitiy viewer = open("notdownload", 0, "a.jpg", "b.jpg").get();
        // For type notdownload the download button shows and the general share button does not.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.LLdownload).getVisibility());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.LLgeneralshare).getVisibility());
        tap(viewer, "a.jpg", R.id.clickRight);
        // The button acts on the current page: after paging to b.jpg only b.jpg is saved.
        viewer.findViewById(R.id.LLdownload).performClick();
        assertEquals("Status download successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(saved("b.jpg").exists());
        assertFalse(saved("a.jpg").exists());
        StatusListTest.assertSaveFolderWritable();

        // Overwriting the copy lets the next tap prove an existing file is left as it is.
        FileUtils.writeStringToFile(saved("b.jpg"), "kept", "UTF-8");
        viewer.findViewById(R.id.LLdownload).performClick();
        assertEquals("Status already downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", FileUtils.readFileToString(saved("b.jpg"), "UTF-8"));

        // Deleting a.jpg's source before going back to it makes its download fail.
        StatusListTest.statusFile("a.jpg").delete();
        tap(viewer, "b.jpg", R.id.clickLeft);
        viewer.findViewById(R.id.LLdownload).performClick();
        assertEquals("Status download failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatsappGetsTheCurrentStatusOrIsReportedMissing() throws Exception {
        SingelStatusActvitiy viewer = open("notdownload", 1, "a.jpg", "b.mp4").get();
        viewer.findViewById(R.id.LLwhatsapp).performClick();
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Position 1 is b.mp4, so the send targets the WhatsApp package with that file's URI as
        // the stream.
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Uri.fromFile(StatusListTest.statusFile("b.mp4")), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // installed app handles, which the viewer reports as WhatsApp missing.
        shadowOf(viewer.getApplication()).checkActivities(true);
        viewer.findViewById(R.id.LLwhatsapp).performClick();
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentStatusForOtherTypes() throws Exception {
        SingelStatusActvitiy viewer = open("downloaded", 0, "a.jpg").get();
        // Type downloaded swaps the buttons: download hides and general share shows.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.LLdownload).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.LLgeneralshare).getVisibility());
        viewer.findViewById(R.id.LLgeneralshare).performClick();
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The general share uses the wildcard type so any app may take the file.
        assertEquals("*/*", sent.getType());
        assertEquals(Uri.fromFile(StatusListTest.statusFile("a.jpg")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backImageToolbarAndBackKeyCloseTheViewer() throws Exception {
        SingelStatusActvitiy viewer = open("notdownload", 0, "a.jpg").get();
        // Each way of closing needs a fresh viewer, since the previous one is already finishing.
        viewer.findViewById(R.id.imgback).performClick();
        assertTrue(viewer.isFinishing());

        viewer = open("notdownload", 0, "a.jpg").get();
        Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is an ImageButton child, so clicking every ImageButton
        // presses it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(viewer.isFinishing());

        viewer = open("notdownload", 0, "a.jpg").get();
        // A back key down event alone is enough to close the viewer.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }
}
