/*
 * Runs the Java plug-ins alone on the plain Robolectric runner. restartApp must start the launcher
 * activity with task-clearing flags, and the user-agent check must find a mobile agent. Every
 * channel must answer notImplemented for unknown names, and again once its plug-in is detached.
 */
package plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;

@RunWith(RobolectricTestRunner.class)
public class PluginChannelsTest {
   private final Engine engine = new Engine();

   @Test
   public void restartAppStartsTheLauncherActivityInAFreshTask() {
      this.engine.attach(new RestartAppPlugin());
      // The launcher must be registered before the call, since restartApp starts that component.
      ComponentName launcher = this.engine.addLauncherActivity();

      Engine.Reply reply = this.engine.call("restart_app_utils", "restartApp");

      // The call must succeed with a null value and no error code.
      assertTrue(reply.done && reply.value == null && reply.errorCode == null);
      Intent started = shadowOf(this.engine.application).getNextStartedActivity();
      assertEquals(launcher, started.getComponent());
      // Masking lets the intent carry other flags but requires all three of these.
      int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
      assertEquals(flags, started.getFlags() & flags);
   }

   @Test
   public void webViewUserAgentIsMobileInAnyCase() {
      this.engine.attach(new WebViewUserAgentPlugin());
      // This agent spells MOBILE in capitals and must still count as mobile; the desktop agent
      // below lacks the word and answers false.
      RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/120.0 MOBILE Safari/537.36");
      assertEquals(true, this.engine.call("webview_useragent_utils", "checkWebViewUserAgent").value);
      RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36");
      assertEquals(false, this.engine.call("webview_useragent_utils", "checkWebViewUserAgent").value);
   }

   @Test
   public void unknownMethodsAnswerNotImplementedAndDetachingUnhooksTheChannel() {
      // Row i belongs to plugins[i] and holds the channel, a known method and an argument key.
      // "unused" is the key for methods that read no argument.
      String[][] known = {
         {"flutter.teldetro.net/encrypt_file_plugin", "encryptString", "encryptStr"},
         {"local_auth_utils", "checkAvailableBiometric", "unused"},
         {"restart_app_utils", "restartApp", "unused"},
         {"webview_useragent_utils", "checkWebViewUserAgent", "unused"},
      };
      FlutterPlugin[] plugins = {new EncryptFilePlugin(), new LocalAuthPlugin(), new RestartAppPlugin(), new WebViewUserAgentPlugin()};
      for (int i = 0; i < plugins.length; i++) {
         this.engine.attach(plugins[i]);
         String channel = known[i][0];
         // An unknown method on a live channel answers notImplemented.
         assertTrue(channel, this.engine.call(channel, "unknownMethod").notImplemented);
         assertFalse(channel, this.engine.call(channel, known[i][1], known[i][2], "text").notImplemented);
         plugins[i].onDetachedFromEngine(this.engine.binding);
         // After detaching, the messenger has no handler for the channel and answers
         // notImplemented to the same known call.
         assertTrue(channel, this.engine.call(channel, known[i][1], known[i][2], "text").notImplemented);
      }
   }
}
