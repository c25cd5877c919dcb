package com.brivilio.brivilio.weight;

import j.a0.d.j_2;

public final class SimulatedDeviceFactory extends j_2<SimulatedWeightDevice> implements j.a0.c.a<SimulatedWeightDevice> {
    public static final SimulatedDeviceFactory INSTANCE = new SimulatedDeviceFactory();

    public SimulatedDeviceFactory() {
        super(0);
    }

    /**
     * Makes a fresh device on every call; lazyInstance invokes it once to hold the shared one.
     */
    public SimulatedWeightDevice invoke() {
        return new SimulatedWeightDevice();
    }
}
