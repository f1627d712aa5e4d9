/*
 * Stand-in for FFmpegAndroid (its Android binaries and native loader do not run off a device):
 * only the members this app calls. Commands go to the machine's own ffmpeg program.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    static final String BINARY = "ffmpeg";
    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Runs the machine's own ffmpeg -version on the calling thread and blocks until it exits,
     * throwing if it cannot run, unlike the library, which installs its bundled binary.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        try {
            Process process = new ProcessBuilder(BINARY, "-version").redirectErrorStream(true).start();
            while (process.getInputStream().read() != -1) {
            }
            if (process.waitFor() != 0) {
                throw new FFmpegNotSupportedException("ffmpeg failed to run");
            }
        } catch (IOException e) {
            throw new FFmpegNotSupportedException("no ffmpeg: " + e.getMessage());
        } catch (InterruptedException e) {
            throw new FFmpegNotSupportedException("interrupted");
        }
        if (handler != null) {
            handler.onSuccess();
        }
    }

    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running != null && running.isAlive()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final List<String> command = new ArrayList<>();
        command.add(BINARY);
        command.addAll(Arrays.asList(cmd));
        // In this stub the command runs with the machine's ffmpeg on a plain thread, not the
        // library's bundled binary; each output line still reaches the handler on the main looper.
        running = new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    public void run() {
                        handler.onStart();
                    }
                });
                final StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true)
                            .redirectInput(new File("/dev/null")).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        post(new Runnable() {
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e.getMessage());
                    success = false;
                }
                final boolean succeeded = success;
                post(new Runnable() {
                    public void run() {
                        if (succeeded) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        });
        running.start();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
