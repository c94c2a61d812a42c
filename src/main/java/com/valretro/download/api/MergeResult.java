/*
 * Outcome of a merge: whether it succeeded and the resulting file.
 */
package com.valretro.download.api;

import java.io.File;
import java.io.Serializable;

public class MergeResult implements Serializable {

    public boolean success;
    public File targetFile;
}
