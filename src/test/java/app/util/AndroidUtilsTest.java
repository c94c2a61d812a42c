/*
 * Checks that verifyAccess answers through its callback in three cases: a non-null answer at once
 * when the device has no secure lock, a non-null answer when the credential screen is cancelled,
 * and null when that screen returns OK. A null answer therefore means access was granted, and each
 * call gives exactly one answer.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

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
public class AndroidUtilsTest {

    @Test
    public void verifyAccessNeedsTheDeviceCredential() {
        // DialogHelperTest.Screen serves only as the host; verifyAccess starts the credential
        // screen for a result from this activity.
        BaseActivity activity = Robolectric.buildActivity(ProxyHostActivity.class,
                ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), DialogHelperTest.Screen.class)).setup().get();
        List<String> answers = new ArrayList<>();

        // no screen lock: refused at once
        AndroidUtils.verifyAccess(activity, answers::add);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0) != null);
        // With no lock set, no activity may be started at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Once the keyguard is marked secure, verifyAccess must launch a screen for a result
        // instead of refusing.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        AndroidUtils.verifyAccess(activity, answers::add);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with null data must still produce an answer, the second one in the
        // list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answers.get(1) != null);

        AndroidUtils.verifyAccess(activity, answers::add);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(3, answers.size());
        // RESULT_OK delivers null as the third answer, which is how success is told apart from a
        // refusal.
        assertNull(answers.get(2));
    }
}
