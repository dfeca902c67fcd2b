/*
 * Stand-in for the binder interface of the outside read-aloud app (com.shoushuo.android.tts),
 * which the reader binds with the action "com.shoushuo.android.tts.intent.action.InvokeTts".
 * Hand-written like the project's IDownloadServiceCallback; only the members the reader calls.
 */
package com.shoushuo.android.tts;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder plumbing for a text-to-speech service. A service subclasses Stub and implements the five
 * methods. A client wraps the IBinder it gets with asInterface, which returns the local object
 * when the binder lives in this process and a Proxy otherwise. Each Proxy call writes the
 * interface token and its arguments into a Parcel, transacts with code 1 to 5 and waits for the
 * reply. Stub.onTransact checks the token, reads the arguments in the same order and calls the
 * method.
 */
public interface ITts extends IInterface {

    abstract class Stub extends android.os.Binder implements ITts {

        private static final String DESCRIPTOR = "com.shoushuo.android.tts.ITts";
        static final int TRANSACTION_initialize = 1;
        static final int TRANSACTION_speak = 2;
        static final int TRANSACTION_stop = 3;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_unregisterCallback = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITts asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITts) {
                return (ITts) iin;
            }
            return new ITts.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_initialize: {
                    data.enforceInterface(DESCRIPTOR);
                    this.initialize();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_speak: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.speak(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(ITtsCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(ITtsCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITts {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call and waits for the reply; an exception thrown on the far side is rethrown here. */
            private void call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private Parcel start() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            public void initialize() throws RemoteException {
                call(Stub.TRANSACTION_initialize, start());
            }

            public void speak(String text, int queueMode) throws RemoteException {
                Parcel _data = start();
                _data.writeString(text);
                _data.writeInt(queueMode);
                call(Stub.TRANSACTION_speak, _data);
            }

            public void stop() throws RemoteException {
                call(Stub.TRANSACTION_stop, start());
            }

            public void registerCallback(ITtsCallback cb) throws RemoteException {
                Parcel _data = start();
                _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(Stub.TRANSACTION_registerCallback, _data);
            }

            public void unregisterCallback(ITtsCallback cb) throws RemoteException {
                Parcel _data = start();
                _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(Stub.TRANSACTION_unregisterCallback, _data);
            }
        }
    }

    public void initialize() throws RemoteException;

    public void speak(String text, int queueMode) throws RemoteException;

    public void stop() throws RemoteException;

    public void registerCallback(ITtsCallback cb) throws RemoteException;

    public void unregisterCallback(ITtsCallback cb) throws RemoteException;
}
