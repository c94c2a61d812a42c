/*
 * Checks that DocumentPicker turns the system document picker's results into callbacks. Opening a
 * document must report the picked URI with its display name and size, or a cancel. Creating a
 * document must pass the new URI on OK and nothing on cancel. Each request is answered through the
 * shadow activity by replaying the intent that was started for a result.
 */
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

import app.ui2.SettingsActivityTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class DocumentPickerTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own freshly set-up host
     * activity.
     */
    private final BaseActivity activity = Robolectric.buildActivity(ProxyHostActivity.class,
            ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), DialogHelperTest.Screen.class)).setup().get();

    @Test
    public void openDocumentHandsThePickedFileOrTheCancel() throws Exception {
        // Writes a 2048-byte file named list.m3u8 to the cache directory and registers a provider
        // under docs.test; the test expects the picker to report that name and size for the
        // content URI below.
        java.nio.file.Files.write(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "list.m3u8").toPath(), new byte[2048]);
        Robolectric.setupContentProvider(SettingsActivityTest.Files.class, "docs.test");
        Uri uri = Uri.parse("content://docs.test/list.m3u8");
        List<Object> answers = new ArrayList<>();
        DocumentPicker.PickCallback callback = new DocumentPicker.PickCallback() {
            @Override
            public void onCancel() {
                answers.add("cancel");
            }

            @Override
            public void onFile(Uri picked, String name, long size) {
                answers.add(picked);
                answers.add(name);
                answers.add(size);
            }
        };
        // Extensions are passed for the first request and null for the second; only the first
        // request's action is checked.
        DocumentPicker.openDocument(activity, new String[]{"m3u8"}, callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        DocumentPicker.openDocument(activity, null, callback);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // One list holds both requests' answers in order: the uri, name and size from the OK
        // result, then the cancel.
        assertEquals(List.of(uri, "list.m3u8", 2048L, "cancel"), answers);
    }

    @Test
    public void pickedUriReachesTheCallbackAndCancelDoesNot() {
        List<Uri> picked = new ArrayList<>();
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.mp4");

        DocumentPicker.createDocument(activity, "video/mp4", "a.mp4", picked::add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        // The suggested file name must travel in EXTRA_TITLE.
        assertEquals("a.mp4", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // createDocument's callback takes only a URI, so a cancel must leave the list empty.
        assertTrue(picked.isEmpty());

        DocumentPicker.createDocument(activity, "video/mp4", "a.mp4", picked::add);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // On OK the same URI that came back in the result data must reach the callback, once.
        assertEquals(List.of(uri), picked);
    }
}
