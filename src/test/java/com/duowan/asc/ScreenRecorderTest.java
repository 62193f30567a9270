/*
 * Drives the controller through raw binder transactions using RecorderApp.call, with codes 1 set
 * receiver, 2 exit, 3 start, 4 stop and 5 version. setUp writes two frames of seeded random bytes
 * as a fake frame buffer and points asc.framebuffer at it, so every recorded frame should equal
 * the first FRAME bytes. Most tests first claim the controller with a receiver backed by a memory
 * file sized for three frames.
 */
package com.duowan.asc;

import static com.duowan.asc.RecorderApp.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Process;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerStandIn.class)
public class ScreenRecorderTest {
    /** One frame of Robolectric's 320 x 470 display in RGB_565. */
    private static final int FRAME = 320 * 470 * 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two frames, although the recorder only ever reads the first, because it seeks to 0 each
     * time.
     */
    private final byte[] screen = new byte[FRAME * 2];
    /**
     * Called directly in-process, so these tests do not go through the service manager, except the
     * launch test.
     */
    private final IBinder controller = new ScreenRecorderController();
    private String output;
    private RecorderApp.Receiver receiver;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(screen);
        File frameBuffer = folder.newFile("fb.raw");
        Files.write(frameBuffer.toPath(), screen);
        System.setProperty("asc.framebuffer", frameBuffer.getPath());
        output = new File(folder.getRoot(), "screen.raw").getPath();
        receiver = new RecorderApp.Receiver(folder.newFile("memory"), FRAME * 3, null);
    }

    @Test
    public void mainServesTheControllerWithTheAppsVersion() throws Exception {
        assertEquals(42, call(RecorderApp.launch("42"), 5));
    }

    @Test
    public void recordsFramesIntoTheFileAndMemoryUntilStopped() throws Exception {
        assertEquals(0, call(controller, 1, receiver));
        assertEquals(0, call(controller, 3, PixelFormat.RGB_565, output));
        // 200 ms at 40 ms per frame leaves time for a few frames.
        Thread.sleep(200);
        // Exit is refused while a recording is running; the stop that follows succeeds, and a
        // second stop finds no thread.
        assertEquals(-1, call(controller, 2, 0));
        assertEquals(0, call(controller, 4));
        assertEquals(-1, call(controller, 4));

        byte[] frame = Arrays.copyOf(screen, FRAME);
        byte[] recorded = Files.readAllBytes(new File(output).toPath());
        // The file must hold only whole frames; partial writes would break this.
        assertEquals(0, recorded.length % FRAME);
        assertArrayEquals(frame, Arrays.copyOf(recorded, FRAME));
        assertArrayEquals(frame, Arrays.copyOfRange(recorded, recorded.length - FRAME, recorded.length));
        // Every frame is identical, so slot 0 of the memory file matches the first frame whichever
        // pass wrote it last.
        assertArrayEquals(frame, Arrays.copyOf(Files.readAllBytes(folder.getRoot().toPath().resolve("memory")), FRAME));
    }

    @Test
    public void onlyTheCallerThatClaimedItMayStartOrExit() throws Exception {
        // Starting before any receiver is claimed is rejected.
        assertEquals(-1, call(controller, 3, PixelFormat.RGB_565, output));
        assertEquals(0, call(controller, 1, receiver));
        // From here the controller sees a different caller uid, so claim, start and exit all fail.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertEquals(-1, call(controller, 1, receiver));
        assertEquals(-1, call(controller, 3, PixelFormat.RGB_565, output));
        assertEquals(-1, call(controller, 2, 0));
    }

    @Test
    public void unsupportedFormatFreesTheRecorderForExit() throws Exception {
        int[] exitCode = {0};
        assertEquals(0, call(controller, 1, receiver));
        // RGB_888 is not one of the three formats start accepts.
        assertEquals(-1, call(controller, 3, PixelFormat.RGB_888, output));
        ((ScreenRecorderController) controller).setContext(new IScreenRecorderContext() {
            public int start(int format, String filename) {
                return -1;
            }

            public int stop() {
                return -1;
            }

            public void exit(int code) {
                exitCode[0] = code;
            }
        });
        // Exit succeeds after the failed start, and the replaced context receives code 7.
        assertEquals(0, call(controller, 2, 7));
        assertEquals(7, exitCode[0]);
    }
}
