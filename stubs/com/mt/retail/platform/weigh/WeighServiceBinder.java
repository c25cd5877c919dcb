package com.mt.retail.platform.weigh;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the weigh service app (package com.mt.retail.platform.weigh, action
 * "com.mt.retail.weighservice"), another program that is absent here: the binder its service hands
 * to bound clients. It answers the IMtWeighService transactions (2 weight, 3 status code, 7 device
 * info, 11 register listener, 12 unregister listener) for the load put on its platter with
 * putLoad, and on each change calls every registered listener binder with the
 * IMtWeighServiceListener transactions (1 weight, 3 status when it changes). It attaches no local
 * interface, so a client reaches it through its proxy, as it would across processes.
 * Weight is {"net":"<kg>","unit":"kg"}; status code 1 means an empty platter, 0 a load.
 */
public class WeighServiceBinder extends Binder {
    private static final String DESCRIPTOR = "com.mt.retail.platform.weigh.IMtWeighService";
    private static final String LISTENER_DESCRIPTOR = "com.mt.retail.platform.weigh.IMtWeighServiceListener";

    private final List<IBinder> listeners = new CopyOnWriteArrayList<>();
    private volatile int grams;

    /** Stand-in only: puts a load of the given grams on the platter (0 empties it). */
    public void putLoad(int grams) {
        int oldStatus = statusCode();
        this.grams = grams;
        for (IBinder listener : listeners) {
            call(listener, 1, weight());
            if (statusCode() != oldStatus) {
                call(listener, 3, String.valueOf(statusCode()));
            }
        }
    }

    private String weight() {
        return String.format(Locale.US, "{\"net\":\"%.3f\",\"unit\":\"kg\"}", grams / 1000.0);
    }

    private int statusCode() {
        return grams == 0 ? 1 : 0;
    }

    private void call(IBinder listener, int code, String value) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER_DESCRIPTOR);
            data.writeString(value);
            listener.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // the client is gone: drop its listener
            listeners.remove(listener);
        } finally {
            data.recycle();
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 2 -> {
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(weight());
            }
            case 3 -> {
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeInt(statusCode());
            }
            case 7 -> {
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString("{\"model\":\"weigh service stand-in\",\"unit\":\"kg\"}");
            }
            case 11 -> {
                data.enforceInterface(DESCRIPTOR);
                IBinder listener = data.readStrongBinder();
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
                reply.writeNoException();
            }
            case 12 -> {
                data.enforceInterface(DESCRIPTOR);
                listeners.remove(data.readStrongBinder());
                reply.writeNoException();
            }
            default -> {
                return super.onTransact(code, data, reply, flags);
            }
        }
        return true;
    }
}
