/*
 * Downloads one URL into the task cache as a single file, then decides what it was. start launches
 * the download thread and a low-priority speed monitor, both driven by volatile flags that stop
 * clears. When the stream ends, processDownloaded checks small files for an M3U8 or MPD manifest.
 * A manifest changes the plan type, is saved to the cache and hands the task back through resolve
 * or removal. Any other file is copied to the download directory and finished.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.mpd.Mpd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.FileUtils2;
import app.util.HttpDownloader;
import app.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 简单下载文件任务
 */
final public class SimpleDownloadTask extends DownloadTask {
    private static final String LOG_TAG = "c";

    private File targetFile;
    // ProgressInfo
    private ProgressInfo progressInfo = new ProgressInfo();
    // 速度监控
    private volatile boolean monitoring = false;

    public SimpleDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * 简单的文件下载
     *
     * @param plan 任务
     */
    private void download(Plan plan) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            Map<String, String> header = plan.getHeader();
            // A non-empty file left by an earlier run is resumed by asking for the bytes after its
            // current length.
            if (targetFile.exists() && targetFile.length() > 0) {
                header.put("Range", "bytes=" + targetFile.length() + "-");
            }
            connection = HttpDownloader.openConnection(plan.url, header);
            Map<String, String> httpHeaders = new HashMap<>();
            Map<String, List<String>> headers = connection.getHeaderFields();
            // Header names are lowercased and only their first value is kept; entries with empty
            // names, such as the status line's, are skipped.
            for (String h : headers.keySet()) {
                if (StringUtils.isEmpty(h)) {
                    continue;
                }
                httpHeaders.put(h.toLowerCase(), headers.get(h).get(0));
            }
            // A server that ignores the Range header sends the whole file again with 200
            boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            long contentLength = 0;
            String cl = httpHeaders.get("content-length");
            if (!StringUtils.isEmpty(cl)) {
                contentLength = Long.parseLong(cl);
                // A 206 reply's length counts only the remaining bytes, so the part on disk is
                // added back: 3,000,000 on disk plus 7,000,000 sent gives 10,000,000.
                if (resumed) {
                    contentLength += targetFile.length();
                }
            }
            connection.connect();
            inputStream = connection.getInputStream();
            // Appends only for a 206 reply; on any other status the file is rewritten from the
            // start.
            fos = new FileOutputStream(targetFile, resumed);
            int readSize;
            int bufferSize = 1024 * 1024;
            byte[] buffer = new byte[bufferSize];
            // Clearing downloading ends this loop, and the line after it throws "download pause",
            // so a paused task goes through fail.
            while (downloading) {
                readSize = inputStream.read(buffer);
                // With a 1 MiB buffer, read gives a non-positive count only at end of stream; the
                // file is then handed to processDownloaded with the connection's URL.
                if (readSize <= 0) {
                    fos.flush();
                    Log.d(LOG_TAG, "下载文件成功");
                    processDownloaded(connection.getURL().toString());
                    return;
                } else {
                    fos.write(buffer, 0, readSize);
                    long size = targetFile.length();
                    if (contentLength > 0) {
                        // Progress comes from the file size on disk, e.g. 2,500,000 of 10,000,000
                        // bytes gives 25; with no known length, only the size is shown.
                        int progress = (int) ((double) size / (double) contentLength * 100);
                        progressInfo.setProgress(progress, progress + "%");
                    } else {
                        progressInfo.setProgress(0, StringUtils.formatSize(size));
                    }
                }
            }
            throw new IOException("download pause");
        } catch (Exception e) {
            e.printStackTrace();
            fail(e);
        } finally {
            FileUtils2.closeQuietly(inputStream, fos);
        }
    }

    /**
     * Every 1.5 seconds, compares the file size with the previous sample. Speed is the growth over
     * that interval, and an interval with no growth reports nothing.
     */
    private void monitorSpeed() {
        long lastSize = 0;
        while (monitoring) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                monitoring = false;
                break;
            }
            // The first sample, and any taken while the file is still empty, only sets the
            // baseline.
            if (lastSize == 0) {
                lastSize = targetFile.length();
                continue;
            }
            long size = targetFile.length();
            long delta = size - lastSize;
            if (delta > 0) {
                progressInfo.setSpeed(delta);
                reportProgress();
            }
            lastSize = size;
        }
        Log.d(LOG_TAG, "速度监控线程死亡");
    }

    /**
     * 下载完成，只处理M3U8和MPD，否则处理下载文件
     *
     * @param url 下载地址
     */
    private void processDownloaded(String url) {
        try {
            boolean isM3u8 = false;
            boolean isMpd = false;
            // Only files under 2 MiB are read to look for a manifest; larger ones go straight to
            // the plain-file path.
            if (targetFile.length() < 2 * 1024 * 1024) {
                String content = FileUtils.readFileToString(targetFile, "utf-8");
                for (String line : content.split("\n")) {
                    if (StringUtils.isEmpty(line.trim())) {
                        continue;
                    }
                    // Only the first non-blank line decides, matched case-insensitively against
                    // "#EXTM3U".
                    isM3u8 = line.trim().toUpperCase().startsWith("#EXTM3U");
                    break;
                }
                if (!isM3u8) {
                    try {
                        InputStream is = new ByteArrayInputStream(content.getBytes("utf-8"));
                        SAXReader reader = new SAXReader();
                        // A parse failure is swallowed below, leaving isMpd false.
                        Document document = reader.read(is);
                        Element root = document.getRootElement();
                        if (root.getName().equals("MPD")) {
                            isMpd = true;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (isM3u8) {
                // 是M3U8文件，尝试合并
                String content = FileUtils.readFileToString(targetFile, "utf-8");
                M3U8 m3u8 = M3U8.parse(url, content);
                targetFile.delete();

                // A master playlist is saved and goes through resolve. A live one is only retyped
                // and removed. A media playlist is saved and removed from the service with true.
                if (m3u8.isMaster()) {
                    // 嵌套M3U8, 重新拆分任务
                    Plan.changeType(getTaskId(), url, Plan.Type_M3U8);
                    M3u8Downloader.saveM3u8Cache(cacheDir, m3u8);
                    resolve();
                    return;

                } else if (m3u8.isLive()) {
                    // 直播流，无法下载
                    Plan.changeType(getTaskId(), url, Plan.Type_M3U8_Live);
                    service.removeTask(getTaskId(), true);
                    return;

                } else {
                    // M3U8文件，开始下载TS，保存M3U8文件
                    Plan.changeType(getTaskId(), url, Plan.Type_M3U8);
                    M3u8Downloader.saveM3u8Cache(cacheDir, m3u8);
                    service.removeTask(getTaskId(), true);
                    return;
                }

            } else if (isMpd) {
                // 下载的是MPD文件，记录MPD文件，开启下载MPD和视频
                String content = FileUtils.readFileToString(targetFile, "utf-8");
                Log.d(LOG_TAG, "下载MPD: " + content);

                Mpd mpd = Mpd.parse(url, content);
                targetFile.delete();

                // Live and on-demand MPDs differ only in the type recorded; both are saved to the
                // cache and resolved.
                Plan.changeType(getTaskId(), url, mpd.isLive() ? Plan.Type_Mpd_Live : Plan.Type_Mpd);
                // mpd文件保存
                Mpd.writeMpdToFile(cacheDir, mpd);
                // 重新拆分任务
                resolve();
                return;

            } else {
                // 不是mpd或者M3U8格式的文本，copy文件并结束下载
                if (!targetFile.exists()) {
                    // 下载完成后文件已经不存在
                    throw new IOException("file not exists");
                }
                // 复制文件
                String fileName = FileUtils2.uniqueFileName(getDownloadDir(getContext()), Plan.getPlan(getTaskId()).fileName);
                // The final name comes from FileUtils2.uniqueFileName in the download directory,
                // and the cached copy is deleted after copying.
                File savedFile = new File(getDownloadDir(getContext()) + fileName);
                FileUtils2.copyFile(targetFile.getAbsolutePath(), savedFile.getAbsolutePath(), true, null);
                targetFile.delete();

                Plan.updateTarget(getTaskId(), savedFile);
                finish();
            }

        } catch (Exception e) {
            fail(e);
        }
        // Reached only after the plain-file path or a failure; every manifest branch returns
        // before this.
        monitoring = false;
        downloading = false;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    private volatile boolean downloading = false;

    @Override
    public void start() {
        final Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }

        // 下载
        downloading = true;
        monitoring = true;
        // The fixed name "file" in the task cache lets a restarted task find and resume its
        // earlier partial download.
        targetFile = new File(cacheDir + "file");
        new Thread(() -> download(plan)).start();

        // 速度监控
        Thread t = new Thread(this::monitorSpeed);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    public void stop() {
        // Both loops see the cleared flags on their next pass; no thread is interrupted.
        monitoring = false;
        downloading = false;
    }
}
