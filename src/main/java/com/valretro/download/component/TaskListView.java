/*
 * List view of all stored download plans. Each getData call rebuilds every row as a JSONObject
 * holding display strings and flags derived from the plan's status and type, then notifies the
 * adapter once. startMonitor runs a background loop that posts getData to the UI thread every 1.5
 * seconds until stopMonitor clears the flag. Button taps go to ItemClickListener, which reads
 * castEnabled and forwards cast and error reports to the optional Listener.
 */
package com.valretro.download.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import app.pro.LayoutIds;
import app.util.StringUtils;
import app.util.UiUtils;

public final class TaskListView extends FrameLayout {
    private JListView listView;
    /**
     * Optional; ItemClickListener checks it for null before calling it.
     */
    Listener listener;
    boolean castEnabled = false;
    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated, and listView stays null.
        if(isInEditMode()){
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        listView = (JListView) inflater.inflate(LayoutIds.listLayout, null);

        this.addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        //注册监听
        listView.setOnListClickListener(new ItemClickListener(this, context));
    }




    /**
     * Volatile so the monitor thread sees the false that stopMonitor writes from another thread.
     */
    private volatile boolean monitoring;
    /**
     * Each call starts a new thread, so two calls without a stop run two refresh loops. The
     * context must be an Activity for the cast below. The loop ends within about 1.5 seconds of
     * stopMonitor, and an interrupt is only logged while the loop keeps going.
     */
    public void startMonitor(){
        this.monitoring = true;

        Thread thread = new Thread(new Runnable() {

            //主线程刷新下载数据
            private void refreshData(){
                getData();
            }

            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(),"下载监控开始");
                while (monitoring){
                    // 1.5秒刷新一次
                    UiUtils.runOnUiThread((Activity)TaskListView.this.getContext(), () -> refreshData());
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(),"下载监控结束");
            }
        });

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }




    public void stopMonitor(){
        this.monitoring = false;
    }



    /**
     * Touches the adapter, so it must run on the UI thread. The monitor posts it there, and
     * ItemClickListener calls it from click handlers.
     */
    public void getData(){
        //清空列表
        listView.getAdapter().clear(false);

        for(Plan plan : Plan.getPlanList() ){
            JSONObject h = new JSONObject();
            h.put("id", plan.getId());
            h.put("type", plan.type);
            h.put("url", plan.url);
            h.put("targetUri", plan.targetUri);
            h.put("size", StringUtils.formatSize(plan.fileSize));
            h.put("status", plan.status);
            h.put("speed", StringUtils.formatSize(plan.speed) + " / s");
            h.put("progress", plan.progressText);
            h.put("canOperate", true );
            h.put("isM3U8Encrypted", !StringUtils.isEmpty(plan.m3u8EncryptMethod));

            if(!StringUtils.isEmpty(plan.m3u8EncryptMethod)){
                h.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod );
            }

            String status = plan.status;
            h.put("isFinish", Plan.Status_Finish.equals(status));
            h.put("canPause", Plan.Status_Downloading.equals(status));
            h.put("canStart", Plan.Status_Failed.equals(status));
            // Speed shows only while downloading. Live types instead get canFinish and never show
            // speed.
            h.put("canShowSpeed", h.getBooleanValue("canPause"));

            if(plan.type == Plan.Type_M3U8_Live || plan.type == Plan.Type_Mpd_Live){
                h.put("canFinish", h.getBooleanValue("canPause"));
                h.put("canShowSpeed", false);
            }

            // A plan awaiting a resolution pick gets canResolution, and its progress text is
            // forced to 100%.
            if(Plan.Status_Resolution.equals(status)){
                h.put("canResolution", true );
                h.put("progress", "100%");
            }

            // fileUrl is the saved target when there is one, otherwise the source URL.
            h.put("fileUrl", plan.url);
            if(!StringUtils.isEmpty(plan.targetUri)){
                h.put("fileUrl", plan.targetUri);
            }


            boolean showRemark = false;
            h.put("remark", plan.remark);

            // The remark is shown only for a failed plan with a non-empty remark.
            if(Plan.Status_Failed.equals(status) && !StringUtils.isEmpty(plan.remark)){
                showRemark = true;
            }
            h.put("showRemark", showRemark );

            // A type not listed here leaves the row without a taskType key.
            switch (plan.type){
                case Plan.Type_Mpd_Live: h.put("taskType", "MPD Live"); break;
                case Plan.Type_Mpd: h.put("taskType", "MPD"); break;
                case Plan.Type_Parallel: h.put("taskType", "Parallel"); break;
                case Plan.Type_M3U8_Live: h.put("taskType", "M3U8 Live"); break;
                case Plan.Type_M3U8: h.put("taskType", "M3U8"); break;
                case Plan.Type_Common: h.put("taskType", "File"); break;
            }

            listView.addItem(h, LayoutIds.itemLayout, false);
        }

        listView.getAdapter().notifyDataSetChanged();
    }



    //设置投屏
    public void setCastEnable(boolean enable) {
        this.castEnabled = enable;
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public interface Listener {
        void onWatchOnTv(String url);
        void onReportError(String url);
    }
}
