/*
 * VideoView that plays a URL with a new MediaController attached on each play call.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

public final class VideoPlaybackView extends VideoView {

    public VideoPlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlaybackView(Context context) {
        super(context);
    }

    public void play(Context context, String url, boolean autoPlay, int startPosition) {

        MediaController mc = new MediaController(context);
        setMediaController(mc);
        mc.setAnchorView(this);

        setVideoURI(Uri.parse(url));
        // The seek is requested before playback, so the video starts at startPosition, in
        // milliseconds as VideoView takes it.
        seekTo(startPosition);
        // Places the video surface above the window's other content.
        setZOrderOnTop(true);
        if (autoPlay) {
            start();
        }
    }
}
