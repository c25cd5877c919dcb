/*
 * Binder interface for a remote weighing service, plus a stub that turns an IBinder into a
 * WeighService. asInterface returns the local object when the binder already carries one of the
 * right type, and otherwise wraps the binder in WeighServiceProxy. Each proxy method writes the
 * interface token and any argument into a pooled Parcel, sends a fixed transaction code and reads
 * the reply. When transact returns false, the call goes to the static defaultImpl if one is set,
 * and both parcels are recycled in a finally block.
 */
package app.weigh.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings({"unused"})
public interface WeighService extends IInterface {
    String getDeviceInfo() throws RemoteException;

    void registerListener(WeighServiceListener listener) throws RemoteException;

    String getWeight() throws RemoteException;

    int getStatusCode() throws RemoteException;

    void unregisterListener(WeighServiceListener listener) throws RemoteException;

    abstract class WeighServiceStub extends Binder implements WeighService {
        /**
         * Fallback used by every proxy method when transact returns false. It returns whatever
         * WeighServiceProxy.defaultImpl holds, which may be null.
         */
        public static WeighService getDefaultImpl() {
            return WeighServiceProxy.defaultImpl;
        }

        /**
         * A null binder gives null. The descriptor must match the one the service attached to its
         * binder, and the instanceof check stops a local object of another interface type from
         * being cast.
         */
        public static WeighService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.mt.retail.platform.weigh.IMtWeighService");
                return (iInterface == null || !(iInterface instanceof WeighService))
                        ? new WeighServiceProxy(binder)
                        : (WeighService) iInterface;
            }
        }

        public static class WeighServiceProxy implements WeighService {
            /**
             * Static, so every proxy shares it; while it stays null, a failed transaction falls
             * through to reading the reply.
             */
            public static WeighService defaultImpl;
            public IBinder remote;

            public WeighServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getWeight() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mt.retail.platform.weigh.IMtWeighService");
                    // Code 2 with flags 0 is a blocking two-way call, and each code must agree
                    // with the service's numbering for that method.
                    boolean transact = this.remote.transact(2, data, reply, 0);
                    // With no default implementation, the code falls through and reads the reply
                    // parcel as if the call had succeeded.
                    if (!transact) {
                        WeighService defaultService = WeighServiceStub.getDefaultImpl();
                        if (defaultService != null) {
                            return defaultService.getWeight();
                        }
                    }
                    // An exception that the service wrote into the reply is rethrown here, so this
                    // read must come before the result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // through the default implementation and any thrown exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStatusCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mt.retail.platform.weigh.IMtWeighService");
                    // Code 3, with an int result read in the same order as the string results.
                    boolean transact = this.remote.transact(3, data, reply, 0);
                    if (!transact) {
                        WeighService defaultService = WeighServiceStub.getDefaultImpl();
                        if (defaultService != null) {
                            return defaultService.getStatusCode();
                        }
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getDeviceInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mt.retail.platform.weigh.IMtWeighService");
                    // Code 7, handled the same way as getWeight.
                    boolean transact = this.remote.transact(7, data, reply, 0);
                    if (!transact) {
                        WeighService defaultService = WeighServiceStub.getDefaultImpl();
                        if (defaultService != null) {
                            return defaultService.getDeviceInfo();
                        }
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(WeighServiceListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mt.retail.platform.weigh.IMtWeighService");
                    // The listener is sent as its binder so the service can call back into this
                    // process, and a null listener is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    boolean transact = this.remote.transact(11, data, reply, 0);
                    // The reply is read when the transaction ran or when no fallback exists; the
                    // call is forwarded only when both fail and a default is set.
                    if (transact || WeighServiceStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WeighServiceStub.getDefaultImpl().registerListener(listener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterListener( WeighServiceListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.mt.retail.platform.weigh.IMtWeighService");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 12, following the same pattern as registerListener's code 11.
                    boolean transact = this.remote.transact(12, data, reply, 0);
                    if (transact || WeighServiceStub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        WeighServiceStub.getDefaultImpl().unregisterListener(listener);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
