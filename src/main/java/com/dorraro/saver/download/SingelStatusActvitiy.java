/*
 * Shows the status items passed in through the launching intent as a full-screen, swipeable pager
 * and lets the user share or save the current one. onCreate reads the item list, the start
 * position and a mode string from the intent. It builds one fragment per item through the inner
 * pager adapter and wires the share, targeted share and download buttons. The public position
 * field is shared state: the page-change listener updates it, and every button handler reads
 * statuses.get(position), so actions follow the visible page. Hosted fragments call the two
 * tab-step methods from their tap areas.
 */
package com.dorraro.saver.download;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorraro.saver.download.fragment.FragmentDetail;
import com.dorraro.saver.download.model.ModelStatus;
import com.dorraro.saver.download.support.FragmentInterfaceDetails;
import com.dorraro.saver.download.support.RotateDownTransformer;
import com.dorraro.saver.download.support.SingleMediaScanner;
import com.dorraro.saver.download.support.Utility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class SingelStatusActvitiy extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    private ArrayList<ModelStatus> statuses;

    public int position;
    ImageView imgback;
    LinearLayout LLwhatsapp, LLgeneralshare, LLdownload;

    ModelStatus status;

    /**
     * Steps forward one page unless already on the last; with 5 items, on index 4 nothing happens.
     */
    public void changeNextTabIfAvailable() {
        if (mViewPager != null && mViewPager.getCurrentItem() < statuses.size() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Steps back one page unless already on index 0.
     */
    public void changePreviousTabIfAvailable() {
        if (mViewPager != null && mViewPager.getCurrentItem() >= 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The force-not-fullscreen flag is cleared first so that FLAG_FULLSCREEN can take effect
        // and hide the status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_singel_status_actvitiy);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        imgback = (ImageView) findViewById(R.id.imgback);

        LLwhatsapp = (LinearLayout) findViewById(R.id.LLwhatsapp);
        LLdownload = (LinearLayout) findViewById(R.id.LLdownload);
        LLgeneralshare = (LinearLayout) findViewById(R.id.LLgeneralshare);

        // The intent must carry a "type" string, or this line throws. "notdownload" shows the
        // download button and hides general share; any other value does the reverse. The targeted
        // share button stays visible in both modes.
        if (getIntent().getStringExtra("type").equals("notdownload")) {
            LLdownload.setVisibility(View.VISIBLE);
            LLgeneralshare.setVisibility(View.INVISIBLE);

        } else {
            LLdownload.setVisibility(View.INVISIBLE);
            LLgeneralshare.setVisibility(View.VISIBLE);
        }

        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        mViewPager = (ViewPager) findViewById(R.id.container);

        // The "Array" extra must be a serializable ArrayList of ModelStatus. Its items are copied
        // into this list before the adapter, whose count reads the list, is attached.
        statuses = new ArrayList<>();
        statuses.addAll((ArrayList<ModelStatus>) getIntent().getSerializableExtra("Array"));
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mSectionsPagerAdapter.notifyDataSetChanged();

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        // Without a "position" extra the field keeps its default of 0, so the pager opens on the
        // first item.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
            position = getIntent().getExtras().getInt("position");
        }
        mViewPager.setCurrentItem(position);

        status = statuses.get(position);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The transformer is built reflectively from its class, which needs a public no-argument
        // constructor. If that fails, the error is logged and the pager keeps its default page
        // animation.
        try {
            mViewPager.setPageTransformer(true,
                    new TransformerItem(RotateDownTransformer.class).transformerClass.newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The page-change listener is added further down, so it never fires for the opening page;
        // when that page is a video, playback is started here instead. Posting to the pager defers
        // the lookup until the pager has laid out and created the fragment for that position.
        if (!isImageFile(statuses.get(position).getImage())) {
            try {
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentInterfaceDetails fragment = (FragmentInterfaceDetails) mSectionsPagerAdapter.instantiateItem(mViewPager, position);
                        if (fragment != null) {
                            fragment.fragmentBecameVisible();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The parameter shadows the field, so the new index is written to the activity
                // field explicitly; the share and download handlers then act on the visible page.
                SingelStatusActvitiy.this.position = position;
                try {

                    // With a FragmentPagerAdapter, instantiateItem returns the fragment already
                    // attached for a position rather than building a new one. Selecting index 2 of
                    // 5 starts index 2 and hides 3 and 1, so only the visible page keeps playing.
                    // The bounds checks skip a missing neighbour at either end.
                    FragmentInterfaceDetails fragmentToShow = (FragmentInterfaceDetails) mSectionsPagerAdapter.instantiateItem(mViewPager, position);
                    if (fragmentToShow != null) {
                        fragmentToShow.fragmentBecameVisible();
                    }
                    if (mViewPager.getCurrentItem() < statuses.size() - 1) {
                        FragmentInterfaceDetails fragmentToHide = (FragmentInterfaceDetails) mSectionsPagerAdapter.instantiateItem(mViewPager, position + 1);
                        if (fragmentToHide != null) {
                            fragmentToHide.fragmentBecameHide();
                        }

                    }
                    if (mViewPager.getCurrentItem() > 0) {
                        FragmentInterfaceDetails fragmentToHide = (FragmentInterfaceDetails) mSectionsPagerAdapter.instantiateItem(mViewPager, position - 1);
                        if (fragmentToHide != null) {
                            fragmentToHide.fragmentBecameHide();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        LLgeneralshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    File sharefile = new File(statuses.get(position).getImage());
                    Uri uri = Uri.fromFile(sharefile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("*/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception e) {

                }
            }
        });


        LLwhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    File sharefile = new File(statuses.get(position).getImage());
                    Uri uri = Uri.fromFile(sharefile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    // Limiting the intent to one package makes startActivity throw
                    // ActivityNotFoundException when that package is absent, and that case becomes
                    // the toast below.
                    intent.setPackage("com.whatsapp");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(SingelStatusActvitiy.this, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }
        });

        LLdownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                File externalStorageDirectory = Environment.getExternalStorageDirectory();

                // mkdir creates only the last directory level and its result is not checked.
                // FileUtils.copyFile below also creates missing parent directories of the
                // destination.
                File dir = new File(externalStorageDirectory.getAbsoluteFile(), "/Pictures/Status Saver/");
                dir.mkdir();
                dir.setReadable(true);
                dir.setWritable(true);

                // Duplicates are detected by file name only, so an item with a name that is
                // already saved is not copied again.
                if (Utility.isFileExistInSavedDire(statuses.get(position).getImagename())) {
                    Toast.makeText(SingelStatusActvitiy.this, "Status already downloaded.", Toast.LENGTH_SHORT).show();
                } else {

                    File source = new File(statuses.get(position).getImage());
                    File destination = new File(externalStorageDirectory.getAbsoluteFile(), "/Pictures/Status Saver/" + statuses.get(position).getImagename());

                    try {
                        // An IOException is logged and reported with a toast.
                        FileUtils.copyFile(source, destination);
                        Toast.makeText(SingelStatusActvitiy.this, "Status download successfully", Toast.LENGTH_SHORT).show();
                        // After a successful copy, the new file is handed to SingleMediaScanner;
                        // the object is created only for the effect of its constructor.
                        new SingleMediaScanner(SingelStatusActvitiy.this, destination);

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(SingelStatusActvitiy.this, "Status download failed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed and reported as consumed; other keys get the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Classifies by the file name's extension only, not by its contents. "a.jpg" gives
     * "image/jpeg" and returns true. A name with an unknown extension gives null and returns
     * false, so callers treat it as video.
     */
    public static boolean isImageFile(String path) {

        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("image");
    }


    /**
     * Pairs a page-transformer class with its simple name, which toString returns.
     */
    private static final class TransformerItem {

        final Class<? extends ViewPager.PageTransformer> transformerClass;
        final String name;

        public TransformerItem(Class<? extends ViewPager.PageTransformer> transformerClass) {
            this.transformerClass = transformerClass;
            name = transformerClass.getSimpleName();
        }

        @Override
        public String toString() {
            return name;
        }
    }


    /**
     * Creates one FragmentDetail per status, lazily, the first time the pager needs that position.
     * getCount follows the statuses list, so the list must be filled before the adapter is
     * attached.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentDetail.newInstance(statuses.get(position));


        }

        @Override
        public int getCount() {
            return statuses.size();
        }

    }

}
