/*
 * Binder interface of the recorder service: a caller registers its frame buffer receiver, then
 * starts and stops recording or exits the process.
 */
package com.duowan.asc;

import android.os.IInterface;
import android.os.RemoteException;

public interface IScreenRecorderController extends IInterface {
    int setFrameBufferReceiver(IFrameBufferReceiver frameBufferReceiver) throws RemoteException;

    int exit(int code) throws RemoteException;

    int start(int format, String filename) throws RemoteException;

    int stop() throws RemoteException;

    int getVersion() throws RemoteException;
}
