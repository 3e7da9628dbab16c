/*
 * Exposes AES encryption of files and strings to Flutter over a method channel. On engine attach,
 * initCiphers loads a key and IV from private shared preferences, generating a 256-bit key and a
 * 16-byte IV on first run, and builds one encrypt and one decrypt CBC cipher that all four workers
 * then share. onMethodCall wraps the reply in MainThreadResult and dispatches on the method name
 * to a handle method, which checks arguments and starts a new thread to run the matching
 * synchronized worker. The worker's outcome is posted back to the main thread, and the
 * synchronized workers let only one operation use the shared ciphers at a time.
 */
package plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

public final class EncryptFilePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
   public static final Companion Companion = new Companion();
   /**
    * Passed to SecretKeySpec as the key algorithm; the full transformation string is given
    * separately when the ciphers are created.
    */
   public final String algorithm = "AES";
   /**
    * Application context set in onAttachedToEngine; initCiphers reads shared preferences through
    * it, so it must be assigned before initCiphers runs.
    */
   public Context context;
   public MethodChannel channel;
   /**
    * Both cipher fields stay null if initCiphers throws on first attach, because that exception is
    * only printed.
    */
   public Cipher encryptCipher;
   public Cipher decryptCipher;
   /**
    * These names are compared with call.method in onMethodCall, so the Dart side must send exactly
    * these strings.
    */
   public final String encryptFileMethod = "encryptFile";
   public final String decryptFileMethod = "decryptFile";
   public final String encryptStringMethod = "encryptString";
   public final String decryptStringMethod = "decryptString";
   public final String logTag = "EncryptFilePlugin";

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Log.e("onAttachedToEngine", "EncryptFilePlugin attach to engine");
      // The context is assigned before initCiphers, and the ciphers are built before the handler
      // is registered, so no call can arrive before they exist.
      this.context = binding.getApplicationContext();
      this.initCiphers();
      this.channel = new MethodChannel(binding.getBinaryMessenger(), "flutter.teldetro.net/encrypt_file_plugin");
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

   // Loads the stored key and IV (creating them on first use) and prepares both ciphers.
   public final void initCiphers() {
      try {
         SharedPreferences sharedPreferences = this.context.getSharedPreferences("ENCRYPT_FILE_PLUGIN", Context.MODE_PRIVATE);
         String rawKeyStr = sharedPreferences.getString("FILE_ENCRYPTION_KEY", "");
         String ivStr = sharedPreferences.getString("FILE_ENCRYPTION_IV", "");
         // If either stored value is missing, both are regenerated and overwritten together, so
         // the key and IV always come from the same run.
         if ("".equals(rawKeyStr) || "".equals(ivStr)) {
            Log.w(this.logTag, "FILE_ENCRYPTION_KEY is empty");
            // The 36-character random UUID string gives 36 UTF-8 bytes, used only as the seed for
            // deriveKey.
            byte[] seed = UUID.randomUUID().toString().getBytes(Charset.forName("UTF-8"));
            byte[] generatedKey = this.deriveKey(seed);
            // ISO-8859-1 maps each byte 0 to 255 to exactly one char and back, so the 32 key bytes
            // survive storage as a 32-char string and are restored unchanged by getBytes below.
            rawKeyStr = new String(generatedKey, Charsets.ISO_8859_1);
            byte[] randomIv = new byte[16];
            new SecureRandom().nextBytes(randomIv);
            ivStr = new String(randomIv, Charsets.ISO_8859_1);
            // apply writes in the background; the in-memory strings are used right away below.
            sharedPreferences.edit().putString("FILE_ENCRYPTION_KEY", rawKeyStr).putString("FILE_ENCRYPTION_IV", ivStr).apply();
         }

         // On later runs these stored bytes are the only source of key and IV, and data decrypts
         // only with the same pair it was encrypted with.
         byte[] rawKey = rawKeyStr.getBytes(Charsets.ISO_8859_1);
         byte[] iv = ivStr.getBytes(Charsets.ISO_8859_1);
         Log.w(this.logTag, "rawKey: " + rawKey + ", iv: " + iv);
         IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
         SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, this.algorithm);
         // With PKCS5 padding the ciphertext length is the input length rounded up to the next
         // multiple of 16, and a full extra block is added when the input is already aligned.
         this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         // Both ciphers share one key and IV, so decryptCipher reverses whatever encryptCipher
         // produced.
         this.encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
         this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         this.decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Builds a 256-bit AES key, returned as 32 encoded bytes, from a KeyGenerator driven by a
    * SHA1PRNG instance seeded with the given bytes.
    */
   public final byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
      secureRandom.setSeed(seed);
      keyGenerator.init(256, secureRandom);
      return keyGenerator.generateKey().getEncoded();
   }

   /**
    * Reads the source through a CipherInputStream, so bytes arrive already encrypted and are
    * copied to the destination up to 1024 at a time. Returns true only when the loop reaches its
    * end; any exception inside the try is printed and leaves the result false, while an
    * IOException from closing propagates to the caller. synchronized because encryptCipher is
    * shared.
    */
   public final synchronized boolean encryptFile(String srcFileName, String destFileName) throws IOException {
      InputStream inputStream = null;
      FileOutputStream outputStream = null;
      CipherInputStream cipherInputStream = null;
      boolean finished = false;
      try {
         inputStream = new FileInputStream(srcFileName);
         outputStream = new FileOutputStream(destFileName);
         cipherInputStream = new CipherInputStream(inputStream, this.encryptCipher);
         byte[] buffer = new byte[1024];

         while(true) {
            int read = cipherInputStream.read(buffer);
            // read returns -1 at end of stream, after the padded final block has been handed out.
            if (read <= 0) {
               System.out.println("File:" + srcFileName + "Encryption finished\uff0cencrypted file is:" + destFileName);
               finished = true;
               break;
            }

            outputStream.write(buffer, 0, read);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // The cipher stream is closed first, ahead of the raw input stream it wraps.
         if (cipherInputStream != null) {
            cipherInputStream.close();
         }

         if (inputStream != null) {
            inputStream.close();
         }

         if (outputStream != null) {
            outputStream.close();
         }
      }

      return finished;
   }

   /**
    * Mirrors encryptFile in the other direction: plain reads from the source are written through a
    * CipherOutputStream, which decrypts into the destination. Same return rules: true only when
    * the loop ends, false after a printed exception, and an IOException from closing propagates.
    */
   public final synchronized boolean decryptFile(String srcFileName, String destFileName) throws IOException {
      FileInputStream inputStream = null;
      OutputStream outputStream = null;
      CipherOutputStream cipherOutputStream = null;
      boolean finished = false;
      try {
         inputStream = new FileInputStream(srcFileName);
         outputStream = new FileOutputStream(destFileName);
         cipherOutputStream = new CipherOutputStream(outputStream, this.decryptCipher);
         byte[] buffer = new byte[1024];

         while(true) {
            int read = inputStream.read(buffer);
            // At end of input the last ciphertext block may still be held by the cipher stream; it
            // is processed when that stream closes.
            if (read <= 0) {
               System.out.println("File:" + srcFileName + "Decryption finished, decrypted file is:" + destFileName);
               finished = true;
               break;
            }

            cipherOutputStream.write(buffer, 0, read);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Closing the cipher stream flushes the final block into outputStream, which is why it is
         // closed before outputStream.
         if (cipherOutputStream != null) {
            cipherOutputStream.close();
         }

         if (inputStream != null) {
            inputStream.close();
         }

         if (outputStream != null) {
            outputStream.close();
         }
      }

      return finished;
   }

   /**
    * Converts the text to bytes with ISO-8859-1, so characters outside that set are replaced by
    * getBytes. Example: "abcde" gives 5 bytes, padded to one 16-byte block, returned as a 16-char
    * string. doFinal resets the cipher to its initialized state, so each call starts again from
    * the same IV.
    */
   public final synchronized String encryptString(String encryptStr) {
      try {
         byte[] encrypted = this.encryptCipher.doFinal(encryptStr.getBytes(Charsets.ISO_8859_1));
         return new String(encrypted, Charsets.ISO_8859_1);
      } catch (Throwable throwable) {
         // Checked exceptions from doFinal leave unwrapped through rethrow.
         throw rethrow(throwable);
      }
   }

   /**
    * Expects a string produced by encryptString; if its byte length is not a multiple of 16 or the
    * padding is invalid, doFinal throws and runDecryptString turns that into an error reply.
    */
   public final synchronized String decryptString(String decryptStr) {
      try {
         byte[] decrypted = this.decryptCipher.doFinal(decryptStr.getBytes(Charsets.ISO_8859_1));
         return new String(decrypted, Charsets.ISO_8859_1);
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result rawResult) {
      // Workers reply from background threads, so every reply goes through a wrapper that posts it
      // to the main looper.
      final MainThreadResult result = new MainThreadResult(rawResult);

      try {
         String method = call.method;
         if (this.encryptFileMethod.equals(method)) {
            this.handleEncryptFile(call, result);
         } else if (this.decryptFileMethod.equals(method)) {
            this.handleDecryptFile(call, result);
         } else if (this.encryptStringMethod.equals(method)) {
            this.handleEncryptString(call, result);
         } else if (this.decryptStringMethod.equals(method)) {
            this.handleDecryptString(call, result);
         } else {
            result.notImplemented();
         }
      } catch (Exception e) {
         Log.w(this.logTag, "catch Exception");
         result.error("Unexpected error!", e.getMessage(), null);
      }

   }

   public final void handleEncryptFile(MethodCall call, final MainThreadResult result) {
      String srcFileName = call.argument("srcFileName");
      String destFileName = call.argument("destFileName");
      // Both paths are required; if either is missing the reply is error code "400" and no thread
      // is started.
      if (srcFileName != null && destFileName != null) {
         // Each request gets its own thread; concurrent requests wait their turn on the
         // synchronized worker.
         new Thread(() -> runEncryptFile(this, srcFileName, destFileName, result)).start();
      } else {
         result.error("400", "encrypt file path is null", null);
      }
   }

   public final void handleDecryptFile(MethodCall call, final MainThreadResult result) {
      String srcFileName = call.argument("srcFileName");
      String destFileName = call.argument("destFileName");
      if (srcFileName != null && destFileName != null) {
         new Thread(() -> runDecryptFile(this, srcFileName, destFileName, result)).start();
      } else {
         result.error("400", "decrypt file path is null", null);
      }
   }

   public final void handleEncryptString(MethodCall call, final MainThreadResult result) {
      String encryptStr = call.argument("encryptStr");
      if (encryptStr == null) {
         result.error("400", "encrypt string is null", null);
      } else {
         new Thread(() -> runEncryptString(this, encryptStr, result)).start();
      }
   }

   public final void handleDecryptString(MethodCall call, final MainThreadResult result) {
      String decryptStr = call.argument("decryptStr");
      if (decryptStr == null) {
         result.error("400", "decrypt string is null", null);
      } else {
         new Thread(() -> runDecryptString(this, decryptStr, result)).start();
      }
   }

   /**
    * Sends encryptFile's boolean as success, so a failed copy arrives as false; only an
    * IOException from closing becomes an error reply.
    */
   public static final void runEncryptFile(EncryptFilePlugin plugin, String srcFileName, String destFileName, MainThreadResult result) {
      try {
         result.success(plugin.encryptFile(srcFileName, destFileName));
      } catch (IOException e) {
         result.error("Encryption error", e.getMessage(), null);
      }
   }

   public static final void runDecryptFile(EncryptFilePlugin plugin, String srcFileName, String destFileName, MainThreadResult result) {
      try {
         result.success(plugin.decryptFile(srcFileName, destFileName));
      } catch (IOException e) {
         result.error("Decryption error", e.getMessage(), null);
      }
   }

   /**
    * Replies with the ciphertext as an ISO-8859-1 string holding one char per encrypted byte.
    */
   public static final void runEncryptString(EncryptFilePlugin plugin, String encryptStr, MainThreadResult result) {
      result.success(plugin.encryptString(encryptStr));
   }

   /**
    * Catches exceptions rethrown unwrapped by decryptString, such as a padding failure, and
    * reports them as an error.
    */
   public static final void runDecryptString(EncryptFilePlugin plugin, String decryptStr, MainThreadResult result) {
      try {
         result.success(plugin.decryptString(decryptStr));
      } catch (Exception e) {
         result.error("Decryption error", e.getMessage(), null);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Under erasure the cast to T is unchecked and does nothing at run time, so the original
      // throwable is thrown as is; the RuntimeException return type only lets callers write throw
      // rethrow(...) so the compiler sees that branch end.
      throw (T) thrown;
   }

   /**
    * Has no members; the static Companion field holds its only instance.
    */
   public static final class Companion {
   }

   // Delivers results to Flutter on the main thread.
   public static final class MainThreadResult implements MethodChannel.Result {
      public final MethodChannel.Result methodResult;
      public final Handler handler;

      public MainThreadResult(MethodChannel.Result methodResult) {
         this.methodResult = methodResult;
         // Bound to the main looper rather than the current thread's, so a wrapper created on any
         // thread still delivers on the main thread.
         this.handler = new Handler(Looper.getMainLooper());
      }

      /**
       * Runs on the main thread from the posted task and forwards to the wrapped result.
       */
      public static final void postSuccess(MainThreadResult mainThreadResult, Object result) {
         mainThreadResult.methodResult.success(result);
      }

      @Override
      public void success(Object result) {
         // Posting returns at once; the wrapped success runs later on the main thread, after the
         // worker has moved on.
         this.handler.post(() -> postSuccess(this, result));
      }

      public static final void postError(MainThreadResult mainThreadResult, String errorCode, String errorMessage, Object errorDetails) {
         mainThreadResult.methodResult.error(errorCode, errorMessage, errorDetails);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
         this.handler.post(() -> postError(this, errorCode, errorMessage, errorDetails));
      }

      public static final void postNotImplemented(MainThreadResult mainThreadResult) {
         mainThreadResult.methodResult.notImplemented();
      }

      @Override
      public void notImplemented() {
         this.handler.post(() -> postNotImplemented(this));
      }
   }
}
