/*
 * Runs a ProxyActivity screen inside ProxyHostActivity under Robolectric.
 * ActivityProxy.createIntent builds the intent, the host creates the screen, and the screen then
 * sees the host's lifecycle, back presses, results and permission replies. Screen records its
 * lifecycle calls and stores itself in a static field, so tests can reach the instance the host
 * created. All tests but one run with FrameTestApplication, which marks the app launched. The
 * remaining test switches to DataTestApplication to show that an app not yet launched sends the
 * host to the launch screen instead.
 */
package com.valretro.common.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.activity.DataTestApplication;
import com.valretro.common.activity.FrameTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.activity.result.ActivityResultContract2;
import app.res.LayoutIds;
import app.res.ResIds;
import app.signin.ProxyActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class ActivityProxyTest {

    public static class Screen extends ProxyActivity {
        /**
         * The screen created most recently; it is static because the host, not the test,
         * constructs the screen.
         */
        static Screen last;
        /**
         * Lifecycle callbacks in the order the host forwarded them.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * While true, the next back press is swallowed and clears it.
         */
        boolean batchMode = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            last = this;
            setContentView(LayoutIds.ALERT_DIALOG_LAYOUT);
        }

        @Override
        protected void onResume() {
            super.onResume();
            calls.add("resume");
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            calls.add("destroy");
        }

        /**
         * The host stays open after the first press, which returns false, and finishes after the
         * second, which returns true.
         */
        @Override
        public boolean onBackPressed() {
            if (batchMode) {
                batchMode = false;
                return false;
            }
            return true;
        }

        /**
         * Sets RESULT_OK with data picked on the host from getActivity, where the caller will read
         * it, then finishes. The View parameter suits a layout click handler; the test passes
         * null.
         */
        public void ok(View view) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("data", "picked"));
            finish();
        }
    }

    /**
     * setup drives the host through create, start, postCreate, resume and visible, so the screen
     * has already resumed when this returns.
     */
    private static ActivityController<ProxyHostActivity> start(Intent intent) {
        return Robolectric.buildActivity(ProxyHostActivity.class, intent).setup();
    }

    @Test
    public void screenFromCreateIntentShowsItsLayout() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<ProxyHostActivity> host = start(ActivityProxy.createIntent(context, Screen.class));
        Screen screen = Screen.last;
        assertSame(host.get(), screen.getActivity());
        // getView is expected to find views in the layout set in onCreate and to return the same
        // view as findViewById.
        assertNotNull(screen.getView(ResIds.MESSAGE_TEXT_ID));
        assertSame(screen.getView(ResIds.CONFIRM_BUTTON_ID), screen.findViewById(ResIds.CONFIRM_BUTTON_ID));
        // Only resume is recorded so far; destroy is added once the host is torn down.
        assertEquals(List.of("resume"), screen.calls);
        host.pause().stop().destroy();
        assertEquals(List.of("resume", "destroy"), screen.calls);
    }

    @Test
    @Config(application = DataTestApplication.class)
    public void beforeLaunchTheHostGoesToTheLaunchScreen() {
        // Cleared first because last is static and may still hold a screen from an earlier test.
        Screen.last = null;
        ProxyHostActivity host = start(ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), Screen.class)).get();
        // Without launch, the host finishes without creating a screen and starts the launch
        // activity, which DataTestApplication names as Activity, in a new, cleared task.
        assertTrue(host.isFinishing());
        assertEquals(null, Screen.last);
        Intent launch = shadowOf(host).getNextStartedActivity();
        assertEquals(Activity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getFlags());
    }

    @Test
    public void backIsConsumedOnceThenFinishes() {
        ActivityController<ProxyHostActivity> host = start(ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), Screen.class));
        // The first press is swallowed through batchMode; the second lets the host finish.
        host.get().onBackPressed();
        assertFalse(host.get().isFinishing());
        host.get().onBackPressed();
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void finishWithResultReachesTheCaller() {
        // The caller is itself a proxy host. startForResult takes one contract that builds the
        // intent, parses the result and receives it.
        BaseActivity caller = start(ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), Screen.class)).get();
        List<Object> answers = new ArrayList<>();
        caller.startForResult(new ActivityResultContract2<String>() {
            @Override
            public Intent createIntent(Context context) {
                return ActivityProxy.createIntent(context, Screen.class);
            }

            @Override
            public String parseResult(int resultCode, Intent intent) {
                return intent.getStringExtra("data");
            }

            @Override
            public void onActivityResult(boolean ok, String result) {
                answers.add(ok);
                answers.add(result);
            }
        });
        // Robolectric only records the request, so the test starts the callee from the recorded
        // intent and hands its result back by hand.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ProxyHostActivity callee = start(started.intent).get();
        Screen.last.ok(null);
        assertTrue(callee.isFinishing());
        // The callee's code and intent are fed to the caller, which is expected to parse picked
        // and pass it with ok true.
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        assertEquals(List.of(true, "picked"), answers);
    }

    @Test
    public void aPermissionRequestCancelledWithNoResultsIsNoGrant() {
        BaseActivity host = start(ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), Screen.class)).get();
        String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        List<Boolean> answers = new ArrayList<>();
        // The reply uses request code 100, and the callbacks firing show that is the code the host
        // expects.
        host.requestPermissionsThen(location, answers::add);
        host.onRequestPermissionsResult(100, location, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.requestPermissionsThen(location, answers::add);
        // Empty permission and result arrays, as a cancelled request returns, are expected to
        // count as not granted, giving false.
        host.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(List.of(true, false), answers);
    }
}
