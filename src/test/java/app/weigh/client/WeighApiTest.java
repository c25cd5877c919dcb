/*
 * Tests for WeighApi against a scale service running under Robolectric. The bind helper registers
 * a binder for the service intent, binds, and runs the main looper so the connection callback
 * takes effect. The tests then check that reads go through the binder proxy, that listener events
 * reach the WeighCallback in order, and that the error values are -1 while unbound and -2 when a
 * remote call throws.
 */
package app.weigh.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import app.weigh.remote.WeighService;

import com.mt.retail.platform.weigh.WeighServiceBinder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeighApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The component the shadow returns for the bind, which is also passed back to
     * onServiceDisconnected to simulate losing the service.
     */
    private final ComponentName component = new ComponentName("com.mt.retail.platform.weigh", "WeighService");
    /**
     * Holds every callback in the order it arrived, so each test can compare the whole sequence at
     * once.
     */
    private final List<String> events = new ArrayList<>();

    private final WeighCallback callback = new WeighCallback() {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onWeightUpdated(String value) { events.add("weight " + value); }
        public void onError(String message) { events.add("error " + message); }
        public void onResultCode(int code) { events.add("result " + code); }
        public void onStatusChanged(String statusCodes) { events.add("status " + statusCodes); }
    };

    /**
     * Binding is only asserted to start here, and the connection is delivered through the main
     * looper, so the idle() call is what makes api.service usable before the method returns.
     */
    private <T extends IBinder> T bind(WeighApi api, T service) {
        Intent intent = new Intent("com.mt.retail.weighservice").setPackage("com.mt.retail.platform.weigh");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
        assertTrue(api.bindService(app, callback));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void bindsReadsAndForwardsListenerEvents() {
        WeighApi api = WeighApi.getInstance();
        WeighServiceBinder scale = bind(api, new WeighServiceBinder());
        // The service is reached through a proxy and not the local binder, so every read is
        // marshalled through a Parcel as a real remote call would be.
        assertTrue(api.service instanceof WeighService.WeighServiceStub.WeighServiceProxy);
        assertEquals("{\"net\":\"0.000\",\"unit\":\"kg\"}", api.getWeight());
        assertEquals(1, api.getStatusCode());
        assertEquals("{\"model\":\"weigh service stand-in\",\"unit\":\"kg\"}", api.getDeviceInfo());

        // A load of 1250 reads back as "1.250" kg, and the status code drops from 1 at zero load
        // to 0.
        scale.putLoad(1250);
        assertEquals("{\"net\":\"1.250\",\"unit\":\"kg\"}", api.getWeight());
        assertEquals(0, api.getStatusCode());

        // Calls the disconnect callback directly, as the system would when the service goes away.
        api.connection.onServiceDisconnected(component);
        // The listener saw the weight and status changes caused by putLoad, between the connected
        // and disconnected events.
        assertEquals(List.of("connected", "weight {\"net\":\"1.250\",\"unit\":\"kg\"}", "status 0", "disconnected"), events);
        assertEquals("{\"result\":\"-1\"}", api.getWeight());
    }

    @Test
    public void errorValuesWhenUnboundAndWhenTheRemoteCallFails() {
        // A fresh instance, not the singleton, so the test starts unbound.
        WeighApi api = new WeighApi();
        assertEquals("{\"result\":\"-1\"}", api.getWeight());
        assertEquals(-1, api.getStatusCode());
        assertEquals("{\"result\":\"-1\"}", api.getDeviceInfo());

        // a service whose process has died: every transaction fails, registration included
        bind(api, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        });
        // Registering the listener also fails here, yet only "connected" is recorded and no error
        // event follows.
        assertEquals(List.of("connected"), events);
        assertEquals("{\"result\":\"-2\"}", api.getWeight());
        assertEquals(-2, api.getStatusCode());
        assertEquals("{\"result\":\"-2\"}", api.getDeviceInfo());
    }

    @Test
    public void registerListenerNullStopsEvents() throws Exception {
        WeighApi api = new WeighApi();
        WeighServiceBinder scale = bind(api, new WeighServiceBinder());
        // After a null listener, putLoad produces no events, while direct reads still return the
        // new weight.
        api.registerListener(null);
        scale.putLoad(500);
        assertEquals(List.of("connected"), events);
        assertEquals("{\"net\":\"0.500\",\"unit\":\"kg\"}", api.getWeight());
    }
}
