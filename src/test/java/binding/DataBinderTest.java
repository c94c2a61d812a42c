/*
 * Checks that a DataBinder over a view tree links views through a shared dotted path. A check box
 * writes the value, and the other views show, hide or enable from it.
 */
package binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.valretro.juicer.view.JCheckBox;
import com.valretro.juicer.view.JFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBinderTest {

    @Test
    public void dottedPathSetByACheckBoxShowsAndEnablesViews() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        JCheckBox box = new JCheckBox(context, null);
        box.getConfig().bindPath = "options.on";
        JFrameLayout shown = new JFrameLayout(context, null);
        shown.getConfig().visiblePath = "options.on";
        JFrameLayout hidden = new JFrameLayout(context, null);
        // A leading ! inverts the path, so this view hides while the value is true.
        hidden.getConfig().visiblePath = "!options.on";
        JFrameLayout enabled = new JFrameLayout(context, null);
        enabled.getConfig().enablePath = "options.on";
        // It starts disabled, so the assertion after checking the box proves that the binding
        // enabled it.
        enabled.setEnabled(false);
        root.addView(box);
        root.addView(shown);
        root.addView(hidden);
        root.addView(enabled);
        // The binder is built after all the views are in root. The object is not kept, yet changes
        // to the check box still reach the views.
        new DataBinder(root);

        box.setChecked(true);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, hidden.getVisibility());
        assertTrue(enabled.isEnabled());
        box.setChecked(false);
        assertEquals(View.GONE, shown.getVisibility());
        assertFalse(enabled.isEnabled());
    }
}
