/*
 * Collects FFmpeg log lines per execution id so they can be read after a run. startCollecting
 * installs a global log callback that appends "LEVEL text" lines to a buffer for each id. takeLog
 * removes and returns that buffer, so a second call for the same id returns an empty string.
 */
package com.valretro.download.core;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// ffmpeg日志持有
public class FFmpegLogHolder {
    private static Map<Long, StringBuilder> logBuffers = new ConcurrentHashMap<>();

    public static String takeLog(long taskId) {
        StringBuilder b = logBuffers.remove(taskId);
        if (b != null) {
            return b.toString();
        }
        return "";
    }

    public static void startCollecting() {
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                StringBuilder builder = logBuffers.get(message.getExecutionId());
                if (builder == null) {
                    builder = new StringBuilder();
                    logBuffers.put(message.getExecutionId(), builder);
                }
                builder.append(message.getLevel().name()).append(" ").append(message.getText()).append("\n");
            }
        });
    }
}
