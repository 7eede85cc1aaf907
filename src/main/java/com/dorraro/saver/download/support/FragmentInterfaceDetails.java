package com.dorraro.saver.download.support;

/**
 * A viewer page is told when it becomes the visible page and when it is hidden again.
 */
public interface FragmentInterfaceDetails {

    void fragmentBecameVisible();

    void fragmentBecameHide();
}
