/*
 * The binder contract through which the service notifies a client: onError carries an error
 * message and onServiceDestroyed signals shutdown. CallbackStub is the receiving side; it decodes
 * incoming transactions into the two methods. CallbackProxy is the sending side; it packs each
 * call into a Parcel and transacts on the remote binder. Both sides must share DESCRIPTOR and the
 * two transaction codes, or calls go to the wrong method.
 */
package com.lantavia.lambada.scanner.falx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScanCallback extends IInterface {

    void onServiceDestroyed() throws RemoteException;

    void onError(java.lang.String service) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class CallbackStub extends Binder implements ScanCallback {
        private static final String DESCRIPTOR = "com.lantavia.lambada.scanner.falx.IAidlFalxScanCallback";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: onError is +0 and onServiceDestroyed is
         * +1. onTransact and the proxy both use these constants, so changing one value changes
         * both sides together.
         */
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onServiceDestroyed = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub and attach it to the interface.
         */
        public CallbackStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.lantavia.lambada.scanner.falx.ScanCallback interface,
         * generating a proxy if needed.
         */
        public static ScanCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the stub itself and is returned as is, with no
            // parceling. Otherwise a proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ScanCallback))) {
                return ((ScanCallback) iin);
            }
            return new CallbackProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each call code must start with the matching interface token; enforceInterface checks
            // it before dispatch.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(this.DESCRIPTOR);
            }
            // A descriptor query is answered with DESCRIPTOR and is not dispatched further.
            if ((code == INTERFACE_TRANSACTION)) {
                reply.writeString(this.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onError: {
                    final java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onError(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceDestroyed: {
                    this.onServiceDestroyed();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside the two cases go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation that wraps the raw IBinder to call into
         * the real implementation in another process
         */
        public static class CallbackProxy implements ScanCallback {
            public android.os.IBinder mRemote;

            public CallbackProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public void onServiceDestroyed() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token is written first, matching the stub's enforceInterface.
                    // readException rethrows any exception the receiving side wrote into the
                    // reply.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(CallbackStub.TRANSACTION_onServiceDestroyed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(java.lang.String service) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null message is written and read back as null by the stub's readString.
                    _data.writeString(service);
                    mRemote.transact(CallbackStub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
