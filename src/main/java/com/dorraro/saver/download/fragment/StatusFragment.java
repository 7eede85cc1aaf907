/*
 * Lists the files in the WhatsApp/Media/.Statuses folder of external storage, newest first, in a
 * RecyclerView, and lets the user copy one into Pictures/Status Saver or open it in
 * SingelStatusActvitiy. onCreateView calls initialize, which requests write and then read storage
 * permission; init runs once both are held, either at once or from the permission callbacks. init
 * fills the shared statuses list, looks up the RecyclerView and attaches an ImageAdapter. A swipe
 * refresh calls searchDocument, which refills the same list and builds a new adapter, using the
 * RecyclerView that init stored.
 */
package com.dorraro.saver.download.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.dorraro.saver.download.R;
import com.dorraro.saver.download.SingelStatusActvitiy;
import com.dorraro.saver.download.model.ModelStatus;
import com.dorraro.saver.download.support.SingleMediaScanner;
import com.dorraro.saver.download.support.SpeedyLinearLayoutManager;
import com.dorraro.saver.download.support.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class StatusFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key under which newInstance stores the section number in the fragment's argument bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Request codes for the two storage permission prompts; onRequestPermissionsResult and
     * onActivityResult both call init when one of them succeeds.
     */
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    protected static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102;
    private static final int REQUEST_CODE = 99;
    private static final String ARG_SECTION_TYPE = "section_type";
    View rootView;
    RelativeLayout relnoimages;
    RecyclerView latest_recycler_view;

    /**
     * Status directory, set by init and searchDocument; when storage is not mounted it keeps
     * whatever value it had before.
     */
    File file;
    /**
     * Filled in step with statuses, so index i here, in FileNameStrings and in listFile all
     * describe the same file.
     */
    private String[] FilePathStrings;
    private String[] FileNameStrings;
    /**
     * Created once in initialize and handed to every adapter; searchDocument clears and refills
     * this same instance.
     */
    ArrayList<ModelStatus> statuses;
    private File[] listFile;
    private SwipeRefreshLayout swipeRefreshLayout;
    public StatusFragment() {
    }

    /**
     * Returns a fragment whose arguments hold the section number as a string.
     */
    public static StatusFragment newInstance(String sectionNumber) {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_status, container, false);

        initialize(rootView);


        return rootView;
    }

    /**
     * Write permission is checked first; if it is missing only write is requested, and on grant
     * onRequestPermissionsResult calls init without checking read again.
     */
    void initialize(View rootView)
    {
        relnoimages = (RelativeLayout) rootView.findViewById(R.id.relnoimages);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the indicator is switched off after the view is attached and laid out.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Must exist before init runs, since init appends to it.
        statuses = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(getActivity(),  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE_ACCESS_PERMISSION);
        }else {

            if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_READ_ACCESS_PERMISSION);
            }else {
                init(rootView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Judges by file extension alone, not content: "a.jpg" gives "image/jpeg" and returns true,
     * while a name with no known extension gives null and returns false.
     */
    public static boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }

    /**
     * The adapter holds the list it is given, not a copy, so clearing or refilling
     * statuses changes what it shows.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder> {

        /**
         * Context used for Glide loads and Toasts.
         */
        private Context activity;
        private ArrayList<ModelStatus> statuses;
        List<String> imagesUri;
        String filename;
        String path;
        Image image;
        EditText input;
        private Target loadtarget;



        public  ImageAdapter(Context context,ArrayList<ModelStatus> statuses)
        {
            this.activity = context;
            this.statuses = statuses;
            imagesUri = new ArrayList<String>();
        }

        @Override
        public ImageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.status_item, parent, false);

            return new ImageAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ImageAdapter.MyViewHolder holder, final int position) {
            final ModelStatus modelStatus = statuses.get(position);
            Glide.with(activity).load(statuses.get(position).getImage()).centerCrop().into(holder.imgstatus);
            // Anything not recognised as an image, including files with no known extension, is
            // labelled "Video".
            if (isImageFile(modelStatus.getImage())) {
                holder.txttitle.setText("Photo");
            } else {
                holder.txttitle.setText("Video");
            }
            holder.imgbuttondownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target is Pictures/Status Saver under the external storage root; mkdir's
                    // result is ignored, so any failure shows up only as an IOException from the
                    // copy below.
                    File sdCard = Environment.getExternalStorageDirectory();
                    final File dir = new File(sdCard.getAbsoluteFile(), "/Pictures/Status Saver/");
                    dir.mkdir();
                    dir.setReadable(true);
                    dir.setWritable(true);
                    // Only the file name is passed, so a saved file with the same name counts as
                    // already downloaded whatever its content.
                    if(Utility.isFileExistInSavedDire(modelStatus.getImagename()))
                    {
                        Toast.makeText(activity,"Status already downloaded.",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // "1" marks the item as downloaded. It is set before the copy is
                        // attempted, and set back to "0" when the copy fails.
                        modelStatus.setIsdownload("1");
                        final File source = new File(modelStatus.getImage());
                        File destination = new File(sdCard.getAbsoluteFile(), "/Pictures/Status Saver/" + modelStatus.getImagename());
                        try {
                            // Copies the file into the target folder; on IOException the catch
                            // undoes the flag and reports failure.
                            FileUtils.copyFile(source,destination);
                            Toast.makeText(activity,"Status download successfully",Toast.LENGTH_SHORT).show();
                            // The scanner is constructed only after a successful copy and is given
                            // the new file.
                            SingleMediaScanner mSingleMediaScanner = new SingleMediaScanner(getActivity(),
                                    destination);
                        } catch (IOException e) {
                            e.printStackTrace();
                            modelStatus.setIsdownload("0");
                            Toast.makeText(activity,"Status download failed.",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });


            // Tapping the row opens the detail screen with the whole list, the tapped position and
            // that item.
            holder.LLmain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SingelStatusActvitiy.class);
                    i.putExtra("Array", statuses);
                    i.putExtra("position", position);
                    i.putExtra("array2", statuses.get(position));
                    // The "isimage" extra carries the result of isVideoFile, so true here means
                    // the item is a video.
                    i.putExtra("isimage", isVideoFile(statuses.get(position).getImage()));
                    // "notdownload" tells the detail screen the items come from the status folder,
                    // not from saved files.
                    i.putExtra("type", "notdownload");
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count follows any clear or refill of statuses.
            return statuses.size();
        }

        /**
         * Holds the row's title, thumbnail, download button and clickable container, found once
         * per inflated row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {


            TextView txttitle;
            ImageView imgstatus,imgbuttondownload;
            RelativeLayout LLmain;


            public MyViewHolder(View view) {
                super(view);

                txttitle = (TextView) view.findViewById(R.id.txttitle);
                imgstatus = (ImageView) view.findViewById(R.id.imgstatus);
                imgbuttondownload=(ImageView) view.findViewById(R.id.imgbuttondownload);
                LLmain = (RelativeLayout) view.findViewById(R.id.LLmain);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The rescan runs on the main thread and finishes before the indicator is turned off.
        searchDocument();
        swipeRefreshLayout.setRefreshing(false);

    }

    private void searchDocument() {
        // Cleared first so the list holds only what the folder contains now, with every downloaded
        // flag reset.
        statuses.clear();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), "Error! No SDCARD Found!", Toast.LENGTH_LONG)
                    .show();
        } else {
            file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "WhatsApp" + File.separator + "Media"+ File.separator + ".Statuses");
            // mkdirs creates the folder when absent, so the isDirectory check passes and an empty
            // folder gives an empty list and the placeholder.
            file.mkdirs();


        }

        if (file != null && file.isDirectory()) {
            listFile = file.listFiles();

            // Newest first: a file with lastModified 2000 comes before one with 1000.
            Arrays.sort(listFile, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            FilePathStrings= new String[listFile.length];
            FileNameStrings= new String[listFile.length];

            for (int i = 0; i < listFile.length; i++) {

                FilePathStrings[i]= listFile[i].getAbsolutePath();
                FileNameStrings[i]= listFile[i].getName();

                // Each entry starts with "0", the not-downloaded marker.
                ModelStatus status = new ModelStatus(listFile[i].getAbsolutePath(), listFile[i].getName(), "0");
                statuses.add(status);
            }



        }
        // With no files the placeholder shows and swipe-to-refresh is disabled; in the shown code
        // only init or searchDocument enable it again.
        if (statuses.isEmpty()) {
            relnoimages.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            relnoimages.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(true);
        }

        // Relies on latest_recycler_view having been set by init; this replaces the
        // SpeedyLinearLayoutManager with a plain LinearLayoutManager and attaches a new adapter on
        // every refresh.
        latest_recycler_view.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        latest_recycler_view.setLayoutManager(mLayoutManager);
        imageAdapter = new ImageAdapter(getActivity(), statuses);
        latest_recycler_view.setAdapter(imageAdapter);

    }

    private LinearLayoutManager mLayoutManager;
    ImageAdapter imageAdapter;

    /**
     * Called only once the storage permissions are held; assumes statuses, relnoimages and
     * swipeRefreshLayout were already set by initialize.
     */
    void init(View rootview) {


        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), "Error! No SDCARD Found!", Toast.LENGTH_LONG)
                    .show();
        } else {
            file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + ".Statuses");


            file.mkdirs();
        }

        if (file != null && file.isDirectory()) {
            listFile = file.listFiles();

            // A sort failure is ignored, leaving the order returned by listFiles.
            try {
                Arrays.sort(listFile, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            } catch (Exception e) {

            }

            FilePathStrings = new String[listFile.length];
            FileNameStrings = new String[listFile.length];
            for (int i = 0; i < listFile.length; i++) {
                FilePathStrings[i] = listFile[i].getAbsolutePath();
                FileNameStrings[i] = listFile[i].getName();


                ModelStatus status = new ModelStatus(listFile[i].getAbsolutePath(), listFile[i].getName(), "0");
                statuses.add(status);
            }

        }
        if (statuses.isEmpty()) {
            relnoimages.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setEnabled(false);
        } else {
            relnoimages.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(true);
        }

        // The RecyclerView is looked up only here, after the list is built; searchDocument reuses
        // this reference.
        latest_recycler_view = (RecyclerView) rootview.findViewById(R.id.latest_recycler_view);
        latest_recycler_view.setHasFixedSize(false);
        // Vertical and not reversed, so the newest file sits at the top.
        latest_recycler_view.setLayoutManager(new SpeedyLinearLayoutManager(getActivity(), SpeedyLinearLayoutManager.VERTICAL, false));
        imageAdapter = new ImageAdapter(getActivity(), statuses);
        latest_recycler_view.setAdapter(imageAdapter);


    }

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;


    /**
     * A RESULT_OK delivered with either storage request code also starts init.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
                init(rootView);
            }

            if (requestCode == REQUEST_STORAGE_WRITE_ACCESS_PERMISSION) {
                init(rootView);
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For either storage code, a grant calls init; a denial, or an empty result array from a
        // cancelled prompt, shows a Toast and finishes the host activity.
        switch (requestCode) {


            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init(rootView);
                } else {
                    Toast.makeText(getActivity(), "Permisssion Denied", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
                break;


            case REQUEST_STORAGE_WRITE_ACCESS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init(rootView);
                } else {
                    Toast.makeText(getActivity(), "Permisssion Denied", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
                break;


            default:
                // Any other request code goes to the default Fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
