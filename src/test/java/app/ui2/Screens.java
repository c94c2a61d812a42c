/*
 * Test helpers that drive the library screens through Robolectric as a user would. A screen is
 * launched from a plain set-up Activity, and the intent it starts is built into a
 * ProxyHostActivity. After every interaction the main looper is drained, so posted work has run
 * before assertions. Rows are read and tapped through the JListView adapter, and menus and dialogs
 * are found through Robolectric's latest popup window and latest dialog. openForResult keeps the
 * pending request in a static field that deliver reads, so deliver must follow it.
 */
package app.ui2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.res.ResIds;
import app.res2.ViewIds;

/** Drives the library screens the way a user does: launch, tap rows, menus and dialogs. */
public final class Screens {

    /** Runs a launch method from an activity and opens the screen it started. */
    static ProxyHostActivity launch(java.util.function.Consumer<Activity> launcher) {
        // This throwaway activity only records the intent the launcher starts; the screen under
        // test is built from that intent.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        launcher.accept(caller);
        return open(shadowOf(caller).getNextStartedActivity());
    }

    static ProxyHostActivity open(Intent intent) {
        // setup() runs create, start and resume, and idle() then runs whatever those steps posted.
        ProxyHostActivity activity = Robolectric.buildActivity(ProxyHostActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a background load (TaskRunner) to deliver on the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition, then sleeps 10 ms and drains the looper, for at most 2000 rounds
        // (about 20 seconds). It returns without failing when time runs out, so callers assert the
        // condition afterwards.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static JListView list(Activity activity) {
        return activity.findViewById(ViewIds.listView);
    }

    static com.alibaba.fastjson.JSONObject data(JListView list, int position) {
        // Each adapter item is a JListView.ListItem whose data JSON holds the row's fields.
        return ((JListView.ListItem) list.getAdapter().getItem(position)).data;
    }

    static int count(Activity activity) {
        return list(activity).getAdapter().getCount();
    }

    /** Position of the first row whose key holds value, -1 if none. */
    static int find(JListView list, String key, Object value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Both sides go through String.valueOf, so a number or boolean field matches its text
            // form and a missing field compares as "null".
            if (String.valueOf(value).equals(String.valueOf(data(list, i).get(key)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Written by openForResult and read by deliver; being static, it keeps the last request until
     * the next openForResult replaces it.
     */
    private static ShadowActivity.IntentForResult request;

    /** Opens the screen that caller just started for a result. */
    static ProxyHostActivity openForResult(Activity caller) {
        request = shadowOf(caller).getNextStartedActivityForResult();
        return open(request.intent);
    }

    /** Hands the finished screen's result back to its caller. */
    static void deliver(Activity caller, Activity screen) {
        // Replays the result code and intent the screen set into the caller, against the original
        // request intent.
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    static View row(JListView list, int position) {
        // Asks the adapter for a row with no view to reuse, so the row is built from the item's
        // data alone.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(JListView list, int position) {
        // The position also serves as the item id.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    static void longPressRow(JListView list, int position) {
        // Calls the list's long-click listener directly with the built row, as a long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
    }

    /** Taps a view inside a row (a jlistPartClick view such as more or delete). */
    static void tapInRow(JListView list, int position, int viewId) {
        // Taps a view inside a freshly built row, so the click handlers must come from the
        // adapter's getView.
        row(list, position).findViewById(viewId).performClick();
        idle();
    }

    /** Taps the view showing text, or its nearest clickable parent (a jclick row). */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs from the matching text through its parents to the first clickable one, so tapping
        // a label taps the row that holds it.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        // Reached when no text view matches or no ancestor is clickable.
        if (view == null) {
            throw new AssertionError("no view " + text);
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first, with children in order. Only a TextView whose whole text equals the given
        // text matches, and the first match wins.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an item of the popup menu on screen. */
    public static void menu(String title) {
        // The first ListView inside the latest popup window holds the menu items, which are
        // compared by their string form.
        android.widget.ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // No row view is passed, so the item click listener receives null for the view.
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static String[] menuItems() {
        // Collects the item titles of the latest popup in order, so a test can assert exactly
        // which items are offered.
        android.widget.ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        String[] titles = new String[items.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(items.getAdapter().getItem(i));
        }
        return titles;
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        // Reads the message view of the latest dialog.
        return ((android.widget.TextView) dialog().findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString();
    }

    static void answer(boolean yes) {
        // Confirms or cancels the latest dialog by its confirm or cancel button.
        dialog().findViewById(yes ? ResIds.CONFIRM_BUTTON_ID : ResIds.CANCEL_BUTTON_ID).performClick();
        idle();
    }

    /** What the system answers for the browsable http intent: the default browser, or its chooser ("android"). */
    static void systemAnswers(String pkg) {
        // Registers which package the package manager answers for a browsable VIEW of an http URL.
        // The activity name is built from the package to complete the ResolveInfo.
        Intent http = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ralrelor/default")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(http, info);
    }
}
