/*
 * The binder contract between clients and FalxScanService: APK parsing, hashing of raw image bytes
 * and of installed package or activity icons, the engine version, and registration of a
 * ScanCallback. ScanInterfaceStub is the service side; it decodes each transaction code into a
 * method call and writes the result into the reply. ScanInterfaceProxy is the client side; it
 * writes the token and the arguments in the same order and reads the result back. ParcelableHelper
 * carries the FalxApkInfo result, which may be null, behind an int flag.
 */
package com.lantavia.lambada.scanner.falx;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.lantavia.antimalware.falx.FalxApkInfo;

/**
 * Binder interface of the {@link FalxScanService}.
 */
public interface ScanInterface extends IInterface {

    /**
     * A null result crosses the binder as a zero flag, so callers must handle null.
     */
    FalxApkInfo parseApk(String unison_apk_path, String unison_credentials) throws RemoteException;

    /**
     * The stub receives the callback as a binder and wraps it with CallbackStub.asInterface before
     * calling this.
     */
    void setCallback(ScanCallback callback) throws RemoteException;

    String getVersion() throws RemoteException;

    String getImageHash(byte[] apk) throws RemoteException;

    String getPackageIconHash(String application_id) throws RemoteException;

    String getActivityIconHash(String application_id, String activity_name) throws RemoteException;

    /**
     * Reads and writes Parcelables that may be null, prefixed with a presence flag.
     */
    class ParcelableHelper {
        /**
         * Delegates to readParcelableOrNull with a wildcard creator and returns Object, so the
         * caller casts it, as the parseApk proxy does with FalxApkInfo.
         */
        public static Object readParcelableValue(Parcel parcel, Parcelable.Creator<?> creator) {
            return readParcelableOrNull(parcel, creator);
        }

        public static void writeParcelableValue(Parcel parcel, Parcelable value, int parcelableFlags) {
            writeParcelableOrNull(parcel, value, parcelableFlags);
        }

        /**
         * Reads the int flag that writeParcelableOrNull wrote. A nonzero flag means a value
         * follows and the creator builds it from the parcel; zero means null, and nothing more is
         * read. For example, the sequence 1 followed by the fields yields an object, and a lone 0
         * yields null.
         */
        public static <T> T readParcelableOrNull(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 followed by the value's own fields, or just 0 for null. The reader must expect
         * this same layout, or every later read in the parcel is shifted.
         */
        public static <T extends Parcelable> void writeParcelableOrNull(Parcel parcel, final T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class ScanInterfaceStub extends Binder implements ScanInterface {
        private static final String DESCRIPTOR = "com.lantavia.lambada.scanner.falx.IAidlFalxScanInterface";
        /**
         * Six codes at offsets 0 to 5 from FIRST_CALL_TRANSACTION, in the order getVersion,
         * parseApk, getImageHash, getPackageIconHash, getActivityIconHash, setCallback. The stub's
         * switch and the proxy's transact calls both use these constants.
         */
        static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_parseApk = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getImageHash = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPackageIconHash = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getActivityIconHash = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Construct the stub and attach it to the interface.
         */
        public ScanInterfaceStub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.lantavia.lambada.scanner.falx.IAidlFalxScanInterface interface,
         * generating a proxy if needed.
         */
        public static ScanInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // If the binder is local, the stub itself is returned and calls skip parceling.
            // Otherwise calls go through a ScanInterfaceProxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ScanInterface))) {
                return ((ScanInterface) iin);
            }
            return new ScanInterfaceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String _result;
            // Calls carry the interface token first; enforceInterface checks it before any
            // arguments are read.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(this.DESCRIPTOR);
            }
            // A descriptor query is answered with DESCRIPTOR alone.
            if ((code == INTERFACE_TRANSACTION)) {
                reply.writeString(this.DESCRIPTOR);
                return true;
            }
            switch (code) {
                // getVersion takes no arguments. The reply holds the no-exception marker, then the
                // version string.
                case TRANSACTION_getVersion: {
                    _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_parseApk: {
                    final java.lang.String _arg0;
                    // Arguments are read in the order the proxy wrote them: path first, then
                    // credentials.
                    _arg0 = data.readString();
                    final java.lang.String _arg1;
                    _arg1 = data.readString();
                    final FalxApkInfo _result2 = this.parseApk(_arg0, _arg1);
                    reply.writeNoException();
                    // The result is written behind a presence flag, so a null from the service is
                    // sent as a single 0. The flag marks this as a return value for the
                    // Parcelable's own writer.
                    ParcelableHelper.writeParcelableValue(reply, _result2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getImageHash: {
                    // createByteArray reads the length the proxy wrote and returns a new array
                    // holding the copied bytes.
                    byte[] _arg0 = data.createByteArray();
                    final java.lang.String _result1 = this.getImageHash(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result1);
                    return true;
                }
                case TRANSACTION_getPackageIconHash: {
                    // Here the shared _result variable holds the incoming package name, not a
                    // result; the call's own result goes into _result3.
                    _result = data.readString();
                    final java.lang.String _result3 = this.getPackageIconHash(_result);
                    reply.writeNoException();
                    reply.writeString(_result3);
                    return true;
                }
                case TRANSACTION_getActivityIconHash: {
                    // Package name first, then activity name, matching the proxy's write order.
                    final java.lang.String _arg0 = data.readString();
                    final java.lang.String _arg1 = data.readString();
                    final java.lang.String _result1 = this.getActivityIconHash(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result1);
                    return true;
                }
                case TRANSACTION_setCallback: {
                    final ScanCallback _arg0;
                    // The callback arrives as a strong binder. asInterface returns a CallbackProxy
                    // when the client is in another process, or null when no binder was sent.
                    _arg0 = com.lantavia.lambada.scanner.falx.ScanCallback.CallbackStub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside the six cases fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation that wraps the raw IBinder to call into
         * the real implementation in another process
         */
        public static class ScanInterfaceProxy implements ScanInterface {
            /**
             * The remote binder that every proxy method transacts on.
             */
            public android.os.IBinder mRemote;

            public ScanInterfaceProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public FalxApkInfo parseApk(String unison_apk_path, String unison_credentials) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                FalxApkInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(unison_apk_path);
                    _data.writeString(unison_credentials);
                    // Flags 0 make this a two-way call that waits for the service's reply.
                    mRemote.transact(ScanInterfaceStub.TRANSACTION_parseApk, _data, _reply, 0);
                    _reply.readException();
                    // readException must come before the result, because the stub writes the
                    // exception marker first. It then reads the presence flag and, if it is set,
                    // the FalxApkInfo fields.
                    _result = (FalxApkInfo) ParcelableHelper.readParcelableValue(_reply, FalxApkInfo.CREATOR);
                } finally {
                    // Both parcels are returned to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setCallback(ScanCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's binder so the service can call back into this process.
                    // A null callback is sent as a null binder.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(ScanInterfaceStub.TRANSACTION_setCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getVersion() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the version string is read after the exception
                    // marker.
                    mRemote.transact(ScanInterfaceStub.TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getImageHash(byte[] image_bytes) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The byte array is written with its length, and the stub rebuilds it with
                    // createByteArray.
                    _data.writeByteArray(image_bytes);
                    mRemote.transact(ScanInterfaceStub.TRANSACTION_getImageHash, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getPackageIconHash(String application_id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The package name is the only argument. The reply is null when the service is
                    // stopped or cannot find the package or its icon.
                    _data.writeString(application_id);
                    mRemote.transact(ScanInterfaceStub.TRANSACTION_getPackageIconHash, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getActivityIconHash(String application_id, String activity_name) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The two names are written in the order the stub reads them; swapping them
                    // would look up the wrong component.
                    _data.writeString(application_id);
                    _data.writeString(activity_name);
                    mRemote.transact(ScanInterfaceStub.TRANSACTION_getActivityIconHash, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
