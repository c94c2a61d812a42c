/*
 * Lets the user pick one video and one audio representation from a parsed MPD manifest, and
 * returns their ids as an MPDResolutionInfo result. Like the M3U8 picker, pickMpdResolution hands
 * over the manifest by writing it as JSON to a cache file, which onCreate reads and deletes. Video
 * and audio adaptation sets fill two lists whose items carry the representation id and a
 * "selected" flag. Clicks keep at most one flag set per list, and ok returns the ids of the
 * flagged items.
 */
package app.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.BaseActivity;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Representation;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import app.activity.result.ActivityResultContract2;
import app.pro.DrawableIds;
import app.pro.LayoutIds;
import app.pro.ViewIds;

import org.apache.commons.io.FileUtils;

public class MpdSelectActivity extends ActivityProxy {

    /**
     * Only used in onCreate to fill the lists.
     */
    private Mpd mpd;

    private JListView videoList, audioList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.mpd_select_activity);

        String json;
        try {
            File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // With no handed-over manifest there is nothing to show, so the activity closes.
            if (!file.exists()) {
                finish();
                return;
            }
            json = FileUtils.readFileToString(file, "utf-8");
            // Deleted once read, so the manifest is consumed by one launch.
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        mpd = JSON.parseObject(json, Mpd.class);

        // The MPD layout reuses the M3U8 screen's view ids.
        videoList = getView(ViewIds.m3u8_video_list, JListView.class);
        audioList = getView(ViewIds.m3u8_audio_list, JListView.class);
        audioList.setEmptyView(getView(ViewIds.m3u8_audio_empty));

        videoList.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject data, int position) {
                // Clear every flag, then mark the clicked item; unlike the M3U8 picker, nothing
                // else is reloaded.
                for (JListView.ListItem listItem : videoList.getAdapter().getItems()) {
                    listItem.data.put("selected", false);
                }
                data.put("selected", true);
                videoList.getAdapter().notifyDataSetChanged();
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
        for (AdaptationSet adaptationSet : mpd.period.adaptationSetList) {
            // Adaptation sets of any other content type are skipped.
            if (AdaptationSet.ContentType_Video.equals(adaptationSet.contentType)) {
                for (Representation representation : adaptationSet.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", representation.id);
                    item.put("icon", DrawableIds.get_video);
                    item.put("text", representation.getSummaryInfo());
                    // Only the first representation across all video sets starts selected; e.g.
                    // two video sets with 3 and 2 representations give true, false, false, false,
                    // false.
                    item.put("selected", videoList.getAdapter().getItems().isEmpty());
                    videoList.addItem(item, LayoutIds.video_item2, false);
                }
                videoList.getAdapter().notifyDataSetChanged();
            } else if (AdaptationSet.ContentType_Audio.equals(adaptationSet.contentType)) {
                for (Representation representation : adaptationSet.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", representation.id);
                    item.put("icon", DrawableIds.get_audio);
                    item.put("text", representation.getSummaryInfo());
                    // Same rule for audio: only the first audio representation of the whole
                    // manifest starts selected.
                    item.put("selected", audioList.getAdapter().getItems().isEmpty());
                    audioList.addItem(item, LayoutIds.video_item2, false);
                }
                audioList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void ok(View view) {
        Intent intent = new Intent();
        MPDResolutionInfo resolutionInfo = new MPDResolutionInfo();
        for (JListView.ListItem listItem : videoList.getAdapter().getItems()) {
            if (listItem.data.getBooleanValue("selected")) {
                // An id stays unset in the result when no item in its list is flagged, e.g. for a
                // manifest with no audio set.
                resolutionInfo.videoRepresentationId = listItem.data.getString("id");
                break;
            }
        }
        for (JListView.ListItem listItem : audioList.getAdapter().getItems()) {
            if (listItem.data.getBooleanValue("selected")) {
                resolutionInfo.audioRepresentationId = listItem.data.getString("id");
                break;
            }
        }

        // pickMpdResolution reads this back under the same key.
        intent.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public static void pickMpdResolution(BaseActivity activity, Mpd mpd, Consumer<MPDResolutionInfo> callback) {
        activity.startForResult(new ActivityResultContract2<MPDResolutionInfo>() {
            @Override
            public MPDResolutionInfo parseResult(int resultCode, Intent data) {
                return (MPDResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public Intent createIntent(Context context) {
                try {
                    // Same path that onCreate reads; any leftover file is deleted first.
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if (file.exists()) {
                        file.delete();
                    }
                    FileUtils.writeStringToFile(file, JSON.toJSONString(mpd), "utf-8");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return ActivityProxy.createIntent(activity, MpdSelectActivity.class);
            }

            @Override
            public void onActivityResult(boolean ok, MPDResolutionInfo data) {
                // The callback runs only on an OK result.
                if (ok) {
                    callback.accept(data);
                }
            }
        });
    }
}
