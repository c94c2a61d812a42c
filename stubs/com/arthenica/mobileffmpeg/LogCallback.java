// Replacement for mobile-ffmpeg's log callback: receives each output line of ffmpeg.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
