/*
 * Persists each download task as a row of table t_plan through ActiveAndroid, with every read and
 * write going through LockedDatabase. Static helpers address a row by its id and update only the
 * named columns, so callers change a task without loading it first. The extral column holds a JSON
 * envelope whose type field says whether its data is M3U8 or MPD resolution info. headers holds
 * the request headers as a JSON object.
 */
package com.valretro.download.core;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util.LockedDatabase;
import app.util.StringUtils;

@Table(name = "t_plan")
public final class Plan extends Model {

    @Column(name = "uuid")
    public String uuid;

    /**
     * Source address; changeType replaces it, and for live tasks its MD5 names the segment log.
     */
    @Column(name = "url")
    public String url;

    /**
     * JSON object text, or an empty string when the task had none; read back through getHeader.
     */
    @Column(name = "headers")
    public String headers;

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "targetUri")
    public String targetUri;

    @Column(name = "fileSize")
    public long fileSize;

    /**
     * One of the Type_ constants below.
     */
    @Column(name = "type")
    public int type;

    @Column(name = "progress")
    public int progress;

    /**
     * Live types hold a byte-size text, others a done / total count or a percent, as set by
     * changeType and addPlan.
     */
    @Column(name = "progressText")
    public String progressText;

    @Column(name = "speed")
    public long speed;

    @Column(name = "extral")
    public String extral;

    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    /**
     * One of the Status_ strings below.
     */
    @Column(name = "status")
    public String status;

    @Column(name = "remark")
    public String remark;

    public static final int Type_Common = 1;
    public static final int Type_M3U8 = 2;
    public static final int Type_M3U8_Live = 3;
    public static final int Type_Parallel = 4;
    public static final int Type_Mpd = 5;
    public static final int Type_Mpd_Live = 6;

    public static final String Status_Resolution = "Resolution";
    public static final String Status_Merging = "Merging";
    public static final String Status_Downloading = "Downloading";
    public static final String Status_Finish = "Finish";
    public static final String Status_Failed = "Failed";

    public static final String Extral_Type_M3U8_ResolutionInfo = "Extral_Type_M3U8_ResolutionInfo";
    public static final String Extral_Type_MPD_ResolutionInfo = "Extral_Type_MPD_ResolutionInfo";

    public static void updateProgress(long taskId, long speed, int progress, String progressText) {
        // A null text is stored as an empty string.
        if (progressText == null) {
            progressText = "";
        }
        LockedDatabase.update(new Update(Plan.class)
                .set("speed=?,progress=?,progressText=?", speed, progress, progressText)
                .where("id=?", taskId));
    }

    public static void updateStatus(long taskId, String status) {
        LockedDatabase.update(new Update(Plan.class)
                .set("status=?", status)
                .where("id=?", taskId));
    }

    public static void changeType(long taskId, String url, int type) {
        // Live types start from a byte count, matching the size text the live task reports; others
        // start from a done / total count, and progress resets to 0.
        String progressText = (type == Type_M3U8_Live || type == Type_Mpd_Live) ? "0B" : "0 / 0";
        LockedDatabase.update(new Update(Plan.class)
                .set("type=?,url=?,progress=?,progressText=?", type, url, 0, progressText)
                .where("id=?", taskId));
    }

    public static void updateExtral(long taskId, String extral) {
        LockedDatabase.update(new Update(Plan.class)
                .set("extral=?", extral)
                .where("id=?", taskId));
    }

    public static void updateTarget(long taskId, File targetFile) {
        // The length is read at call time, so a file still growing records its size at that
        // moment.
        LockedDatabase.update(new Update(Plan.class)
                .set("targetUri=?,fileName=?,fileSize=?", targetFile.getAbsolutePath(), targetFile.getName(), targetFile.length())
                .where("id=?", taskId));
    }

    public static void updateM3U8EncryptMethod(long taskId, String m3u8EncryptMethod) {
        LockedDatabase.update(new Update(Plan.class)
                .set("m3u8EncryptMethod=?", m3u8EncryptMethod)
                .where("id=?", taskId));
    }

    public static void updateRemark(long taskId, String remark) {
        LockedDatabase.update(new Update(Plan.class)
                .set("remark=?", remark)
                .where("id=?", taskId));
    }

    /**
     * Newest first, by descending id.
     */
    public static List<Plan> getPlanList() {
        return LockedDatabase.select(new Select().from(Plan.class).orderBy("id desc"));
    }

    public static List<Plan> getFinishTaskList() {
        return LockedDatabase.select(new Select().from(Plan.class).where("status=?", Status_Finish).orderBy("id desc"));
    }

    public static Plan getPlan(long taskId) {
        return LockedDatabase.selectSingle(new Select().from(Plan.class).where("id=?", taskId));
    }

    /**
     * Returns the new row's id. Addresses starting with http become parallel or common by the
     * parallel flag, and any other address is typed as M3U8. uuid is a random UUID without dashes,
     * 32 hex characters.
     */
    public static long addPlan(DownloadInfo taskInfo) {
        Plan downloadPlan = new Plan();
        downloadPlan.uuid = UUID.randomUUID().toString().replace("-", "");
        downloadPlan.url = taskInfo.url;
        if (taskInfo.headers != null) {
            downloadPlan.headers = JSON.toJSONString(taskInfo.headers);
        } else {
            downloadPlan.headers = "";
        }
        downloadPlan.fileName = taskInfo.fileName;
        if (taskInfo.url.startsWith("http")) {
            downloadPlan.type = taskInfo.parallel ? Type_Parallel : Type_Common;
        } else {
            downloadPlan.type = Type_M3U8;
        }
        downloadPlan.status = Status_Downloading;
        downloadPlan.progress = 0;
        downloadPlan.progressText = "0%";
        downloadPlan.extral = taskInfo.extral;
        return LockedDatabase.insert(downloadPlan);
    }

    public static void delete(long taskId) {
        LockedDatabase.delete(new Delete()
                .from(Plan.class)
                .where("id=?", taskId));
    }

    /**
     * Returns null when extral is empty or tagged for another type; malformed JSON throws from the
     * parser.
     */
    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralObj = JSON.parseObject(extral);
        if (Extral_Type_M3U8_ResolutionInfo.equals(extralObj.getString("type"))) {
            return JSON.parseObject(extralObj.getJSONObject("data").toJSONString(), M3U8ResolutionInfo.class);
        }
        return null;
    }

    /**
     * Only this object's field changes; the row keeps its old value until the object is saved or
     * updateExtral is called.
     */
    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo resolutionInfo) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", Extral_Type_M3U8_ResolutionInfo);
        jsonObject.put("data", JSON.toJSONString(resolutionInfo));
        this.extral = jsonObject.toJSONString();
    }

    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        if (StringUtils.isEmpty(extral)) {
            return null;
        }
        JSONObject extralObj = JSON.parseObject(extral);
        if (Extral_Type_MPD_ResolutionInfo.equals(extralObj.getString("type"))) {
            return JSON.parseObject(extralObj.getJSONObject("data").toJSONString(), MPDResolutionInfo.class);
        }
        return null;
    }

    public void setExtralMPDResolutionInfo(MPDResolutionInfo resolutionInfo) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", Extral_Type_MPD_ResolutionInfo);
        jsonObject.put("data", JSON.toJSONString(resolutionInfo));
        this.extral = jsonObject.toJSONString();
    }

    /**
     * Builds a fresh map on each call; empty headers give an empty map, and unparsable text is
     * logged and also gives an empty map.
     */
    public Map<String, String> getHeader() {
        Map<String, String> headerMap = new HashMap<>();
        if (StringUtils.isEmpty(headers) == false) {
            try {
                JSONObject headerJson = JSON.parseObject(headers);
                for (String key : headerJson.keySet()) {
                    headerMap.put(key, headerJson.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return headerMap;
    }
}
