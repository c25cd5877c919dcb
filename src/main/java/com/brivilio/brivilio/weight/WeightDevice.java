/*
 * Contract each scale backend meets; WeightManager picks one by type.
 */
package com.brivilio.brivilio.weight;

import android.content.Context;

public interface WeightDevice {
    void start(Context context, WeightCallback weightCallback);
    void release();
    void halt();
}
