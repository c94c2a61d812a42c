/*
 * Merges a downloaded DASH manifest into one file in the download directory and reports through a
 * callback, with FFmpeg's log saved beside the manifest. Manifests under 40 KB go straight to
 * FFmpeg; larger ones are first joined byte by byte on a background thread into one file per
 * adaptation set, and FFmpeg then muxes those files. It also parses manifest durations and copies
 * String fields between objects and XML element attributes by reflection.
 */
package mpd;

import android.content.Context;
import android.util.Log;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.valretro.download.api.MergeResult;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.FFmpegLogHolder;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.SegmentList;
import com.valretro.download.mpd.SegmentURL;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.function.Consumer;

import app.util.FileUtils2;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

public class MpdMerger{

    private static void deleteFile(File file) {
        if(file != null && file.exists()){
            file.delete();
        }
    }

    /**
     * Throws IOException for any name whose canonical path leaves the canonical base, e.g. "../x";
     * Path.startsWith compares whole components, so a sibling such as base2 does not pass.
     * basePath must end with a separator because name is appended directly.
     */
    private static File resolveInBase(String basePath, String name) throws IOException {
        File base = new File(basePath).getCanonicalFile();
        File file = new File(basePath + name).getCanonicalFile();
        if(!file.toPath().startsWith(base.toPath())){
            throw new IOException("Path outside base directory: " + name);
        }
        return file;
    }

    /**
     * Shared by both merge routes: only return code 0 sets success and targetFile, and a failure
     * writing the log is printed without holding back the callback.
     */
    private static void runFfmpeg(MPDMergeData data, String arg, File target, Consumer<MergeResult> callback) {
        Log.d(MpdMerger.class.getSimpleName(),"执行ffmpeg命令:"+arg);
        FFmpegLogHolder.startCollecting();
        FFmpeg.executeAsync(arg, new ExecuteCallback() {
            @Override
            public void apply(long executionId,int returnCode) {
                File logFile = new File(data.mpdFile.getParentFile().getAbsolutePath()+"/log");
                try{
                    if(logFile.exists()){
                        logFile.delete();
                    }
                    FileUtils.writeStringToFile(logFile,FFmpegLogHolder.takeLog(executionId),"utf-8");
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                MergeResult result = new MergeResult();
                result.success = returnCode == 0;
                if(returnCode == 0){
                    result.targetFile = target;
                }
                callback.accept(result);
            }
        });
    }

    /**
     * Expects "PT" followed by H, M and S parts and truncates fractional seconds: "PT1H2M3.5S"
     * becomes "1H2M3.5S", giving 1 hour, then 2 minutes, then 3 seconds, so 3723.
     */
    public static int parseDuration(String duration) {
        int hour = 0,minute = 0,second = 0;
        duration = duration.replace("PT","");
        if(duration.contains("H")){
            String[] segs = duration.split("H");
            hour = Integer.parseInt(segs[0]);
            duration = segs.length > 1 ? segs[1] : "";
        }
        if(duration.contains("M")){
            String[] segs = duration.split("M");
            minute = Integer.parseInt(segs[0]);
            duration = segs.length > 1 ? segs[1] : "";
        }
        if(duration.contains("S")){
            String[] segs = duration.split("S");
            second = (int) Double.parseDouble(segs[0]);
        }
        return hour*60*60 + minute*60 + second;
    }

    /**
     * Only each set's first representation is used: its initialization segment is written first,
     * then every media segment is appended in manifest order into a new randomly named file. The
     * extension comes from the first segment URL, e.g. "seg1.m4s" gives ".m4s", and for each
     * content type the last set wins.
     */
    private static void mergeSegments(MPDMergeData data, Consumer callback, File target) {
        String basePath = data.mpdFile.getParentFile().getAbsolutePath()+"/";
        Log.d(MpdMerger.class.getSimpleName(),"开始软合并");
        File video = null;
        File audio = null;
        try{
            Mpd mpd = Mpd.parse("",FileUtils.readFileToString(data.mpdFile,"utf-8"));
            for(AdaptationSet as:mpd.period.adaptationSetList){
                SegmentList list = as.representationList.get(0).segmentList;
                String url = list.segmentURLList.get(0).media;
                url = url.substring(url.lastIndexOf("."));
                File file = resolveInBase(basePath, UUID.randomUUID().toString() + url);
                if(file.exists()){
                    file.delete();
                }
                if(list.initialization != null){
                    //先写入初始片段
                    FileUtils.writeByteArrayToFile(file,FileUtils.readFileToByteArray(resolveInBase(basePath,list.initialization.sourceURL)),true);
                }
                for(SegmentURL su:list.segmentURLList){
                    FileUtils.writeByteArrayToFile(file,FileUtils.readFileToByteArray(resolveInBase(basePath,su.media)),true);
                }
                if(AdaptationSet.ContentType_Video.equals(as.contentType)){
                    video = file;
                }
                if(AdaptationSet.ContentType_Audio.equals(as.contentType)){
                    audio = file;
                }
            }
        }catch (Exception ex){
            // Joined files already recorded as video or audio are deleted, and a failed result is
            // delivered without running FFmpeg.
            ex.printStackTrace();
            deleteFile(video);
            deleteFile(audio);
            MergeResult result = new MergeResult();
            result.success = false;
            callback.accept(result);
            return;
        }
        Log.d(MpdMerger.class.getSimpleName(),"开始软合并成功，开始转换格式");
        String arg = "-i "+"\""+video+"\""+" ";
        // Audio is a second input only when an audio set was found; -c copy then muxes both
        // without re-encoding.
        if(audio != null){
            arg += "-i "+"\""+audio.getAbsolutePath()+"\""+" ";
        }
        arg += "-c copy "+"\""+target.getAbsolutePath()+"\"";
        runFfmpeg(data,arg,target,callback);
    }

    public static void merge(Context context, MPDMergeData data, Consumer<MergeResult> callback) {
        String path = DownloadTask.getDownloadDir(context);
        data.fileName = FileUtils2.uniqueFileName(path,data.fileName);
        File target = new File(path+data.fileName);
        if(target.exists()){
            target.delete();
        }
        // The 40 KB size picks the route; the joining route reads and writes every segment
        // synchronously, so it runs on its own thread.
        if(data.mpdFile.length() < 40*1024){
            String arg = "-allowed_extensions ALL -i " + "\""+data.mpdFile.getAbsolutePath()+"\" " + "-c copy " + "\""+target.getAbsolutePath()+"\"";
            runFfmpeg(data,arg,target,callback);
        }else{
            new Thread(()->{
                mergeSegments(data,callback,target);
            }).start();
        }
    }

    /**
     * Sets every non-static String field declared on obj's own class from the attribute with the
     * field's name, writing null where the attribute is absent; inherited fields and other types
     * are untouched and errors are printed.
     */
    public static void loadFromXml(Object obj, Element ele) {
        try{
            for(Field field:obj.getClass().getDeclaredFields()){
                if(!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class){
                    field.setAccessible(true);
                    field.set(obj,ele.attributeValue(field.getName()));
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Inverse of loadFromXml: each non-null declared String field becomes an attribute named after
     * the field, so null fields are omitted.
     */
    public static void saveToXml(Object obj, Element ele) {
        try{
            for(Field field:obj.getClass().getDeclaredFields()){
                if(!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class){
                    field.setAccessible(true);
                    Object val = field.get(obj);
                    if(val != null){
                        ele.addAttribute(field.getName(),(String)val);
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
