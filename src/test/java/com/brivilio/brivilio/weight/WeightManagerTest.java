/*
 * Tests WeightManager, the singleton that starts a scale by type name and delivers readings to a
 * WeightCallback. "sunmi" and "freshBase" use their own singleton devices, whose load is set
 * directly, while any other name, here "demo", gives simulated readings. Readings are gathered by
 * a Recorder, and settle() lets the device threads run and then drains the main looper. The tests
 * check that each reading arrives on the main thread, that halt and release stop only the most
 * recently started type, and how the six-argument WeightReading constructor applies its mask.
 */
package com.brivilio.brivilio.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeightManagerTest {
    private final WeightManager manager = WeightManager.Companion.getInstance();

    /** Records each reading, and whether it arrived on the main thread. */
    private static class Recorder implements WeightCallback {
        final List<WeightReading> readings = new ArrayList<>();
        /**
         * Starts true and becomes false for good once any reading arrives off the main thread.
         */
        boolean allOnMainThread = true;

        public void onWeight(WeightReading reading) {
            readings.add(reading);
            allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * The sleep lets the device threads produce readings, and idling the main looper then runs the
     * callbacks they posted.
     */
    private static void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WeightReading firstReading(Recorder recorder) throws InterruptedException {
        // Waits for at most 100 rounds of 50 ms, about 5 seconds, before giving up on a first
        // reading.
        for (int i = 0; i < 100 && recorder.readings.isEmpty(); i++) {
            settle(50);
        }
        assertTrue(recorder.allOnMainThread);
        return recorder.readings.get(0);
    }

    @Test
    public void eachDeviceTypeReportsOnTheMainThread() throws Exception {
        manager.setAppContext(RuntimeEnvironment.getApplication());
        DefaultScaleDevice.Companion.getInstance().putLoad(120, 30, true);
        FreshBaseScaleDevice.Companion.getInstance().putLoad(450, 0, false);

        Recorder sunmi = new Recorder();
        manager.startDevice("sunmi", sunmi);
        assertEquals(new WeightReading(120, 30, true, 0), firstReading(sunmi));

        Recorder freshBase = new Recorder();
        manager.startDevice("freshBase", freshBase);
        assertEquals(new WeightReading(450, 0, false, 0), firstReading(freshBase));

        Recorder simulated = new Recorder();
        manager.startDevice("demo", simulated);
        WeightReading reading = firstReading(simulated);
        assertTrue(reading.netWeight >= 0 && reading.netWeight < 1000);
        // The simulated readings keep net weight between 0 and 999 and set status exactly when
        // that weight is even.
        assertEquals(reading.netWeight % 2 == 0, reading.status);
        assertEquals(0, reading.errorCode);
        manager.halt();
        assertNoMoreReadings(simulated);

        manager.startDevice("demo", simulated);
        firstReading(simulated);
        manager.release();
        assertNoMoreReadings(simulated);
    }

    /** The simulated scale polls every 500 ms: nothing may arrive well past that. */
    private static void assertNoMoreReadings(Recorder recorder) throws InterruptedException {
        // The first settle flushes any reading already posted before the halt. The 700 ms wait
        // then exceeds one 500 ms poll, so a device still running would add a reading.
        settle(100);
        recorder.readings.clear();
        settle(700);
        assertTrue(recorder.readings.isEmpty());
    }

    @Test
    public void defaultMaskZeroesTheMarkedFields() {
        // The mask works bit by bit over the first four fields: 5 is binary 101, which zeroes the
        // first and third (5 and true), and 10 is binary 1010, which zeroes the second and fourth
        // (7 and 9).
        assertEquals(new WeightReading(0, 7, false, 9), new WeightReading(5, 7, true, 9, 5, null));
        assertEquals(new WeightReading(5, 0, true, 0), new WeightReading(5, 7, true, 9, 10, null));
    }

    @Test
    public void releaseAndHaltReachTheLastStartedType() throws Exception {
        manager.setAppContext(RuntimeEnvironment.getApplication());
        DefaultScaleDevice sunmiScale = DefaultScaleDevice.Companion.getInstance();
        Recorder sunmi = new Recorder();
        Recorder freshBase = new Recorder();

        manager.startDevice("sunmi", sunmi);
        // freshBase is started last, so the halt below reaches it alone and sunmi keeps reporting.
        manager.startDevice("freshBase", freshBase);
        manager.halt();
        settle(0);
        sunmi.readings.clear();
        freshBase.readings.clear();
        sunmiScale.putLoad(200, 0, true);
        settle(300);
        // The new load of 200 yields exactly one sunmi reading within 300 ms.
        assertEquals(List.of(new WeightReading(200, 0, true, 0)), sunmi.readings);
        assertTrue(freshBase.readings.isEmpty());

        // The order is reversed, so this time release reaches sunmi and freshBase keeps reporting.
        manager.startDevice("freshBase", freshBase);
        manager.startDevice("sunmi", sunmi);
        manager.release();
        settle(0);
        sunmi.readings.clear();
        freshBase.readings.clear();
        sunmiScale.putLoad(300, 0, true);
        settle(300);
        assertTrue(sunmi.readings.isEmpty());
        assertFalse(freshBase.readings.isEmpty());
        // Stops the freshBase singleton, which release left running.
        FreshBaseScaleDevice.Companion.getInstance().halt();
    }
}
