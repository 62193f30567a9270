/*
 * Runs as a standalone process that registers a controller binder as "screen_recorder" and keeps
 * its main thread looping so binder calls are answered. Static fields hold the current frame
 * target. setMemory and setInputSurface each clear the other target, so at most one of them is set
 * when start takes its snapshot. start opens the frame buffer and the output file, then runs one
 * thread that copies a whole frame roughly every 40 ms until stop clears the flag and joins the
 * thread.
 */
package com.duowan.asc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.ServiceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ScreenRecorder {
    public static final String SERVICE_NAME = "screen_recorder";

    private static final String TAG = "Video Recorder - Screen Recorder";

    private static FileChannel memory = null;
    /**
     * Bytes per ring slot, found by integer division: a 1000-byte file split into 3 frames gives
     * 333-byte slots, and the last byte is left unused.
     */
    private static int memorySlotSize = 0;
    private static int memoryFrames = 0;
    private static Surface inputSurface = null;

    private static Thread recordThread = null;
    /**
     * Volatile so the record thread sees stop's write without taking the class lock.
     */
    private static volatile boolean recording = false;

    /**
     * args[0] must parse as an int version, or parseInt throws before the service is registered.
     */
    public static void main(String[] args) {
        ScreenRecorderController controller = new ScreenRecorderController();
        controller.setVersion(Integer.parseInt(args[0]));
        ServiceManager.addService(SERVICE_NAME, controller);
        Log.i(TAG, "Screen Recorder (version " + args[0] + ") is serving");
        Looper.prepare();
        Looper.loop();
    }

    static synchronized void setMemory(FileDescriptor memoryFile, int memorySize, int frames) {
        memory = new FileOutputStream(memoryFile).getChannel();
        memorySlotSize = memorySize / frames;
        memoryFrames = frames;
        inputSurface = null;
    }

    static synchronized void setInputSurface(Surface surface) {
        inputSurface = surface;
        memory = null;
    }

    /**
     * Returns 0 once the thread is running, or -1 when already recording, when the format is
     * unsupported, or when either file fails to open. RGBA_8888 and RGBX_8888 both map to 4-byte
     * ARGB_8888 pixels, and RGB_565 maps to 2-byte pixels.
     */
    static synchronized int start(int format, String filename) {
        if (recordThread != null) {
            Log.e(TAG, "Failed to start, already recording");
            return -1;
        }
        Bitmap.Config config;
        if (format == PixelFormat.RGBA_8888 || format == PixelFormat.RGBX_8888) {
            config = Bitmap.Config.ARGB_8888;
        } else if (format == PixelFormat.RGB_565) {
            config = Bitmap.Config.RGB_565;
        } else {
            Log.e(TAG, "Failed to start, unsupported format " + format);
            return -1;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, config);
        // One frame is the bitmap's byte count; for example, 320 x 470 in RGB_565 gives 300800
        // bytes.
        byte[] frame = new byte[bitmap.getByteCount()];
        RandomAccessFile frameBuffer;
        FileOutputStream output;
        try {
            // The asc.framebuffer property overrides the device path; the tests point it at a
            // plain file.
            frameBuffer = new RandomAccessFile(System.getProperty("asc.framebuffer", "/dev/graphics/fb0"), "r");
        } catch (IOException e) {
            Log.e(TAG, "Failed to open frame buffer", e);
            return -1;
        }
        try {
            output = new FileOutputStream(filename);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open " + filename, e);
            // The record thread will not start, so nothing else would close the frame buffer.
            close(frameBuffer);
            return -1;
        }
        // The targets are copied into locals so that later setMemory or setInputSurface calls do
        // not change a recording already under way.
        FileChannel memory = ScreenRecorder.memory;
        int slotSize = memorySlotSize;
        int frames = memoryFrames;
        Surface surface = inputSurface;
        recording = true;
        recordThread = new Thread(() -> {
            try {
                for (long n = 0; recording; n++) {
                    // Seeking to 0 means every pass reads the leading frame again, never anything
                    // past it.
                    frameBuffer.seek(0);
                    frameBuffer.readFully(frame);
                    output.write(frame);
                    if (memory != null) {
                        // Frame n goes to slot n % frames, cut to the slot size. With 3 slots of
                        // 300800 bytes, n = 4 lands at offset 1 * 300800 = 300800.
                        memory.write(ByteBuffer.wrap(frame, 0, Math.min(slotSize, frame.length)), n % frames * slotSize);
                    }
                    if (surface != null && surface.isValid()) {
                        // The frame was sized from this bitmap's byte count, so it fills the
                        // pixels exactly.
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
                        Canvas canvas = surface.lockCanvas(null);
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        surface.unlockCanvasAndPost(canvas);
                    }
                    Thread.sleep(40);
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "Recording ends", e);
            } finally {
                close(frameBuffer);
                close(output);
            }
        }, "Screen Recorder");
        recordThread.start();
        return 0;
    }

    /**
     * Returns -1 when nothing is recording. The join waits for the thread's finally block, so the
     * output file is closed before this returns 0.
     */
    static synchronized int stop() {
        if (recordThread == null) {
            return -1;
        }
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException ignored) {

        }
        // Clearing the thread is what lets a later start succeed.
        recordThread = null;
        return 0;
    }

    /**
     * stop's result is ignored, so the process exits whether or not a recording was running.
     */
    static void exit(int code) {
        stop();
        System.exit(code);
    }

    private static void close(Closeable file) {
        try {
            file.close();
        } catch (IOException ignored) {

        }
    }
}
