/*
 * Records a live DASH stream by polling its manifest and downloading each newly listed segment,
 * then writes a static local manifest over the saved files. start() counts bytes already cached,
 * makes an eight-thread pool and runs runLiveLoop on its own thread, which submits unseen segment
 * links as LiveSegmentTask jobs and appends each one's MediaInfo to mpd.json. Workers report
 * through onSegmentResult, which updates the shared byte total or resubmits a failed job.
 * finishLive() runs buildMergedMpd and mergeMpd on a new thread and stops the pool.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Representation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import app.download.DownloadManager;
import app.util.HttpDownloader;
import app.util.LogUtils;
import app.util.StringUtils;

import mpd.MpdMerger;

import org.apache.commons.io.FileUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

// 直播mpd下载: 循环读取mpd并下载新的片段, 结束后合并成本地video.mpd
public final class LiveDownloader extends DownloadTask {
    private static final String TAG = "p";
    /**
     * Created by start() and nulled by stop(); the poll loop submits and records a segment only
     * while it is non-null.
     */
    private ExecutorService threadPool;
    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Seeded by start() from files on disk, then raised per finished segment; accessed only under
     * the downloader's lock.
     */
    private long downloadedBytes = 0;
    /**
     * Cleared by stop() or an interrupted wait; the loop and onSegmentResult test it to end work
     * and to ignore late reports.
     */
    private volatile boolean running = false;
    /**
     * Rebuilt from mpd.json by each runLiveLoop run, so segments queued in an earlier session are
     * skipped after a restart.
     */
    private volatile RecentUrlSet downloadedUrls;

    public LiveDownloader(DownloadService downloadService, long taskId) {
        super(downloadService, taskId);
    }

    private synchronized boolean isRunning() {
        return running;
    }

    /**
     * Runs on the thread started by finishLive(); errors from building video.mpd or from merging
     * go to fail().
     */
    private void startMerge() {
        try {
            MPDMergeData mergeData = buildMergedMpd(getTaskId(), cacheDir);
            Log.d(TAG, "下载完成开始合并");
            mergeMpd(mergeData);
        } catch (Exception e) {
            fail(e);
        }
    }

    // 循环读取直播mpd, 提交未下载过的片段
    private void runLiveLoop(Plan plan) {
        MPDResolutionInfo extralMPDResolutionInfo = plan.getExtralMPDResolutionInfo();
        downloadedUrls = new RecentUrlSet();
        // cacheDir is joined without a separator, so it must end with one. mpd.json holds one
        // MediaInfo JSON object per line.
        File cacheFile = new File(cacheDir + "mpd.json");
        if (cacheFile.exists()) {
            try {
                List<String> list = FileUtils.readLines(cacheFile, "utf-8");
                for (String line : list) {
                    // Blank lines are skipped and an unparsable line is only logged, so one bad
                    // record does not stop the resume.
                    if (StringUtils.isEmpty(line)) continue;
                    try {
                        MediaInfo mediaInfo = JSON.parseObject(line, MediaInfo.class);
                        downloadedUrls.addRecent(mediaInfo);
                    } catch (Exception et) {
                        et.printStackTrace();
                    }
                }
            } catch (IOException e) {
                fail(e);
                return;
            }
        }
        Log.d(TAG, "直播读取本地video.json完成");
        // Counts consecutive manifest read failures; a good read resets it.
        int repeatCount = 0;
        while (isRunning()) {
            Mpd mpd = null;
            try {
                Log.d(TAG, "直播开始读取mpd");
                File tmp = new File(cacheDir + "tmp.mpd");
                mpd = Mpd.parse(HttpDownloader.downloadFile(plan.url, plan.getHeader(), tmp.getAbsolutePath(), null), FileUtils.readFileToString(tmp, "utf-8"));
                tmp.delete();
                repeatCount = 0;
            } catch (Exception e) {
                Log.d(TAG, "直播读取mpd错误:" + e.getMessage());
                e.printStackTrace();
                repeatCount++;
                // After five failures in a row, autoEndLive ends the stream and merges what
                // exists; without it the count restarts and polling continues with no limit.
                if (repeatCount >= 5) {
                    if (DownloadManager.getCallback().getConfig().autoEndLive) {
                        Log.d(TAG, "直播读取mpd重试5次错误，直播结束");
                        finishLive();
                        break;
                    } else {
                        repeatCount = 0;
                    }
                }
            }
            // stop() may have run during the network read and already shut down and nulled the
            // pool.
            if (!isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }
            // 3000 ms is used only when no manifest was read; otherwise the wait below becomes the
            // manifest's minimum update period.
            long sleepMs;
            try {
                if (mpd != null) {
                    if (mpd.isEncrypted()) {
                        throw new UnsupportedOperationException("not support encrypted mpd now");
                    }
                    Map<String, List<MediaInfo>> mediaInfoList = new HashMap<>();
                    mediaInfoList.put("video", mpd.getMediaList(extralMPDResolutionInfo.videoRepresentationId, AdaptationSet.ContentType_Video));
                    mediaInfoList.put("audio", mpd.getMediaList(extralMPDResolutionInfo.audioRepresentationId, AdaptationSet.ContentType_Audio));
                    // Trims the seen-set against every video and audio link in this manifest
                    // before the skip checks below.
                    downloadedUrls.forgetUnlisted(mediaInfoList.values().stream().flatMap(List::stream).map(MediaInfo::getMediaUrl).collect(Collectors.toSet()));
                    Iterator<String> iterator = mediaInfoList.keySet().iterator();
                    while (iterator.hasNext()) {
                        String type = iterator.next();
                        List<MediaInfo> list = mediaInfoList.get(type);
                        for (MediaInfo mediaInfo : list) {
                            String url = mediaInfo.getMediaUrl();
                            if (downloadedUrls.containsUrl(url)) {
                                Log.d(TAG, "直播" + url + "已经下载过");
                                continue;
                            }
                            if (threadPool != null) {
                                // The file name is derived from the link alone, so a rerun maps a
                                // segment to the same file and its task finds it present.
                                String filePath = cacheDir + StringUtils.urlToFileName(url);
                                LiveSegmentTask segmentTask = new LiveSegmentTask(this, url, plan.getHeader(), filePath);
                                threadPool.submit(segmentTask);
                                try {
                                    // Marked as seen when queued, not when finished, so the next
                                    // poll does not queue it again while it is still downloading;
                                    // filePath is set before serializing because buildMergedMpd
                                    // finds the file through it.
                                    downloadedUrls.addRecent(mediaInfo);
                                    mediaInfo.filePath = filePath;
                                    String line = JSON.toJSONString(mediaInfo);
                                    // A failed append is only logged, leaving that segment out of
                                    // mpd.json and so out of video.mpd.
                                    FileUtils.writeStringToFile(cacheFile, line + "\n", "utf-8", true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.d(TAG, "直播下载media:" + url);
                        }
                    }
                } else {
                    Log.d(TAG, "直播mpd为空");
                }
                sleepMs = 3000;
            } catch (Exception e) {
                // A stop while queuing shuts the pool down under the submit; that is no failure
                if (isRunning()) {
                    fail(e);
                }
                break;
            }
            try {
                if (mpd != null) {
                    // Example: a minimum update period of 2 gives a 2000 ms wait; 1000L keeps the
                    // product in long arithmetic.
                    sleepMs = mpd.getMinimumUpdatePeriodSecond() * 1000L;
                }
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                // An interrupted wait ends the loop and clears running, so later worker reports
                // are ignored.
                running = false;
                break;
            }
        }
        Log.d(TAG, "直播下载结束");
    }

    /**
     * Synchronized so counting and resubmission do not interleave with stop(); reports after a
     * stop are dropped. A 0-byte success comes from a file that start() already counted. A failure
     * is resubmitted while its count is below 5, so a segment runs at most six times, once plus
     * five retries, and is then skipped.
     */
    private synchronized void onSegmentResult(LiveSegmentTask segmentTask, boolean success, long downloadedBytes) {
        if (!isRunning()) {
            return;
        }
        if (success) {
            if (downloadedBytes > 0) {
                addDownloadedBytes(downloadedBytes);
                progressInfo.setProgress(0, StringUtils.formatSize(getDownloadedBytes()));
                reportProgress();
            }
        } else if (segmentTask.getRetryCount() < 5) {
            segmentTask.incrementRetryCount();
            threadPool.submit(segmentTask);
            Log.d(TAG, "直播下载res失败，进入重试， " +
                            "当前重试次数:" + segmentTask.getRetryCount() + ", " +
                            "url=" + segmentTask.getUrl());
        } else {
            Log.d(TAG, "直播下载res失败，超过重试次数，跳过");
        }
    }

    private synchronized void addDownloadedBytes(long offset) {
        this.downloadedBytes += offset;
    }

    // 用已下载的片段生成本地合并的video.mpd
    public static MPDMergeData buildMergedMpd(long planId, String cacheDir) throws IOException {
        Plan plan = Plan.getPlan(planId);
        MPDResolutionInfo extralMPDResolutionInfo = plan.getExtralMPDResolutionInfo();

        Mpd mpd = Mpd.readMpdFromFile(cacheDir, plan.url);

        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("MPD");
        MpdMerger.saveToXml(mpd, root);
        // Set after saveToXml so the result is marked static whatever type the source had; dom4j
        // replaces an existing attribute of the same name.
        root.addAttribute("type", Mpd.Type_Static);

        Branch branch = root.addElement("Period");

        List<Representation> representations = new LinkedList<>();
        representations.add(mpd.getRepresentation(extralMPDResolutionInfo.videoRepresentationId, AdaptationSet.ContentType_Video));
        if (!StringUtils.isEmpty(extralMPDResolutionInfo.audioRepresentationId)) {
            representations.add(mpd.getRepresentation(extralMPDResolutionInfo.audioRepresentationId, AdaptationSet.ContentType_Audio));
        }

        for (Representation representation : representations) {
            AdaptationSet set = representation.adaptationSet;
            Element adaptationSetElement = branch.addElement("AdaptationSet");
            MpdMerger.saveToXml(set, adaptationSetElement);

            Element representationElement = adaptationSetElement.addElement("Representation");
            MpdMerger.saveToXml(representation, representationElement);

            Element segmentListElement = representationElement.addElement("SegmentList");

            File cacheFile = new File(cacheDir + "mpd.json");
            List<String> list = FileUtils.readLines(cacheFile, "utf-8");
            for (String line : list) {
                if (StringUtils.isEmpty(line)) continue;
                MediaInfo mediaInfo = null;
                try {
                    mediaInfo = JSON.parseObject(line, MediaInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Keeps only lines whose content type matches this adaptation set.
                if (!mediaInfo.contentType.equals(set.contentType)) continue;
                File file = new File(mediaInfo.filePath);
                // Missing files, including segments left only as _downloading, and empty files are
                // left out.
                if (file.exists() && file.isFile() && file.length() > 0) {
                    Element segmentItem;
                    if (!StringUtils.isEmpty(mediaInfo.initialization)) {
                        segmentItem = segmentListElement.addElement("Initialization");
                        // Only the bare file name is written, so it resolves relative to video.mpd
                        // in the same directory.
                        segmentItem.addAttribute("sourceURL", file.getName());
                    }
                    if (!StringUtils.isEmpty(mediaInfo.media)) {
                        segmentItem = segmentListElement.addElement("SegmentURL");
                        segmentItem.addAttribute("media", file.getName());
                    }
                }
            }
        }
        File videoFile = new File(cacheDir + "video.mpd");
        if (videoFile.exists()) videoFile.delete();
        String mpdContent = document.asXML();
        LogUtils.logDebug("aa", "生成合并MPD文件:" + mpdContent);
        FileUtils.writeStringToFile(videoFile, mpdContent, "utf-8", false);
        MPDMergeData mergeData = new MPDMergeData();
        mergeData.fileName = plan.fileName;
        mergeData.mpdFile = videoFile;
        return mergeData;
    }

    private static class RecentUrlSet {
        private LinkedList<String> recentUrls;

        public RecentUrlSet() {
            this.recentUrls = new LinkedList<>();
        }

        public synchronized void addRecent(MediaInfo mediaInfo) {
            String mediaUrl = mediaInfo.getMediaUrl();
            if (mediaUrl == null) return;
            recentUrls.add(mediaUrl);
        }

        // Drops the oldest links beyond 32 that the manifest no longer lists; a listed one dropped
        // would be fetched again.
        public synchronized void forgetUnlisted(Set<String> listed) {
            // Stops once the list is back to 32 entries or fully scanned. Example: 40 entries
            // whose first 10 are unlisted lose the first 8; 40 entries all listed lose none.
            for (Iterator<String> it = recentUrls.iterator(); recentUrls.size() > 32 && it.hasNext(); ) {
                if (!listed.contains(it.next())) {
                    it.remove();
                }
            }
        }

        public synchronized boolean containsUrl(String url) {
            return recentUrls.contains(url);
        }
    }

    /**
     * Downloads one segment to a _downloading file and renames it to the final path. The retry
     * count lives on the task, so resubmitting the same object carries it forward.
     */
    private static class LiveSegmentTask implements Runnable {
        private LiveDownloader owner;
        private String url;
        private Map<String, String> headers;
        private String filePath;
        private int retryCount = 0;

        public LiveSegmentTask(LiveDownloader owner, String url, Map<String, String> headers, String filePath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.filePath = filePath;
        }

        public String getUrl() {
            return url;
        }

        public synchronized int getRetryCount() {
            return retryCount;
        }

        public synchronized void incrementRetryCount() {
            retryCount++;
        }

        @Override
        public void run() {
            File dstFile = new File(filePath);
            // An existing final file reports success with 0 bytes, since start() already counted
            // it.
            if (dstFile.exists()) {
                owner.onSegmentResult(this, true, 0);
                return;
            }
            File tmpFile = new File(filePath + "_downloading");
            if (tmpFile.exists()) tmpFile.delete();
            try {
                HttpDownloader.downloadFile(url, headers, tmpFile.getAbsolutePath(), null);
                Log.d(TAG, "直播下载成功: " + url);
                tmpFile.renameTo(dstFile);
                // If the plan was removed meanwhile, the file is deleted and no result is
                // reported.
                Plan plan = Plan.getPlan(owner.getTaskId());
                if (plan != null) {
                    owner.onSegmentResult(this, true, dstFile.length());
                } else {
                    dstFile.delete();
                }
            } catch (Exception e) {
                Log.d(TAG, "下载文件失败: " + url);
                e.printStackTrace();
                owner.onSegmentResult(this, false, 0);
            }
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;
        downloadedBytes = 0;
        for (File file : new File(cacheDir).listFiles()) {
            if (file.getName().endsWith("_downloading")) continue;
            if (file.getName().endsWith(".json")) continue;
            addDownloadedBytes(file.length());
        }
        running = true;
        threadPool = Executors.newFixedThreadPool(8);
        Log.d(TAG, "直播开始下载");
        new Thread(() -> runLiveLoop(plan)).start();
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
     * Starts the merge thread, then stops downloading; jobs cut off by stop() leave no final file,
     * and the merge skips segments without one.
     */
    public synchronized void finishLive() {
        new Thread(this::startMerge).start();
        stop();
    }

    private synchronized long getDownloadedBytes() {
        return this.downloadedBytes;
    }
}
