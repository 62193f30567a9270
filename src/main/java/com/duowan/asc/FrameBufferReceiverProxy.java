/*
 * Client-side binder proxy for an app's frame buffer receiver. asInterface returns the local
 * object when the binder lives in this process, and otherwise wraps the binder in this proxy. Each
 * getter sends one transaction through call, using codes 1 to 3. call writes the interface token,
 * rethrows any exception recorded in the reply, and parses the rest of the reply with the given
 * function. getMemoryFile stores the descriptor wrapper it receives in a field, so the raw
 * FileDescriptor it returns keeps referring to an open file.
 */
package com.duowan.asc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

import java.io.FileDescriptor;
import java.util.function.Function;

public class FrameBufferReceiverProxy implements IFrameBufferReceiver {
    /**
     * The receiving side checks this token on every call; RecorderApp.Receiver enforces exactly
     * this string.
     */
    static final String DESCRIPTOR = "com.duowan.asc.IFrameBufferReceiver";

    private final IBinder remote;

    /** Kept so that the memory file stays open while this receiver is used. */
    private ParcelFileDescriptor memoryFile = null;

    private FrameBufferReceiverProxy(IBinder remote) {
        this.remote = remote;
    }

    public static IFrameBufferReceiver asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof IFrameBufferReceiver) {
            return (IFrameBufferReceiver) local;
        }
        return new FrameBufferReceiverProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * The parser runs before the finally block recycles both parcels, so values must be read out
     * and not kept as references into the reply.
     */
    private <T> T call(int code, Function<Parcel, T> result) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return result.apply(reply);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getMemorySize() throws RemoteException {
        return call(1, Parcel::readInt);
    }

    @Override
    public FileDescriptor getMemoryFile() throws RemoteException {
        memoryFile = call(2, Parcel::readFileDescriptor);
        return memoryFile != null ? memoryFile.getFileDescriptor() : null;
    }

    @Override
    public Surface getInputSurface() throws RemoteException {
        // The leading int is writeTypedObject's presence marker: 0 means the app sent a null
        // surface.
        return call(3, reply -> reply.readInt() != 0 ? Surface.CREATOR.createFromParcel(reply) : null);
    }
}
