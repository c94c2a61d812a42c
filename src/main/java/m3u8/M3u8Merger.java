/*
 * Merges a downloaded HLS playlist, plus any subtitle playlists, into one file in the download
 * directory by running FFmpeg asynchronously, then saves FFmpeg's log beside the playlist and
 * reports success and the target file through the callback. It also builds a local VOD playlist
 * from segment entries and parses attribute lists out of playlist tag lines.
 */
package m3u8;

import android.content.Context;
import android.util.Log;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.valretro.download.api.MergeResult;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.FFmpegLogHolder;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.FileUtils2;

import org.apache.commons.io.FileUtils;

public final class M3u8Merger{

    public static void merge(Context context,M3U8MergeData data,String audioCodec,Consumer<MergeResult> callback){
        String path = DownloadTask.getDownloadDir(context);
        // The unique name is written back into data so the caller learns the final name; path is
        // concatenated directly, so it must end with a separator.
        data.fileName = FileUtils2.uniqueFileName(path,data.fileName);
        File target = new File(path+data.fileName);
        if(target.exists()){
            target.delete();
        }
        String arg;
        if(data.subtitleFileList != null && !data.subtitleFileList.isEmpty()){
            arg = "-allowed_extensions ALL -i " + "\""+data.m3u8File.getAbsolutePath()+"\" ";
            for(File file:data.subtitleFileList){
                arg += "-i " + "\""+file.getAbsolutePath()+"\" ";
            }
            // -map 0:v -map 0:a? -map 1 -map 2 -c copy -c:s mov_text -metadata:s:s:0 language="en" -metadata:s:s:1 language="ja" output.mp4
            // (0:a? also maps a video that has no audio stream)
            arg += "-map 0:v -map 0:a? ";
            // Input 0 is the main playlist, so subtitle inputs start at 1; two subtitle files add
            // "-map 1 -map 2".
            int no = 1;
            for(File file:data.subtitleFileList){
                arg += "-map " + no + " ";
                no ++;
            }
            arg += "-c copy ";
            arg += "-c:s mov_text ";
            no = 0;
            for(File file:data.subtitleFileList){
                // Subtitle stream indexes start at 0 and each language tag is the file name
                // without ".m3u8", so subs_fr.m3u8 gives "subs_fr".
                arg += "-metadata:s:s:" + no + " language=" + "\""+file.getName().replace(".m3u8","")+"\" ";
                no ++;
            }
            arg += "\""+target.getAbsolutePath()+"\"";
        }else {
            arg = "-allowed_extensions ALL -i " + "\""+data.m3u8File.getAbsolutePath()+"\" " + "-c copy " + "\""+target.getAbsolutePath()+"\"";
        }
        // Any other codec keeps full stream copy; "aac" re-encodes audio to AAC and rewrites ADTS
        // framing for the MP4 container.
        if(audioCodec.equals("aac")){
            arg = arg.replace("-c copy","-vcodec copy -acodec aac -bsf:a aac_adtstoasc");
        }
        Log.d(M3u8Merger.class.getSimpleName(),"执行ffmpeg命令:"+arg);
        FFmpegLogHolder.startCollecting();
        FFmpeg.executeAsync(arg, new ExecuteCallback() {
            @Override
            public void apply(long executionId,int returnCode) {
                // The log replaces any earlier one beside the playlist; a failure writing it is
                // printed and the result is still delivered.
                File logFile = new File(data.m3u8File.getParentFile().getAbsolutePath() +"/log");
                try{
                    if(logFile.exists()){
                        logFile.delete();
                    }
                    FileUtils.writeStringToFile(logFile,FFmpegLogHolder.takeLog(executionId),"utf-8");
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                MergeResult result = new MergeResult();
                // targetFile is set only for return code 0, so a failed result carries a null
                // file.
                result.success = returnCode == 0;
                if(returnCode == 0){
                    result.targetFile = target;
                }
                callback.accept(result);
            }
        });
    }

    public static String generateM3u8(List<ExtInf> infs) {
        double targetDuration = 0;
        for(ExtInf inf:infs){
            if(inf.duration > targetDuration){
                targetDuration = inf.duration;
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("#EXTM3U");
        builder.append("\n#EXT-X-VERSION:5");
        builder.append("\n#EXT-X-PLAYLIST-TYPE:VOD");
        // The target duration must cover the longest segment, so 1 is added before truncating: 9.6
        // s gives 10 and exactly 10 gives 11.
        builder.append("\n#EXT-X-TARGETDURATION:" + ((int)(targetDuration+1)));
        for(ExtInf inf:infs){
            builder.append("\n#EXTINF:");
            builder.append(inf.duration+",\n");
            builder.append(inf.url);
        }
        builder.append("\n#EXT-X-ENDLIST");
        Log.d("a","生成m3u8:"+builder.toString());
        return builder.toString();
    }

    public static void mergeCopy(Context context,M3U8MergeData data,Consumer<MergeResult> callback) {
        merge(context,data,"copy",callback);
    }

    public static Map<String,String> parseAttributes(String lineContent) {
        Map<String,String> result = new HashMap<>();
        String line = lineContent;
        // Text up to the first ':' is the tag name and is dropped; without a ':' indexOf is -1 and
        // the whole line is kept.
        int indexOf = line.indexOf(":");
        line = line.substring(indexOf+1);
        String[] segs = line.split(",");
        for(String item:segs){
            indexOf = item.indexOf("=");
            if(indexOf >= 0){
                String key = item.substring(0,indexOf);
                String value = item.substring(indexOf+1);
                // Splitting on ',' cuts quoted values that contain commas, so the value is re-read
                // from the whole line: KEY="x,y" yields x,y, and the leftover fragment y" has no
                // '=' and is skipped. Keys are upper-cased and trimmed.
                if(value.contains("\"")){
                    //值带引号时，从整行中匹配引号内的内容
                    Pattern pattern = Pattern.compile(Pattern.quote(key)+"= *\"(.*?)\"");
                    Matcher matcher = pattern.matcher(line);
                    if(matcher.find()){
                        value = matcher.group(1).trim();
                        result.put(key.toUpperCase().trim(), value);
                    }
                }else {
                    value = value.replace("\"","");
                    result.put(key.toUpperCase().trim(), value.trim());
                }
            }
        }
        return result;
    }
}
