/*
 * Answers a single Flutter channel query, checkAvailableBiometric. It returns true only when the
 * device has fingerprint hardware and at least one fingerprint is enrolled. registerWith or
 * onAttachedToEngine must set the context before any call arrives, because onMethodCall
 * dereferences it with !!.
 */
package net.teldetro.plugins

import android.content.Context
import android.util.Log
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class LocalAuthPlugin : MethodCallHandler, FlutterPlugin {
  private var channel: MethodChannel? = null
  private var context: Context? = null

  companion object {
    private const val METHOD_CHANEL_NAME = "local_auth_utils"
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), METHOD_CHANEL_NAME)
      channel.setMethodCallHandler(LocalAuthPlugin().apply { context = registrar.context() })
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "checkAvailableBiometric" -> {
        val manager: FingerprintManagerCompat = FingerprintManagerCompat.from(context!!)
        // Both conditions must hold: hardware present but no enrolled fingerprint gives false.
        result.success(manager.isHardwareDetected && manager.hasEnrolledFingerprints())
      }
      else -> result.notImplemented()
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.e("onAttachedToEngine", "LocalAuthPlugin attach to engine")
    channel = MethodChannel(binding.binaryMessenger, METHOD_CHANEL_NAME)
    // The application context is stored before the handler is registered, so a call never finds it
    // unset.
    context = binding.applicationContext
    channel!!.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is removed; the context is kept.
    if (channel != null) {
      channel!!.setMethodCallHandler(null)
    }
    channel = null
  }
}
