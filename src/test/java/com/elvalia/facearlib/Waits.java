package com.elvalia.facearlib;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: wait for the render/camera threads, read private state. */
public final class Waits {
    private Waits() { }

    /** Runs the main looper until cond holds (the render and camera threads run for real). */
    public static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the AsyncTasks queued so far (such as the copy of the masks from the assets) to end. */
    public static void asyncTasksEnded() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** Waits for the running ffmpeg command, if any, to end. */
    public static void ffmpegEnded() throws InterruptedException {
        Thread ffmpeg = field(FFmpeg.getInstance(null), "running");
        if (ffmpeg != null) {
            ffmpeg.join(30000);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
