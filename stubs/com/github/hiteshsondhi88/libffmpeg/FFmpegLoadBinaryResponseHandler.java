/*
 * Stand-in for FFmpegAndroid (its Android binaries and native loader do not run off a device):
 * only the members this app calls. Commands go to the machine's own ffmpeg program.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onSuccess();
}
