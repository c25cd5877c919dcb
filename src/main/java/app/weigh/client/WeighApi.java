package app.weigh.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.weigh.remote.WeighService;
import app.weigh.remote.WeighServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client facade holding one binding to the weigh service. Getters return error values instead of
 * throwing when unbound or when a call fails.
 */
public class WeighApi {

    public static volatile WeighApi instance;

    public WeighService service;
    public WeighCallback callback;
    public WeighServiceListener listener;

    public WeighServiceConnection connection = new WeighServiceConnection();

    /**
     * Lazily creates the shared instance; the lock stops two threads from each creating one.
     */
    public static WeighApi getInstance() {
        if (instance == null) {
            synchronized (WeighApi.class) {
                if (instance == null) {
                    instance = new WeighApi();
                }
            }
        }
        return instance;
    }

    /**
     * Create a connection to weigh service by an intent and register the call back.
     *
     * @param context     any context; its application context is used for binding
     * @param callback    the callback for connection successfully or received errors.
     * @return true if a connection to the Weigh Service has been requested.
     */
    public boolean bindService(Context context, WeighCallback callback) {
        // Stored before binding because onServiceConnected reads it to register the listener; a
        // later call replaces the previous callback.
        this.callback = callback;

        Intent intent = new Intent();
        intent.setAction("com.mt.retail.weighservice");
        // Setting the package makes the intent explicit, which recent Android releases require for
        // binding to a service.
        intent.setPackage("com.mt.retail.platform.weigh");

        intent.putExtra("MtClientType", 1);
        intent.putExtra("MtClientApiVersion", "1.0.0");
        // The application context keeps the binding from being tied to one activity's lifecycle.
        return context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Wraps a code as a JSON string, e.g. -1 gives {"result":"-1"}; the value is a string, not a
     * number.
     */
    public final String toJsonResult(int result) {
        JSONObject data = new JSONObject();
        try {
            data.put("result", String.valueOf(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * get the current weigh value
     *
     * @return the current weigh value
     */
    public String getWeight() {
        // -1: service not bound, -2: remote call failed
        if (isServiceUnbound()) {
            return toJsonResult(-1);
        } else {
            try {
                return service.getWeight();
            } catch (RemoteException e) {
                e.printStackTrace();
                return toJsonResult(-2);
            }
        }
    }

    public boolean isServiceUnbound() {
        return service == null;
    }

    /**
     * Does nothing while unbound. A null cb unregisters the current listener; otherwise a new stub
     * takes the place of the current one, and it forwards to the callback field rather than to cb.
     */
    public final void registerListener( WeighCallback cb) throws RemoteException {
        if (isServiceUnbound()) {
            return;
        }

        if (cb == null) {
            service.unregisterListener(listener);
        } else {
            if (listener != null) {
                service.unregisterListener(listener);
            }
            listener = new WeighServiceListener.WeighServiceListenerStub() {
                @Override
                public void onWeightUpdated(String weight) {
                    callback.onWeightUpdated(weight);
                }

                @Override
                public void onStatusChanged(String statusCodes) {
                    callback.onStatusChanged(statusCodes);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }

                @Override
                public void onResultCode(int code) {
                    callback.onResultCode(code);
                }
            };

            service.registerListener(listener);
        }
    }

    /**
     * get the weighing scale device info
     *
     * @return the weighing scale device info
     */
    public String getDeviceInfo() {
        if (isServiceUnbound()) {
            return toJsonResult(-1);
        } else {
            try {
                return service.getDeviceInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
                return toJsonResult(-2);
            }
        }
    }

    /**
     * Uses the same -1 (unbound) and -2 (remote failure) codes as getWeight, but as plain ints.
     */
    public int getStatusCode() {
        if (isServiceUnbound()) {
            return -1;
        } else {
            try {
                return service.getStatusCode();
            } catch (RemoteException e) {
                e.printStackTrace();
                return -2;
            }
        }
    }


    public class WeighServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("MtWeighApi", "Established connect to Weigh Service Successfully");
            // The binder is wrapped in a proxy unless the service runs in this process.
            WeighApi.this.service = WeighService.WeighServiceStub.asInterface(service);
            if (WeighApi.this.callback != null) {
                try {
                    // The listener is registered before onConnected, so events can reach the
                    // callback once it is told of the connection. A failed registration is only
                    // logged and onConnected still runs.
                    WeighApi.this.registerListener(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                WeighApi.this.callback.onConnected();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("MtWeighApi", "Disconnect from Weigh Service!");
            // Clearing service makes every getter report -1 until onServiceConnected runs again.
            WeighApi.this.service = null;
            if (WeighApi.this.callback != null) {
                WeighApi.this.callback.onDisconnected();
            }
        }
    }


}
