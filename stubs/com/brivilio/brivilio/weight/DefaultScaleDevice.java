package com.brivilio.brivilio.weight;

import android.content.Context;

import com.brivilio.brivilio.ktx.UiExtensions;

import kotlin.Unit;

/**
 * Stand-in for the "sunmi" scale driver, whose hardware is absent here: the load is what the
 * caller puts on the scale with putLoad. start and each new load report it to the callback on the
 * UI thread through ktxRunOnUi, until release() or halt().
 */
public final class DefaultScaleDevice implements WeightDevice {
    public static final Companion Companion = new Companion();
    private static final DefaultScaleDevice instance = new DefaultScaleDevice();

    private volatile WeightReading load = new WeightReading();
    private volatile WeightCallback callback;

    public void start(Context context, WeightCallback weightCallback) {
        callback = weightCallback;
        report();
    }

    /** Stand-in only: puts a load on the scale. */
    public void putLoad(int netWeight, int tareWeight, boolean stable) {
        load = new WeightReading(netWeight, tareWeight, stable, 0);
        report();
    }

    public void release() {
        callback = null;
    }

    public void halt() {
        callback = null;
    }

    private void report() {
        final WeightReading reading = load;
        UiExtensions.ktxRunOnUi(this, device -> {
            WeightCallback weightCallback = device.callback;
            if (weightCallback != null) {
                weightCallback.onWeight(new WeightReading(reading.netWeight, reading.tareWeight, reading.status, 0));
            }
            return Unit.INSTANCE;
        });
    }

    public static final class Companion {
        public final DefaultScaleDevice getInstance() {
            return instance;
        }
    }
}
