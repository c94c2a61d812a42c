/*
 * Builds and shows the browser's dialogs: a prompt before a site opens an external app, a sheet
 * for entering a login, a page-scale picker, the main menu sheet and a grid of modules read from
 * JSON. Each dialog is created through app.util.DialogHelper, and its views are looked up from the
 * window's decor root. Click listeners are attached, and the dialog is shown last. Menu actions
 * work on the TabContainer's current page, and several flip process-wide flags on Browser or
 * AdBlockSettings, then resume and reload the current tab. The menu opens the password and scale
 * dialogs, which report their results through callbacks.
 */
package app.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.ralrelor.browser.Browser;
import com.ralrelor.browser.TabContainer;
import com.ralrelor.browser.WebPage;
import com.ralrelor.entity.Password;
import com.ralrelor.entity.SiteSetting;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

import binding.DataBinder;
import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.MiscResIds;
import app.res2.ViewIds;
import app.ui2.AdblockRulesActivity;
import app.ui2.DownloadListActivity;
import app.ui2.HistoryActivity;
import app.ui2.HostDialog;
import app.ui2.LinkOpener;
import app.ui2.OfflineListActivity;
import app.ui2.PageActionsDialog;
import app.ui2.RequestListActivity;
import app.ui2.SettingsActivity;
import app.util.AndroidUtils;
import app.util.StringUtils;
import app.util.UriUtil;

/**
 * Has only static methods and no fields, so nothing is kept between calls; each method is given
 * the activity or tab container it works on.
 */
public final class DialogHelper {

    /**
     * Asks whether host may launch an external app for uri. Allow tries to open the target. Cancel
     * just closes the dialog. Block stores a per-host flag through SiteSetting. Each button closes
     * the dialog before it acts. This method never reads the stored flag itself.
     */
    public static void showOpenExternalDialog(BaseActivity activity, String host, Uri uri) {
        var dialog = app.util.DialogHelper.createScreenWidthDialog(activity, LayoutIds.dialogOpenExternal);
        var v = dialog.getWindow().getDecorView().getRootView();
        var tvContent = (TextView) v.findViewById(ViewIds.openExternalMessage);
        tvContent.setText("Allow " + host + " to open external App?");

        v.findViewById(ViewIds.allowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the launch is tried, so it is gone even when opening
                // fails, since any exception below is printed and then swallowed.
                app.util.DialogHelper.dismissSafely(dialog);
                try {
                    // Intent links to the app-store short-link host are unwrapped: the link query
                    // parameter is parsed as a URI, and its id parameter, if not empty, opens the
                    // store page for that id directly. For example, a link whose query carries
                    // id=com.x.y sends com.x.y to openAppStore. If link or id is empty, control
                    // falls through to the generic open below.
                    if (uri.toString().startsWith("intent://play.app.goo.gl/")) {
                        var url = uri.getQueryParameter("link");
                        if (!StringUtils.isEmpty(url)) {
                            var id = UriUtil.parseUri(url).getQueryParameter("id");
                            if (!StringUtils.isEmpty(id)) {
                                AndroidUtils.openAppStore(activity, id);
                                return;
                            }
                        }
                    }
                    AndroidUtils.openUrl(activity, uri.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        v.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
            }
        });

        v.findViewById(ViewIds.blockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
                SiteSetting.setBlockOpenApp(host, true);
            }
        });
        // Shown only after every button has its listener attached.
        app.util.DialogHelper.showIfActive(dialog);
    }

    /**
     * Bottom sheet that collects a user name and a password. While either field is empty, the
     * confirm button does nothing and the sheet stays open. Otherwise the button closes the sheet
     * and passes both strings to callback.
     */
    public static void showPasswordDialog(Activity c, CredentialCallback callback) {
        var dialog = app.util.DialogHelper.createBottomDialog(c, LayoutIds.dialogSavePassword);
        var v = dialog.getWindow().getDecorView().getRootView();
        var usernameInput = v.<EditText>findViewById(ViewIds.usernameInput);
        var passwordInput = v.<EditText>findViewById(ViewIds.password);

        v.findViewById(ViewIds.addRuleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var userName = usernameInput.getText().toString();
                var password = passwordInput.getText().toString();

                // Empty input is ignored without any message, so the user stays in the sheet.
                if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
                    return;
                }
                // The sheet is closed before the callback, so the callback runs with this sheet
                // already gone.
                app.util.DialogHelper.dismissSafely(dialog);

                callback.onCredentials(userName, password);
            }
        });

        app.util.DialogHelper.showIfActive(dialog);
    }

    /**
     * Lets the user pick a page scale, as a percentage, on a seek bar with a live preview. Confirm
     * saves the value through AdBlockSettings.setPageScale and then passes the same number to
     * callback. Close discards the change. Reset moves the bar back to 100 without saving
     * anything.
     */
    public static void showScaleDialog(Activity activity, Consumer<Integer> callback) {
        var dialog = app.util.DialogHelper.createBottomDialog(activity, LayoutIds.dialogPageScale);
        var v = dialog.getWindow().getDecorView().getRootView();

        var bar = v.<SeekBar>findViewById(ViewIds.scaleSeekBar);
        var tvProgress = v.<TextView>findViewById(ViewIds.scaleValueText);
        var scaleTarget = v.<TextView>findViewById(ViewIds.scalePreview);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is read as a percent. For example, 150 shows "150%" and scales the
                // preview text by 1.5 on both axes, while 100 restores its natural size.
                tvProgress.setText(progress + "%");
                scaleTarget.setScaleX(progress / 100.0f);
                scaleTarget.setScaleY(progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        v.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
            }
        });

        v.findViewById(ViewIds.resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the value changes, setProgress fires onProgressChanged, so the label and
                // preview follow the reset. Nothing is saved until Confirm.
                bar.setProgress(100);
            }
        });

        v.findViewById(ViewIds.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is saved first, so the stored scale already holds it when the callback
                // runs. The menu's callback, reloadTab, ignores the integer it is given.
                AdBlockSettings.setPageScale(bar.getProgress());
                app.util.DialogHelper.dismissSafely(dialog);
                callback.accept(bar.getProgress());
            }
        });
        // The starting position comes from the stored scale and is set after the listener is
        // attached. So, when it differs from the bar's initial value, the label and preview are
        // filled in before the dialog shows.
        bar.setProgress(AdBlockSettings.getPageScale());
        app.util.DialogHelper.showIfActive(dialog);
    }

    /**
     * Main menu sheet for the tabs in tabContainer. The container's context is cast to
     * BaseActivity without a check, so it must be one. Night mode, ad blocking and content
     * blocking are highlighted when they are on. Every click handler closes the sheet before doing
     * its work. The ad-block long press is the exception: it opens the rules screen and leaves the
     * sheet open.
     */
    public static void showMenuDialog(TabContainer tabContainer) {
        BaseActivity c = (BaseActivity) tabContainer.getContext();

        var dialog = app.util.DialogHelper.createBottomDialog(c, LayoutIds.dialogMenu);
        var v = dialog.getWindow().getDecorView().getRootView();

        // Highlights reflect the state at the moment the sheet is built. The toggles below close
        // the sheet after changing state, so it is never redrawn.
        if (Browser.nightMode) {
            var iv = v.<ImageView>findViewById(ViewIds.nightModeIcon);
            iv.setImageResource(IconRes.nightModeActive);

            var tv = v.<TextView>findViewById(ViewIds.nightModeText);
            tv.setTextColor(c.getColor(MiscResIds.highlight));
        }

        //夜间模式
        v.findViewById(ViewIds.nightModeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);

                // Browser.nightMode is a static flag shared by all tabs. The current tab is
                // resumed and reloaded afterwards so that it picks up the change.
                Browser.nightMode = !Browser.nightMode;
                tabContainer.resumeCurrent();
                tabContainer.reloadCurrent();
            }
        });

        //历史记录
        v.findViewById(ViewIds.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                // A history entry the user picks later is opened in this container through
                // openUrlInTab.
                HistoryActivity.startActivity(c, url -> openUrlInTab(tabContainer, url));
            }
        });

        //分享
        v.findViewById(ViewIds.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                String url = tabContainer.getUrl();
                // When there is no current URL, the app's own store page is shared instead of a
                // site.
                if (!StringUtils.isEmpty(url)) {
                    AndroidUtils.shareText(c, "Share Site", url);
                } else {
                    AndroidUtils.shareText(c, "Share Ralrelor", ScriptManager.getStoreUrl(c));
                }
            }
        });

        //adblock
        if (AdBlockSettings.isAdBlockEnabled()) {
            var iv = v.<ImageView>findViewById(ViewIds.adBlockIcon);
            iv.setImageResource(IconRes.adBlockActive);

            var tv = v.<TextView>findViewById(ViewIds.adBlockText);
            tv.setTextColor(c.getColor(MiscResIds.highlight));
        }
        v.findViewById(ViewIds.adBlockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
                // Toggles the stored setting and reloads. It then reads the setting again to
                // choose the toast, so the message reports the value after the toggle.
                AdBlockSettings.setAdBlockEnabled(!AdBlockSettings.isAdBlockEnabled());
                tabContainer.reloadCurrent();
                if (AdBlockSettings.isAdBlockEnabled()) {
                    Toast.makeText(c, "adblocker enabled", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(c, "adblocker disabled", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Returning true consumes the long press, so the click handler above does not also toggle
        // ad blocking.
        v.findViewById(ViewIds.adBlockButton).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AdblockRulesActivity.launch(c);
                return true;
            }
        });

        //download
        v.findViewById(ViewIds.downloadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
                DownloadListActivity.launch(c);
            }
        });

        //打开网页
        v.findViewById(ViewIds.openUrlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
                // LinkOpener gets the current URL without any check, so it may be empty when no
                // page is loaded.
                LinkOpener.show(c, tabContainer.getUrl());
            }
        });

        //设置
        v.findViewById(ViewIds.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
                SettingsActivity.start(c);
            }
        });
        //保存网页密码
        v.findViewById(ViewIds.password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);

                // Saving needs both a URL and a WebView: the host comes from the URL, and autofill
                // runs on the WebView after saving.
                var url = tabContainer.getUrl();
                if (StringUtils.isEmpty(url) || tabContainer.getCurrPage().getWebView() == null) {
                    return;
                }
                showPasswordDialog(c, new CredentialCallback() {
                    @Override
                    public void onCredentials(String userName, String password) {
                        // The host comes from the URL captured when the menu button was pressed.
                        // The WebView is fetched again after saving, so autofill runs on whatever
                        // page is current at that moment.
                        var host = UriUtil.parseUri(url).getHost();
                        Password.addPassword(host, userName, password);
                        Toast.makeText(c, "save success", Toast.LENGTH_SHORT).show();
                        Password.autofill(tabContainer.getCurrPage().getWebView());
                    }
                });
            }
        });
        //网页缩放
        v.findViewById(ViewIds.pageScaleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);

                // reloadTab drops the chosen value and only resumes and reloads the current tab.
                // The value itself was saved by the scale dialog before this callback runs.
                showScaleDialog(c, value -> reloadTab(tabContainer, value));
            }
        });
        //网页翻译
        v.findViewById(ViewIds.translateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                var url = tabContainer.getUrl();
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                // The page URL is URL-encoded into a translation service address. The source
                // language is detected automatically, and the target is the device's default
                // locale language; for example, a device set to French asks for auto|fr. The
                // result loads in the current page, not a new tab.
                url = "http://translate.google.com/translate?u=" + StringUtils.urlEncode(url) + "&langpair=" + "auto|" + Locale.getDefault().getLanguage() + "&complete=1&hl=auto&newwindow=1&ie=UTF-8&oe=UTF-8&prev=/language_tools";
                tabContainer.getCurrPage().loadUrl(url);
            }
        });
        //网页抓包
        v.findViewById(ViewIds.requestListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                String url = tabContainer.getUrl();
                String title = tabContainer.getTitle();
                // Unlike the actions around it, this one goes ahead with an empty URL but needs a
                // WebView. Its request monitor supplies the captured requests that are passed to
                // the list screen.
                if (tabContainer.getCurrPage().getWebView() == null) return;
                RequestListActivity.launch(c, url, title, tabContainer.getCurrPage().getWebView().getRequestMonitor().getRequests());
            }
        });
        v.findViewById(ViewIds.pageActionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                var url = tabContainer.getUrl();
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                PageActionsDialog.show(c, url);
            }
        });
        v.findViewById(ViewIds.siteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                var url = tabContainer.getUrl();
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                // Only the host part is passed on. For example, a URL with a path and query yields
                // just its host name.
                HostDialog.show(c, Uri.parse(url).getHost());
            }
        });
        //复制当前网页地址
        v.findViewById(ViewIds.copyUrlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                var url = tabContainer.getUrl();
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                AndroidUtils.copyToClipboard(c, url);
                Toast.makeText(c, "copy success", Toast.LENGTH_SHORT).show();
            }
        });
        //切换ua
        v.findViewById(ViewIds.userAgentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);

                // switchUserAgent maps the chosen index back into this array, so the order here
                // decides which label is stored. For example, index 3 stores "Chrome PC".
                var items = new String[]{"Android", "iPhone", "iPad", "Chrome PC"};
                app.util.DialogHelper.showSingleChoice(c, "Switch User Agent", items, item -> switchUserAgent(items, tabContainer, item));
            }
        });

        //adblock
        if (Browser.adBlockEnabled) {
            var iv = v.<ImageView>findViewById(ViewIds.contentBlockIcon);
            iv.setImageResource(IconRes.contentBlockActive);

            var tv = v.<TextView>findViewById(ViewIds.contentBlockText);
            tv.setTextColor(c.getColor(MiscResIds.highlight));
        }

        // This button follows Browser.adBlockEnabled, a static flag separate from the
        // AdBlockSettings value behind the ad-block button above. It is flipped and the tab
        // reloaded in the same way as night mode.
        v.findViewById(ViewIds.contentBlockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
                Browser.adBlockEnabled = !Browser.adBlockEnabled;
                tabContainer.resumeCurrent();
                tabContainer.reloadCurrent();
            }
        });
        //保存网页为离线网页
        v.findViewById(ViewIds.addRuleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);
                var wv = tabContainer.getCurrPage().getWebView();
                if (wv != null) {
                    // Archives go into an offline folder under the app's private files directory,
                    // which is created with its parents on first use.
                    var dir = c.getFilesDir().getAbsolutePath() + "/offline/";
                    var f = new File(dir);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    // Characters that are not allowed in file names become underscores, and a
                    // millisecond timestamp is appended. Saves of the same title therefore get
                    // distinct names unless they happen in the same millisecond. For example, the
                    // title a/b:c saved at time 42 becomes a_b_c_42.mht.
                    var path = dir + wv.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + System.currentTimeMillis() + ".mht";
                    wv.saveWebArchive(path);
                    Toast.makeText(c, "save to offline pages", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //打开已保存的离线网页
        v.findViewById(ViewIds.offlinePagesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.util.DialogHelper.dismissSafely(dialog);

                // An offline page the user picks is opened in this container through openUrlInTab.
                OfflineListActivity.startActivity(c, url -> openUrlInTab(tabContainer, url));
            }
        });
        v.findViewById(ViewIds.bottomBarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.util.DialogHelper.dismissSafely(dialog);
                // Only a WebPage has a find bar. For any other page type, the button just closes
                // the menu.
                if (tabContainer.getCurrPage() instanceof WebPage) ((WebPage) tabContainer.getCurrPage()).showFindBar();
            }
        });

        app.util.DialogHelper.showIfActive(dialog);
    }

    /**
     * Used by both the history callback and the offline-list callback, so both open their result
     * the same way.
     */
    private static void openUrlInTab(TabContainer tabContainer, String url) {
        tabContainer.openUrl(url);
    }

    /**
     * value is not read; the method only resumes and reloads the current tab.
     */
    private static void reloadTab(TabContainer tabContainer, Integer value) {
        tabContainer.resumeCurrent();
        tabContainer.reloadCurrent();
    }

    /**
     * item is the index picked in the single-choice list and must lie within items. The label at
     * that index is stored as the user-agent setting, and then the tab is resumed and reloaded.
     * For example, item 1 stores "iPhone".
     */
    private static void switchUserAgent(String[] items, TabContainer tabContainer, Integer item) {
        var ua = items[item];
        AdBlockSettings.setUserAgent(ua);
        tabContainer.resumeCurrent();
        tabContainer.reloadCurrent();
    }

    /**
     * Fills a grid with one tile per JSON entry, each built from a layout through DataBinder.
     * Tapping a tile closes the sheet and runs its action string. An HTTP URL opens in the tab
     * container. Any other non-empty value is loaded as a class name and started as an activity.
     * An empty action does nothing. The container's context is cast to Activity.
     */
    public static void showModuleDialog(TabContainer tabContainer, JSONArray moduleSettingList) {
        var c = (Activity) tabContainer.getContext();

        var moreDialog = app.util.DialogHelper.createBottomDialog(c, LayoutIds.dialogModules);

        var moduleGrid = moreDialog.getWindow().getDecorView().getRootView().<GridLayout>findViewById(ViewIds.moduleGrid);
        for (int i = 0; i < moduleSettingList.size(); i++) {
            var moduleSetting = moduleSettingList.getJSONObject(i);
            // Adds a moduleIcon field to the entry so the item layout can bind one name. It is
            // copied from darkIcon in night mode and from icon otherwise.
            moduleSetting.put("moduleIcon", moduleSetting.getString(AndroidUtils.isNightMode(c) ? "darkIcon" : "icon"));
            var customView = new DataBinder(c, LayoutIds.itemModule, moduleSetting).getRootView();
            // The entry is kept as the view's tag, and the click handler reads the action back
            // from the tapped view.
            customView.setTag(moduleSetting);

            var params = new GridLayout.LayoutParams();
            // An undefined start with weight 1 spreads the tiles evenly across the grid's columns.
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            moduleGrid.addView(customView, params);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreDialog.dismiss();
                    JSONObject jsonObject = (JSONObject) v.getTag();
                    String action = jsonObject.getString("action");
                    if (!StringUtils.isEmpty(action)) {
                        if (StringUtils.isHttpUrl(action)) {
                            tabContainer.openUrl(action);
                        } else {
                            try {
                                // A non-URL action is treated as a fully qualified class name. If
                                // the class cannot be loaded or started, the error is printed and
                                // ignored.
                                Class<?> clazz = Class.forName(action);
                                Intent intent = new Intent(c, clazz);
                                c.startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                }
            });
        }
        moreDialog.show();
    }

    /**
     * Receives the non-empty user name and password from showPasswordDialog after its sheet has
     * been closed.
     */
    public interface CredentialCallback {
        void onCredentials(String userName, String password);
    }
}
