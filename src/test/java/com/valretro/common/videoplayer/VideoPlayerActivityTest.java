/*
 * Checks that VideoPlayerActivity.launch packs a video URL, extra headers and the page URL into an
 * intent. The player started from that intent is expected to give its VideoView, the first child
 * of the content view, the URL and headers, with the page added as Referer.
 */
package com.valretro.common.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.valretro.common.activity.FrameTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheUrlWithItsHeadersAndThePageAsReferer() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "sid=1");
        VideoPlayerActivity.launch(from, "https://video.test/a.mp4", headers, "https://site.test/watch");
        // Robolectric records the launch intent instead of starting it, so the player is built
        // from that intent here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        ViewGroup content = player.findViewById(android.R.id.content);
        VideoView video = (VideoView) content.getChildAt(0);
        // mUri and mHeaders are private VideoView fields, read by reflection since no getter
        // exposes them.
        assertEquals(Uri.parse("https://video.test/a.mp4"), ReflectionHelpers.getField(video, "mUri"));
        Map<String, String> sent = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals("sid=1", sent.get("Cookie"));
        // The page URL arrives as the Referer header, next to the caller's Cookie header.
        assertEquals("https://site.test/watch", sent.get("Referer"));
    }
}
