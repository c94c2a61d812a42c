/*
 * Groups a local playlist file, its subtitle files and an output file name.
 */
package com.valretro.download.m3u8;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class M3U8MergeData implements Serializable
{
    public File m3u8File;
    public List<File> subtitleFileList;
    public String fileName;
}
