/*
 * Downloads the segments of the video and audio representations chosen in a task's Plan from a
 * cached DASH manifest, using a fixed thread pool, then writes a local manifest that points at the
 * cached files and passes it to mergeMpd. start() resets the counters and runs startDownload on a
 * new thread. That method builds one FileDownloadTask per media URL, counts files already on disk
 * as finished, submits the rest and starts a low-priority progress monitor. Each task reports
 * bytes through increaseDownloadedBytes and its outcome through onTaskDone, which either records
 * the task as finished or resubmits it. When every task is finished, a merge starts on its own
 * thread and stop() ends monitoring and shuts the pool down.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.ContentProtection;
import com.valretro.download.mpd.Initialization;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Period;
import com.valretro.download.mpd.Representation;
import com.valretro.download.mpd.SegmentBase;
import com.valretro.download.mpd.SegmentList;
import com.valretro.download.mpd.SegmentTemplate;
import com.valretro.download.mpd.SegmentURL;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mpd.MpdMerger;
import app.download.DownloadManager;
import app.util.HttpDownloader;
import app.util.LogUtils;
import app.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

// 远程分段下载,多线程下载
public final class MpdDownloader extends DownloadTask {

    private final static String TAG = "v";

    /**
     * Created in startDownload and set to null by stop(), so onTaskDone resubmits a failed task
     * only while this pool exists.
     */
    private ExecutorService executor;
    /**
     * Tasks counted as finished: files found on disk at start, successful downloads, and downloads
     * that failed with a ProtocolException. A Vector, so the monitor thread can read its size
     * without holding this object's lock.
     */
    private Vector<FileDownloadTask> completedTasks = new Vector<>();
    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Number of tasks built in startDownload; it stays 0 until then.
     */
    private volatile int totalCount = 0;
    /**
     * Running total of bytes from every worker thread. The monitor turns it into a per-tick delta.
     */
    private long downloadedBytes = 0;
    /**
     * Set only after all tasks are submitted. It is cleared by stop() or by an interrupted
     * monitor, and it gates both the monitor loop and the merge.
     */
    private volatile boolean monitoring = false;

    public MpdDownloader(DownloadService downloadService, long taskId) {
        super(downloadService, taskId);
    }

    /**
     * Synchronized, so startDownload's call and a task callback cannot both pass the check and
     * start two merges; whichever runs second sees monitoring already cleared.
     */
    private synchronized void mergeIfComplete() {
        // With zero segments the total is 0, so the check passes at once and a merge starts with
        // nothing downloaded. Merges once: segments done before startDownload sets monitoring
        // leave it to startDownload's own call, and stop() clears monitoring so a later call or a
        // late task cannot merge again.
        if (monitoring && completedTasks.size() >= getTotalCount()) {
            // 切换到子线程执行合并
            new Thread(this::mergeDownloads).start();
            // The merge runs on a separate thread, not a pool thread, so the shutdownNow inside
            // stop() does not interrupt it.
            stop();
        }
    }

    /**
     * Builds a new MPD document from the cached manifest: root attributes, one Period, and an
     * AdaptationSet for the chosen video representation and, if one is set, the audio
     * representation. Each set keeps its ContentProtection entries and gets a SegmentList of local
     * file names. The document is written to cacheDir + "video.mpd" and returned with the plan's
     * file name. cacheDir is joined by plain concatenation, so it must end with a separator.
     */
    public static MPDMergeData generateMergedMpd(long taskId, String cacheDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        MPDResolutionInfo resolutionInfo = plan.getExtralMPDResolutionInfo();

        Mpd mpd = Mpd.readMpdFromFile(cacheDir, plan.url);

        Document doc = DocumentHelper.createDocument();
        Element rootElement = doc.addElement("MPD");

        // save root essential info
        MpdMerger.saveToXml(mpd, rootElement);
        // The ContentProtection attributes and pssh children written below use the cenc prefix, so
        // the namespace is declared on the root.
        rootElement.addNamespace("cenc", "urn:mpeg:cenc:2013");

        // only one period is used
        Period period = mpd.period;
        Element periodElement = rootElement.addElement("Period");
        // Only the period's duration attribute is copied.
        periodElement.addAttribute("duration", period.duration);

        List<Representation> selectedRepresentationList = new LinkedList<>();
        // The video entry is added first, so its AdaptationSet comes before the audio one in the
        // output.
        selectedRepresentationList.add(mpd.getRepresentation(resolutionInfo.videoRepresentationId, AdaptationSet.ContentType_Video));
        String audioId = resolutionInfo.audioRepresentationId;
        if (!StringUtils.isEmpty(audioId)) {
            selectedRepresentationList.add(mpd.getRepresentation(audioId, AdaptationSet.ContentType_Audio));
        }
        for (Representation representation : selectedRepresentationList) {
            AdaptationSet adaptationSet = representation.adaptationSet;
            final Element adaptationElement = periodElement.addElement("AdaptationSet");
            MpdMerger.saveToXml(adaptationSet, adaptationElement);
            // add ContentProtection
            List<ContentProtection> contentProtectionList = adaptationSet.contentProtectionList;
            if (!contentProtectionList.isEmpty()) {
                for (ContentProtection contentProtection : contentProtectionList) {
                    Element cpe = adaptationElement.addElement("ContentProtection");
                    cpe.addAttribute("schemeIdUri", contentProtection.schemeIdUri);
                    cpe.addAttribute("value", contentProtection.value);
                    cpe.addAttribute("cenc:default_KID", contentProtection.cenc__default_KID);
                    if (!StringUtils.isEmpty(contentProtection.cenc__pssh)) {
                        Element pssh = cpe.addElement("cenc:pssh");
                        pssh.setText(contentProtection.cenc__pssh);
                    }
                }
            }

            Element representationElement = adaptationElement.addElement("Representation");
            MpdMerger.saveToXml(representation, representationElement);
            // The SegmentBase, SegmentList and SegmentTemplate forms are all rewritten into this
            // one explicit SegmentList, so every representation in the output lists its segments
            // by file name.
            Element segmentListElement = representationElement.addElement("SegmentList");

            SegmentBase segmentBase = representation.segmentBase;
            if (segmentBase != null) {
                // A SegmentBase names a single media file, which becomes one SegmentURL.
                addSegmentUrl(segmentListElement, cacheDir, segmentBase.media);
            }

            SegmentList segmentList = representation.segmentList;
            if (segmentList != null) {
                Initialization initialization = segmentList.initialization;
                if (initialization != null) {
                    addInitialization(segmentListElement, cacheDir, initialization.sourceURL);
                }
                List<SegmentURL> segmentUrlList = segmentList.segmentURLList;
                for (SegmentURL segmentURL : segmentUrlList) {
                    addSegmentUrl(segmentListElement, cacheDir, segmentURL.media);
                }
            }

            SegmentTemplate segmentTemplate = representation.segmentTemplate;
            if (segmentTemplate != null) {
                if (!StringUtils.isEmpty(segmentTemplate.initialization)) {
                    addInitialization(segmentListElement, cacheDir, segmentTemplate.initialization);
                }
                // The template's listed URLs are used as they are; no template expansion happens
                // here.
                for (String sourceURL : segmentTemplate.segmentUrlList) {
                    addSegmentUrl(segmentListElement, cacheDir, sourceURL);
                }
            }


        }
        File destFile = new File(cacheDir + "video.mpd");
        if (destFile.exists()) {
            destFile.delete();
        }
        String xml = doc.asXML();
        LogUtils.logDebug("aa", "生成合并MPD文件:" + xml);
        // The second writer argument is false, so the file is overwritten rather than appended to.
        FileUtils.writeStringToFile(destFile, xml, "utf-8", false);

        MPDMergeData mpdMergeData = new MPDMergeData();
        mpdMergeData.fileName = plan.fileName;
        mpdMergeData.mpdFile = destFile;
        return mpdMergeData;
    }

    /**
     * Synchronized because a long read without the lock is not guaranteed to be atomic while
     * worker threads update it.
     */
    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    private synchronized int getTotalCount() {
        return totalCount;
    }

    /**
     * Any exception from building the manifest or from merging is passed to fail(e).
     */
    private void mergeDownloads() {
        try {

            MPDMergeData mpdMergeData = generateMergedMpd(getTaskId(), cacheDir);
            Log.d(TAG, "下载完成开始合并");
            mergeMpd(mpdMergeData);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Wakes every 1.5 s and reports progress only when new bytes arrived since the last tick. The
     * first non-zero reading only sets the baseline.
     */
    private void monitorProgress() {
        long last = 0;
        while (monitoring) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(TAG, "监控下载被中断");
                monitoring = false;
                break;
            }

            // While no bytes have arrived, each tick only re-reads the baseline. The first report
            // therefore comes at least one tick after the first byte.
            if (last == 0) {
                last = getDownloadedBytes();
                continue;
            }

            long total = getDownloadedBytes();
            long delta = total - last;
            if (delta > 0) {
                int count = getTotalCount();
                int finished = completedTasks.size();
                // Integer division rounds down: 7 of 9 segments gives 77, shown as "7 / 9".
                int progress = finished * 100 / count;

                progressInfo.setProgress(progress, finished + " / " + count);
                // The speed is the bytes received in one roughly 1.5 s tick, not per second.
                progressInfo.setSpeed(delta);
                reportProgress();
            }
            last = total;
        }
        Log.d(TAG, "监控下载停止");
    }

    /**
     * Runs on the thread created by start(). An encrypted manifest fails at once, before any task
     * is created.
     */
    private void startDownload(Plan plan) {
        try {
            Mpd mpd = Mpd.readMpdFromFile(cacheDir, plan.url);
            if (mpd.isEncrypted()) {
                fail(new UnsupportedOperationException("not support encrypted mpd now"));
                return;
            }

            // 视频和音频选择
            MPDResolutionInfo mpdResolutionInfo = plan.getExtralMPDResolutionInfo();
            List<MediaInfo> mediaList = new LinkedList<>();
            mediaList.addAll(mpd.getMediaList(mpdResolutionInfo.videoRepresentationId, AdaptationSet.ContentType_Video));
            // Video media come first, then audio; each entry becomes one task.
            mediaList.addAll(mpd.getMediaList(mpdResolutionInfo.audioRepresentationId, AdaptationSet.ContentType_Audio));

            List<FileDownloadTask> taskList = new LinkedList<>();
            for (MediaInfo mediaInfo : mediaList) {
                String url = mediaInfo.getMediaUrl();
                // Files are keyed by the whole URL, so video and audio segments of one name stay apart.
                String name = StringUtils.urlToFileName(url);
                String path = cacheDir + name;

                FileDownloadTask task = new FileDownloadTask(this, url, plan.getHeader(), path);
                taskList.add(task);
            }

            // Set before any task is submitted, so the callbacks and the monitor compare against
            // the full count.
            setTotalCount(taskList.size());
            // The pool size comes from the configured threadCount.
            executor = Executors.newFixedThreadPool(DownloadManager.getCallback().getConfig().threadCount);

            for (FileDownloadTask task : taskList) {
                File destFile = new File(task.filePath);
                // A file at the final path exists only after a task's rename, because downloads
                // write to a "_downloading" file first. A partial download is therefore fetched
                // again.
                if (destFile.exists()) {
                    completedTasks.add(task);
                    Log.d(TAG, "下载任务已完成:" + task.url);
                } else {
                    executor.submit(task);
                    Log.d(TAG, "提交下载任务:" + task.url);
                }
            }

            // Set after every submission. Until then mergeIfComplete does nothing, and the call
            // below makes up for that.
            monitoring = true;
            Thread thread = new Thread(this::monitorProgress);
            // The monitor only reports progress, so it runs at the lowest priority.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            Log.d(TAG, "监控下载开始");

            // Covers the case where every segment was already cached and no task will ever call
            // back, and tasks that finished before monitoring was set.
            mergeIfComplete();

        } catch (Exception e) {
            fail(e);
        }
    }

    // 下载任务回调：完成则记入完成列表，否则重新提交
    private synchronized void onTaskDone(FileDownloadTask task, boolean toCompleteList) {
        if (toCompleteList) {
            completedTasks.add(task);
            mergeIfComplete();
        } else {
            // After stop() the executor is null, so failures that arrive late are dropped.
            if (executor != null) {
                executor.submit(task);
            }
        }
    }

    private synchronized void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Several pool threads report bytes at once; the lock keeps the += from losing updates.
     */
    private synchronized void increaseDownloadedBytes(long bytes) {
        downloadedBytes += bytes;
    }

    /**
     * Adds an Initialization element only if the cached file exists, and names it by bare file
     * name, relative to the manifest in the same directory.
     */
    private static void addInitialization(Element element, String cacheDir, String mediaUrl) {
        String fileName = StringUtils.urlToFileName(mediaUrl);
        File file = new File(cacheDir + fileName);
        if (file.exists()) {
            element.addElement("Initialization")
                    .addAttribute("sourceURL", fileName);
        }
    }

    /**
     * Same rule for media segments: an uncached segment is left out of the merged list rather than
     * added as a broken entry.
     */
    private static void addSegmentUrl(Element element, String cacheDir, String mediaUrl) {
        String fileName = StringUtils.urlToFileName(mediaUrl);
        File file = new File(cacheDir + fileName);
        if (file.exists()) {
            element.addElement("SegmentURL")
                    .addAttribute("media", fileName);
        }
    }

    /**
     * Downloads one segment into filePath + "_downloading" and renames it to filePath on success,
     * then reports the result to its owner.
     */
    private static class FileDownloadTask implements Runnable {
        private MpdDownloader owner;
        private String url;
        private Map<String, String> headers;
        private String filePath;

        public FileDownloadTask(MpdDownloader owner, String url,
                                Map<String, String> headers, String filePath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.filePath = filePath;
        }

        /**
         * Passed to HttpDownloader as the byte-progress callback and forwarded to the owner's
         * synchronized counter.
         */
        private void reportBytes(Long bytes) {
            addBytes(owner, bytes);
        }

        @Override
        public void run() {
            // A leftover partial file from an earlier run is removed before downloading again.
            File destFile = new File(filePath + "_downloading");
            if (destFile.exists()) {
                destFile.delete();
            }

            try {
                HttpDownloader.downloadFile(url, headers, destFile.getAbsolutePath(),
                        this::reportBytes);
                // The rename is what makes the segment count as cached for a later start() and for
                // the merged manifest.
                destFile.renameTo(new File(filePath));
                notifyTaskDone(owner, this, true);

            } catch (Exception e) {
                e.printStackTrace();
                // A ProtocolException marks the task finished, without retry; any other exception
                // sends it back to the pool. For example, an IOException from a dropped connection
                // is retried.
                boolean notNetwork = e instanceof ProtocolException;
                notifyTaskDone(owner, this, notNetwork);
            }
        }
    }

    private static void addBytes(MpdDownloader owner, long bytes) {
        owner.increaseDownloadedBytes(bytes);
    }

    /**
     * Forwards to the owner's private synchronized handler.
     */
    private static void notifyTaskDone(MpdDownloader owner, FileDownloadTask task, boolean toCompleteList) {
        owner.onTaskDone(task, toCompleteList);
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        final Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;
        totalCount = 0;
        downloadedBytes = 0;
        completedTasks.clear();
        new Thread(() -> startDownload(plan)).start();
    }

    @Override
    public synchronized void stop() {
        monitoring = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
