package com.brivilio.brivilio.weight;

import android.content.Context;

import com.brivilio.brivilio.ktx.UiExtensions;

import kotlin.Unit;

/**
 * Stand-in for the "freshBase" scale driver, whose hardware is absent here: the load is what the
 * caller puts on the scale with putLoad. start polls the scale on a thread (DeviceTaskRunnable
 * running runTask) every 100 ms and reports each reading to the callback on the UI thread through
 * ktxRunOnUi, until release() or halt().
 */
public final class FreshBaseScaleDevice implements WeightDevice {
    public static final Companion Companion = new Companion();
    private static final FreshBaseScaleDevice instance = new FreshBaseScaleDevice();

    private volatile WeightReading load = new WeightReading();
    private volatile WeightCallback callback;
    private volatile Thread pollThread;

    public void start(Context context, WeightCallback weightCallback) {
        halt();
        callback = weightCallback;
        pollThread = new Thread(new DeviceTaskRunnable(this));
        pollThread.start();
    }

    /** Stand-in only: puts a load on the scale. */
    public void putLoad(int netWeight, int tareWeight, boolean stable) {
        load = new WeightReading(netWeight, tareWeight, stable, 0);
    }

    public void release() {
        halt();
    }

    public void halt() {
        Thread thread = pollThread;
        pollThread = null;
        callback = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Polls the scale until halted, i.e. until this thread is no longer the device's poll thread. */
    public static void runTask(FreshBaseScaleDevice device) {
        try {
            while (device.pollThread == Thread.currentThread()) {
                final WeightReading reading = device.load;
                UiExtensions.ktxRunOnUi(device, scale -> {
                    WeightCallback weightCallback = scale.callback;
                    if (weightCallback != null) {
                        weightCallback.onWeight(new WeightReading(reading.netWeight, reading.tareWeight, reading.status, 0));
                    }
                    return Unit.INSTANCE;
                });
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // halted
        }
    }

    public static final class Companion {
        public final FreshBaseScaleDevice getInstance() {
            return instance;
        }
    }
}
