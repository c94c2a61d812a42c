/*
 * Shows a single-choice dialog titled with a page's URL and runs the chosen action on it: open it
 * with an app picked each time, send it to another device, show it as a QR code, bookmark it
 * through the folder picker, or add it to quick access or read later with a toast.
 */
package app.ui2;

import android.widget.Toast;

import com.ralrelor.entity.QuickAccess;
import com.ralrelor.entity.ReadLater;
import com.valretro.common.activity.BaseActivity;

import app.util.AndroidUtils;
import app.util.DialogHelper;

/**
 * What can be done with a page's address, through the screens and helpers the browser has.
 */
public final class PageActionsDialog {

    public static void show(BaseActivity activity, String url) {
        String[] items = new String[]{"Open With", "Send To Device", "QR Code", "Add To Bookmarks", "Add To Quick Access", "Read Later"};
        // which is the index into items, so the case numbers must follow the array's order; an
        // index with no case does nothing.
        DialogHelper.showSingleChoice(activity, url, items, which -> {
            switch (which) {
                case 0:
                    AndroidUtils.openWith(activity, url);
                    break;
                case 1:
                    LinkOpener.open(activity, url);
                    break;
                case 2:
                    LinkOpener.show(activity, url);
                    break;
                case 3:
                    // The URL fills both the title and the address argument, here and in the two
                    // add calls below.
                    BookmarkFolderActivity.launch(activity, url, url);
                    break;
                case 4:
                    QuickAccess.addQuickAccess(url, url);
                    Toast.makeText(activity, "add success", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    ReadLater.addReadLater(url, url);
                    Toast.makeText(activity, "add success", Toast.LENGTH_SHORT).show();
                    break;
            }
        });
    }
}
