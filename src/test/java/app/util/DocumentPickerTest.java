package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.activity.FrameTestApplication;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class DocumentPickerTest {

    @Test
    public void pickedUriReachesTheCallbackAndCancelDoesNot() {
        BaseActivity activity = Robolectric.buildActivity(ProxyHostActivity.class,
                ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), DialogHelperTest.Screen.class)).setup().get();
        List<Uri> picked = new ArrayList<>();
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.mp4");

        DocumentPicker.createDocument(activity, "video/mp4", "a.mp4", picked::add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("a.mp4", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(picked.isEmpty());

        DocumentPicker.createDocument(activity, "video/mp4", "a.mp4", picked::add);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(List.of(uri), picked);
    }
}
