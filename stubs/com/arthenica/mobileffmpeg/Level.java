// Replacement for mobile-ffmpeg's log level (not served by any registry): the level of one log line.
package com.arthenica.mobileffmpeg;

/**
 * mobile-ffmpeg's Level also has the other AV_LOG_ levels; this stub has only INFO.
 */
public enum Level {
    AV_LOG_INFO
}
