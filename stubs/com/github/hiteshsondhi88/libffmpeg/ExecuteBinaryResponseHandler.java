/*
 * Stand-in for FFmpegAndroid (its Android binaries and native loader do not run off a device):
 * only the members this app calls. Commands go to the machine's own ffmpeg program.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
