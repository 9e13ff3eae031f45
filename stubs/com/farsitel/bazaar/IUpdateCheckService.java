/*
 * Stand-in for the store app's update service interface, which no registry here serves: the
 * binder interface an AIDL file would give, with the one call the game makes. A bound service
 * implements Stub; a client gets it back through Stub.asInterface, locally or across a binder.
 */
package com.farsitel.bazaar;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries one binder call, getVersionCode: Stub.asInterface returns the in-process object when the
 * binder holds one, and otherwise a Proxy that writes the interface token and package name into a
 * Parcel, transacts, rethrows any remote exception and reads back the long.
 */
public interface IUpdateCheckService extends IInterface {
    long getVersionCode(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IUpdateCheckService {
        private static final String DESCRIPTOR = "com.farsitel.bazaar.IUpdateCheckService";
        static final int TRANSACTION_getVersionCode = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUpdateCheckService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUpdateCheckService) return (IUpdateCheckService) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_getVersionCode) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            long version = getVersionCode(data.readString());
            reply.writeNoException();
            reply.writeLong(version);
            return true;
        }

        private static final class Proxy implements IUpdateCheckService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long getVersionCode(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getVersionCode, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
