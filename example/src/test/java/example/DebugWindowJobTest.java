package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** In development: F6 opens the debug window where imgui's native library exists (x86-64), else says it is unavailable. */
class DebugWindowJobTest {

    @Test
    void f6OpensTheDebugWindowOrSaysItIsUnavailable(@TempDir Path game) throws Exception {
        // x86-64 JVMs report os.arch as amd64 or x86_64. Any other value expects the "unavailable"
        // message instead.
        boolean nativeHere = System.getProperty("os.arch").matches("amd64|x86_64");
        String out = ModGame.run(game, true, "key F6; key O");
        assertTrue(out.contains(nativeHere ? "[Action bar] [JaltaLix] Debug: Open" : "[Action bar] [JaltaLix] Debug window unavailable"), out);
        // Snapshot recording must start exactly when the native library is present.
        assertEquals(nativeHere, out.contains("Snapshot recording started"), out);
    }
}
