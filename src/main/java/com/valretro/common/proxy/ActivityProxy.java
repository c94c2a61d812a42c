package com.valretro.common.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.activity.BaseActivity;

import binding.DataBinder;

/**
 * A screen that is no Activity itself: ProxyHostActivity creates it from the class named in the
 * intent and hands it its lifecycle, its back key and the layout's jclick handlers.
 */
public abstract class ActivityProxy {
    /**
     * Intent extra holding the proxy's class name.
     */
    static final String EXTRA_PROXY_CLASS = "proxyClass";

    private BaseActivity activity;

    public static Intent createIntent(Context context, Class<? extends ActivityProxy> proxyClass) {
        Intent intent = new Intent(context, ProxyHostActivity.class);
        // Only the name travels, so the class must keep that name at run time and have an
        // accessible no-argument constructor.
        intent.putExtra(EXTRA_PROXY_CLASS, proxyClass.getName());
        return intent;
    }

    static ActivityProxy create(BaseActivity activity) throws ReflectiveOperationException {
        String className = activity.getIntent().getStringExtra(EXTRA_PROXY_CLASS);
        // A null extra makes Class.forName throw NullPointerException. A class that is not an
        // ActivityProxy fails at the cast.
        ActivityProxy proxy = (ActivityProxy) Class.forName(className).getDeclaredConstructor().newInstance();
        // Set only after construction, so a constructor must not call getContext, findViewById or
        // finish.
        proxy.activity = activity;
        return proxy;
    }

    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onResume() {
    }

    protected void onDestroy() {
    }

    /**
     * True lets the host finish; false means the proxy consumed the key.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Layout clicks (jclick="name") call this proxy's public void name(View).
     */
    public void setContentView(int layoutId) {
        activity.setContentView(layoutId);
        // Binding comes after the layout exists, so the binder can reach the layout's jclick
        // names.
        new DataBinder(activity).setHost(this);
    }

    public <T extends View> T findViewById(int id) {
        return activity.findViewById(id);
    }

    public View getView(int id) {
        return activity.findViewById(id);
    }

    public <T> T getView(int id, Class<T> clz) {
        // Throws ClassCastException when the view is of another type; a missing view gives null.
        return clz.cast(activity.findViewById(id));
    }

    public Context getContext() {
        return activity;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public void finish() {
        activity.finish();
    }
}
