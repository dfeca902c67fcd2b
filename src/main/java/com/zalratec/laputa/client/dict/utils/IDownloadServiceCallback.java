/*
 * Defines a Binder callback contract that reports download progress, errors, completion and
 * cancellation across processes. Stub is the receiving side: onTransact checks the interface
 * token, reads the arguments in the order Proxy wrote them and passes them to the abstract methods
 * a subclass implements. asInterface hands back the local object when caller and callee share a
 * process; otherwise it wraps the binder in a Proxy. The Proxy writes the arguments into a Parcel
 * and sends it one-way, so each call returns without waiting for the receiver.
 */
package com.zalratec.laputa.client.dict.utils;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadServiceCallback extends IInterface {

    abstract class Stub extends android.os.Binder implements IDownloadServiceCallback {

        /**
         * Interface token that each Proxy call writes and enforceInterface checks; both sides must
         * use the same string or the transaction is rejected.
         */
        private static final String DESCRIPTOR = "com.zalratec.laputa.client.dict.utils.IDownloadServiceCallback";
        /**
         * Proxy and onTransact must agree on each code, so renumbering on one side only sends
         * calls to the wrong method.
         */
        static final int TRANSACTION_progressChanged = 1;
        static final int TRANSACTION_downloadError = 2;
        static final int TRANSACTION_downloadCompleted = 3;
        static final int TRANSACTION_downloadCancled = 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadServiceCallback asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDownloadServiceCallback))) {
                return ((IDownloadServiceCallback) iin);
            }
            // For a binder owned by another process queryLocalInterface returns null, so calls are
            // routed through a marshalling Proxy.
            return new IDownloadServiceCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query and is answered by
                // writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_progressChanged: {
                    // The name string is read before the int percentage, matching the write order
                    // in Proxy.progressChanged.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.progressChanged(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_downloadError: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.downloadError(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_downloadCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.downloadCompleted(_arg0);
                    return true;
                }
                case TRANSACTION_downloadCancled: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.downloadCancled(_arg0);
                    return true;
                }
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadServiceCallback {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void progressChanged(String name, int percentageCompleted) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeInt(percentageCompleted);
                    // With FLAG_ONEWAY the reply parcel is null and transact does not wait, so
                    // exceptions thrown inside the receiver's implementation never reach this
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_progressChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void downloadError(String identifier, String errorCause) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(identifier);
                    _data.writeString(errorCause);
                    mRemote.transact(Stub.TRANSACTION_downloadError, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void downloadCompleted(String identifier) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(identifier);
                    mRemote.transact(Stub.TRANSACTION_downloadCompleted, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void downloadCancled(String identifier) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(identifier);
                    mRemote.transact(Stub.TRANSACTION_downloadCancled, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public void progressChanged(String name, int percentageCompleted)
            throws RemoteException;

    public void downloadError(String idenfier, String errorCause)
            throws RemoteException;

    public void downloadCompleted(String identifier) throws RemoteException;

    public void downloadCancled(String identifier) throws RemoteException;

}
