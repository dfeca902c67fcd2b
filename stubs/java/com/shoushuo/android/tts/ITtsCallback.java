/*
 * Stand-in for the binder interface of the outside read-aloud app (com.shoushuo.android.tts):
 * the callback it calls when a text has been spoken. Hand-written like the project's
 * IDownloadServiceCallback; only the member the reader uses.
 */
package com.shoushuo.android.tts;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder plumbing for a single callback, speakCompleted, laid out like ITts: asInterface gives the
 * local object or a Proxy. The Proxy sends the call one-way with no reply parcel, so the caller
 * never waits, and onTransact writes no reply.
 */
public interface ITtsCallback extends IInterface {

    abstract class Stub extends android.os.Binder implements ITtsCallback {

        private static final String DESCRIPTOR = "com.shoushuo.android.tts.ITtsCallback";
        static final int TRANSACTION_speakCompleted = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITtsCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITtsCallback) {
                return (ITtsCallback) iin;
            }
            return new ITtsCallback.Stub.Proxy(obj);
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
                case TRANSACTION_speakCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.speakCompleted();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITtsCallback {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public void speakCompleted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_speakCompleted, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public void speakCompleted() throws RemoteException;
}
