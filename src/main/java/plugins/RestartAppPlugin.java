/*
 * Restarts the app on request: restartApp starts the package's launch activity in a fresh task
 * that replaces the current one and replies null, while other methods get notImplemented.
 */
package plugins;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class RestartAppPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
   public static final Companion Companion = new Companion();
   public MethodChannel channel;
   public Context context;

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Log.e("onAttachedToEngine", "WebViewUserAgentPlugin attach to engine");
      this.channel = new MethodChannel(binding.getBinaryMessenger(), "restart_app_utils");
      // Application context, used to look up this package's launch intent and to start it.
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
      if ("restartApp".equals(call.method)) {
         // The package manager gives the launcher intent for this app's own package, or null when
         // the package has no launcher activity.
         Intent launchIntentForPackage = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
         if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Together with NEW_TASK below, CLEAR_TASK clears any existing task for the activity
            // before it starts, so the previous screens are removed.
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The application context has no task of its own to start the activity in.
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(launchIntentForPackage);
         }

         // Replies success even when no launch intent was found and nothing was started.
         result.success(null);
      } else {
         result.notImplemented();
      }

   }

   public static final class Companion {
   }
}
