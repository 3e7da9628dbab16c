// Stand-in for the Flutter engine's PluginRegistry: the old start's Registrar.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
   interface Registrar {
      Context context();

      BinaryMessenger messenger();
   }
}
