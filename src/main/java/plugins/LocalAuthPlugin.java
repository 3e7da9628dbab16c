/*
 * Answers checkAvailableBiometric over a method channel with whether the device has fingerprint
 * hardware and at least one enrolled fingerprint; any other method gets notImplemented.
 */
package plugins;

import android.content.Context;
import android.util.Log;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class LocalAuthPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
   public static final Companion Companion = new Companion();
   public MethodChannel channel;
   public Context context;

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Log.e("onAttachedToEngine", "LocalAuthPlugin attach to engine");
      this.channel = new MethodChannel(binding.getBinaryMessenger(), "local_auth_utils");
      // Application context kept so a fingerprint manager can be built on each call.
      this.context = binding.getApplicationContext();
      this.channel.setMethodCallHandler(this);
   }

   @Override
   public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      MethodChannel channel = this.channel;
      if (channel != null) {
         // Clearing the handler stops further channel calls from reaching this instance.
         channel.setMethodCallHandler(null);
      }

      this.channel = null;
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if ("checkAvailableBiometric".equals(call.method)) {
         FingerprintManagerCompat manager = FingerprintManagerCompat.from(this.context);
         // Both checks must pass; && skips the enrollment check when no hardware is detected, and
         // the reply is then false.
         result.success(manager.isHardwareDetected() && manager.hasEnrolledFingerprints());
         return;
      } else {
         result.notImplemented();
         return;
      }
   }

   public static final class Companion {
   }
}
