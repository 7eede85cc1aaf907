// Stand-in for ExoMedia 4.x (not served at the API this app calls): only the members the app
// calls, handing the playing on to the platform's android.widget.VideoView.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
