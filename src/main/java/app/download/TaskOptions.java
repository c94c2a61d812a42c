package app.download;

/**
 * Per-task download settings from M3u8Helper.getConfig.
 */
public final class TaskOptions {
    public int threadCount;
    public boolean proVersion;
    public boolean autoEndLive;
}
