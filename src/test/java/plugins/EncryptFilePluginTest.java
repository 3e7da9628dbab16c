/*
 * Runs the encryption plug-in's channel through each start: a file round trip, string round trips
 * made while a large file call is under way, a key kept in shared preferences and read by later
 * attaches of both versions, and the error answers. Every test sends method calls through an
 * Engine whose single plug-in was attached in the constructor. It then checks each Reply's value,
 * error code or not-implemented flag.
 */
package plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

// The Java plug-in and its Kotlin twin, through each of their starts.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EncryptFilePluginTest {
   static final String CHANNEL = "flutter.teldetro.net/encrypt_file_plugin";

   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static List<Object[]> starts() {
      // Each row is a test name and a start, so the runner runs every test three times, once per
      // start.
      return Arrays.asList(new Object[][] {
         {"java", (Consumer<Engine>) engine -> engine.attach(new EncryptFilePlugin())},
         {"kotlin", (Consumer<Engine>) engine -> engine.attach(new net.teldetro.plugins.EncryptFilePlugin())},
         {"kotlin registerWith", (Consumer<Engine>) engine -> net.teldetro.plugins.EncryptFilePlugin.Companion.registerWith(engine.registrar())},
      });
   }

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   /**
    * Each test instance gets a fresh Engine, so no reply carries over from another test.
    */
   private final Engine engine = new Engine();

   /**
    * The name only labels the run. Start attaches or registers the plug-in before any test method
    * runs.
    */
   public EncryptFilePluginTest(String name, Consumer<Engine> start) {
      start.accept(this.engine);
   }

   @Test
   public void encryptsAndDecryptsAFile() throws Exception {
      // The buffer holds 3000 bytes of a repeating pattern. The cast keeps the low eight bits, so
      // i = 37 gives 259, which is stored as 3.
      byte[] plain = new byte[3000];
      for (int i = 0; i < plain.length; i++) {
         plain[i] = (byte) (i * 7);
      }
      File src = this.folder.newFile("plain.bin");
      Files.write(src.toPath(), plain);
      // Neither output file exists yet, so each call must create its own destination.
      File encrypted = new File(this.folder.getRoot(), "plain.enc");
      File decrypted = new File(this.folder.getRoot(), "plain.dec");

      assertEquals(true, this.engine.call(CHANNEL, "encryptFile", "srcFileName", src.getPath(), "destFileName", encrypted.getPath()).value);
      // The encrypted file must differ from the input, so a plain copy fails here.
      assertFalse(Arrays.equals(plain, Files.readAllBytes(encrypted.toPath())));
      assertEquals(true, this.engine.call(CHANNEL, "decryptFile", "srcFileName", encrypted.getPath(), "destFileName", decrypted.getPath()).value);
      assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
   }

   @Test
   public void stringCallsDuringAFileCallLeaveBothIntact() throws Exception {
      // Four million bytes come from a fixed seed, so the data is the same on every run and the
      // file call has real work to do.
      byte[] plain = new byte[4_000_000];
      new Random(1).nextBytes(plain);
      File src = this.folder.newFile("big.bin");
      Files.write(src.toPath(), plain);
      File encrypted = new File(this.folder.getRoot(), "big.enc");
      File decrypted = new File(this.folder.getRoot(), "big.dec");
      Engine.Reply file = new Engine.Reply();
      // The call is sent straight to the messenger instead of through Engine.call, so the test
      // does not wait for the file reply before making string calls.
      this.engine.messenger.send(CHANNEL, new MethodCall("encryptFile", Map.of("srcFileName", src.getPath(), "destFileName", encrypted.getPath())), file);
      // The do-while makes at least one string round trip even when the file reply arrived inside
      // send. Each pass pumps the main looper through Engine.call, which also lets a file reply
      // posted there arrive.
      do {
         Object encryptedText = this.engine.call(CHANNEL, "encryptString", "encryptStr", "meanwhile").value;
         assertEquals("meanwhile", this.engine.call(CHANNEL, "decryptString", "decryptStr", encryptedText).value);
      } while (!file.done);
      assertEquals(true, file.value);
      assertEquals(true, this.engine.call(CHANNEL, "decryptFile", "srcFileName", encrypted.getPath(), "destFileName", decrypted.getPath()).value);
      // Decrypting the file that was written while string calls ran must give back every byte.
      assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
   }

   @Test
   public void encryptsAndDecryptsAString() {
      // The non-ASCII letters check that the text survives the conversion to bytes and back.
      Object encrypted = this.engine.call(CHANNEL, "encryptString", "encryptStr", "Grüße, world").value;
      assertNotEquals("Grüße, world", encrypted);
      assertEquals("Grüße, world", this.engine.call(CHANNEL, "decryptString", "decryptStr", encrypted).value);
   }

   @Test
   public void aLaterAttachOfEitherVersionDecryptsWithTheStoredKey() {
      // This reads the IV that the constructor's attach stored under these preference names; the
      // empty default comes back if nothing was stored.
      String iv = this.engine.application.getSharedPreferences("ENCRYPT_FILE_PLUGIN", Context.MODE_PRIVATE).getString("FILE_ENCRYPTION_IV", "");
      assertNotEquals(new String(new byte[16], StandardCharsets.ISO_8859_1), iv);
      Object encrypted = this.engine.call(CHANNEL, "encryptString", "encryptStr", "kept key").value;
      // A second Engine shares the test's Application and so its shared preferences. A plug-in
      // attached there must decrypt with the stored key.
      Engine later = new Engine();
      later.attach(new EncryptFilePlugin());
      assertEquals("kept key", later.call(CHANNEL, "decryptString", "decryptStr", encrypted).value);
      // The Kotlin version reads the same stored key, so ciphertext moves between the two
      // versions.
      Engine kotlin = new Engine();
      kotlin.attach(new net.teldetro.plugins.EncryptFilePlugin());
      assertEquals("kept key", kotlin.call(CHANNEL, "decryptString", "decryptStr", encrypted).value);
   }

   @Test
   public void missingArgumentsUnknownMethodsMissingFilesAndNoCiphertext() {
      for (String method : new String[] {"encryptFile", "decryptFile", "encryptString", "decryptString"}) {
         // Only destFileName is given, which leaves out the argument each method needs. All four
         // methods must answer error code 400, and the method name labels any failure.
         assertEquals(method, "400", this.engine.call(CHANNEL, method, "destFileName", "out").errorCode);
      }
      // A name the handler does not know answers notImplemented, not an error.
      assertTrue(this.engine.call(CHANNEL, "deleteFile").notImplemented);
      File missing = new File(this.folder.getRoot(), "missing");
      File dest = new File(this.folder.getRoot(), "dest");
      // A missing source gives success with false, not an error, in both directions.
      assertEquals(false, this.engine.call(CHANNEL, "encryptFile", "srcFileName", missing.getPath(), "destFileName", dest.getPath()).value);
      assertEquals(false, this.engine.call(CHANNEL, "decryptFile", "srcFileName", missing.getPath(), "destFileName", dest.getPath()).value);
      // Text that is not ciphertext fails with this error code instead of a value.
      assertEquals("Decryption error", this.engine.call(CHANNEL, "decryptString", "decryptStr", "not ciphertext").errorCode);
   }
}
