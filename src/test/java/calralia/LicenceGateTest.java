/*
 * Runs the probe once for each gated class, each time in a fresh JVM with the same class path, so
 * the mocked licence answer of the test session does not reach it. Each run must end within 60
 * seconds with exit code 0, must print the permission message and must not print "still running".
 */
package calralia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicenceGateTest {

    @Test
    void withoutGisPermissionTheGatedClassesShowTheirMessageAndEndTheProgram() throws Exception {
        // Uses the java launcher of the JVM that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (String gated : new String[]{"calralia.gis.map.WMSMap", "calralia.gis.tile.WebMercatorUtil"}) {
            // Stderr is merged into stdout, so the assertion messages show everything the probe
            // wrote.
            Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    LicenceGateProbe.class.getName(), gated).redirectErrorStream(true).start();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), gated);
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.exitValue(), output);
            assertTrue(output.contains("dialog: You don't have the permission to use GIS development kits"), output);
            // With no "still running", Class.forName never returned, so the program ended during
            // class initialization.
            assertFalse(output.contains("still running"), output);
        }
    }
}
