/*
 * Callback interface that the weighing service calls into, plus the receiving stub that decodes
 * incoming binder transactions. The constructor attaches the stub under its descriptor. onTransact
 * maps codes 1 to 4 onto onWeightUpdated, onError, onStatusChanged and onResultCode, checking the
 * descriptor first and reading one argument for each; none of these writes a reply.
 */
package app.weigh.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings({"unused"})
public interface WeighServiceListener extends IInterface {
    void onWeightUpdated(String weight);

    void onError(String message);

    void onResultCode(int code);

    void onStatusChanged(String statusCodes);

    abstract class WeighServiceListenerStub extends Binder implements WeighServiceListener {
        public WeighServiceListenerStub() {
            // Without this call, queryLocalInterface on this binder would return null, and callers
            // in the same process would not get the object itself.
            this.attachInterface(this, "com.mt.retail.platform.weigh.IMtWeighServiceListener");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The nested ifs and the switch form one dispatch: codes 1, 2 and 3 are handled in the
            // else branches below, and code 4 and the descriptor query are handled in the switch.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        switch (code) {
                            case 4 -> {
                                // enforceInterface throws a SecurityException when the caller's
                                // token does not match this descriptor, before any argument is
                                // read.
                                data.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                                this.onResultCode(data.readInt());
                                return true;
                            }
                            // Answers the framework's descriptor query by writing the descriptor
                            // into the reply.
                            case IBinder.INTERFACE_TRANSACTION -> {
                                reply.writeString("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                                return true;
                            }
                            default -> {
                                // Any other code goes to Binder's own handling.
                                return super.onTransact(code, data, reply, flags);
                            }
                        }
                    } else {
                        data.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                        this.onStatusChanged(data.readString());
                        return true;
                    }
                } else {
                    data.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                    this.onError(data.readString());
                    return true;
                }
            } else {
                data.enforceInterface("com.mt.retail.platform.weigh.IMtWeighServiceListener");
                this.onWeightUpdated(data.readString());
                return true;
            }
        }
    }
}
