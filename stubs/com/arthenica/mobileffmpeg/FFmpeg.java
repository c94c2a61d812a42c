// Replacement for mobile-ffmpeg's FFmpeg (not served by any registry): runs the command with the
// system's ffmpeg program in a background thread, hands each output line to Config's log callback
// and the exit code to the ExecuteCallback. Arguments are split at blanks; "..." keeps blanks inside.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    public static long executeAsync(String command, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        Thread thread = new Thread(() -> callback.apply(executionId, execute(executionId, command)), "ffmpeg-" + executionId);
        thread.start();
        return executionId;
    }

    static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (arg == null) {
                    arg = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (arg != null) {
                    args.add(arg.toString());
                    arg = null;
                }
            } else {
                if (arg == null) {
                    arg = new StringBuilder();
                }
                arg.append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args;
    }

    private static int execute(long executionId, String command) {
        List<String> args = parseArguments(command);
        args.add(0, "ffmpeg");
        args.add(1, "-nostdin");
        try {
            // Unlike mobile-ffmpeg, which runs FFmpeg from its bundled native library inside the
            // app process, this starts a separate ffmpeg program found on the system path.
            Process process = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LogCallback logCallback = Config.logCallback;
                    if (logCallback != null) {
                        // Every line, from stdout or stderr, goes out at AV_LOG_INFO, while
                        // mobile-ffmpeg passes the level FFmpeg logged it at.
                        logCallback.apply(new LogMessage(executionId, Level.AV_LOG_INFO, line));
                    }
                }
            }
            return process.waitFor();
        } catch (Exception e) {
            LogCallback logCallback = Config.logCallback;
            if (logCallback != null) {
                logCallback.apply(new LogMessage(executionId, Level.AV_LOG_INFO, e.toString()));
            }
            return 1;
        }
    }
}
