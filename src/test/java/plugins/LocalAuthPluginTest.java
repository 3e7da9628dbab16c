/*
 * Checks, for each of the three starts, that checkAvailableBiometric answers true only once the
 * device reports the fingerprint feature, detected hardware and an enrolled fingerprint. The steps
 * add one condition at a time through Robolectric's shadow package manager and fingerprint
 * manager. Each call goes through the Engine set up in the constructor.
 */
package plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

// The Java plug-in and its Kotlin twin, through each of their starts.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LocalAuthPluginTest {
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static List<Object[]> starts() {
      return Arrays.asList(new Object[][] {
         {"java", (Consumer<Engine>) engine -> engine.attach(new LocalAuthPlugin())},
         {"kotlin", (Consumer<Engine>) engine -> engine.attach(new net.teldetro.plugins.LocalAuthPlugin())},
         {"kotlin registerWith", (Consumer<Engine>) engine -> net.teldetro.plugins.LocalAuthPlugin.Companion.registerWith(engine.registrar())},
      });
   }

   private final Engine engine = new Engine();

   public LocalAuthPluginTest(String name, Consumer<Engine> start) {
      start.accept(this.engine);
   }

   @Test
   public void biometricNeedsASensorAndAnEnrolledFingerprint() {
      // A fresh Robolectric device has no fingerprint feature, so the answer is false.
      assertEquals(false, this.engine.call("local_auth_utils", "checkAvailableBiometric").value);

      shadowOf(this.engine.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
      ShadowFingerprintManager sensor = Shadow.extract(this.engine.application.getSystemService(FingerprintManager.class));
      sensor.setIsHardwareDetected(true);
      // The feature and hardware without an enrolled print are not enough.
      assertEquals(false, this.engine.call("local_auth_utils", "checkAvailableBiometric").value);

      // One enrolled fingerprint is the last missing condition.
      sensor.setDefaultFingerprints(1);
      assertEquals(true, this.engine.call("local_auth_utils", "checkAvailableBiometric").value);
   }
}
