/*
 * Drives each download kind end to end: a plan is stored with Plan.addPlan,
 * DownloadManager.startTask queues a service intent, and deliver hands that intent to a
 * DownloadService built with Robolectric. await then polls the stored plan until it reaches the
 * expected status. A loopback MediaServer serves media that makeMedia builds once per class with
 * ffmpeg, and it records each path and Range header so tests can check what was fetched. HLS
 * master playlists and MPD files stop at "Resolution" until the test stores a chosen rendition in
 * the plan's extral and starts the plan again. Finished files are checked with ffprobe, so both
 * ffmpeg and ffprobe must be on the PATH.
 */
package com.valretro.download.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valretro.common.activity.DataTestApplication;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import app.download.DownloadManager;
import app.pro.ProVersionStub;
import app.signin.AccountTestApp;
import app.util.StringUtils;

/** Each download kind, run from DownloadManager through DownloadService against a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataTestApplication.class)
public class DownloadServiceTest {
    /**
     * One folder for the whole class: makeMedia fills it once, every test shares it, and it is
     * also each test server's root, so files a test writes here are served too.
     */
    @ClassRule
    public static TemporaryFolder media = new TemporaryFolder();

    /**
     * A new server per test, so ranges and paths start empty in each test.
     */
    private MediaServer server;
    /**
     * Built and created once per test; intents reach it through deliver, which calls
     * onStartCommand directly.
     */
    private DownloadService service;
    private Application app;

    /**
     * Each clip is a 4 s test pattern at 10 fps with a sine tone, encoded as H.264 with a keyframe
     * every 10 frames (one per second) plus AAC, so 1 s segments can be cut cleanly.
     */
    @BeforeClass
    public static void makeMedia() throws Exception {
        File dir = media.getRoot();
        String src = "-f lavfi -i testsrc=duration=4:size=160x120:rate=10 -f lavfi -i sine=duration=4 -c:v libx264 -g 10 -c:a aac ";
        // single_file puts every segment into one video.ts and addresses them by byte range;
        // hlsPlaylistWithByteRangesMerged sums those ranges.
        ffmpeg(dir, src + "-f hls -hls_time 1 -hls_list_size 0 -hls_flags single_file video.m3u8");
        // Separate live0.ts, live1.ts and so on, which the live playlist generated by MediaServer
        // and the key playlists point at.
        ffmpeg(dir, src + "-f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename live%d.ts livevod.m3u8");
        // DASH with SegmentTimeline and $Number$ templates; live.mpd is derived from this file
        // below.
        ffmpeg(dir, src + "-f dash -seg_duration 1 -use_template 1 -use_timeline 1 stream.mpd");
        // Every "=4" becomes "=5" for a 5 s clip, cut into 2 s segments with a duration-based
        // template and no timeline, so the last segment is 1 s long.
        ffmpeg(dir, src.replace("=4", "=5") + "-f dash -seg_duration 2 -use_template 1 -use_timeline 0 -init_seg_name t$RepresentationID$.m4s -media_seg_name t$RepresentationID$-$Number$.m4s timed.mpd");
        // Three seconds of video with no audio input, used as the only variant of subs.m3u8.
        ffmpeg(dir, "-f lavfi -i testsrc=duration=3:size=160x120:rate=10 -c:v libx264 -g 10 -f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename v%d.ts vonly.m3u8");
        String mpd = FileUtils.readFileToString(new File(dir, "stream.mpd"), "utf-8");
        // The same segments as stream.mpd, marked dynamic with a 1 s update period, so they are
        // read as a live stream.
        FileUtils.writeStringToFile(new File(dir, "live.mpd"), mpd.replace("type=\"static\"", "type=\"dynamic\" minimumUpdatePeriod=\"PT1S\""), "utf-8");
        // A master playlist whose single variant, vonly.m3u8, refers to a subtitle group holding
        // one English track.
        FileUtils.writeStringToFile(new File(dir, "subs.m3u8"), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=90000,CODECS=\"avc1.64000c\",SUBTITLES=\"s\"\nvonly.m3u8\n", "utf-8");
        // The subtitle media playlist: one 3 s cue file, then an end tag.
        FileUtils.writeStringToFile(new File(dir, "en.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:3.0,\nen.vtt\n#EXT-X-ENDLIST\n", "utf-8");
        FileUtils.writeStringToFile(new File(dir, "en.vtt"), "WEBVTT\n\n00:00:00.500 --> 00:00:02.000\nHello\n", "utf-8");
        // key.m3u8 ends with EXT-X-ENDLIST and livekey.m3u8 does not, so the encryption check is
        // tested on both a finished playlist and a live one.
        FileUtils.writeStringToFile(new File(dir, "key.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:1.0,\nlive0.ts\n#EXT-X-ENDLIST\n", "utf-8");
        FileUtils.writeStringToFile(new File(dir, "livekey.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:1.0,\nlive0.ts\n", "utf-8");
        byte[] big = new byte[2 * 5 * 1024 * 1024 + 2]; // two chunks, the second ending on the last byte
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(big);
        FileUtils.writeByteArrayToFile(new File(dir, "big.bin"), big);
    }

    /**
     * Arguments are split on single spaces, so no argument may contain one; a non-zero exit fails
     * the class setup.
     */
    private static void ffmpeg(File dir, String args) throws Exception {
        Process p = new ProcessBuilder(("ffmpeg -v error -y " + args).split(" ")).directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DownloadManager.setCallback(new ProVersionStub()); // what the application installs
        // Bound to a free loopback port each time.
        server = new MediaServer(media.getRoot());
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores a plan for a path on the test server and returns its id, with a null page URL;
     * parallel=true makes the plan type 4, as parallelChunksEndOnTheLastByte checks.
     */
    private long addPlan(String path, String fileName, boolean parallel) {
        DownloadInfo info = new DownloadInfo(null, server.url(path));
        info.fileName = fileName;
        info.parallel = parallel;
        return Plan.addPlan(info);
    }

    /** DownloadManager's intent, handed to the service as Android would. */
    private void deliver(Context context) {
        // Takes the oldest start still queued on the shadow application, so each call consumes one
        // intent, in the order DownloadManager sent them.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
    }

    private void start(long id) {
        DownloadManager.startTask(app, id);
        deliver(app);
    }

    /**
     * Polls every 100 ms for up to 600 rounds (one minute). It stops early on a match, or when the
     * plan failed while another status was awaited, so an unexpected failure shows up in the
     * assertion with the plan's remark as the message instead of as a timeout.
     */
    private Plan await(long id, String status) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Plan plan = Plan.getPlan(id);
            // resolve() writes "Resolution" before the service lets the task go and stops itself
            boolean released = !"Resolution".equals(status) || shadowOf(service).isStoppedBySelf();
            if (status.equals(plan.status) && released || ("Failed".equals(plan.status) && !"Failed".equals(status))) {
                break;
            }
            Thread.sleep(100);
        }
        Plan plan = Plan.getPlan(id);
        assertEquals(plan.remark, status, plan.status);
        return plan;
    }

    /** Picks the first video and audio representations, as MpdSelectActivity stores them, and starts again. */
    private void pickDash(long id, Plan plan) {
        // Ids "0" and "1" are the Representation ids the test MPDs use for video and audio, the
        // same ones dashPickedAndMerged passes to getMediaList.
        MPDResolutionInfo pick = new MPDResolutionInfo();
        pick.videoRepresentationId = "0";
        pick.audioRepresentationId = "1";
        plan.setExtralMPDResolutionInfo(pick);
        Plan.updateExtral(id, plan.extral);
        start(id);
    }

    /**
     * The joined ffprobe output must equal streams exactly, so "video,audio" also fails on an
     * extra stream or on the two in the other order.
     */
    private void assertPlayable(Plan plan, String streams) throws Exception {
        File out = new File(plan.targetUri);
        assertTrue(out.getPath(), out.getPath().startsWith(DownloadTask.getDownloadDir(app)));
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", out.getPath()).start();
        String types = new String(p.getInputStream().readAllBytes(), "utf-8").trim().replace("\n", ",");
        assertEquals(0, p.waitFor());
        assertEquals(streams, types);
    }

    @Test
    public void singleFileResumesWithRange() throws Exception {
        long id = addPlan("big.bin", "big.bin", false);
        byte[] whole = FileUtils.readFileToByteArray(new File(media.getRoot(), "big.bin"));
        // the part a stopped download left behind
        FileUtils.writeByteArrayToFile(new File(DownloadTask.getTaskDir(app, id) + "file"), Arrays.copyOf(whole, 1000));
        // The task reads the partial file from its task dir; getTaskDir's result is joined to
        // "file" with no separator added.
        start(id);
        Plan plan = await(id, "Finish");
        // A single ranged request that starts at byte 1000, so the 1000 bytes already on disk were
        // not fetched again.
        assertEquals(Arrays.asList("big.bin bytes=1000-"), server.ranges);
        assertArrayEquals(whole, FileUtils.readFileToByteArray(new File(plan.targetUri)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(Integer.MAX_VALUE - (int) id)); // complete
        // The service went to the foreground while it downloaded.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void singleFileResumedFromStartWhenRangeIgnored() throws Exception {
        // ?whole makes MediaServer answer the Range request with status 200 and the full body, so
        // the result matches the source only if the task starts over instead of appending.
        long id = addPlan("big.bin?whole", "big.bin", false);
        byte[] whole = FileUtils.readFileToByteArray(new File(media.getRoot(), "big.bin"));
        FileUtils.writeByteArrayToFile(new File(DownloadTask.getTaskDir(app, id) + "file"), Arrays.copyOf(whole, 1000));
        start(id);
        assertArrayEquals(whole, FileUtils.readFileToByteArray(new File(await(id, "Finish").targetUri)));
    }

    @Test
    public void parallelRestartMergesChunksAlreadyDownloaded() throws Exception {
        long id = addPlan("big.bin", "big.bin", true);
        byte[] whole = FileUtils.readFileToByteArray(new File(media.getRoot(), "big.bin"));
        String dir = DownloadTask.getTaskDir(app, id);
        int second = 5 * 1024 * 1024 + 1; // both chunks of a run stopped before its merge
        // Chunk files are named start_end with an inclusive end, and the last one start_ with no
        // end: 0_5242880 holds 5242881 bytes and 5242881_ holds the other 5242881.
        FileUtils.writeByteArrayToFile(new File(dir + "0_" + (second - 1)), Arrays.copyOf(whole, second));
        FileUtils.writeByteArrayToFile(new File(dir + second + "_"), Arrays.copyOfRange(whole, second, whole.length));
        start(id);
        assertArrayEquals(whole, FileUtils.readFileToByteArray(new File(await(id, "Finish").targetUri)));
        // No Range request at all: both chunks were already complete, so the task only merged
        // them.
        assertEquals(Arrays.asList(), server.ranges);
    }

    @Test
    public void parallelChunksEndOnTheLastByte() throws Exception {
        long id = addPlan("big.bin", "big.bin", true);
        // A parallel plan for a plain file is stored as type 4.
        assertEquals(4, Plan.getPlan(id).type);
        start(id);
        Plan plan = await(id, "Finish");
        assertArrayEquals(FileUtils.readFileToByteArray(new File(media.getRoot(), "big.bin")),
                FileUtils.readFileToByteArray(new File(plan.targetUri)));
        // The second chunk asks for bytes=5242881- with an open end, which MediaServer serves up
        // to the last byte.
        assertTrue(server.ranges.toString(), server.ranges.contains("big.bin bytes=" + (5 * 1024 * 1024 + 1) + "-"));
    }

    @Test
    public void hlsPlaylistWithByteRangesMerged() throws Exception {
        long id = addPlan("video.m3u8", "video.mp4", false);
        start(id);
        Plan plan = await(id, "Finish");
        // Type 2 for a finished HLS playlist.
        assertEquals(2, plan.type);
        assertPlayable(plan, "video,audio");
        long bytes = 0;
        // Each entry looks like "video.ts bytes=s-e" with an inclusive end, so it counts e - s + 1
        // bytes; bytes=0-99, for example, is 100.
        for (String r : server.ranges) {
            String[] se = r.substring(r.indexOf('=') + 1).split("-");
            bytes += Long.parseLong(se[1]) - Long.parseLong(se[0]) + 1;
        }
        assertEquals(new File(media.getRoot(), "video.ts").length(), bytes); // inclusive ends, no overlap
    }

    @Test
    public void encryptedHlsRefusedInFreeBuild() throws Exception {
        // One finished and one live playlist, each naming an AES-128 key; each must fail, with the
        // key method saved on the plan.
        for (String path : new String[]{"key.m3u8", "livekey.m3u8"}) {
            long id = addPlan(path, "video.mp4", false);
            start(id);
            Plan plan = await(id, "Failed");
            assertEquals("only pro version allow to download encrypted m3u8", plan.remark);
            assertEquals("AES-128", plan.m3u8EncryptMethod);
        }
    }

    @Test
    public void subtitlesMergedIntoVideoWithoutAudio() throws Exception {
        long id = addPlan("subs.m3u8", "subs.mp4", false);
        start(id);
        // A master playlist stops at Resolution, and its parsed copy is read back from the task
        // dir cache.
        Plan plan = await(id, "Resolution");
        M3U8 master = M3u8Downloader.loadM3u8Cache(DownloadTask.getTaskDir(app, id), plan.url);
        M3U8ResolutionInfo pick = new M3U8ResolutionInfo(); // what M3u8SelectActivity stores
        // The only variant and the only subtitle entry of subs.m3u8.
        pick.videoUrl = master.EXT_X_STREAM_INF_LIST.get(0).url;
        pick.videoCODECS = master.EXT_X_STREAM_INF_LIST.get(0).CODECS;
        pick.subtitleList.add(master.EXT_X_MEDIA_LIST.get(0));
        plan.setExtralM3U8ResolutionInfo(pick);
        Plan.updateExtral(id, plan.extral);
        start(id);
        // vonly.m3u8 has no audio, so the merged file holds only video and the subtitle track.
        assertPlayable(await(id, "Finish"), "video,subtitle");
    }

    @Test
    public void eachProgressNotificationStopsItsOwnTask() throws Exception {
        // A loopback socket that is never accepted from: connections sit in its backlog without
        // any answer, so both downloads stay in Downloading while the notifications are checked.
        try (ServerSocket silent = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            long a = Plan.addPlan(new DownloadInfo(null, url + "a"));
            long b = Plan.addPlan(new DownloadInfo(null, url + "b"));
            start(a);
            start(b);
            start(a); // again, while it downloads: both keep running
            assertFalse(shadowOf(service).isStoppedBySelf());
            ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            nm.getNotification((int) a).contentIntent.send(); // the first one's body still opens the downloads
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(app).getNextStartedActivity());
            // Progress notifications use the plan id, and their first action is Stop.
            Notification.Action stop = nm.getNotification((int) a).actions[0];
            assertEquals("Stop", stop.title);
            stop.actionIntent.send(); // to NotificationClickReceiver
            shadowOf(Looper.getMainLooper()).idle();
            // The receiver queued a service start; handing it over stops task a only.
            deliver(app);
            // A stopped task is stored as Failed and its progress notification is removed, while b
            // keeps its own.
            assertEquals("Failed", Plan.getPlan(a).status);
            assertNull(nm.getNotification((int) a));
            assertEquals("Downloading", Plan.getPlan(b).status);
            assertNotNull(nm.getNotification((int) b));
            DownloadManager.stopTask(app, b);
            deliver(app);
            for (long id : new long[]{a, b}) { // both finished: each completion opens its own file
                // Each plan gets its own target file, so the two completion notifications can be
                // told apart.
                Plan.updateTarget(id, new File(media.getRoot(), id + ".mp4"));
                service.showCompleteNotification(Plan.getPlan(id));
            }
            // Completion notifications are posted under Integer.MAX_VALUE minus the plan id, apart
            // from the progress notification posted under the id itself.
            nm.getNotification(Integer.MAX_VALUE - (int) a).contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Uri.fromFile(new File(media.getRoot(), a + ".mp4")), shadowOf(app).getNextStartedActivity().getData());
        }
    }

    @Test
    public void dashLiveRecordedAndFinished() throws Exception {
        long id = addPlan("live.mpd", "dashlive.mp4", false);
        start(id);
        Plan plan = await(id, "Resolution");
        // Type 6 for a dynamic MPD.
        assertEquals(6, plan.type);
        pickDash(id, plan);
        // Records for about 2.5 s; finishTask then has to turn what was recorded into a playable
        // file and reach Finish.
        Thread.sleep(2500);
        DownloadManager.finishTask(app, id);
        deliver(app);
        assertPlayable(await(id, "Finish"), "video,audio");
    }

    @Test
    public void hlsLiveRecordedAndFinished() throws Exception {
        // live.m3u8 is not a file; MediaServer builds it fresh on each request.
        long id = addPlan("live.m3u8", "live.mp4", false);
        start(id);
        // Waits up to 10 s for the task to switch to type 3 without failing; the type is asserted
        // after finishing.
        for (int i = 0; i < 100 && Plan.getPlan(id).type != 3; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(3000);
        DownloadManager.finishTask(app, id);
        deliver(app);
        Plan plan = await(id, "Finish");
        assertEquals(3, plan.type);
        assertPlayable(plan, "video,audio");
    }

    @Test
    public void liveWindowsLongerThan32FetchedOnce() throws Exception {
        // 40 entries with sequence numbers from 1; the different ?n= queries make each URL
        // distinct although all point at live0.ts.
        StringBuilder hls = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:1\n");
        for (int i = 0; i < 40; i++) {
            hls.append("#EXTINF:1.0,\nlive0.ts?n=").append(i).append('\n');
        }
        FileUtils.writeStringToFile(new File(media.getRoot(), "long.m3u8"), hls.toString(), "utf-8");
        // A single S with d=1 and r=39 stands for 40 segments, each getting its $Number$ in the
        // URL.
        FileUtils.writeStringToFile(new File(media.getRoot(), "long.mpd"), "<MPD type=\"dynamic\" minimumUpdatePeriod=\"PT1S\"><Period>"
                + "<AdaptationSet contentType=\"video\"><Representation id=\"0\" bandwidth=\"1\"><SegmentTemplate media=\"en.vtt?n=$Number$\">"
                + "<SegmentTimeline><S d=\"1\" r=\"39\"/></SegmentTimeline></SegmentTemplate></Representation></AdaptationSet></Period></MPD>", "utf-8");
        long id = addPlan("long.m3u8", "long.mp4", false);
        start(id);
        AccountTestApp.await(() -> Collections.frequency(server.paths, "long.m3u8") >= 4); // the first read, then three polls: the second poll's queuing is done
        // The log is named by the md5 of the plan's URL and holds one line per queued segment, so
        // 40 lines after several polls means no segment was queued twice.
        String log = DownloadTask.getTaskDir(app, id) + StringUtils.md5(Plan.getPlan(id).url) + ".json";
        assertEquals(40, FileUtils.readLines(new File(log), "utf-8").size());
        DownloadManager.stopTask(app, id);
        deliver(app);

        id = addPlan("long.mpd", "long.mp4", false);
        start(id);
        pickDash(id, await(id, "Resolution"));
        AccountTestApp.await(() -> Collections.frequency(server.paths, "long.mpd") >= 4);
        assertEquals(40, FileUtils.readLines(new File(DownloadTask.getTaskDir(app, id) + "mpd.json"), "utf-8").size());
        DownloadManager.stopTask(app, id);
        deliver(app);
    }

    @Test
    public void playlistRangesAndTimelineRepeatsParsed() throws Exception {
        // The second range has no @offset, so it starts where the first one ended: 0 + 100.
        M3U8 m3u8 = M3U8.parse("http://h/p.m3u8", "#EXTM3U\n#EXTINF:1.0,\n#EXT-X-BYTERANGE:100@0\na.ts\n"
                + "#EXTINF:1.0,\n#EXT-X-BYTERANGE:50\na.ts\n#EXTINF:1.0,\nb.ts\n#EXT-X-ENDLIST\n");
        assertEquals(100, m3u8.EXT_INF_LIST.get(1).getByteRangeOffset()); // follows the previous range
        assertNull(m3u8.EXT_INF_LIST.get(2).byteRange); // no range of its own
        Mpd mpd = Mpd.parse("http://h/s.mpd", "<MPD mediaPresentationDuration=\"PT10S\"><Period><AdaptationSet contentType=\"video\">"
                + "<Representation id=\"0\" bandwidth=\"1\"><SegmentTemplate media=\"$Time$.m4s\"><SegmentTimeline>"
                + "<S t=\"0\" d=\"2\" r=\"-1\"/><S t=\"6\" d=\"1\" r=\"-1\"/></SegmentTimeline></SegmentTemplate></Representation></AdaptationSet></Period></MPD>");
        StringBuilder times = new StringBuilder(); // r="-1": up to the next S's t, then to the period's end
        for (MediaInfo info : mpd.getMediaList("0", "video")) {
            times.append(info.getMediaUrl().replace("http://h/", " "));
        }
        // 0, 2 and 4 come from the first S, which stops at the next S's t of 6; 6, 7, 8 and 9 come
        // from the second S, which runs up to PT10S.
        assertEquals(" 0.m4s 2.m4s 4.m4s 6.m4s 7.m4s 8.m4s 9.m4s", times.toString());
    }

    @Test
    public void hlsLiveEndsItselfAfterFiveFailedPolls() throws Exception {
        long id = addPlan("live.m3u8", "autoend.mp4", false);
        start(id);
        File dir = new File(DownloadTask.getTaskDir(app, id));
        // Waits until the task is live (type 3) and at least three .ts segments are in its task
        // dir, so there is something to merge.
        for (int i = 0; i < 100 && (Plan.getPlan(id).type != 3 || dir.list((d, n) -> n.endsWith(".ts")).length < 3); i++) {
            Thread.sleep(100);
        }
        server.stop(); // the stream is gone: every poll fails from now on
        // No finishTask call here: the plan has to reach Finish by itself once polling fails.
        assertPlayable(await(id, "Finish"), "video,audio");
    }

    @Test
    public void dashPickedAndMerged() throws Exception {
        long id = addPlan("stream.mpd", "dash.mp4", false);
        start(id);
        Plan plan = await(id, "Resolution");
        // Type 5 for a static MPD.
        assertEquals(5, plan.type);
        Mpd mpd = Mpd.readMpdFromFile(DownloadTask.getTaskDir(app, id), plan.url);
        // SegmentTimeline: r="3" is four segments; the audio's S list makes five
        assertEquals(5, mpd.getMediaList("0", "video").size());
        // The audio list differs in size from the video list because each representation is read
        // from its own timeline.
        assertEquals(6, mpd.getMediaList("1", "audio").size());
        pickDash(id, plan);
        assertPlayable(await(id, "Finish"), "video,audio");
    }

    @Test
    public void dashTemplateWithDurationFetchesTheShorterLastSegment() throws Exception {
        long id = addPlan("timed.mpd", "timed.mp4", false);
        start(id);
        Plan plan = await(id, "Resolution");
        // the init segment, then PT5S in 2 s segments: the last one is 1 s long
        assertEquals(4, Mpd.readMpdFromFile(DownloadTask.getTaskDir(app, id), plan.url).getMediaList("0", "video").size());
        pickDash(id, plan);
        // The container duration must be 5 s within 0.2 s, which holds only if the 1 s last
        // segment was fetched.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", await(id, "Finish").targetUri).start();
        assertEquals(5.0, Double.parseDouble(new String(p.getInputStream().readAllBytes(), "utf-8").trim()), 0.2);
    }
}
