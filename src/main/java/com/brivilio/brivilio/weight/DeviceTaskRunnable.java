package com.brivilio.brivilio.weight;

/**
 * Adapts FreshBaseScaleDevice.runTask to Runnable and holds the device it passes.
 */
public final class DeviceTaskRunnable implements Runnable{
  public final FreshBaseScaleDevice device;

  public DeviceTaskRunnable(FreshBaseScaleDevice device) {
    this.device = device;
  }

  public final void run() {
    FreshBaseScaleDevice.runTask(device);
  }
}
