package app.weigh.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings({"unused"})
public interface WeighServiceListener extends IInterface {
    // Listener the service calls back into; the dispatch codes in onTransact decide which method
    // runs.
    void onWeightUpdated(String weight);

    void onError(String message);

    void onResultCode(int code);

    void onStatusChanged(String statusCodes);

    abstract class WeighServiceListenerStub extends Binder implements WeighServiceListener {
        public WeighServiceListenerStub() {
            // Registers this object under the listener descriptor, so a same-process lookup finds
            // it directly instead of through a proxy.
            this.attachInterface(this, "com.mt.retail.platform.weigh.IMtWeighServiceListener");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Codes 1 to 4 map to onWeightUpdated, onError, onStatusChanged and onResultCode, and
            // the service must use the same numbering. Each branch checks the interface token
            // first.
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        switch (i) {
                            case 4 -> {
                                parcel.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                                this.onResultCode(parcel.readInt());
                                return true;
                            }
                            // Answers the descriptor query by writing the listener descriptor into
                            // the reply.
                            case 1598968902 -> {
                                parcel2.writeString("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                                return true;
                            }
                            default -> {
                                // Unknown codes fall back to Binder's default handling.
                                return super.onTransact(i, parcel, parcel2, i2);
                            }
                        }
                    } else {
                        parcel.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                        this.onStatusChanged(parcel.readString());
                        return true;
                    }
                } else {
                    parcel.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                    this.onError(parcel.readString());
                    return true;
                }
            } else {
                parcel.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                this.onWeightUpdated(parcel.readString());
                return true;
            }
        }
    }
}
