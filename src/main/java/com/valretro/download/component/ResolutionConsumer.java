/*
 * Raw Consumer given to the M3U8 resolution picker. It carries the task's id, plan, URL and
 * listener so the pick can be applied later on a background thread.
 */
package com.valretro.download.component;

import android.content.Context;

import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import java.util.function.Consumer;

public final class ResolutionConsumer implements Consumer {
    public final ItemClickListener listener;
    public final Context context;
    public final long taskId;
    public final Plan plan;
    public final String url;

    public ResolutionConsumer(ItemClickListener listener, long taskId, Context context, Plan plan, String url) {
        this.listener = listener;
        this.taskId = taskId;
        this.context = context;
        this.plan = plan;
        this.url = url;
    }

    @Override
    public final void accept(Object obj) {
        // A picked object that isn't an M3U8ResolutionInfo throws ClassCastException.
        ItemClickListener.resolveM3u8(this.listener, this.taskId, this.context, this.plan, this.url, (M3U8ResolutionInfo) obj);
    }
}
