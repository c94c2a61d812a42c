/*
 * Starts and runs a video player. launch merges the caller's headers with a Referer and packs them
 * into the intent. onCreate reads them back and hands the URL and headers to a VideoView with
 * standard media controls. Playback starts as soon as the view is set up.
 */
package com.valretro.common.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valretro.common.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import app.util.StringUtils;

/**
 * Plays a video URL with the request headers it was found with; the page it came from is sent as
 * the Referer when the headers carry none.
 */
public class VideoPlayerActivity extends BaseActivity {

    public static void launch(Context context, String url, Map<String, String> headers, String pageUrl) {
        // The caller's map is copied, so adding the Referer never changes it; a HashMap is used
        // because the intent extra must be Serializable.
        HashMap<String, String> allHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);
        // An existing Referer wins: headers holding Referer a with page URL b keep a; an empty or
        // null page URL adds nothing.
        if (!StringUtils.isEmpty(pageUrl) && !allHeaders.containsKey("Referer")) {
            allHeaders.put("Referer", pageUrl);
        }
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("headers", allHeaders);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that isn't an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Comes back as the map launch put in, or null if the activity was started without that
        // extra.
        Map<String, String> headers = (Map<String, String>) getIntent().getSerializableExtra("headers");
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")), headers);
        videoView.start();
    }
}
