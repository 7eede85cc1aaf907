/*
 * Displays one status item inside the activity's pager, either as a still image or as a video
 * played in the ExoMedia VideoView. newInstance stores the item in the arguments, and onCreateView
 * and init read it back and set up the views. The activity then drives playback by calling
 * fragmentBecameVisible and fragmentBecameHide as pages change. onPause and onResume share the
 * pauseWhilePlaying flag, so a video interrupted by the lifecycle resumes afterwards. Left and
 * right tap areas forward to the activity's page-step methods.
 */
package com.dorraro.saver.download.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.dorraro.saver.download.R;
import com.dorraro.saver.download.SingelStatusActvitiy;
import com.dorraro.saver.download.model.ModelStatus;
import com.dorraro.saver.download.support.BaseFragment;
import com.dorraro.saver.download.support.FragmentInterfaceDetails;

import java.io.File;
import java.net.URLConnection;

public class FragmentDetail extends BaseFragment implements FragmentInterfaceDetails {


    /**
     * Set only when onPause pauses a playing video, and cleared when onResume restarts it.
     */
    private boolean pauseWhilePlaying = false;
    ImageView imageView;
    VideoView video_view;
    ModelStatus status;
    private View clickLeft;
    private View clickRight;

    /**
     * The item travels under the "gsWallpapers" key, which init reads back, so the system can
     * recreate the fragment from its arguments.
     */
    public static FragmentDetail newInstance(ModelStatus status) {
        FragmentDetail fragment = new FragmentDetail();
        Bundle args = new Bundle();
        args.putSerializable("gsWallpapers", status);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Images are skipped. A playing video is paused and reset; one that is not playing is left as
     * it is.
     */
    @Override
    public void fragmentBecameHide() {
        if (!isImageFile(status.getImage())) {
            if (video_view != null && video_view.isPlaying()) {
                video_view.pause();
                video_view.reset();
            }

        }
    }

    @Override
    public void fragmentBecameVisible() {

        if (!isImageFile(status.getImage())) {

            video_view.setVideoURI(Uri.fromFile(new File(status.getImage())));
            video_view.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared() {
                    video_view.start();
                }
            });
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);

        init(view);

        // Both tap areas cast the host to SingelStatusActvitiy, so this fragment must be hosted by
        // that activity.
        clickRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SingelStatusActvitiy) getActivity()).changeNextTabIfAvailable();
            }
        });


        clickLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SingelStatusActvitiy) getActivity()).changePreviousTabIfAvailable();
            }
        });


        return view;
    }

    void init(View view) {
        imageView = view.findViewById(R.id.imageView);
        video_view = (VideoView) view.findViewById(R.id.video_view);
        status = (ModelStatus) getArguments().getSerializable("gsWallpapers");
        clickLeft = view.findViewById(R.id.clickLeft);
        clickRight = view.findViewById(R.id.clickRight);
        try {
            // A load is attempted for every item, videos included, with disk caching turned off.
            // Any exception from Glide is ignored.
            Glide.with(getActivity()).load(status.getImage()).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        } catch (Exception ignored) {
        }
        if (isImageFile(status.getImage())) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
            video_view.setVisibility(View.VISIBLE);
            // Resets the player, then sizes the video to fit inside the view while keeping its
            // aspect ratio.
            video_view.reset();
            video_view.setMeasureBasedOnAspectRatioEnabled(true);
            video_view.setScaleType(ScaleType.FIT_CENTER);


            video_view.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion() {

                }
            });

            video_view.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(Exception e) {
                    e.printStackTrace();
                    return false;
                }
            });
        }


        // This listener is set after the branch above. It replaces the empty one for videos and
        // also applies to images: when a video ends, the image view is shown and the video view is
        // hidden.
        video_view.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                imageView.setVisibility(View.VISIBLE);
                video_view.setVisibility(View.INVISIBLE);

            }
        });


    }


    /**
     * Uses the same extension-based test as the activity, so a name with no known type counts as a
     * video.
     */
    public static boolean isImageFile(String path) {

        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (video_view != null) {
            video_view.release();
        }
    }

    @Override
    public void onPause() {
        // Only a visible, playing video is paused, and the flag records it so that onResume
        // restarts just that case.
        if (video_view.getVisibility() == View.VISIBLE && video_view.isPlaying()) {
            video_view.pause();
            pauseWhilePlaying = true;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (video_view.getVisibility() == View.VISIBLE && pauseWhilePlaying) {
            video_view.start();
            pauseWhilePlaying = false;
        }
        super.onResume();
    }

}
