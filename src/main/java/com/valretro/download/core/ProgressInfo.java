/*
 * Holds one task's progress percent, progress text and speed, each accessor locking the instance
 * so values set by download threads are seen by readers, with setProgress writing percent and text
 * together.
 */
package com.valretro.download.core;

import java.io.Serializable;

public final class ProgressInfo implements Serializable {
    synchronized public void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }

    synchronized public void setSpeed(long speed) {
        this.speed = speed;
    }

    synchronized public int getProgress() {
        return this.progress;
    }

    synchronized public String getProgressText() {
        return this.progressText;
    }

    synchronized public long getSpeed() {
        return this.speed;
    }

    private int progress;
    private String progressText;
    private long speed;
}
