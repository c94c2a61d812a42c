/*
 * Starts the system document pickers through the hosting activity's startForResult, each time with
 * an anonymous contract that builds the intent, reads the returned Uri from the result data and
 * hands it to the caller's callback. createDocument and openDocumentTree report only successful
 * picks and stay silent on cancel. openDocument reports both outcomes through PickCallback and
 * also looks up the picked file's display name and size. Extension lists become MIME types through
 * FileUtils2.getMimeType.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.activity.result.ActivityResultContract2;
import com.valretro.common.activity.BaseActivity;

import java.util.function.Consumer;

public final class DocumentPicker {


    /**
     * Asks the user where to save a new document; fileName is offered as the suggested title, and
     * mime, when non-empty, sets its type.
     */
    public static void createDocument(BaseActivity activity, String mime, final String fileName,
            final Consumer<Uri> callback) {
        activity.startForResult(new ActivityResultContract2<Uri>() {

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                // Filter to only show results that can be "opened", such as a
                // file (as opposed to a list of contacts or timezones)
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                if (!StringUtils.isEmpty(mime)) {
                    intent.setType(mime);
                }
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, Uri result) {
                // A cancelled or failed pick drops the result, so the callback is never invoked in
                // that case.
                if (success) {
                    callback.accept(result);
                }
            }
        });
    }

    /**
     * Lets the user grant a whole directory; the returned tree Uri reaches the callback only on
     * success.
     */
    public static void openDocumentTree(BaseActivity activity, final Consumer<Uri> callback) {
        activity.startForResult(new ActivityResultContract2<Uri>() {
            @Override
            public void onActivityResult(boolean success, Uri result) {
                if (success) {
                    callback.accept(result);
                }
            }

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public Intent createIntent(Context context) {
                return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
        });
    }

    /**
     * fileTypes holds extensions without the dot, e.g. {"mp4", "mkv"}, which are turned into MIME
     * types for the picker.
     */
    public static void openDocument(BaseActivity activity, String[] fileTypes,
            final PickCallback callback) {
        activity.startForResult(new ActivityResultContract2<Uri>() {

            @Override
            public Uri parseResult(int resultCode, Intent data) {
                return data.getData();
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.setType("*/*");

                if (fileTypes != null && fileTypes.length > 0) {
                    String[] types = new String[fileTypes.length];
                    for (int i = 0; i < fileTypes.length; i++) {
                        // For "mp4" this looks up "*.mp4", whose suffix ".mp4" gives "video/mp4".
                        types[i] = FileUtils2.getMimeType("*." + fileTypes[i]);
                    }

                    intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                }
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, Uri uri) {
                if (!success) {
                    callback.onCancel();
                    return;
                }
                String[] columns = UriUtil.queryColumns(activity, uri,
                        new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                                OpenableColumns.SIZE});

                // If the name and size cannot be queried, the pick counts as cancelled.
                if (columns == null || columns.length != 2) {
                    callback.onCancel();
                    return;
                }
                String name = columns[0] != null ? columns[0] : "";
                // A missing or non-numeric size column leaves size at 0 instead of failing the
                // pick.
                Long size = 0L;
                try {
                    size = columns[1] != null ? Long.valueOf(columns[1]) : 0L;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                callback.onFile(uri, name, size);
            }
        });
    }

    /**
     * onCancel covers both a dismissed picker and a Uri whose name and size cannot be read; onFile
     * receives a non-null name, possibly empty.
     */
    public interface PickCallback {
        public void onCancel();

        public void onFile(Uri uri, String name, long size);
    }
}
