// Replacement for mobile-ffmpeg's execute callback: receives the exit code of one execution (0 = success).
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
