/*
 * Exercises each DialogHelper dialog, and TaskRunner's loading dialog, on a minimal proxy screen,
 * reading the shown dialog from ShadowDialog and pressing its buttons by resource id. Callback
 * answers go into one shared list, so each test checks both what was answered and in which order.
 * Clicks idle the main looper so that posted dismissals and callbacks run before the asserts,
 * while text input and background tasks answer later and are polled with waitFor.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valretro.common.activity.FrameTestApplication;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.res.LayoutIds;
import app.res.ResIds;
import app.signin.ProxyActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class DialogHelperTest {

    /**
     * Minimal screen that hosts the dialogs; its layout also supplies the message view the popup
     * menu anchors on, and other tests in this package use it as their host too.
     */
    public static class Screen extends ProxyActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setContentView(LayoutIds.ALERT_DIALOG_LAYOUT);
        }
    }

    private Activity activity;
    /**
     * Collects every callback answer in arrival order; JUnit's new instance per test gives each
     * test an empty list.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ProxyHostActivity.class,
                ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), Screen.class)).setup().get();
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog was never shown or has already been dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, such as the dismissal or the
        // answer callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work posted back to it is done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 20 ms sleep followed by a looper idle, about two seconds in all,
        // before the final assert fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void alertShowsMessageAndCloses() {
        DialogHelper.showAlert(activity, "Saved");
        Dialog dialog = shown();
        // The message view is expected to read the given text followed by a tab.
        assertEquals("Saved\t", ((TextView) dialog.findViewById(ResIds.MESSAGE_TEXT_ID)).getText().toString());
        click(dialog, ResIds.CONFIRM_BUTTON_ID);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmAnswersYesAndNo() {
        DialogHelper.showConfirm(activity, "Delete?", answers::add);
        click(shown(), ResIds.CONFIRM_BUTTON_ID);
        DialogHelper.showConfirm(activity, "Delete?", answers::add);
        Dialog dialog = shown();
        click(dialog, ResIds.CANCEL_BUTTON_ID);
        // Confirm answers true and cancel answers false, one answer per dialog, in call order.
        assertEquals(List.of(true, false), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleChoiceAnswersTheTappedIndex() {
        DialogHelper.showSingleChoice(activity, "Codec", new String[]{"copy", "aac"}, answers::add);
        Dialog dialog = shown();
        JListView list = dialog.findViewById(ResIds.LIST_ID);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping position 1 answers index 1 and closes the dialog with no confirm step.
        list.performItemClick(null, 1, 1);
        assertEquals(List.of(1), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void multiChoiceSelectAllThenUntick() {
        DialogHelper.showMultiChoice(activity, "Subtitles", new String[]{"en", "fr", "de"}, answers::add);
        Dialog dialog = shown();
        CheckBox selectAll = dialog.findViewById(ResIds.SELECT_ALL_ID);
        // Select all ticks every row, and tapping row 0 then unticks only that row, so confirming
        // answers indices 1 and 2 as an Integer array.
        selectAll.performClick();
        JListView list = dialog.findViewById(ResIds.LIST_ID);
        list.performItemClick(null, 0, 0);
        click(dialog, ResIds.CONFIRM_BUTTON_ID);
        assertArrayEquals(new Integer[]{1, 2}, (Integer[]) answers.get(0));
    }

    @Test
    public void textInputAnswersTheValue() throws InterruptedException {
        DialogHelper.showTextInput(activity, "Folder", "old", callback());
        Dialog dialog = shown();
        EditText input = dialog.findViewById(ResIds.INPUT_TEXT_ID);
        assertEquals("old", input.getText().toString());
        input.setText("Music");
        click(dialog, ResIds.CONFIRM_BUTTON_ID);
        // The answer comes after the click, so the test polls for it; the callback adds the
        // confirmed flag first and the text second.
        waitFor(() -> !answers.isEmpty());
        assertEquals(List.of(true, "Music"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void textInputIgnoresEmptyConfirmButCancels() throws InterruptedException {
        DialogHelper.showTextInput(activity, "Folder", "", callback());
        Dialog dialog = shown();
        // Confirming with empty text answers nothing and leaves the dialog open; only cancel
        // closes it, answering false with the empty text.
        click(dialog, ResIds.CONFIRM_BUTTON_ID);
        assertTrue(dialog.isShowing());
        click(dialog, ResIds.CANCEL_BUTTON_ID);
        waitFor(() -> !answers.isEmpty());
        assertEquals(List.of(false, ""), answers);
        assertFalse(dialog.isShowing());
    }

    private DialogHelper.TextInputCallback callback() {
        return new DialogHelper.TextInputCallback() {
            @Override
            public void onResult(boolean confirmed, String text) {
                answers.add(confirmed);
                answers.add(text);
            }
        };
    }

    @Test
    public void loadingDialogShowsTheTaskMessage() throws InterruptedException {
        TaskRunner.TaskOptions options = new TaskRunner.TaskOptions();
        options.message = "Merging";
        // step is both the lock and the signal shared with the background thread: it sets updated
        // after posting its message, then blocks until the test writes go.
        Object[] step = new Object[1];
        TaskRunner.execute(activity, options, new TaskRunner.TaskCallback() {
            @Override
            public Object doInBackground(TaskRunner.LoadingTask task) {
                task.updateMessage("3 / 10");
                synchronized (step) {
                    step[0] = "updated";
                    while (step[0] != "go") {
                        try {
                            step.wait();
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }
                return "done";
            }

            @Override
            public void onFinished(Object res) {
                answers.add(res);
            }
        });
        // The loading dialog must first show options.message, before the task's own update
        // arrives.
        Dialog dialog = shown();
        TextView message = dialog.findViewById(ResIds.LOADING_MESSAGE_ID);
        assertEquals("Merging", message.getText().toString());
        // The task stays blocked until it is released, so the updated message is seen while the
        // dialog is still open.
        waitFor(() -> "3 / 10".equals(message.getText().toString()));
        // Releases the background thread; notifyAll wakes its wait so doInBackground can return
        // done.
        synchronized (step) {
            step[0] = "go";
            step.notifyAll();
        }
        // Once the task ends, onFinished must receive done and the dialog must be dismissed.
        waitFor(() -> !answers.isEmpty());
        assertEquals(List.of("done"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popupMenuRunsTheChosenAction() {
        View anchor = activity.findViewById(ResIds.MESSAGE_TEXT_ID);
        DialogHelper.popupMenu(activity, anchor)
                .addItem("Copy", () -> answers.add("copy"))
                .addItem("Share", () -> answers.add("share"))
                .show();
        // show() posts the popup, so the looper is idled before the popup is read from the
        // application shadow.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Position 1 is Share, the second item added, so only its action runs.
        items.performItemClick(null, 1, 1);
        assertEquals(List.of("share"), answers);
    }

    /**
     * Searches the popup's view tree depth-first and returns the first ListView found, or null if
     * there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dialogIsNotShownOverAnotherActivity() {
        Activity other = Robolectric.buildActivity(ProxyHostActivity.class,
                ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), Screen.class)).setup().get();
        assertTrue(other != activity);
        // With a second host activity created after it, showAlert on the first activity must show
        // no dialog.
        DialogHelper.showAlert(activity, "late");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
