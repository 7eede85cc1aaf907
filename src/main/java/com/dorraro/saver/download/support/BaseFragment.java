/*
 * An empty subclass that adds nothing to the support Fragment.
 */
package com.dorraro.saver.download.support;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
