/*
 * Receives each WeightReading a WeightDevice produces after start.
 */
package com.brivilio.brivilio.weight;

public interface WeightCallback {
    void onWeight(WeightReading weightReading);
}
