/*
 * Runs WeighApi against WeighServiceBinder under Robolectric. The binder is registered for the
 * bind intent, and the main looper then delivers the connection. The test reads weight, status and
 * device info, changes the load twice, then simulates the service going away and reads again. The
 * callbacks only print, so the output shows which events each load change raises.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.weigh.client.WeighApi;
import app.weigh.client.WeighCallback;

import com.mt.retail.platform.weigh.WeighServiceBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Binds WeighApi to the weigh service stand-in, reads it, changes the load, then disconnects. */
@RunWith(RobolectricTestRunner.class)
public class WeighApiExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the explicit intent WeighApi sends reaches the weigh service app's binder.
        WeighServiceBinder scale = new WeighServiceBinder();
        ComponentName component = new ComponentName("com.mt.retail.platform.weigh", "com.mt.retail.platform.weigh.WeighService");
        Intent intent = new Intent("com.mt.retail.weighservice").setPackage("com.mt.retail.platform.weigh");
        // Robolectric returns this binder only for an intent equal to this one, so the action and
        // package must match what WeighApi binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, scale);

        WeighApi api = WeighApi.getInstance();
        boolean requested = api.bindService(app, new WeighCallback() {
            public void onConnected() { System.out.println("onConnected"); }
            public void onDisconnected() { System.out.println("onDisconnected"); }
            public void onWeightUpdated(String value) { System.out.println("onWeightUpdated " + value); }
            public void onError(String message) { System.out.println("onError " + message); }
            public void onResultCode(int code) { System.out.println("onResultCode " + code); }
            public void onStatusChanged(String statusCodes) { System.out.println("onStatusChanged " + statusCodes); }
        });
        System.out.println("bindService requested: " + requested);
        // Under Robolectric the connection callback is queued on the main looper. Idling the
        // looper runs it, so the reads below reach a bound service.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("weight " + api.getWeight() + ", status " + api.getStatusCode() + ", device " + api.getDeviceInfo());
        System.out.println("putting 1.25 kg on the scale");
        // The platter starts empty, with status 1. Putting 1250 g sends each registered listener
        // weight 1.250 kg and, since the status turns to 0, a status call as well. Putting 400 g
        // then sends only weight 0.400, because the status stays 0.
        scale.putLoad(1250);
        System.out.println("putting 0.4 kg on the scale");
        scale.putLoad(400);
        System.out.println("weight " + api.getWeight() + ", status " + api.getStatusCode());

        // Android calls this when the weigh service app goes away.
        api.connection.onServiceDisconnected(component);
        System.out.println("weight " + api.getWeight() + ", status " + api.getStatusCode() + ", device " + api.getDeviceInfo());
    }
}
