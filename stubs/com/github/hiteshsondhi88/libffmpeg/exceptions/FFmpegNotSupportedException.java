/*
 * Stand-in for FFmpegAndroid (its Android binaries and native loader do not run off a device):
 * only the members this app calls. Commands go to the machine's own ffmpeg program.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
