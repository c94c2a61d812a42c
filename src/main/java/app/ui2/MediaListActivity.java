/*
 * Lists the media found on a web page in three tabs, video, audio and image, and lets the user
 * play, view, download, cast, share or reverse-image-search each item. launch writes the resource
 * JSON to a cache file and starts the screen with only the title and URL as extras. onCreate reads
 * that file back, drops .ts video segments, and builds one MediaListFragment page per type,
 * passing each its array as a JSON string in the fragment arguments. onDestroy deletes the cache
 * file only when the screen is finishing, and because the path is fixed, each launch replaces the
 * data of the one before.
 */
package app.ui2;

import app.signin.ProxyActivity;
import app.signin.ScriptManager;
import app.signin.SignInHelper;
import app.net.callback.ResponseCallback;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.util.AndroidUtils;
import app.util.AppInfo;
import app.util.DialogHelper;
import app.util.StringUtils;
import app.util.UriUtil;
import binding.DataBinder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.videoplayer.VideoPlayerActivity;
import com.valretro.download.api.DownloadInfo;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JViewPager;
import com.ralrelor.component.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class MediaListActivity extends ProxyActivity {
    private TabLayout tabLayout;
    private JViewPager viewPager;
    private String pageTitle;
    private String pageUrl;

    /**
     * resources must hold arrays under "video", "audio" and "img", since onCreate and the page
     * titles read all three keys without null checks.
     */
    public static void launch(Context context, String pageTitle, String pageUrl, JSONObject resources) {
        // the resources go through a cache file instead of the intent extras
        try {
            File tempFile = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
            // Any file left from an earlier launch is deleted before the new data is written.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            FileUtils.writeStringToFile(tempFile, resources.toJSONString(), "utf-8");
        } catch (IOException e) {
            // A failed write is rethrown unchecked before startActivity, so the screen is not
            // started without its data.
            throw new RuntimeException(e);
        }
        Intent intent = ActivityProxy.createIntent(context, MediaListActivity.class);
        intent.putExtra("pageTitle", pageTitle);
        intent.putExtra("pageUrl", pageUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mediaListLayout);

        String jsonData;
        try {
            File tempFile = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // A missing file closes the screen rather than showing empty tabs.
            if (!tempFile.exists()) {
                finish();
                return;
            }
            // Read only after the existence check; an IO error here is rethrown as a
            // RuntimeException.
            jsonData = FileUtils.readFileToString(tempFile, "utf-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.pageTitle = getIntent().getStringExtra("pageTitle");
        this.pageUrl = getIntent().getStringExtra("pageUrl");
        JSONObject resources = JSON.parseObject(jsonData);
        //过滤视频
        JSONArray videos = resources.getJSONArray("video");
        JSONArray keptVideos = new JSONArray();
        for (int i = 0; i < videos.size(); i++) {
            JSONObject video = videos.getJSONObject(i);
            String path = UriUtil.parseUri(video.getString("url")).getPath();
            if (StringUtils.isEmpty(path) || !path.endsWith(".ts")) {
                keptVideos.add(video);
            }
        }
        // Replaces the array, so both the tab title count and the video fragment see only the kept
        // videos.
        resources.put("video", keptVideos);

        tabLayout = getView(ViewIds.tabLayout, TabLayout.class);
        viewPager = getView(ViewIds.viewPager, JViewPager.class);
        // Tab order is fixed as position 0 video, 1 audio, 2 image; getTitle and getFragment index
        // this array by their position argument.
        String[] types = new String[]{"video", "audio", "img"};
        // The limit equals the number of pages, so all three pages are kept off screen as the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(types.length);
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            viewPager.addPage(new JViewPager.PageSource() {
                @Override
                public String getTitle(int position) {
                    // The title carries the item count, so a video array with 4 kept entries gives
                    // "Video (4)".
                    int size = resources.getJSONArray(types[position]).size();
                    switch (position) {
                        case 0: return "Video (" + size + ")";
                        case 1: return "Audio (" + size + ")";
                        case 2: return "Image (" + size + ")";
                    }
                    // Reached only for a position outside 0 to 2.
                    return null;
                }

                @Override
                public Fragment getFragment(int position) {
                    // Each page receives its type's array, which newInstance turns into a string
                    // in the fragment's arguments.
                    return MediaListFragment.newInstance(types[position], pageTitle, pageUrl, resources.getJSONArray(types[position]));
                }
            }, false);
        }
        // Refreshes the adapter once after all three pages are added, before tabLayout is bound to
        // the pager.
        viewPager.getAdapter().notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The file stays while the screen is recreated (e.g. on rotation), which reads it again,
        // and is deleted once the screen closes.
        if (getActivity().isFinishing()) {
            new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json").delete();
        }
    }

    /**
     * One tab's list of media. Its type, items, page title and page URL come only from the
     * arguments that newInstance sets, and onCreateView fills the fields from them.
     */
    public static class MediaListFragment extends Fragment {
        private String type;
        private JSONArray resources;
        private DataBinder layout;
        private JListView listView;
        private String pageTitle;
        private String pageUrl;

        /**
         * Stores the array as a JSON string in the arguments; onCreateView parses it back into a
         * new array.
         */
        public static Fragment newInstance(String type, String pageTitle, String pageUrl, JSONArray resources) {
            Fragment fragment = new MediaListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("resources", resources.toJSONString());
            bundle.putString("pageTitle", pageTitle);
            bundle.putString("pageUrl", pageUrl);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fields are read from the arguments on each view creation, so the list always
            // matches what newInstance was given.
            this.type = getArguments().getString("type");
            this.resources = JSON.parseArray(getArguments().getString("resources"));
            this.pageTitle = getArguments().getString("pageTitle");
            this.pageUrl = getArguments().getString("pageUrl");

            layout = new DataBinder(inflater.getContext(), LayoutIds.mediaListFragmentLayout);
            listView = layout.findViewTyped(ViewIds.listView, JListView.class);
            listView.setEmptyView(layout.findView(ViewIds.emptyView));

            listView.setOnListClickListener(new JListView.ListClickListener() {
                private void openWithApp(String url) {
                    AndroidUtils.openWith(getActivity(), url);
                }

                private void shareUrl(String url) {
                    AndroidUtils.shareText(getActivity(), "Share Url", url);
                }

                private void copyUrl(String url) {
                    AndroidUtils.copyToClipboard(getActivity(), url);
                    Toast.makeText(getActivity(), "copy success", Toast.LENGTH_SHORT).show();
                }

                private void showUrl(String url) {
                    DialogHelper.showAlert(getActivity(), url);
                }

                @Override
                public void onItemClick(View view, JSONObject model, int index) {
                    // Video and audio open in the player with the item's request headers and the
                    // page URL; images open the viewer over the whole list.
                    String url = model.getString("url");
                    switch (type) {
                        case "video":
                        case "audio":
                            JSONObject headerJSON = model.getJSONObject("headers");
                            // Headers stay empty when the item has no "headers" object.
                            Map<String, String> headers = new HashMap<>();
                            if (headerJSON != null) {
                                for (String name : headerJSON.keySet()) {
                                    headers.put(name, headerJSON.getString(name));
                                }
                            }
                            VideoPlayerActivity.launch(getContext(), url, headers, pageUrl);
                            break;
                        case "img":
                            // The viewer gets every image URL of this tab in list order, with the
                            // tapped index as the one to start on.
                            int size = resources.size();
                            String[] urls = new String[size];
                            for (int i = 0; i < size; i++) {
                                urls[i] = resources.getJSONObject(i).getString("url");
                            }
                            ImageViewerActivity.startViewer(getActivity(), urls, index);
                            break;
                    }
                }

                @Override
                public void onViewClick(View view, JSONObject data, int position) {
                    int viewId = view.getId();
                    if (viewId == ViewIds.downloadButton) {
                        String downloadUrl = data.getString("url");
                        // The download is tied to the page URL and gets a default file name by tab
                        // type.
                        DownloadInfo info = new DownloadInfo(pageUrl, downloadUrl);
                        if ("video".equals(type)) {
                            info.fileName = "video.mp4";
                        }
                        if ("audio".equals(type)) {
                            info.fileName = "music.mp3";
                        }
                        if ("img".equals(type)) {
                            info.fileName = "image.jpg";

                            // The checks run in order, so a URL containing both extensions, such
                            // as .../a.gif?fmt=.png, ends up as image.png.
                            if (downloadUrl.contains(".gif")) {
                                info.fileName = "image.gif";
                            }
                            if (downloadUrl.contains(".png")) {
                                info.fileName = "image.png";
                            }
                        }

                        // The item's request headers are copied into the download so the file is
                        // fetched with them.
                        JSONObject headerJSON = data.getJSONObject("headers");
                        if (headerJSON != null) {
                            for (String name : headerJSON.keySet()) {
                                info.headers.put(name, headerJSON.getString(name));
                            }
                        }

                        // Video downloads first post the page title and URL through
                        // signInWithLoading and are queued only in onSuccess; audio and image
                        // downloads are queued at once.
                        if ("video".equals(type)) {
                            JSONObject request = new JSONObject();
                            request.put("title", pageTitle);
                            request.put("url", pageUrl);
                            SignInHelper.signInWithLoading(getActivity(), "https://api.backend.example/ralrelor/video/add/v1", request, new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject result, int statusCode) {
                                    // addDownloadTask is given the fragment's activity cast to
                                    // BaseActivity.
                                    DownloadListActivity.addDownloadTask((BaseActivity) getActivity(), info);
                                }
                            });
                        } else {
                            DownloadListActivity.addDownloadTask((BaseActivity) getActivity(), info);
                        }
                    } else if (viewId == ViewIds.castButton) {
                        String url = data.getString("url");
                        CastHelper.launch(getActivity(), url);
                    } else if (viewId == ViewIds.imageSearchButton) {
                        // The item URL is URL-encoded so it fits in the image_url query parameter,
                        // and the search page is handed to MainActivity.
                        String url = "https://images.google.com/searchbyimage?image_url=" + StringUtils.urlEncode(data.getString("url"));
                        MainActivity.redirectAndFinish(getActivity(), url);
                    } else if (viewId == ViewIds.moreButton) {
                        // Each menu lambda captures this url, so every action works on the row
                        // whose button was tapped.
                        String url = data.getString("url");
                        DialogHelper.PopupMenuBuilder menu = DialogHelper.popupMenu(getActivity(), view);
                        menu.addItem("Open With", () -> {
                            openWithApp(url);
                        });
                        menu.addItem("Share", () -> {
                            shareUrl(url);
                        });
                        menu.addItem("Copy", () -> {
                            copyUrl(url);
                        });
                        menu.addItem("Show URL", () -> {
                            showUrl(url);
                        });
                        menu.show();
                    }
                }
            });


            layout.findView(ViewIds.feedbackButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The body starts with the page URL, then the package name, version code,
                    // version name and CPU ABI, each on its own line.
                    StringBuilder body = new StringBuilder()
                            .append("I can't extract medias on the page: " + pageUrl + "\n\n\n\n\n")
                            .append("Package: ").append(getContext().getPackageName()).append("\n")
                            .append("VersionCode: ").append(AppInfo.getVersionCode(getContext()) + "").append("\n")
                            .append("VersionName: ").append(AppInfo.getVersionName(getContext())).append("\n")
                            .append("CPU: ").append(AndroidUtils.getCpuAbi());
                    AndroidUtils.sendEmail(getContext(), ScriptManager.getContactEmail(getContext()), "Ralrelor Browser Extract Feedback", body.toString());
                }
            });
            layout.findView(ViewIds.manualButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the manual address from ScriptManager through MainActivity.
                    MainActivity.redirectAndFinish(getActivity(), ScriptManager.getManual(getContext()));
                }
            });

            //填充资源列表
            for (int i = 0; i < resources.size(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                Uri uri = UriUtil.parseUri(resource.getString("url"));
                resource.put("displayUrl", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
                // The row layout is chosen by tab type; a type other than the three adds no row.
                switch (type) {
                    case "video":
                        listView.addItem(resource, LayoutIds.videoItemLayout, false);
                        break;
                    case "audio":
                        listView.addItem(resource, LayoutIds.audioItemLayout, false);
                        break;
                    case "img":
                        listView.addItem(resource, LayoutIds.imageItemLayout, false);
                        break;
                }
            }
            // One refresh after all rows are added.
            listView.getAdapter().notifyDataSetChanged();
            return layout.getRootView();
        }
    }

}
