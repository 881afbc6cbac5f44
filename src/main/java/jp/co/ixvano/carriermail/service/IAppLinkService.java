/*
 * Defines a Binder interface with one call that sends a PEM certificate string to a service. Stub
 * is the receiving side: onTransact checks the interface token, reads the string and calls the
 * implementation. Callers use asInterface, which gives either the local Stub or a Proxy that
 * writes the token and string into a Parcel and transacts. Both sides must agree on DESCRIPTOR and
 * the transaction code.
 */
package jp.co.ixvano.carriermail.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppLinkService extends IInterface{

    public static abstract class Stub extends Binder implements IAppLinkService {
        private static final java.lang.String DESCRIPTOR = "jp.co.ixvano.carriermail.service.IAppLinkService";
        /**
         * Proxy sends this code and onTransact matches on it, so both must keep the same value.
         */
        static final int TRANSACTION_attachCertificate = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; a Stub in the same process is returned directly and
         * called without marshalling, otherwise a Proxy wraps the remote binder.
         */
        public static IAppLinkService asInterface(android.os.IBinder obj) {
            IAppLinkService _result = null;
            if ((obj == null)) {
                _result = null;
            } else {
                IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
                if ((localInterface != null) && (localInterface instanceof IAppLinkService)) {
                    _result = ((IAppLinkService) localInterface);
                } else {
                    _result = new Stub.Proxy(obj);
                }

            }
            return _result;
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * INTERFACE_TRANSACTION answers with DESCRIPTOR; unknown codes go to Binder's default
         * handling.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_attachCertificate: {
                    // Throws SecurityException if the caller's token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.attachCertificate(_arg0);
                    // Proxy's readException consumes this marker.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppLinkService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void attachCertificate(java.lang.String pemCertificateString) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pemCertificateString);
                    mRemote.transact(Stub.TRANSACTION_attachCertificate, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    // Parcels come from a pool, so both are recycled even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

        }
    }

    public void attachCertificate(java.lang.String pemCertificateString) throws android.os.RemoteException;
}
