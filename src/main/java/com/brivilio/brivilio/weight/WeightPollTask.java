package com.brivilio.brivilio.weight;

public final class WeightPollTask implements Runnable{
  public final SimulatedWeightDevice device;
  public final WeightCallback callback;

  public WeightPollTask(SimulatedWeightDevice device, WeightCallback callback) {
    this.device = device;
    this.callback = callback;
  }

  /**
   * Never returns normally: runPolling loops until the sleep is interrupted or a callback throws.
   */
  public final void run() {
    SimulatedWeightDevice.runPolling(device, callback);
  }
}
