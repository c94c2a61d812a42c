/*
 * Lists download tasks, shows the free space in the download storage and adds new downloads. Other
 * screens call addDownloadTask, which checks the licence, asks the user to confirm, shows an
 * interstitial ad, starts the download and then opens this list. Inside the list, addTask follows
 * the same confirm-then-ad order but refreshes the current list. onCreate starts the task list
 * monitor and onDestroy stops it. A rate-the-app dialog appears once finished downloads exist,
 * until it has been dismissed.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.TaskListView;

import app.ads.api.AdManager;
import app.browser.VfatApplication;
import app.download.DownloadManager;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.signin.ScriptManager;
import app.util.AndroidUtils;
import app.util.AppInfo;
import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.TaskRunner;

public final class DownloadListActivity extends ProxyActivity {

    private TextView storageText;
    private TaskListView taskList;

    /**
     * Entry point for other activities. Each step runs only from the previous step's callback:
     * licence check, confirm dialog, ad, then add.
     */
    public static void addDownloadTask(BaseActivity activity, DownloadInfo info) {
        VfatApplication.getInstance(activity).runIfLicensed(() -> checkAndAddDownload(activity, info));
    }

    private static void checkAndAddDownload(BaseActivity activity, DownloadInfo info) {
        DownloadManager.confirmDownload(activity, info, false, true,
                confirmedInfo -> addDownloadAfterAd(activity, confirmedInfo));
    }

    private static void addDownloadAfterAd(BaseActivity activity, DownloadInfo info) {
        // The download is added only from the ad's completion callback, so nothing starts before
        // that callback runs.
        AdManager.showInterstitial(activity, () -> finishAddDownload(activity, info));
    }

    private static void finishAddDownload(BaseActivity activity, DownloadInfo info) {
        DownloadManager.addAndStart(activity, info);
        Toast.makeText(activity, "add download task success", Toast.LENGTH_SHORT).show();
        // Opens the list after adding, because the caller is some other activity.
        DownloadListActivity.launch(activity);
    }

    /**
     * In-list version of the ad-then-add chain. taskList.getData reloads the rows already shown
     * instead of launching a new list.
     */
    private void addDownloadWithAd(DownloadInfo info) {
        AdManager.showInterstitial(getActivity(), () -> addDownloadWithRefresh(info));
    }

    private void addDownloadWithRefresh(DownloadInfo info) {
        DownloadManager.addAndStart(getActivity(), info);
        Toast.makeText(getActivity(), "add download task success", Toast.LENGTH_SHORT).show();
        taskList.getData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_download_list);
        storageText = getView(ViewIds.storageText, TextView.class);
        taskList = getView(ViewIds.listView, TaskListView.class);
        taskList.setListener(new TaskListView.Listener() {
            @Override
            public void onWatchOnTv(String url) {
                CastHelper.launch(getActivity(), url);
            }

            @Override
            public void onReportError(String content) {
                // Builds an email body: the error first, then package, version code and name, and
                // CPU ABI, sent to the contact address.
                StringBuilder sb = new StringBuilder();
                sb.append("download error: " + content + "\n\n\n\n\n");
                sb.append("Package: " + getContext().getPackageName() + "\n");
                sb.append("VersionCode: " + AppInfo.getVersionCode(getContext()) + "\n");
                sb.append("VersionName: " + AppInfo.getVersionName(getContext()) + "\n");
                sb.append("CPU: " + AndroidUtils.getCpuAbi());
                AndroidUtils.sendEmail(getContext(), ScriptManager.getContactEmail(getContext()), "Ralrelor Download Error Report", sb.toString());
            }
        });
        taskList.setCastEnable(true);
        // The monitor stays running while the activity lives and is stopped in onDestroy.
        taskList.startMonitor();
        showRateNotice();
    }

    private void showRateNotice() {
        // The flag defaults to true, so the prompt appears only once at least one download has
        // finished, and never again after it has been dismissed.
        if (KeyValueUtil.getBoolean("Download_Notice_Rate", true) && DownloadManager.getFinishedCount() > 0) {
            TaskRunner.execute(getActivity(), new TaskRunner.TaskCallback() {
                @Override
                public Object doInBackground(TaskRunner.LoadingTask task) {
                    try {
                        // Waits 2 s on the background thread so the dialog comes up after the
                        // list, not at the same moment.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onFinished(Object data) {
                    Dialog dialog = DialogHelper.createScreenWidthDialog(getActivity(), LayoutIds.dialog_download_rate);
                    dialog.getWindow().getDecorView().getRootView().findViewById(ViewIds.rateButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AndroidUtils.openUrl(getActivity(), ScriptManager.getStoreUrl(getContext()));
                            DialogHelper.dismissSafely(dialog);
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal clears the flag, including closing via the rate button
                            // or dismissing it otherwise, so the prompt is shown only once.
                            KeyValueUtil.put("Download_Notice_Rate", false);
                        }
                    });
                    DialogHelper.showIfActive(dialog);
                }
            });
        }
    }

    public static void launch(Context ctx) {
        ctx.startActivity(ActivityProxy.createIntent(ctx, DownloadListActivity.class));
    }

    public void addTask(View v) {
        String hint = AndroidUtils.getClipboardText(getActivity());
        // Clipboard text is used as the initial URL only if it starts with "http", which also
        // covers "https". Anything else leaves the field empty.
        if (!hint.startsWith("http")) {
            hint = "";
        }
        DownloadInfo info = new DownloadInfo(null, hint);
        DownloadManager.confirmDownload(getActivity(), info, false, true,
                confirmedInfo -> addDownloadWithAd(confirmedInfo));
    }

    public void more(View v) {
        DialogHelper.PopupMenuBuilder pop = DialogHelper.popupMenu(getActivity(), v);
        pop.addItem("Delete All", () -> confirmDeleteAll());
        pop.addItem("Delete All With Files", () -> confirmDeleteAllWithFiles());
        pop.show();
    }

    private void confirmDeleteAll() {
        DialogHelper.showConfirm(getActivity(), "Delete all tasks?", ok -> onDeleteAllConfirmed(ok));
    }

    private void onDeleteAllConfirmed(Boolean ok) {
        if (ok) {
            // false removes the task records but leaves downloaded files on disk; the "with files"
            // path passes true.
            DownloadManager.deleteAll(getContext(), false);
            taskList.getData();
        }
    }

    private void confirmDeleteAllWithFiles() {
        DialogHelper.showConfirm(getActivity(), "Delete all tasks with files?", ok -> onDeleteAllWithFilesConfirmed(ok));
    }

    private void onDeleteAllWithFilesConfirmed(Boolean ok) {
        if (ok) {
            DownloadManager.deleteAll(getContext(), true);
            taskList.getData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (taskList != null) {
            taskList.stopMonitor();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so it changes after files are removed elsewhere. Free bytes
        // are available blocks × block size; 1,000,000 blocks of 4096 bytes gives 4,096,000,000
        // bytes.
        StatFs statFs = new StatFs(AppInfo.getStorageDir().getAbsolutePath());
        long availableBlocks = statFs.getAvailableBlocksLong();
        long blockSize = statFs.getBlockSizeLong();
        storageText.setText("Internal storage remain " + StringUtils.formatSize(availableBlocks * blockSize));
    }

    public void openFileManage(View v) {
        FileBrowserActivity.launch(getContext());
    }
}
