/*
 * Downloads one URL in parallel byte ranges and joins them into one file. start resets state and
 * fetches the response headers, and startChunks splits the content length into fixed-size ranges.
 * It submits each range that has no finished file to a fixed thread pool and starts a low-priority
 * monitor thread. Each ChunkDownloader reports back through onChunkDone, which counts finished
 * ranges, resubmits failed ones and starts mergeChunks when all are done. Workers and the monitor
 * share the byte counter and the range lists, so updates go through synchronized methods or
 * Vector.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.FileUtils2;
import app.util.HttpDownloader;

import org.apache.commons.io.IOUtils;

import app.download.DownloadManager;

/**
 * 分块下载任务
 */
final public class ChunkedDownloadTask extends DownloadTask {
    private static final String LOG_TAG = "a0";
    // 固定的加速分块
    private static final int THREAD_CHUNK_SIZE = 1024 * 1024 * 5;

    // 分块任务队列
    private Vector<long[]> chunkRanges = new Vector<>();
    /**
     * Workers whose range file is complete, including ones found already on disk; merging starts
     * when its size reaches chunkRanges.size().
     */
    private Vector<ChunkDownloader> finishedChunks = new Vector<>();

    public ChunkedDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    // 转化为文件路径
    private String chunkFilePath(long start, long end) {
        // Names a range file in the task cache directory: start 0 and end 5242880 give
        // "0_5242880", and the open last range starting at 10485762 gives "10485762_".
        return end == -1 ? cacheDir + start + "_" : cacheDir + start + "_" + end;
    }

    /**
     * 开始合并分段文件
     */
    private void mergeChunks() {
        try {
            Plan.updateStatus(getTaskId(), Plan.Status_Merging);
            // 生成目标文件，合并
            String fileName = FileUtils2.uniqueFileName(getDownloadDir(getContext()), Plan.getPlan(getTaskId()).fileName);
            File targetFile = new File(getDownloadDir(getContext()) + fileName);

            List<File> chunks = new LinkedList<>();
            // Walking chunkRanges in insertion order writes the ranges into the target in byte
            // order.
            for (long[] r : chunkRanges) {
                String path = chunkFilePath(r[0], r[1]);
                File f = new File(path);
                if (f.exists()) {
                    chunks.add(f);
                }
            }

            // targetFile文件直接复制
            FileOutputStream fos = new FileOutputStream(targetFile);
            for (File f : chunks) {
                // Missing or empty range files are skipped, and each file is deleted right after
                // its bytes are copied.
                if (f.exists() && f.isFile() && f.length() > 0) {
                    try (InputStream fis = new FileInputStream(f)) {
                        IOUtils.copyLarge(fis, fos);
                    }
                    f.delete();
                }
            }
            fos.close();

            // 合并完成，下载完成
            Plan.updateTarget(getTaskId(), targetFile);
            finish();

        } catch (Exception e) {
            fail(e);
        }
    }

    // ProgressInfo
    private ProgressInfo progressInfo = new ProgressInfo();
    // 已下载的长度
    private volatile long downloadedBytes = 0;

    synchronized private void addBytes(long bytes) {
        this.downloadedBytes += bytes;
    }

    synchronized private long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    // 速度监控
    private volatile boolean monitoring = false;

    /**
     * Wakes every 1.5 seconds until monitoring is cleared or the thread is interrupted. Speed is
     * the byte delta over one interval, not per second. Progress counts finished ranges: 2 of 3
     * gives 66 and the text "2 / 3".
     */
    private void monitorProgress() {
        long last = 0;
        while (monitoring) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "监控下载被中断");
                monitoring = false;
                break;
            }

            // The first sample, and any taken while nothing has arrived yet, only sets the
            // baseline.
            if (last == 0) {
                last = getDownloadedBytes();
                continue;
            }

            long total = getDownloadedBytes();
            long speed = total - last;
            if (speed > 0) {
                int n = finishedChunks.size();
                progressInfo.setProgress(n * 100 / chunkRanges.size(), n + " / " + chunkRanges.size());
                progressInfo.setSpeed(speed);
                reportProgress();
            }
            last = total;
        }
        Log.d(LOG_TAG, "监控下载停止");
    }

    /**
     * 开始分段下载
     *
     * @param plan        任务
     * @param httpHeaders 头部
     */
    private void startChunks(Plan plan, Map<String, String> httpHeaders) {
        // A null header map leaves no content length to split by, so the task fails at once.
        if (httpHeaders == null) {
            fail(new IOException("fail to read content length"));
            return;
        }

        // 计算分段
        long contentLength = 0; // 长度
        for (String key : httpHeaders.keySet()) {
            if ("content-length".equals(key.toLowerCase())) {
                contentLength = Long.parseLong(httpHeaders.get(key));
                break;
            }
        }

        // Ranges need a known total size, so a missing, zero or negative length fails the task.
        if (contentLength <= 0) {
            fail(new IOException("fail to read content length"));
            return;
        }

        long start = 0; // 开始点
        while (true) {
            long end = start + THREAD_CHUNK_SIZE;
            // Ranges include both ends, so each one covers THREAD_CHUNK_SIZE plus one bytes. For
            // 12,000,000 bytes they are 0-5242880 and 5242881-10485761; the next end, 15728642,
            // passes 11999999, so the range from 10485762 becomes open with end -1.
            boolean lastChunk = end >= contentLength - 1; // the last chunk reaches the end
            if (lastChunk) {
                end = -1;
            }
            // Ranges are added in ascending byte order, which mergeChunks relies on; end -1 marks
            // the open last range, requested as "bytes=start-".
            chunkRanges.add(new long[]{start, end});
            if (lastChunk) {
                break;
            }
            start = end + 1;
        }

        // 下载分段的线程池，线程数取自配置
        executor = Executors.newFixedThreadPool(DownloadManager.getCallback().getConfig().threadCount);

        // 将所有分段提交执行
        int submitted = 0;
        for (long[] r : chunkRanges) {
            String path = chunkFilePath(r[0], r[1]);
            ChunkDownloader worker = new ChunkDownloader(this, plan.url, plan.getHeader(), r[0], r[1], path);
            // A range file only appears after a worker renames its finished download, so one
            // already on disk counts as done and is not fetched again. Its worker is still added
            // so the finished count can reach the total.
            if (new File(path).exists()) {
                finishedChunks.add(worker);
                Log.d(LOG_TAG, "下载任务已完成:" + r[0] + "-" + r[1]);
            } else {
                executor.submit(worker);
                submitted++;
                Log.d(LOG_TAG, "提交下载任务:" + r[0] + "-" + r[1]);
            }
        }

        // 监控下载
        monitoring = true;
        Thread t = new Thread(this::monitorProgress);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        Log.d(LOG_TAG, "监控下载开始");

        // Every chunk was already downloaded by an earlier run, so no worker will report back
        if (submitted == 0) {
            // With nothing submitted, onChunkDone never runs, so the merge starts here and the
            // monitor is stopped.
            new Thread(this::mergeChunks).start();
            stop();
        }
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    /**
     * 分段下载的线程池
     */
    private ExecutorService executor;

    /**
     * Clears counters and range lists left from an earlier run before asking for headers; the rest
     * of the setup happens in startChunks when the header callback runs.
     */
    @Override
    public synchronized void start() {
        // 先获取信息,首先获取文件总长度
        final Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }

        downloadedBytes = 0;
        chunkRanges.clear();
        finishedChunks.clear();
        HttpDownloader.fetchHeaders(plan.url, plan.getHeader(), headers -> startChunks(plan, headers));
    }

    /**
     * 停止下载
     */
    @Override
    public synchronized void stop() {
        // Clearing the flag ends the monitor loop at its next wake. shutdownNow interrupts running
        // workers, and dropping the executor makes onChunkDone skip resubmitting failures.
        monitoring = false;
        if (executor != null) {
            // 停止执行分段
            executor.shutdownNow();
            executor = null;
        }
    }

    // 分段下载线程
    private static class ChunkDownloader implements Runnable {
        private ChunkedDownloadTask owner;

        private String url;
        /**
         * Map from plan.getHeader(); run adds a Range entry to it before each download.
         */
        private Map<String, String> headers;
        private long rangeStart;
        private long rangeEnd;
        private String chunkPath;

        public ChunkDownloader(ChunkedDownloadTask owner, String url, Map<String, String> headers, long rangeStart, long rangeEnd, String chunkPath) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.chunkPath = chunkPath;
        }

        private void onBytes(Long num) {
            recordBytes(owner, num);
        }

        @Override
        public void run() {
            // Any leftover partial file is removed, so an interrupted range restarts from its
            // first byte instead of resuming.
            File partFile = new File(chunkPath + "_downloading");
            if (partFile.exists()) {
                partFile.delete();
            }

            // 分段下载
            if (rangeEnd > 0) {
                headers.put("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            } else {
                headers.put("Range", "bytes=" + rangeStart + "-");
            }
            try {
                // Bytes go to the "_downloading" file first. Only after the download returns is
                // that file renamed to chunkPath, whose presence marks the range complete.
                HttpDownloader.downloadFile(url, headers, partFile.getAbsolutePath(), this::onBytes);
                // 下载完成后重命名
                partFile.renameTo(new File(chunkPath));
                notifyChunkDone(owner, this, true);
            } catch (IOException e) {
                e.printStackTrace();
                notifyChunkDone(owner, this, false);
            }
        }

    }

    // 一些分段工具函数
    static void recordBytes(ChunkedDownloadTask owner, long num) {
        owner.addBytes(num);
    }

    static void notifyChunkDone(ChunkedDownloadTask owner, ChunkDownloader chunkDownloader, boolean success) {
        owner.onChunkDone(chunkDownloader, success);
    }

    synchronized private void onChunkDone(ChunkDownloader chunkDownloader, boolean success) {
        if (success) {
            finishedChunks.add(chunkDownloader);
            // The merge runs on a new thread, not on the calling pool thread, which stop's
            // shutdownNow then interrupts.
            if (finishedChunks.size() >= chunkRanges.size()) {
                // 全部下载完成，开启合并下载文件
                new Thread(this::mergeChunks).start();
                Log.d(LOG_TAG, "下载完成开始合并");
                stop();
            }
        } else {
            // 下载失败，尝试重新下载分段
            // 重试失败无限重试
            if (executor != null) {
                executor.submit(chunkDownloader);
            }
        }
    }
}
