/*
 * Records a live HLS stream by polling its playlist until the recording is stopped or ended. start
 * spawns a thread running runLiveDownload. That loop refetches the playlist and queues each
 * segment URL missing from the recent-URL cache onto an eight-thread pool. It also appends one
 * JSON line per queued segment to a log named after the MD5 of the playlist URL. Pool workers
 * report back through dispatchTsResult into onTsDownloaded, which grows the byte count or
 * resubmits failures. finishLive stops the loop and, on another thread, buildMergeData turns the
 * log into a local video.m3u8 that mergeM3u8 combines.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXKey;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import app.download.DownloadManager;
import app.util.HttpDownloader;
import app.util.StringUtils;
import m3u8.M3u8Merger;

import com.alibaba.fastjson.JSON;

import org.apache.commons.io.FileUtils;

/**
 * 直播M3U8下载器
 */
public final class M3U8LiveTask extends DownloadTask {
    private static final String TAG = "M3U8LiveTask";

    /**
     * Live progress carries only a byte-size text; the percent stays 0 because a live stream has
     * no known length.
     */
    private ProgressInfo progressInfo = new ProgressInfo();

    /**
     * Bytes of segment files on disk: start seeds it from existing .ts files and each fresh
     * download adds its size, both under the task's lock.
     */
    private long downloadedBytes = 0;

    /**
     * Cleared by stop or by an interrupted sleep; the poll loop and the download callbacks check
     * it before acting.
     */
    private volatile boolean running = false;

    /**
     * Created by start, then shut down and nulled by stop; the poll loop queues segments only
     * while it is non-null.
     */
    private ExecutorService downloadPool;

    /**
     * Rebuilt on each runLiveDownload from the segment log.
     */
    private volatile RecentUrlCache recentUrls;

    public M3U8LiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    synchronized private boolean isRunning(){
        return running;
    }

    /**
     * Builds the playlist of downloaded segments and hands it to mergeM3u8; any failure, including
     * a missing segment log, ends the task through fail.
     */
    private void mergeSegments() {  //直播转点播
        try {
            M3U8MergeData mergeData = M3U8LiveTask.buildMergeData(getTaskId(), cacheDir);
            Log.d(TAG, "下载完成开始合并");
            mergeM3u8(mergeData);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Poll loop for one live task, on its own thread, until running is cleared, the playlist fails
     * too often with auto-end on, or an error ends it.
     */
    private void runLiveDownload(Plan plan) {
        recentUrls = new RecentUrlCache();

        File videoJsonFile = new File(cacheDir + StringUtils.md5(plan.url) + ".json");
        // Reloading logged URLs into the cache stops a restart from fetching segments already on
        // disk; the first poll then forgets the old ones the playlist no longer lists.
        if (videoJsonFile.exists()) {
            List<String> lines = null;
            // An unreadable log ends the task before any polling, while a single unparsable line
            // is only skipped.
            try {
                lines = FileUtils.readLines(videoJsonFile, "utf-8");
            } catch (IOException e) {
                fail(e);
                return;
            }
            for (String line : lines) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                try {
                    LiveTsInfo liveTsInfo = JSON.parseObject(line, LiveTsInfo.class);
                    recentUrls.addUrl(liveTsInfo.url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "直播读取本地video.json完成");

        // Counts playlist fetch failures in a row; any successful fetch resets it to 0.
        int readM3u8ErrorCount = 0;
        while (isRunning()) {
            M3U8 m3u8 = null;
            //直播后台读取m3u8
            try {
                Log.d(TAG, "直播开始读取m3u8");
                File tmpFile = new File(cacheDir + "tmp.m3u8");
                // Fetches the playlist into a scratch file in the cache dir and parses its text;
                // the scratch file is deleted once parsed.
                m3u8 = M3U8.parse(HttpDownloader.downloadFile(plan.url, plan.getHeader(), tmpFile.getAbsolutePath(), null), FileUtils.readFileToString(tmpFile, "utf-8"));
                tmpFile.delete();
                readM3u8ErrorCount = 0;
            } catch (IOException e) {
                Log.d(TAG, "直播读取m3u8错误:" + e.getMessage());
                e.printStackTrace();

                readM3u8ErrorCount += 1;
                // On the fifth failure in a row with autoEndLive set, the recording is ended and
                // merged; otherwise the count restarts and polling goes on, failed rounds waiting
                // the 2000 ms default.
                if (readM3u8ErrorCount >= 5) {  //直播读取m3u8重试5次错误，直播结束
                    if (DownloadManager.getCallback().getConfig().autoEndLive) {
                        Log.d(TAG, "直播读取m3u8重试5次错误，直播结束");
                        finishLive();
                        break;
                    } else {
                        m3u8 = null;
                        readM3u8ErrorCount = 0;
                    }
                }
            }

            // The fetch can take long, so a stop made meanwhile is caught here before any segment
            // is queued.
            if (!isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }

            // duration ends as the length of the last new segment in this round, or stays 0 when
            // none was new.
            double duration = 0;
            double waitMillis = 2000;
            try {
                if (m3u8 != null) {
                    // Only AES-128 is accepted, and only with proVersion set; the method is stored
                    // on the plan first, and either exception reaches the outer catch and ends the
                    // task through fail.
                    if (m3u8.isEncrypted()) {
                        String method = m3u8.getEncryptMethod();
                        Plan.updateM3U8EncryptMethod(getTaskId(), method);
                        boolean supportEncryptTs = method.equals("AES-128");
                        if (!supportEncryptTs) {
                            throw new UnsupportedOperationException("unsupport " + method + " encrypted m3u8");
                        }
                        boolean proVersion = DownloadManager.getCallback().getConfig().proVersion;
                        if (proVersion == false) {
                            throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
                        }
                    }

                    // Keys are cached as files named by the MD5 of the key URI, so a key shared by
                    // many segments is fetched once; a failed key fetch ends the task.
                    for (ExtInf extInf : m3u8.EXT_INF_LIST) {
                        ExtXKey extXKey = extInf.extXKey;
                        if (extXKey != null) {
                            File keyFile = new File(cacheDir + StringUtils.md5(extXKey.URI) + ".key");
                            if (keyFile.exists() == false) {
                                try {
                                    HttpDownloader.downloadFile(extXKey.URI, plan.getHeader(), keyFile.getAbsolutePath(), null);
                                } catch (Exception e) {
                                    throw new IOException("download encrypt key error: " + e.getMessage());
                                }
                            }
                        }
                    }

                    recentUrls.forgetUnlisted(m3u8.EXT_INF_LIST.stream().map(extInf -> extInf.url).collect(Collectors.toSet()));
                    boolean existNewTs = false;
                    for (ExtInf extInf : m3u8.EXT_INF_LIST) {
                        String url = extInf.url;
                        // Skips segments in the recent cache, which forgets no URL the playlist
                        // still lists, however long its window.
                        if (recentUrls.containsUrl(url)) {
                            Log.d(TAG, "直播" + url + "已经下载过");
                            continue;
                        }

                        if (downloadPool != null) {
                            // Each segment gets a random file name, so the log line is the only
                            // link from its URL to its file; the URL is cached and logged right
                            // after queuing, before the download finishes.
                            String tsFile = cacheDir + UUID.randomUUID().toString() + ".ts";
                            downloadPool.submit(new TsDownloader(this, url, plan.getHeader(), tsFile, extInf.extXKey));
                            try {
                                recentUrls.addUrl(url);
                                LiveTsInfo liveTsInfo = new LiveTsInfo();
                                liveTsInfo.url = url;
                                liveTsInfo.duration = extInf.duration;
                                liveTsInfo.filePath = tsFile;
                                // Lines are appended in playlist order, and buildMergeData follows
                                // that order when it rebuilds the recording.
                                FileUtils.writeStringToFile(videoJsonFile, JSON.toJSONString(liveTsInfo) + "\n", "utf-8", true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        duration = extInf.duration;
                        Log.d(TAG, "直播下载ts:" + url);
                        existNewTs = true;
                    }
                    if (existNewTs == false) {
                        Log.d(TAG, "直播没有新的ts文件");
                    }
                } else {
                    Log.d(TAG, "直播m3u8为空");
                }
            } catch (Exception e) {
                // A stop while queuing shuts the pool down under the submit; that is no failure
                if (isRunning()) {
                    fail(e);
                }
                break;
            }

            // Wait choice, e.g. a last new segment of 6.0 s sleeps 6000 ms; no new segment with
            // EXT_X_TARGETDURATION 10 sleeps 7000 ms; otherwise 2000 ms.
            if (duration > 0) {
                waitMillis = duration * 1000;
            } else if (m3u8 != null && m3u8.EXT_X_TARGETDURATION > 0) {
                waitMillis = m3u8.EXT_X_TARGETDURATION * 700;
            }
            try {
                Log.d(TAG, "直播等待" + ((long) waitMillis) + ", duration=" + duration);
                Thread.sleep((long) waitMillis);
            } catch (InterruptedException e) {
                // The loop then ends at its next running check.
                running = false;
            }
        }
        Log.d(TAG, "直播下载结束");
    }

    /**
     * Runs on pool threads and shares the task's lock with start, stop and the byte counter, and
     * does nothing once the task is stopped. A success of size 0 means the file was already on
     * disk and counted by start. A failed segment is resubmitted while its count is below 5, so it
     * gets at most six attempts before being skipped, its URL staying cached and logged.
     */
    private synchronized void onTsDownloaded(TsDownloader tsDownloader, boolean success, long fileSize){
        if(isRunning()) {
            if (success) {
                if(fileSize > 0){
                    addDownloadedBytes(fileSize);
                    progressInfo.setProgress(0, StringUtils.formatSize(getDownloadedBytes()));
                    reportProgress();
                }
            } else {
                if (tsDownloader.getRetryCount() < 5) {
                    tsDownloader.incrementRetryCount();
                    downloadPool.submit(tsDownloader);
                    Log.d(TAG, "直播下载ts失败，进入重试， 当前重试次数:" + tsDownloader.getRetryCount() + ", url=" + tsDownloader.getUrl());
                }else {
                    Log.d(TAG, "直播下载ts失败，超过重试次数，跳过");
                }
            }
        }
    }

    private synchronized void addDownloadedBytes(long add){
        downloadedBytes += add;
    }

    synchronized private long getDownloadedBytes() {
        return downloadedBytes;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return this.progressInfo;
    }

    @Override
    public synchronized void start() {
        final Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }

        downloadedBytes = 0;
        for (File file : new File(cacheDir).listFiles()) {
            if (file.getName().endsWith(".ts")) {
                addDownloadedBytes(file.length());
            }
        }

        running = true;
        downloadPool = Executors.newFixedThreadPool(8);
        Log.d(TAG, "直播开始下载");
        new Thread(() -> {
            runLiveDownload(plan);
        }).start();
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (downloadPool != null) {
            downloadPool.shutdownNow();
            downloadPool = null;
        }
    }

    /**
     * Merging runs on a new thread while stop halts polling; the merge keeps only segment files
     * that exist and are non-empty when the log is read.
     */
    public synchronized void finishLive() {
        new Thread(() -> {
            mergeSegments();
        }).start();
        stop();
    }

    /**
     * 近期下载的ts地址缓存
     * 用于避免短时间内对同一个文件重复下载
     */
    private static class RecentUrlCache {

        /**
         * Oldest first, so forgetUnlisted drops old entries before recent ones; containsUrl scans
         * the list linearly.
         */
        private LinkedList<String> urls = new LinkedList<>();

        public synchronized void addUrl(String url) {
            urls.add(url);
        }

        /**
         * Drops the oldest URLs beyond 32 that the playlist no longer lists; a listed one dropped
         * would be fetched again.
         */
        public synchronized void forgetUnlisted(Set<String> listed) {
            // The size is rechecked each step, e.g. 40 cached URLs whose oldest 10 are unlisted
            // lose the oldest 8 and stop at 32; if only 5 are unlisted those 5 go and 35 remain.
            for (Iterator<String> it = urls.iterator(); urls.size() > 32 && it.hasNext(); ) {
                if (!listed.contains(it.next())) {
                    it.remove();
                }
            }
        }

        public synchronized boolean containsUrl(String url) {
            return urls.contains(url);
        }
    }

    /**
     * Downloads one segment to its final path, decrypting when the playlist gave it a key, then
     * reports through dispatchTsResult; on retry the same instance is resubmitted and keeps its
     * count.
     */
    private static class TsDownloader implements Runnable {
        private int retryCount = 0;
        private M3U8LiveTask task;
        private Map<String, String> headers;
        private ExtXKey key;
        private String url;
        private String filePath;

        public TsDownloader(M3U8LiveTask task, String url, Map<String, String> headers, String filePath, ExtXKey key) {
            this.task = task;
            this.url = url;
            this.headers = headers;
            this.filePath = filePath;
            this.key = key;
        }

        public synchronized int getRetryCount() {
            return retryCount;
        }

        public String getUrl() {
            return url;
        }

        public synchronized void incrementRetryCount() {    //原子操作
            retryCount += 1;
        }

        @Override
        public void run() {
            // A finished file means an earlier attempt or run fetched it; reporting 0 bytes keeps
            // it from being counted twice.
            if (new File(filePath).exists()) {
                dispatchTsResult(task, this, true, 0);
                return;
            }

            // Writing to a side file keeps a partial download from looking finished to this check
            // or to buildMergeData.
            File tmpFile = new File(filePath + "_downloading");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            try {
                HttpDownloader.downloadFile(url, this.headers, tmpFile.getAbsolutePath(), null);
                File file = new File(filePath);
                // Encrypted data goes through the callback's decrypt into the final file;
                // unencrypted data is just renamed.
                if (key != null) {  //已加密
                    DownloadManager.getCallback().decrypt(tmpFile, file, key);
                    tmpFile.delete();
                } else {
                    tmpFile.renameTo(file);
                }
                // If the task was deleted meanwhile, the file is removed and nothing is reported.
                if (Plan.getPlan(task.getTaskId()) != null) {   //任务未删除
                    dispatchTsResult(task, this, true, file.length());
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                Log.d(TAG, "下载文件失败: " + url);
                e.printStackTrace();
                // Any exception is reported as a failed attempt; onTsDownloaded ignores it once
                // the task is stopped.
                dispatchTsResult(task, this, false, 0);
            }
        }
    }

    /**
     * One line of the segment log: source URL, local file path and the playlist duration in
     * seconds.
     */
    private static class LiveTsInfo implements Serializable {
        public String url;
        public String filePath;
        public double duration;
    }

    static void dispatchTsResult(M3U8LiveTask liveTask, TsDownloader tsDownloader, boolean success, long bytesDownloaded){
        liveTask.onTsDownloaded(tsDownloader, success, bytesDownloaded);
    }

    /**
     * Reads the segment log in order and keeps entries whose file exists and is non-empty. Each
     * kept entry points at its local file with its logged duration, and the result is written to
     * video.m3u8 in the cache dir, replacing any older one. A missing log throws IOException.
     */
    public static M3U8MergeData buildMergeData(long taskId, String cacheDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        plan.getExtralM3U8ResolutionInfo();
        M3U8MergeData mergeData = new M3U8MergeData();
        mergeData.fileName = plan.fileName;

        File videoJson = new File(cacheDir + StringUtils.md5(plan.url) + ".json");
        List<ExtInf> extInfs = new LinkedList<>();
        for (String line : FileUtils.readLines(videoJson, "utf-8")) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }

            LiveTsInfo liveTsInfo;
            try {
                // An unparsable line is skipped rather than failing the merge.
                liveTsInfo = JSON.parseObject(line, LiveTsInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            File tsFile = new File(liveTsInfo.filePath);
            if (tsFile.exists() && tsFile.isFile() && tsFile.length() > 0) {
                ExtInf extInf = new ExtInf();
                extInf.duration = liveTsInfo.duration;
                extInf.url = liveTsInfo.filePath;
                extInfs.add(extInf);
            }
        }

        File m3u8File = new File(cacheDir + "video.m3u8");
        if (m3u8File.exists()) {
            m3u8File.delete();
        }
        FileUtils.writeStringToFile(m3u8File, M3u8Merger.generateM3u8(extInfs));
        mergeData.m3u8File = m3u8File;
        return mergeData;
    }
}
