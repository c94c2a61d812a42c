/*
 * Holds the chosen video and audio Representation ids, the form of id that Mpd.getMediaList takes.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

public class MPDResolutionInfo implements Serializable {
    public String videoRepresentationId;
    public String audioRepresentationId;  // 音视频分离时，音频对应的 Representation id
}
