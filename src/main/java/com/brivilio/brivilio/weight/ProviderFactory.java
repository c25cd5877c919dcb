/*
 * Supplies the initializer for the WeightManager lazy singleton; each invoke builds a new manager.
 */
package com.brivilio.brivilio.weight;

import kotlin.jvm.internal.Lambda;

public final class ProviderFactory extends Lambda<WeightManager> implements kotlin.jvm.functions.Function0<WeightManager> {
    public static final ProviderFactory INSTANCE = new ProviderFactory();

    public ProviderFactory() {
        super(0);
    }

    public WeightManager invoke() {
        return new WeightManager();
    }
}
