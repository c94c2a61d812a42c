/*
 * Lets the user pick one video stream, one audio track and any number of subtitles from an M3U8
 * playlist, and returns the choice as an M3U8ResolutionInfo result. pickResolution writes the
 * playlist as JSON into a cache file and starts this activity; onCreate reads and then deletes
 * that file. Each list stores its choice as a "selected" flag in the item data. Picking a new
 * video stream reloads the audio tracks and subtitle count for that stream's groups and clears any
 * chosen subtitles. ok reads the flags back into the shared resolutionInfo.
 */
package app.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.button.MaterialButton;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.ExtXStreamInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;
import app.pro.DrawableIds;
import app.pro.LayoutIds;
import app.pro.ViewIds;
import app.util.DialogHelper;

import org.apache.commons.io.FileUtils;

public class M3u8SelectActivity extends ActivityProxy {

    /**
     * Parsed from the cache file in onCreate; every index lookup below goes through its stream
     * list.
     */
    private M3U8 playlist;

    private TextView subtitleInfo;
    private MaterialButton selectButton;
    private JListView videoList, audioList;
    /**
     * Built up by subtitle picks and filled with the video and audio fields in ok.
     */
    private M3U8ResolutionInfo resolutionInfo = new M3U8ResolutionInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.m3u8_select_activity);

        String json;
        try {
            File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // Without the file there is no playlist, so the activity closes immediately.
            if (!file.exists()) {
                finish();
                return;
            }
            json = FileUtils.readFileToString(file, "utf-8");
            // Deleted once read, so each handed-over playlist is consumed by one launch.
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        playlist = JSON.parseObject(json, M3U8.class);

        subtitleInfo = getView(ViewIds.m3u8_subtitle_info, TextView.class);
        selectButton = getView(ViewIds.m3u8_select_subtitle, MaterialButton.class);
        videoList = getView(ViewIds.m3u8_video_list, JListView.class);
        audioList = getView(ViewIds.m3u8_audio_list, JListView.class);
        audioList.setEmptyView(getView(ViewIds.m3u8_audio_empty));

        videoList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject data, int position) {
                // Single choice: clear every flag, then set the clicked one.
                for (JListView.ListItem listItem : videoList.getAdapter().getItems()) {
                    listItem.data.put("selected", false);
                }
                data.put("selected", true);
                videoList.getAdapter().notifyDataSetChanged();
                // A new stream can point at different audio and subtitle groups, so those are
                // rebuilt.
                refresh(M3u8SelectActivity.this);
            }
        });
        audioList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject data, int position) {
                for (JListView.ListItem listItem : audioList.getAdapter().getItems()) {
                    listItem.data.put("selected", false);
                }
                data.put("selected", true);
                audioList.getAdapter().notifyDataSetChanged();
            }
        });

        // 加载视频和音频轨道
        for (ExtXStreamInf stream : playlist.EXT_X_STREAM_INF_LIST) {
            JSONObject item = new JSONObject();
            item.put("icon", DrawableIds.get_video);
            item.put("text", stream.getSummaryInfo());
            // Only the first stream added starts selected, because the list is empty just then;
            // e.g. three streams give flags true, false, false.
            item.put("selected", videoList.getAdapter().getItems().isEmpty());
            videoList.addItem(item, LayoutIds.video_item, false);
        }
        videoList.getAdapter().notifyDataSetChanged();

        // Must follow the stream loop, because loadTracks looks up the index of the selected
        // stream.
        loadTracks();
    }

    /**
     * Position of the first item flagged selected, or -1 when no item is.
     */
    private int selectedIndex(JListView listView) {
        int i = 0;
        for (JListView.ListItem item : listView.getAdapter().getItems()) {
            if (item.data.getBooleanValue("selected")) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Replaces rather than appends: the previous subtitle choice is cleared first. The indexes are
     * positions in mediaList, which matches the order of the dialog items.
     */
    private void onSubtitlesSelected(List<ExtXMedia> mediaList, Integer selections[]) {
        resolutionInfo.subtitleList.clear();
        for (int index : selections) {
            resolutionInfo.subtitleList.add(mediaList.get(index));
        }
        selectButton.setText("Select " + resolutionInfo.subtitleList.size() + " Subtitles");
    }

    public void selectSubtitle(View view) {
        ExtXStreamInf stream = playlist.EXT_X_STREAM_INF_LIST.get(selectedIndex(videoList));
        List<ExtXMedia> mediaList = playlist.getGroupExtXMedia(ExtXMedia.Type_SUBTITLES, stream.SUBTITLES);
        // No dialog is shown when the stream has no subtitle entries.
        if (mediaList.isEmpty()) return;

        String items[] = new String[mediaList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = mediaList.get(i).getSummaryInfo();
        }

        DialogHelper.showMultiChoice(getActivity(), "Select Subtitles", items, (indexes) -> {
            onSubtitlesSelected(mediaList, indexes);
        });
    }

    public void ok(View view) {
        Intent intent = new Intent();
        ExtXStreamInf stream = playlist.EXT_X_STREAM_INF_LIST.get(selectedIndex(videoList));
        resolutionInfo.videoUrl = stream.url;
        resolutionInfo.videoBANDWIDTH = stream.BANDWIDTH;
        resolutionInfo.videoCODECS = stream.CODECS;
        // The first flagged audio item wins; with an empty audio list the audio field is left as
        // it was.
        for (JListView.ListItem item : audioList.getAdapter().getItems()) {
            if (item.data.getBooleanValue("selected")) {
                resolutionInfo.audio = (ExtXMedia) item.data.get("media");
                break;
            }
        }
        // pickResolution reads this back under the same key with getSerializableExtra.
        intent.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void loadTracks() {
        ExtXStreamInf stream = playlist.EXT_X_STREAM_INF_LIST.get(selectedIndex(videoList));

        // The old stream's tracks are dropped before the new stream's audio group is listed.
        audioList.getAdapter().clear(false);
        for (ExtXMedia media : playlist.getGroupExtXMedia(ExtXMedia.Type_AUDIO, stream.AUDIO)) {
            // The media is turned into a JSON object for display fields, and the original object
            // is also kept under "media" so ok can return it.
            JSONObject item = JSON.parseObject(JSON.toJSONString(media));
            item.put("icon", DrawableIds.get_audio);
            item.put("text", media.getSummaryInfo());
            item.put("selected", audioList.getAdapter().getItems().isEmpty());
            item.put("media", media);
            audioList.addItem(item, LayoutIds.video_item, false);
        }
        audioList.getAdapter().notifyDataSetChanged();

        // 更新字幕数量
        List<ExtXMedia> mediaList = playlist.getGroupExtXMedia(ExtXMedia.Type_SUBTITLES, stream.SUBTITLES);
        subtitleInfo.setText("found " + mediaList.size() + " subtitles");
        selectButton.setText("Select 0 Subtitles");
        // Subtitles chosen for the previous stream no longer apply, so the choice and its button
        // label are reset.
        resolutionInfo.subtitleList.clear();
    }

    static void refresh(M3u8SelectActivity self) {
        self.loadTracks();
    }

    public static void pickResolution(BaseActivity activity, M3U8 playlist, Consumer<M3U8ResolutionInfo> callback) {
        activity.startForResult(new ActivityResultContract2<M3U8ResolutionInfo>() {
            @Override
            public M3U8ResolutionInfo parseResult(int resultCode, Intent data) {
                // Read under the same key that ok writes.
                return (M3U8ResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                try {
                    // Same cache path that onCreate reads; any leftover file is removed before the
                    // new playlist is written.
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if (file.exists()) {
                        file.delete();
                    }
                    FileUtils.writeStringToFile(file, JSON.toJSONString(playlist), "utf-8");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return ActivityProxy.createIntent(activity, M3u8SelectActivity.class);
            }

            @Override
            public void onActivityResult(boolean ok, M3U8ResolutionInfo data) {
                // The callback runs only on an OK result; a cancel is dropped.
                if (ok) {
                    callback.accept(data);
                }
            }
        });
    }
}
