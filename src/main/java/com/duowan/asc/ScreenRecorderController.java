/*
 * Gives one Binder caller at a time exclusive use of a screen recorder, using three states (IDLE,
 * prepared and started) that are changed only while holding a shared lock. A caller first sets a
 * frame buffer receiver, which records its pid, uid and prepare time and gives the recorder either
 * shared memory or an input surface. Only that same caller may then start and stop recording, but
 * another caller may take over a prepared claim once preparedTimeoutMillis has passed. Recording
 * calls go to the injected context when one is set, otherwise to static ScreenRecorder methods. A
 * death recipient on the receiver resets everything if the receiver's process dies.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;

public class ScreenRecorderController extends ScreenRecorderControllerStub {
    /**
     * Uptime window, in milliseconds, during which a prepared claim blocks other callers: a claim
     * made at uptime 5000 blocks setFrameBufferReceiver and exit until uptime 6000.
     */
    private static long preparedTimeoutMillis = 1000;

    static int IDLE = 0;
    private static int STATE_PREPARED = 1;
    static int STATE_STARTED = 2;

    /**
     * Linked to the current receiver's binder, so that if the receiver's process dies, a running
     * recording is stopped and the controller returns to IDLE for the next caller.
     */
    private class FrameBufferReceiverDeathRecipient implements IBinder.DeathRecipient {
        final ScreenRecorderController controller;

        FrameBufferReceiverDeathRecipient(ScreenRecorderController controller) {
            this.controller = controller;
        }

        @Override
        public void binderDied() {
            Log.e("Video Recorder - Screen Recorder Controller", "Frame Buffer Receiver (uid: " + controller.userUid + ", pid: " + controller.userPid + ") is dead");
            synchronized (controller.lock) {
                // Only a started recording needs stopping; a prepared claim is just cleared below.
                if (controller.state == STATE_STARTED) {
                    if (controller.context != null) {
                        controller.context.stop();
                    } else {
                        ScreenRecorder.stop();
                    }
                }
                controller.state = IDLE;
                controller.userPid = -1;
                controller.userUid = -1;
                controller.prepareTimeMillis = 0;
                // Clearing the reference makes the next setFrameBufferReceiver skip unlinking from
                // the dead binder.
                controller.frameBufferReceiver = null;
            }
        }
    }

    private FrameBufferReceiverDeathRecipient deathRecipient = new FrameBufferReceiverDeathRecipient(this);

    /**
     * Receiver from the latest setFrameBufferReceiver call; stop leaves it set, and only the death
     * recipient clears it.
     */
    IFrameBufferReceiver frameBufferReceiver = null;

    /**
     * When non-null, start, stop and exit are sent here instead of to the static ScreenRecorder
     * methods.
     */
    IScreenRecorderContext context = null;

    private int versionCode = 0;

    /**
     * Guards state, userPid, userUid and prepareTimeMillis; start, stop and exit release it before
     * calling into the recorder.
     */
    Object lock = new Object();
    int state = IDLE;
    /**
     * -1 in both owner fields means no caller holds the recorder.
     */
    int userPid = -1;
    int userUid = -1;
    /**
     * Uptime of the current claim, compared with preparedTimeoutMillis to decide whether the claim
     * is still fresh.
     */
    long prepareTimeMillis = 0;


    public IFrameBufferReceiver getFrameBufferReceiver() {
        return frameBufferReceiver;
    }

    @Override
    public int exit(int code) {
        synchronized (lock) {
            long currentTimeMillis = SystemClock.uptimeMillis();
            if (state == STATE_STARTED) {
                Log.i("Video Recorder - Screen Recorder Controller", "Faied to exit Screen Recorder, which is started by user (uid: " + userUid + ", pid: " + userPid + ")");
                return -1;
            }
            if (state == STATE_PREPARED && currentTimeMillis < prepareTimeMillis + preparedTimeoutMillis) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to exit Screen Recorder, which is prepared by other user (uid: " + userUid + ", pid: " + userPid + ")");
                return -1;
            }
        }
        if (context != null) {
            context.exit(code);
        } else {
            ScreenRecorder.exit(code);
        }
        return 0;
    }

    @Override
    public int getVersion() {
        return versionCode;
    }

    public void setContext(IScreenRecorderContext context) {
        this.context = context;
    }

    @Override
    public int setFrameBufferReceiver(IFrameBufferReceiver frameBufferReceiver) {
        synchronized (lock) {
            long currentTimeMillis = SystemClock.uptimeMillis();
            if (state == STATE_STARTED) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to set Frame Buffer Receiver, Screen Recorder is occupied by user (uid: " + userUid + ", pid: " + userPid + ")");
                return -1;
            }
            if (state == STATE_PREPARED && currentTimeMillis < prepareTimeMillis + preparedTimeoutMillis) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to set Frame Buffer Receiver, Screen Recorder is prepared by user (uid: " + userUid + ", pid: " + userPid + ")");
                return -1;
            }
            // Recording the claim inside the lock means a competing caller sees it as soon as this
            // block ends.
            prepareTimeMillis = currentTimeMillis;
            userPid = Binder.getCallingPid();
            userUid = Binder.getCallingUid();
            state = STATE_PREPARED;
        }

        Log.i("Video Recorder - Screen Recorder Controller", "Screen Recorder prepare by user (uid: " + userUid + ", pid: " + userPid + ")");
        // Detach the death watch from the previous receiver so that receiver's death cannot reset
        // this new claim; failures such as no existing link are ignored.
        if (this.frameBufferReceiver != null) {
            try {
                this.frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
            } catch (Exception ignored) {

            }
        }
        this.frameBufferReceiver = frameBufferReceiver;
        try {
            // From here on, the new receiver's death stops recording and releases the claim.
            this.frameBufferReceiver.asBinder().linkToDeath(deathRecipient, 0);
            int memorySize = this.frameBufferReceiver.getMemorySize();
            // A positive memory size selects the shared-memory path; zero or a negative size falls
            // back to the receiver's input surface, which must be valid.
            if (memorySize > 0) {
                FileDescriptor memoryFile = this.frameBufferReceiver.getMemoryFile();
                if (memoryFile != null) {
                    ScreenRecorder.setMemory(memoryFile, memorySize, 3);
                } else {
                    Log.e("Video Recorder - Screen Recorder Controller", "Failed to get memory file");
                }
            } else {
                Surface surface = this.frameBufferReceiver.getInputSurface();
                if (surface != null && surface.isValid()) {
                    Log.i("Video Recorder - Screen Recorder Controller", "Set input surface");
                    ScreenRecorder.setInputSurface(surface);
                } else {
                    if (surface == null) {
                        Log.e("Video Recorder - Screen Recorder Controller", "Surface is null");
                    } else {
                        Log.e("Video Recorder - Screen Recorder Controller", "Surface is not valid");
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e("Video Recorder - Screen Recorder Controller", "Exception occurs while getting memory file");
        }
        return 0;
    }

    public void setVersion(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public int start(int format, String filename) {
        synchronized (lock) {
            if (state == IDLE) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is not prepared");
                return -1;
            }
            if (state == STATE_STARTED) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is started by other user (uid: " + userUid + ", pid: " + userPid + ")");
                return -1;
            }
            int currentPid = Binder.getCallingPid();
            int currentUid = Binder.getCallingUid();
            if (currentPid != userPid || currentUid != userUid) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to start Screen Recorder, which is prepared by other user (uid: " + userUid + ", pid: " + userPid + ")");
                return -1;
            }
            // State becomes started before the recorder call, so a concurrent
            // setFrameBufferReceiver or exit is refused while recording starts.
            state = STATE_STARTED;
        }

        int result = 0;
        Log.i("Video Recorder - Screen Recorder Controller", "Start Record");
        if (context != null) {
            result = context.start(format, filename);
        } else {
            result = ScreenRecorder.start(format, filename);
        }

        // A nonzero result releases the claim entirely, so the caller must set the receiver again
        // before retrying start.
        if (result != 0) {
            synchronized (lock) {
                prepareTimeMillis = 0;
                userPid = -1;
                userUid = -1;
                state = IDLE;
            }
        }

        return result;
    }

    @Override
    public int stop() {
        synchronized (lock) {
            if (state == IDLE || state == STATE_PREPARED) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to stop Screen Recorder, which is not started");
                return -1;
            }
            int currentPid = Binder.getCallingPid();
            int currentUid = Binder.getCallingUid();
            if (currentPid != userPid || currentUid != userUid) {
                Log.e("Video Recorder - Screen Recorder Controller", "Failed to stop Screen Recorder, which is started by other user (uid: " + userUid + ", pid: " + userPid + ")");
                return -1;
            }
        }

        int result = 0;
        if (context != null) {
            result = context.stop();
        } else {
            result = ScreenRecorder.stop();
        }

        // On failure the state stays started, so the same caller can call stop again.
        if (result == 0) {
            synchronized (lock) {
                state = IDLE;
                userPid = -1;
                userUid = -1;
                prepareTimeMillis = 0;
                if (frameBufferReceiver != null) {
                    try {
                        // The receiver reference is kept, but its death no longer affects the
                        // controller after this unlink.
                        frameBufferReceiver.asBinder().unlinkToDeath(deathRecipient, 0);
                    } catch (Exception ignore) {

                    }
                }
            }
        }

        return result;
    }
}
