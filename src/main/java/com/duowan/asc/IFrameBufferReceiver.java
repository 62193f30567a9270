/*
 * Binder interface an app implements to hand the recorder either a shared memory file with its
 * size, or a surface.
 */
package com.duowan.asc;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.Surface;

import java.io.FileDescriptor;

public interface IFrameBufferReceiver extends IInterface {
    int getMemorySize() throws RemoteException;

    FileDescriptor getMemoryFile() throws RemoteException;

    Surface getInputSurface() throws RemoteException;
}
