/*
 * Drives the download screens under Robolectric as a user would. Each test seeds Plan records or
 * media files, launches a screen from a host activity, taps rows, menus and dialog buttons, and
 * then checks the started intents and services, the clipboard, toasts and files on disk. Each
 * screen runs in a ProxyHostActivity built from the intent the previous screen started, and
 * results go back through receiveResult. The HLS tests make media with the ffmpeg command line,
 * feed DownloadService each queued intent by hand and check output with ffprobe. waitFor polls
 * while pumping the main looper, because the work completes asynchronously.
 */
package com.valretro.download.component;

import static app.ui2.DownloadListActivity.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.activity.FrameTestApplication;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.vfat.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.ads.AdManagerImpl;
import app.ads.api.AdManager;
import app.download.DownloadManager;
import app.ui2.CastHelper;
import app.ui2.Screens;
import app.pro.ProVersionStub;
import app.res.ResIds;
import app.select.DownloadListActivity;
import app.select.LogActivity;
import app.pro.ViewIds;

/** The download screens, each opened the way the program opens it, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FrameTestApplication.class)
public class DownloadScreensTest {
    /**
     * The folder is shared by the whole class, and newFile fails on a name that already exists.
     * File names created with newFile must therefore differ across all tests.
     */
    @ClassRule
    public static TemporaryFolder media = new TemporaryFolder();

    /** The downloads screen's part that matters here: a TaskListView. */
    public static class Host extends ActivityProxy {
        /**
         * This field is static so tests reach the list without going through the activity. Each
         * onCreate replaces it, so it refers to the host built in the latest setUp.
         */
        static TaskListView list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            list = new TaskListView(getActivity(), null);
            getActivity().setContentView(list);
        }
    }

    private Application app;
    private MediaServer server;
    private BaseActivity host;

    @Before
    public void setUp() throws Exception {
        // Every test body relies on these fields, in this order: the application, the server
        // rooted at the media folder, and the host.
        app = RuntimeEnvironment.getApplication();
        DownloadManager.setCallback(new ProVersionStub());
        server = new MediaServer(media.getRoot());
        // setup() runs Host.onCreate, so Host.list is set before any test body. The host is also
        // the caller whose started activities tests read through shadowOf.
        host = Robolectric.buildActivity(ProxyHostActivity.class, ActivityProxy.createIntent(app, Host.class)).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, so each test gets its own.
        server.stop();
    }

    private static void ffmpeg(File dir, String args) throws Exception {
        // Splitting on single spaces means no argument may contain a space. The command runs in
        // dir, so relative outputs such as v%d.ts land in the media folder, and inheritIO sends
        // ffmpeg's errors to the test output.
        Process p = new ProcessBuilder(("ffmpeg -v error -y " + args).split(" ")).directory(dir).inheritIO().start();
        // A non-zero exit fails the test here, before any download runs against missing or broken
        // media.
        assertEquals(0, p.waitFor());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 600 rounds of 100 ms, about a minute. Each round idles the main
        // looper so that callbacks posted from worker threads run, because most conditions wait on
        // them.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more so that a timeout fails as an assertion instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen the caller asked for, as Android would. */
    private ShadowActivity.IntentForResult openScreen(BaseActivity caller, ProxyHostActivity[] screen) {
        // Takes the caller's pending startActivityForResult. Without one, started is null and the
        // next line throws.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The one-element array hands the built screen back, while the returned request is kept
        // for returnResult.
        screen[0] = Robolectric.buildActivity(ProxyHostActivity.class, started.intent).setup().get();
        return started;
    }

    private void returnResult(BaseActivity caller, ShadowActivity.IntentForResult started, ProxyHostActivity screen) {
        // The screen must have finished, so its result code and data are final.
        assertTrue(screen.isFinishing());
        // Delivers the screen's result to the caller, matched by the original request intent, as
        // Android does after the screen closes.
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A button of a row of the downloads list, as the list shows it now. */
    private static View rowButton(Activity screen, int row, int id) {
        TaskListView tasks = screen.findViewById(R.id.listView);
        // getData is called before the adapter is read, so the rows match the plans as they stand
        // now.
        tasks.getData();
        ListView list = (ListView) tasks.getChildAt(0);
        // Builds a fresh row view with nothing recycled, so a click runs the row's current
        // listeners without the ListView laying out. Callers look buttons up again after every
        // change.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    /** Taps the anchor, then the item of the popup menu it showed (androidx's PopupMenu, seen through its window). */
    public static void pick(View anchor, String title) {
        anchor.performClick();
        // Idles so that the popup exists before its window is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Descends through first children only, until it reaches the ListView that holds the menu
        // items.
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        ListView items = (ListView) content;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // An item matches only when its string form equals the title exactly, e.g. "Delete"
            // does not match "Delete With File".
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No item had that title, so the error message names it.
        throw new AssertionError(title);
    }

    @Test
    public void taskRowActionsOnTheDownloadsScreen() throws Exception {
        // kept becomes the live task's target and other the finished task's. Both exist, so open,
        // move and delete-with-file act on real files.
        File kept = media.newFile("kept.mp4"), other = media.newFile("other.mp4");
        long live = Plan.addPlan(new DownloadInfo(null, "https://cdn.example/live.m3u8"));
        Plan.changeType(live, "https://cdn.example/live.m3u8", Plan.Type_M3U8_Live);
        Plan.updateTarget(live, kept);
        // The live task is left as Failed, which the Report Error body below refers to.
        Plan.updateStatus(live, "Failed");
        long file = Plan.addPlan(new DownloadInfo(null, "https://cdn.example/done.mp4"));
        Plan.updateTarget(file, other);
        Plan.updateStatus(file, "Finish");
        launch(host); // app.ui2.DownloadListActivity, the downloads screen
        ProxyHostActivity screen = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null); // the rate notice, 2 s on, as a download is finished
        ShadowDialog.getLatestDialog().dismiss();
        // rows newest first: the finished file, then the live task
        rowButton(screen, 0, ViewIds.openButton).performClick();
        // Tapping open on a finished row starts an activity on the Uri of that row's target file.
        assertEquals(Uri.fromFile(other), shadowOf(screen).getNextStartedActivity().getData());
        // Start, Stop, Start and Finish on the live row each queue a service intent, read back in
        // the same order below.
        for (int id : new int[]{ViewIds.startButton, ViewIds.stopButton, ViewIds.startButton, ViewIds.finishButton}) {
            rowButton(screen, 1, id).performClick();
        }
        StringBuilder actions = new StringBuilder();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Each intent appends its action, plus "?" when taskId is not the live plan's id. The
            // expected string therefore proves that all four targeted that task.
            actions.append(i.getStringExtra("action")).append(i.getLongExtra("taskId", 0) == live ? " " : "? ");
        }
        assertEquals("Start Stop Start Finish ", actions.toString());

        // Each menu pick builds a new row and finds its more button again.
        pick(rowButton(screen, 1, ViewIds.moreButton), "Copy Url");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://cdn.example/live.m3u8", clip.getPrimaryClip().getItemAt(0).getText().toString());
        pick(rowButton(screen, 1, ViewIds.moreButton), "Share Url");
        // Share wraps its intent in a chooser, so the text is read from EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://cdn.example/live.m3u8", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(rowButton(screen, 1, ViewIds.moreButton), "Watch On TV");
        Intent cast = shadowOf(screen).getNextStartedActivity();
        // Screens run inside ProxyHostActivity, so the screen an intent opens is read from its
        // proxyClass extra.
        assertEquals(CastHelper.class.getName(), cast.getStringExtra("proxyClass"));
        assertEquals("https://cdn.example/live.m3u8", cast.getStringExtra("videoUrl"));
        pick(rowButton(screen, 1, ViewIds.moreButton), "Report Error");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals("mailto:support@vfat.example", mail.getDataString()); // the config's contact address
        // The mail body starts with a line naming the failed URL.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("download error: https://cdn.example/live.m3u8\n"));
        pick(rowButton(screen, 1, ViewIds.moreButton), "Force Merge");
        assertEquals(DownloadListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getStringExtra("proxyClass"));
        pick(rowButton(screen, 1, ViewIds.moreButton), "Merge Logs");
        assertEquals(LogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getStringExtra("proxyClass"));
        pick(rowButton(screen, 1, ViewIds.moreButton), "Move");
        File moved = new File(media.getRoot(), "moved.mp4");
        // Move asks for a destination through ACTION_CREATE_DOCUMENT, answered with a file Uri in
        // the media folder.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(moved)));
        // The move finishes asynchronously, so the test pumps the looper until the success toast
        // appears.
        waitFor(() -> "move Success".equals(ShadowToast.getTextOfLatestToast()));
        // The file was moved, not copied: the new path exists and the old target is gone.
        assertTrue(moved.exists() && !kept.exists());
        pick(rowButton(screen, 1, ViewIds.moreButton), "Delete");
        // The delete takes effect only after the confirmation dialog's button is pressed.
        ShadowDialog.getLatestDialog().findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        assertNull(Plan.getPlan(live));

        // The finished task has been row 0 throughout. Deleting it with its file removes both the
        // plan and other.mp4.
        pick(rowButton(screen, 0, ViewIds.moreButton), "Delete With File");
        ShadowDialog.getLatestDialog().findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        assertNull(Plan.getPlan(file));
        assertFalse(other.exists());

        // This is a plain download plan with no type change, target or segments.
        long gone = Plan.addPlan(new DownloadInfo(null, "https://cdn.example/gone.zip"));
        DownloadListActivity.start(screen, gone); // a forced merge of a plain file: nothing to merge
        ProxyHostActivity files = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        files.findViewById(R.id.forceMergeButton).performClick();
        // No dialog is left showing after the button.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Both buttons come from a row built while the plan still exists.
        View more = rowButton(screen, 0, ViewIds.moreButton), select = rowButton(screen, 0, ViewIds.selectButton);
        DownloadManager.deletePlan(app, gone, true); // from its notification, the row still shown
        // The current popup is remembered so that any menu opened by the clicks would show as a
        // different window.
        Object menu = shadowOf(app).getLatestPopupWindow();
        more.performClick();
        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(menu, shadowOf(app).getLatestPopupWindow()); // no menu for a task that is gone
    }

    @Test
    public void newTaskAddedFromTheClipboardLinkThenAllDeletedWithFiles() throws Exception {
        // Ten bytes are served under the name "clip", so the add screen has a size to show once
        // the headers arrive.
        FileUtils.writeStringToFile(new File(media.getRoot(), "clip"), "0123456789", "utf-8");
        AdManager.setHandler(new AdManagerImpl()); // what the application installs
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", server.url("clip")));
        launch(host);
        ProxyHostActivity downloads = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Taps the control labeled Add, which starts the add screen for a result.
        Screens.click(downloads, "Add");
        ProxyHostActivity[] screen = new ProxyHostActivity[1];
        ShadowActivity.IntentForResult started = openScreen(downloads, screen);
        EditText url = screen[0].findViewById(ViewIds.urlInput);
        EditText name = screen[0].findViewById(ViewIds.fileNameInput);
        // The add screen prefills the URL from the clipboard and the name from the URL's last
        // segment.
        assertEquals(server.url("clip"), url.getText().toString());
        assertEquals("clip", name.getText().toString());
        waitFor(() -> ((TextView) screen[0].findViewById(ViewIds.sizeText)).getText().length() > 0); // headers fetched
        assertEquals(View.VISIBLE, screen[0].findViewById(ViewIds.parallelRow).getVisibility());
        assertEquals(View.GONE, screen[0].findViewById(ViewIds.headersInput).getVisibility()); // free build: headers read-only

        // Input is validated in this order: an empty URL is refused and the screen stays open,
        // then a name without an extension is refused, and only clip.txt passes.
        url.setText("");
        screen[0].findViewById(R.id.okButton).performClick();
        assertEquals("url is null", ShadowToast.getTextOfLatestToast());
        assertFalse(screen[0].isFinishing());
        url.setText(server.url("clip"));
        screen[0].findViewById(R.id.okButton).performClick();
        assertEquals("error filename without extension", ShadowToast.getTextOfLatestToast());
        name.setText("clip.txt");
        screen[0].findViewById(R.id.okButton).performClick();
        // A valid OK finishes the screen. After its result arrives, the plan exists and a Start
        // intent is queued.
        returnResult(downloads, started, screen[0]);

        Plan plan = Plan.getPlanList().get(0);
        assertEquals("clip.txt", plan.fileName);
        // The added plan keeps the edited name and gets the common, non-HLS type.
        assertEquals(Plan.Type_Common, plan.type);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("Start", start.getStringExtra("action"));
        assertEquals((long) plan.getId(), start.getLongExtra("taskId", 0));

        // A real target file gives Delete All With Files something to remove from disk.
        File file = media.newFile("clip.txt");
        Plan.updateTarget(plan.getId(), file);
        Screens.click(downloads, "More");
        // Screens.menu picks the item from the menu that the More tap opened.
        Screens.menu("Delete All With Files");
        ShadowDialog.getLatestDialog().findViewById(ResIds.CONFIRM_BUTTON_ID).performClick();
        assertTrue(Plan.getPlanList().isEmpty());
        assertFalse(file.exists());
        // The list's adapter is already empty without a getData call here.
        assertEquals(0, ((ListView) ((TaskListView) downloads.findViewById(R.id.listView)).getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void hlsMasterResolutionPickedFromTheTaskRow() throws Exception {
        File dir = media.getRoot();
        // Produces 3 s of 10 fps video with a keyframe every 10 frames, cut into 1 s segments.
        // That makes about three v*.ts files, and hls_list_size 0 keeps them all in the playlist.
        ffmpeg(dir, "-f lavfi -i testsrc=duration=3:size=160x120:rate=10 -c:v libx264 -g 10 -f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename v%d.ts vonly.m3u8");
        // Produces audio only, with the same 1 s segmenting, for the master's separate audio
        // group.
        ffmpeg(dir, "-f lavfi -i sine=duration=3 -c:a aac -f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename a%d.ts aonly.m3u8");
        // The master lists a single variant whose audio comes from the "aud" group, so a full
        // download needs both playlists combined.
        FileUtils.writeStringToFile(new File(dir, "master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"aonly.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=90000,RESOLUTION=160x120,CODECS=\"avc1.64000c,mp4a.40.2\",AUDIO=\"aud\"\n"
                + "vonly.m3u8\n", "utf-8");
        // The service is created directly and given each queued start intent by hand, since
        // Robolectric only records startService calls.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadInfo info = new DownloadInfo(null, server.url("master.m3u8"));
        info.fileName = "master.mp4";
        long id = Plan.addPlan(info);
        DownloadManager.startTask(app, id);
        // Uses startId 1 here, and the second command below uses 2.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The plan stops at status Resolution, waiting for a choice, and the service stops itself.
        waitFor(() -> "Resolution".equals(Plan.getPlan(id).status) && shadowOf(service).isStoppedBySelf()); // the task let go

        // Host.list belongs to the host from setUp. getData reloads it so that row 0 is the new
        // plan.
        Host.list.getData();
        // If the first child is not a ListView, row stays null and the test fails at assertNotNull
        // rather than with a ClassCastException.
        View row = Host.list.getChildAt(0) instanceof ListView
                ? ((ListView) Host.list.getChildAt(0)).getAdapter().getView(0, null, Host.list) : null;
        assertNotNull(row);
        View resolution = row.findViewById(ViewIds.selectButton);
        // The select button is visible on a row that is waiting for a resolution.
        assertEquals(View.VISIBLE, resolution.getVisibility());
        resolution.performClick();

        ProxyHostActivity[] screen = new ProxyHostActivity[1];
        // The row started the track picker for a result from host.
        ShadowActivity.IntentForResult started = openScreen(host, screen);
        screen[0].findViewById(R.id.okButton).performClick(); // the first video and audio track
        returnResult(host, started, screen[0]);

        // Returning the choice queues a new start intent, not necessarily at once, hence the wait.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits until the status leaves both Downloading and Merging, whatever it ends as. The
        // assertion below reports remark when the status is not Finish.
        waitFor(() -> !"Downloading".equals(Plan.getPlan(id).status) && !"Merging".equals(Plan.getPlan(id).status));
        Plan plan = Plan.getPlan(id);
        assertEquals(plan.remark, "Finish", plan.status);
        // With csv=p=0, ffprobe prints one codec type per line, so a file with both tracks prints
        // video and then audio.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", plan.targetUri).start();
        assertEquals("video\naudio", new String(p.getInputStream().readAllBytes(), "utf-8").trim());
    }

    @Test
    public void liveTaskStoppedForceMergedWithAacAndLogCopied() throws Exception {
        // Produces 4 s of video and sine audio in one stream, cut into 1 s live*.ts segments under
        // livevod.m3u8.
        ffmpeg(media.getRoot(), "-f lavfi -i testsrc=duration=4:size=160x120:rate=10 -f lavfi -i sine=duration=4 -c:v libx264 -g 10 -c:a aac "
                + "-f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename live%d.ts livevod.m3u8");
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadInfo info = new DownloadInfo(null, server.url("live.m3u8"));
        info.fileName = "live.mp4";
        long id = Plan.addPlan(info);
        DownloadManager.startTask(app, id);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the plan's type becomes 3.
        waitFor(() -> Plan.getPlan(id).type == 3);
        // Gives the task three seconds to fetch segments, so the stop leaves files to merge.
        Thread.sleep(3000);
        DownloadManager.stopTask(app, id);
        // The stop intent, like the start, runs only when passed to onStartCommand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        DownloadListActivity.start(host, id); // the row's Force Merge
        ProxyHostActivity files = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = files.findViewById(ViewIds.list);
        assertTrue(list.getAdapter().getCount() > 2); // the segment log and the segments
        files.findViewById(R.id.audioCodecButton).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(ResIds.LIST_ID);
        // Picks the choice at index 1, which the next assertion shows is aac.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertEquals("aac", ((TextView) files.findViewById(ViewIds.codecName)).getText().toString());
        files.findViewById(R.id.forceMergeButton).performClick();
        File downloads = new File(DownloadTask.getDownloadDir(app));
        File logFile = new File(DownloadTask.getTaskDir(app, id) + "log"); // written when ffmpeg is done
        waitFor(() -> logFile.length() > 0);
        // Force merge writes into the download directory with a video_force_merge_ prefix, and
        // index 0 takes the first such file.
        File merged = downloads.listFiles((d, n) -> n.startsWith("video_force_merge_"))[0];
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", merged.getPath()).start();
        // The merged file holds h264 from libx264 and the chosen aac audio, in that order.
        assertEquals("h264\naac", new String(p.getInputStream().readAllBytes(), "utf-8").trim());

        LogActivity.start(host, DownloadTask.getTaskDir(app, id));
        ProxyHostActivity log = Robolectric.buildActivity(ProxyHostActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The log screen shows the task directory's log, which contains ffmpeg's "Output #0" line.
        String text = ((TextView) log.findViewById(ViewIds.logView)).getText().toString();
        assertTrue(text, text.contains("Output #0"));
        log.findViewById(R.id.copyButton).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts exactly the text shown on screen onto the clipboard.
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
