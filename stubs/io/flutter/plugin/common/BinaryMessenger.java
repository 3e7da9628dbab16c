// Stand-in for the Flutter engine's BinaryMessenger: keeps the handler set for each channel name
// and delivers a MethodCall to it, as the engine does for a call from Dart. No message codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
   private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

   void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) {
         this.handlers.remove(channel);
      } else {
         this.handlers.put(channel, handler);
      }
   }

   // A channel with no handler answers not-implemented, as Dart sees a missing plug-in.
   public void send(String channel, MethodCall call, MethodChannel.Result result) {
      MethodChannel.MethodCallHandler handler = this.handlers.get(channel);
      if (handler == null) {
         result.notImplemented();
      } else {
         // Runs the handler at once on the sender's thread, unlike the engine.
         handler.onMethodCall(call, result);
      }
   }
}
