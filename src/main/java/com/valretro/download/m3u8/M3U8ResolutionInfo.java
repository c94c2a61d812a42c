/*
 * Holds one video variant's URL, bandwidth and codecs, plus an audio rendition and a list of
 * subtitle renditions.
 */
package com.valretro.download.m3u8;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class M3U8ResolutionInfo implements Serializable
{
    public String videoUrl;
    public String videoBANDWIDTH;
    public String videoCODECS;

    public ExtXMedia audio;
    public List<ExtXMedia> subtitleList = new LinkedList<>();
}
