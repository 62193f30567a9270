package com.duowan.asc;

import static com.duowan.asc.RecorderApp.call;

import android.graphics.PixelFormat;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the recorder as app_process would and then acts as the app over binder (see README).
 * Its name does not end in Test, so mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerStandIn.class)
public class ScreenRecorderExample {
    @Test
    public void record() throws Exception {
        // asc.output must be set; the memory file sits beside it with a .memory suffix.
        String output = System.getProperty("asc.output");
        File memory = new File(output + ".memory");
        int frame = 320 * 470 * 4; // one frame of Robolectric's display in RGBA_8888

        IBinder service = RecorderApp.launch("1");
        System.out.println("version: " + call(service, 5));
        // The memory file is sized for three frame slots.
        System.out.println("claim: " + call(service, 1, new RecorderApp.Receiver(memory, frame * 3, null)));
        System.out.println("start: " + call(service, 3, PixelFormat.RGBA_8888, output));
        // About 25 frames at the 40 ms pace.
        Thread.sleep(1000);
        // Exit is refused while recording, so the recording is stopped next.
        System.out.println("exit while recording: " + call(service, 2, 0));
        System.out.println("stop: " + call(service, 4));
        System.out.println("bytes recorded: " + new File(output).length());
        System.out.println("memory file size: " + memory.length());
    }
}
