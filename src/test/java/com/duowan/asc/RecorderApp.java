package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.Surface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/** The app's side of the binder calls, shared by the tests and ScreenRecorderExample. */
class RecorderApp {
    /** Starts the recorder process as app_process would, and returns its service once it answers. */
    static IBinder launch(String versionCode) throws InterruptedException {
        // main never returns from Looper.loop, so it runs on a daemon thread that does not keep
        // the JVM alive.
        Thread process = new Thread(() -> ScreenRecorder.main(new String[] {versionCode}));
        process.setDaemon(true);
        process.start();
        IBinder service = null;
        // Polls every 10 ms for about 5 seconds. Returns null if the service never registers.
        for (int i = 0; i < 500 && service == null; i++) {
            Thread.sleep(10);
            service = ServiceManager.getService(ScreenRecorder.SERVICE_NAME);
        }
        return service;
    }

    /** Makes one of the controller's calls (ScreenRecorderControllerStub's codes) and returns its answer. */
    static int call(IBinder controller, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.duowan.asc.IScreenRecorderController");
            // Arguments are written in call order. Anything not an Integer or String is cast to
            // IBinder, so other types throw ClassCastException.
            for (Object arg : args) {
                if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else if (arg instanceof String) {
                    data.writeString((String) arg);
                } else {
                    data.writeStrongBinder((IBinder) arg);
                }
            }
            controller.transact(code, data, reply, 0);
            reply.readException();
            // Every controller call answers a single int.
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** The app's frame buffer receiver: a memory file of memorySize bytes, or the input surface when that is 0. */
    static class Receiver extends Binder {
        private final FileDescriptor memoryFile;
        private final int memorySize;
        private final Surface surface;

        Receiver(File memoryFile, int memorySize, Surface surface) throws IOException {
            // A null file leaves memoryFile null, for a receiver that only offers a surface.
            this.memoryFile = memoryFile != null ? new RandomAccessFile(memoryFile, "rw").getFD() : null;
            this.memorySize = memorySize;
            this.surface = surface;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(FrameBufferReceiverProxy.DESCRIPTOR);
            reply.writeNoException();
            if (code == 1) {
                reply.writeInt(memorySize);
            } else if (code == 2) {
                reply.writeFileDescriptor(memoryFile);
            } else {
                // Any code other than 1 or 2 answers with the surface. writeTypedObject writes the
                // null flag that getInputSurface reads first.
                reply.writeTypedObject(surface, 0);
            }
            return true;
        }
    }
}
