/*
 * Exposes AES encryption of files and strings to Flutter over a method channel, with one key and
 * IV per app kept in private shared preferences. Whichever entry point attaches the plugin
 * (registerWith or onAttachedToEngine) must set the context and then call initCipher. initCipher
 * loads or creates the key material and builds one encrypting cipher and one decrypting cipher,
 * which every later call reuses. onMethodCall sends each request to a handler that checks its
 * arguments, does the work on a new thread, and replies through a wrapper that posts the answer to
 * the main thread.
 */
package net.teldetro.plugins

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

class EncryptFilePlugin : MethodCallHandler, FlutterPlugin {
    private val ENCRYPT_TYPE = "AES"
    /**
     * Set only by initCipher and stays null if initCipher throws; both ciphers share one key and
     * IV, so the decrypting cipher reverses exactly what this one produced.
     */
    private var cipherEncrypt: Cipher? = null
    private var cipherDecrypt: Cipher? = null
    private val ENCRYPT_FILE_METHOD = "encryptFile"
    private val DECRYPT_FILE_METHOD = "decryptFile"
    private val ENCRYPT_STRING_METHOD = "encryptString"
    private val DECRYPT_STRING_METHOD = "decryptString"
    private val TAG = "EncryptFilePlugin"

    private var channel: MethodChannel? = null
    private var mContext: Context? = null

    companion object {
        private const val METHOD_CHANEL_NAME = "flutter.teldetro.net/encrypt_file_plugin"
        private const val ENCRYPT_FILE_PLUGIN = "ENCRYPT_FILE_PLUGIN"
        private const val FILE_ENCRYPTION_KEY = "FILE_ENCRYPTION_KEY"
        private const val FILE_ENCRYPTION_IV = "FILE_ENCRYPTION_IV"
        /**
         * Holds the registrar context only long enough for registerWith to hand it to the new
         * instance.
         */
        private var context: Context? = null

        @Suppress("DEPRECATION")
        fun registerWith(registrar: Registrar) {
            context = registrar.context()
            val channel = MethodChannel(registrar.messenger(), METHOD_CHANEL_NAME)
            // mContext is assigned before initCipher runs, because initCipher reads shared
            // preferences through it.
            channel.setMethodCallHandler(EncryptFilePlugin().apply { mContext = context; initCipher() })
        }
    }

    /**
     * 获取 Cipher
     */
    private fun initCipher() {
        try {
            val sharedPreferences = mContext!!.getSharedPreferences(ENCRYPT_FILE_PLUGIN, Context.MODE_PRIVATE)
            var rawKeyStr = sharedPreferences.getString(FILE_ENCRYPTION_KEY, "")
            var ivStr = sharedPreferences.getString(FILE_ENCRYPTION_IV, "")
            // If either value is empty, both are regenerated and both are overwritten, so a
            // half-stored pair is replaced as a whole; anything encrypted under an earlier pair
            // can then no longer be decrypted.
            if (rawKeyStr == "" || ivStr == "") {
                Log.w(TAG, "FILE_ENCRYPTION_KEY is empty")
                // Seeds the key generator with the UTF-8 bytes of a random UUID; getRawKey returns
                // a 256-bit key, that is 32 bytes.
                val rawKey = getRawKey(UUID.randomUUID().toString().toByteArray(charset("UTF-8")))
                // ISO-8859-1 maps each byte from 0 to 255 to exactly one char and back, so the raw
                // bytes survive storage as a string; for example, 32 key bytes become a 32-char
                // string.
                rawKeyStr = String(rawKey!!, Charsets.ISO_8859_1)
                // AES in CBC mode needs an IV of one 16-byte block.
                val iv = ByteArray(16)
                SecureRandom().nextBytes(iv)
                ivStr = String(iv, Charsets.ISO_8859_1)
                // apply() writes in the background; the code below uses the local strings and does
                // not re-read the preferences.
                sharedPreferences.edit().putString(FILE_ENCRYPTION_KEY, rawKeyStr).putString(FILE_ENCRYPTION_IV, ivStr).apply()
            }
            val rawKey = rawKeyStr!!.toByteArray(Charsets.ISO_8859_1)
            val iv = ivStr!!.toByteArray(Charsets.ISO_8859_1)
            Log.w(TAG, "rawKey: $rawKey, iv: $iv")
            val ivParameterSpec = IvParameterSpec(iv)
            val skeySpec = SecretKeySpec(rawKey, ENCRYPT_TYPE)
            // PKCS5 padding rounds output up to the next multiple of 16 bytes: 20 plain bytes
            // become 32, and exactly 16 become 32.
            cipherEncrypt = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipherEncrypt?.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec)
            cipherDecrypt = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipherDecrypt?.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec)
        } catch (e: Exception) {
            // A failure is only printed, which leaves both ciphers null.
            e.printStackTrace()
        }
    }

    @Throws(Exception::class)
    private fun getRawKey(seed: ByteArray): ByteArray? {
        val kgen = KeyGenerator.getInstance("AES")
        val sr = SecureRandom.getInstance("SHA1PRNG")
        sr.setSeed(seed)
        kgen.init(256, sr)
        val skey = kgen.generateKey()
        return skey.encoded
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.e("onAttachedToEngine", "EncryptFilePlugin attach to engine")
        mContext = binding.applicationContext
        // The context is set first because initCipher needs it, and the channel opens only
        // afterwards.
        initCipher()
        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANEL_NAME)
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Detaching only unhooks the handler; the context and the ciphers stay as they are.
        if (channel != null) {
            channel!!.setMethodCallHandler(null)
        }
        channel = null
    }

    override fun onMethodCall(call: MethodCall, rawResult: Result) {
        // Exceptions thrown on this thread become a single "Unexpected error!" reply; work started
        // on the handlers' own threads reports through result by itself.
        val result = MethodResultWrapper(rawResult)
        try {
            when (call.method) {
                ENCRYPT_FILE_METHOD ->
                    handleEncrypt(call, result)
                DECRYPT_FILE_METHOD ->
                    handleDecrypt(call, result)
                ENCRYPT_STRING_METHOD ->
                    handleEncryptStr(call, result)
                DECRYPT_STRING_METHOD ->
                    handleDecryptStr(call, result)
                else ->
                    result.notImplemented()
            }
        } catch (e: Exception) {
            Log.w(TAG, "catch Exception")
            result.error("Unexpected error!", e.message, null)
        }
    }

    private fun handleEncrypt(call: MethodCall, result: MethodResultWrapper) {
        val srcFileName = call.argument<String>("srcFileName")
        val destFileName = call.argument<String>("destFileName")
        // Both paths must be present; otherwise the reply is error "400" and no thread starts.
        if (srcFileName != null && destFileName != null) {
            // Each request gets its own thread, so a large file does not block the caller; the
            // reply is encryptFile's true or false.
            Thread(Runnable {
                try {
                    result.success(encryptFile(srcFileName, destFileName))
                } catch (e: IOException) {
                    result.error("Encryption error", e.message, null)
                }
            }).start()
        } else {
            result.error("400", "encrypt file path is null", null)
        }
    }

    private fun handleDecrypt(call: MethodCall, result: MethodResultWrapper) {
        val srcFileName = call.argument<String>("srcFileName")
        val destFileName = call.argument<String>("destFileName")
        if (srcFileName != null && destFileName != null) {
            Thread(Runnable {
                try {
                    result.success(decryptFile(srcFileName, destFileName))
                } catch (e: IOException) {
                    result.error("Decryption error", e.message, null)
                }
            }).start()
        } else {
            result.error("400", "decrypt file path is null", null)
        }
    }

    /**
     * Replies with the ciphertext string, or with error "400" when the argument is missing.
     */
    private fun handleEncryptStr(call: MethodCall, result: MethodResultWrapper) {
        val encryptStr = call.argument<String>("encryptStr")
        if (encryptStr != null) {
            Thread(Runnable { result.success(encryptStr(encryptStr)) }).start()
        } else {
            result.error("400", "encrypt string is null", null)
        }
    }

    private fun handleDecryptStr(call: MethodCall, result: MethodResultWrapper) {
        val decryptStr = call.argument<String>("decryptStr")
        if (decryptStr != null) {
            Thread(Runnable {
                try {
                    result.success(decryptStr(decryptStr))
                } catch (e: Exception) {
                    result.error("Decryption error", e.message, null)
                }
            }).start()
        } else {
            result.error("400", "decrypt string is null", null)
        }
    }

    /**
     * Encrypted file-AES encryption algorithm
     *
     * @param srcFileName  Original file before encryption
     * @param destFileName File encrypted
     * @return Returns true if encryption is successful
     */
    @Throws(IOException::class)
    @Synchronized
    private fun encryptFile(srcFileName: String, destFileName: String): Boolean {
        // Reads the plain source through the encrypting stream in chunks of 1024 bytes and writes
        // each chunk to the destination. Errors inside the loop are printed and turn into false;
        // only an IOException thrown while closing reaches handleEncrypt.
        var output: OutputStream? = null
        var input: InputStream? = null
        var cipherIn: CipherInputStream? = null
        try {
            input = FileInputStream(srcFileName)
            output = FileOutputStream(destFileName)
            cipherIn = CipherInputStream(input, cipherEncrypt)
            val data = ByteArray(1024)
            var read = cipherIn.read(data)
            // read returns -1 at end of stream, and the padded last block is released just before
            // that.
            while (read > 0) {
                output.write(data, 0, read)
                read = cipherIn.read(data)
            }
            println("File:" + srcFileName + "Encryption finished，encrypted file is:" + destFileName)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cipherIn?.close()
            input?.close()
            output?.close()
        }
        return false
    }

    /**
     * Decrypted file-AES encryption algorithm
     *
     * @param srcFileName  Original file before decryption
     * @param destFileName Decrypted file
     * @return Returns true if the decryption is successful
     */
    @Throws(IOException::class)
    @Synchronized
    private fun decryptFile(srcFileName: String, destFileName: String): Boolean {
        // Works the other way round from encryptFile: ciphertext is read plainly from the source
        // and written into a decrypting stream that writes plain bytes to the destination.
        var input: FileInputStream? = null
        var output: OutputStream? = null
        var cipherOut: CipherOutputStream? = null
        try {
            input = FileInputStream(srcFileName)
            output = FileOutputStream(destFileName)
            cipherOut = CipherOutputStream(output, cipherDecrypt)
            val data = ByteArray(1024)
            var read = input.read(data)
            while (read > 0) {
                cipherOut.write(data, 0, read)
                read = input.read(data)
            }
            println("File:" + srcFileName + "Decryption finished, decrypted file is:" + destFileName)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // cipherOut must close first: its close finishes the cipher and writes the last
            // decrypted bytes into output before output is closed.
            cipherOut?.close()
            input?.close()
            output?.close()
        }
        return false
    }

    @Synchronized
    private fun encryptStr(encryptStr: String): String {
        // Only chars from U+0000 to U+00FF map one to one to bytes here. doFinal returns the
        // cipher to its initial state, so the next call reuses the same key and IV; for example,
        // "hello" is 5 bytes, which become a 16-byte result and a 16-char string.
        val encryptBytes = cipherEncrypt!!.doFinal(encryptStr.toByteArray(Charsets.ISO_8859_1))
        return String(encryptBytes, Charsets.ISO_8859_1)
    }

    @Synchronized
    private fun decryptStr(decryptStr: String): String {
        // Expects a string made by encryptStr; a length that is not a multiple of 16, or bad
        // padding, makes doFinal throw, and handleDecryptStr reports that.
        val decryptBytes = cipherDecrypt!!.doFinal(decryptStr.toByteArray(Charsets.ISO_8859_1))
        return String(decryptBytes, Charsets.ISO_8859_1)
    }

    /**
     * Sends every reply to the wrapped result on the main looper, since Flutter channel replies
     * must be delivered on the platform thread even when they are produced on worker threads.
     */
    private class MethodResultWrapper internal constructor(private val methodResult: Result) : Result {
        private val handler: Handler = Handler(Looper.getMainLooper())
        override fun success(result: Any?) {
            handler.post { methodResult.success(result) }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            handler.post { methodResult.error(errorCode, errorMessage, errorDetails) }
        }

        override fun notImplemented() {
            handler.post { methodResult.notImplemented() }
        }
    }

}
