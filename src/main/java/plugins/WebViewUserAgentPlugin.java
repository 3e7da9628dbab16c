/*
 * Reports whether the default WebView user agent contains "mobile", ignoring case:
 * checkWebViewUserAgent replies true or false, or null when the user agent is null, and other
 * methods get notImplemented.
 */
package plugins;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.text.StringsKt;

public final class WebViewUserAgentPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
   public static final Companion Companion = new Companion();
   public MethodChannel channel;
   public Context context;

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Log.e("onAttachedToEngine", "WebViewUserAgentPlugin attach to engine");
      this.channel = new MethodChannel(binding.getBinaryMessenger(), "webview_useragent_utils");
      this.context = binding.getApplicationContext();
      // The handler is set last, after the context it needs to build a WebView is stored.
      this.channel.setMethodCallHandler(this);
   }

   @Override
   public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      MethodChannel channel = this.channel;
      if (channel != null) {
         channel.setMethodCallHandler(null);
      }

      this.channel = null;
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      if ("checkWebViewUserAgent".equals(call.method)) {
         // A throwaway WebView is created on each call only to read its default settings, and it
         // is destroyed as soon as the string has been read.
         WebView webView = new WebView(this.context);
         String userAgentString = webView.getSettings().getUserAgentString();
         webView.destroy();
         Boolean isMobile;
         if (userAgentString != null) {
            // Matching ignores case, so an agent containing "Mobile Safari" gives true, and a
            // desktop-style agent without the word gives false.
            isMobile = StringsKt.contains(userAgentString, "mobile", true);
         } else {
            isMobile = null;
         }

         result.success(isMobile);
      } else {
         result.notImplemented();
      }

   }

   public static final class Companion {
   }
}
