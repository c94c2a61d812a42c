/*
 * Lists the files in the download folders or, when started with the isSecureFolder extra, in the
 * app's private SecureFolder directory. The list is filtered by the selected category and sorted
 * newest first. loadFiles scans on a background task and rebuilds the list in onFinished, and each
 * delete, move and category switch ends by calling it again. Rows are JSON objects whose
 * "selected" and "isBatchMode" flags are read by the click listener, the batch toggle and the bulk
 * move and delete actions. Moving out copies each file into a folder picked through the
 * document-tree picker and then deletes the source; moving in copies into the private folder under
 * a name that is not taken.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import app.ads.api.AdManager;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.AndroidUtils;
import app.util.AppInfo;
import app.util.DateUtils;
import app.util.DialogHelper;
import app.util.DocumentPicker;
import app.util.FileUtils2;
import app.util.StringUtils;
import app.util.TaskRunner;
import app.util.UiUtils;

/**
 发现本地文件
 */
public class FileBrowserActivity extends ProxyActivity {

    private JListView listView;
    private TextView titleView;
    /**
     * Category tag: "Image", "Video" and "Audio" each pick a suffix filter and an item layout, and
     * any other value shows every file with the default layout; the screen starts on "Video".
     */
    private String category = "Video";
    /**
     * Set once from the intent in onCreate; it switches the scanned folder and hides the Move to
     * Secure Folder menu item.
     */
    private boolean secureFolder;
    /**
     * When true, taps toggle a row's "selected" flag instead of opening the file.
     */
    private boolean batchMode = false;// 非批量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.activity_file_browser);
        // Must be read before loadFiles runs at the end of onCreate, since the scan picks its
        // folders from it.
        secureFolder = getIntent().getBooleanExtra("isSecureFolder", false);
        if (secureFolder) {
            getView(ViewIds.titleView1, TextView.class).setText("Secure Folder");
        }
        titleView = getView(ViewIds.titleView, TextView.class);
        listView = getView(ViewIds.listView, JListView.class);
        listView.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int index) {
                // In batch mode a tap only flips the row's selection flag and redraws; because
                // selections live in the row data, a reload drops them.
                if (batchMode) {
                    boolean selected = data.getBooleanValue("selected");
                    data.put("selected", !selected);
                    listView.getAdapter().notifyDataSetChanged();
                } else {
                    AndroidUtils.openFile(getContext(), data.getString("filePath"));
                }
            }

            @Override
            public void onItemLongClick(View view, JSONObject data, int index) {
                // A long press only enters batch mode; a long press while already in batch mode
                // does nothing.
                if (!batchMode) {
                    batch(null);
                }
            }

            @Override
            public void onViewClick(View view, JSONObject data, int index) {
                BaseActivity activity = getActivity();
                String filePath = data.getString("filePath");
                File targetFile = new File(filePath);
                // Only the more button opens the per-file menu; clicks on other child views are
                // ignored.
                if (view.getId() == ViewIds.moreButton) {
                    DialogHelper.PopupMenuBuilder builder = DialogHelper.popupMenu(activity, view);
                    builder.addItem("Detail", () -> {
                        // Reads size and date from disk when the item is chosen, not from the
                        // formatted strings cached in the row.
                        String details = "Name\n" + targetFile.getName() + "\n\nSize\n" + StringUtils.formatSize(targetFile.length()) + "\n\nLast modified\n" + DateUtils.formatDate(targetFile.lastModified(), "yyyy-MM-dd HH:mm:ss") + "\n\nPath\n" + targetFile.getAbsolutePath();
                        DialogHelper.showAlert(getActivity(), details);
                    });
                    builder.addItem("Move Out", () -> {
                        // Wraps just this row in a list so a single-file move goes through the
                        // same picker-and-copy path as the batch Move action.
                        List<JListView.ListItem> items = SingleItemLists.singletonList(listView.getAdapter().getItems().get(index));
                        moveFiles(items);
                    });
                    if (!secureFolder) {
                        builder.addItem("Move to Secure Folder", () -> {
                            // The move starts only after verifyAccess calls back; a non-null error
                            // becomes a toast inside moveToSecureFolder.
                            AndroidUtils.verifyAccess(activity, error -> {
                                moveToSecureFolder(activity, targetFile, error);
                            });
                        });
                    }
                    builder.addItem("Delete", () -> {
                        String message = "Delete this file?";
                        DialogHelper.showConfirm(getActivity(), message, choose -> {
                            if (choose) {
                                // The result of delete is not checked; the reload that follows
                                // shows whether the file is gone.
                                targetFile.delete();
                                loadFiles();
                            }
                        });
                    });
                    builder.show();
                }
            }
        });
        loadFiles();
    }

    /**
     * Copies one file into getFilesDir()/SecureFolder on a background task with a progress dialog,
     * then deletes the original; a non-null error from access verification only shows a toast.
     */
    private void moveToSecureFolder(BaseActivity activity, File targetFile, String error) {
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        } else {
            TaskRunner.TaskOptions taskOptions = new TaskRunner.TaskOptions();
            taskOptions.showDialog = true;
            taskOptions.message = "";
            TaskRunner.execute(activity, taskOptions, new TaskRunner.TaskCallback() {
                @Override
                public Object doInBackground(TaskRunner.LoadingTask loadingTask) {
                    String fileName = targetFile.getName();
                    // lastIndexOf splits at the last dot, so "a.tar.gz" gets prefix "a.tar" and
                    // suffix ".gz".
                    int dotIndex = fileName.lastIndexOf(".");
                    // 没有扩展名时整个文件名作为前缀
                    String prefix = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
                    String suffix = dotIndex < 0 ? "" : fileName.substring(dotIndex);
                    String folderPath = activity.getFilesDir().getAbsolutePath() + "/SecureFolder/";
                    String newFilePath;
                    int repeat = 0;
                    // Tries numbered names until one is free: if "clip.mp4" and "clip(1).mp4" both
                    // exist, repeat reaches 2 and the target becomes "clip(2).mp4".
                    while (true) {
                        String repeatName = "";
                        if (repeat > 0) {
                            repeatName = "(" + repeat + ")";
                        }
                        newFilePath = folderPath + prefix + repeatName + suffix;
                        if (new File(newFilePath).exists()) {
                            repeat++;
                            continue;
                        }
                        break;
                    }
                    try {
                        // 复制到Secure Folder
                        String totalSize = StringUtils.formatSize(targetFile.length());
                        // The progress callback posts to the UI thread before it updates the
                        // dialog message, which shows text such as "1.2 MB / 5 MB".
                        FileUtils2.copyFile(targetFile.getAbsolutePath(), newFilePath, true, writeLen -> {
                            UiUtils.runOnUiThread(activity, () -> {
                                loadingTask.updateMessage(StringUtils.formatSize(writeLen) + " / " + totalSize);
                            });
                        });
                        // 删除文件
                        targetFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An IOException returns before the delete, so the original survives a
                        // failed copy; the message string becomes the task result.
                        return e.getMessage();
                    }
                    return null;
                }

                @Override
                public void onFinished(Object result) {
                    // A null result means success; any other value is the error text to show.
                    if (result == null) {
                        Toast.makeText(activity, "move success", Toast.LENGTH_SHORT).show();
                        loadFiles();
                    } else {
                        Toast.makeText(activity, "move fail: " + result.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Moves each listed file into a folder the user picks through the document-tree picker, after
     * an interstitial ad; an empty list returns before anything is shown.
     */
    private void moveFiles(List<JListView.ListItem> items) {
        if (items.isEmpty()) return;
        BaseActivity activity = getActivity();
        AdManager.showInterstitial(getActivity(), () -> {
            DocumentPicker.openDocumentTree(activity, treeUri -> {
                TaskRunner.TaskOptions taskOptions = new TaskRunner.TaskOptions();
                taskOptions.showDialog = true;
                taskOptions.message = "";
                TaskRunner.execute(activity, taskOptions, new TaskRunner.TaskCallback() {
                    @Override
                    public Object doInBackground(TaskRunner.LoadingTask loadingTask) {
                        DocumentFile docFile = DocumentFile.fromTreeUri(getActivity(), treeUri);
                        int round = 1;
                        for (JListView.ListItem item : items) {
                            File targetFile = new File(item.data.getString("filePath"));
                            // Missing sources are skipped without advancing round: with three
                            // items and the second one gone, progress reads 1 / 3 and then 2 / 3.
                            if (!targetFile.exists()) continue;
                            // The new document takes the source's name and a MIME type derived
                            // from that name; a null result stops the whole loop with "create file
                            // failed".
                            DocumentFile newFile = docFile.createFile(FileUtils2.getMimeType(targetFile.getName()), targetFile.getName());
                            if (newFile != null) {
                                try {
                                    int finalRound = round;
                                    String totalSize = StringUtils.formatSize(targetFile.length());
                                    FileUtils2.copyToUri(activity, targetFile, newFile.getUri(), writeSize -> {
                                        loadingTask.updateMessage(StringUtils.formatSize(writeSize) + " / " + totalSize + "\n" + finalRound + " / " + items.size());
                                    });
                                    // Each source is deleted only after its copy finishes; the
                                    // first IOException returns at once, so earlier files stay
                                    // moved and later ones are left in place.
                                    targetFile.delete();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return e.getMessage();
                                }
                            } else {
                                return "create file failed";
                            }
                            round++;
                        }
                        return null;
                    }

                    @Override
                    public void onFinished(Object result) {
                        if (result == null) {
                            Toast.makeText(activity, "move finish", Toast.LENGTH_SHORT).show();
                            loadFiles();
                        } else {
                            Toast.makeText(activity, "move fail: " + result.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            });
        });
    }

    /**
     * Scans on a background task and swaps the list contents when it finishes; each call builds
     * fresh rows, so selections are reset.
     */
    private void loadFiles() {
        TaskRunner.execute(getActivity(), new TaskRunner.TaskCallback() {
            @Override
            public Object doInBackground(TaskRunner.LoadingTask loadingTask) {
                List<File> downloads = new LinkedList<>();
                // Secure mode scans only the private folder; otherwise index 0 is the public
                // download directory and index 1, when not null, is the app download directory.
                if (secureFolder) {
                    downloads.add(new File(getContext().getFilesDir().getAbsolutePath() + "/SecureFolder"));
                } else {
                    File internalDownload = AppInfo.getPublicDir(getContext(), Environment.DIRECTORY_DOWNLOADS);
                    downloads.add(internalDownload);
                    File sdcardDownload = AppInfo.getAppDir(getContext(), Environment.DIRECTORY_DOWNLOADS);
                    if (sdcardDownload != null) {
                        downloads.add(sdcardDownload);
                    }
                }
                List<JSONObject> files = new LinkedList<>();
                for (int i = 0; i < downloads.size(); i++) {
                    File folder = downloads.get(i);
                    File[] fileList = folder.listFiles();
                    // listFiles returns null for a missing or unreadable folder, and such a folder
                    // is skipped.
                    if (fileList == null) continue;
                    for (File file : fileList) {
                        // Only regular files are listed; subfolders are not entered.
                        if (file.isFile()) {
                            JSONObject row = new JSONObject();
                            row.put("icon", file.getAbsolutePath());
                            row.put("fileName", file.getName());
                            row.put("fileLength", StringUtils.formatSize(file.length()));
                            row.put("lastModified", file.lastModified());
                            row.put("createTime", DateUtils.formatDate(file.lastModified(), "yyyy-MM-dd HH:mm:ss"));
                            row.put("filePath", file.getAbsolutePath());
                            // True only for rows that come from the second folder in the list.
                            row.put("isSdcard", i != 0);
                            // Copies the current mode into the fresh rows so item layouts match it
                            // after a reload.
                            row.put("isBatchMode", batchMode);
                            boolean fileMatch = true;
                            String[] suffixes = null;
                            // Any other category leaves suffixes null, so fileMatch stays true and
                            // every file passes.
                            switch (category) {
                                case "Image":
                                    suffixes = new String[]{".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", ".ico"};
                                    break;
                                case "Video":
                                    suffixes = new String[]{".mp4", ".webm", ".avi", ".mkv", ".wmv", ".flv", ".rmvb", ".mov"};
                                    break;
                                case "Audio":
                                    suffixes = new String[]{".mp3", ".wma", ".m4a", ".wav", ".flac"};
                                    break;
                            }
                            if (suffixes != null) {
                                fileMatch = false;
                                for (String item : suffixes) {
                                    // endsWith is case-sensitive, so "CLIP.MP4" does not pass the
                                    // Video filter.
                                    if (file.getName().endsWith(item)) {
                                        fileMatch = true;
                                        break;
                                    }
                                }
                            }
                            if (fileMatch) {
                                files.add(row);
                            }
                        }
                    }
                }
                // 按时间降序排序
                files.sort((o1, o2) -> {
                    long t1 = o1.getLongValue("lastModified");
                    long t2 = o2.getLongValue("lastModified");
                    // Sorts in descending order, so a row with 200 comes before one with 100;
                    // lastModified stays a raw long for this comparison, while createTime holds
                    // the formatted text.
                    return t1 > t2 ? -1 : (t1 == t2 ? 0 : 1);
                });
                return files;
            }

            @Override
            public void onFinished(Object result) {
                // Clears before adding so that each reload replaces the rows instead of appending
                // to them.
                listView.getAdapter().clear(true);
                List<JSONObject> files = (List<JSONObject>) result;
                for (JSONObject row : files) {
                    int layoutRes;
                    // The layout is chosen from the category at completion time, which matches the
                    // filter applied in the scan.
                    switch (category) {
                        case "Image":
                            layoutRes = LayoutIds.page_file_browser_item_image;
                            break;
                        case "Video":
                            layoutRes = LayoutIds.page_file_browser_item_video;
                            break;
                        case "Audio":
                            layoutRes = LayoutIds.page_file_browser_item_audio;
                            break;
                        default:
                            layoutRes = LayoutIds.page_file_browser_item;
                            break;
                    }
                    listView.addItem(row, layoutRes, false);
                }
                listView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Called by the category buttons; the tapped button's tag string becomes both the category and
     * the title.
     */
    public void setCategory(View view) {
        category = view.getTag().toString();
        titleView.setText(category);
        loadFiles();
    }

    @Override
    public boolean onBackPressed() {
        // In batch mode, back leaves batch mode and returns false; otherwise it returns true.
        if (batchMode) {
            batch(null);
            return false;
        }
        return true;
    }

    /**
     * Toggles batch mode, shows or hides the batch panel, and rewrites isBatchMode on every
     * current row so each row redraws in the new mode.
     */
    public void batch(View view) {
        batchMode = !batchMode;
        getView(ViewIds.batchPanel).setVisibility(batchMode ? View.VISIBLE : View.GONE);
        listView.getAdapter().getItems().forEach(item -> {
            item.data.put("isBatchMode", batchMode);
        });
        listView.getAdapter().notifyDataSetChanged();
    }

    private List<JListView.ListItem> getSelectedItems() {
        List<JListView.ListItem> files = new LinkedList<>();
        listView.getAdapter().getItems().forEach(item -> {
            if (item.data.getBooleanValue("selected")) {
                files.add(item);
            }
        });
        return files;
    }

    public void selectAll(View view) {
        // allMatch is true when every row is selected, and also when the list is empty; in that
        // case all rows are cleared, otherwise all are selected.
        boolean selectAll = listView.getAdapter().getItems().stream().allMatch(item -> item.data.getBooleanValue("selected"));
        listView.getAdapter().getItems().forEach(item -> {
            item.data.put("selected", !selectAll);
        });
        listView.getAdapter().notifyDataSetChanged();
    }

    public void move(View view) {
        moveFiles(getSelectedItems());
    }

    /**
     * Deletes the selected files after a confirmation and an interstitial ad; runs on the calling
     * thread and ignores each delete result before reloading.
     */
    public void delete(View view) {
        List<JListView.ListItem> items = getSelectedItems();
        if (items.isEmpty()) return;
        String message = "Delete those files?";
        DialogHelper.showConfirm(getActivity(), message, choose -> {
            if (choose) {
                AdManager.showInterstitial(getActivity(), () -> {
                    items.forEach(item -> {
                        File targetFile = new File(item.data.getString("filePath"));
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                    });
                    loadFiles();
                });
            }
        });
    }

    /**
     进入保密文件夹
     */
    public static void openSecureFolder(Context context) {
        // The cast requires context to be a BaseActivity; any other Context throws
        // ClassCastException.
        BaseActivity activity = (BaseActivity) context;
        AndroidUtils.verifyAccess(activity, error -> {
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            } else {
                // 进入保密文件夹
                Intent intent = ActivityProxy.createIntent(context, FileBrowserActivity.class);
                // Opens this screen in secure mode only after verifyAccess reports no error.
                intent.putExtra("isSecureFolder", true);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Starts in normal mode, because isSecureFolder defaults to false.
     */
    public static void launch(Context context) {
        Intent intent = ActivityProxy.createIntent(context, FileBrowserActivity.class);
        context.startActivity(intent);
    }

}
