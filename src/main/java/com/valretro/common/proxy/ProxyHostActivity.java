/*
 * Hosts an ActivityProxy screen: onCreate builds the proxy named in the launching intent, then
 * forwards resume, destroy and back presses to it.
 */
package com.valretro.common.proxy;

import android.os.Bundle;

import com.valretro.common.activity.BaseActivity;

/**
 * The Activity that hosts every ActivityProxy screen.
 */
public class ProxyHostActivity extends BaseActivity {
    private ActivityProxy proxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity finishes at once while the app is still launching.
        if (isFinishing()) {
            // The proxy stays null on this path, which is why every later callback checks it.
            return;
        }
        try {
            proxy = ActivityProxy.create(this);
        } catch (ReflectiveOperationException e) {
            // A missing or wrong class name in the intent crashes the screen here.
            throw new IllegalStateException(e);
        }
        proxy.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (proxy != null) {
            proxy.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (proxy != null) {
            // The proxy is torn down before the base activity's own destroy runs.
            proxy.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without a proxy the default back behaviour runs; with one, it runs only when the proxy
        // returns true.
        if (proxy == null || proxy.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
