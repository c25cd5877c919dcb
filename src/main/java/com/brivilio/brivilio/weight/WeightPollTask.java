package com.brivilio.brivilio.weight;

public final class WeightPollTask implements Runnable{
  public final SimulatedWeightDevice device;
  public final WeightCallback callback;

  public WeightPollTask(SimulatedWeightDevice device, WeightCallback callback) {
    this.device = device;
    this.callback = callback;
  }

  /**
   * Returns once release or halt interrupts the polling; runPolling loops until then.
   */
  public final void run() {
    SimulatedWeightDevice.runPolling(device, callback);
  }
}
