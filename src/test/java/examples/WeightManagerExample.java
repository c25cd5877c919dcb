package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivilio.brivilio.weight.FreshBaseScaleDevice;
import com.brivilio.brivilio.weight.DefaultScaleDevice;
import com.brivilio.brivilio.weight.WeightCallback;
import com.brivilio.brivilio.weight.WeightManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts each scale type through WeightManager, puts loads on the two scale stand-ins, releases. */
@RunWith(RobolectricTestRunner.class)
public class WeightManagerExample {
    /** Lets time pass while running the UI thread's queue, so posted readings arrive. */
    private static void runUi(long millis) throws InterruptedException {
        // Runs in 50 ms steps, so 100 gives two passes and 250 gives five. Each pass runs whatever
        // the UI queue holds by then.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static WeightCallback printer(String type) {
        return reading -> System.out.println(type + ": " + reading
                + (Looper.myLooper() == Looper.getMainLooper() ? " (UI thread)" : " (other thread)"));
    }

    @Test
    public void run() throws InterruptedException {
        WeightManager manager = WeightManager.Companion.getInstance();
        manager.setAppContext(RuntimeEnvironment.getApplication());

        System.out.println("== sunmi");
        DefaultScaleDevice sunmi = DefaultScaleDevice.Companion.getInstance();
        manager.startDevice("sunmi", printer("sunmi"));
        runUi(100);
        // Each putLoad queues its own report, so this prints an unstable 1250 reading and then a
        // stable one.
        sunmi.putLoad(1250, 100, false);
        sunmi.putLoad(1250, 100, true);
        runUi(100);
        manager.release();
        sunmi.putLoad(0, 0, true);
        runUi(100);
        System.out.println("sunmi released (the last load was not reported)");

        System.out.println("== freshBase");
        FreshBaseScaleDevice freshBase = FreshBaseScaleDevice.Companion.getInstance();
        // freshBase's putLoad only stores the load, which its poll thread reports every 100 ms
        // once started, so 800 is already waiting at start.
        freshBase.putLoad(800, 50, true);
        manager.startDevice("freshBase", printer("freshBase"));
        runUi(250);
        freshBase.putLoad(920, 50, true);
        runUi(250);
        manager.release();
        runUi(300);
        System.out.println("freshBase released");

        System.out.println("== simulated");
        manager.startDevice("simulated", printer("simulated"));
        runUi(1100);
        manager.release();
        runUi(1100);
        System.out.println("simulated released");
    }
}
