package com.brivilio.brivilio.weight;

import j.a0.d.j_2;

public final class ProviderFactory extends j_2<WeightManager> implements j.a0.c.a<WeightManager> {
    public static final ProviderFactory INSTANCE = new ProviderFactory();

    public ProviderFactory() {
        super(0);
    }

    /**
     * Returns a new manager; lazyInstance calls it to build the shared one.
     */
    public WeightManager invoke() {
        return new WeightManager();
    }
}
