/*
 * ActivityProxy subclass whose onCreate override has an empty body.
 */
package app.signin;

import android.os.Bundle;

import com.valretro.common.proxy.ActivityProxy;

public class ProxyActivity extends ActivityProxy {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    }
}
