/*
 * Supplies the initializer for the SimulatedWeightDevice lazy singleton; each invoke builds a new
 * device.
 */
package com.brivilio.brivilio.weight;

import kotlin.jvm.internal.Lambda;

public final class SimulatedDeviceFactory extends Lambda<SimulatedWeightDevice> implements kotlin.jvm.functions.Function0<SimulatedWeightDevice> {
    public static final SimulatedDeviceFactory INSTANCE = new SimulatedDeviceFactory();

    public SimulatedDeviceFactory() {
        super(0);
    }

    public SimulatedWeightDevice invoke() {
        return new SimulatedWeightDevice();
    }
}
