/*
 * Gives each plug-in the same Application and messenger, whether it is attached with a binding or
 * started through registrar. That way every plug-in on one Engine shares the messenger's channel
 * map. The call method sends a MethodCall and pumps Robolectric's main looper until the Reply is
 * done or ten seconds pass. addLauncherActivity prepares the package manager for the restart call.
 */
package plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

// Plays the Flutter engine's part for the tests and the example: attaches plug-ins over the
// application context and delivers calls by channel name, waiting for the reply on the main looper.
final class Engine {
   /**
    * This is Robolectric's one Application for the running test, so two Engines in one test share
    * its shared preferences.
    */
   final Application application = RuntimeEnvironment.getApplication();
   final BinaryMessenger messenger = new BinaryMessenger();
   /**
    * The binding is built once, so onDetachedFromEngine gets the same binding that attach passed
    * in.
    */
   final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(this.application, this.messenger);

   <T extends FlutterPlugin> T attach(T plugin) {
      plugin.onAttachedToEngine(this.binding);
      return plugin;
   }

   // The old start's Registrar, over the same context and messenger.
   PluginRegistry.Registrar registrar() {
      return new PluginRegistry.Registrar() {
         @Override
         public Context context() {
            return Engine.this.application;
         }

         @Override
         public BinaryMessenger messenger() {
            return Engine.this.messenger;
         }
      };
   }

   // What the installed app has: a launcher activity for the package, for restartApp to start.
   ComponentName addLauncherActivity() {
      // The class need not exist; registering the name with the shadow package manager is enough
      // for lookups to find it.
      ComponentName launcher = new ComponentName(this.application, "plugins.MainActivity");
      ShadowPackageManager packageManager = shadowOf(this.application.getPackageManager());
      packageManager.addActivityIfNotPresent(launcher);
      // The MAIN action with the LAUNCHER category is what marks an activity as the package's
      // launcher entry.
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      packageManager.addIntentFilterForActivity(launcher, filter);
      return launcher;
   }

   // keysAndValues: key, value, key, value, ...
   Reply call(String channel, String method, Object... keysAndValues) {
      Map<String, Object> arguments = new HashMap<>();
      // Pairs are read two at a time. An odd count throws at i + 1, a non-String key throws on the
      // cast, and a repeated key keeps its last value.
      for (int i = 0; i < keysAndValues.length; i += 2) {
         arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return this.call(channel, new MethodCall(method, arguments));
   }

   Reply call(String channel, MethodCall call) {
      Reply reply = new Reply();
      // A handler that answers inside send leaves done true, so the loop below never runs.
      this.messenger.send(channel, call, reply);
      // Past the deadline the Reply comes back with done false and a null value, and its toString
      // gives "no reply".
      long deadline = System.currentTimeMillis() + 10_000;
      while (!reply.done && System.currentTimeMillis() < deadline) {
         // This runs the tasks posted to the main looper, where a reply sent from another thread
         // can be waiting.
         shadowOf(Looper.getMainLooper()).idle();
         try {
            // The short sleep gives background work time between pumps.
            Thread.sleep(5);
         } catch (InterruptedException e) {
            // Interruption is rethrown unchecked because call declares no checked exceptions.
            throw new IllegalStateException(e);
         }
      }
      return reply;
   }

   /**
    * Holds one outcome of a call. Each callback sets done last, and notImplemented leaves value
    * and errorCode null.
    */
   static final class Reply implements MethodChannel.Result {
      boolean done;
      boolean notImplemented;
      Object value;
      String errorCode;
      String errorMessage;

      @Override
      public void success(Object result) {
         this.value = result;
         this.done = true;
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
         this.errorCode = errorCode;
         this.errorMessage = errorMessage;
         this.done = true;
      }

      @Override
      public void notImplemented() {
         this.notImplemented = true;
         this.done = true;
      }

      @Override
      public String toString() {
         if (!this.done) {
            return "no reply";
         }
         if (this.notImplemented) {
            return "not implemented";
         }
         // A reply with an error code prints the code and message; any other reply prints its
         // value, null included.
         return this.errorCode != null ? "error " + this.errorCode + ": " + this.errorMessage : String.valueOf(this.value);
      }
   }
}
