/*
 * Plain holder pairing a file name with an MPD file on disk.
 */
package com.valretro.download.mpd;

import java.io.File;
import java.io.Serializable;

public class MPDMergeData implements Serializable {
    public String fileName;
    public File mpdFile;
}
