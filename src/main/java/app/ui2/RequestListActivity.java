/*
 * Shows the requests a page made, grouped into categories under a header with a count. launch
 * copies the list into an ArrayList extra, so every RequestInfo must be Serializable; onCreate
 * reads it back, groups it by categoryOf and adds a header row then one row per request. A row's
 * copy button puts its URL on the clipboard, and its download button starts a download task with
 * the request's page URL, or the launching page's URL when the request has none.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.webview.RequestInfo;
import com.valretro.download.api.DownloadInfo;
import com.valretro.juicer.view.JListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;
import app.util.AndroidUtils;

/**
 * The requests a page made, by category, each one copyable and downloadable.
 */
public final class RequestListActivity extends ProxyActivity {

    /**
     * Each row is a category name followed by its extensions; rows are tried top to bottom, so a
     * path that two rows match goes to the earlier one.
     */
    private static final String[][] CATEGORIES = {
            {"Video", ".m3u8", ".mpd", ".mp4", ".webm", ".mkv", ".flv", ".mov", ".ts"},
            {"Audio", ".mp3", ".m4a", ".wav", ".flac", ".wma"},
            {"Image", ".png", ".jpg", ".jpeg", ".gif", ".svg", ".webp", ".ico", ".bmp"},
            {"JS", ".js"},
            {"CSS", ".css"},
    };

    public static void launch(BaseActivity activity, String url, String title, List<RequestInfo> requests) {
        Intent intent = ActivityProxy.createIntent(activity, RequestListActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // Copying into an ArrayList gives putExtra a Serializable list whatever List type the
        // caller passes.
        intent.putExtra("requests", new ArrayList<>(requests));
        activity.startActivity(intent);
    }

    /**
     * A request the page never made (a blocked one) has no page URL; the rest go by the path's
     * extension, "Other" when none matches.
     */
    static String categoryOf(RequestInfo request) {
        // The Blocked and Redirect checks come before the extension test, so a blocked ".mp4"
        // request counts as Blocked, not Video.
        if (request.pageUrl == null) return "Blocked";
        if (request.isRedirect) return "Redirect";
        String path = android.net.Uri.parse(request.url).getPath();
        // Lower-casing lets "/clip.MP4" match ".mp4"; the query is not part of getPath, so
        // "/a.js?v=2" still ends in ".js".
        path = path == null ? "" : path.toLowerCase();
        for (String[] category : CATEGORIES) {
            for (int i = 1; i < category.length; i++) {
                if (path.endsWith(category[i])) return category[0];
            }
        }
        return "Other";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.requestListLayout);
        getActivity().setTitle(getIntent().getStringExtra("title"));

        List<RequestInfo> requests = (List<RequestInfo>) getIntent().getSerializableExtra("requests");
        // LinkedHashMap keeps categories in the order their first request appears, not the order
        // of CATEGORIES.
        Map<String, List<RequestInfo>> categories = new LinkedHashMap<>();
        for (RequestInfo request : requests) {
            categories.computeIfAbsent(categoryOf(request), k -> new ArrayList<>()).add(request);
        }

        JListView listView = getView(ViewIds.listView, JListView.class);
        for (Map.Entry<String, List<RequestInfo>> category : categories.entrySet()) {
            JSONObject header = new JSONObject();
            // The header reads as the name and count, e.g. "Video (3)" for three video requests.
            header.put("title", category.getKey() + " (" + category.getValue().size() + ")");
            listView.addItem(header, LayoutIds.requestCategoryItem, false);
            for (RequestInfo request : category.getValue()) {
                JSONObject item = new JSONObject();
                item.put("url", request.url);
                // A blocked request has no pageUrl, so it takes the launching page's URL, which
                // the download button then passes on.
                item.put("pageUrl", request.pageUrl != null ? request.pageUrl : getIntent().getStringExtra("url"));
                listView.addItem(item, LayoutIds.requestItemLayout, false);
            }
        }
        listView.getAdapter().notifyDataSetChanged();
        // The empty view follows the whole request list; with no requests there are no headers
        // either.
        getView(ViewIds.emptyView).setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);

        listView.setOnListClickListener(new JListView.ListClickListener() {
            // Row taps do nothing; only the buttons inside a row act.
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
            }

            @Override
            public void onViewClick(View view, JSONObject item, int position) {
                String url = item.getString("url");
                if (view.getId() == ViewIds.copyUrlButton) {
                    AndroidUtils.copyToClipboard(getContext(), url);
                    Toast.makeText(getContext(), "copy success", Toast.LENGTH_SHORT).show();
                } else if (view.getId() == ViewIds.downloadButton) {
                    // DownloadInfo gets the page URL first and the request URL second.
                    DownloadListActivity.addDownloadTask(getActivity(), new DownloadInfo(item.getString("pageUrl"), url));
                }
            }
        });
    }
}
