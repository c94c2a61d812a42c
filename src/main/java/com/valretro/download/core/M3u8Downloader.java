/*
 * Downloads the segments of an HLS playlist into a cache directory, then builds local playlists
 * for merging. start() resets the counters and runs queueSegments on its own thread, which parses
 * the plan's playlist, or the chosen variant of a master one, plus any selected audio and subtitle
 * playlists, caches each as JSON and turns every entry into a SegmentTask. Tasks whose file exists
 * count as done and the rest run on a fixed pool, adding bytes through addDownloadedBytes and
 * finishing through onSegmentResult. A low-priority thread reports progress every 1.5 s, and once
 * completedSegments reaches segmentCount, mergeWhenComplete stops the pool and runs
 * createMergeData and mergeM3u8 on a new thread.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXKey;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.download.DownloadManager;
import app.util.FileUtils2;
import app.util.HttpDownloader;
import app.util.StringUtils;
import app.util.UriUtil;

import org.apache.commons.io.FileUtils;

// 下载m3u8并缓存为json, 然后下载每个ts片
// 每个ts片都下载完成后生成一个video.m3u8和audio.m3u8
// 生成stream.m3u8
public final class M3u8Downloader extends DownloadTask {
    private static final String TAG = "m";
    /**
     * A Vector, so worker threads add to it without outside locking; its size against segmentCount
     * drives progress and the merge.
     */
    private Vector<SegmentTask> completedSegments = new Vector<SegmentTask>(); // 已经下载的任务
    private ProgressInfo progressInfo = new ProgressInfo();
    private ExecutorService threadPool;
    /**
     * Total tasks across video, audio and subtitle playlists, set by queueSegments before any task
     * is submitted.
     */
    private volatile int segmentCount = 0; //片段总数量
    /**
     * Not seeded from disk; monitorProgress only uses its change between ticks.
     */
    private long downloadedBytes = 0;
    /**
     * Becomes true only after every task is queued and is cleared by stop(); it gates the monitor
     * loop and merging.
     */
    private volatile boolean running = false;

    public M3u8Downloader(DownloadService downloadService, long planId) {
        super(downloadService, planId);
    }

    /**
     * Works from cached playlist JSON only. The video playlist, or the chosen variant of a master
     * one, becomes video.m3u8. With audio or subtitles it also writes audio.m3u8 and one playlist
     * per subtitle language, and returns stream.m3u8, a master playlist pointing at video.m3u8 and
     * at audio.m3u8 when present, with the subtitle files listed separately.
     */
    public static M3U8MergeData createMergeData(long planId, String cacheDir) throws IOException {
        Plan plan = Plan.getPlan(planId);
        M3U8ResolutionInfo resolutionInfo = plan.getExtralM3U8ResolutionInfo();
        M3U8MergeData mergeData = new M3U8MergeData();
        mergeData.fileName = plan.fileName;
        M3U8 m3U8 = loadM3u8Cache(cacheDir, plan.url);
        if (m3U8.isMaster()) {
            m3U8 = loadM3u8Cache(cacheDir, resolutionInfo.videoUrl);
        }
        File videoFile = new File(cacheDir + "video.m3u8");
        m3U8.toLocalM3U8File(videoFile, cacheDir);
        boolean hasAudio = false;
        boolean hasSubtitles = false;
        if (resolutionInfo != null) {
            hasAudio = resolutionInfo.audio != null;
            hasSubtitles = !resolutionInfo.subtitleList.isEmpty();
        }
        // Example: one variant with no audio group and no subtitles returns video.m3u8 itself and
        // writes no stream.m3u8.
        if (!hasAudio && !hasSubtitles) {
            mergeData.m3u8File = videoFile;
            return mergeData;
        }
        File audioFile = new File(cacheDir + "audio.m3u8");
        if (hasAudio) {
            M3U8 audioM3U8 = loadM3u8Cache(cacheDir, resolutionInfo.audio.URI);
            audioM3U8.toLocalM3U8File(audioFile, cacheDir);
        }
        List<File> subtitleFileList = new LinkedList<File>();
        for (ExtXMedia subtitle : resolutionInfo.subtitleList) {
            // The name comes from the subtitle's LANGUAGE value, so a name that resolves outside
            // the cache directory is skipped.
            File subtitleFile = new File(cacheDir + subtitle.LANGUAGE + ".m3u8");
            if (!isInsideDir(subtitleFile, cacheDir)) {
                Log.d(TAG, "字幕文件名无效: " + subtitle.LANGUAGE);
                continue;
            }
            M3U8 subtitleM3U8 = loadM3u8Cache(cacheDir, subtitle.URI);
            subtitleM3U8.toLocalM3U8File(subtitleFile, cacheDir);
            if (subtitleFile.exists()) {
                subtitleFileList.add(subtitleFile);
            }
        }
        File streamFile = new File(cacheDir + "stream.m3u8");
        if (streamFile.exists()) streamFile.delete();
        StringBuilder sb = new StringBuilder();
        sb.append("#EXTM3U");
        sb.append("\n#EXT-X-VERSION:5");
        // The AUDIO attribute is added only when audio.m3u8 exists, matching the EXT-X-MEDIA line
        // below.
        sb.append("\n#EXT-X-STREAM-INF:CODECS=\"").append(resolutionInfo.videoCODECS).append("\",")
                .append("BANDWIDTH=").append(resolutionInfo.videoBANDWIDTH);
        if (audioFile.exists()) {
            sb.append(",").append("AUDIO=\"AudioGroup\"");
        }
        sb.append("\n");
        sb.append(videoFile.getAbsolutePath());
        if (audioFile.exists()) {
            sb.append("\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"AudioGroup\",NAME=\"Audio\",URI=");
            sb.append("\"").append(audioFile.getAbsolutePath()).append("\"");
        }
        FileUtils.writeStringToFile(streamFile, sb.toString());
        Log.d(TAG, "生成stream.m3u8: " + sb.toString());
        Log.d(TAG, "下载完成开始合并");
        mergeData.m3u8File = streamFile;
        mergeData.subtitleFileList = subtitleFileList;
        return mergeData;
    }

    /**
     * Compares canonical paths, so .. parts and symbolic links are resolved first; the trailing
     * separator stops a sibling from matching. Example: base /data/c accepts /data/c/en.m3u8 but
     * not /data/cx/en.m3u8 or /data/c itself.
     */
    private static boolean isInsideDir(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    private synchronized int getSegmentCount() {
        return segmentCount;
    }

    /**
     * Runs on the thread started by mergeWhenComplete; errors go to fail().
     */
    private void startMerge() {
        try {
            M3U8MergeData mergeData = createMergeData(getTaskId(), cacheDir);
            Log.d(TAG, "下载完成开始合并");
            mergeM3u8(mergeData);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Samples the byte total every 1.5 s and keeps re-taking it as baseline while it is 0. After
     * that, a tick with new bytes reports completed over total, and the byte gain over that 1.5 s
     * as the speed. Example: 30 of 120 segments gives 25 and "30 / 120"; ticks without new bytes
     * report nothing.
     */
    private void monitorProgress() {
        long bytes_old = 0L;
        while (running) {
            boolean stop = false;
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                stop = true;
            }
            if (stop) {
                Log.d(TAG, "监控下载被中断");
                running = false;
                break;
            }
            if (bytes_old == 0L) {
                bytes_old = getDownloadedBytes();
            } else {
                long bytes_current = getDownloadedBytes();
                long bytes_speed = bytes_current - bytes_old;
                if (bytes_speed > 0) {
                    int segmentCount = getSegmentCount();
                    int downloaded = completedSegments.size();
                    progressInfo.setProgress(downloaded * 100 / segmentCount, downloaded + " / " + segmentCount);
                    progressInfo.setSpeed(bytes_speed);
                    reportProgress();
                }
                bytes_old = bytes_current;
            }
        }
        Log.d(TAG, "监控下载停止");
    }

    //专门开启一个线程执行这个方法
    private void queueSegments(Plan plan) {
        try {
            List<SegmentTask> segmentList = new LinkedList<SegmentTask>();
            M3U8ResolutionInfo resolutionInfo = plan.getExtralM3U8ResolutionInfo();
            // The plan's own playlist must already be cached here; loadM3u8Cache does not fetch
            // it.
            M3U8 m3U8 = loadM3u8Cache(cacheDir, plan.url);
            List<SegmentTask> m3U8SegmentList;
            if (m3U8.isMaster()) {
                // analyze user selected resolution, resolve real segments
                m3U8SegmentList = parseSegmentList(resolutionInfo.videoUrl, plan.getHeader());
            } else {
                m3U8SegmentList = parseSegmentList(plan.url, plan.getHeader());
            }
            segmentList.addAll(m3U8SegmentList);
            if (resolutionInfo != null) {
                if (resolutionInfo.audio != null) { // has audio
                    List<SegmentTask> audioSegmentList = parseSegmentList(resolutionInfo.audio.URI, plan.getHeader());
                    segmentList.addAll(audioSegmentList);
                }
                for (ExtXMedia subtitle : resolutionInfo.subtitleList) {
                    List<SegmentTask> subtitleSegmentList = parseSegmentList(subtitle.URI, plan.getHeader());
                    segmentList.addAll(subtitleSegmentList);
                }
            }
            setSegmentCount(segmentList.size());
            threadPool = Executors.newFixedThreadPool(DownloadManager.getCallback().getConfig().threadCount);
            for (SegmentTask segment : segmentList) {
                // A final file on disk counts as finished and is not downloaded again.
                if (new File(segment.filePath).exists()) {
                    completedSegments.add(segment);
                    Log.d(TAG, "下载任务已完成:" + segment.url);
                } else {
                    threadPool.submit(segment);
                    Log.d(TAG, "提交下载任务:" + segment.url);
                }
            }
            running = true;
            Thread monitor = new Thread(this::monitorProgress);
            monitor.setPriority(Thread.MIN_PRIORITY);
            monitor.start();
            Log.d(TAG, "监控下载开始");
            mergeWhenComplete();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Synchronized with mergeWhenComplete and stop(). A failed task is resubmitted with no limit
     * while the pool exists, and stop() nulls it; a success after a stop is still recorded but
     * cannot merge, since running is false.
     */
    private synchronized void onSegmentResult(SegmentTask segment, boolean success) {
        if (success) {
            completedSegments.add(segment);
            mergeWhenComplete();
        } else if (threadPool != null) {
            // keep retrying until running == false
            threadPool.submit(segment);
        }
    }

    /**
     * The cache name is StringUtils.md5 of the link plus .json, so one link always maps to one
     * file; null means nothing is cached.
     */
    public static M3U8 loadM3u8Cache(String basePath, String url) throws IOException {
        File cacheFile = new File(basePath + StringUtils.md5(url) + ".json");
        if (!cacheFile.exists()) {
            return null;
        }
        String json = FileUtils.readFileToString(cacheFile, "utf-8");
        return com.alibaba.fastjson.JSON.parseObject(json, M3U8.class);
    }

    private synchronized void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    /**
     * Keyed by m3U8.m3u8Url and overwritten each time; loadM3u8Cache finds it only when passed
     * that same link.
     */
    public static void saveM3u8Cache(String basePath, M3U8 m3U8) throws IOException {
        File cacheFile = new File(basePath + StringUtils.md5(m3U8.m3u8Url) + ".json");
        FileUtils.writeStringToFile(cacheFile, com.alibaba.fastjson.JSON.toJSONString(m3U8), "utf-8");
    }

    private synchronized void addDownloadedBytes(long offset) {
        downloadedBytes += offset;
    }

    // Merges once: segments done before queueSegments sets running leave it to queueSegments'
    // own call, and stop() clears running so a later call or a late worker cannot merge again.
    private synchronized void mergeWhenComplete() {
        if (running && completedSegments.size() >= getSegmentCount()) {
            new Thread(this::startMerge).start();
            stop();
        }
    }

    /**
     * An empty link yields no tasks. Otherwise the cached playlist is used, or it is fetched, http
     * links through tmp.m3u8 and anything else read as a URI through the context, then cached. All
     * key files are fetched before any task is built. Synchronized, so onSegmentResult and stop()
     * wait while it runs.
     */
    private synchronized List<SegmentTask> parseSegmentList(String m3u8Url, Map<String, String> map) throws IOException {
        if (StringUtils.isEmpty(m3u8Url)) {
            return new LinkedList<SegmentTask>();
        }
        M3U8 m3U8 = loadM3u8Cache(cacheDir, m3u8Url);
        if (m3U8 == null) {
            Log.d(TAG, "本地m3u8.json不存在，开始下载");
            if (m3u8Url.startsWith("http")) {
                File tmp = new File(cacheDir + "tmp.m3u8");
                m3U8 = M3U8.parse(HttpDownloader.downloadFile(m3u8Url, map, tmp.getAbsolutePath(), null), FileUtils.readFileToString(tmp, "utf-8"));
                tmp.delete();
            } else {
                m3U8 = M3U8.parse("", FileUtils2.readText(getContext(), UriUtil.parseUri(m3u8Url)));
            }
            saveM3u8Cache(cacheDir, m3U8);
        }
        Log.d(TAG, "m3u8加载完成");
        if (m3U8.isEncrypted()) {
            String encryptMethod = m3U8.getEncryptMethod();
            // Stored on the plan before the checks, so the method is kept even when the download
            // is refused; only AES-128 with proVersion passes.
            Plan.updateM3U8EncryptMethod(getTaskId(), encryptMethod);
            if (!encryptMethod.equals("AES-128")) {
                throw new UnsupportedOperationException("unsupport " + encryptMethod + " encrypted m3u8");
            }
            if (!DownloadManager.getCallback().getConfig().proVersion) {
                throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
            }
        }
        // 下载m3u8中所有的密钥key
        for (ExtInf extInf : m3U8.EXT_INF_LIST) {
            if (extInf.extXKey != null) {
                // Keys are cached by StringUtils.md5 of the key link, so entries sharing a key
                // fetch it once and a restart reuses it; a failed fetch aborts the playlist.
                File keyFile = new File(cacheDir + StringUtils.md5(extInf.extXKey.URI) + ".key");
                if (!keyFile.exists()) {
                    try {
                        HttpDownloader.downloadFile(extInf.extXKey.URI, map, keyFile.getAbsolutePath(), null);
                    } catch (Exception e) {
                        throw new IOException("download encrypt key error: " + e.getMessage());
                    }
                }
            }
        }
        // m3u8中所有片段的下载任务
        List<SegmentTask> segmentList = new LinkedList<>();
        for (ExtInf extInf : m3U8.EXT_INF_LIST) {
            // Each task gets its own copy, so one entry's Range header does not reach the others.
            Map<String, String> segmentHeaders = new HashMap<>();
            segmentHeaders.putAll(map);
            if (extInf.getByteRangeLength() > 0) {
                // Example: offset 1000 and length 500 give bytes=1000-1499.
                segmentHeaders.put("Range", "bytes=" + extInf.getByteRangeOffset() + "-" + (extInf.getByteRangeOffset() + extInf.getByteRangeLength() - 1)); // the end is inclusive
            }
            String filePath = cacheDir + extInf.getFileName();
            segmentList.add(new SegmentTask(this, extInf.url, segmentHeaders, filePath, extInf.extXKey));
        }
        return segmentList;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;
        segmentCount = 0;
        downloadedBytes = 0;
        completedSegments.clear();
        new Thread(() -> queueSegments(plan)).start();
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    /**
     * Downloads one entry to a _downloading file, then decrypts it into the final file with the
     * entry's key or renames it, and reports to the owner. The same object is resubmitted on
     * failure.
     */
    private static class SegmentTask implements Runnable {
        private M3u8Downloader owner;
        private String url;                 // download url
        private Map<String, String> headers;// http headers
        private String filePath;            // save file path
        private ExtXKey key;
        public SegmentTask(M3u8Downloader owner, String url, Map<String, String> headers, String filePath, ExtXKey key) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.filePath = filePath;
            this.key = key;
        }

        /**
         * Adds each value from downloadFile's progress callback to the owner's byte total.
         */
        private void reportProgress(Long bytes) {
            owner.addDownloadedBytes(bytes);
        }

        @Override
        public void run() {
            File dstFile = new File(filePath);
            File tmpFile = new File(filePath + "_downloading");
            // A partial file from an earlier attempt is deleted so the download starts over.
            if (tmpFile.exists()) tmpFile.delete();
            try {
                HttpDownloader.downloadFile(url, headers, tmpFile.getAbsolutePath(), (l) -> this.reportProgress(l));
                if (key != null) {
                    // Decryption goes through the app callback straight to the final path, then
                    // the encrypted temp file is removed.
                    DownloadManager.getCallback().decrypt(tmpFile, dstFile, key);
                    tmpFile.delete();
                } else {
                    tmpFile.renameTo(dstFile);
                }
                owner.onSegmentResult(this, true);
            } catch (Exception e) {
                e.printStackTrace();
                // ProtocolException counts as finished, other errors are retried
                owner.onSegmentResult(this, e instanceof ProtocolException);
            }
        }
    }
}
