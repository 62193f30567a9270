/*
 * Decodes incoming Binder transactions for the screen recorder controller interface and dispatches
 * them to the abstract controller methods. Codes 1 to 5 map to setting the frame buffer receiver,
 * exit, start, stop and getVersion. Each of those checks the interface token, reads its arguments
 * in order, and replies with a no-exception header followed by the int result. Unknown codes go to
 * Binder's default handling.
 */
package com.duowan.asc;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScreenRecorderControllerStub extends Binder
  implements IScreenRecorderController
{
  public ScreenRecorderControllerStub()
  {
    // Registers this object as the local implementation under the descriptor, so lookups within
    // the same process get it directly instead of a proxy.
    attachInterface(this, "com.duowan.asc.IScreenRecorderController");
  }

  @Override
  public IBinder asBinder()
  {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    switch (code)
    {
    default:
      return super.onTransact(code, data, reply, flags);
    // Answers interface queries with the descriptor string.
    case INTERFACE_TRANSACTION:
      reply.writeString("com.duowan.asc.IScreenRecorderController");
      break;
    case 1:
      data.enforceInterface("com.duowan.asc.IScreenRecorderController");
      int setReceiverResult = setFrameBufferReceiver(FrameBufferReceiverProxy.asInterface(data.readStrongBinder()));
      reply.writeNoException();
      reply.writeInt(setReceiverResult);
      break;
    case 2:
      data.enforceInterface("com.duowan.asc.IScreenRecorderController");
      int exitCode = data.readInt();
      int exitResult = exit(exitCode);
      reply.writeNoException();
      reply.writeInt(exitResult);
      break;
    case 3:
      data.enforceInterface("com.duowan.asc.IScreenRecorderController");
      // Arguments are read in the order the client writes them: format first, then filename.
      int format = data.readInt();
      String filename = data.readString();
      int startResult = start(format, filename);
      reply.writeNoException();
      reply.writeInt(startResult);
      break;
    case 4:
      data.enforceInterface("com.duowan.asc.IScreenRecorderController");
      int stopResult = stop();
      reply.writeNoException();
      reply.writeInt(stopResult);
      break;
    case 5:
      data.enforceInterface("com.duowan.asc.IScreenRecorderController");
      int version = getVersion();
      reply.writeNoException();
      reply.writeInt(version);
    }
    return true;
  }
}
