/*
 * Settings screen that shows the current value of each option and saves changes, mostly through
 * AdBlockSettings and DownloadManager. onCreate looks up the views, calls refresh once to fill
 * them, and only then attaches the switch listeners. refresh redraws every field from stored
 * settings. It runs again after each picker callback and on every resume after the first, so
 * changes made in screens opened from here show when the user returns. Each public method taking a
 * View handles one settings entry by opening a popup menu, a dialog or another screen. Bookmarks
 * can be exported to, and imported from, a text file holding a JSON array.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JShapeableImageView;
import com.ralrelor.core.UserInfo;
import com.ralrelor.entity.Bookmark;
import com.ralrelor.entity.SearchEngine;

import java.io.IOException;

import app.signin.AdBlockSettings;
import app.signin.ProxyActivity;
import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.browser.VfatApplication;
import app.download.DownloadLocation;
import app.download.DownloadManager;
import app.util.AndroidUtils;
import app.util.DialogHelper;
import app.util.DialogHelper.PopupMenuBuilder;
import app.util.DocumentPicker;
import app.util.FileUtils2;
import app.util.StringUtils;

public final class SettingsActivity extends ProxyActivity {

    private TextView searchEngineText;
    private TextView threadCountText;
    private TextView fontSizeText;
    private TextView toolbarLayoutText;
    private TextView downloadLocationNameText;
    private TextView downloadLocationPathText;
    private TextView downloadPathText;
    private TextView userAgentText;
    private TextView darkModeText;
    private Switch javascriptSwitch;
    private Switch cookieSwitch;
    private Switch desktopModeSwitch;
    private Switch defaultBrowserSwitch;
    private Switch popupBlockSwitch;
    private Switch autoEndLiveSwitch;
    private Switch imageSwitch;
    private JShapeableImageView avatarImage;
    private TextView userNameText;
    private TextView userAccountText;

    /**
     * Lets onResume skip its first call, because onCreate has just run refresh.
     */
    private boolean firstResume = true;

    public static void start(Context context) {
        context.startActivity(ActivityProxy.createIntent(context, SettingsActivity.class));
    }

    /**
     * path is not used; refresh reads the new location back through DownloadLocation.current.
     */
    private void onDownloadPathPicked(String path) {
        refresh();
    }

    /**
     * Writes the snapshot taken in startExport to the document the user created. An IOException is
     * reported in a toast with its message instead of being thrown.
     */
    private void exportBookmarks(final JSONArray array, Uri uri) {
        try {
            FileUtils2.writeText(getContext(), array.toJSONString(), uri);
            Toast.makeText(getContext(), "export finish", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "save error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The snapshot is taken before the picker opens, so the file holds the bookmarks as they were
     * at that moment, not when the user finishes picking.
     */
    private void startExport() {
        final JSONArray array = Bookmark.getSnapshot();
        DocumentPicker.createDocument(getActivity(), "text/plain", "ralrelor-browser.txt", uri -> this.exportBookmarks(array, uri));
    }

    private void startImport() {
        DocumentPicker.openDocument(getActivity(), null, new DocumentPicker.PickCallback() {
            @Override
            public void onFile(Uri uri, String displayName, long size) {
                // Files over 5 MiB (5 * 1024 * 1024 = 5,242,880 bytes) are rejected before they
                // are read, so a huge file is never loaded into memory.
                if (size > 5*1024*1024) {
                    Toast.makeText(SettingsActivity.this.getContext(), "error file", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A failure while reading, parsing or applying the snapshot is caught and shown as
                // "bookmark file error". fromSnapshot only receives an array that parsed without
                // an exception.
                try {
                    JSONArray array = JSONArray.parseArray(FileUtils2.readText(SettingsActivity.this.getContext(), uri));
                    Bookmark.fromSnapshot(array);
                    Toast.makeText(SettingsActivity.this.getContext(), "Import finish", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SettingsActivity.this.getContext(), "bookmark file error", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * scale is not used here; refresh reads the font scale back from AdBlockSettings.
     */
    private void onFontSizeChanged(Integer scale) {
        refresh();
    }

    private void onDeviceModeChanged(String deviceMode) {
        // The mode is stored before the relaunch, so the relaunched screens read the new value.
        AdBlockSettings.setDeviceMode(deviceMode);
        refresh();
        // relaunch the app (FLAG_ACTIVITY_CLEAR_TOP) so the new layout mode takes effect
        Intent launchIntentForPackage = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(launchIntentForPackage);
    }

    /**
     * Called with the answer from the confirm dialog. When isOk is false the user declined and no
     * menu appears. The menu labels "Phone" and "Tablet" are themselves the stored values.
     */
    private void showDeviceModePicker(View view, Boolean isOk) {
        if (isOk) {
            PopupMenuBuilder popupMenu = DialogHelper.popupMenu(this.getActivity(), view);

            String[] modes = {"Phone", "Tablet"};
            for (String mode : modes) {
                // Each item's lambda captures its own mode string; this works because the
                // enhanced-for variable is effectively final in each iteration.
                popupMenu.addItem(mode, () -> this.onDeviceModeChanged(mode));
            }

            popupMenu.show();
        }
    }

    /**
     * count is not used; refresh reads threadCount from the DownloadManager config.
     */
    private void onThreadCountChanged(Integer count) {
        refresh();
    }

    private void pickThreadCount() {
        DownloadManager.getCallback().showThreadCountDialog(getActivity(), count -> onThreadCountChanged(count));
    }

    private void onToolbarPositionChanged(String toolbarPosition) {
        AdBlockSettings.setToolbarPosition(toolbarPosition);
        refresh();
        Toast.makeText(getContext(), "only effect on new tabs or restart app", Toast.LENGTH_LONG).show();
    }

    private void onUserAgentChanged(String item) {
        // The menu label itself, for example "Chrome PC", is stored, and refresh then shows it.
        AdBlockSettings.setUserAgent(item);
        refresh();
    }

    private void onDarkModeChanged(String item) {
        AdBlockSettings.setDarkMode(item);
        refresh();
    }

    public void about(View view) {
        AboutActivity.launch(getContext());
    }

    public void adBlockRules(View view) {
        AdblockRulesActivity.launch(getActivity());
    }

    public void cleanData(View view) {
        CleanDataActivity.start(getActivity());
    }

    public void downloadLocation(View view) {
        DownloadLocation.chooseLocation(getActivity(), view, path -> onDownloadPathPicked(path));
    }

    public void exportImport(View view) {
        PopupMenuBuilder popupMenu = DialogHelper.popupMenu(getActivity(), view);
        popupMenu.addItem("Export", () -> startExport());
        popupMenu.addItem("Import", () -> startImport());
        popupMenu.show();
    }

    public void fontSize(View view) {
        app.signin.DialogHelper.showScaleDialog(getActivity(), scale -> onFontSizeChanged(scale));
    }

    public void layoutMode(View view) {
        // Confirmation comes first because picking a mode relaunches the app. The tapped view is
        // passed along so the later menu can be anchored on it.
        DialogHelper.showConfirm(getActivity(),"Change layout mode need restart app, are you sure to change?", (result) -> showDeviceModePicker(view, result));
    }

    /**
     * The sign-in texts and avatar are first reset to their signed-out defaults and then replaced
     * when user info exists, so after a sign-out the next refresh shows the defaults. During the
     * first call from onCreate, no listeners are attached yet, so setChecked stores nothing. On
     * later calls a switch listener fires only when the stored value differs from the switch, and
     * it then writes that same value back.
     */
    public void refresh() {
        final UserInfo userInfo = AdBlockSettings.getUserInfo();
        userNameText.setText("Sign in to Ralrelor");
        userAccountText.setText("Sync bookmark and transfer data with computer");

        avatarImage.setImageResource(IconRes.defaultAvatar);
        if (userInfo != null) {
            userNameText.setText(userInfo.name);
            userAccountText.setText(userInfo.account);

            // The application context ties the image request to the app rather than to this
            // activity. The photo fades in over 200 ms.
            Glide.with(getContext().getApplicationContext()).load(userInfo.photoUrl)
                    .transition(new DrawableTransitionOptions().crossFade(200))
                    .into(avatarImage);
        }

        searchEngineText.setText(SearchEngine.getCurrent().title);
        // Appending "" turns the int into text. Passing an int straight to setText would be taken
        // as a string resource id.
        threadCountText.setText(DownloadManager.getCallback().getConfig().threadCount + "");
        // For example, a scale of 120 is shown as "120%".
        fontSizeText.setText(AdBlockSettings.getFontScale() + "%");
        javascriptSwitch.setChecked(AdBlockSettings.isJavascriptEnabled());
        cookieSwitch.setChecked(AdBlockSettings.isCookieEnabled());
        desktopModeSwitch.setChecked(AdBlockSettings.isDesktopMode());
        toolbarLayoutText.setText(AdBlockSettings.getToolbarPosition());
        popupBlockSwitch.setChecked(AdBlockSettings.isPopupBlocked());
        downloadPathText.setText(AdBlockSettings.getDownloadPath(getContext()));
        userAgentText.setText(AdBlockSettings.getUserAgent());
        autoEndLiveSwitch.setChecked(DownloadManager.getCallback().getConfig().autoEndLive);
        darkModeText.setText(AdBlockSettings.getDarkMode(getContext()));
        imageSwitch.setChecked(AdBlockSettings.isImageEnabled());

        DownloadLocation location = DownloadLocation.current(getContext());
        downloadLocationNameText.setText(location.name);
        downloadLocationPathText.setText(location.path);

        String defBrowser = DefaultBrowserActivity.getDefaultBrowserPackage(getContext());
        // The switch is on only when the reported default browser package is this app's own
        // package. An empty result or any other package turns it off.
        if (StringUtils.isEmpty(defBrowser) || !getContext().getPackageName().equals(defBrowser)) {
            defaultBrowserSwitch.setChecked(false);
        } else {
            defaultBrowserSwitch.setChecked(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.settingsActivity);
        searchEngineText = getView(ViewIds.searchEngineValue, TextView.class);
        threadCountText = getView(ViewIds.threadCountValue, TextView.class);
        fontSizeText = getView(ViewIds.fontSizeValue, TextView.class);
        javascriptSwitch = getView(ViewIds.javascriptSwitch, Switch.class);
        cookieSwitch = getView(ViewIds.cookieSwitch, Switch.class);
        desktopModeSwitch = getView(ViewIds.desktopModeSwitch, Switch.class);
        Switch hiddenSwitch = getView(ViewIds.hiddenSwitch, Switch.class);
        defaultBrowserSwitch = getView(ViewIds.defaultBrowserSwitch, Switch.class);
        toolbarLayoutText = getView(ViewIds.toolbarLayoutValue, TextView.class);
        popupBlockSwitch = getView(ViewIds.popupBlockSwitch, Switch.class);
        downloadLocationNameText = getView(ViewIds.downloadLocationName, TextView.class);
        downloadLocationPathText = getView(ViewIds.downloadLocationPath, TextView.class);
        downloadPathText = getView(ViewIds.downloadPathValue, TextView.class);
        userAgentText = getView(ViewIds.userAgentValue, TextView.class);
        autoEndLiveSwitch = getView(ViewIds.autoEndLiveSwitch, Switch.class);
        darkModeText = getView(ViewIds.darkModeValue, TextView.class);
        imageSwitch = getView(ViewIds.imageSwitch, Switch.class);
        userNameText = getView(ViewIds.userName, TextView.class);
        userAccountText = getView(ViewIds.userAccount, TextView.class);
        avatarImage = getView(ViewIds.userAvatar, JShapeableImageView.class);

        // Must run before the listeners below are attached, so that filling the switches does not
        // call the setters.
        refresh();
        javascriptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdBlockSettings.setJavascriptEnabled(isChecked);
            }
        });

        cookieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdBlockSettings.setCookieEnabled(isChecked);
            }
        });

        desktopModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdBlockSettings.setDesktopMode(isChecked);
            }
        });

        // A click listener is used, so the tap has already flipped the switch. If it is now
        // checked, DefaultBrowserActivity opens so the user can make this app the default. If it
        // is now unchecked, the system details page for this app opens. Nothing is saved here, and
        // refresh on resume recomputes the switch from the actual default.
        defaultBrowserSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultBrowserSwitch.isChecked()) {
                    DefaultBrowserActivity.launch(getContext());
                } else {
                    AndroidUtils.openAppDetails(getContext(), getContext().getPackageName());
                }
            }
        });

        popupBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdBlockSettings.setPopupBlocked(isChecked);
            }
        });

        autoEndLiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored through DownloadManager; refresh reads it back from the DownloadManager
                // config.
                DownloadManager.setAutoEndLive(isChecked);
            }
        });

        imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdBlockSettings.setImageEnabled(isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already refreshed, so skip the first resume
        if (firstResume) {
            firstResume = false;
        } else {
            refresh();
        }
    }

    public void passwordManager(View view) {
        PasswordListActivity.launch(getContext());
    }

    public void searchEngine(View view) {
        SearchEngineListActivity.launch(getActivity());
    }

    public void signin(View view) {
        // A signed-out user is sent to sign-in and a signed-in user to sign-out. The header is
        // then updated by refresh on resume.
        if (AdBlockSettings.getUserInfo() == null) {
            SignInActivity.launch(getActivity());
        } else {
            SignOutActivity.launch(getActivity());
        }
    }

    public void siteSetting(View view) {
        SiteSettingsActivity.launch(getContext());
    }

    public void thread(View view) {
        // pickThreadCount is handed to runIfPro, which decides whether the picker opens.
        VfatApplication.getInstance(getContext()).runIfPro(() -> pickThreadCount());
    }

    public void toolbarLayout(View view) {
        PopupMenuBuilder popupMenu = DialogHelper.popupMenu(getActivity(), view);

        // The labels "Bottom" and "Top" are stored unchanged as the toolbar position.
        String[] layouts = {"Bottom", "Top"};
        for (String layout : layouts) {
            popupMenu.addItem(layout, () -> onToolbarPositionChanged(layout));
        }

        popupMenu.show();
    }

    public void userAgent(View view) {
        PopupMenuBuilder popupMenu = DialogHelper.popupMenu(getActivity(), view);

        String[] userAgents = {"Android", "iPhone", "iPad", "Chrome PC"};
        for (String userAgent : userAgents) {
            popupMenu.addItem(userAgent, () -> onUserAgentChanged(userAgent));
        }

        popupMenu.show();
    }

    public void webviewDarkMode(View view) {
        // Below Android 10 (API 29, Q), only a toast is shown and no menu opens.
        if (AndroidUtils.getSdkVersion() < Build.VERSION_CODES.Q) {
            Toast.makeText(getContext(), "webView dark theme need android Q at least", Toast.LENGTH_SHORT).show();
            return;
        }

        PopupMenuBuilder popupMenu = DialogHelper.popupMenu(getActivity(), view);

        // setDarkMode stores these labels unchanged. refresh shows whatever getDarkMode returns
        // for the context.
        String[] modes = {"Light", "Dark", "System Default"};
        for (String mode : modes) {
            popupMenu.addItem(mode, () -> onDarkModeChanged(mode));
        }

        popupMenu.show();
    }

}
