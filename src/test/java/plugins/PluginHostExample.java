package plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.flutter.plugin.common.MethodCall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: plays a Flutter engine that has loaded the four plug-ins of package plugins, with Robolectric
// as the Android host. Reads calls from the file that -Dcalls names, one a line: channel, method, then
// key=value arguments, where the value $ stands for the previous call's reply. Prints each reply.
// Not a test: the default test run leaves it out, and it asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
   @Test
   public void run() throws IOException {
      Engine engine = new Engine();
      engine.attach(new EncryptFilePlugin());
      engine.attach(new LocalAuthPlugin());
      engine.attach(new RestartAppPlugin());
      engine.attach(new WebViewUserAgentPlugin());
      engine.addLauncherActivity();

      Object previous = null;
      // The default path is relative to the working directory.
      for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
         String[] words = line.trim().split("\\s+");
         // A blank line splits to one empty word and is skipped, as is a line with only a channel.
         if (words.length < 2) {
            continue;
         }
         Map<String, Object> arguments = new HashMap<>();
         for (int i = 2; i < words.length; i++) {
            // A word without "=" makes pair[1] throw.
            String[] pair = words[i].split("=", 2);
            arguments.put(pair[0], "$".equals(pair[1]) ? previous : pair[1]);
         }
         Engine.Reply reply = engine.call(words[0], new MethodCall(words[1], arguments));
         System.out.println(words[0] + " " + words[1] + " -> " + reply);
         // An error or not-implemented reply leaves value null, so the next $ passes null.
         previous = reply.value;
         // Taking the started intent consumes it, so each activity is printed once, under the call
         // that started it.
         Intent started = shadowOf(engine.application).getNextStartedActivity();
         if (started != null) {
            System.out.println("   started " + started);
         }
      }
   }
}
