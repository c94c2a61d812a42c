package app.download;

/**
 * Per-task download settings from M3u8Helper.getOptions.
 */
public final class TaskOptions {
    public int maxThreads;
    public boolean autoStart;
    public boolean keepCache;
}
