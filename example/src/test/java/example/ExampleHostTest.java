package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ExampleHostTest {

    /** The client entry point starts once its classes are all in the build; it then writes the mod's config. */
    @Test
    void startsTheModsEntryPointsAsFabricDoes(@TempDir Path game) throws Exception {
        boolean clientInBuild = ExampleHost.class.getClassLoader()
                .getResource("net/norterio/jaltalix/fabric/JaltaLixFabricClient.class") != null;
        boolean started = new ExampleHost().run(game, false, false, List.of("wait 2"));
        assertEquals(clientInBuild, started);
        assertEquals(clientInBuild, Files.exists(game.resolve("config/jaltalix/jaltalix.json")));
    }
}
