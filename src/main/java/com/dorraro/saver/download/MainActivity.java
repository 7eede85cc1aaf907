/*
 * Starts the app by placing a StatusFragment over the whole content area.
 */
package com.dorraro.saver.download;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorraro.saver.download.fragment.StatusFragment;

/**
 * The launcher activity: it shows the status list.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh starts only; on recreation the fragment manager restores the existing fragment, so
        // adding again would stack a second.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, StatusFragment.newInstance("1")).commit();
        }
    }
}
