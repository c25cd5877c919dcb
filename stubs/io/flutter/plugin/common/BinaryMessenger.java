// Stand-in for Flutter's BinaryMessenger: carries method calls in-process, as objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a call from the platform side to the Dart side's handler on the channel. */
    void send(String channel, MethodCall call);

    /** Sets the platform side's handler for the Dart side's calls on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
