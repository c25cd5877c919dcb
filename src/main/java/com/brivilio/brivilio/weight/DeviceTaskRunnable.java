package com.brivilio.brivilio.weight;

/**
 * Adapts CommunicationException.runTask to Runnable and holds the device it passes.
 */
public final class DeviceTaskRunnable implements Runnable{
  public final CommunicationException device;

  public DeviceTaskRunnable(CommunicationException device) {
    this.device = device;
  }

  public final void run() {
    CommunicationException.runTask(device);
  }
}
