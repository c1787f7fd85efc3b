package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** H1 in development: without imgui's native library for this machine, F6 says the debug window is unavailable. */
class DebugWindowJobTest {

    @Test
    void f6ReportsTheDebugWindowUnavailableWithoutImguisNative(@TempDir Path game) throws Exception {
        boolean nativeHere = System.getProperty("os.arch").matches("amd64|x86_64");
        String out = ModelRepo.run(game, true, "key F6; key O");
        if (nativeHere) return;
        assertTrue(out.contains("[Action bar] [JaltaLix] Debug window unavailable"), out);
        assertFalse(out.contains("Snapshot recording started"), out);
    }
}
