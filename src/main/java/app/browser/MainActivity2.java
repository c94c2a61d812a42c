/*
 * An activity that only delegates onCreate to BaseActivity and adds nothing.
 */
package app.browser;

import android.os.Bundle;

import com.valretro.common.activity.BaseActivity;

public class MainActivity2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
